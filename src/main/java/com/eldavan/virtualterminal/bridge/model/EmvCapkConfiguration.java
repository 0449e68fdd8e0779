/*
 * Serializable Lombok bean of string fields and an integer index, with the expiry date split into
 * year, month and day integers.
 */
package com.eldavan.virtualterminal.bridge.model;

import java.io.Serializable;
import lombok.Data;

@Data
public class EmvCapkConfiguration implements Serializable {

    /**
     * Fixed so serialized instances stay readable across recompiles.
     */
    private static final long serialVersionUID = -1796693507959569454L;

    private String rid;

    private int index;

    private String pk;

    private String exponent;

    private String hash;

    private int expirationYear;

    private int expirationMonth;

    private int expirationDay;

}
