// Stand-in for Epson's StatusAPI (Windows DLL, not available) as the JNA interface the code calls.
// No TM-S1000 is attached here: INSTANCE answers every call with ERR_NO_PRINTER (-30).
package com.epson;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.BYTE;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;
import com.sun.jna.platform.win32.WinDef.WORD;

public interface IEpsonMultifunction {
    int ERR_NO_PRINTER = -30;

    IEpsonMultifunction INSTANCE = new IEpsonMultifunction() {
        public int BiESCNEnable(BYTE enable) { return ERR_NO_PRINTER; }
        public int BiOpenMonPrinter(int type, String name) { return ERR_NO_PRINTER; }
        public int BiCloseMonPrinter(int handle) { return ERR_NO_PRINTER; }
        public int BiGetStatus(int handle, DWORDByReference status) { return ERR_NO_PRINTER; }
        public int BiCancelError(int handle) { return ERR_NO_PRINTER; }
        public int BiSCNMICRSetStatusBackFunction(int handle, SCNMICR_StatusBackFunction function) { return ERR_NO_PRINTER; }
        public int BiSCNMICRCancelStatusBack(int handle) { return ERR_NO_PRINTER; }
        public int BiSCNMICRFunctionPostPrint(int handle, Pointer struct, WORD function) { return ERR_NO_PRINTER; }
        public int BiSCNMICRCancelFunction(int handle, WORD ejectType) { return ERR_NO_PRINTER; }
        public int BiGetMicrText(int handle, DWORD transaction, LPMF_MICR micr) { return ERR_NO_PRINTER; }
        public int BiSCNSelectScanFace(int handle, BYTE face) { return ERR_NO_PRINTER; }
        public int BiSCNSetImageFormat(int handle, BYTE format) { return ERR_NO_PRINTER; }
        public int BiGetScanImage(int handle, DWORD transaction, LPMF_SCAN scan) { return ERR_NO_PRINTER; }
    };

    interface SCNMICR_StatusBackFunction extends Callback {
        int invoke(DWORD transactionNumber, WORD mainStatus, WORD subStatus, String portName);
    }

    int BiESCNEnable(BYTE enable);

    int BiOpenMonPrinter(int type, String name);

    int BiCloseMonPrinter(int handle);

    int BiGetStatus(int handle, DWORDByReference status);

    int BiCancelError(int handle);

    int BiSCNMICRSetStatusBackFunction(int handle, SCNMICR_StatusBackFunction function);

    int BiSCNMICRCancelStatusBack(int handle);

    int BiSCNMICRFunctionPostPrint(int handle, Pointer struct, WORD function);

    int BiSCNMICRCancelFunction(int handle, WORD ejectType);

    int BiGetMicrText(int handle, DWORD transaction, LPMF_MICR micr);

    int BiSCNSelectScanFace(int handle, BYTE face);

    int BiSCNSetImageFormat(int handle, BYTE format);

    int BiGetScanImage(int handle, DWORD transaction, LPMF_SCAN scan);
}
