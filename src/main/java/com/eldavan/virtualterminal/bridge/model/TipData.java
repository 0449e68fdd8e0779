/*
 * Tip result: the selected option, amount as a long, and status.
 */
package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

@Data
public class TipData {
    private int selectedOption;
    private long selectedAmount;
    private TipDataStatus status;
}
