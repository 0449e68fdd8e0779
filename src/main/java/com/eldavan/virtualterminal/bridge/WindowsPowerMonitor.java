/*
 * Reports Windows power events, such as suspend and resume, to registered listeners. The
 * constructor replaces the window procedure of a hidden JWindow with WndCallback through JNA,
 * keeping the old procedure in prevWndProc. Windows then sends that window's messages to
 * WndCallback, which calls raise on the listener collection with the wParam of each
 * WM_POWERBROADCAST and passes every message on to the old procedure. On other platforms the
 * window is created but no hook is installed, so listeners are never called.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.util.EventHandlerCollection;
import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.W32APIOptions;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JWindow;

public class WindowsPowerMonitor {
    /**
     * Message id and event codes as defined by the Windows API; listeners receive one of the PBT
     * values as a Long.
     */
    public static final int WM_POWERBROADCAST = 0x0218;
    public static final int PBT_APMRESUMEAUTOMATIC = 0x0012;
    public static final int PBT_APMPOWERSTATUSCHANGE = 0x000a;
    public static final int PBT_APMRESUMESUSPEND = 0x0007;
    public static final int PBT_APMSUSPEND = 0x0004;
    public static final int PBT_POWERSETTINGCHANGE = 0x8013;
    public static final int PBT_APMBATTERYLOW = 0x0009;
    public static final int PBT_APMOEMEVENT = 0x000b;
    public static final int PBT_APMQUERYSUSPEND = 0x0000;
    public static final int PBT_APMQUERYSUSPENDFAILED = 0x0002;
    public static final int PBT_APMRESUMECRITICAL = 0x0006;


    private final Window msgWindow = new JWindow();
    private Pointer prevWndProc;
    /**
     * Kept in a field so the Java object behind the native callback stays reachable while the
     * window uses it; a garbage-collected JNA callback stops working.
     */
    private final WndCallback wndCallback = new WndCallback();
    EventHandlerCollection<Long> callbacks = new EventHandlerCollection<>();

    public WindowsPowerMonitor() {
        // show and hide the window once before taking its native handle
        msgWindow.setVisible(true);
        msgWindow.setVisible(false);

        if (Platform.isWindows()) {
            WinDef.HWND hwnd = new WinDef.HWND();
            hwnd.setPointer(Native.getWindowPointer(msgWindow));
            // The previous procedure is kept so every message can be passed on to it. A 64-bit
            // window procedure is a 64-bit pointer, which only SetWindowLongPtr replaces whole.
            prevWndProc = Platform.is64Bit() ? MyUser32.MYINSTANCE.SetWindowLongPtr(hwnd, WinUser.GWL_WNDPROC, wndCallback)
                    : MyUser32.MYINSTANCE.SetWindowLong(hwnd, WinUser.GWL_WNDPROC, wndCallback);
        }
    }

    public void addPowerEventListener(Consumer<Long> callback) {
        callbacks.add(callback);
    }

    public void removePowerEventListener(Consumer<Long> callback) {
        callbacks.remove(callback);
    }

    class WndCallback implements WinUser.WindowProc {
        /**
         * Invoked by Windows on the thread that pumps this window's messages, so listeners run on
         * that thread.
         */
        public WinDef.LRESULT callback(WinDef.HWND hWnd, int uMsg,
                                       WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
            if (uMsg == WM_POWERBROADCAST) {
                // wParam holds the event code, so a suspend arrives as PBT_APMSUSPEND, that is 4L;
                // lParam is not passed to listeners.
                callbacks.raise(wParam.longValue());
            }
            // Every message, power broadcasts included, goes on to the saved procedure and its
            // result is returned, so the window keeps its normal handling.
            return MyUser32.MYINSTANCE.CallWindowProc(prevWndProc, hWnd, new WinDef.UINT(uMsg), wParam, lParam);
        }
    }

    /**
     * Adds overloads taking a Callback, so JNA passes a native function pointer for wndCallback
     * and returns the previous procedure as a Pointer.
     */
    public interface MyUser32 extends User32 {
        /**
         * Loaded from user32 once, when the interface is first used, with function names mapped by
         * W32APIOptions.DEFAULT_OPTIONS.
         */
        MyUser32 MYINSTANCE = (MyUser32) Native.loadLibrary("user32", MyUser32.class, W32APIOptions.DEFAULT_OPTIONS);

        Pointer SetWindowLong(WinDef.HWND hwnd, int nIndex, Callback wndproc);

        Pointer SetWindowLongPtr(WinDef.HWND hwnd, int nIndex, Callback wndproc);

        WinDef.LRESULT CallWindowProc(Pointer wndproc, WinDef.HWND hWnd, WinDef.UINT uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
    }
}
