package com.eldavan.virtualterminal.bridge.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers of an event without an argument. A handler is removed by identity, and raise calls
 * each handler in the order it was added.
 */
public class NoArgEventHandlerCollection {
    private final List<Runnable> handlers = new CopyOnWriteArrayList<>();

    public void add(Runnable handler) {
        handlers.add(handler);
    }

    public void remove(Runnable handler) {
        handlers.removeIf(h -> h == handler);
    }

    public void raise() {
        for (Runnable handler : handlers) {
            handler.run();
        }
    }
}
