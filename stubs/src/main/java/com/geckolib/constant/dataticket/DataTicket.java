// Stand-in for the host (com.geckolib.constant.dataticket): the members the mods call; not the real library.
package com.geckolib.constant.dataticket;

/** A typed key for one value kept in a render state's GeckoLib data map; tickets with the same id are equal. */
public final class DataTicket<D> {
    private final String id;
    private final Class<? super D> objectType;

    private DataTicket(String id, Class<? super D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public static <D> DataTicket<D> create(String id, Class<? super D> objectType) {
        return new DataTicket<>(id, objectType);
    }

    public String id() {
        return this.id;
    }

    public Class<? super D> objectType() {
        return this.objectType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataTicket<?> ticket && ticket.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "DataTicket[" + this.id + "]";
    }
}
