/*
 * Mutable request holder; Lombok @Data generates its getters, setters, equals, hashCode and
 * toString.
 */
package com.eldavan.virtualterminal.bridge.model;

import com.eldavan.virtualterminal.bridge.util.TlvArray;
import lombok.Data;

@Data
public class CardDataRequest {
    private long amount;
    private int hostAuthorised;
    private String transactionType;
    /**
     * Stays false unless a caller sets it.
     */
    private boolean canAskSignature = false;
    private TlvArray emvTags;
}
