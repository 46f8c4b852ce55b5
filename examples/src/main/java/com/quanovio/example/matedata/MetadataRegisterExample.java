/*
 * Runs three steps in order. It builds settings and a MetadataClientRegister that uses the
 * printing repository. It refreshes a short-lived Spring context holding a ContextRegisterListener
 * built from the same settings. It then passes two metadata items to the register: one fills every
 * field for a service method, the other sets only the rpc type and a route. Finally it builds a
 * register from empty settings and prints the message if that constructor throws
 * ShenyuClientIllegalArgumentException.
 */
package com.quanovio.example.matedata;

import java.util.List;
import java.util.Map;

import com.quanovio.example.PrintingRegisterRepository;
import org.apache.shenyu.client.core.exception.ShenyuClientIllegalArgumentException;
import org.apache.shenyu.client.matedata.init.ContextRegisterListener;
import org.apache.shenyu.client.matedata.init.MetadataClientRegister;
import org.apache.shenyu.client.matedata.model.MetadataItem;
import org.apache.shenyu.client.matedata.model.MetadataRegisterInfo;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Registers an application's address (ContextRegisterListener, on context refresh) and two metadata items
 * (MetadataClientRegister): a service method and a static page; then shows the error for settings
 * without appName and contextPath.
 */
public final class MetadataRegisterExample {

    private MetadataRegisterExample() {
    }

    /**
     * Runs the example.
     *
     * @param args unused
     */
    public static void main(final String[] args) {
        PropertiesConfig config = new PropertiesConfig();
        config.getProps().setProperty("appName", "portal");
        // The context path has no leading slash, unlike the routes below, which start with
        // /portal.
        config.getProps().setProperty("contextPath", "portal");
        config.getProps().setProperty("port", "8080");
        // The register is built before the context and used only after the context is closed, so
        // here it does not depend on the Spring lifecycle.
        MetadataClientRegister register = new MetadataClientRegister(config, new PrintingRegisterRepository());
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // Unlike the register, the listener gets only the config and no repository.
            context.registerBean(ContextRegisterListener.class, () -> new ContextRegisterListener(config));
            context.refresh();
        }
        MetadataRegisterInfo info = new MetadataRegisterInfo();
        // List.of gives an immutable list that rejects null elements. extendField and
        // responseParams take JSON as escaped strings, while userInfoMap nests one map per user.
        info.setMetadataInfos(List.of(
                MetadataItem.builder().rpcType("hsf").group("HSF").version("1.0.0").service("com.example.UserService")
                        .method("getUser").route("/portal/user/get").parameterTypes("java.lang.String")
                        .extendField("{\"tenant\":\"t1\"}").responseParams("[\"name\",\"mobile\"]")
                        .userInfoMap(Map.of("admin", Map.of("role", "ADMIN"))).functionDesc("query a user").build(),
                MetadataItem.builder().rpcType("http").route("/portal/upload/help.html").build()));
        register.doRegister(info);
        try {
            // No props are set here, so this constructor sees no appName or contextPath. The
            // instance is discarded because only the error matters.
            new MetadataClientRegister(new PropertiesConfig(), new PrintingRegisterRepository());
        } catch (ShenyuClientIllegalArgumentException e) {
            System.out.println("error: " + e.getMessage());
        }
    }
}
