// Stand-in for Epson's StatusAPI structure (not available): the MICR text and its parsed fields.
package com.epson;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef.BOOL;
import com.sun.jna.platform.win32.WinDef.BYTE;
import com.sun.jna.platform.win32.WinDef.CHAR;

/**
 * In the stub, BiGetMicrText cuts each text field to its length minus one and ends it with zero;
 * bMicOcrSelect and blParsing go unread.
 */
@Structure.FieldOrder({"iSize", "iVersion", "bMicOcrSelect", "blParsing", "szMicrStr", "szAccountNumber",
        "szAmount", "szBankNumber", "szSerialNumber", "szTransitNumber", "szEPC"})
public class LPMF_MICR extends Structure {
    public int iSize;
    public int iVersion;
    public BYTE bMicOcrSelect = new BYTE(0);
    public BOOL blParsing = new BOOL(0);
    public CHAR[] szMicrStr = chars(256);
    public CHAR[] szAccountNumber = chars(64);
    public CHAR[] szAmount = chars(64);
    public CHAR[] szBankNumber = chars(64);
    public CHAR[] szSerialNumber = chars(64);
    public CHAR[] szTransitNumber = chars(64);
    public CHAR[] szEPC = chars(64);

    private static CHAR[] chars(int length) {
        CHAR[] chars = new CHAR[length];
        for (int i = 0; i < length; i++) {
            chars[i] = new CHAR(0);
        }
        return chars;
    }
}
