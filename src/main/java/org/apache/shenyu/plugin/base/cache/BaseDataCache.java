package org.apache.shenyu.plugin.base.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;

/**
 * The synced plugins, selectors (by plugin name) and rules (by selector id).
 */
public final class BaseDataCache {

    /**
     * Each list is an immutable copy, replaced whole for its key. Readers iterate a snapshot
     * without locking while updates run.
     */
    private static final BaseDataCache INSTANCE = new BaseDataCache();

    private final Map<String, PluginData> pluginMap = new ConcurrentHashMap<>();

    private final Map<String, List<SelectorData>> selectorMap = new ConcurrentHashMap<>();

    private final Map<String, List<RuleData>> ruleMap = new ConcurrentHashMap<>();

    private BaseDataCache() {
    }

    /**
     * The instance.
     *
     * @return the instance
     */
    public static BaseDataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a plugin under its name.
     *
     * @param pluginData the plugin
     */
    public void cachePluginData(final PluginData pluginData) {
        // Keyed by name, so a second plugin of the same name replaces the first.
        pluginMap.put(pluginData.getName(), pluginData);
    }

    /**
     * Drops a plugin.
     *
     * @param pluginData the plugin
     */
    public void removePluginData(final PluginData pluginData) {
        pluginMap.remove(pluginData.getName());
    }

    /**
     * The plugin of the name.
     *
     * @param pluginName the name
     * @return the plugin, or null
     */
    public PluginData obtainPluginData(final String pluginName) {
        return pluginMap.get(pluginName);
    }

    /**
     * Keeps a selector, replacing the one of its id.
     *
     * @param selectorData the selector
     */
    public void cacheSelectData(final SelectorData selectorData) {
        replace(selectorMap, selectorData.getPluginName(), selectorData, SelectorData::getId, SelectorData::getSort);
    }

    /**
     * Drops a selector.
     *
     * @param selectorData the selector
     */
    public void removeSelectData(final SelectorData selectorData) {
        remove(selectorMap, selectorData.getPluginName(), selectorData.getId(), SelectorData::getId);
    }

    /**
     * The selectors of a plugin, by sort.
     *
     * @param pluginName the plugin's name
     * @return the selectors
     */
    public List<SelectorData> obtainSelectorData(final String pluginName) {
        // The empty default is immutable, like the cached lists. Callers must not modify what they
        // get.
        return selectorMap.getOrDefault(pluginName, List.of());
    }

    /**
     * Keeps a rule, replacing the one of its id.
     *
     * @param ruleData the rule
     */
    public void cacheRuleData(final RuleData ruleData) {
        replace(ruleMap, ruleData.getSelectorId(), ruleData, RuleData::getId, RuleData::getSort);
    }

    /**
     * Drops a rule.
     *
     * @param ruleData the rule
     */
    public void removeRuleData(final RuleData ruleData) {
        remove(ruleMap, ruleData.getSelectorId(), ruleData.getId(), RuleData::getId);
    }

    /**
     * The rules of a selector, by sort.
     *
     * @param selectorId the selector's id
     * @return the rules
     */
    public List<RuleData> obtainRuleData(final String selectorId) {
        return ruleMap.getOrDefault(selectorId, List.of());
    }

    private static <T> void replace(final Map<String, List<T>> map, final String key, final T data,
                                    final Function<T, String> id, final Function<T, Integer> sort) {
        // compute runs once per key at a time. Concurrent updates to the same plugin or selector
        // do not lose each other's changes.
        map.compute(key, (k, old) -> {
            List<T> list = old == null ? new ArrayList<>() : new ArrayList<>(old);
            // An entry with the same id is dropped first, so each id appears at most once in a
            // list.
            list.removeIf(item -> Objects.equals(id.apply(item), id.apply(data)));
            list.add(data);
            // A null sort counts as 0, so sorts [2, null, 1] order as null, 1, 2. List.sort is
            // stable, so equal sorts keep list order, and a replaced item moves behind its equals.
            list.sort(Comparator.comparing(item -> Objects.requireNonNullElse(sort.apply(item), 0)));
            return List.copyOf(list);
        });
    }

    private static <T> void remove(final Map<String, List<T>> map, final String key, final String dataId,
                                   final Function<T, String> id) {
        // An unknown key leaves the map untouched. Removing the last item keeps an empty list
        // under the key.
        map.computeIfPresent(key, (k, old) -> {
            List<T> list = new ArrayList<>(old);
            list.removeIf(item -> Objects.equals(id.apply(item), dataId));
            return List.copyOf(list);
        });
    }
}
