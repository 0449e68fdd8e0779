/*
 * Starts the program once in tray mode with a UIC PP795 on /dev/ttyS3 and a customer that swipes
 * track 2 only, enters PIN 1234 and presses enter. It then checks swipe, PIN, signature, the
 * amount and tip prompts, time-out and ShowInfo through the bridge. Tests that need a pin or
 * signature value set it first, since the shared input starts with an empty signature. The last
 * test builds an Ingenico device directly with IngenicoDriver and passes it messages through
 * MerapiBridgeMessageProcessor, collecting replies in a list instead of a socket.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.eldavan.virtualterminal.ingenico.IngenicoConfiguration;
import com.eldavan.virtualterminal.ingenico.IngenicoDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import merapi.IBridgeConnection;
import merapi.messages.IMessage;
import merapi.messages.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bridge jobs through the UIC PP795 in tray mode, its JavaPOS controls opened from the stand-in
 * registry; and an Ingenico JavaPOS model as its driver builds it.
 */
class JposTerminalTest {
    private static Process program;
    private static Path input;
    private static Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        dir = ProgramRunner.workingDirectory();
        input = dir.resolve("stub-input.properties");
        program = ProgramRunner.startTrayMode(dir, "<uicConfiguration><deviceName>UIC PP795</deviceName>"
                + ProgramRunner.serialPort("/dev/ttyS3") + "</uicConfiguration>",
                "card.entry=swipe\ncard.track2=4111111111111111=25121010000000000000\n"
                + "pin=1234\npin.ksn=FFFF9876543210E00001\nsignature=\nkey=enter\n");
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        program.destroyForcibly().waitFor();
    }

    @Test
    void swipeGivesTheTracks() throws Exception {
        JsonArray track2 = ProgramRunner.ask("MSR", "\"\"").getAsJsonObject().getAsJsonArray("track2Data");
        // track2Data lists the track's character codes: 16 account digits, '=' at index 16 and 20
        // more characters, 37 in all.
        assertEquals(37, track2.size());
        assertEquals('=', track2.get(16).getAsInt());
    }

    @Test
    void pinEntryGivesTheBlockAndKsnOrCancel() throws Exception {
        String request = "{\"amount\":12.5,\"account\":\"4111111111111111\",\"merchantId\":\"1\"}";
        ProgramRunner.customer(input, "pin", "1234");
        JsonElement pin = ProgramRunner.ask("PinPad", request);
        // For PIN 1234 encryptedPin must equal this fixed block, and the KSN comes from pin.ksn.
        assertEquals("041225EEEEEEEEEE", pin.getAsJsonObject().get("encryptedPin").getAsString());
        assertEquals("FFFF9876543210E00001", pin.getAsJsonObject().get("additionalSecurityInformation").getAsString());
        ProgramRunner.customer(input, "pin", "cancel");
        assertEquals("CANCEL", ProgramRunner.ask("PinPad", request).getAsString());
    }

    @Test
    void signatureGivesThePointsOrCancel() throws Exception {
        ProgramRunner.customer(input, "signature", "10,10 20,30;50,50 60,40");
        JsonArray points = ProgramRunner.ask("SignatureCapture", "\"\"").getAsJsonObject().getAsJsonArray("points");
        // Two strokes of two points each give four points.
        assertEquals(4, points.size());
        ProgramRunner.customer(input, "signature", "cancel");
        assertEquals("CANCEL", ProgramRunner.ask("SignatureCapture", "\"\"").getAsString());
    }

    @Test
    void amountAndTipAreShownButThePp795HasNoKeyboardToAnswer() throws Exception {
        // With no keyboard service no key is read, so VerifyAmount answers false and VerifyTip
        // ERROR, while both prompts still reach the PP795_LD display log.
        assertEquals(false, ProgramRunner.ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        assertEquals("ERROR", ProgramRunner.ask("VerifyTip", "{\"option1\":\"1\",\"option2\":\"2\",\"option3\":\"3\",\"option4\":\"4\"}").getAsString());
        String log = Files.readString(dir.resolve("out.log"));
        assertTrue(log.contains("PP795_LD shows: $ 12.50"));
        // The tip option "2" is shown as $ 0.02.
        assertTrue(log.contains("PP795_LD shows: Press 2 for $ 0.02"));
    }

    @Test
    void timeOutCancelsAPendingSwipeAndShowInfoListsTheDevices() throws Exception {
        assertEquals("{\"type\":\"MSR\",\"data\":\"TIMEOUT\"}", ProgramRunner.timeOutDuringSwipe(input));
        // The reader takes the next swipe.
        assertEquals(37, ProgramRunner.ask("MSR", "\"\"").getAsJsonObject().getAsJsonArray("track2Data").size());
        for (String capability : new String[] { "MSR", "PinPad", "SignatureCapture" }) {
            assertTrue(ProgramRunner.ask("ShowInfo", "\"" + capability + "\"").getAsJsonObject().get("enabled").getAsBoolean());
        }
        // EMV is the one capability reported not enabled for the PP795.
        assertEquals(false, ProgramRunner.ask("ShowInfo", "\"EMV\"").getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    void ingenicoModelWithoutSomeControlsStartsAndReadsACard() throws Exception {
        IngenicoConfiguration cfg = new IngenicoConfiguration();
        cfg.setDeviceName("ingenico ipp350");
        // The cast requires connectDevice to return a JposTerminalDeviceBase for this model.
        JposTerminalDeviceBase device = (JposTerminalDeviceBase) new IngenicoDriver().connectDevice(cfg);
        // The iPP320 entries name no signature capture; the model still starts.
        device.initialize();
        List<IMessage> replies = new ArrayList<>();
        // The connection is a method reference that appends each reply to the list.
        IBridgeConnection connection = replies::add;
        MerapiBridgeMessageProcessor processor = new MerapiBridgeMessageProcessor(new WindowsPowerMonitor());
        processor.setCardReaderService(device);
        processor.setSignatureCaptureService(device);
        // The system property names the input file for this in-process device and is cleared in
        // finally.
        System.setProperty("stubs.input", input.toString());
        try {
            processor.handleMessage(new Message("MSR", ""), connection);
            // Waits up to 4 s for the MSR reply so that it is first in the list before
            // SignatureCapture is sent.
            for (int i = 0; i < 40 && replies.isEmpty(); i++) {
                Thread.sleep(100);
            }
            processor.handleMessage(new Message("SignatureCapture", ""), connection);
        } finally {
            System.clearProperty("stubs.input");
            device.close();
        }
        assertEquals("MSR", replies.get(0).getType());
        // This model names no signature capture, so SignatureCapture answers ERROR.
        assertEquals("ERROR", replies.get(1).getData());
    }
}
