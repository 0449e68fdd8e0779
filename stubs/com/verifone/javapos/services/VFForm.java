// Stand-in for Verifone's JavaPOS Form control (vendor SDK, not available) with an MX915 attached.
// The control opens the registry entry the driver writes; the terminal answers the text commands
// sent with directIO as byte[] DirectIOEvents, and forms, signatures and key presses as DataEvents,
// playing what the customer does from the stand-in input file (standin.CustomerInput).
package com.verifone.javapos.services;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.verifone.util.Ascii;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;
import org.apache.log4j.Logger;
import rba_sdk.RBA_API;
import standin.CustomerInput;
import standin.Tlv;

public class VFForm {
    private static final Logger log = Logger.getLogger(VFForm.class);
    private static final String FS = "\u001c";
    /** The terminal's own identity, reported by S95 and getVersion. */
    private static final String SERIAL = "915-000-001", KERNEL = "EMV_L2_43", APP = "XPI 1.0";

    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<DirectIOListener> directIOListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VFForm-events");
        t.setDaemon(true);
        return t;
    });
    private int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed, enabled;
    /** Bumped by reset and 72: the customer is no longer waited for. */
    private volatile int prompt;
    private volatile String controlId = "";
    private volatile Point[] points;
    private volatile byte[] macKey;
    /** The chip's TLV while an EMV transaction runs. */
    private volatile byte[] chip;
    private volatile boolean pinEntered;

    private void checkOpen() throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
        }
    }

    /**
     * A second open also succeeds and leaves claimed and enabled as they were, whereas JavaPOS
     * fails it with JPOS_E_ILLEGAL and opens a device unclaimed and disabled.
     */
    public void open(String logicalName) throws JposException {
        if (!JposServiceLoader.getManager().getEntryRegistry().hasJposEntry(logicalName)) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "No registry entry " + logicalName);
        }
        state = JposConst.JPOS_S_IDLE;
    }

    /**
     * The timeout is ignored and the claim always succeeds at once, where JavaPOS can wait for
     * another holder and fail with JPOS_E_TIMEOUT.
     */
    public void claim(int timeout) throws JposException { checkOpen(); claimed = true; }

    public void release() throws JposException { checkOpen(); claimed = false; enabled = false; }

    /**
     * Close leaves the enabled flag set, whereas a JavaPOS close also disables and releases the
     * device.
     */
    public void close() throws JposException { checkOpen(); state = JposConst.JPOS_S_CLOSED; claimed = false; }

    public int getState() { return state; }

    public boolean getClaimed() throws JposException { checkOpen(); return claimed; }

    public boolean getDeviceEnabled() throws JposException { checkOpen(); return enabled; }

    /**
     * No claim is needed to enable here, whereas JavaPOS refuses to enable an unclaimed exclusive
     * device with JPOS_E_NOTCLAIMED.
     */
    public void setDeviceEnabled(boolean enabled) throws JposException { checkOpen(); this.enabled = enabled; }

    /**
     * The flag is ignored, so DataEvents fire whenever the customer acts, while JavaPOS queues
     * them until DataEventEnabled is true and clears it after each one.
     */
    public void setDataEventEnabled(boolean enabled) throws JposException { checkOpen(); }

    public String getPhysicalDeviceDescription() throws JposException { checkOpen(); return "VeriFone MX915"; }

    public void getVersion(String[] app, String[] os, String[] gui, String[] uid) throws JposException {
        checkOpen();
        app[0] = APP;
        os[0] = "OS_4.1 MX915";
        gui[0] = "GUI 1.0";
        uid[0] = SERIAL;
    }

    public void reset() throws JposException { checkOpen(); prompt++; }

    public void clearScreen() throws JposException { checkOpen(); }

    public void setVolume(int a, int b, int c) throws JposException { checkOpen(); }

    public void setConfigVariable(String name, String value) throws JposException {
        checkOpen();
        log.info("MX915 config " + name + "=" + value);
    }

    public void initForm(String form) throws JposException { checkOpen(); }

    /** Forms with buttons wait for the customer's key and report the button's control id. */
    public void showForm(String form) throws JposException {
        checkOpen();
        log.info("MX915 shows form " + form);
        if (form.equals("AMOUNT") || form.equals("DONATIONS")) {
            customer(() -> {
                String key = CustomerInput.get("key", "enter");
                controlId = key.equals("enter") ? "2" : key.equals("cancel") ? "6" : key;
                fire(l -> l.dataOccurred(new DataEvent(this, 0)), dataListeners);
                return null;
            });
        }
    }

    public void displayText(int[] x, int[] y, int height, int width, int font, String form, int attributes, String text) throws JposException {
        checkOpen();
        log.info("MX915 shows on " + form + ": " + text);
    }

    public String getControlID() throws JposException { checkOpen(); return controlId; }

    public void getCardData(String sources) throws JposException { checkOpen(); }

    public String getCardDataSource() throws JposException { checkOpen(); return "MSR"; }

    public void getPINEx(String prompt, String account, int minLength, int maxLength, boolean allowBypass) throws JposException { checkOpen(); }

    public String getEncryptedPIN() throws JposException { checkOpen(); return ""; }

    public String getAdditionalSecurityInformation() throws JposException { checkOpen(); return ""; }

    /** The strokes as points, each ended by the pen-up point (-1, -1); cancel is error 111/114. */
    public void beginSignatureCapture() throws JposException {
        checkOpen();
        customer(() -> {
            String strokes = CustomerInput.get("signature", "cancel");
            if (strokes.equals("cancel")) {
                fire(l -> l.errorOccurred(new ErrorEvent(this, 111, 114, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR)), errorListeners);
                return null;
            }
            points = CustomerInput.strokes(strokes).toArray(new Point[0]);
            fire(l -> l.dataOccurred(new DataEvent(this, 0)), dataListeners);
            return null;
        });
    }

    public Point[] getPointArray() throws JposException { checkOpen(); return points; }

    public byte[] getTrack1Data() throws JposException { checkOpen(); return null; }

    public byte[] getTrack2Data() throws JposException { checkOpen(); return null; }

    public byte[] getTrack3Data() throws JposException { checkOpen(); return null; }

    public byte[] getTrack4Data() throws JposException { checkOpen(); return null; }

    public byte[] getTrack1EncryptedData() throws JposException { checkOpen(); return null; }

    public byte[] getTrack2EncryptedData() throws JposException { checkOpen(); return null; }

    /** Reads the file given, as the terminal takes it in. */
    public void zDownLoad(String file, boolean overwrite) throws JposException {
        checkOpen();
        try {
            log.info("MX915 downloaded " + file + " (" + Files.readAllBytes(Paths.get(file)).length + " bytes)");
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Download failed: " + file, e);
        }
    }

    public void addDataListener(DataListener l) { dataListeners.add(l); }

    public void addDirectIOListener(DirectIOListener l) { directIOListeners.add(l); }

    public void removeDirectIOListener(DirectIOListener l) { directIOListeners.remove(l); }

    public void addErrorListener(ErrorListener l) { errorListeners.add(l); }

    /**
     * The listener is dropped, so no status update ever reaches it, unlike a JavaPOS control,
     * which keeps it and delivers StatusUpdateEvents.
     */
    public void addStatusUpdateListener(StatusUpdateListener l) { }

    /** A command to the terminal; each answer comes back as a DirectIOEvent. */
    public void directIO(int command, int[] data, Object object) throws JposException {
        checkOpen();
        String text = (String) object;
        byte[] frame = text.getBytes(StandardCharsets.ISO_8859_1);
        String name = text.length() >= 3 ? text.substring(0, 3) : text;
        switch (name) {
        case "S95":
            reply("00" + FS + APP + FS + "MX915 " + SERIAL + KERNEL);
            break;
        case "S20":
            customer(this::swipe);
            break;
        case "S16":
            customer(() -> CustomerInput.get("card.entry", "manual").equals("cancel") ? "03" : "00" + CustomerInput.get("card.pan", "") + FS);
            break;
        case "S23":
            customer(() -> {
                String key = CustomerInput.get("key", "1");
                return "S230" + FS + "0" + FS + "02" + FS + (key.matches("\\d") ? key : "0");
            });
            break;
        case "Z62":
            String account = text.substring(4, text.indexOf(FS));
            customer(() -> {
                String pin = CustomerInput.get("pin", "cancel");
                return pin.equals("cancel") ? "73" : "710" + CustomerInput.get("pin.ksn", "") + RBA_API.pinBlock(pin, account);
            });
            break;
        case "S84":
            String[] keys = text.substring(3).split(FS);
            boolean valid = keys.length == 3 && keys[2].matches("([0-9A-Fa-f]{16}){2,3}");
            if (valid) {
                macKey = Ascii.hexStringToByteArray(keys[2]);
            }
            reply(valid ? "00" : "01");
            break;
        case "S66":
            reply(macKey == null ? "S6679" : "S6600" + mac(text.substring(3)));
            break;
        case "I02":
            chip = null;
            reply("I02");
            break;
        case "E06":
            reply("E0701");
            break;
        case "C30":
            chip = null;
            pinEntered = false;
            customer(this::cardAtChipReader);
            break;
        case "U01":
            reply(chipRead(chosenAid(Tlv.items(Tlv.items(frame, 4, frame.length).get(0)[1]))));
            break;
        case "C32":
            if (chip == null) {
                log.info("MX915 has no chip transaction to continue");
            } else {
                String pin = CustomerInput.get("pin", "");
                pinEntered = !pin.isEmpty() && !pin.equals("cancel");
                reply("C3300", new byte[] { (byte) (pinEntered ? '0' : '1') });
            }
            break;
        case "C36":
            reply("C3600", requestedTags(Tlv.items(frame, 5, frame.length).get(0)[1]));
            break;
        case "C25":
            reply("C2500", new byte[0]);
            break;
        case "C34":
            chip = null;
            reply("C3400", Ascii.hexStringToByteArray(CustomerInput.get("card.emv.complete", "")));
            break;
        case "72":
            prompt++;
            break;
        default:
            if (name.startsWith("D")) {
                reply(name + "00");
            } else {
                log.warn("MX915 does not know " + Ascii.FormatBinaryData(frame));
            }
        }
    }

    /** S20: the tracks (2, 1, 3) and the contactless indicator, or 01 error / 03 cancel. */
    private String swipe() {
        switch (CustomerInput.get("card.entry", "swipe")) {
        case "swipe":
            return "00" + CustomerInput.get("card.track2", "") + FS + CustomerInput.get("card.track1", "") + FS
                    + CustomerInput.get("card.track3", "") + FS + "0";
        case "cancel":
            return "03";
        case "error":
            return "01";
        default:
            return null;
        }
    }

    /** C30: the card at the reader: chip (U01 first when it offers several applications), swipe, cancel or error. */
    private Object cardAtChipReader() {
        switch (CustomerInput.get("card.entry", "chip")) {
        case "chip":
            List<byte[][]> card = Tlv.items(Ascii.hexStringToByteArray(CustomerInput.get("card.emv", "")));
            ByteArrayOutputStream offer = new ByteArrayOutputStream();
            for (byte[][] item : card) {
                if (Tlv.tag(item[0]) == 0x4F) {
                    Tlv.write(offer, new byte[] { (byte) 0xC2 }, encode(item));
                }
            }
            if (card.stream().filter(item -> Tlv.tag(item[0]) == 0x4F).count() > 1) {
                return concat("U0100".getBytes(StandardCharsets.US_ASCII), offer.toByteArray());
            }
            return chipRead(null);
        case "swipe":
            ByteArrayOutputStream tracks = new ByteArrayOutputStream();
            Tlv.write(tracks, new byte[] { (byte) 0xC2 }, CustomerInput.get("card.track2", "").getBytes(StandardCharsets.US_ASCII));
            Tlv.write(tracks, new byte[] { (byte) 0xC2 }, CustomerInput.get("card.track1", "").getBytes(StandardCharsets.US_ASCII));
            return frame("C3121", tracks.toByteArray());
        case "cancel":
            return frame("C3108", new byte[0]);
        case "error":
            return frame("C3122", new byte[0]);
        default:
            return null;
        }
    }

    /** C31 with the chip's TLV; of several applications only the chosen one stays. */
    private byte[] chipRead(byte[] chosenAid) {
        chip = Ascii.hexStringToByteArray(CustomerInput.get("card.emv", ""));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[][] item : Tlv.items(chip)) {
            if (chosenAid == null || Tlv.tag(item[0]) != 0x4F || Arrays.equals(item[1], chosenAid)) {
                Tlv.write(body, item[0], item[1]);
            }
        }
        return frame("C3100", body.toByteArray());
    }

    /** The first application in the POS's U01 answer, given bare or inside a C2 group. */
    private static byte[] chosenAid(List<byte[][]> answer) {
        for (byte[][] item : answer) {
            byte[] aid = Tlv.tag(item[0]) == 0xC2 ? Tlv.find(Tlv.items(item[1]), 0x4F) : Tlv.tag(item[0]) == 0x4F ? item[1] : null;
            if (aid != null) {
                return aid;
            }
        }
        return null;
    }

    /** C36: of the tags asked for, those the chip holds, and the PIN data when a PIN was entered. */
    private byte[] requestedTags(byte[] tagList) {
        List<byte[][]> card = Tlv.items(chip != null ? chip : new byte[0]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < tagList.length; ) {
            int start = i;
            if ((tagList[i++] & 0x1F) == 0x1F) {
                while ((tagList[i++] & 0x80) != 0) {
                }
            }
            byte[] value = Tlv.find(card, Tlv.tag(Arrays.copyOfRange(tagList, start, i)));
            if (value != null) {
                Tlv.write(body, Arrays.copyOfRange(tagList, start, i), value);
            }
        }
        if (pinEntered) {
            byte[] account = Tlv.find(card, 0x5A);
            String pinData = CustomerInput.get("pin.ksn", "") + FS + RBA_API.pinBlock(CustomerInput.get("pin", ""),
                    account != null ? Ascii.byteArrayToHexString(account, false).replace("F", "") : "");
            Tlv.write(body, new byte[] { (byte) 0x9F, (byte) 0xA0, 0x05 }, pinData.getBytes(StandardCharsets.US_ASCII));
        }
        return body.toByteArray();
    }

    /** ANSI X9.19 style MAC (triple DES CBC, zero padded) with the MAC key of the last S84. */
    private String mac(String data) {
        try {
            byte[] key = Arrays.copyOf(macKey, 24);
            if (macKey.length == 16) {
                System.arraycopy(macKey, 0, key, 16, 8);
            }
            byte[] padded = Arrays.copyOf(data.getBytes(StandardCharsets.US_ASCII), (data.length() + 7) / 8 * 8);
            Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = des.doFinal(padded);
            return Ascii.byteArrayToHexString(Arrays.copyOfRange(out, out.length - 8, out.length - 4), false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the customer on a thread of its own; a null answer means they did nothing. */
    private void customer(Supplier<Object> answer) {
        int asked = ++prompt;
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            if (asked == prompt) {
                Object frame = answer.get();
                if (frame != null) {
                    reply(frame);
                }
            }
        }, "MX915-customer").start();
    }

    private void reply(Object frame) {
        byte[] bytes = frame instanceof String ? ((String) frame).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) frame;
        fire(l -> l.directIOOccurred(new DirectIOEvent(this, 100, 0, bytes)), directIOListeners);
    }

    private void reply(String head, byte[] body) {
        reply(frame(head, body));
    }

    private <T> void fire(Consumer<T> event, List<T> listeners) {
        events.execute(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            listeners.forEach(event);
        });
    }

    /** A C frame: the command and result code, the body length as two bytes, the body. */
    private static byte[] frame(String head, byte[] body) {
        return concat(head.getBytes(StandardCharsets.US_ASCII), new byte[] { (byte) (body.length >> 8), (byte) body.length }, body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] encode(byte[][] item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tlv.write(out, item[0], item[1]);
        return out.toByteArray();
    }
}
