/*
 * Starts the program once in tray mode with an Equinox L5200 on /dev/ttyS6 and a
 * stub-input.properties that plays the customer: swiped tracks, the enter key, PIN 1234 with its
 * KSN, a two-stroke signature, and chip data for the EMV start and completion. Because the program
 * and input file are shared by every test in the class, a test that changes a customer value with
 * ProgramRunner.customer puts it back in a finally block; a left-over value would change the next
 * test's result. The tests cover swipe, chip transactions, PIN and signature, key answers to
 * amount and tip forms, and form loading.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bridge jobs through the Equinox L5200 in tray mode: the FPE terminal and its comm service over
 * RMI, and the hypercom-l5200 JavaPOS controls, all played from stub-input.properties.
 */
class EquinoxTerminalTest {
    private static Process program;
    private static Path input;
    private static Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        dir = ProgramRunner.workingDirectory();
        input = dir.resolve("stub-input.properties");
        // card.entry decides how the next card read answers; the tests switch it between swipe,
        // error and chip.
        program = ProgramRunner.startTrayMode(dir, "<equinoxConfiguration><deviceName>Equinox L5200</deviceName>"
                + "<encryptionType>None</encryptionType>" + ProgramRunner.serialPort("/dev/ttyS6") + "</equinoxConfiguration>",
                "card.entry=swipe\ncard.track1=B4111111111111111^DOE/JOHN^2512101\n"
                + "card.track2=4111111111111111=25121010000000000000\nkey=enter\npin=1234\npin.ksn=FFFF9876543210E00001\n"
                + "signature=10,10 20,30;50,50 60,40\ncard.emv=5A0841111111111111115F24032512315712"
                + "4111111111111111D251220100000000000F8407A00000000310109F260801020304050607089F270180\n"
                + "card.emv.complete=9F2701409F26081122334455667788\n");
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        program.destroyForcibly().waitFor();
    }

    @Test
    void swipeErrorAndTimeOut() throws Exception {
        // With swipe, MSR answers an object whose AccountNumber is the account number from the
        // tracks.
        assertEquals("4111111111111111", ProgramRunner.ask("MSR", "\"\"").getAsJsonObject().get("AccountNumber").getAsString());
        ProgramRunner.customer(input, "card.entry", "error");
        try {
            assertEquals("ERROR", ProgramRunner.ask("MSR", "\"\"").getAsString());
        } finally {
            ProgramRunner.customer(input, "card.entry", "swipe");
        }
        // The MSR request's own reply is expected to carry TIMEOUT as its data.
        assertEquals("{\"type\":\"MSR\",\"data\":\"TIMEOUT\"}", ProgramRunner.timeOutDuringSwipe(input));
    }

    @Test
    void chipTransactionWithPinSignatureAndCompletion() throws Exception {
        ProgramRunner.customer(input, "card.entry", "chip");
        try {
            // EMVStart takes the amount and transaction type, and its reply gathers account, PIN
            // block and the EMV tags, which must contain a piece copied from card.emv.
            JsonObject start = ProgramRunner.ask("EMVStart", "{\"amount\":12.5,\"type\":\"Sale\"}").getAsJsonObject();
            assertEquals("4111111111111111", start.get("AccountNumber").getAsString());
            assertEquals("041225EEEEEEEEEE", start.get("PinData").getAsString());
            assertTrue(start.get("EmvTagsHex").getAsString().contains("8407A0000000031010"));
            // During the transaction the terminal's own signature and amount buttons answer.
            assertEquals(4, ProgramRunner.ask("SignatureCapture", "\"\"").getAsJsonObject().getAsJsonArray("points").size());
            assertEquals(true, ProgramRunner.ask("VerifyAmount", "\"12.50\"").getAsBoolean());
            // The completion tags must begin with the start of the card.emv.complete value.
            JsonObject complete = ProgramRunner.ask("EMVComplete", "{\"emvTagsHex\":\"8A023030\",\"authorized\":0,\"authorizedAmount\":12.5}").getAsJsonObject();
            assertTrue(complete.get("emvTagsHex").getAsString().startsWith("9F270140"));
        } finally {
            ProgramRunner.customer(input, "card.entry", "swipe");
            // Removing the card ends the transaction; the device sends no reply for it.
            try (Socket socket = new Socket("127.0.0.1", 50856)) {
                socket.getOutputStream().write("{\"type\":\"RemoveCard\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
                // No reply is read, so the 1 s pause gives the program time to act on RemoveCard
                // before the socket closes.
                Thread.sleep(1000);
            }
        }
    }

    @Test
    void pinPadAndSignatureThroughTheJavaPosControls() throws Exception {
        String request = "{\"amount\":12.5,\"account\":\"4111111111111111\",\"merchantId\":\"1\"}";
        // The PinPad reply carries the pin.ksn value as additionalSecurityInformation.
        assertEquals("FFFF9876543210E00001", ProgramRunner.ask("PinPad", request).getAsJsonObject().get("additionalSecurityInformation").getAsString());
        assertEquals(4, ProgramRunner.ask("SignatureCapture", "\"\"").getAsJsonObject().getAsJsonArray("points").size());
        // With pin and signature set to cancel, both requests answer CANCEL instead of data.
        ProgramRunner.customer(input, "pin", "cancel");
        ProgramRunner.customer(input, "signature", "cancel");
        try {
            assertEquals("CANCEL", ProgramRunner.ask("PinPad", request).getAsString());
            assertEquals("CANCEL", ProgramRunner.ask("SignatureCapture", "\"\"").getAsString());
        } finally {
            ProgramRunner.customer(input, "pin", "1234");
            ProgramRunner.customer(input, "signature", "10,10 20,30;50,50 60,40");
        }
    }

    @Test
    void keysAnswerAmountAndTipAndTheOtherFormsAnswerAsTheDeviceSays() throws Exception {
        String tip = "{\"option1\":\"1\",\"option2\":\"2\",\"option3\":\"3\",\"option4\":\"4\"}";
        // With key=enter VerifyAmount answers true and VerifyTip 0; with key=cancel they answer
        // false and 1.
        assertEquals(true, ProgramRunner.ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        assertEquals(0, ProgramRunner.ask("VerifyTip", tip).getAsInt());
        ProgramRunner.customer(input, "key", "cancel");
        try {
            assertEquals(false, ProgramRunner.ask("VerifyAmount", "\"12.50\"").getAsBoolean());
            assertEquals(1, ProgramRunner.ask("VerifyTip", tip).getAsInt());
        } finally {
            ProgramRunner.customer(input, "key", "enter");
        }
        // A key that answers neither is passed over, and the next key answers.
        ProgramRunner.customer(input, "key", "5");
        // The request is sent while the key is 5 and the customer then switches it to enter, so
        // the reply comes from the enter key after 5 is passed over.
        assertEquals(true, ProgramRunner.askWhileCustomerChanges(input, "VerifyAmount", "\"12.50\"", "key", "enter").getAsBoolean());
        ProgramRunner.customer(input, "key", "5");
        assertEquals(0, ProgramRunner.askWhileCustomerChanges(input, "VerifyTip", tip, "key", "enter").getAsInt());
        assertEquals(true, ProgramRunner.ask("ShowForm", "\"THANKS\"").getAsBoolean());
        // The Equinox answers NO SUPPORTED for a card number, and 0 for Donations.
        assertEquals("NO SUPPORTED", ProgramRunner.ask("CardNumber", "\"\"").getAsString());
        assertEquals("0", ProgramRunner.ask("Donations", "\"\"").getAsString());
        // Every one of the four capabilities, EMV included, must report enabled.
        for (String capability : new String[] { "MSR", "PinPad", "SignatureCapture", "EMV" }) {
            assertTrue(ProgramRunner.ask("ShowInfo", "\"" + capability + "\"").getAsJsonObject().get("enabled").getAsBoolean(), capability);
        }
    }

    @Test
    void loadFormsSendsThePackingListAndTheFilesTheTerminalAsksFor() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            // The device waits 55 seconds for the transfers before it answers.
            socket.setSoTimeout(90000);
            socket.getOutputStream().write("{\"type\":\"LoadForms\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            assertEquals("{\"type\":\"LoadForms\",\"data\":true}", TrayModeTest.readToNul(socket.getInputStream()));
        }
        // The transfers are checked in the program's out.log, which must contain both the packing
        // list line and the SIGN.FRM transfer line.
        String log = Files.readString(dir.resolve("out.log"));
        assertTrue(log.contains("Equinox received packinglist"));
        assertTrue(log.contains("File transfered: SIGN.FRM"));
    }
}
