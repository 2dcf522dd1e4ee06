/*
 * Offers a fixed list of recognition languages, each with a code, a display name and a tested
 * flag. of looks a code up in list order, and locale turns the code into a Locale.
 */
package com.obbevio.blurt_core.voice;

import java.util.List;
import java.util.Locale;

/**
 * Languages offered for speech recognition; {@code tested} marks the ones checked by hand.
 */
public record VoiceLanguage(String code, String name, boolean tested) {

    /**
     * The first entry is what of falls back to, so reordering this list changes the default.
     */
    public static final List<VoiceLanguage> ALL = List.of(
            new VoiceLanguage("en", "English", true),
            new VoiceLanguage("es", "Español", true),
            new VoiceLanguage("tr", "Türkçe", false),
            new VoiceLanguage("de", "Deutsch", false),
            new VoiceLanguage("fr", "Français", false),
            new VoiceLanguage("pt", "Português", false),
            new VoiceLanguage("it", "Italiano", false),
            new VoiceLanguage("ru", "Русский", false));

    public static VoiceLanguage of(String code) {
        for (VoiceLanguage l : ALL) {
            // The match is exact and case-sensitive, so "EN" or "en-US" falls through to the first
            // entry.
            if (l.code.equals(code)) {
                return l;
            }
        }
        return ALL.get(0);   // English
    }

    public Locale locale() {
        return Locale.forLanguageTag(code);
    }
}
