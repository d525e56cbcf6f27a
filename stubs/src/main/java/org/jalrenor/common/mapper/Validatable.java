/* Stand-in for the maker's common library: an object that can check its own state. */
package org.jalrenor.common.mapper;

public interface Validatable {

    /**
     * @throws IllegalArgumentException when the object is not valid
     */
    void validate();
}
