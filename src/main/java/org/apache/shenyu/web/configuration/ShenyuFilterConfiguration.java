/*
 * Registers PageNumFilter as a bean only when property pn.check.enable is "true"; with any other
 * value or none, the pn check is not installed.
 */
package org.apache.shenyu.web.configuration;

import org.apache.shenyu.web.filter.PageNumFilter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ShenyuFilterConfiguration {

    @Bean
    @ConditionalOnProperty(prefix = "pn.check", name = "enable", havingValue = "true")
    public PageNumFilter pageNumFilter() {
        return new PageNumFilter();
    }
}
