package com.eldavan.virtualterminal.bridge.model;

/**
 * Reordering these constants changes their ordinal values. Add new ones at the end.
 */
public enum PinDataStatus {
    SUCCESS, // pin was entered successfully - and not terminated by user
    CANCEL, // user entered cancel before continuing
    ERROR // error occurred during process
}
