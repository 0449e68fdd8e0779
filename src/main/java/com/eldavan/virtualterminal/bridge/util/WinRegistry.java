package com.eldavan.virtualterminal.bridge.util;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;

public class WinRegistry {
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * Reads a string value of the Windows registry, e.g. under HKEY_LOCAL_MACHINE.
     * Returns null when the value does not exist, and throws where no Windows registry can be read.
     */
    public static String readString(int hkey, String key, String valueName) throws IOException {
        if (!Platform.isWindows()) {
            throw new IOException("No Windows registry on this system");
        }
        WinReg.HKEY root = new WinReg.HKEY(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, valueName);
    }
}
