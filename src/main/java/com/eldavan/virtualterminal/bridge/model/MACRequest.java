/*
 * Carries one card transaction's number, processing code, amount, trace and reference strings,
 * plus a mac and its status.
 */
package com.eldavan.virtualterminal.bridge.model;

import com.eldavan.virtualterminal.bridge.CardTransactionStatusCode;

import lombok.Data;

@Data
public class MACRequest {
    public String cardNumber;
    public String processingCode;
    public float amount;
    public String traceNumber;
    public String pnRef;
    public String mac;
    public CardTransactionStatusCode status;
}
