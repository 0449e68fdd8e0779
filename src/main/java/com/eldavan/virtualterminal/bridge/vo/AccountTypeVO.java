/*
 * Lombok data holder that pairs a card number with a float amount.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class AccountTypeVO {

  private String cardNumber;
  private float amount;

}
