/*
 * Holds encrypted PIN data with its method, ksnKey and PinDataStatus outcome.
 */
package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

@Data
public class PinData {
    private String encryptionMethod;
    private String pinEncryptedData;
    private String ksnKey;
    private PinDataStatus status;
}
