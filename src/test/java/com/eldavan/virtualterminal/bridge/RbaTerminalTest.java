/*
 * Drives one tray-mode process through the JSON bridge on port 50856 and the update servers on
 * ports 50914 and 50814. That process is configured with a single terminal over USB HID. Every
 * test shares the process and the one stub-input.properties file. A test that changes a customer
 * action through customer restores it in a finally block, because the tests run in no fixed order
 * and each reads the same file.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bridge jobs and the update servers through the Ingenico RBA terminal in tray mode; the
 * stand-in terminal reads the customer's actions from stub-input.properties.
 */
class RbaTerminalTest {
    /**
     * Started once in startProgram and killed in stopProgram; every test talks to this same
     * process.
     */
    private static Process program;
    /**
     * The customer's actions that the terminal reads; tests rewrite single lines of it and then
     * put the starting value back.
     */
    private static Path input;
    private static Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        dir = ProgramRunner.workingDirectory();
        input = dir.resolve("stub-input.properties");
        // The starting actions list every key the tests later change, because customer only
        // rewrites an existing key=value line and cannot add one. startTrayMode returns once port
        // 50856 listens and the log shows the device initialized, or after up to 10 s more of
        // waiting.
        program = ProgramRunner.startTrayMode(dir, "<ingenicoConfiguration><deviceName>ingenico rba</deviceName><mode>USB_HID</mode>"
                + "</ingenicoConfiguration>", "card.entry=swipe\ncard.track2=4111111111111111=25121010000000000000\n"
                + "card.track1=\ncard.pan=4111111111111111\nkey=enter\npin=1234\npin.ksn=FFFF9876543210E00001\nsignature=\n"
                + "card.emv=5A0841111111111111115F24032512315712" + "4111111111111111D251220100000000000F"
                + "5F200A444F452F4A4F484E20209F260801020304050607089F27018095050000000000\n"
                + "card.emv.complete=9F2701409F26081122334455667788\n");
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        program.destroyForcibly().waitFor();
    }

    private static void customer(String key, String value) throws Exception {
        ProgramRunner.customer(input, key, value);
    }

    private static JsonElement ask(String type, String data) throws Exception {
        return ProgramRunner.ask(type, data);
    }

    @Test
    void swipeGivesTheTracks() throws Exception {
        // track2Data arrives as an array of byte values; only its first 16 are read, and the
        // starting track 2 fills them with the account number's digits.
        byte[] track2 = new byte[16];
        JsonElement msr = ask("MSR", "\"\"");
        for (int i = 0; i < 16; i++) {
            track2[i] = msr.getAsJsonObject().getAsJsonArray("track2Data").get(i).getAsByte();
        }
        assertEquals("4111111111111111", new String(track2, StandardCharsets.US_ASCII));
        // connType matches the USB_HID mode in the configuration.
        assertEquals("USB", msr.getAsJsonObject().get("connType").getAsString());
    }

    @Test
    void chipTransactionStartsAndCompletesWithTheChipsTags() throws Exception {
        customer("card.entry", "chip");
        try {
            // With card.entry=chip, the reply's tags come from card.emv, whose opening bytes the
            // next checks test.
            JsonElement start = ask("EMVStart", "{\"amount\":12.5,\"type\":\"Sale\"}");
            assertEquals("4111111111111111", start.getAsJsonObject().get("AccountNumber").getAsString());
            assertTrue(start.getAsJsonObject().get("EmvTagsHex").getAsString().startsWith("5A084111111111111111"));
            // The track 1 made from the chip names the cardholder SURNAME/FIRST, as its 5F20 does.
            StringBuilder track1 = new StringBuilder();
            start.getAsJsonObject().getAsJsonArray("track1Data").forEach(b -> track1.append((char) b.getAsInt()));
            assertTrue(track1.toString().contains("^DOE/ JOHN^"), track1.toString());
            // The reply to completion carries the tags from card.emv.complete, whose start is
            // checked next.
            JsonElement complete = ask("EMVComplete", "{\"emvTagsHex\":\"8A023030\",\"authorized\":0,\"authorizedAmount\":12.5}");
            assertTrue(complete.getAsJsonObject().get("emvTagsHex").getAsString().startsWith("9F270140"));
            // With the card still in, RemoveCard only asks the customer to take it out; once it is
            // out, RemoveCard answers.
            try (Socket socket = new Socket("127.0.0.1", 50856)) {
                socket.getOutputStream().write("{\"type\":\"RemoveCard\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
                // The pause gives the program time to show its prompt before this connection
                // closes unread.
                Thread.sleep(2000);
            }
            assertEquals(true, ask("RemoveCard", "\"\"").getAsBoolean());
        } finally {
            // Restored even when an assertion fails, so later tests swipe again.
            customer("card.entry", "swipe");
        }
    }

    @Test
    void chipCardSwipedFirstIsReadOnceFromTheChip() throws Exception {
        // This track 2 differs from the starting one only in the digit after 2512.
        customer("card.track2", "4111111111111111=25122010000000000000");
        Path log = dir.resolve("out.log");
        // split gives one piece more than the log has occurrences, so comparing piece counts
        // before and after shows how many new transactions logged that line.
        int transactions = Files.readString(log).split("Online Pin Requiered").length;
        try {
            // The service code asks for the chip: the terminal shows its prompt and reads again.
            JsonElement start = ProgramRunner.askWhileCustomerChanges(input, "EMVStart", "{\"amount\":12.5,\"type\":\"Sale\"}", "card.entry", "chip");
            // The read began as a swipe, and 1.5 s after the request card.entry turned to chip, so
            // this number comes from the chip read.
            assertEquals("4111111111111111", start.getAsJsonObject().get("AccountNumber").getAsString());
            // Gives the log time to catch up before counting.
            Thread.sleep(1500);
            // Exactly one more transaction means the swipe did not start one of its own.
            assertEquals(transactions + 1, Files.readString(log).split("Online Pin Requiered").length);
            // Ends the chip transaction this test opened.
            ask("EMVComplete", "{\"emvTagsHex\":\"8A023030\",\"authorized\":0,\"authorizedAmount\":12.5}");
        } finally {
            customer("card.entry", "swipe");
            // Both lines go back to their starting values.
            customer("card.track2", "4111111111111111=25121010000000000000");
        }
    }

    @Test
    void swipeAtAChipTransactionWithoutTrack2IsReadFromTrack1() throws Exception {
        // Track 1 holds the same account number that track 2 held, so once track 2 is empty only
        // track 1 can supply it.
        customer("card.track1", "B4111111111111111^DOE/JOHN^2512101");
        customer("card.track2", "");
        try {
            JsonElement start = ask("EMVStart", "{\"amount\":12.5,\"type\":\"Sale\"}");
            assertEquals("4111111111111111", start.getAsJsonObject().get("AccountNumber").getAsString());
        } finally {
            customer("card.track1", "");
            customer("card.track2", "4111111111111111=25121010000000000000");
        }
    }

    @Test
    void cancelAtTheCardPromptLeavesTheReadToTimeOut() throws Exception {
        // cancel makes the customer press the cancel key at the card prompt.
        customer("card.entry", "cancel");
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write("{\"type\":\"MSR\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            // The pause lets the MSR request reach the prompt before TimeOut goes out on the same
            // connection.
            Thread.sleep(1500);
            socket.getOutputStream().write("{\"type\":\"TimeOut\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            // The device restarts the read after the cancel key, so only the time-out answers.
            assertEquals("{\"type\":\"MSR\",\"data\":\"TIMEOUT\"}", TrayModeTest.readToNul(socket.getInputStream()));
        } finally {
            customer("card.entry", "swipe");
        }
    }

    @Test
    void handKeyedCardNumber() throws Exception {
        customer("card.entry", "manual");
        try {
            JsonElement card = ask("CardNumber", "\"\"");
            // With card.entry=manual, the reply holds 16 entries, the length of the 16-digit
            // card.pan.
            assertEquals(16, card.getAsJsonObject().getAsJsonArray("track2Data").size());
        } finally {
            customer("card.entry", "swipe");
        }
    }

    @Test
    void amountAndDonationFormsAnswerTheKeyPressed() throws Exception {
        customer("key", "enter");
        // enter accepts the amount.
        assertEquals(true, ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        customer("key", "cancel");
        assertEquals(false, ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        // A form left with no key declines the amount.
        customer("key", "");
        assertEquals(false, ask("VerifyAmount", "\"12.50\"").getAsBoolean());
        // Key 2 is ASCII 50, the value Donations returns below.
        customer("key", "2");
        // The device reports the key's character code.
        assertEquals("50", ask("Donations", "\"\"").getAsString());
    }

    @Test
    void pinEntryGivesTheBlockAndKsnOrCancel() throws Exception {
        // Both calls use the same request; only the customer's pin line changes between them.
        String request = "{\"amount\":12.5,\"account\":\"4111111111111111\",\"merchantId\":\"1\"}";
        customer("pin", "1234");
        JsonElement pin = ask("PinPad", request);
        assertEquals("041225EEEEEEEEEE", pin.getAsJsonObject().get("encryptedPin").getAsString());
        // The KSN in the reply is the pin.ksn value from the starting input.
        assertEquals("FFFF9876543210E00001", pin.getAsJsonObject().get("additionalSecurityInformation").getAsString());
        customer("pin", "cancel");
        // A cancelled PIN replaces the reply object with the plain string CANCEL.
        assertEquals("CANCEL", ask("PinPad", request).getAsString());
    }

    @Test
    void signatureGivesTheStrokesPointsOrCancel() throws Exception {
        // Strokes are split by ';', points by spaces and coordinates by ','; this value holds 3 +
        // 2 = 5 points, which the next check counts.
        customer("signature", "10,10 20,30 40,35;50,50 60,40");
        JsonElement signature = ask("SignatureCapture", "\"\"");
        com.google.gson.JsonArray points = signature.getAsJsonObject().getAsJsonArray("points");
        assertEquals(5, points.size());
        // Scaled and moved by the processor, the points keep the strokes' shape: x 10 -> 20 and
        // y 10 -> 30 grow in the ratio 1:2.
        int dx = points.get(1).getAsJsonObject().get("x").getAsInt() - points.get(0).getAsJsonObject().get("x").getAsInt();
        int dy = points.get(1).getAsJsonObject().get("y").getAsInt() - points.get(0).getAsJsonObject().get("y").getAsInt();
        // Equal scaling on both axes keeps this ratio; a scale of 3, for example, gives dx 30 and
        // dy 60.
        assertEquals(2 * dx, dy);
        customer("signature", "cancel");
        // The signature line stays at cancel, because no other test in this class depends on it.
        assertEquals("CANCEL", ask("SignatureCapture", "\"\"").getAsString());
        // With no card in, RemoveCard answers at once and asks for no other signature.
        assertEquals(true, ask("RemoveCard", "\"\"").getAsBoolean());
    }

    @Test
    void formsTipAndTimeOut() throws Exception {
        assertEquals(true, ask("ShowForm", "\"WELCOME\"").getAsBoolean());
        assertEquals(true, ask("LoadForms", "\"\"").getAsBoolean());
        // The RBA device does not offer tips and reports an error.
        assertEquals("ERROR", ask("VerifyTip", "{\"option1\":\"1\",\"option2\":\"2\",\"option3\":\"3\",\"option4\":\"4\"}").getAsString());
        // The helper sets card.entry to timeout, sends MSR and then TimeOut on one connection, and
        // restores swipe itself.
        assertEquals("{\"type\":\"MSR\",\"data\":\"TIMEOUT\"}", ProgramRunner.timeOutDuringSwipe(input));
    }

    /**
     * Writes the raw request and reads until a NUL byte or the end of the stream, since readToNul
     * stops at either.
     */
    private static String askServer(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return TrayModeTest.readToNul(socket.getInputStream());
        }
    }

    @Test
    void updateServerAnswersStatusResetAndAFileToDownload() throws Exception {
        // Commands on port 50914 end in a newline; Status answers with the device description.
        assertTrue(askServer(50914, "Status\n").startsWith("Device: iSC250 (INGENICO)"));
        assertEquals("ACK", askServer(50914, "Reset\n"));
        // The empty file is named by its absolute path inside the working directory.
        Path file = Files.createFile(dir.resolve("NEW.OGZ"));
        assertEquals("ACK", askServer(50914, file + "\n"));
        // A file that is no .TGZ/.OGZ bundle is downloaded too, only not unpacked.
        Path plain = Files.createFile(dir.resolve("NOTES.TXT"));
        assertEquals("ACK", askServer(50914, plain + "\n"));
        // A file outside the working directory is refused.
        assertEquals("NAK", askServer(50914, Files.createTempFile("ELSEWHERE", ".OGZ") + "\n"));
        // Downloads are logged after the ACK, so the log is polled for up to 10 s for the last
        // file sent.
        Path log = dir.resolve("out.log");
        for (int i = 0; i < 40 && !Files.readString(log).contains("Downloaded succesfully: NOTES.TXT"); i++) {
            Thread.sleep(250);
        }
        assertTrue(Files.readString(log).contains("Downloaded succesfully: NEW.OGZ"));
        assertTrue(Files.readString(log).contains("Downloaded succesfully: NOTES.TXT"));
    }

    @Test
    void remoteUpdateServerAnswersStatusAndConfiguresTheProfile() throws Exception {
        // Port 50814 takes its commands without a trailing newline.
        assertEquals("Active", askServer(50814, "Status"));
        // The same port serves /crossdomain.xml over plain HTTP, and the reply is parsed as an XML
        // policy.
        assertEquals("cross-domain-policy", ProgramRunner.crossdomainPolicy(50814).getDocumentElement().getNodeName());
        // Any other request, such as a page, does not reset the terminal and gets no answer.
        try (Socket socket = new Socket("127.0.0.1", 50814)) {
            // The 2 s read time-out is what shows that no answer comes.
            socket.setSoTimeout(2000);
            socket.getOutputStream().write("GET /index.html HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            assertThrows(SocketTimeoutException.class, () -> TrayModeTest.readToNul(socket.getInputStream()));
        }
        try (Socket socket = new Socket("127.0.0.1", 50814)) {
            // Update:Generic gets no reply that the test reads; its effect is checked in the log,
            // polled for up to 10 s while this connection stays open.
            socket.getOutputStream().write("Update:Generic".getBytes(StandardCharsets.UTF_8));
            Path log = dir.resolve("out.log");
            for (int i = 0; i < 40 && !Files.readString(log).contains("Downloaded succesfully: EMVCLESS.XML"); i++) {
                Thread.sleep(250);
            }
            assertTrue(Files.readString(log).contains("Downloaded succesfully: EMVCLESS.XML"));
        }
    }
}
