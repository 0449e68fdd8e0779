package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class PinPadVO {

  private String encryptedPin;
  private boolean read;
  private String status;
  private String additionalSecurityInformation;

  /**
   * Hand-written get-prefixed accessor for the read flag.
   */
  public boolean getRead() {
    return read;
  }

}
