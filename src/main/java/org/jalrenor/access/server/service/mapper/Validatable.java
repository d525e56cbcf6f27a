package org.jalrenor.access.server.service.mapper;

/**
 * An object that can check its own state.
 */
public interface Validatable {

    /**
     * @throws IllegalArgumentException when the object is not valid
     */
    void validate();
}
