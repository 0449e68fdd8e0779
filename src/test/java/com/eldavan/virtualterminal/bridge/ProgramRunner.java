package com.eldavan.virtualterminal.bridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Starts the program as a user does, in its own JVM, in a fresh working directory holding the
 * files it reads (log4j.xml, Version.txt, res/, the stand-in JavaPOS registry in stubs/). JavaFX
 * goes on the module path, the rest on the class path. The display is the one the test runs
 * under (.ci/run starts Xvfb and trayer).
 */
class ProgramRunner {

    static Path workingDirectory() throws IOException {
        Path dir = Files.createTempDirectory("vtb");
        Path root = Paths.get("").toAbsolutePath();
        Files.copy(root.resolve("log4j.xml"), dir.resolve("log4j.xml"));
        Files.copy(root.resolve("Version.txt"), dir.resolve("Version.txt"));
        Files.createSymbolicLink(dir.resolve("res"), root.resolve("res"));
        Files.createSymbolicLink(dir.resolve("stubs"), root.resolve("stubs"));
        return dir;
    }

    static Process start(Path dir, String... args) throws IOException {
        List<String> modules = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            if (!name.startsWith("javafx-")) {
                classes.add(entry);
            } else if (name.contains("-linux")) {
                modules.add(entry);
            }
        }
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djna.library.path=" + Paths.get("target", "native").toAbsolutePath(),
                "--module-path", String.join(File.pathSeparator, modules),
                "--add-modules", "javafx.controls,javafx.fxml",
                "-cp", String.join(File.pathSeparator, classes),
                VirtualTerminalBridge.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
    }

    /** The serial settings of a terminal on the given port, as config.xml holds them. */
    static String serialPort(String port) {
        return "<serialPortConfiguration><port>" + port + "</port><baudRate>115200</baudRate><dataBits>8</dataBits>"
                + "<parity>NONE</parity><stopBits>ONE</stopBits></serialPortConfiguration>";
    }

    /**
     * Starts tray mode in dir with one device in config.xml and the customer's actions in
     * stub-input.properties, and waits until the bridge listens and the device is set up.
     */
    static Process startTrayMode(Path dir, String device, String customer) throws Exception {
        Files.writeString(dir.resolve("config.xml"), "<bridgeConfiguration><devices>" + device + "</devices></bridgeConfiguration>");
        Files.writeString(dir.resolve("stub-input.properties"), customer);
        Process program = start(dir);
        awaitPort(50856, 60000);
        for (int i = 0; i < 40 && !Files.readString(dir.resolve("out.log")).contains("POS device initialized"); i++) {
            Thread.sleep(250);
        }
        return program;
    }

    static void awaitPort(int port, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // The bridge ports lie in the ephemeral range, where a connection to a port nobody
                // listens on can meet itself; that one does not count.
                if (s.getLocalPort() != port) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(250);
        }
        throw new AssertionError("Nothing listens on port " + port);
    }

    /** Changes one of the customer's actions in the stand-in input file. */
    static void customer(Path input, String key, String value) throws IOException {
        Files.writeString(input, Files.readString(input).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
    }

    /** Sends one message over the JSON bridge and gives the data of the reply. */
    static JsonElement ask(String type, String data) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write(("{\"type\":\"" + type + "\",\"data\":" + data + "}\0").getBytes(StandardCharsets.UTF_8));
            return new JsonParser().parse(TrayModeTest.readToNul(socket.getInputStream())).getAsJsonObject().get("data");
        }
    }

    /**
     * Sends one message over the JSON bridge, then after a while the customer changes one action
     * in the input file; gives the data of the reply.
     */
    static JsonElement askWhileCustomerChanges(Path input, String type, String data, String key, String value) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write(("{\"type\":\"" + type + "\",\"data\":" + data + "}\0").getBytes(StandardCharsets.UTF_8));
            Thread.sleep(1500);
            customer(input, key, value);
            return new JsonParser().parse(TrayModeTest.readToNul(socket.getInputStream())).getAsJsonObject().get("data");
        }
    }

    /** Sends TimeOut while a swipe the customer never makes is pending; gives the MSR reply. */
    static String timeOutDuringSwipe(Path input) throws Exception {
        customer(input, "card.entry", "timeout");
        try (Socket socket = new Socket("127.0.0.1", 50856)) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write("{\"type\":\"MSR\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            Thread.sleep(1000);
            socket.getOutputStream().write("{\"type\":\"TimeOut\",\"data\":\"\"}\0".getBytes(StandardCharsets.UTF_8));
            return TrayModeTest.readToNul(socket.getInputStream());
        } finally {
            customer(input, "card.entry", "swipe");
        }
    }

    /** Asks a side server for /crossdomain.xml over HTTP and parses the policy as XML. */
    static Document crossdomainPolicy(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET /crossdomain.xml HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            int length = 0;
            for (String line = reader.readLine(); !line.isEmpty(); line = reader.readLine()) {
                if (line.startsWith("Content-Length: ")) {
                    length = Integer.parseInt(line.substring(16));
                }
            }
            char[] body = new char[length];
            for (int read = 0; read < length; read += reader.read(body, read, length - read)) {
                // until the whole body is in
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(new String(body))));
        }
    }

    static String run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
