// Stand-in for the RDM OPOS COM control (Windows COM, not available). It plays an RDM check
// scanner from the customer's actions (standin.CustomerInput): after beginInsertion it waits for
// check.entry to be scan or jam (empty keeps it waiting, clearInput ends the wait). A scanned
// check gives dataEvent 0 with the fields of check.micr (E13B text: T transit, U on-us, A amount,
// D dash), then dataEvent 1 and 2 with a two-page TIFF of check.front and check.back, handed
// over through com4j memory. A jam gives an errorEvent.
package com.rdm.rdmco;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.rdm.rdmco.events._IRDMOPOSEvents;
import com4j.COM4J;
import standin.CheckMicr;
import standin.CustomerInput;

class RdmScanner implements IRDMOPOS {
    private static final int OPOS_SUCCESS = 0;
    private static final int OPOS_E_EXTENDED = 114;
    private static final int OPOS_E_CLOSED = 101;
    private static final int S_CLOSED = 1;
    private static final int S_IDLE = 2;

    private _IRDMOPOSEvents events;
    private volatile int state = S_CLOSED;
    private volatile int resultCode = OPOS_SUCCESS;
    private volatile Thread insertion;
    private String rawData = "";
    private CheckMicr micr;
    private byte[] image;
    private int imageAddress;

    @SuppressWarnings("unchecked")
    public <T> void advise(Class<T> eventInterface, T receiver) {
        events = (_IRDMOPOSEvents) receiver;
    }

    public void imageOptions(ImageOptionsEnum options) { }

    /**
     * The device name is ignored and opening always succeeds, even on an open control, while an
     * OPOS Open fails for an unknown name or an already open control.
     */
    public int open(String deviceName) {
        state = S_IDLE;
        return resultCode = OPOS_SUCCESS;
    }

    public void close() {
        clearInput();
        state = S_CLOSED;
    }

    public int state() { return state; }

    public int resultCode() { return resultCode; }

    /**
     * Claim, enable and data-event settings keep no state, so beginInsertion never meets an
     * unclaimed or disabled device, and events fire even where OPOS would hold them.
     */
    public void claimDevice(int timeout) { }

    public void releaseDevice() { }

    public void connectionType(ConnectionTypeEnum type) { }

    public void deviceEnabled(boolean enabled) { }

    public void dataEventEnabled(boolean enabled) { }

    public void franKingActive(boolean active) { }

    /**
     * The timeout is ignored, so the wait lasts until a check is scanned or jams or clearInput
     * ends it, never failing with a timeout as an OPOS check scanner does.
     */
    public void beginInsertion(int timeout) {
        if (state == S_CLOSED) {
            resultCode = OPOS_E_CLOSED;
            return;
        }
        resultCode = OPOS_SUCCESS;
        Thread thread = new Thread(this::awaitCheck, "RdmScanner-insertion");
        insertion = thread;
        thread.start();
    }

    public void clearInput() {
        Thread thread = insertion;
        insertion = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void clearOutput() { }

    private void awaitCheck() {
        try {
            String entry = CustomerInput.get("check.entry", "scan");
            while (entry.equals("empty")) {
                Thread.sleep(200);
                entry = CustomerInput.get("check.entry", "scan");
            }
            if (insertion != Thread.currentThread()) {
                return;
            }
            if (entry.equals("jam")) {
                events.errorEvent(OPOS_E_EXTENDED, 201, 1, null);
                return;
            }
            rawData = CustomerInput.get("check.micr", "");
            micr = new CheckMicr(rawData);
            image = twoPageTiff();
            events.dataEvent(0);
            events.dataEvent(1);
            events.dataEvent(2);
        } catch (InterruptedException e) {
            // insertion cleared
        } catch (Exception e) {
            events.errorEvent(OPOS_E_EXTENDED, 0, 1, null);
        }
    }

    private static byte[] twoPageTiff() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (String key : new String[] {"check.front", "check.back"}) {
                BufferedImage page = ImageIO.read(new ByteArrayInputStream(CustomerInput.file(key)));
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    public int imageSize() { return image == null ? 0 : image.length; }

    public int getImage(int size, boolean color) {
        if (image == null) {
            return OPOS_E_EXTENDED;
        }
        imageAddress = COM4J.allocate(image);
        return OPOS_SUCCESS;
    }

    public int imageData() { return imageAddress; }

    public String rawData() { return rawData; }

    public String accountNumber() { return micr.account; }

    public String amount() { return micr.amount; }

    public String bankNumber() { return micr.bank; }

    public String epc() { return ""; }

    public String checkNumber() { return micr.serial; }

    public String serialNumber() { return micr.serial; }

    public String transitNumber() { return micr.transit; }
}
