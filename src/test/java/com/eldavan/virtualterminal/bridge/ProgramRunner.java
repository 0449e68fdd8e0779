package com.eldavan.virtualterminal.bridge;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program as a user does, in its own JVM, in a fresh working directory holding the
 * files it reads (log4j.xml, Version.txt, res/). JavaFX goes on the module path, the rest on the
 * class path. The display is the one the test runs under (.ci/run starts Xvfb and trayer).
 */
class ProgramRunner {

    static Path workingDirectory() throws IOException {
        Path dir = Files.createTempDirectory("vtb");
        Path root = Paths.get("").toAbsolutePath();
        Files.copy(root.resolve("log4j.xml"), dir.resolve("log4j.xml"));
        Files.copy(root.resolve("Version.txt"), dir.resolve("Version.txt"));
        Files.createSymbolicLink(dir.resolve("res"), root.resolve("res"));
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

    static void awaitPort(int port, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(250);
            }
        }
        throw new AssertionError("Nothing listens on port " + port);
    }

    static String run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
