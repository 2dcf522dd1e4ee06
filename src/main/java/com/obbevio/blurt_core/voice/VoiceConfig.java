package com.obbevio.blurt_core.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * User settings for speech recognition, stored as {@code blurt_core.json} in the config directory.
 */
public final class VoiceConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String microphone = "";                  // "" = system default input

    public String language = "en";                  // default recognition language (bcp-47)
    /** False while {@link #language} was never picked by the player. */
    public boolean languageChosen = false;

    /** Base URL the whisper models are downloaded from. */
    public String modelBaseUrl = DEFAULT_MODEL_BASE;
    static final String DEFAULT_MODEL_BASE = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/";

    /** Which model whisper uses. */
    public String modelSize = "small";

    /** Preset for how loud speech has to be to get heard. */
    public String micSensitivity = "normal";

    /** Take the audio from Simple Voice Chat when it is available. */
    public boolean useSimpleVoiceChat = true;

    /** Run the recognizer on the GPU. */
    public boolean gpu = true;

    /** Double check a spoken sentence with a second, hint-less recognition. */
    public boolean doubleCheck = true;

    /** Show the recognized speech as a caption. */
    public boolean showTranscript = true;

    /** Log every heard sentence, with the reason when it is ignored. */
    public boolean logHeard = false;

    /** DEBUG: keep every sentence as a .wav and a .json in the recordings folder. */
    public boolean debugRecord = false;

    /**
     * transient keeps the path out of the saved JSON.
     */
    private transient Path file;          // where load() read this config from

    public static VoiceConfig load(Path configDir) {
        Path f = configDir.resolve("blurt_core.json");
        VoiceConfig c = null;
        if (Files.exists(f)) {
            try {
                // Gson gives null for an empty file, so defaults are used; missing keys keep the
                // field initializers.
                c = GSON.fromJson(Files.readString(f), VoiceConfig.class);
            } catch (IOException | JsonParseException e) {
                // A bad file falls back to defaults, and the save below overwrites it with them.
                VoiceLog.LOG.warn("Could not read {}, using defaults: {}", f, e.toString());
            }
        }
        if (c == null) {
            c = new VoiceConfig();
        }
        // A missing URL or an old alphacephei one goes back to the default source.
        if (c.modelBaseUrl == null || c.modelBaseUrl.contains("alphacephei")) {
            c.modelBaseUrl = DEFAULT_MODEL_BASE;
        }
        c.file = f;
        // Also rewrites the file with any newly added fields.
        c.save();   // create the file on first run + persist any migration
        return c;
    }

    public void save() {
        // Does nothing for a config not made by load().
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
        } catch (IOException e) {
            VoiceLog.LOG.warn("Could not save {}: {}", file, e.toString());
        }
    }
}
