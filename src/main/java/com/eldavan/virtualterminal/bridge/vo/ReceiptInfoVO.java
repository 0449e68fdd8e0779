/*
 * Holds one receipt's merchant and transaction details, logo and signature bytes, and a width
 * value.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class ReceiptInfoVO {
    private PrintMerchantVO merchant;
    private PrintTransactionVO transaction;
    private byte[] logo;
    private byte[] signature;
    private int width;
}
