/*
 * Gathers account, a long amount, merchant ID and four raw track byte arrays; Lombok generates the
 * accessors.
 */
package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

@Data
public class PinDataRequest {
    private String account;
    private long amount;
    private String merchantId;
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;
    private byte[] track4;
}
