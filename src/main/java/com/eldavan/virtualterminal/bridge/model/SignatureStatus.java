/*
 * Result codes for a signature capture, stored in Signature.status.
 */
package com.eldavan.virtualterminal.bridge.model;

public enum SignatureStatus {
    ERROR, SUCCESS, CANCEL, NO_SUPPORTED, TIMEOUT;
}
