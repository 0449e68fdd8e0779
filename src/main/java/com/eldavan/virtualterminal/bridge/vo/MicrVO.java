/*
 * Holds a check's MICR line, its routing, account and check numbers, and front and back images in
 * plain and TIFF form.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class MicrVO {

    public String Micr;
    public String Aba;
    public String AcountNumber;
    public String CheckNumber;
    private String frontImage;
    private String backImage;
    /**
     * Starts false unless set.
     */
    private boolean isrdm = false;
    private String frontTiffImageData;
    private String backTiffImageData;

    public boolean getIsrdm() {
        return isrdm;
    }

}
