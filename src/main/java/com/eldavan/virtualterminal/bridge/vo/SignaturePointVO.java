/*
 * One signature point as integer x and y, with value equality from Lombok.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignaturePointVO {
    private int x;
    private int y;
}
