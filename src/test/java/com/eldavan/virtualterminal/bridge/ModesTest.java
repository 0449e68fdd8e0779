/*
 * Runs the program's two one-shot modes as separate processes and checks what each leaves behind.
 * Autodetect is built and run through Maven in a fresh working directory, and the config.xml it
 * writes is read back. Config mode is started directly and watched through the X window tree, then
 * killed, since it keeps running.
 */
package com.eldavan.virtualterminal.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ModesTest {

    @Test
    void autodetectWritesConfigurationAndExits() throws Exception {
        // The README's command, in a fresh copy of the project
        Path dir = ProgramRunner.workingDirectory();
        // Maven needs the pom and the sources in the working directory; src is linked rather than
        // copied, so the build uses the current sources.
        Files.copy(Path.of("pom.xml"), dir.resolve("pom.xml"));
        Files.createSymbolicLink(dir.resolve("src"), Path.of("src").toAbsolutePath());
        Process program = new ProcessBuilder("mvn", "-q", "compile", "exec:java", "-Dexec.args=autodetect")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        // waitFor returns false once 300 seconds pass, so a hung autodetect fails here instead of
        // blocking the run.
        assertTrue(program.waitFor(300, TimeUnit.SECONDS), "autodetect did not end");
        assertEquals(0, program.exitValue());
        try (FileReader reader = new FileReader(dir.resolve("config.xml").toFile())) {
            BridgeConfiguration cfg = BridgeConfiguration.deserialize(reader);
            assertEquals(8055, cfg.getMerapiAmfPort());
            // The Ingenico RBA stand-in answers on USB, so autodetect finds it.
            assertEquals("ingenico rba", cfg.getDevices().iterator().next().getDeviceName());
        }
    }

    @Test
    void configShowsSettingsWindowWithSupportedDevices() throws Exception {
        Path dir = ProgramRunner.workingDirectory();
        Process program = ProgramRunner.start(dir, "config");
        try {
            String windows = "";
            // Polls up to 120 times at 500 ms, giving the window about a minute to appear.
            for (int i = 0; i < 120 && !windows.contains("\"VTBridge Settings\""); i++) {
                Thread.sleep(500);
                windows = ProgramRunner.run("xwininfo", "-root", "-tree");
            }
            assertTrue(windows.contains("\"VTBridge Settings\""), "no settings window");
            assertTrue(program.isAlive());
            assertTrue(Files.readString(dir.resolve("out.log")).contains("VTBridge"));
        } finally {
            program.destroyForcibly().waitFor();
        }
    }
}
