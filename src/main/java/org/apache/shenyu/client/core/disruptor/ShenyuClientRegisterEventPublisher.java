package org.apache.shenyu.client.core.disruptor;

import org.apache.shenyu.register.client.api.ShenyuClientRegisterRepository;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;

/**
 * Hands each registration a client publishes to the repository it was started with.
 */
public final class ShenyuClientRegisterEventPublisher {

    private static final ShenyuClientRegisterEventPublisher INSTANCE = new ShenyuClientRegisterEventPublisher();

    /**
     * volatile so a repository set by start on one thread is seen by threads that publish.
     */
    private volatile ShenyuClientRegisterRepository repository;

    private ShenyuClientRegisterEventPublisher() {
    }

    /**
     * The publisher.
     *
     * @return the instance
     */
    public static ShenyuClientRegisterEventPublisher getInstance() {
        return INSTANCE;
    }

    /**
     * Starts handing registrations to the repository.
     *
     * @param shenyuClientRegisterRepository the repository
     */
    public void start(final ShenyuClientRegisterRepository shenyuClientRegisterRepository) {
        this.repository = shenyuClientRegisterRepository;
    }

    /**
     * Publishes a method's metadata.
     *
     * @param metadata the metadata
     */
    public void publishEvent(final MetaDataRegisterDTO metadata) {
        // Runs on the caller's thread. start must have been called first, because the repository
        // is null until then.
        repository.persistInterface(metadata);
    }

    /**
     * Publishes the application's address.
     *
     * @param uri the address
     */
    public void publishEvent(final URIRegisterDTO uri) {
        repository.persistURI(uri);
    }
}
