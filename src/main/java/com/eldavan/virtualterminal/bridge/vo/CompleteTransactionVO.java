/*
 * Carries a completed transaction's EMV tag data as hex, an integer authorization result and the
 * authorized amount.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class CompleteTransactionVO {

  private String emvTagsHex;
  private int authorized;
  private float authorizedAmount;

  //EMV Tags
  private String tagIAD;
  private String tagTVR;
  private String tagTSI;


}
