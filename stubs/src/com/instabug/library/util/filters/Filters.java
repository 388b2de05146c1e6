// Stand-in for the Instabug SDK's Filters: applies a chain of filters to a value.
package com.instabug.library.util.filters;

public class Filters<T> {
    private T value;

    private Filters(T value) {
        this.value = value;
    }

    public static <T> Filters<T> applyOn(T value) {
        return new Filters<>(value);
    }

    public Filters<T> apply(Filter<T> filter) {
        value = filter.apply(value);
        return this;
    }

    public T thenGet() {
        return value;
    }
}
