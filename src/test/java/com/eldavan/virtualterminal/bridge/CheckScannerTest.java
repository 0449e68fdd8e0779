/*
 * Starts the program fresh for each test with one check scanner in config.xml. It drives the
 * scanner with ScanCheck, Micr, FrontImage, BackImage and TimeOut messages on the socket at 50856
 * and exchanges image tokens for images on the socket at 8000. Scanner behaviour comes from
 * stub-input.properties: check.entry picks scan, jam or empty, check.micr gives the MICR line, and
 * check.front and check.back name the image files. Rewriting that file between requests changes
 * what the next request sees. The Magtek test instead writes its MICR line into a socat
 * pseudo-terminal pair that the configuration names as the serial port.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The check scanners in tray mode, each alone in config.xml, through the JSON bridge.
 */
class CheckScannerTest {
    private Process program;
    /**
     * Only the Magtek test sets this socat process; the others leave it null, so stop checks
     * before killing it.
     */
    private Process line;

    @AfterEach
    void stop() throws InterruptedException {
        program.destroyForcibly().waitFor();
        if (line != null) {
            line.destroyForcibly().waitFor();
        }
    }

    /**
     * Writes a config.xml holding only the given device element, starts the program and waits up
     * to 60 s for the bridge port; the returned directory is where stub input and images go.
     */
    private Path start(String deviceXml) throws Exception {
        Path dir = ProgramRunner.workingDirectory();
        Files.writeString(dir.resolve("config.xml"),
                "<bridgeConfiguration><devices>" + deviceXml + "</devices></bridgeConfiguration>");
        program = ProgramRunner.start(dir);
        ProgramRunner.awaitPort(50856, 60000);
        return dir;
    }

    private static JsonObject ask(Socket socket, String type) throws Exception {
        // Every request sends an empty data string, and the NUL-ended reply is parsed as a JSON
        // object with type and data.
        socket.getOutputStream().write(("{\"type\":\"" + type + "\",\"data\":\"\"}\0").getBytes(StandardCharsets.UTF_8));
        return new JsonParser().parse(TrayModeTest.readToNul(socket.getInputStream())).getAsJsonObject();
    }

    /**
     * The image server is sent the token and a newline and answers with Base64 image text ended by
     * NUL.
     */
    private static String image(String token) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8000)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write((token + "\n").getBytes(StandardCharsets.UTF_8));
            return TrayModeTest.readToNul(socket.getInputStream());
        }
    }

    @Test
    void digitalCheckScanGivesMicrFieldsAndImagesThroughTheImageServer() throws Exception {
        Path dir = start("<digitalCheckConfiguration/>");
        // The front image is 60 by 30, so a decoded width of 60 later shows the front image came
        // back.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "tiff", dir.resolve("front.tif").toFile());
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "jpeg", dir.resolve("back.jpg").toFile());
        Path input = dir.resolve("stub-input.properties");
        // The Java text \\: puts \: in the file, and properties loading turns it into ':', so the
        // line read is "<1001< :021000021: 12345678<", giving serial 1001, transit 021000021 and
        // account 12345678.
        Files.writeString(input, "check.entry=scan\ncheck.micr=<1001< \\:021000021\\: 12345678<\n"
                + "check.front=front.tif\ncheck.back=back.jpg\n");
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(20000);
            JsonObject scan = ask(socket, "ScanCheck").getAsJsonObject("data");
            assertEquals("021000021", scan.get("transitNumber").getAsString());
            assertEquals("12345678", scan.get("accountNumber").getAsString());
            assertEquals("1001", scan.get("serialNumber").getAsString());
            // The scan reply holds image tokens, not images, and each token is exchanged at the
            // image server for Base64 text.
            byte[] front = Base64.getDecoder().decode(image(scan.get("frontImageData").getAsString()));
            assertEquals(60, ImageIO.read(new java.io.ByteArrayInputStream(front)).getWidth());

            JsonObject micr = ask(socket, "Micr").getAsJsonObject("data");
            // The same line in the other symbol set: each < becomes U and each : becomes T, e.g.
            // "<1001<" becomes "U1001U".
            assertEquals("U1001U T021000021T 12345678U", micr.get("Micr").getAsString());
            // The image server also answers a cross-domain policy request with a
            // cross-domain-policy root element.
            assertEquals("cross-domain-policy", ProgramRunner.crossdomainPolicy(8000).getDocumentElement().getNodeName());

            // The routing number's check digit is wrong, so the parser rejects the line.
            Files.writeString(input, "check.entry=scan\ncheck.micr=\\:021000022\\: 12345678<\n"
                    + "check.front=front.tif\ncheck.back=back.jpg\n");
            assertEquals("ERROR", ask(socket, "ScanCheck").get("data").getAsString());
            // A jammed check gives no scan.
            Files.writeString(input, Files.readString(input).replace("check.entry=scan", "check.entry=jam"));
            assertEquals("ERROR", ask(socket, "ScanCheck").get("data").getAsString());
        }
    }

    @Test
    void magtekReaderParsesTheMicrLineFromItsSerialPort() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        // socat links two raw pseudo-terminals: micr is handed to the program as its port and host
        // is written by the test.
        line = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("micr"),
                "pty,raw,echo=0,link=" + dir.resolve("host")).start();
        // Waits up to 4 s, 40 tries of 100 ms, for socat to create the host link.
        for (int i = 0; i < 40 && !Files.exists(dir.resolve("host")); i++) {
            Thread.sleep(100);
        }
        start("<magtekConfiguration><serialPortConfiguration><baudRate>9600</baudRate><dataBits>8</dataBits>"
                + "<port>" + dir.resolve("micr") + "</port></serialPortConfiguration></magtekConfiguration>");
        try (Socket socket = new Socket("127.0.0.1", 50856);
                FileOutputStream reader = new FileOutputStream(dir.resolve("host").toFile())) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write("{\"type\":\"Micr\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            Thread.sleep(500);
            // In this symbol set the routing number sits between the two T's and the check number
            // after the last U, which is where the Aba and CheckNumber assertions look; CR LF ends
            // the line.
            reader.write("T021000021T 12345678U1001\r\n".getBytes(StandardCharsets.US_ASCII));
            reader.flush();
            JsonObject micr = new JsonParser().parse(TrayModeTest.readToNul(socket.getInputStream()))
                    .getAsJsonObject().getAsJsonObject("data");
            assertEquals("021000021", micr.get("Aba").getAsString());
            assertEquals("1001", micr.get("CheckNumber").getAsString());
        }
    }

    /**
     * The front is a 60 by 30 JPEG and the back a 50 by 20 TIFF, so widths 60 and 50 tell the
     * sides apart.
     */
    private Path startWithCheck(String deviceXml, String micr) throws Exception {
        Path dir = start(deviceXml);
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "jpeg", dir.resolve("front.jpg").toFile());
        ImageIO.write(new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB), "tiff", dir.resolve("back.tif").toFile());
        Files.writeString(dir.resolve("stub-input.properties"), "check.entry=scan\ncheck.micr=" + micr
                + "\ncheck.front=front.jpg\ncheck.back=back.tif\n");
        return dir;
    }

    /**
     * Swaps only the check.entry value by regex, leaving the MICR line and image names unchanged.
     */
    private static void entry(Path dir, String entry) throws Exception {
        Path input = dir.resolve("stub-input.properties");
        Files.writeString(input, Files.readString(input).replaceAll("check.entry=\\w+", "check.entry=" + entry));
    }

    @Test
    void rdmScanGivesFieldsTokensAndBothImages() throws Exception {
        Path dir = startWithCheck("<rdmConfiguration/>", "T021000021T 12345678U1001");
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(20000);
            // ShowInfo is only checked for a non-empty reply.
            assertTrue(ask(socket, "ShowInfo").toString().length() > 0);
            JsonObject scan = ask(socket, "ScanCheck").getAsJsonObject("data");
            assertEquals("021000021", scan.get("transitNumber").getAsString());
            assertEquals("1001", scan.get("serialNumber").getAsString());
            byte[] back = Base64.getDecoder().decode(image(scan.get("backTiffImageData").getAsString()));
            assertEquals(50, ImageIO.read(new java.io.ByteArrayInputStream(back)).getWidth());
            JsonObject front = ask(socket, "FrontImage").getAsJsonObject("data");
            assertTrue(front.get("frontImageData").getAsString().length() > 0);
            JsonObject backImage = ask(socket, "BackImage");
            assertEquals("BackImage", backImage.get("type").getAsString());
            assertTrue(backImage.getAsJsonObject("data").get("backImageData").getAsString().length() > 0);
            // Each image token of a Micr reply gives its image (the device's 500 by 300 copies).
            JsonObject micr = ask(socket, "Micr").getAsJsonObject("data");
            for (String side : new String[] { "frontImage", "backImage" }) {
                byte[] image = Base64.getDecoder().decode(image(micr.get(side).getAsString()));
                assertEquals(500, ImageIO.read(new java.io.ByteArrayInputStream(image)).getWidth(), side);
            }

            // With jam the Micr request replies ERROR.
            entry(dir, "jam");
            assertEquals("ERROR", ask(socket, "Micr").get("data").getAsString());
            entry(dir, "empty");
            // With empty there is no check, so this ScanCheck is sent without reading its reply,
            // and the next reply read after TimeOut must carry TIMEOUT as data.
            socket.getOutputStream().write("{\"type\":\"ScanCheck\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            Thread.sleep(500);
            assertEquals("TIMEOUT", ask(socket, "TimeOut").get("data").getAsString());
        }
    }

    @Test
    void epsonScanGivesFieldsAndImagesAndReportsAJam() throws Exception {
        Path dir = startWithCheck("<epsonConfiguration/>", "T021000021T 12345678U1001");
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(20000);
            JsonObject scan = ask(socket, "ScanCheck").getAsJsonObject("data");
            assertEquals("12345678", scan.get("accountNumber").getAsString());
            // Here frontImageData is decoded straight from Base64, without the image server,
            // unlike the Digital Check and RDM scans.
            byte[] front = Base64.getDecoder().decode(scan.get("frontImageData").getAsString());
            assertEquals(60, ImageIO.read(new java.io.ByteArrayInputStream(front)).getWidth());
            JsonObject micr = ask(socket, "Micr").getAsJsonObject("data");
            // The Micr reply's backImage is still a token for the image server.
            byte[] back = Base64.getDecoder().decode(image(micr.get("backImage").getAsString()));
            assertEquals(50, ImageIO.read(new java.io.ByteArrayInputStream(back)).getWidth());

            entry(dir, "jam");
            assertEquals("ERROR", ask(socket, "ScanCheck").get("data").getAsString());
            entry(dir, "empty");
            socket.getOutputStream().write("{\"type\":\"ScanCheck\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            Thread.sleep(500);
            assertEquals("TIMEOUT", ask(socket, "TimeOut").get("data").getAsString());
        }
    }
}
