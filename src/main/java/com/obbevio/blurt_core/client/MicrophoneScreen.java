/*
 * Settings screen for voice input. init rebuilds every widget from current state: a paged device
 * list with the system default first, a pager and Done row, then buttons that cycle language,
 * model quality and sensitivity, an optional voice-chat source switch and an optional GPU row. It
 * finishes by starting a test capture for the level meter. Each button writes the shared
 * VoiceConfig, saves it, notifies Voice where needed and calls rebuildWidgets, which runs init
 * again. tick refreshes the GPU label, extractRenderState draws the title, hint and meter, and
 * removed stops the capture.
 */
package com.obbevio.blurt_core.client;

import com.obbevio.blurt_core.platform.Platform;
import com.obbevio.blurt_core.voice.ExternalAudio;
import com.obbevio.blurt_core.voice.Gpu;
import com.obbevio.blurt_core.voice.Microphone;
import com.obbevio.blurt_core.voice.Voice;
import com.obbevio.blurt_core.voice.VoiceConfig;
import com.obbevio.blurt_core.voice.VoiceLanguage;
import com.obbevio.blurt_core.voice.WhisperModel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Settings screen: microphone choice with a live level meter, language, model quality,
 *  sensitivity and the GPU acceleration switch. */
public class MicrophoneScreen extends Screen {
    /** Most device rows shown on one page. */
    private static final int MAX_PER_PAGE = 6;

    /**
     * Recomputed in every init; rendering reuses it to place the level meter under the list.
     */
    private int perPage = MAX_PER_PAGE;

    /**
     * The y coordinate of the first device row. init computes it and render draws the title and
     * meter relative to it.
     */
    private int top;
    private final Screen previous;
    private final List<String> devices = new ArrayList<>();
    /**
     * The selected device, where "" is the system default. It is compared with list entries to
     * mark the current row.
     */
    private String chosen;
    /**
     * Kept across rebuilds and clamped in init, so paging survives a button click.
     */
    private int page;
    /**
     * True while this screen owns a running Microphone capture that it must stop before switching
     * source or closing.
     */
    private boolean testing;
    /**
     * Set only after a start attempt returns false; it drives the failure text under the list.
     */
    private boolean testFailed;
    private Button gpuButton; // held so its label live-updates (download progress, restart)

    public MicrophoneScreen(Screen previous) {
        super(Component.translatable("blurt_core.mic.title"));
        this.previous = previous;
        this.chosen = Voice.get().config().microphone;
    }

    @Override
    protected void init() {
        // init runs again on every rebuild, so the list must be cleared first or entries would
        // pile up.
        devices.clear();
        devices.add(""); // "" = the system default device
        devices.addAll(Microphone.devices());

        // The GPU row shows only where acceleration is available.
        boolean gpuRow = Gpu.available();

        // Page size adapts to the window height.
        int rows = gpuRow ? 88 : 66; // height of the button rows below the list
        // Worked example: height 240 with the GPU row gives (240 - 34 - 30 - 88 - 4) / 22 = 84 /
        // 22 = 3 rows, then the result is clamped to the range 2 to 6.
        perPage = Math.max(2, Math.min(MAX_PER_PAGE, (height - 34 - 30 - rows - 4) / 22));
        // A short list must not strand devices off-screen behind the pager: with N devices,
        // a page holds at most N rows, however much room is left.
        perPage = Math.min(perPage, Math.max(2, devices.size()));
        // The total height of the list, meter and button rows is centred, shifted down 12 and kept
        // at 34 or more so the title drawn 30 above still fits. With 3 rows: 66 + 30 + 88 - 2 =
        // 182, and (240 - 182) / 2 + 12 = 41.
        int block = perPage * 22 + 30 + rows - 2;
        top = Math.max(34, (height - block) / 2 + 12);

        // Ceiling division: for example, 7 devices at 3 per page gives 3 pages.
        int pages = Math.max(1, (devices.size() + perPage - 1) / perPage);
        // If the device list shrank since the last build, this pulls the page back to the last one
        // that exists.
        page = Math.min(page, pages - 1);
        int x = width / 2 - 150;
        int y = top;
        for (int i = 0; i < perPage; i++) {
            // The last page may be partly filled, so the loop stops at the end of the list.
            int idx = page * perPage + i;
            if (idx >= devices.size()) {
                break;
            }
            String d = devices.get(idx);
            // Each button's lambda captures its own device string.
            addRenderableWidget(Button
                    .builder(label(d), b -> pick(d))
                    .bounds(x, y + i * 22, 300, 20)
                    .build());
        }
        // The meter is drawn in the 30-pixel gap between the last list slot and this row.
        int by = y + perPage * 22 + 30; // below the level meter
        if (pages > 1) {
            Button prev = Button
                    .builder(Component.literal("<"), b -> {
                        page--;
                        rebuildWidgets();
                    })
                    .bounds(x, by, 40, 20)
                    .build();
            // The pager buttons are disabled at the ends, which keeps page within 0 to pages - 1.
            prev.active = page > 0;
            addRenderableWidget(prev);
            Button next = Button
                    .builder(Component.literal(">"), b -> {
                        page++;
                        rebuildWidgets();
                    })
                    .bounds(x + 260, by, 40, 20)
                    .build();
            next.active = page < pages - 1;
            addRenderableWidget(next);
        }
        addRenderableWidget(
                Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x + 75, by, 150, 20)
                .build()
        );
        // Language
        VoiceLanguage lang = VoiceLanguage.of(Voice.get().config().language);
        addRenderableWidget(Button
                .builder(Component.translatable("blurt_core.mic.language",
                        lang.name() + (lang.tested() ? "" : " (beta)")), b -> {
                    List<VoiceLanguage> all = VoiceLanguage.ALL;
                    VoiceConfig c = Voice.get().config();
                    // Steps to the next language and wraps from the last one back to the first.
                    c.language = all.get((all.indexOf(VoiceLanguage.of(c.language)) + 1) % all.size()).code();
                    // Choosing a language by hand stops it from following the game's language.
                    c.languageChosen = true; // stop following the game language
                    c.save();
                    rebuildWidgets();
                })
                .bounds(x, by + 22, 148, 20)
                .build());

        // Model quality: cycles base → small → turbo (turbo only while the GPU is active).
        // The label shows the tier's download size.
        WhisperModel.Size size = WhisperModel.Size.of(Voice.get().config().modelSize);
        String qualityKey = switch (size) {
            case TURBO -> "blurt_core.mic.quality_best";
            case SMALL -> "blurt_core.mic.quality_high";
            default -> "blurt_core.mic.quality_standard";
        };
        addRenderableWidget(Button
                .builder(Component.translatable(qualityKey, size.megabytes), b -> {
                    VoiceConfig c = Voice.get().config();
                    // BASE goes to SMALL. SMALL goes to TURBO only while the GPU is active, and
                    // back to BASE otherwise, so without a GPU the button alternates between two
                    // tiers. Anything else, TURBO included, goes back to BASE.
                    c.modelSize = switch (size) {
                        case BASE -> WhisperModel.Size.SMALL.id;
                        case SMALL -> (Gpu.active()
                                ? WhisperModel.Size.TURBO
                                : WhisperModel.Size.BASE).id;
                        default -> WhisperModel.Size.BASE.id;
                    };
                    c.save();
                    // Voice is told only after the config is saved.
                    Voice.get().modelChanged();
                    rebuildWidgets();
                })
                .bounds(x + 152, by + 22, 148, 20)
                .build());

        // Sensitivity cycles high → normal → low.
        String sens = Voice.get().config().micSensitivity;
        addRenderableWidget(Button
                .builder(
                        Component.translatable("blurt_core.mic.sensitivity",
                                Component.translatable("blurt_core.mic.sensitivity." + sens)),
                        b -> {
                            VoiceConfig c = Voice.get().config();
                            // Any unrecognised stored value restarts the cycle at "high".
                            c.micSensitivity = switch (c.micSensitivity) {
                                case "high" -> "normal";
                                case "normal" -> "low";
                                default -> "high";
                            };
                            c.save();
                            Voice.get().sensitivityChanged();
                            rebuildWidgets();
                        })
                .bounds(x, by + 44, ExternalAudio.installed ? 148 : 300, 20)
                .build());
        // Simple Voice Chat source switch, shown only when it is installed.
        if (ExternalAudio.installed) {
            VoiceConfig vc = Voice.get().config();
            addRenderableWidget(Button
                    .builder(
                            Component.translatable(vc.useSimpleVoiceChat
                                    ? "blurt_core.mic.svc_on" : "blurt_core.mic.svc_off"),
                            b -> {
                                VoiceConfig c = Voice.get().config();
                                c.useSimpleVoiceChat = !c.useSimpleVoiceChat;
                                c.save();
                                // Stop the running test; the rebuild restarts it on the new source.
                                if (testing) {
                                    Microphone.stop();
                                    testing = false;
                                }
                                rebuildWidgets();
                            })
                    .bounds(x + 152, by + 44, 148, 20)
                    .build());
        }

        // Cleared on each build so that tick never updates a button from an earlier build when the
        // GPU row is gone.
        gpuButton = null;
        if (gpuRow) {
            gpuButton = Button
                    .builder(gpuLabel(), b -> clickGpu())
                    .bounds(x, by + 66, 300, 20)
                    .build();
            addRenderableWidget(gpuButton);
        }

        // Every build ends here. Handlers that change the source stop the capture first, so the
        // new build starts it on the new device or source.
        startTest();
    }

    // — GPU row: one switch that earns its availability (download required) ——————

    private static Path configDir() {
        return Platform.I.configDir();
    }

    private static Component gpuLabel() {
        VoiceConfig c = Voice.get().config();
        // In the RESTART state the label reads "off" if the GPU is already active or disabled in
        // the config, and shows the restart prompt otherwise.
        return switch (Gpu.state(configDir(), c.gpu)) {
            case ACTIVE -> Component.translatable("blurt_core.mic.gpu_on");
            case OFF -> Component.translatable("blurt_core.mic.gpu_off");
            case DOWNLOADING -> Component.translatable("blurt_core.mic.gpu_downloading", Gpu.percent());
            case RESTART -> Component.translatable(Gpu.active() || !c.gpu
                    ? "blurt_core.mic.gpu_off" : "blurt_core.mic.gpu_restart");
            case FAILED_TO_START -> Component.translatable("blurt_core.mic.gpu_failed");
            case DOWNLOAD_FAILED -> Component.translatable("blurt_core.mic.gpu_retry", Gpu.DOWNLOAD_MB);
            default -> Component.translatable("blurt_core.mic.gpu_get", Gpu.DOWNLOAD_MB);
        };
    }

    private void clickGpu() {
        VoiceConfig c = Voice.get().config();
        // ACTIVE and RESTART turn the GPU off, and OFF turns it on. NOT_INSTALLED and
        // DOWNLOAD_FAILED turn it on and start a download.
        switch (Gpu.state(configDir(), c.gpu)) {
            case ACTIVE, RESTART -> {
                c.gpu = false;
                c.save();
            }
            case OFF -> {
                c.gpu = true;
                c.save();
            }
            case NOT_INSTALLED, DOWNLOAD_FAILED -> {
                c.gpu = true; // remember the choice before downloading
                c.save();
                Minecraft mc = Minecraft.getInstance();
                // The completion callback is moved to the client thread through mc.execute. It
                // rebuilds whichever MicrophoneScreen is open at that moment, which may not be
                // this one.
                Gpu.download(configDir(), () -> mc.execute(() -> {
                    Voice.get().modelChanged();
                    Screen screen = ClientCompat.currentScreen(mc);
                    if (screen instanceof MicrophoneScreen mic) {
                        mic.rebuildWidgets();
                    }
                }));
            }
            default -> { /* state moves; the per-tick label poll shows it */ }
        }
        // The rebuild makes the label reflect the new state right away.
        rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // gpuButton is null when the GPU row is hidden.
        if (gpuButton != null) {
            gpuButton.setMessage(gpuLabel());
        }
    }

    private Component label(String device) {
        String name = device.isEmpty()
                ? I18n.get("blurt_core.mic.default")
                : device;
        // Names longer than 40 characters become 39 characters plus an ellipsis, 40 in total.
        if (name.length() > 40) {
            name = name.substring(0, 39) + "…";
        }
        // The chosen device is wrapped in guillemets.
        return Component.literal(device.equals(chosen) ? "» " + name + " «" : name);
    }

    private void pick(String device) {
        chosen = device;
        VoiceConfig c = Voice.get().config();
        c.microphone = device;
        c.save();

        // The old capture is stopped so that the rebuild's startTest opens the newly picked
        // device.
        if (testing) {
            Microphone.stop();
            testing = false;
        }
        Voice.get().microphoneChanged();
        rebuildWidgets();
    }

    private void startTest() {
        // Does nothing while a capture is already running or the voice pipeline is listening. In
        // that case render reads the pipeline's level instead. The callback discards the samples;
        // only Microphone.level feeds the meter.
        if (!testing && !Voice.get().listening()) {
            // Feed the level meter from the same source the voice pipeline would use.
            testing = Microphone.start(chosen, (pcm, n) -> {
            }, ExternalAudio.use(Voice.get().config()));
            // A failed start leaves testing false, so the next rebuild tries again.
            testFailed = !testing;
        }
    }

    @Override
    public void removed() {
        // Stops the capture so it does not outlive the screen.
        if (testing) {
            Microphone.stop();
            testing = false;
        }
        super.removed();
    }

    // not a pause menu
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Returns to the screen it was opened from. */
    @Override
    public void onClose() {
        ClientCompat.openScreen(minecraft, previous);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int x = cx - 150;
        int y = top;
        ClientCompat.centered(g, font, title.getString(), cx, y - 30, 0xFFFFC94A);
        ClientCompat.centered(g, font, I18n.get("blurt_core.mic.hint"), cx, y - 16, 0xFF9A9AAA);

        // Live level meter
        int my = y + perPage * 22 + 6;
        boolean live = testing || Voice.get().listening();
        // The failure text shows only when neither the test nor the pipeline is capturing.
        String status = testFailed && !live
                ? I18n.get("blurt_core.mic.failed")
                : I18n.get("blurt_core.mic.speak");
        ClientCompat.text(g, font, status, x, my, testFailed && !live ? 0xFFFF5A5A : 0xFFB8B8C8);
        // Warn when the microphone delivers only silence.
        if (live && Microphone.deadSilent) {
            ClientCompat.centered(g, font,
                    I18n.get(Microphone.mac()
                            ? "blurt_core.hud.silent_mac" : "blurt_core.hud.silent"),
                    cx, my + 14, 0xFFFF5A5A);
        }
        int bx = x + 130;
        ClientCompat.fill(g, bx, my + 1, x + 300, my + 8, 0xFF2C2E3E);
        float level = live ? Microphone.level : 0f;
        // The bar spans 170 pixels, and level is scaled by 2.5 and capped at full. For example,
        // 0.2 fills 85 pixels, and any level above 0.4 fills the whole bar. The bar switches
        // colour once level exceeds 0.04.
        int w = (int) ((x + 300 - bx) * Math.min(1f, level * 2.5f));
        ClientCompat.fill(g, bx, my + 1, bx + w, my + 8, level > 0.04f ? 0xFF5BE37D : 0xFF6A6A7A);
    }
}
