package com.obbevio.blurt_core.voice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared logger of the voice package. */
final class VoiceLog {
    /**
     * Every voice class logs under the one "blurt_core" name.
     */
    static final Logger LOG = LoggerFactory.getLogger("blurt_core");

    private VoiceLog() {
    }
}
