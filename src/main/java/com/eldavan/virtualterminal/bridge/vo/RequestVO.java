/*
 * Carries a request's credentials, merchant, transaction and card fields as public strings, with
 * Lombok-generated accessors.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class RequestVO {

    public String UserId;
    public String Password;
    public String MerchantId;
    public String TransactionType;
    /**
     * Amount is kept as text here, unlike the float amount printed on receipts.
     */
    public String Amount;
    public String TenderDescription;
    public String InvoiceNumber;
    public String ReferenceNumber;
    public String CardNumber;
    public String Estado;


}
