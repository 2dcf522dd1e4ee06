package com.obbevio.blurt_core.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Microphone in, {@link Utterance}s out. Mods {@link #listen} to what the player says.
 *
 * <p>One microphone, one decoder. The latest listener picks the language; a listener's
 * {@link Mode} decides which sentences it receives.
 */
public final class Voice {
    /**
     * Hints past this count are dropped in listener registration order, so earlier listeners'
     * hints win.
     */
    static final int MAX_HINT = 30;               // hints passed to the decoder per sentence
    /**
     * At 32,000 bytes a second (see the 100 ms chunk in loudness), 8,000 bytes is 0.25 s.
     */
    private static final int MIN_BYTES = 8_000;   // under ~0.25 s of audio, to nobody
    /**
     * Counts sentences queued plus the one decoding; at 3 the next finished sentence is dropped
     * and counted as slow.
     */
    private static final int MAX_BACKLOG = 3;     // decoder cannot keep up: drop loudly

    /**
     * OPEN takes every sentence in its language; PUSH_TO_TALK only sentences during which the key
     * was down.
     */
    public enum Mode {
        PUSH_TO_TALK,
        OPEN
    }

    /** One registered receiver of sentences; closing it stops delivery. */
    public final class Listener implements AutoCloseable {
        final String owner;
        final String language;
        final List<String> hint;
        final Mode mode;
        final Consumer<Utterance> sink;

        private Listener(String owner, String language, List<String> hint, Mode mode, Consumer<Utterance> sink) {
            this.owner = owner;
            this.language = language;
            this.hint = hint;
            this.mode = mode;
            this.sink = sink;
        }

        public String owner() {
            return owner;
        }

        @Override
        public void close() {
            // Callbacks already queued for the game thread check membership, so nothing is
            // delivered after close.
            Voice.this.listeners.remove(this);
        }
    }

    /** Folded texts whisper tends to produce from silence or noise. */
    private static final Set<String> JUNK = Set.of("you", "thank you", "thanks for watching",
            "thank you for watching", "bye", "so", "the", "subtitles by the amara org community", "gracias",
            "gracias por ver el video", "subtitulos realizados por la comunidad de amara org", "herkese iyi gunler",
            "iyi seyirler", "izlediginiz icin tesekkurler", "abone olmayi unutmayin", "altyazi m k", "hosca kalin",
            "untertitel im auftrag des zdf", "untertitel im auftrag des zdf fur funk 2017",
            "untertitel der amara org community", "bis zum nachsten mal",
            "sous titres realises para la communaute d amara org", "sous titres realises par la communaute d amara org",
            "merci d avoir regarde", "sous titrage st 501", "legendas pela comunidade amara org",
            "obrigado por assistir", "sottotitoli creati dalla comunita amara org",
            "sottotitoli e revisione a cura di qtss", "grazie per la visione",
            "\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u0435 \u0441\u043b\u0435\u0434\u0443\u0435\u0442",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b \u0441\u0434\u0435\u043b\u0430\u043b samplenick",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b \u0441\u043e\u0437\u0434\u0430\u0432\u0430\u043b samplenick",
            "\u0441\u043f\u0430\u0441\u0438\u0431\u043e \u0437\u0430 \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
            "\u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440 \u0441\u0443\u0431\u0442\u0438\u0442\u0440\u043e\u0432 \u0430 \u043f\u0440\u0438\u043c\u0435\u0440\u043e\u0432\u0430 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043e\u0440 \u0430 \u043e\u0431\u0440\u0430\u0437\u0446\u043e\u0432\u0430",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b \u043f\u043e\u0434\u043e\u0433\u043d\u0430\u043b \u043f\u0440\u0438\u043c\u0435\u0440\u043e\u0432");

    /**
     * Set once by init; get() throws until then.
     */
    private static Voice instance;
    private final VoiceConfig config;
    private final Path configDir;

    public static Voice get() {
        if (instance == null) {
            throw new IllegalStateException("Blurt Core is not initialized");
        }
        return instance;
    }

    /**
     * The first call wins; later calls return the existing instance and ignore their arguments.
     */
    public static synchronized Voice init(Path configDir, VoiceConfig config) {
        if (instance == null) {
            instance = new Voice(configDir, config);
        }
        return instance;
    }

    private static final long SLOW_MS = 1500;        // a sentence this long is too much
    private static final int SLOW_IN_A_ROW = 3;      // this many in a row = too slow

    static final float CHECK_TEMPERATURE = 0.5F;
    static final double MAX_WORDS_PER_SECOND = 4.0;
    static final double MAX_HINT_LIST_RATE = 3.0;

    private volatile WhisperModel model;          // modelChanged swaps it
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> toGame = new ConcurrentLinkedQueue<>();
    /**
     * Single-thread executors: mic start/stop tasks run in submission order, and decodes run one
     * at a time in queue order. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService audio = daemon("blurt_core-audio");
    private final ExecutorService decoder = daemon("blurt_core-whisper");
    private final AtomicInteger backlog = new AtomicInteger();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Only read and written by tasks on the decoder thread.
     */
    private int slowSentences;                    // decodes in a row that were too slow
    private volatile boolean slowHint;
    private boolean slowHintShown;

    private volatile boolean pushToTalk;
    /**
     * Set if the key is down at any chunk of the current sentence; cleared when the sentence is
     * cut.
     */
    private volatile boolean pttInSentence;
    private boolean micWanted;
    private volatile boolean usingExternal;
    /**
     * Source of the last mic open; a change resets the gate's learned speech level.
     */
    private String speechSource;

    private final Object gateLock = new Object();
    /** Cuts the microphone stream into sentences; guarded by {@link #gateLock}. */
    private final UtteranceGate gate = new UtteranceGate(this::cut);

    private Voice(Path configDir, VoiceConfig config) {
        this.config = config;
        this.configDir = configDir;
        this.model = new WhisperModel(configDir, config.modelBaseUrl, WhisperModel.Size.of(config.modelSize), config.gpu);
        sensitivityChanged();
    }

    /** Apply the chosen Sensitivity preset to the live gate (also its first setup). */
    public void sensitivityChanged() {
        gate.sensitivity = UtteranceGate.Sensitivity.of(config.micSensitivity);
    }

    private static ExecutorService daemon(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public VoiceConfig config() {
        return config;
    }

    public WhisperModel model() {
        return model;
    }

    /**
     * Add a listener. Audio is routed to it iff its {@code language} matches the sentence AND
     * its {@code mode} takes the sentence.
     *
     * @param language recognition language tag
     * @param hint     possible words/phrases; may be empty
     * @param mode     {@link Mode} of this listener
     * @param sink     where {@link Utterance}s are delivered
     */
    public Listener listen(String owner, String language, Collection<String> hint, Mode mode,
                           Consumer<Utterance> sink) {
        // List.copyOf rejects a null hint or null entries and keeps later changes to the caller's
        // collection out.
        Listener l = new Listener(owner, language, List.copyOf(hint), mode, sink);
        listeners.add(l);
        model.prepare();   // warm up
        return l;
    }

    /** The microphone setting changed: close the mic so tick() reopens the new one. */
    public void microphoneChanged() {
        // With micWanted false, the next tick() that wants the mic opens the newly configured
        // device.
        if (micWanted) {
            micWanted = false;   // tick() re-opens the (possibly new) mic on the audio thread
            audio.execute(() -> {
                Microphone.stop();
                synchronized (gateLock) {
                    gate.flush();   // one sentence out of two devices is nobody's speech
                }
            });
        }
    }

    /**
     * Swap to the configured model size if it changed. The old model is freed on the decoder
     * thread (after any decode still running on it); the new one is warmed if anyone listens.
     */
    public void modelChanged() {
        WhisperModel old = model;
        WhisperModel fresh = new WhisperModel(configDir, config.modelBaseUrl, WhisperModel.Size.of(config.modelSize),
                config.gpu);
        // Only the size decides: a change to gpu or the base URL alone keeps the old model.
        if (fresh.size() == old.size()) {
            return;
        }
        model = fresh;
        // Queued behind any decode already submitted to the same single thread.
        decoder.execute(old::free);
        if (!listeners.isEmpty()) {
            fresh.prepare();
        }
    }

    /** A sentence took too long to recognize: one hint to the client, then stays quiet. */
    private void tooSlow() {
        // The hint is offered only for the SMALL model.
        if (model.size() == WhisperModel.Size.SMALL && !slowHintShown) {
            slowHint = true;
        }
    }

    /** Once per session: whether to suggest the standard model. */
    public boolean takeSlowHint() {
        // Clears the pending flag; once shown, tooSlow() cannot raise it again.
        if (slowHint && !slowHintShown) {
            slowHintShown = true;
            slowHint = false;
            VoiceLog.LOG.info("Speech recognition is too slow on this computer with the high quality model; suggesting standard");
            return true;
        }
        return false;
    }

    /** Client tick only: push-to-talk key state. */
    public void setPushToTalk(boolean down) {
        pushToTalk = down;
    }

    /** True while an OPEN listener is live and the mic is wanted. */
    public boolean openListening() {
        return micWanted && listeners.stream().anyMatch(l -> l.mode == Mode.OPEN);
    }

    /** @return {@code true} while the microphone is wanted open. */
    public boolean listening() {
        return micWanted;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /** Language of the latest listener, or the configured default. */
    private String language() {
        // The most recently added listener decides the language for every sentence. One snapshot,
        // so a listener closed on the game thread meanwhile cannot empty the list under the read.
        Listener[] all = listeners.toArray(new Listener[0]);
        return all.length == 0 ? config.language : all[all.length - 1].language;
    }

    /** Client tick only: drain game-thread callbacks, warm the model, keep the mic in sync. */
    public void tick() {
        Runnable r;
        // Drained before the early return below, so queued deliveries do not wait for a listener
        // to appear.
        while ((r = toGame.poll()) != null) {
            r.run();
        }
        if (listeners.isEmpty() && !micWanted) {
            return;   // nobody listens: mic closed, decoder idle
        }
        if (!listeners.isEmpty()) {
            model.prepare();
        }
        // usingExternal is written on the audio thread at open. Since want below is still true,
        // the same tick queues a reopen behind this stop.
        if (micWanted && usingExternal != ExternalAudio.use(config)) {
            micWanted = false;   // Voice Chat arrived/left; re-open on the right source
            audio.execute(() -> {
                Microphone.stop();
                synchronized (gateLock) {
                    gate.flush();   // a sentence cannot span two devices
                }
            });
        }
        // OPEN listens to every sentence; PUSH_TO_TALK only while the key is held.
        boolean want = model.ready() && listeners.stream()
                .anyMatch(l -> l.mode == Mode.OPEN || (l.mode == Mode.PUSH_TO_TALK && pushToTalk));
        if (want != micWanted) {
            micWanted = want;
            if (want) {
                audio.execute(() -> {
                    usingExternal = ExternalAudio.use(config);
                    String source = usingExternal ? "svc" : config.microphone;
                    if (!source.equals(speechSource)) {
                        synchronized (gateLock) {
                            gate.resetSpeechLevel();   // different mics read different levels
                        }
                        speechSource = source;
                    }
                    if (!Microphone.start(config.microphone, this::feed, usingExternal)) {
                        VoiceLog.LOG.warn("No microphone: nothing can be heard");
                    }
                });
            } else {
                audio.execute(() -> {
                    Microphone.stop();
                    synchronized (gateLock) {
                        gate.flush();   // end the sentence in progress
                    }
                });
            }
        }
    }

    public record Loudness(float db, float speechDb, boolean speaking, boolean calibrated) {
        /** How much above the speech level the mic hears right now, in dB. */
        public float overSpeech() {
            return Float.isNaN(speechDb) ? 0f : db - speechDb;
        }
    }

    /** The live mic level, the learned speech level, and whether that level is calibrated. */
    public Loudness loudness() {
        float speech = gate.speechDb;
        // Counts as calibrated only after 15 chunks have fed the speech level.
        return new Loudness(Microphone.db, speech, micWanted && gate.speaking && Microphone.isOpen(),
                !Float.isNaN(speech) && gate.speechChunks >= UtteranceGate.CALIBRATED);
    }

    /** Level of a finished sentence: mean of the chunks within 12 dB of the peak, and the peak. */
    static float[] loudness(byte[] pcm) {
        // 3200 bytes = 100 ms, so 32,000 bytes a second.
        int chunk = 3200;   // 100 ms
        List<Float> dbs = new ArrayList<>();
        float peak = Microphone.SILENT_DB;
        // A trailing part shorter than 3200 bytes is left out.
        for (int at = 0; at + chunk <= pcm.length; at += chunk) {
            byte[] part = Arrays.copyOfRange(pcm, at, at + chunk);
            float d = Microphone.db(part, chunk);
            dbs.add(d);
            peak = Math.max(peak, d);
        }
        // Under 100 ms: one reading of the whole buffer, returned as both mean and peak.
        if (dbs.isEmpty()) {
            float d = Microphone.db(pcm, pcm.length);
            return new float[]{d, d};
        }
        double sum = 0;
        int n = 0;
        for (float d : dbs) {
            // E.g. chunks -20, -25, -40 dB: peak -20, cutoff -32, mean of -20 and -25 is -22.5.
            if (d >= peak - 12) {
                sum += d;
                n++;
            }
        }
        // The peak chunk always passes, so n is at least 1 here.
        return new float[]{(float) (sum / Math.max(1, n)), peak};
    }

    /** Mic thread: while push-to-talk is held (or was held during the sentence) it counts. */
    void feed(byte[] pcm, Integer length) {
        synchronized (gateLock) {
            if (pushToTalk) {
                pttInSentence = true;
            }
            gate.feed(pcm, length);
        }
    }

    /** Mic thread, gate lock held: one sentence leaves to the decoder. */
    private void cut(byte[] pcm, boolean last) {
        if (!last) {
            return;   // only finished sentences are decoded
        }
        // The key being down right at the cut also counts.
        boolean ptt = pttInSentence || pushToTalk;
        // Cleared even when the sentence is dropped below, so the next sentence starts fresh.
        pttInSentence = false;
        if (pcm.length < MIN_BYTES) {
            return;
        }
        if (backlog.get() >= MAX_BACKLOG) {
            VoiceLog.LOG.warn("Speech recognition is falling behind; a sentence was skipped");
            tooSlow();
            return;
        }
        // Language and receivers are fixed at cut time; listeners added later do not get this
        // sentence.
        String lang = language();
        List<Listener> to = new ArrayList<>();
        Set<String> hint = new LinkedHashSet<>();
        for (Listener l : listeners) {
            // A push-to-talk sentence reaches OPEN listeners too; OPEN sentences without the key
            // reach only OPEN ones.
            if (l.language.equals(lang) && (l.mode == Mode.OPEN || ptt)) {
                to.add(l);
                hint.addAll(l.hint);   // suggestions only, all of them
            }
        }
        if (to.isEmpty()) {
            return;   // nobody wants this sentence: do not spend the CPU
        }
        // Keep only the first MAX_HINT hints for the decoder.
        List<String> prompt = hint.stream().limit(MAX_HINT).toList();
        // Incremented before submit and decremented in finally, so queued tasks count toward
        // MAX_BACKLOG.
        backlog.incrementAndGet();
        decoder.execute(() -> {
            try {
                long t0 = System.nanoTime();
                // model is read when the task runs, so after modelChanged queued sentences use the
                // new model.
                String raw = model.decode(pcm, lang, prompt);
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                // Slow adds one, fast takes one off (not below 0): slow, fast, slow, slow gives 1,
                // 0, 1, 2; three net slow decodes trigger tooSlow.
                slowSentences = ms > SLOW_MS ? slowSentences + 1 : Math.max(0, slowSentences - 1);
                if (slowSentences >= SLOW_IN_A_ROW) {
                    tooSlow();
                }
                // 32,000 bytes a second: 64,000 bytes is 2.0 s.
                double seconds = pcm.length / 32000.0;
                String text = collapse(raw);
                String reason = junk(text, prompt, lang, seconds);

                // The second decode is spent only on sentences that passed junk().
                if (reason == null && config.doubleCheck) {
                    String second = secondTry(pcm, lang, prompt);
                    if (!agree(text, second, Locale.forLanguageTag(lang), prompt)) {
                        reason = "unsure, the second try heard \"" + second + "\"";
                    }
                }
                if (config.logHeard) {
                    VoiceLog.LOG.info("Heard [{}] \"{}\" ({} s audio, {} ms){}",
                            lang, raw, String.format("%.1f", seconds),
                            ms, reason == null ? "" : " — ignored: " + reason);
                }
                // Ignored sentences are recorded too, with their reason.
                if (config.debugRecord) {
                    record(pcm, lang, prompt, text, reason);
                }
                if (reason != null) {
                    return;
                }
                float[] loud = loudness(pcm);
                Utterance u = new Utterance(text, lang, loud[0], loud[1]);
                // Every receiver gets the same Utterance object.
                for (Listener l : to) {
                    toGame.add(() -> {
                        if (listeners.contains(l)) {   // stopped meanwhile: do not deliver
                            l.sink.accept(u);
                        }
                    });
                }
            } catch (RuntimeException e) {
                VoiceLog.LOG.warn("Whisper failed on a sentence: {}", e.toString());
            } finally {
                backlog.decrementAndGet();
            }
        });
    }

    /** Re-decode without the hint, so a hint that steered the first decode cannot confirm
     *  itself. With no hint to drop, a warmer temperature gives a different opinion. */
    String secondTry(byte[] pcm, String lang, List<String> hint) {
        // The second reading uses no hint at all; temperature 0 when a hint was dropped.
        return collapse(model.decode(pcm, lang, List.of(), hint.isEmpty() ? CHECK_TEMPERATURE : 0f));
    }

    /** Two readings agree if their words mostly match, or if a hint is said in both. */
    static boolean agree(String a, String b, Locale locale, List<String> hint) {
        if (agree(a, b, locale)) {
            return true;
        }
        for (String h : hint) {
            // Both readings must contain the hint; one containing it is not enough.
            if (Match.said(h, a, locale) && Match.said(h, b, locale)) {
                return true;
            }
        }
        return false;
    }

    static boolean agree(String a, String b, Locale locale) {
        List<String> x = words(a, locale);
        List<String> y = words(b, locale);
        // Two empty readings agree; one empty and one not never do.
        if (x.isEmpty() || y.isEmpty()) {
            return x.isEmpty() && y.isEmpty();
        }
        List<String> small = x.size() <= y.size() ? x : y;
        List<String> big = small == x ? y : x;
        int same = 0;
        for (String w : small) {
            for (String v : big) {
                // Words under 4 characters must match exactly.
                if (w.equals(v) || (w.length() >= 4 && Match.similarity(w, v) >= 0.75)) {
                    same++;
                    break;
                }
            }
        }
        // E.g. 5 words against 3: need same * 2 >= 5, so all 3 shorter-reading words must match.
        return same * 2 >= big.size();   // matches for at least half of the longer reading
    }

    /** The folded words of a text. */
    private static List<String> words(String text, Locale locale) {
        String f = Match.fold(text, locale);
        // Guarded because "".split(" ") would give one empty word.
        return f.isEmpty() ? List.of() : List.of(f.split(" "));
    }

    /** What the mod keeps of a heard sentence: no bracketed noise, no recognizer loops.
     *
     * @return cleaned up text
     * */
    static String collapse(String text) {
        // Cut to 400 characters before the regex passes, to 200 after.
        String t = text.length() > 400 ? text.substring(0, 400) : text;

        // Sound descriptions in brackets or asterisks; music notes.
        t = t.replaceAll("\\([^)]*\\)|\\[[^\\]]*\\]|\\*[^*]*\\*|[♪♫]+", " ");
        t = t.replaceAll("\\s+", " ").trim();

        // Pass 1: clauses that say the same thing as an earlier one.
        String[] parts = t.split("(?<=[.?!,])\\s+");
        if (parts.length >= 2) {
            List<String> kept = new ArrayList<>();
            for (String part : parts) {
                String f = Match.fold(part, Locale.ROOT);
                // A clause at least 0.70 similar to any kept one is dropped; the earlier one
                // stays.
                boolean seen = kept.stream()
                        .anyMatch(k -> Match.similarity(Match.fold(k, Locale.ROOT), f) >= 0.70);
                // Clauses that fold to nothing, such as bare punctuation, are dropped.
                if (!seen && !f.isEmpty()) {
                    kept.add(part);
                }
            }
            // A kept text ending in a comma is closed with a period.
            t = String.join(" ", kept).replaceAll(",$", ".");
        }
        // Pass 2: a clause repeated back to back ("I'm sorry, I'm sorry, I'm sorry").
        t = t.replaceAll("(?iu)([^.?!,]{2,}?[.?!,]+)(\\s*\\1)+", "$1");
        // Pass 3: single words echoed right away ("no no no").
        t = t.replaceAll("(?iu)\\b(\\p{L}+)([\\s,.!?]+\\1\\b)+", "$1");
        return t.length() > 200 ? t.substring(0, 200) : t;
    }

    /**
     * What to drop without showing it: a known whisper hallucination, pure punctuation, or a rate no speech has.
     *
     * @return the reason, or {@code null} if the sentence is real speech
     */
    static String junk(String text, List<String> hint, String lang, double seconds) {
        Locale locale = Locale.forLanguageTag(lang);
        String t = Match.fold(text, locale);
        // Text with no letter at all, e.g. "...", counts as empty.
        if (t.isEmpty() || !t.matches(".*\\p{L}.*")) {
            return "empty";
        }
        // JUNK holds folded forms, so lookup is after folding; runs of z are snoring noise.
        if (JUNK.contains(t) || t.matches("(z+\\s*)+")) {
            return "noise";
        }
        // A sound description instead of speech.
        if (t.matches("((\\p{L}+ ){0,2}\\p{L}+ (running|playing|chirping|blowing|ringing|"
                + "barking|buzzing|beeping|humming|whirring|clicking|typing|crackling|"
                + "rumbling|dripping|howling|meowing))|music|applause|laughter|laughing|"
                + "silence|background noise|static|wind|rain|thunder|footsteps|coughing|"
                + "coughs|sighs|breathing|gasps|clapping")) {
            return "sound description";
        }
        // No one says this many words this fast.
        int words = t.split(" ").length;
        // Under 0.5 s is counted as 0.5 s: 4 words in 0.3 s give 8 words/s.
        double rate = words / Math.max(0.5, seconds);
        // E.g. 6 words in 1.2 s is 5 words/s, over 4: dropped. Three words or fewer pass at any
        // rate.
        if (words >= 4 && rate > MAX_WORDS_PER_SECOND) {
            return String.format(Locale.ROOT, "too fast to be real (%.1f words/s)", rate);
        }
        // The hint gets echoed back, spoken very fast.
        long fromHint = hint.stream().filter(w -> Match.said(w, text, locale)).count();
        // E.g. 3 hint phrases heard in a 5-word text at over 3 words/s: the hint read back, not
        // speech.
        if (fromHint >= 3 && words <= fromHint + 2 && rate > MAX_HINT_LIST_RATE) {
            return "repeats the hint list";
        }
        return null;
    }

    /** Debug: keep the sentence as a .wav plus a .json with what was heard. */
    private void record(byte[] pcm, String lang, List<String> prompt, String text, String reason) {
        try {
            Path dir = configDir.resolve("blurt_core").resolve("recordings");
            Files.createDirectories(dir);
            // Millisecond timestamp shared by the .wav and .json of one sentence.
            String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
            // Frame length is pcm.length / 2: two bytes per frame.
            try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm),
                    Microphone.FORMAT, pcm.length / 2)) {
                AudioSystem.write(in, AudioFileFormat.Type.WAVE, dir.resolve(name + ".wav").toFile());
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("language", lang);
            info.put("hint", prompt);
            info.put("text", text);
            info.put("ignored", reason);
            Files.writeString(dir.resolve(name + ".json"), GSON.toJson(info));
        } catch (IOException | RuntimeException e) {
            VoiceLog.LOG.warn("Could not save the recording: {}", e.toString());
        }
    }
}
