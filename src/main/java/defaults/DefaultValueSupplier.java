package defaults;

/**
 * What ServiceSupplier hands out for an id that has no factory: it only carries that id.
 */
public final class DefaultValueSupplier {
    public final int id;

    public DefaultValueSupplier(int id) {
        this.id = id;
    }
}
