/*
 * Converts metadata items into MetaDataRegisterDTO events and publishes them through the shared
 * register event publisher. The constructor must run first: it validates appName and contextPath
 * and starts the publisher with the given repository. Each item goes through handler, which fills
 * the DTO and builds a JSON handler string from MetadataHandlerParam. Routes ending in ".html" are
 * treated as static resources. For those, appName and contextPath are replaced by
 * "metaData/upload/cms", and the replace address is the part of the route from "/upload" on. Any
 * other route is mapped to a /group/version/service/method address.
 */
package org.apache.shenyu.client.matedata.init;

import com.alibaba.fastjson.JSON;

import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.client.core.disruptor.ShenyuClientRegisterEventPublisher;
import org.apache.shenyu.client.core.exception.ShenyuClientIllegalArgumentException;
import org.apache.shenyu.client.matedata.model.MetadataHandlerParam;
import org.apache.shenyu.client.matedata.model.MetadataItem;
import org.apache.shenyu.client.matedata.model.MetadataRegisterInfo;
import org.apache.shenyu.common.utils.UriUtils;
import org.apache.shenyu.register.client.api.ShenyuClientRegisterRepository;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

public class MetadataClientRegister {

    private static final String PATH_SEPARATOR = "/";

    private static final String STATIC_RESOURCE_SUFFIX = ".html";

    private static final String METADATA_UPLOAD_CMS = "metaData/upload/cms";

    private static final String UPLOAD = "/upload";

    private static final Logger LOG = LoggerFactory.getLogger(MetadataClientRegister.class);

    private final ShenyuClientRegisterEventPublisher publisher = ShenyuClientRegisterEventPublisher.getInstance();

    private final String contextPath;

    private final String appName;

    public MetadataClientRegister(final PropertiesConfig clientConfig, final ShenyuClientRegisterRepository shenyuClientRegisterRepository) {
        Properties props = clientConfig.getProps();
        this.appName = props.getProperty("appName");
        // Unlike the listener, a missing contextPath becomes "" rather than null, so blank checks
        // and getContextPath see an empty string.
        this.contextPath = Optional.ofNullable(props.getProperty("contextPath")).map(UriUtils::repairData).orElse("");
        // Fails only when both are blank; one of the two is enough.
        if (StringUtils.isBlank(appName) && StringUtils.isBlank(contextPath)) {
            String errorMsg = "http register param must config the appName or contextPath";
            LOG.error(errorMsg);
            throw new ShenyuClientIllegalArgumentException(errorMsg);
        }
        // Starts the shared publisher with this repository before any doRegister call publishes
        // through it.
        publisher.start(shenyuClientRegisterRepository);
    }

    public void doRegister(final MetadataRegisterInfo metadataRegisterInfo) {
        // An empty item list is rejected with the same NullPointerException as a null info object.
        if (ObjectUtils.isEmpty(metadataRegisterInfo) || CollectionUtils.isEmpty(metadataRegisterInfo.getMetadataInfos())) {
            throw new NullPointerException("MetadataRegisterInfo can not be null");
        }
        for (MetadataItem item : metadataRegisterInfo.getMetadataInfos()) {
            handler(item);
        }
    }

    public void doRegister(final MetadataItem metadata) {
        // A null item is skipped silently instead of failing.
        if (ObjectUtils.isEmpty(metadata)) {
            return;
        }
        handler(metadata);
    }

    private void handler(final MetadataItem metadata) {
        // The route becomes both path and ruleName, and every published entry is marked enabled
        // with registerMetaData set to true.
        MetaDataRegisterDTO registerDTO = MetaDataRegisterDTO.builder()
                .contextPath(buildContextPath(metadata))
                .appName(buildAppName(metadata))
                .path(metadata.getRoute())
                .rpcType(metadata.getRpcType())
                .ruleName(metadata.getRoute())
                .serviceName(metadata.getService())
                .methodName(metadata.getMethod())
                .group(metadata.getGroup())
                .version(metadata.getVersion())
                .handler(buildHandler(metadata))
                .registerIpPort(metadata.getRegisterIpPort())
                .parameterTypes(metadata.getParameterTypes())
                .enabled(true)
                .registerMetaData(true)
                .userInfoMap(metadata.getUserInfoMap())
                .functionDesc(metadata.getFunctionDesc())
                .build();
        publisher.publishEvent(registerDTO);
    }

    private String buildContextPath(final MetadataItem metadata) {
        // StringUtils.endsWith treats a null route as not matching, so null routes keep the
        // configured contextPath.
        if (StringUtils.endsWith(metadata.getRoute(), STATIC_RESOURCE_SUFFIX)) {
            return METADATA_UPLOAD_CMS;
        }
        return contextPath;
    }

    private String buildAppName(final MetadataItem metadata) {
        if (StringUtils.endsWith(metadata.getRoute(), STATIC_RESOURCE_SUFFIX)) {
            return METADATA_UPLOAD_CMS;
        }
        return appName;
    }

    private String buildHandler(final MetadataItem metadata) {
        MetadataHandlerParam handlerParam = MetadataHandlerParam.builder()
                .regex(metadata.getRoute())
                .replace(buildRealAddress(metadata))
                .extFields(metadata.getExtendField())
                .responseFields(metadata.getResponseParams())
                .build();
        // Serialised with fastjson, so the handler is a JSON object of the four fields.
        return JSON.toJSONString(handlerParam);
    }

    private String buildRealAddress(final MetadataItem metadata) {
        if (StringUtils.endsWith(metadata.getRoute(), STATIC_RESOURCE_SUFFIX)) {
            // Example: "/a/upload/page.html" gives "/upload/page.html". A ".html" route without
            // "/upload" gives an indexOf of -1, and substring then throws
            // StringIndexOutOfBoundsException.
            return metadata.getRoute().substring(metadata.getRoute().indexOf(UPLOAD));
        }
        // Example: group "g", version "1.0", service "S" and method "m" give "/g/1.0/S/m". A null
        // part is appended as the text "null".
        StringBuilder result = new StringBuilder(PATH_SEPARATOR);
        result.append(metadata.getGroup())
                .append(PATH_SEPARATOR)
                .append(metadata.getVersion())
                .append(PATH_SEPARATOR)
                .append(metadata.getService())
                .append(PATH_SEPARATOR)
                .append(metadata.getMethod());
        return result.toString();
    }

    public String getContextPath() {
        // Falls back to appName when contextPath is blank; the constructor guarantees that at
        // least one of the two is non-blank.
        return StringUtils.isBlank(contextPath) ? appName : contextPath;
    }
}
