package org.jalrenor.access.token.verifier;

/**
 * The outcome of the verification steps run so far: empty while every step passed, or holding
 * the result that ends the verification.
 */
public final class VerifyOption<T> {

    private static final VerifyOption<?> EMPTY = new VerifyOption<>(null);

    private final T value;

    private VerifyOption(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> VerifyOption<T> empty() {
        return (VerifyOption<T>) EMPTY;
    }

    public static <T> VerifyOption<T> of(T value) {
        return new VerifyOption<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
