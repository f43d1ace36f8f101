package com.torsarex.bdl.kubernetes.common.client.api;

/**
 * A named value of a request: a query, header or form parameter. A null value is left out of the
 * request.
 */
public class Param<T> {

    private final String name;
    private final T value;

    public Param(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
