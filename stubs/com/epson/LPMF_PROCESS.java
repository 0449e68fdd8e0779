// Stand-in for Epson's StatusAPI structure (not available): how the scanner treats each outcome.
package com.epson;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef.BYTE;

@Structure.FieldOrder({"iSize", "iVersion", "bActivationMode", "bBaddataCancel", "bBaddataErrorEject", "bBaddataErrorSelect", "bBaddataStamp", "bDoubleFeedCancel", "bDoubleFeedErrorEject", "bDoubleFeedErrorSelect", "bDoubleFeedStamp", "bNearFullSelect", "bNodataCancel", "bNodataErrorEject", "bNodataErrorSelect", "bNodataStamp", "bNoiseCancel", "bNoiseErrorEject", "bNoiseErrorSelect", "bNoiseStamp", "bPaperMisInsertionCancel", "bPaperMisInsertionErrorEject", "bPaperMisInsertionErrorSelect", "bPaperMisInsertionStamp", "bSuccessStamp"})
public class LPMF_PROCESS extends Structure {
    public int iSize;
    public int iVersion;
    public BYTE bActivationMode = new BYTE(0);
    public BYTE bBaddataCancel = new BYTE(0);
    public BYTE bBaddataErrorEject = new BYTE(0);
    public BYTE bBaddataErrorSelect = new BYTE(0);
    public BYTE bBaddataStamp = new BYTE(0);
    public BYTE bDoubleFeedCancel = new BYTE(0);
    public BYTE bDoubleFeedErrorEject = new BYTE(0);
    public BYTE bDoubleFeedErrorSelect = new BYTE(0);
    public BYTE bDoubleFeedStamp = new BYTE(0);
    public BYTE bNearFullSelect = new BYTE(0);
    public BYTE bNodataCancel = new BYTE(0);
    public BYTE bNodataErrorEject = new BYTE(0);
    public BYTE bNodataErrorSelect = new BYTE(0);
    public BYTE bNodataStamp = new BYTE(0);
    public BYTE bNoiseCancel = new BYTE(0);
    public BYTE bNoiseErrorEject = new BYTE(0);
    public BYTE bNoiseErrorSelect = new BYTE(0);
    public BYTE bNoiseStamp = new BYTE(0);
    public BYTE bPaperMisInsertionCancel = new BYTE(0);
    public BYTE bPaperMisInsertionErrorEject = new BYTE(0);
    public BYTE bPaperMisInsertionErrorSelect = new BYTE(0);
    public BYTE bPaperMisInsertionStamp = new BYTE(0);
    public BYTE bSuccessStamp = new BYTE(0);
}
