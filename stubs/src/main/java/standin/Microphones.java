package standin;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the player's microphones (a device): six Java Sound capture devices, 16 kHz 16-bit
 * mono little-endian, paced in real time. Idle they hear low room noise, the dead one only zeros;
 * {@link #say} plays audio into every open line of a live device.
 */
public final class Microphones extends MixerProvider {
    static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final List<Device> DEVICES = List.of(new Device("Stand-in microphone 1", false),
            new Device("Stand-in microphone 2", false), new Device("Stand-in microphone 3", false),
            new Device("Stand-in microphone 4", false), new Device("Stand-in microphone 5", false),
            new Device("Stand-in dead microphone", true));
    private static final Set<Capture> OPEN = new CopyOnWriteArraySet<>();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return DEVICES.stream().map(d -> d.info).toArray(Mixer.Info[]::new);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return DEVICES.stream().filter(d -> d.info == info || info == null).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Not a stand-in microphone: " + info));
    }

    /** Queues 16 kHz samples into the open lines; false when no live line is open. */
    public static boolean say(short[] samples) {
        boolean heard = false;
        for (Capture c : OPEN) {
            if (!c.device.dead) {
                c.play(samples);
                heard = true;
            }
        }
        return heard;
    }

    private static final class DeviceInfo extends Mixer.Info {
        DeviceInfo(String name) {
            super(name, "stand-in", "A stand-in capture device", "1.0");
        }
    }

    /** One capture device. */
    private static final class Device implements Mixer {
        final DeviceInfo info;
        final boolean dead;

        Device(String name, boolean dead) {
            this.info = new DeviceInfo(name);
            this.dead = dead;
        }

        @Override public Mixer.Info getMixerInfo() { return info; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[]{LINE}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info i) { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info i) { return isLineSupported(i) ? getTargetLineInfo() : new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info i) { return i.matches(LINE); }

        @Override
        public Line getLine(Line.Info i) {
            if (!isLineSupported(i)) throw new IllegalArgumentException("Not supported: " + i);
            return new Capture(this);
        }

        @Override public int getMaxLines(Line.Info i) { return isLineSupported(i) ? javax.sound.sampled.AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return OPEN.stream().filter(c -> c.device == this).toArray(Line[]::new); }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no sync"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing the device do nothing and isOpen stays true, unlike a Java Sound
         * mixer, which tracks whether it is open.
         */
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** One open capture line: noise or zeros, with queued speech, at 16,000 samples a second. */
    private static final class Capture implements TargetDataLine {
        final Device device;
        private final ArrayDeque<Short> queued = new ArrayDeque<>();
        private final Random noise = new Random();
        private volatile boolean open;
        private volatile boolean running;
        private long startNanos;
        private long position;

        Capture(Device device) {
            this.device = device;
        }

        synchronized void play(short[] samples) {
            for (short s : samples) queued.add(s);
        }

        private synchronized short next() {
            if (device.dead) return 0;
            Short s = queued.poll();
            return s != null ? s : (short) Math.round(noise.nextGaussian() * 30);
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // An odd length is rounded down to whole frames here, whereas Java Sound's
            // TargetDataLine.read throws IllegalArgumentException for a length that is not a whole
            // number of frames.
            len -= len % 2;
            int samples = len / 2;
            long due = startNanos + (position + samples) * 1_000_000_000L / 16000;
            while (open && System.nanoTime() < due) {
                try {
                    Thread.sleep(Math.max(1, Math.min(20, (due - System.nanoTime()) / 1_000_000)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            if (!open) return 0;
            for (int i = 0; i < samples; i++) {
                short s = next();
                b[off + 2 * i] = (byte) s;
                b[off + 2 * i + 1] = (byte) (s >> 8);
            }
            position += samples;
            return len;
        }

        /**
         * The requested buffer size is ignored; getBufferSize always reports 32000 bytes.
         */
        @Override public void open(AudioFormat format, int bufferSize) { open(format); }

        @Override
        public void open(AudioFormat format) {
            if (!format.matches(FORMAT)) throw new IllegalArgumentException("Unsupported format " + format);
            open();
        }

        @Override
        public void open() {
            open = true;
            OPEN.add(this);
        }

        @Override
        public void close() {
            open = false;
            running = false;
            OPEN.remove(this);
        }

        @Override
        public synchronized void start() {
            running = true;
            startNanos = System.nanoTime();
            position = 0;
        }

        @Override public void stop() { running = false; }
        @Override public void drain() { }
        @Override public synchronized void flush() { queued.clear(); }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return FORMAT; }
        @Override public int getBufferSize() { return 32000; }
        /**
         * Always 0, unlike a real capture line, which reports how many captured bytes can be read
         * without blocking.
         */
        @Override public int available() { return 0; }
        @Override public int getFramePosition() { return (int) position; }
        @Override public long getLongFramePosition() { return position; }
        @Override public long getMicrosecondPosition() { return position * 1000 / 16; }
        @Override public float getLevel() { return javax.sound.sampled.AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events reach them as they would
         * from a Java Sound line.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
