// Stand-in for com4j (its native part is Windows-only): the failure of a COM call.
package com4j;

public class ComException extends RuntimeException {
    public ComException(String message) {
        super(message);
    }
}
