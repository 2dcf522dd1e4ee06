package com.obbevio.blurt_core;

import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The mod's packets, with the shared type/codec boilerplate in one place. */
public final class Packets {
    private Packets() {}

    static <T extends ModPacket> ModPacketType<T> type(
            String name, BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        // The id is namespaced, e.g. "blurt_core:test_listen".
        return new ModPacketType<>(new CustomPacketPayload.Type<>(BlurtCore.id(name)),
                StreamCodec.of(writer::accept, reader::apply));
    }

    /** Operator test harness: starts or stops listening for a chosen word set and reports what
     *  was heard. Sent by {@code /blurt_core listen} and {@code /blurt_core stop}. */
    public record TestListen(boolean on, String language, String words) implements ModPacket {
        public static final ModPacketType<TestListen> TYPE = Packets.type("test_listen",
                (b, p) -> p.write(b), TestListen::read);

        /**
         * The field order must match read(): on, language, words. Reordering either side garbles
         * every packet.
         */
        public void write(FriendlyByteBuf b) {
            b.writeBoolean(on);
            // writeUtf and readUtf without a size use FriendlyByteBuf's default maximum string
            // length.
            b.writeUtf(language);
            b.writeUtf(words);
        }

        static TestListen read(FriendlyByteBuf b) {
            return new TestListen(b.readBoolean(), b.readUtf(), b.readUtf());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            // Returns the shared TYPE instance, so it matches the type that was registered.
            return TYPE.type();
        }
    }
}
