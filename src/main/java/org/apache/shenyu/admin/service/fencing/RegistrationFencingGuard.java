package org.apache.shenyu.admin.service.fencing;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.admin.mapper.PluginMapper;
import org.apache.shenyu.admin.mapper.RegistrationFencingTargetMapper;
import org.apache.shenyu.admin.mapper.SelectorMapper;
import org.apache.shenyu.admin.model.entity.PluginDO;
import org.apache.shenyu.admin.model.entity.RegistrationFencingTargetDO;
import org.apache.shenyu.admin.model.entity.SelectorDO;
import org.apache.shenyu.register.common.protocol.RegistrationFencingAddress;
import org.springframework.stereotype.Service;

/**
 * Guards selector address, selector, and namespace configuration writes.
 */
@Service
public class RegistrationFencingGuard {

    private final RegistrationFencingTargetMapper targetMapper;

    private final SelectorMapper selectorMapper;

    private final PluginMapper pluginMapper;

    public RegistrationFencingGuard(final RegistrationFencingTargetMapper targetMapper,
                                    final SelectorMapper selectorMapper,
                                    final PluginMapper pluginMapper) {
        this.targetMapper = targetMapper;
        this.selectorMapper = selectorMapper;
        this.pluginMapper = pluginMapper;
    }

    /**
     * Rejects an unscoped URI write to a fenced target.
     *
     * @param selectorId selector identifier
     * @param host host
     * @param port port
     */
    public void assertLegacyUriWrite(final String selectorId, final String host, final Integer port) {
        // The result is unused. The selector lookup runs before the target lookup, in the same
        // order as the other selector checks here.
        selectorMapper.selectByIdForUpdate(selectorId);
        RegistrationFencingTargetDO target;
        try {
            target = targetMapper.selectBySelectorAddressForUpdate(
                    selectorId, RegistrationFencingAddress.canonicalHost(host), port);
        } catch (IllegalArgumentException ex) {
            // A host that cannot be canonicalized is treated as not fenced, and the write goes
            // ahead.
            return;
        }
        // Only an enabled target blocks the write. The context check ignores generation, so any
        // session for this target and selector passes.
        if (Objects.nonNull(target) && isProtecting(target)
                && !RegistrationFencingContext.matches(target.getId(), selectorId)) {
            throw conflict("FENCING_REQUIRED", "fenced target requires a session");
        }
    }

    /**
     * Rejects a write carrying a fenced address without a selector identity.
     *
     * @param namespaceId namespace identifier
     * @param host host
     * @param port port
     */
    public void assertLegacyUriWriteByAddress(final String namespaceId, final String host,
                                              final Integer port) {
        // Without a complete address there is nothing to look up, so the write is allowed.
        if (StringUtils.isBlank(namespaceId) || StringUtils.isBlank(host) || Objects.isNull(port)) {
            return;
        }
        if (isProtectedAddress(namespaceId, host, port)) {
            throw conflict("FENCING_REQUIRED", "address requires a boot session");
        }
    }

    /**
     * Rejects namespace-scoped configuration writes without a fencing context.
     *
     * @param namespaceId namespace identifier
     */
    public void assertNamespaceConfigWriteAllowed(final String namespaceId) {
        // Any active context allows namespace writes, even one for another selector. This is
        // broader than the selector checks.
        if (StringUtils.isBlank(namespaceId) || Objects.nonNull(RegistrationFencingContext.current())) {
            return;
        }
        List<RegistrationFencingTargetDO> targets = targetMapper.selectByNamespaceId(namespaceId);
        if (hasProtectingTarget(targets)) {
            throw conflict("FENCING_REQUIRED", "namespace has protected registration targets");
        }
    }

    /**
     * Rejects unscoped direct selector mutation.
     *
     * @param selectorId selector identifier
     */
    public void assertSelectorWriteAllowed(final String selectorId) {
        // A matching context skips both the lookup and the lock. Otherwise the selector is taken
        // before its targets, as in the other checks.
        if (StringUtils.isBlank(selectorId) || RegistrationFencingContext.matchesSelector(selectorId)) {
            return;
        }
        selectorMapper.selectByIdForUpdate(selectorId);
        List<RegistrationFencingTargetDO> targets = targetMapper.selectBySelectorIdForUpdate(selectorId);
        if (hasProtectingTarget(targets)) {
            throw conflict("FENCING_REQUIRED", "selector is protected by a boot session");
        }
    }

    /**
     * Rejects a selector handle write when its endpoint is fenced.
     *
     * @param selectorId selector identifier
     * @param url selector handle
     */
    public void assertSelectorAddressWriteAllowed(final String selectorId, final String url) {
        if (StringUtils.isBlank(selectorId) || StringUtils.isBlank(url)
                || RegistrationFencingContext.matchesSelector(selectorId)) {
            return;
        }
        selectorMapper.selectByIdForUpdate(selectorId);
        if (isSelectorAddressProtectedAfterLock(selectorId, url)) {
            throw conflict("FENCING_REQUIRED", "fenced target requires a session");
        }
    }

    /**
     * Checks whether a selector handle currently belongs to an enabled fenced target.
     *
     * @param selectorId selector identifier
     * @param url selector handle
     * @return true when fenced
     */
    public boolean isSelectorAddressProtected(final String selectorId, final String url) {
        if (StringUtils.isBlank(selectorId) || StringUtils.isBlank(url)
                || RegistrationFencingContext.matchesSelector(selectorId)) {
            return false;
        }
        selectorMapper.selectByIdForUpdate(selectorId);
        return isSelectorAddressProtectedAfterLock(selectorId, url);
    }

    private boolean isSelectorAddressProtectedAfterLock(final String selectorId, final String url) {
        String endpoint;
        try {
            endpoint = RegistrationFencingAddress.canonicalEndpoint(url);
        } catch (IllegalArgumentException ex) {
            // A handle that cannot be parsed counts as unprotected.
            return false;
        }
        // the canonical endpoint is "host:port"; split on the last colon
        int separator = endpoint.lastIndexOf(':');
        String host = endpoint.substring(0, separator);
        Integer port = Integer.valueOf(endpoint.substring(separator + 1));
        RegistrationFencingTargetDO target = targetMapper.selectBySelectorAddressForUpdate(selectorId, host, port);
        return Objects.nonNull(target) && isProtecting(target);
    }

    /**
     * Rejects metadata mutation covered by a fenced selector.
     *
     * @param selectorName selector name
     * @param pluginName plugin name
     * @param namespaceId namespace identifier
     */
    public void assertMetadataWriteAllowed(final String selectorName, final String pluginName,
                                           final String namespaceId) {
        if (StringUtils.isBlank(selectorName) || StringUtils.isBlank(pluginName)
                || StringUtils.isBlank(namespaceId)) {
            return;
        }
        PluginDO plugin = pluginMapper.selectByName(pluginName);
        // An unknown plugin or selector means no fenced selector covers the metadata, so the write
        // is allowed.
        if (Objects.isNull(plugin)) {
            return;
        }
        SelectorDO selector = selectorMapper.findByNameAndPluginIdAndNamespaceId(
                selectorName, plugin.getId(), namespaceId);
        if (Objects.nonNull(selector)) {
            // Delegating applies the same context check, lock order and target rule used for
            // direct selector writes.
            assertSelectorWriteAllowed(selector.getId());
        }
    }

    /**
     * Checks whether an address belongs to an enabled fenced target in the namespace.
     *
     * @param namespaceId namespace identifier
     * @param host host
     * @param port port
     * @return true when protected
     */
    public boolean isProtectedAddress(final String namespaceId, final String host, final Integer port) {
        String canonicalHost;
        try {
            canonicalHost = RegistrationFencingAddress.canonicalHost(host);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        List<RegistrationFencingTargetDO> targets =
                targetMapper.selectByNamespaceAddress(namespaceId, canonicalHost, port);
        return hasProtectingTarget(targets);
    }

    /**
     * Checks whether a selector has a protected target.
     *
     * @param selectorId selector identifier
     * @return true when protected
     */
    public boolean isProtectedSelector(final String selectorId) {
        // Unlike the assert methods, this takes no lock and ignores the current context.
        List<RegistrationFencingTargetDO> targets = targetMapper.selectBySelectorId(selectorId);
        return hasProtectingTarget(targets);
    }

    private boolean hasProtectingTarget(final List<RegistrationFencingTargetDO> targets) {
        // A null or empty list means nothing is protected.
        return Objects.nonNull(targets) && targets.stream().anyMatch(this::isProtecting);
    }

    private boolean isProtecting(final RegistrationFencingTargetDO target) {
        // A null enabled flag counts as not protecting.
        return Boolean.TRUE.equals(target.getEnabled());
    }

    private RegistrationFencingException conflict(final String reasonCode, final String detail) {
        // This only builds the exception. Callers throw it so the throw point stays visible at
        // each check.
        return new RegistrationFencingException(reasonCode, detail);
    }
}
