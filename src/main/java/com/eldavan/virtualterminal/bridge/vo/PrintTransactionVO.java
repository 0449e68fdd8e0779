package com.eldavan.virtualterminal.bridge.vo;

import java.util.Date;

import lombok.Data;

@Data
public class PrintTransactionVO {
    private String invoiceTrackingNumber;
    /**
     * Defaults to empty rather than null, so a fresh instance returns a usable string.
     */
    private String pnRef = "";
    private String type;
    public String  CardType;
    private String response;
    private String cardNumber;
    private String nameOnCard;
    private float amount;
    private Date transactionDate;
    private String authCode;
    public boolean canAskSignature;

    // Declared by hand so the accessor keeps the "get" prefix instead of "is"
    public boolean getCanAskSignature() {
        return canAskSignature;
    }
}
