// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): a failed terminal request.
package com.hypercom.fpe;

public class FPETerminalException extends Exception {
    public FPETerminalException(String message) {
        super(message);
    }
}
