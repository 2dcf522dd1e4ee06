package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer written, then read from the start. */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteBuffer in;

    public FriendlyByteBuf() {
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        this.in = ByteBuffer.wrap(bytes);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    /**
     * Reads on until a byte without the high bit, with no five-byte limit like the game's.
     */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** Length-prefixed UTF-8. */
    public FriendlyByteBuf writeUtf(String s) {
        if (s.length() > MAX_STRING) throw new IllegalArgumentException("String too big");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    /**
     * No length limit is checked on reading, where the game rejects strings too long.
     */
    public String readUtf() {
        byte[] bytes = new byte[readVarInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
