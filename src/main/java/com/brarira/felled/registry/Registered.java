package com.brarira.felled.registry;

import java.util.function.Supplier;

/**
 * A registry entry whose factory creates the value and whose registered instance is bound
 * later through {@link #bind}; {@link #get()} reads the bound value.
 */
public final class Registered<T> implements Supplier<T> {

    private final String name;
    private final Supplier<? extends T> factory;
    private Supplier<? extends T> value;

    Registered(String name, Supplier<? extends T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public String name() {
        return this.name;
    }

    /**
     * Each call runs the factory again and yields a new instance.
     */
    public T create() {
        return this.factory.get();
    }

    /**
     * This must run before get(). Until then, get() throws a NullPointerException because value is
     * null.
     */
    public void bind(Supplier<? extends T> registered) {
        this.value = registered;
    }

    @Override
    public T get() {
        return this.value.get();
    }
}
