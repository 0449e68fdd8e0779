// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): an event of the terminal
package com.hypercom.fpe.event;

public class EvtDirectIO {
    private final Object message;

    public EvtDirectIO(Object message) {
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
