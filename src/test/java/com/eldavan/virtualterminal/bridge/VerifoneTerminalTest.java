/*
 * Drives one tray-mode process, configured with a single serial terminal, through the JSON bridge
 * on port 50856 and the AMF bridge on port 8055. Every test shares that process and its
 * stub-input.properties file. A test that changes a customer action puts the starting value back
 * in a finally block, or through a helper that restores it, because test order is not fixed. AMF
 * requests are built with object and sent by askAmf; JSON requests go through ProgramRunner.ask.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import merapi.AmfBridge;
import merapi.messages.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bridge jobs through the Verifone MX915 in tray mode (serial settings; the stand-in terminal
 * plays the customer's actions from stub-input.properties).
 */
class VerifoneTerminalTest {
    /**
     * The card's chip data, written to card.emv at start and restored by the tests that append
     * further tags to it.
     */
    private static final String CHIP = "5A0841111111111111115F24032512315712" + "4111111111111111D251220100000000000F"
            + "5F200A444F452F4A4F484E20209F260801020304050607089F27018095050000000000";
    private static Process program;
    private static Path input;

    @BeforeAll
    static void startProgram() throws Exception {
        Path dir = ProgramRunner.workingDirectory();
        input = dir.resolve("stub-input.properties");
        // The device is on /dev/ttyS4 at 115200 baud with 8 data bits, no parity and one stop bit,
        // as written by ProgramRunner.serialPort. card.pan differs from the account number on the
        // tracks, so a keyed card can be told apart from a swipe.
        program = ProgramRunner.startTrayMode(dir, "<verifoneConfiguration><deviceName>vf.MX8xxx.VFFormService.mx915</deviceName>"
                + ProgramRunner.serialPort("/dev/ttyS4") + "</verifoneConfiguration>",
                "card.entry=swipe\ncard.track1=B4111111111111111^DOE/JOHN^2512101\n"
                + "card.track2=4111111111111111=25121010000000000000\ncard.pan=5454545454545454\nkey=enter\n"
                + "pin=1234\npin.ksn=FFFF9876543210E00001\nsignature=10,10 20,30;50,50 60,40\n"
                + "card.emv=" + CHIP + "\ncard.emv.complete=9F2701409F26081122334455667788\n");
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        program.destroyForcibly().waitFor();
    }

    private static JsonElement ask(String type, String data) throws Exception {
        return ProgramRunner.ask(type, data);
    }

    /**
     * Sends one AMF3 message per connection and returns the data field of the reply, read with
     * typed objects left as ASObject; the read fails after 15 s without a reply.
     */
    private static Object askAmf(String type, Object data) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8055)) {
            socket.setSoTimeout(15000);
            Amf3Output output = new Amf3Output(AmfBridge.context());
            output.setOutputStream(socket.getOutputStream());
            output.writeObject(new Message(type, data));
            output.flush();
            SerializationContext context = AmfBridge.context();
            context.instantiateTypes = false;
            Amf3Input in = new Amf3Input(context);
            in.setInputStream(new DataInputStream(socket.getInputStream()));
            return ((ASObject) in.readObject()).get("data");
        }
    }

    /**
     * Builds an ASObject from alternating keys and values; an odd number of arguments makes
     * pairs[i + 1] run past the end of the array.
     */
    private static ASObject object(String... pairs) {
        ASObject o = new ASObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    @Test
    void swipeAndItsMistakes() throws Exception {
        JsonElement swipe = ask("MSR", "\"\"");
        // With card.entry=swipe, AccountNumber comes from the tracks, not from card.pan.
        assertEquals("4111111111111111", swipe.getAsJsonObject().get("AccountNumber").getAsString());
        // Track 1 holds SURNAME/FIRST NAME.
        assertEquals("JOHN", swipe.getAsJsonObject().get("FirstName").getAsString());
        assertEquals("DOE", swipe.getAsJsonObject().get("Surname").getAsString());
        // cancel and error each replace the reply object with a plain string.
        ProgramRunner.customer(input, "card.entry", "cancel");
        assertEquals("CANCEL", ask("MSR", "\"\"").getAsString());
        ProgramRunner.customer(input, "card.entry", "error");
        assertEquals("ERROR", ask("MSR", "\"\"").getAsString());
        // The helper sets card.entry back to swipe when it ends, so this test needs no finally of
        // its own.
        assertEquals("{\"type\":\"MSR\",\"data\":\"TIMEOUT\"}", ProgramRunner.timeOutDuringSwipe(input));
        // The swipe ended there: no chip step (C32) followed it.
        assertFalse(Files.readString(input.resolveSibling("out.log")).contains("has no chip transaction to continue"));
    }

    @Test
    void chipTransactionWithApplicationSelectionPinAndCompletion() throws Exception {
        ProgramRunner.customer(input, "card.entry", "chip");
        // The second application's AID holds the byte pair 0C 20.
        ProgramRunner.customer(input, "card.emv", CHIP + "4F07A00000000310104F07A00000000C2010");
        try {
            JsonElement start = ask("EMVStart", "{\"amount\":12.5,\"type\":\"Sale\"}").getAsJsonObject();
            assertEquals("4111111111111111", start.getAsJsonObject().get("AccountNumber").getAsString());
            // KsnData is the pin.ksn value from the input.
            assertEquals("FFFF9876543210E00001", start.getAsJsonObject().get("KsnData").getAsString());
            // The terminal offered both applications (U01) and went on with the first.
            String tags = start.getAsJsonObject().get("EmvTagsHex").getAsString();
            assertTrue(tags.contains("4F07A0000000031010"));
            assertFalse(tags.contains("A00000000C2010"));
            JsonElement complete = ask("EMVComplete", "{\"emvTagsHex\":\"8A023030\",\"authorized\":0,\"authorizedAmount\":12.5}");
            assertTrue(complete.getAsJsonObject().get("emvTagsHex").getAsString().startsWith("9F270140"));
            // RemoveCard closes the chip transaction and answers true.
            assertEquals(true, ask("RemoveCard", "\"\"").getAsBoolean());
        } finally {
            ProgramRunner.customer(input, "card.entry", "swipe");
            // card.emv goes back to the plain chip data, dropping the two appended applications.
            ProgramRunner.customer(input, "card.emv", CHIP);
        }
    }

    @Test
    void chipWithoutPinGivesTheCardsVerificationMethod() throws Exception {
        ProgramRunner.customer(input, "card.entry", "chip");
        // The appended tag, with the pin line emptied, is what makes the reply name NoCvmRequired.
        ProgramRunner.customer(input, "card.emv", CHIP + "9F34031F0000");
        ProgramRunner.customer(input, "pin", "");
        try {
            JsonElement start = ask("EMVStart", "{\"amount\":12.5,\"type\":\"Sale\"}");
            assertEquals("NoCvmRequired", start.getAsJsonObject().get("CardHolderVerificationMethod").getAsString());
            // Completion and removal only close the transaction; their replies are not checked.
            ask("EMVComplete", "{\"emvTagsHex\":\"8A023030\",\"authorized\":0,\"authorizedAmount\":12.5}");
            ask("RemoveCard", "\"\"");
        } finally {
            ProgramRunner.customer(input, "card.entry", "swipe");
            ProgramRunner.customer(input, "card.emv", CHIP);
            // All three changed lines go back to their starting values.
            ProgramRunner.customer(input, "pin", "1234");
        }
    }

    @Test
    void handKeyedCardAndPin() throws Exception {
        JsonElement card = ask("CardNumber", "\"\"");
        // CardNumber answers with card.pan, not with the number on the tracks.
        assertEquals("5454545454545454", card.getAsJsonObject().get("AccountNumber").getAsString());
        String request = "{\"amount\":12.5,\"account\":\"4111111111111111\",\"merchantId\":\"1\"}";
        assertEquals("041225EEEEEEEEEE", ask("PinPad", request).getAsJsonObject().get("encryptedPin").getAsString());
        ProgramRunner.customer(input, "pin", "cancel");
        try {
            assertEquals("CANCEL", ask("PinPad", request).getAsString());
        } finally {
            ProgramRunner.customer(input, "pin", "1234");
        }
    }

    @Test
    void formsAnswerTheButtonPressed() throws Exception {
        assertEquals(true, ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        ProgramRunner.customer(input, "key", "cancel");
        assertEquals(false, ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        // With key=cancel still set, Donations answers "0"; with key 3 below it answers "3", the
        // digit itself.
        assertEquals("0", ask("Donations", "\"\"").getAsString());
        ProgramRunner.customer(input, "key", "3");
        assertEquals("3", ask("Donations", "\"\"").getAsString());
        // AccountType over AMF reads the same key, still 3; the cast to Number accepts whichever
        // numeric type the AMF reader gives.
        assertEquals(3, ((Number) askAmf("AccountType", object("cardNumber", "4111111111111111", "amount", "12.50"))).intValue());
        // enter is the starting value, which this test's remaining requests and later tests
        // expect.
        ProgramRunner.customer(input, "key", "enter");
        // The MX915 shows the tips on its amount form; enter takes the first.
        assertEquals(0, ask("VerifyTip", "{\"option1\":\"1\",\"option2\":\"2\",\"option3\":\"3\",\"option4\":\"4\"}").getAsInt());
        assertEquals(true, ask("ShowForm", "\"WELCOME\"").getAsBoolean());
        assertEquals(true, ask("ShowForm", "\"THANKS\"").getAsBoolean());
        assertEquals(true, ask("LoadForms", "\"\"").getAsBoolean());
    }

    @Test
    void signatureGivesThePointsOrCancel() throws Exception {
        // The signature line holds 2 + 2 = 4 points across its two strokes.
        assertEquals(4, ask("SignatureCapture", "\"\"").getAsJsonObject().getAsJsonArray("points").size());
        ProgramRunner.customer(input, "signature", "cancel");
        try {
            assertEquals("CANCEL", ask("SignatureCapture", "\"\"").getAsString());
        } finally {
            ProgramRunner.customer(input, "signature", "10,10 20,30;50,50 60,40");
        }
    }

    @Test
    void macNeedsTheKeysOfUpdateKeys() throws Exception {
        ASObject mac = object("amount", "12.50", "pnRef", "123", "cardNumber", "4111111111111111", "processingCode", "0",
                "traceNumber", "7");
        // No other test in this class sends UpdateKeys, so the program has no keys yet and MAC
        // does not answer with an object.
        assertFalse(askAmf("MAC", mac) instanceof ASObject);
        // Without the AMF fields the request is answered with an error.
        assertEquals("ERROR", ask("MAC", "{\"amount\":\"12.50\"}").getAsString());
        // The terminal refuses a key that is no hex.
        assertEquals(false, askAmf("UpdateKeys", object("TMAC", "NOTAHEXKEY",
                "TKPE", "00112233445566778899AABBCCDDEEFF", "TKME", "FFEEDDCCBBAA99887766554433221100", "CheckDigits", "4242")));
        // Keys of 32 hex digits are accepted, and the CheckDigits sent here come back in the MAC
        // reply.
        assertEquals(true, askAmf("UpdateKeys", object("TMAC", "0123456789ABCDEFFEDCBA9876543210",
                "TKPE", "00112233445566778899AABBCCDDEEFF", "TKME", "FFEEDDCCBBAA99887766554433221100", "CheckDigits", "4242")));
        // The value ends in |4242, the CheckDigits sent with UpdateKeys above.
        String value = String.valueOf(((ASObject) askAmf("MAC", mac)).get("mac"));
        // The MAC alone (8 hex digits), without the command and its result code
        assertTrue(value.matches("[0-9A-F]{8}\\|4242"), value);
    }

    @Test
    void showInfoListsTheCapabilities() throws Exception {
        // With a device set up, each of these four capabilities has to report enabled.
        for (String capability : new String[] { "MSR", "PinPad", "SignatureCapture", "EMV" }) {
            assertTrue(ask("ShowInfo", "\"" + capability + "\"").getAsJsonObject().get("enabled").getAsBoolean(), capability);
        }
    }
}
