package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update servers in tray mode with the Ingenico RBA terminal configured.
 */
class UpdateServersTest {
    private static Process program;
    private static Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        dir = ProgramRunner.workingDirectory();
        Files.writeString(dir.resolve("config.xml"), "<bridgeConfiguration><devices><ingenicoConfiguration>"
                + "<deviceName>ingenico rba</deviceName><mode>USB_HID</mode></ingenicoConfiguration></devices></bridgeConfiguration>");
        program = ProgramRunner.start(dir);
        ProgramRunner.awaitPort(50814, 60000);
    }

    @AfterAll
    static void stopProgram() throws InterruptedException {
        program.destroyForcibly().waitFor();
    }

    private static String ask(int port, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return TrayModeTest.readToNul(socket.getInputStream());
        }
    }

    @Test
    void updateServerAnswersStatusResetAndAFileToDownload() throws Exception {
        assertTrue(ask(50914, "Status\n").startsWith("Device: iSC250 (INGENICO)"));
        assertEquals("ACK", ask(50914, "Reset\n"));
        Path file = Files.createFile(dir.resolve("NEW.OGZ"));
        assertEquals("ACK", ask(50914, file + "\n"));
    }

    @Test
    void remoteUpdateServerAnswersStatusAndConfiguresTheProfile() throws Exception {
        assertEquals("Active", ask(50814, "Status"));
        try (Socket socket = new Socket("127.0.0.1", 50814)) {
            socket.getOutputStream().write("Update:Generic".getBytes(StandardCharsets.UTF_8));
            Path log = dir.resolve("out.log");
            for (int i = 0; i < 40 && !Files.readString(log).contains("Downloaded succesfully: EMVCLESS.XML"); i++) {
                Thread.sleep(250);
            }
            assertTrue(Files.readString(log).contains("Downloaded succesfully: EMVCLESS.XML"));
        }
    }
}
