package com.eldavan.virtualterminal.bridge.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Handlers of an event with an argument. A handler is removed by identity, and raise calls each
 * handler in the order it was added.
 */
public class EventHandlerCollection<T> {
    private final List<Consumer<T>> handlers = new CopyOnWriteArrayList<>();

    public void add(Consumer<T> handler) {
        handlers.add(handler);
    }

    public void remove(Consumer<T> handler) {
        handlers.removeIf(h -> h == handler);
    }

    public void raise(T arg) {
        for (Consumer<T> handler : handlers) {
            handler.accept(arg);
        }
    }
}
