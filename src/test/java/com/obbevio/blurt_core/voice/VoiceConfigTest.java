/*
 * Loads VoiceConfig from a temporary folder and reads blurt_core.json directly to check it: a
 * missing file is written with defaults, saved fields load back, unparseable text is overwritten
 * with defaults, and a modelBaseUrl from an old source is reset while other fields stay.
 */
package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceConfigTest {
    @TempDir
    Path dir;

    @Test
    void createdWithDefaultsAndSavedChangesReadBack() throws IOException {
        VoiceConfig c = VoiceConfig.load(dir);
        // load alone writes the file, so it can be read before any save.
        assertTrue(Files.readString(dir.resolve("blurt_core.json")).contains("\"modelSize\": \"small\""));
        c.language = "de";
        c.doubleCheck = false;
        c.save();
        VoiceConfig again = VoiceConfig.load(dir);
        assertEquals("de", again.language);
        assertEquals(false, again.doubleCheck);
    }

    @Test
    void aBrokenFileIsReplacedByDefaults() throws IOException {
        Files.writeString(dir.resolve("blurt_core.json"), "{ not json");
        assertEquals("en", VoiceConfig.load(dir).language);
        assertTrue(Files.readString(dir.resolve("blurt_core.json")).contains("\"language\": \"en\""));
    }

    @Test
    void anOldModelSourceIsReset() throws IOException {
        Files.writeString(dir.resolve("blurt_core.json"),
                "{\"modelBaseUrl\": \"https://alphacephei.com/vosk/models/\", \"micSensitivity\": \"low\"}");
        VoiceConfig c = VoiceConfig.load(dir);
        // The old URL is dropped, yet micSensitivity from the same file is kept, so the reset
        // touches only the model source.
        assertEquals(VoiceConfig.DEFAULT_MODEL_BASE, c.modelBaseUrl);
        assertEquals("low", c.micSensitivity);
    }
}
