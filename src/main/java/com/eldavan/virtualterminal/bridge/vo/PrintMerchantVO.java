package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

/**
 * The merchant part of a receipt. No caller reads a member of it yet.
 */
@Data
public class PrintMerchantVO {
}
