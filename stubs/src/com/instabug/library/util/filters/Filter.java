// Stand-in for the Instabug SDK's Filter: turns a value into its filtered value.
package com.instabug.library.util.filters;

public interface Filter<T> {
    T apply(T value);
}
