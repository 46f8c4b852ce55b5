package org.apache.shenyu.admin.model.dto;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.shenyu.common.dto.DiscoverySyncData;
import org.apache.shenyu.common.dto.DiscoveryUpstreamData;

/**
 * Serializable discovery sync payload that never exposes DataEventType.
 *
 * @param selectorId       selector id
 * @param pluginName       plugin name
 * @param selectorName     selector name
 * @param namespaceId      namespace id
 * @param upstreamDataList upstream list
 */
public record DiscoverySyncPayload(String selectorId, String pluginName, String selectorName, String namespaceId,
                                   List<UpstreamPayload> upstreamDataList) {
    /**
     * data must not be null. A null upstream list stays null rather than becoming empty, so
     * callers must handle a null upstreamDataList.
     */
    public static DiscoverySyncPayload from(final DiscoverySyncData data) {
        List<UpstreamPayload> upstreams = Objects.isNull(data.getUpstreamDataList()) ? null : data.getUpstreamDataList().stream()
                .map(UpstreamPayload::from).collect(Collectors.toList());
        return new DiscoverySyncPayload(data.getSelectorId(), data.getPluginName(), data.getSelectorName(), data.getNamespaceId(), upstreams);
    }

    /**
     * Discovery upstream payload.
     *
     * @param dateCreated creation timestamp
     * @param protocol    protocol
     * @param url         upstream url
     * @param status      status
     * @param weight      weight
     * @param props       extended properties
     */
    public record UpstreamPayload(Timestamp dateCreated, String protocol, String url, int status,
                                  int weight, String props) {
        /**
         * A null element maps to null, so the list may contain null entries.
         */
        private static UpstreamPayload from(final DiscoveryUpstreamData data) {
            return Objects.isNull(data) ? null : new UpstreamPayload(data.getDateCreated(), data.getProtocol(),
                    data.getUrl(), data.getStatus(), data.getWeight(), data.getProps());
        }
    }
}
