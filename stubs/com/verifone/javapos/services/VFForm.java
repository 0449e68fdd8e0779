// Stand-in for Verifone's JavaPOS Form control (vendor SDK, not available). No MX terminal is
// attached here: open fails as the control does when the terminal cannot be reached, and every
// other call fails as on a control that is not open.
package com.verifone.javapos.services;

import java.awt.Point;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataListener;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;

public class VFForm {

    private static JposException closed() {
        return new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    }

    public void open(String logicalName) throws JposException {
        throw new JposException(JposConst.JPOS_E_NOEXIST, "No Verifone terminal attached for " + logicalName);
    }

    public void claim(int timeout) throws JposException { throw closed(); }

    public void release() throws JposException { throw closed(); }

    public void close() throws JposException { throw closed(); }

    public int getState() { return JposConst.JPOS_S_CLOSED; }

    public boolean getClaimed() throws JposException { throw closed(); }

    public boolean getDeviceEnabled() throws JposException { throw closed(); }

    public void setDeviceEnabled(boolean enabled) throws JposException { throw closed(); }

    public void setDataEventEnabled(boolean enabled) throws JposException { throw closed(); }

    public String getPhysicalDeviceDescription() throws JposException { throw closed(); }

    public void getVersion(String[] app, String[] os, String[] gui, String[] uid) throws JposException { throw closed(); }

    public void directIO(int command, int[] data, Object object) throws JposException { throw closed(); }

    public void reset() throws JposException { throw closed(); }

    public void clearScreen() throws JposException { throw closed(); }

    public void setVolume(int a, int b, int c) throws JposException { throw closed(); }

    public void setConfigVariable(String name, String value) throws JposException { throw closed(); }

    public void initForm(String form) throws JposException { throw closed(); }

    public void showForm(String form) throws JposException { throw closed(); }

    public void displayText(int[] x, int[] y, int height, int width, int font, String form, int attributes, String text) throws JposException { throw closed(); }

    public String getControlID() throws JposException { throw closed(); }

    public void getCardData(String sources) throws JposException { throw closed(); }

    public String getCardDataSource() throws JposException { throw closed(); }

    public void getPINEx(String prompt, String account, int minLength, int maxLength, boolean allowBypass) throws JposException { throw closed(); }

    public String getEncryptedPIN() throws JposException { throw closed(); }

    public String getAdditionalSecurityInformation() throws JposException { throw closed(); }

    public void beginSignatureCapture() throws JposException { throw closed(); }

    public Point[] getPointArray() throws JposException { throw closed(); }

    public byte[] getTrack1Data() throws JposException { throw closed(); }

    public byte[] getTrack2Data() throws JposException { throw closed(); }

    public byte[] getTrack3Data() throws JposException { throw closed(); }

    public byte[] getTrack4Data() throws JposException { throw closed(); }

    public byte[] getTrack1EncryptedData() throws JposException { throw closed(); }

    public byte[] getTrack2EncryptedData() throws JposException { throw closed(); }

    public void zDownLoad(String file, boolean overwrite) throws JposException { throw closed(); }

    public void addDataListener(DataListener l) { }

    public void addDirectIOListener(DirectIOListener l) { }

    public void removeDirectIOListener(DirectIOListener l) { }

    public void addErrorListener(ErrorListener l) { }

    public void addStatusUpdateListener(StatusUpdateListener l) { }
}
