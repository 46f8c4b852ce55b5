package org.apache.shenyu;

import java.util.ArrayList;
import java.util.List;

import org.apache.shenyu.register.client.api.ShenyuClientRegisterRepository;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;

/**
 * Keeps each registration a client library hands it, in order.
 */
public class RecordingRegisterRepository implements ShenyuClientRegisterRepository {

    /**
     * A plain ArrayList without locking; metadata and address DTOs share it in arrival order.
     */
    private final List<Object> registered = new ArrayList<>();

    @Override
    public void persistInterface(final MetaDataRegisterDTO metadata) {
        registered.add(metadata);
    }

    @Override
    public void persistURI(final URIRegisterDTO registerDTO) {
        registered.add(registerDTO);
    }

    /**
     * The registrations so far.
     *
     * @return the metadata and address DTOs, in the order they came
     */
    public List<Object> getRegistered() {
        // Returns the live list, so later registrations show up in it too.
        return registered;
    }
}
