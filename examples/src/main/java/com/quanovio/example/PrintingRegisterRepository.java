/*
 * Implements the registration callbacks by turning each metadata or URI DTO into JSON with the
 * shared Gson helper and writing it to standard output. Nothing is stored or sent anywhere else.
 */
package com.quanovio.example;

import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.register.client.api.ShenyuClientRegisterRepository;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;

/**
 * The examples' repository: prints each registration as JSON.
 */
public class PrintingRegisterRepository implements ShenyuClientRegisterRepository {

    @Override
    public void persistInterface(final MetaDataRegisterDTO metadata) {
        // The "metadata: " prefix tells these lines apart from the "uri: " lines that persistURI
        // prints.
        System.out.println("metadata: " + GsonUtils.getInstance().toJson(metadata));
    }

    @Override
    public void persistURI(final URIRegisterDTO registerDTO) {
        System.out.println("uri: " + GsonUtils.getInstance().toJson(registerDTO));
    }
}
