/*
 * Outcome values held in TipData.status: success, error or cancel.
 */
package com.eldavan.virtualterminal.bridge.model;

public enum TipDataStatus {
    SUCCESS,
    ERROR,
    CANCEL
}
