package org.apache.shenyu.admin.listener;

import java.util.List;

import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.DataEventTypeEnum;

/**
 * Takes the admin side's data changes to where the gateways read them.
 */
public interface DataChangedListener {

    /**
     * Plugins changed.
     *
     * @param pluginDataList the plugins
     * @param eventType      the kind of change
     */
    void onPluginChanged(List<PluginData> pluginDataList, DataEventTypeEnum eventType);

    /**
     * Selectors changed.
     *
     * @param selectorDataList the selectors
     * @param eventType        the kind of change
     */
    void onSelectorChanged(List<SelectorData> selectorDataList, DataEventTypeEnum eventType);

    /**
     * Rules changed.
     *
     * @param ruleDataList the rules
     * @param eventType    the kind of change
     */
    void onRuleChanged(List<RuleData> ruleDataList, DataEventTypeEnum eventType);

    /**
     * App auth data changed.
     *
     * @param appAuthDataList the app auth data
     * @param eventType       the kind of change
     */
    void onAppAuthChanged(List<AppAuthData> appAuthDataList, DataEventTypeEnum eventType);

    /**
     * Metadata changed.
     *
     * @param metaDataList the metadata
     * @param eventType    the kind of change
     */
    void onMetaDataChanged(List<MetaData> metaDataList, DataEventTypeEnum eventType);
}
