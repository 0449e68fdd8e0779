// Stand-in for Epson's StatusAPI (Windows DLL, not available). It plays a TM-S1000 from the
// customer's actions (standin.CustomerInput): a posted scan function (code 0) waits for
// check.entry to be scan or jam (empty keeps it waiting, BiSCNMICRCancelFunction ends the wait)
// and reports through the status callback: 200 function start, 201 paper, 202/203 data received,
// 204 paper done, 205 function done (sub status 0, or -1020 for a jam). The MICR text of
// check.micr (E13B text: T transit, U on-us, A amount, D dash) goes into LPMF_MICR, and the
// images of check.front and check.back into LPMF_SCAN as JPEG in memory from Native.malloc, which
// the caller frees with kernel32's GlobalFree (stubs/kernel32).
package com.epson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.BYTE;
import com.sun.jna.platform.win32.WinDef.CHAR;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;
import com.sun.jna.platform.win32.WinDef.WORD;
import standin.CheckMicr;
import standin.CustomerInput;

class EpsonScanner implements IEpsonMultifunction {
    private static final int SUCCESS = 0;
    private static final int ERR_HANDLE = -60;
    private static final int ERR_NO_IMAGE = -180;
    private static final int ERR_PAPER_JAM = -1020;
    private static final int HANDLE = 1;

    private volatile SCNMICR_StatusBackFunction callback;
    private volatile Thread function;
    private int transaction;
    private int face;

    public int BiESCNEnable(BYTE enable) { return SUCCESS; }

    public int BiOpenMonPrinter(int type, String name) { return HANDLE; }

    public int BiCloseMonPrinter(int handle) { return check(handle); }

    public int BiGetStatus(int handle, DWORDByReference status) {
        status.setValue(new DWORD(0));
        return check(handle);
    }

    public int BiCancelError(int handle) { return check(handle); }

    public int BiSCNMICRSetStatusBackFunction(int handle, SCNMICR_StatusBackFunction function) {
        callback = function;
        return check(handle);
    }

    public int BiSCNMICRCancelStatusBack(int handle) {
        callback = null;
        return check(handle);
    }

    /** Code 0 starts the scan; the other codes carry the settings structures, kept as they are. */
    public int BiSCNMICRFunctionPostPrint(int handle, Pointer struct, WORD function) {
        if (function.intValue() == 0) {
            Thread thread = new Thread(this::scan, "EpsonScanner-function");
            this.function = thread;
            thread.start();
        }
        return check(handle);
    }

    public int BiSCNMICRCancelFunction(int handle, WORD ejectType) {
        Thread thread = function;
        function = null;
        if (thread != null) {
            thread.interrupt();
        }
        return check(handle);
    }

    private void status(int main, int sub) {
        SCNMICR_StatusBackFunction cb = callback;
        if (cb != null && function == Thread.currentThread()) {
            cb.invoke(new DWORD(transaction), new WORD(main), new WORD(sub), "USB");
        }
    }

    private void scan() {
        try {
            transaction++;
            status(200, 0);
            String entry = CustomerInput.get("check.entry", "scan");
            while (entry.equals("empty")) {
                Thread.sleep(200);
                entry = CustomerInput.get("check.entry", "scan");
            }
            status(201, 0);
            if (entry.equals("jam")) {
                status(205, ERR_PAPER_JAM);
                return;
            }
            status(202, 0);
            status(203, 0);
            status(204, 0);
            status(205, 0);
        } catch (InterruptedException e) {
            // function cancelled
        }
    }

    public int BiGetMicrText(int handle, DWORD transaction, LPMF_MICR micr) {
        try {
            CheckMicr fields = new CheckMicr(CustomerInput.get("check.micr", ""));
            put(micr.szMicrStr, fields.text);
            put(micr.szTransitNumber, fields.transit);
            put(micr.szBankNumber, fields.bank);
            put(micr.szAccountNumber, fields.account);
            put(micr.szSerialNumber, fields.serial);
            put(micr.szAmount, fields.amount);
            put(micr.szEPC, "");
        } catch (Exception e) {
            return -320;
        }
        micr.write();
        return check(handle);
    }

    private static void put(CHAR[] field, String value) {
        for (int i = 0; i < field.length; i++) {
            field[i] = new CHAR(i < value.length() && i < field.length - 1 ? value.charAt(i) : 0);
        }
    }

    public int BiSCNSelectScanFace(int handle, BYTE face) {
        this.face = face.intValue();
        return check(handle);
    }

    public int BiSCNSetImageFormat(int handle, BYTE format) { return check(handle); }

    public int BiGetScanImage(int handle, DWORD transaction, LPMF_SCAN scan) {
        byte[] image;
        try {
            BufferedImage page = ImageIO.read(new ByteArrayInputStream(
                    CustomerInput.file(face == 0 ? "check.front" : "check.back")));
            BufferedImage rgb = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(page, 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpeg", out);
            image = out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return ERR_NO_IMAGE;
        }
        Pointer memory = new Pointer(Native.malloc(image.length));
        memory.write(0, image, 0, image.length);
        scan.dwScanSize = new DWORD(image.length);
        scan.lpbScanData = memory;
        scan.write();
        return check(handle);
    }

    private static int check(int handle) {
        return handle == HANDLE ? SUCCESS : ERR_HANDLE;
    }
}
