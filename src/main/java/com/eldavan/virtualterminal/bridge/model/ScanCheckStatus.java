/*
 * Outcome values held in ScanCheckData.status: success, error or cancel.
 */
package com.eldavan.virtualterminal.bridge.model;

public enum ScanCheckStatus {
    SUCCESS,
    ERROR,
    CANCEL
}
