// Stand-in for Epson's StatusAPI (Windows DLL, not available) as the JNA interface the code calls;
// INSTANCE is the stand-in scanner, EpsonScanner.
package com.epson;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.BYTE;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;
import com.sun.jna.platform.win32.WinDef.WORD;

/**
 * In this stub, calls reach plain Java code rather than a DLL: the status callback runs on a
 * thread of the stub, and any handle other than 1 fails.
 */
public interface IEpsonMultifunction {
    IEpsonMultifunction INSTANCE = new EpsonScanner();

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
