/*
 * Field-less request type; @Data adds only equals, hashCode and toString.
 */
package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

@Data
public class ScanCheckRequest {
}
