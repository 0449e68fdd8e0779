/*
 * Starts one tray-mode process in a working directory without config.xml, waits until six ports
 * listen, and checks the JSON, AMF and policy servers before ending the process from its tray
 * menu. The tests run in @Order order, and the last one clicks Exit, so it has to follow every
 * test that needs the process. readToNul reads the NUL-terminated replies and is shared by the
 * other test classes.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import flex.messaging.io.SerializationContext;
import merapi.AmfBridge;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import merapi.messages.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program started in tray mode with no device configured.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayModeTest {
    private static Process program;

    @BeforeAll
    static void startProgram() throws Exception {
        // Each port is awaited in turn for up to 60 s, so startup counts as done only once all six
        // listen.
        program = ProgramRunner.start(ProgramRunner.workingDirectory());
        for (int port : new int[] {8055, 50856, 843, 8000, 50914, 50814}) {
            ProgramRunner.awaitPort(port, 60000);
        }
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        // Kills the process if the Exit test did not already end it; destroying a process that has
        // already ended has no effect.
        program.destroyForcibly().waitFor();
    }

    /**
     * Collects bytes up to a NUL, which is dropped, or up to the end of the stream (-1); a read
     * time-out set on the socket surfaces as SocketTimeoutException. The bytes are decoded as
     * UTF-8 only once the frame is complete.
     */
    static String readToNul(InputStream in) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b = in.read(); b > 0; b = in.read()) {
            frame.write(b);
        }
        return frame.toString(StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void jsonShowInfoAnswersDisabledCapability() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("{\"type\":\"ShowInfo\",\"data\":\"MSR\"}\0".getBytes(StandardCharsets.UTF_8));
            // With no device, MSR is reported disabled with empty terminalcapabilities, and the
            // whole reply is compared as text.
            assertEquals("{\"type\":\"ShowInfo\",\"data\":{\"type\":\"MSR\",\"enabled\":false,\"terminalcapabilities\":\"\"}}",
                    readToNul(socket.getInputStream()));
        }
    }

    @Test
    @Order(2)
    void amfShowInfoAnswersDisabledCapability() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8055)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            Amf3Output output = new Amf3Output(AmfBridge.context());
            output.setOutputStream(out);
            output.writeObject(new Message("ShowInfo", "MSR"));
            output.flush();

            // Read as a Flex client without the program's classes does: typed objects as ASObject.
            SerializationContext context = AmfBridge.context();
            // With instantiateTypes off, the reply arrives as an ASObject whose getType() keeps
            // the class name checked below.
            context.instantiateTypes = false;
            Amf3Input input = new Amf3Input(context);
            input.setInputStream(new DataInputStream(socket.getInputStream()));
            ASObject reply = (ASObject) input.readObject();
            assertEquals("merapi.messages.Message", reply.getType());
            assertEquals("ShowInfo", reply.get("type"));
            ASObject capability = (ASObject) reply.get("data");
            assertEquals("MSR", capability.get("type"));
            // String.valueOf accepts the flag whether it arrives as a Boolean or as a string.
            String enabled = String.valueOf(capability.get("enabled"));
            assertEquals("false", enabled);
        }
    }

    @Test
    @Order(3)
    void policyServerAllowsTheBridgePorts() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 843)) {
            socket.setSoTimeout(10000);
            // The policy request is NUL-terminated like the bridge messages, and its reply is too.
            socket.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.UTF_8));
            String policy = readToNul(socket.getInputStream());
            // Each bridge port has to appear in a to-ports attribute of its own.
            assertTrue(policy.contains("to-ports=\"8055\""), policy);
            assertTrue(policy.contains("to-ports=\"50856\""), policy);
        }
    }

    @Test
    @Order(3)
    void requestsWithoutADeviceAreAnsweredInTheirOwnType() throws Exception {
        // Pairs of a request and its expected reply; each reply keeps its request's type, with
        // ERROR or 0 as its data.
        String[][] requests = {
            {"{\"type\":\"CardNumber\",\"data\":\"\"}", "{\"type\":\"CardNumber\",\"data\":\"ERROR\"}"},
            {"{\"type\":\"AccountType\",\"data\":{\"cardNumber\":\"4111111111111111\",\"amount\":\"12.50\"}}",
                "{\"type\":\"AccountType\",\"data\":0}"},
            {"{\"type\":\"MAC\",\"data\":{\"amount\":\"12.50\"}}", "{\"type\":\"MAC\",\"data\":\"ERROR\"}"}};
        for (String[] request : requests) {
            // Each request gets a connection of its own.
            try (Socket socket = new Socket("127.0.0.1", 50856)) {
                socket.setSoTimeout(10000);
                socket.getOutputStream().write((request[0] + "\0").getBytes(StandardCharsets.UTF_8));
                assertEquals(request[1], readToNul(socket.getInputStream()));
            }
        }
    }

    /** Right-clicks the tray icon and clicks the menu item at the given row (0 = Show, 1 = Exit). */
    private static void clickTrayMenu(int row) throws Exception {
        // Groups 1 and 2 are the absolute x and y that xwininfo prints after the window geometry,
        // so the pointer lands on the icon's top-left corner before button 3 opens the menu.
        Matcher icon = Pattern.compile("\"JavaEmbeddedFrame\".*?\\d+x\\d+\\+-?\\d+\\+-?\\d+\\s+\\+(\\d+)\\+(\\d+)")
                .matcher(ProgramRunner.run("xwininfo", "-root", "-tree"));
        assertTrue(icon.find(), "no tray icon");
        ProgramRunner.run("xdotool", "mousemove", icon.group(1), icon.group(2), "click", "3");
        Thread.sleep(1500);
        Matcher menu = Pattern.compile("XPopupMenuPeer.*?(\\d+)x(\\d+)\\+(-?\\d+)\\+(-?\\d+)")
                .matcher(ProgramRunner.run("xwininfo", "-root", "-tree"));
        assertTrue(menu.find(), "no tray menu");
        // Rows are hit by position: x is 15 px into the menu, and y is 10 px below its top for
        // Show or 10 px above its bottom for Exit. An 80x40 menu at +100+200 gives (115, 210) and
        // (115, 230).
        int x = Integer.parseInt(menu.group(3)) + 15;
        int top = Integer.parseInt(menu.group(4));
        int y = row == 0 ? top + 10 : top + Integer.parseInt(menu.group(2)) - 10;
        ProgramRunner.run("xdotool", "mousemove", "" + x, "" + y);
        Thread.sleep(300);
        ProgramRunner.run("xdotool", "click", "1");
    }

    @Test
    @Order(4)
    void trayShowOpensSettingsAndExitEndsProcess() throws Exception {
        clickTrayMenu(0);
        // Gives the settings window three seconds to appear before the window tree is read.
        Thread.sleep(3000);
        assertTrue(ProgramRunner.run("xwininfo", "-root", "-tree").contains("\"VTBridge Settings\""));

        clickTrayMenu(1);
        // Exit has to end the process within 20 s with status 0.
        assertTrue(program.waitFor(20, TimeUnit.SECONDS), "the program did not end");
        assertEquals(0, program.exitValue());
    }
}
