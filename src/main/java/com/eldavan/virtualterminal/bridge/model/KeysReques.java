/*
 * Carries four public string fields together as one request object.
 */
package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

@Data
public class KeysReques {
    public String TMAC;
    public String TKPE;
    public String TKME;
    public String CheckDigits;
}
