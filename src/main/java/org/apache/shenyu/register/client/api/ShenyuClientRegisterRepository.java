package org.apache.shenyu.register.client.api;

import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;

/**
 * Where a client's registrations go; the application using the client library implements it.
 */
public interface ShenyuClientRegisterRepository {

    /**
     * Registers one interface method's metadata.
     *
     * @param metadata the metadata
     */
    void persistInterface(MetaDataRegisterDTO metadata);

    /**
     * Registers the application's address.
     *
     * @param registerDTO the address
     */
    void persistURI(URIRegisterDTO registerDTO);
}
