/*
 * Holds the four tip option strings of a tip form request.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class TipFormRequestVO {
    private String option1;
    private String option2;
    private String option3;
    private String option4;
}
