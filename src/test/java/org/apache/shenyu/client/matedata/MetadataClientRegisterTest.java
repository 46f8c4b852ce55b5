/*
 * Covers two paths. ContextRegisterListener registers the app's address when its context
 * refreshes, and MetadataClientRegister.doRegister turns each MetadataItem into a metadata
 * registration with a handler JSON. All registrations go into one RecordingRegisterRepository and
 * are checked by position. The address is therefore asserted first, and the item registrations are
 * expected after it in item order.
 */
package org.apache.shenyu.client.matedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.apache.shenyu.RecordingRegisterRepository;
import org.apache.shenyu.client.core.exception.ShenyuClientIllegalArgumentException;
import org.apache.shenyu.client.matedata.init.ContextRegisterListener;
import org.apache.shenyu.client.matedata.init.MetadataClientRegister;
import org.apache.shenyu.client.matedata.model.MetadataItem;
import org.apache.shenyu.client.matedata.model.MetadataRegisterInfo;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * MetadataClientRegister turns items into metadata registrations; ContextRegisterListener registers the address.
 */
class MetadataClientRegisterTest {

    /**
     * JUnit Jupiter creates a new test instance for each method by default, so each test starts
     * with an empty repository.
     */
    private final RecordingRegisterRepository repository = new RecordingRegisterRepository();

    @Test
    void registersTheAddressAndEachItemWithItsHandler() {
        PropertiesConfig config = new PropertiesConfig();
        config.getProps().setProperty("appName", "portal");
        // Set without a leading slash; the assertions expect "/portal", so a slash is added to the
        // registered context path.
        config.getProps().setProperty("contextPath", "portal");
        config.getProps().setProperty("port", "8080");
        MetadataClientRegister register = new MetadataClientRegister(config, repository);
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean(ContextRegisterListener.class, () -> new ContextRegisterListener(config));
            context.refresh();
        }
        // Exactly one entry after refresh: the address is the only registration made before
        // doRegister.
        assertEquals(1, repository.getRegistered().size());
        URIRegisterDTO uri = (URIRegisterDTO) repository.getRegistered().get(0);
        assertEquals("portal", uri.getAppName());
        assertEquals("/portal", uri.getContextPath());
        assertEquals(8080, uri.getPort());
        MetadataRegisterInfo info = new MetadataRegisterInfo();
        // Two items: an hsf item with full service coordinates, and an http item that has only a
        // route.
        info.setMetadataInfos(List.of(
                MetadataItem.builder().rpcType("hsf").group("HSF").version("1.0.0").service("com.example.UserService")
                        .method("getUser").route("/portal/user/get").parameterTypes("java.lang.String")
                        .extendField("{\"tenant\":\"t1\"}").build(),
                MetadataItem.builder().rpcType("http").route("/portal/upload/help.html").build()));
        register.doRegister(info);
        // Three entries: the earlier address plus one registration per item, in item order.
        assertEquals(3, repository.getRegistered().size());
        MetaDataRegisterDTO hsf = (MetaDataRegisterDTO) repository.getRegistered().get(1);
        assertEquals("/portal", hsf.getContextPath());
        assertEquals("getUser", hsf.getMethodName());
        Map<String, Object> hsfHandler = GsonUtils.getInstance().toObjectMap(hsf.getHandler());
        assertEquals("/portal/user/get", hsfHandler.get("regex"));
        // replace joins group, version, service and method with slashes: "/" + "HSF" + "/" +
        // "1.0.0" + "/" + "com.example.UserService" + "/" + "getUser". regex is the item's route
        // unchanged.
        assertEquals("/HSF/1.0.0/com.example.UserService/getUser", hsfHandler.get("replace"));
        MetaDataRegisterDTO page = (MetaDataRegisterDTO) repository.getRegistered().get(2);
        // The http item is registered under the app name "metaData/upload/cms". Its replace strips
        // the "/portal" prefix, so "/portal/upload/help.html" becomes "/upload/help.html".
        assertEquals("metaData/upload/cms", page.getAppName());
        assertEquals("/upload/help.html", GsonUtils.getInstance().toObjectMap(page.getHandler()).get("replace"));
    }

    @Test
    void refusesSettingsWithoutAppNameOrContextPath() {
        // An empty PropertiesConfig lacks both appName and contextPath, so the constructor throws.
        assertThrows(ShenyuClientIllegalArgumentException.class, () -> new MetadataClientRegister(new PropertiesConfig(), repository));
    }
}
