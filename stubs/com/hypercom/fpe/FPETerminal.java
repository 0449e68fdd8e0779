// Stand-in for Hypercom's FPE SDK (vendor SDK, not available) with an Equinox L5200 attached. It
// opens through the comm service the program publishes over RMI, keeps the portal variables and
// files the POS sends, and plays its forms from what the customer does (standin.CustomerInput):
// the card at SWIPE and EMV_InsertCard, the buttons of the AMOUNT form run from its label, the
// chip transaction (StartEmv, ContinueEmv with PIN block and signature, CompleteEmv), and the
// files a downloaded packing list names, each requested with an EvtFileRequest.
package com.hypercom.fpe;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.hypercom.fpe.consts.TerminalType;
import com.hypercom.fpe.consts.TrackDataSource;
import com.hypercom.fpe.event.EvtFileRequest;
import com.hypercom.fpe.event.EvtFireEventList;
import com.hypercom.fpe.event.EvtSetVar;
import com.hypercom.fpe.event.EvtTrackData;
import com.verifone.util.Ascii;
import org.apache.log4j.Logger;
import rba_sdk.RBA_API;
import standin.CustomerInput;
import standin.Tlv;

public class FPETerminal {
    private static final Logger log = Logger.getLogger(FPETerminal.class);

    private final List<FPETerminalEventListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FPE-events");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile boolean open, claimed;
    /** Bumped by every form shown and by the end of a transaction: the customer answers the newest. */
    private volatile int prompt;

    private static FPETerminalException notOpen() {
        return new FPETerminalException("Terminal not open");
    }

    private void checkOpen() throws FPETerminalException {
        if (!open) {
            throw notOpen();
        }
    }

    public void addFpeEventListener(FPETerminalEventListener listener) {
        listeners.add(listener);
    }

    /** Reaches the terminal through the comm service published on the host's RMI registry. */
    public void open(String host) throws FPETerminalException {
        try {
            Naming.lookup("//" + host + ":4209/iodriver");
        } catch (Exception e) {
            throw new FPETerminalException("No Equinox terminal reachable through " + host + ": " + e);
        }
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() throws FPETerminalException { checkOpen(); open = false; claimed = false; }

    public boolean isClaimed() { return claimed; }

    public void claim(int timeout) throws FPETerminalException { checkOpen(); claimed = true; }

    public void release() throws FPETerminalException { checkOpen(); claimed = false; }

    public VersionInformation getVersionInformation(int timeout) throws FPETerminalException {
        checkOpen();
        return new VersionInformation("L5200-0000001", "EMV L2 4.3", "FPE 3.1");
    }

    public TerminalType getTerminalType(int timeout) throws FPETerminalException {
        checkOpen();
        return TerminalType.L5200;
    }

    /** Each variable is acknowledged; the EMV step CompleteEmv and the end of a transaction act. */
    public void requestPosPortalSetVar(String name, String value) throws FPETerminalException {
        checkOpen();
        log.info("Equinox variable " + name + "=" + value);
        fire(l -> l.receivedSetVar(new EvtSetVar(name, 0)));
        if (name.equals("gc:endtrans")) {
            prompt++;
        } else if (name.equals("gc:Emv.Step") && value.equals("CompleteEmv")) {
            List<VariableInfo> list = emvTags(CustomerInput.get("card.emv.complete", ""));
            list.add(variable("Emv.Status", "00"));
            fireList(list);
        }
    }

    public void gotoLabel(String label) throws FPETerminalException {
        checkOpen();
        show(label, true);
    }

    public void displayForm(String form) throws FPETerminalException {
        checkOpen();
        show(form, false);
    }

    /** The forms that wait for the customer; the AMOUNT form's buttons answer when it runs from its label. */
    private void show(String form, boolean fromLabel) {
        log.info("Equinox shows " + form);
        int shown = ++prompt;
        if (form.equals("SWIPE") || form.equals("EMV_InsertCard") || form.equals("AMOUNT") && fromLabel) {
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                if (shown == prompt) {
                    customer(form);
                }
            }, "Equinox-customer").start();
        }
    }

    private void customer(String form) {
        if (form.equals("AMOUNT")) {
            fireList(List.of(variable("buttonPressed", CustomerInput.get("key", "enter").equals("cancel") ? "Cancel" : "Done")));
            return;
        }
        switch (CustomerInput.get("card.entry", "swipe")) {
        case "swipe":
            String track2 = CustomerInput.get("card.track2", "");
            int separator = track2.indexOf('=');
            String serviceCode = separator >= 0 && track2.length() >= separator + 8 ? track2.substring(separator + 5, separator + 8) : "";
            fire(l -> l.receivedTrackDataEvent(new EvtTrackData(new TrackDataSource(0))));
            fireList(List.of(variable("Track1Data", CustomerInput.get("card.track1", "")), variable("Track2Data", track2),
                    variable("ServiceCode", serviceCode), variable("TrackDataSource", "0")));
            break;
        case "error":
            fireList(List.of(variable("swipestatus", "-1")));
            break;
        case "chip":
            if (form.equals("EMV_InsertCard")) {
                chipTransaction();
            }
            break;
        default:
            break;
        }
    }

    /** StartEmv with the chip's data, then ContinueEmv with the PIN block and the signature taken. */
    private void chipTransaction() {
        String card = CustomerInput.get("card.emv", "");
        List<VariableInfo> start = emvTags(card);
        start.add(variable("Emv.Step", "StartEmv"));
        fireList(start);
        List<VariableInfo> next = new ArrayList<>();
        String pin = CustomerInput.get("pin", "");
        if (!pin.isEmpty() && !pin.equals("cancel")) {
            String pan = start.stream().filter(v -> v.getName().equals("Emv.Tag.5A")).map(v -> new String(v.getValue()))
                    .findFirst().orElse("").replace("F", "");
            next.add(variable("pinblock", CustomerInput.get("pin.ksn", "") + RBA_API.pinBlock(pin, pan)));
            next.add(variable("pinstatus", "1"));
        }
        String strokes = CustomerInput.get("signature", "");
        if (!strokes.isEmpty() && !strokes.equals("cancel")) {
            next.add(variable("sig", Base64.getEncoder().encodeToString(signature(strokes))));
        }
        next.add(variable("Emv.Step", "ContinueEmv"));
        fireList(next);
    }

    /** The strokes as big-endian 16-bit x,y pairs, the pen-up point as (0xFFFF, 0xFFFF). */
    private static byte[] signature(String strokes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Point p : CustomerInput.strokes(strokes)) {
            out.writeBytes(new byte[] { (byte) (p.x >> 8), (byte) p.x, (byte) (p.y >> 8), (byte) p.y });
        }
        return out.toByteArray();
    }

    /** Each top-level item of the hex TLV as a variable Emv.Tag.<tag> holding the value in hex. */
    private static List<VariableInfo> emvTags(String hex) {
        List<VariableInfo> list = new ArrayList<>();
        for (byte[][] item : Tlv.items(Ascii.hexStringToByteArray(hex))) {
            list.add(variable("Emv.Tag." + Ascii.byteArrayToHexString(item[0], false), Ascii.byteArrayToHexString(item[1], false)));
        }
        return list;
    }

    private static VariableInfo variable(String name, String value) {
        return new VariableInfo(name, value.getBytes(StandardCharsets.US_ASCII));
    }

    public FileInfo[] getFilesList(int timeout) throws FPETerminalException, InterruptedException {
        checkOpen();
        return files.keySet().stream().map(FileInfo::new).toArray(FileInfo[]::new);
    }

    public void deleteFile(String name) throws FPETerminalException {
        checkOpen();
        files.remove(name);
    }

    /** Keeps the file; a packing list makes the terminal request each file it names. */
    public void downloadFile(InputStream stream, String name) throws FPETerminalException, InterruptedException {
        checkOpen();
        try {
            files.put(name, stream.readAllBytes());
        } catch (IOException e) {
            throw new FPETerminalException("Download of " + name + " failed: " + e);
        }
        log.info("Equinox received " + name + " (" + files.get(name).length + " bytes)");
        if (name.equals("packinglist")) {
            String[] lines = new String(files.get(name), StandardCharsets.US_ASCII).split("\\r?\\n");
            for (int i = 1; i < lines.length; i++) {
                String file = lines[i].trim().split("[ /]")[0];
                if (!file.isEmpty()) {
                    fire(l -> l.receivedFileRequestEvent(new EvtFileRequest(file)));
                }
            }
        }
    }

    private void fireList(List<VariableInfo> list) {
        VariableInfo[] variables = list.toArray(new VariableInfo[0]);
        fire(l -> l.receivedFireEventList(new EvtFireEventList(variables)));
    }

    private void fire(Consumer<FPETerminalEventListener> event) {
        events.execute(() -> listeners.forEach(event));
    }
}
