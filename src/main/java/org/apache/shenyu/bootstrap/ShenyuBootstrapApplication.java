package org.apache.shenyu.bootstrap;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The gateway's start.
 */
@SpringBootApplication(scanBasePackages = "org.apache.shenyu")
public class ShenyuBootstrapApplication {

    /**
     * Starts the gateway.
     *
     * @param args the arguments
     */
    public static void main(final String[] args) {
        // Component scanning covers all of org.apache.shenyu, so beans outside this package are
        // wired too.
        SpringApplication.run(ShenyuBootstrapApplication.class, args);
    }
}
