/*
 * Holds a PIN entry request: amount, account, merchant, pin pad system and three raw card tracks.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class PinRequestVO {
    private Float amount;
    private String account;
    private String merchantId;
    private String pinPadSystem;
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;
}
