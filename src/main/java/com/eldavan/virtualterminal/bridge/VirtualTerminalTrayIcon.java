/*
 * Puts a system-tray icon with a Show/Exit popup menu on screen and uses it to report connection
 * status and messages as balloon notifications. Activating the icon itself or choosing Show calls
 * raise() on the show collection, and Exit calls it on the close collection, so callers register
 * Runnables through the add and remove methods to react. setVisible puts the icon into or takes it
 * out of the system tray, setOn and setOff swap between the two icon images, and the notify
 * methods pop up messages titled VTBridge.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.util.NoArgEventHandlerCollection;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;

import org.apache.log4j.Logger;

public class VirtualTerminalTrayIcon implements IUserNotifier {
    private final static Logger log = Logger.getLogger(VirtualTerminalTrayIcon.class);
    private TrayIcon tray;
    private final NoArgEventHandlerCollection closeHandler = new NoArgEventHandlerCollection();
    private final NoArgEventHandlerCollection showHandler = new NoArgEventHandlerCollection();

    private Image imgOff;
    private Image imgOn;
    /**
     * Last value passed to setVisible; it is compared with the new value so the icon is added or
     * removed only on a change, never twice.
     */
    private boolean visible;

    public VirtualTerminalTrayIcon() {
        // Paths are relative to the working directory, and Toolkit.getImage loads lazily, so a
        // missing file does not fail here but shows no picture.
        imgOff = Toolkit.getDefaultToolkit().
                getImage("res/vtb/images/vtoff.gif");
        imgOn = Toolkit.getDefaultToolkit().
                getImage("res/vtb/images/vton.gif");

        var menu = new PopupMenu();

        var mi = new MenuItem("Show", new MenuShortcut('S'));
        var mi2 = new MenuItem("Exit", new MenuShortcut('E'));

        menu.add(mi);
        menu.addSeparator();
        menu.add(mi2);

        // The icon starts with the off image; nothing appears in the tray until setVisible(true)
        // is called.
        tray = new TrayIcon(imgOff, "Virtual Terminal Bridge", menu);

        // The icon's own action event, fired when the platform activates the icon, does the same
        // as the Show item.
        tray.addActionListener(this::onTrayIconAction);
        mi.addActionListener(this::onShowAction);
        mi2.addActionListener(this::onExitAction);
    }

    public void setVisible(boolean visible){
        try {
            if (this.visible && !visible) {
                SystemTray.getSystemTray().remove(tray);
            } else if (!this.visible && visible) {
                SystemTray.getSystemTray().add(tray);
            }
        }
        catch (AWTException ex){
            log.error(ex);
        }
        finally {
            // Set in finally, so the flag takes the requested value even when adding the icon
            // throws AWTException.
            this.visible = visible;
        }
    }

    private void onTrayIconAction(ActionEvent x){
        log.debug("Tray icon action detected");
        showHandler.raise();
    }

    private void onExitAction(ActionEvent x){
        closeHandler.raise();
    }

    private void onShowAction(ActionEvent x){
        showHandler.raise();
    }

    private void notifyStatus(boolean on){
        // Only the connected state shows a balloon; setOff changes the image without any message.
        if (on) {
            tray.displayMessage("VTBridge", "VTBridge is connected!", TrayIcon.MessageType.INFO);
        }
    }

    @Override
    public void notifyErrorMessage(String message) {
        tray.displayMessage("VTBridge", message, TrayIcon.MessageType.ERROR);
    }

    @Override
    public void notifyInformationMessage(String msg) {
        tray.displayMessage("VTBridge", msg, TrayIcon.MessageType.INFO);
    }

    @Override
    public void notifyWarningMessage(String msg) {
        tray.displayMessage("VTBridge", msg, TrayIcon.MessageType.WARNING);
    }

    public void setOn(){
        tray.setImage(imgOn);
        notifyStatus(true);
    }

    public void setOff(){
        tray.setImage(imgOff);
        notifyStatus(false);
    }

    public void addCloseListener(Runnable handler) {
        closeHandler.add(handler);
    }

    public void removeCloseListener(Runnable handler) {
        closeHandler.remove(handler);
    }

    public void addShowListener(Runnable handler) {
        showHandler.add(handler);
    }

    public void removeShowListener(Runnable handler) {
        showHandler.remove(handler);
    }
}
