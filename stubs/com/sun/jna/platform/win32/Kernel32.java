// Stand-in for jna-platform's binding of the Windows DLL kernel32, which JNA can only call with the
// Windows stdcall convention. This binding loads the stand-in library libkernel32 built from
// stubs/kernel32 (found through jna.library.path) with the C convention; it has the one function
// the program calls. It comes before jna-platform on the class path and replaces its Kernel32.
package com.sun.jna.platform.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface Kernel32 extends Library {
    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

    Pointer GlobalFree(Pointer memory);
}
