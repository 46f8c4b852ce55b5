/*
 * Serializable holder of two string values, key and tile, read and written through plain getters
 * and setters that do no checks.
 */
package com.quanovio.plugin.security.entity;

import java.io.Serializable;

/**
 * 名称对象
 */
public class AuthorityInfo implements Serializable {

    /**
     * Fixed so that serialized forms stay compatible as long as this value is unchanged.
     */
    private static final long serialVersionUID = -2567453891993511527L;

    private String key;

    private String tile;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getTile() {
        return tile;
    }

    public void setTile(final String tile) {
        this.tile = tile;
    }
}
