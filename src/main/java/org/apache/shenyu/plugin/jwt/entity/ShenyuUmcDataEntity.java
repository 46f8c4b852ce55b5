/*
 * Serializable holder for a token expiry time and a user-details string, with Lombok generating
 * accessors, a builder and both constructors.
 */
package org.apache.shenyu.plugin.jwt.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * UMC 一些定义。 .
 **/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ShenyuUmcDataEntity implements Serializable {

    /**
     * Java serialization checks this fixed id on read, so changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** token 过期时间. */
    private Long expTime;

    /** 当前登录用户信息. */
    private String userDetails;
}
