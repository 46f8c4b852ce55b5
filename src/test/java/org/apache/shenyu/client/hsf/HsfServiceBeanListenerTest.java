/*
 * Checks that HsfServiceBeanListener reports each method of an HSF provider bean's service
 * interface as a metadata registration, followed by one address registration. The provider bean is
 * built in a supplier with a target, an interface name, a version and a group. The listener
 * records into a RecordingRegisterRepository. The assertions run after try-with-resources has
 * closed the context, so the registrations must have been made while the context refreshed or
 * closed.
 */
package org.apache.shenyu.client.hsf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.taobao.hsf.app.spring.util.HSFSpringProviderBean;
import org.apache.shenyu.RecordingRegisterRepository;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A context with one HSF provider bean registers each of its interface's methods, then the address.
 */
class HsfServiceBeanListenerTest {

    /**
     * Two methods, each taking one parameter of a different type, so the parameterTypes of each
     * registration can be told apart.
     */
    interface OrderService {

        String findOrder(String id);

        void cancelOrder(Long id);
    }

    @Test
    void registersEachMethodThenTheAddress() {
        RecordingRegisterRepository repository = new RecordingRegisterRepository();
        PropertiesConfig config = new PropertiesConfig();
        // Path assertions below use the contextPath "/order" as a prefix, and the address
        // assertion uses port 12200.
        config.getProps().setProperty("appName", "order-app");
        config.getProps().setProperty("contextPath", "/order");
        config.getProps().setProperty("port", "12200");
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean(HSFSpringProviderBean.class, () -> {
                HSFSpringProviderBean provider = new HSFSpringProviderBean();
                provider.setTarget((OrderService) new OrderService() {
                    @Override
                    public String findOrder(final String id) {
                        return id;
                    }

                    @Override
                    public void cancelOrder(final Long id) {
                    }
                });
                provider.setServiceInterface(OrderService.class.getName());
                provider.setServiceVersion("2.0.0");
                provider.setServiceGroup("ORDERS");
                return provider;
            });
            // Bean registration only; the listener does its work once refresh runs.
            context.registerBean(HsfServiceBeanListener.class, () -> new HsfServiceBeanListener(config, repository));
            context.refresh();
        }
        List<Object> registered = repository.getRegistered();
        // Three entries: one metadata registration for each of the two interface methods, then the
        // address.
        assertEquals(3, registered.size());
        // Reflection does not fix the order of methods, so the first two entries are keyed by
        // method name. Map.of throws on a duplicate key, so this also fails if one method was
        // registered twice.
        Map<String, MetaDataRegisterDTO> byMethod = Map.of(
                ((MetaDataRegisterDTO) registered.get(0)).getMethodName(), (MetaDataRegisterDTO) registered.get(0),
                ((MetaDataRegisterDTO) registered.get(1)).getMethodName(), (MetaDataRegisterDTO) registered.get(1));
        MetaDataRegisterDTO find = byMethod.get("findOrder");
        // The path is the contextPath followed by "/" and the method name: "/order" +
        // "/findOrder".
        assertEquals("/order/findOrder", find.getPath());
        assertEquals("hsf", find.getRpcType());
        assertEquals(OrderService.class.getName(), find.getServiceName());
        assertEquals("java.lang.String", find.getParameterTypes());
        // The version and group are not top-level fields; they travel inside the rpcExt JSON and
        // are read back as a map.
        Map<String, Object> rpcExt = GsonUtils.getInstance().toObjectMap(find.getRpcExt());
        assertEquals("2.0.0", rpcExt.get("version"));
        assertEquals("ORDERS", rpcExt.get("group"));
        assertEquals("java.lang.Long", byMethod.get("cancelOrder").getParameterTypes());
        // Index 2 requires the address registration to come after both method registrations.
        URIRegisterDTO uri = (URIRegisterDTO) registered.get(2);
        assertEquals("order-app", uri.getAppName());
        assertEquals("hsf", uri.getRpcType());
        assertEquals(12200, uri.getPort());
    }
}
