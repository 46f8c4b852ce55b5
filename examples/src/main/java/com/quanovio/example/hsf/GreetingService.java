package com.quanovio.example.hsf;

/**
 * The example's HSF service interface.
 */
public interface GreetingService {

    /**
     * Greets a person.
     *
     * @param name the name
     * @return the greeting
     */
    String sayHello(String name);

    /**
     * Deletes a stored greeting.
     *
     * @param id the greeting's id
     */
    void deleteGreeting(Long id);
}
