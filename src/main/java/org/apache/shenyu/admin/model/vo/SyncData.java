/*
 * Gathers selectors, rules and metadata for a sync into three lists that start empty and grow
 * through the add methods; empty() is true only while all three lists are empty.
 */
package org.apache.shenyu.admin.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * sync data.
 */
@Data
public class SyncData implements Serializable {
    
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    private List<SelectorVO> selectorInfos;

    private List<RuleVO> ruleInfos;

    private List<MetaDataVO> metaDataInfos;

    /**
     * Creating the lists here keeps them non-null, so the add methods and empty() need no null
     * checks unless a Lombok setter replaces a list with null.
     */
    public SyncData() {
        this.selectorInfos = new ArrayList<>();
        this.ruleInfos = new ArrayList<>();
        this.metaDataInfos = new ArrayList<>();
    }

    public void addSelectorInfo(SelectorVO selectorVO) {
        this.selectorInfos.add(selectorVO);
    }

    public void addRuleInfo(RuleVO ruleVO) {
        this.ruleInfos.add(ruleVO);
    }

    public void addMetaDataInfo(MetaDataVO metaDataVO) {
        this.metaDataInfos.add(metaDataVO);
    }

    public boolean empty() {
        return this.selectorInfos.isEmpty() &&
                this.ruleInfos.isEmpty() &&
                this.metaDataInfos.isEmpty();
    }
}
