package com.obbevio.blurt_core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.blurt_core.voice.Microphone;
import com.obbevio.blurt_core.voice.Speech;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod booted by the stand-in game: the operator test command and the client tick. */
class HostTest {
    @AfterEach
    void stop() throws InterruptedException {
        Game.run("/blurt_core stop");
        Game.quiet();
    }

    @Test
    void listenFromTheOnlyPlayerStartsAListener() {
        List<String> out = Game.run("/blurt_core listen en  jump, ,run ");
        assertEquals(List.of("[chat] [Blurt Core] listening (en) for: [jump, run]", "[result] 1"), out);
        assertTrue(Game.voice().hasListeners());
    }

    @Test
    void withTwoPlayersListenNeedsTheGamemasterPermission() {
        assertEquals(List.of("[result] 0"), Game.run("join Alex", "/blurt_core listen en jump").subList(1, 2));
        assertFalse(Game.voice().hasListeners());
        List<String> out = Game.run("op Player", "/blurt_core listen en jump", "leave Alex");
        assertEquals("[chat] [Blurt Core] listening (en) for: [jump]", out.get(1));
        assertTrue(Game.voice().hasListeners());
    }

    @Test
    void consoleAndMissingArgumentsFail() {
        assertEquals(List.of("[error] A player is required to run this command here"),
                Game.run("console /blurt_core listen en jump"));
        assertTrue(Game.run("/blurt_core listen en").get(0).startsWith("[error] Unknown or incomplete command"));
    }

    @Test
    void listenHearsWhatIsSaidIntoTheMicrophone(@TempDir Path dir) throws Exception {
        Path wav = Speech.wav(dir.resolve("speech.wav"), 1.5);
        Game.voice().config().doubleCheck = false;
        Game.run("/blurt_core listen en zedada");
        for (int i = 0; i < 100 && !Microphone.isOpen(); i++) Game.run("wait 0.05");
        assertEquals(List.of(), Game.run("say " + wav));
        List<String> out = Game.waitFor(l -> l.contains("heard:"));
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[chat] \\[Blurt Core] heard: \".+\".*")), out.toString());
    }

    @Test
    void theHudShowsTheListeningLineRightAligned() throws InterruptedException {
        assertEquals(List.of(), Game.run("hud"));
        Game.run("/blurt_core listen en jump");
        for (int i = 0; i < 100 && !Game.voice().listening(); i++) Game.run("wait 0.05");
        String line = Game.run("hud").get(0);
        assertTrue(line.matches("\\[hud] \\d+,6 ● Listening \\|{5}"), line);
        int x = Integer.parseInt(line.substring(6, line.indexOf(',')));
        assertEquals(427 - 6, x + 6 * "● Listening |||||".length());
    }

    @Test
    void stopClosesTheTestListener() {
        Game.run("/blurt_core listen en jump");
        assertEquals(List.of("[chat] Blurt Core: stopped", "[result] 1"), Game.run("/blurt_core stop"));
        assertFalse(Game.voice().hasListeners());
    }

    @Test
    void voiceLanguageFollowsTheGameUntilChosen() {
        var config = Game.voice().config();
        config.languageChosen = false;
        Game.run("lang de_de", "tick");
        assertEquals("de", config.language);
        Game.run("lang xx_yy", "tick");
        assertEquals("en", config.language);
        config.languageChosen = true;
        Game.run("lang de_de", "tick", "lang en_us");
        assertEquals("en", config.language);
    }
}
