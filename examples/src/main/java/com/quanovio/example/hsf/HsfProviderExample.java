/*
 * Fills settings with an app name, context path and port, then declares two beans in a plain
 * Spring context. One is an HSF provider wrapping an inline GreetingService. The other is an
 * HsfServiceBeanListener built from those settings and the printing repository. Neither bean
 * exists until refresh, which creates the singletons and publishes the context-refreshed event.
 * Try-with-resources closes the context right after that.
 */
package com.quanovio.example.hsf;

import com.quanovio.example.PrintingRegisterRepository;
import com.taobao.hsf.app.spring.util.HSFSpringProviderBean;
import org.apache.shenyu.client.hsf.HsfServiceBeanListener;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A Spring context holding one HSF provider bean and the HsfServiceBeanListener: refreshing it registers
 * one metadata entry per service method, then the application's address.
 */
public final class HsfProviderExample {

    private HsfProviderExample() {
    }

    /**
     * Runs the example.
     *
     * @param args unused
     */
    public static void main(final String[] args) {
        // The listener gets this same config object, so these props must be set before refresh.
        PropertiesConfig config = new PropertiesConfig();
        config.getProps().setProperty("appName", "greeting-app");
        config.getProps().setProperty("contextPath", "/greeting");
        config.getProps().setProperty("port", "12200");
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // Spring calls this supplier once, when refresh creates the singleton, instead of
            // building the bean by reflection.
            context.registerBean(HSFSpringProviderBean.class, () -> {
                HSFSpringProviderBean provider = new HSFSpringProviderBean();
                // The target must implement the interface named below, which, together with the
                // version and group, identifies the service.
                provider.setTarget((GreetingService) new GreetingService() {
                    @Override
                    public String sayHello(final String name) {
                        return "hello " + name;
                    }

                    @Override
                    public void deleteGreeting(final Long id) {
                    }
                });
                provider.setServiceInterface(GreetingService.class.getName());
                provider.setServiceVersion("1.0.0");
                provider.setServiceGroup("HSF");
                provider.setClientTimeout(5000);
                return provider;
            });
            context.registerBean(HsfServiceBeanListener.class, () -> new HsfServiceBeanListener(config, new PrintingRegisterRepository()));
            context.refresh();
        }
    }
}
