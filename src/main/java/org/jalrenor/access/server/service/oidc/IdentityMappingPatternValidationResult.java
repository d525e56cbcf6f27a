/*
 * Holds the outcome of checking an identity mapping pattern: whether it passed, an error message,
 * and whether the pattern counted as complex.
 */
package org.jalrenor.access.server.service.oidc;

/**
 * Result of identity mapping pattern validation.
 */
public record IdentityMappingPatternValidationResult(boolean success, String errorMessage, boolean isComplex) {

    /**
     * On success the error message is left null.
     */
    public static IdentityMappingPatternValidationResult success(boolean isComplex) {
        return new IdentityMappingPatternValidationResult(true, null, isComplex);
    }

    /**
     * A failure always reports isComplex as false, whatever pattern was rejected.
     */
    public static IdentityMappingPatternValidationResult failure(String errorMessage) {
        return new IdentityMappingPatternValidationResult(false, errorMessage, false);
    }
}
