/*
 * Mutable holder for a check scan result: a status, the MICR text with its parsed number fields,
 * byte arrays for front and back images, and an amount.
 */
package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

@Data
public class ScanCheckData {
    private ScanCheckStatus status;
    private String micrText;
    private byte[] frontImageData;
    private byte[] backImageData;
    private byte[] fronTiffImageData;
    private byte[] backTiffImageData;
    private byte[] tempfrontImageData;
    private byte[] tempbackImageData;
    private String accountNumber;
    private String bankNumber;
    private String transitNumber;
    private String serialNumber;
    private String checkNumber;
    private String epc;
    private String amount;
    private boolean isrdm = false;
}
