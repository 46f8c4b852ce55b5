/*
 * Keeps each divide selector's upstream list in a shared cache keyed by selector id, which
 * DividePlugin reads for every request. A selector's handle is a JSON array of upstreams that
 * replaces the whole cached list on each sync. A blank handle, or removal of the selector, drops
 * the entry, and DividePlugin then answers 503.
 */
package org.apache.shenyu.plugin.divide.handler;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.plugin.base.cache.CommonHandleCache;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.base.utils.BeanHolder;
import org.apache.shenyu.plugin.divide.model.DivideUpstream;

/**
 * Keeps the upstreams that each divide selector's handle lists.
 */
public class DividePluginDataHandler implements PluginDataHandler {

    /**
     * Static, so the plugin and this handler reach the same cache without holding a reference to
     * each other.
     */
    public static final Supplier<CommonHandleCache<String, List<DivideUpstream>>> CACHED_UPSTREAMS = new BeanHolder<>(CommonHandleCache::new);

    @Override
    public void handlerSelector(final SelectorData selectorData) {
        // A blank handle removes the entry instead of caching an empty list.
        if (StringUtils.isBlank(selectorData.getHandle())) {
            CACHED_UPSTREAMS.get().removeHandle(selectorData.getId());
            return;
        }
        DivideUpstream[] upstreams = GsonUtils.getInstance().fromJson(selectorData.getHandle(), DivideUpstream[].class);
        CACHED_UPSTREAMS.get().cachedHandle(selectorData.getId(), Arrays.asList(upstreams));
    }

    @Override
    public void removeSelector(final SelectorData selectorData) {
        CACHED_UPSTREAMS.get().removeHandle(selectorData.getId());
    }

    @Override
    public String pluginNamed() {
        return PluginEnum.DIVIDE.getName();
    }
}
