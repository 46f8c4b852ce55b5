/*
 * Once the Spring application context has started, asks the metadata register trigger service for
 * a full pass limited to entries not yet processed.
 */
package org.apache.shenyu.admin.config;

import org.apache.shenyu.admin.model.ext.MetadataRegisterTriggerReqBO;
import org.apache.shenyu.admin.service.MetadataRegisterTriggerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class MetadataTriggerRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(MetadataTriggerRunner.class);

    private MetadataRegisterTriggerService metadataRegisterTriggerService;

    public MetadataTriggerRunner(MetadataRegisterTriggerService metadataRegisterTriggerService) {
        this.metadataRegisterTriggerService = metadataRegisterTriggerService;
    }

    /**
     * Spring Boot calls this once after the context is refreshed; the command-line arguments are
     * ignored.
     */
    @Override
    public void run(String... args) throws Exception {
        log.info("容器初始化完成，触发元数据注册");
        MetadataRegisterTriggerReqBO reqBO = new MetadataRegisterTriggerReqBO();
        reqBO.setFull(true);
        // 默认只处理没有处理过的
        reqBO.setNotProcessed(true);
        // Runs synchronously on the startup thread, so an exception thrown here escapes run and
        // makes Spring Boot fail application startup.
        metadataRegisterTriggerService.trigger(reqBO);
    }
}
