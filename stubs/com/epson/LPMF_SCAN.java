// Stand-in for Epson's StatusAPI structure (not available): a scanned image in native memory.
package com.epson;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef.DWORD;

@Structure.FieldOrder({"iSize", "iVersion", "dwScanSize", "lpbScanData"})
public class LPMF_SCAN extends Structure {
    public int iSize;
    public int iVersion;
    public DWORD dwScanSize = new DWORD(0);
    public Pointer lpbScanData;
}
