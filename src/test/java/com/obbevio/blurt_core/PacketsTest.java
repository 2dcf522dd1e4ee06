package com.obbevio.blurt_core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PacketsTest {
    @Test
    void testListenReadsBackWhatItsCodecWrote() {
        Packets.TestListen sent = new Packets.TestListen(true, "en", "jump, run");
        FriendlyByteBuf out = new FriendlyByteBuf();
        Packets.TestListen.TYPE.codec().encode(out, sent);
        byte[] bytes = out.toByteArray();
        // on, then language, then words
        assertArrayEquals(new byte[]{1, 2, 'e', 'n', 9, 'j'}, Arrays.copyOf(bytes, 6));
        assertEquals(sent, Packets.TestListen.TYPE.codec().decode(new FriendlyByteBuf(bytes)));
        assertEquals(BlurtCore.id("test_listen"), sent.type().id());
    }
}
