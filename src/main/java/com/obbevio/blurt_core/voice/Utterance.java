package com.obbevio.blurt_core.voice;

/**
 * One finished piece of speech as the recognizer heard it.
 *
 * @param db mean level of the gated speech, dBFS
 * @param peakDb loudest moment in the same (0 = full scale, -90 = silence)
 */
public record Utterance(String text, String language, float db, float peakDb) {

    /** For callers that have no level to report. */
    public Utterance(String text, String language) {
        // Both levels are 0, which on this scale reads as full scale, not silence.
        this(text, language, 0f, 0f);
    }
}
