// Stand-in for com4j (its native part is Windows-only): an in/out parameter of a COM call.
package com4j;

public class Holder<T> {
    public T value;

    public Holder(T value) {
        this.value = value;
    }
}
