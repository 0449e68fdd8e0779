// Stand-in for Hypercom's comm service (vendor SDK, not available): a failed serial operation.
package com.hypercom.commservice;

public class CommException extends Exception {
    public CommException(String message) {
        super(message);
    }
}
