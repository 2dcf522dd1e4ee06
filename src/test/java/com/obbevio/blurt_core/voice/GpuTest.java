package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GpuTest {
    @Test
    void theGlueShipsAndNoGpuIsOfferedOffWindows() throws IOException {
        try (InputStream glue = Gpu.class.getResourceAsStream("/blurt_core/gpu/whisper-jni.dll")) {
            assertNotNull(glue);
            byte[] head = glue.readNBytes(2);
            assertEquals("MZ", new String(head));
        }
        assertEquals(Gpu.State.UNAVAILABLE, Gpu.state(Path.of("unused"), true));
    }
}
