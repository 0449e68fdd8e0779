/*
 * Starts the program once for the class with a config.xml that holds only the APG cash drawer,
 * then talks to it over the local socket at port 50856, where each message and reply ends with a
 * NUL byte. The test checks that ShowInfo reports the drawer enabled, that a Drawel request is
 * echoed back and leaves a one-line cash-drawer.log, and that emptying the res directory makes the
 * next Drawel reply ERROR.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.eldavan.virtualterminal.apg.ApgCashDrawerConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program in tray mode with the APG cash drawer configured.
 */
class CashDrawerTest {
    private static Process program;
    private static Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        dir = ProgramRunner.workingDirectory();
        BridgeConfiguration cfg = new BridgeConfiguration();
        cfg.getDevices().add(new ApgCashDrawerConfiguration());
        try (FileWriter writer = new FileWriter(dir.resolve("config.xml").toFile())) {
            BridgeConfiguration.serialize(cfg, writer);
        }
        program = ProgramRunner.start(dir);
        // Waits up to 60000 ms for the bridge port before any test runs.
        ProgramRunner.awaitPort(50856, 60000);
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        program.destroyForcibly().waitFor();
    }

    private static String ask(String message) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(10000);
            // The NUL terminator marks the end of the message; the reply is read up to the next
            // NUL.
            socket.getOutputStream().write((message + "\0").getBytes(StandardCharsets.UTF_8));
            return TrayModeTest.readToNul(socket.getInputStream());
        }
    }

    @Test
    void drawerOpensThroughTheUtility() throws Exception {
        assertTrue(ask("{\"type\":\"ShowInfo\",\"data\":\"Drawel\"}").contains("\"enabled\":true"));
        assertEquals("{\"type\":\"Drawel\",\"data\":\"\"}", ask("{\"type\":\"Drawel\",\"data\":\"\"}"));
        Path trace = dir.resolve("cash-drawer.log");
        // Polls at most 20 times at 250 ms, about five seconds, because the log may not exist yet
        // when the reply arrives.
        for (int i = 0; i < 20 && !Files.exists(trace); i++) {
            Thread.sleep(250);
        }
        // One line means the drawer was opened exactly once.
        assertEquals(1, Files.readAllLines(trace).size());

        // Without the utility the drawer cannot be opened.
        Files.delete(dir.resolve("res"));
        Files.createDirectory(dir.resolve("res"));
        assertEquals("{\"type\":\"Drawel\",\"data\":\"ERROR\"}", ask("{\"type\":\"Drawel\",\"data\":\"\"}"));
    }
}
