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
        Path dir = ProgramRunner.workingDirectory();
        Process program = ProgramRunner.start(dir, "autodetect");
        assertTrue(program.waitFor(90, TimeUnit.SECONDS), "autodetect did not end");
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
