package provider;

/**
 * Supplies a value on each call of get().
 */
public interface ValueProvider {
    Object get();
}
