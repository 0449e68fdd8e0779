/*
 * Holds a transaction's card number, processing code, whole-number amount, trace number and
 * reference alongside its MAC value.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class MACVO {

  public String cardNumber;
  public String processingCode;
  public long amount;
  public String traceNumber;
  public String pnRef;
  public String mac;

}
