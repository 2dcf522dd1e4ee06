package com.obbevio.blurt_core.voice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Splits a live microphone stream into utterances. A pre-roll of quiet chunks is kept, so the
 * first syllable is not clipped.
 *
 * <p>Voice activity is an ambient-adaptive gate, not an absolute threshold: it learns the
 * room's background level and opens only for sound clearly above it (see {@link Sensitivity}).
 *
 * <p>Partial sends are cumulative: the whole utterance from the start, emitted every
 * {@link #PARTIAL_EVERY} chunks, with the final one marked complete.
 */
final class UtteranceGate {

    /** Callback receiving an utterance's PCM. The final one is marked {@code complete}. */
    interface Sink {
        void utterance(byte[] pcm, boolean complete);
    }

    /** Leading chunks kept so we don't clip the start of a word. */
    private static final int PRE_ROLL = 3;
    /** Trailing silent chunks that end an utterance. */
    private static final int SILENCE_END = 5;
    /** Force-close at this many chunks (~6 s at 100 ms/chunk) to bound memory. */
    private static final int MAX_CHUNKS = 60;
    /** Emit a cumulative partial every this many chunks while speaking. */
    private static final int PARTIAL_EVERY = 10;
    /** A chunk below this level always counts as silent. */
    private static final float MIN_QUIET = 0.015f;

    /**
     * How much sound counts as speech instead of room noise. The background level is tracked
     * from the chunks that are <b>not</b> speech, so the gate rides with the room and keeps
     * working after it gets quieter or louder.
     */
    enum Sensitivity {
        /** Cuts the least background: takes the quietest speech, lets some room noise through. */
        HIGH(3f, 0.025f, 2),
        /** Between the two. */
        NORMAL(4.5f, 0.045f, 2),
        /** Cuts the most background: demands clearly louder speech. */
        LOW(6.5f, 0.08f, 3);

        /** Speech must be at least this many times the background level. */
        final float ratio;
        /** And never below this, so a dead-silent room does not make a breath count as speech. */
        final float minSpeak;
        /** Speech chunks needed before the utterance is worth emitting. */
        final int minVoiced;

        Sensitivity(float ratio, float minSpeak, int minVoiced) {
            this.ratio = ratio;
            this.minSpeak = minSpeak;
            this.minVoiced = minVoiced;
        }

        static Sensitivity of(String id) {
            for (Sensitivity s : values()) if (s.name().equalsIgnoreCase(id)) return s;
            return NORMAL;
        }
    }

    // Can be set from another thread than the one feeding the gate.
    volatile Sensitivity sensitivity = Sensitivity.NORMAL;
    private int voiced;

    /** Typical speech level for this input, in dBFS. {@code NaN} until something has been heard. */
    volatile float speechDb = Float.NaN;
    /** Speech levels accumulated into {@link #speechDb} since it was last reset. */
    volatile int speechChunks;
    /**
     * How many chunks are averaged before {@link #speechDb} is trusted. After that the average
     * only nudges toward each chunk (see {@link #learnSpeechLevel}).
     */
    static final int CALIBRATED = 15;

    /** Whether the last chunk was loud enough to count as speech. */
    volatile boolean speaking;

    private final Sink sink;
    private final Deque<byte[]> preRoll = new ArrayDeque<>();
    private ByteArrayOutputStream utterance;
    private int chunks;
    private int silent;
    /** Slowly-tracking room noise floor; bigger = the environment is louder. */
    private float floor = 0.01f;

    UtteranceGate(Sink sink) {
        this.sink = sink;
    }

    /** Feed one PCM chunk from the capture loop. Emits on pauses and at utterance boundaries. */
    void feed(byte[] pcm, int length) {
        float level = Microphone.rms(pcm, length);
        // Copied, because the capture loop refills pcm on the next read.
        byte[] copy = Arrays.copyOf(pcm, length);

        Sensitivity sens = sensitivity;
        // level is the meter scale (RMS / 3000). With NORMAL and a floor of 0.01, speech needs
        // more than max(0.045, 0.045) = 0.045; with a floor of 0.02 it needs 0.09.
        boolean loud = level > Math.max(sens.minSpeak, floor * sens.ratio);
        speaking = loud;
        // Every loud chunk feeds the speech level, including the one that opens an utterance.
        if (loud) learnSpeechLevel(Microphone.db(pcm, length));

        if (utterance == null) {
            if (!loud) {
                // Not speaking: let the floor follow a quiet environment, keep a rolling pre-roll.
                floor = floor * 0.95f + level * 0.05f;
                preRoll.addLast(copy);
                // Keeps the last three quiet chunks, 300 ms.
                if (preRoll.size() > PRE_ROLL) preRoll.removeFirst();
                return;
            }
            utterance = new ByteArrayOutputStream();
            for (byte[] b : preRoll) utterance.writeBytes(b);
            preRoll.clear();
            chunks = 0;
            silent = 0;
            voiced = 0;
        }

        utterance.writeBytes(copy);
        chunks++;
        if (loud) voiced++;
        // The silence threshold sits below the speech threshold. With a floor of 0.01 it is 0.018,
        // against 0.045 for speech, and a chunk in between resets the silent count.
        silent = level < Math.max(MIN_QUIET, floor * 1.8f) ? silent + 1 : 0;

        // Ends after 5 silent chunks (500 ms) or 60 chunks. Pre-roll chunks do not count toward
        // the 60.
        if (silent >= SILENCE_END || chunks >= MAX_CHUNKS) {
            // With too few voiced chunks nothing final is sent, even if partials already went out.
            if (voiced >= sens.minVoiced)
                sink.utterance(utterance.toByteArray(), true); // cumulative incl. trailing pause
            utterance = null;
            return;
        }
        // Partials come at chunks 10, 20 … 50. At 60 the utterance closes first.
        if (chunks % PARTIAL_EVERY == 0) {
            sink.utterance(utterance.toByteArray(), false); // cumulative partial of the whole utterance
        }
    }

    /** Fold a speech chunk's level into {@link #speechDb}. The first {@link #CALIBRATED} chunks
     * are averaged; after that each chunk moves the level a slow, clamped fraction of the way. */
    private void learnSpeechLevel(float db) {
        int n = speechChunks + 1;
        float cur = speechDb;
        // Once calibrated, a chunk more than 4 dB from the average is ignored.
        if (speechChunks >= CALIBRATED && Math.abs(db - cur) > 4f) return;

        if (Float.isNaN(cur)) cur = db;
        else if (n <= CALIBRATED) cur += (db - cur) / n;
        else cur += Math.max(-6f, Math.min(3f, db - cur)) * 0.03f;
        speechDb = cur;
        speechChunks = n;
    }

    /** Measure the speech level again from scratch. */
    void resetSpeechLevel() {
        speechDb = Float.NaN;
        speechChunks = 0;
        speaking = false;
    }

    /** Flush any in-progress utterance at the end of a capture session. */
    void flush() {
        // chunks leaves out the pre-roll, so more than three chunks must have followed the start.
        if (utterance != null && chunks > PRE_ROLL && voiced >= sensitivity.minVoiced)
            sink.utterance(utterance.toByteArray(), true);
        utterance = null;
        preRoll.clear();
        speaking = false;
    }
}
