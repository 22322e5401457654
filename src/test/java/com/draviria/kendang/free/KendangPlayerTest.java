/*
 * Tests the native KendangPlayer by loading the realkendangfree library and reading back the float
 * frames written to the file named by OBOE_STUB_OUTPUT. mark records where that file ends before
 * an action. peaks scans only the bytes appended since then and returns the largest absolute
 * sample per channel. Sound reaches the file some time after a call, so each test takes a mark,
 * acts, then waits with awaitSound or listen. WAV data is built in memory by wav and passed to the
 * private loadWavAssetNative by reflection.
 */
package com.draviria.kendang.free;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The native player's rules, heard through what the stand-in output device received. */
@RunWith(RobolectricTestRunner.class)
public class KendangPlayerTest {

    /**
     * Read once when the class loads; if the variable is unset, new File(null) throws a
     * NullPointerException and the whole class fails to initialise.
     */
    private static final File OUTPUT = new File(System.getenv("OBOE_STUB_OUTPUT"));
    private static final int FRAME_BYTES = 8; // stereo 32-bit float

    /** Where the output ends now, on a frame boundary. */
    static long mark() {
        // Integer division drops a partly written frame; for example, a length of 8195 bytes gives
        // 8192.
        return OUTPUT.length() / FRAME_BYTES * FRAME_BYTES;
    }

    /** The peak of the left and right channel since the mark. */
    static float[] peaks(long mark) throws Exception {
        float[] peaks = new float[2];
        try (RandomAccessFile file = new RandomAccessFile(OUTPUT, "r")) {
            // Reads from the given mark up to the current frame boundary, so only whole frames
            // written since the mark are scanned.
            byte[] bytes = new byte[(int) (mark() - mark)];
            file.seek(mark);
            file.readFully(bytes);
            ByteBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; samples.remaining() >= 4; i++) {
                // Samples alternate left and right, so an even index goes to channel 0 and an odd
                // one to channel 1; the loop stops once fewer than 4 bytes remain.
                peaks[i % 2] = Math.max(peaks[i % 2], Math.abs(samples.getFloat()));
            }
        }
        return peaks;
    }

    /** Waits until something sounds after the mark, and returns the peaks a moment later. */
    static float[] awaitSound(long mark) throws Exception {
        // Polls up to 40 times at 50 ms, about two seconds, for any non-zero peak. If nothing
        // comes, it still falls through and returns the silent peaks for the caller's assertion.
        for (int i = 0; i < 40; i++) {
            float[] peaks = peaks(mark);
            if (peaks[0] + peaks[1] > 0) {
                break;
            }
            Thread.sleep(50);
        }
        // The extra 100 ms lets the sound play on past its first frames before the final read.
        Thread.sleep(100);
        return peaks(mark);
    }

    /** The peaks of what sounds from a moment from now, skipping the burst already under way. */
    static float[] listen() throws Exception {
        // The sleep before taking the mark lets frames already in progress land first, so only the
        // following 200 ms are measured.
        Thread.sleep(50);
        long mark = mark();
        Thread.sleep(200);
        return peaks(mark);
    }

    /** A 16-bit PCM WAV of half a second at 48 kHz, each channel holding one constant value. */
    static byte[] wav(short... channelValues) {
        // 24000 frames at 48000 Hz is half a second; dataSize counts 2 bytes per sample per
        // channel, so 2 channels give 96000 bytes.
        int frames = 24000, channels = channelValues.length, dataSize = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the whole length less the 8-byte RIFF header: 44 + dataSize - 8 = 36 +
        // dataSize.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // The fmt chunk holds: chunk size 16, format 1 (PCM), channel count, sample rate 48000,
        // byte rate, block align of 2 bytes per channel, and 16 bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(48000).putInt(48000 * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < frames * channels; i++) {
            // Interleaved: i % channels cycles through the values, so every frame holds one value
            // per channel in the order given.
            wav.putShort(channelValues[i % channels]);
        }
        return wav.array();
    }

    private KendangPlayer player;

    private void load(byte[] bytes, int slot, float pan) {
        ReflectionHelpers.callInstanceMethod(player, "loadWavAssetNative", ClassParameter.from(byte[].class, bytes),
                ClassParameter.from(int.class, slot), ClassParameter.from(float.class, pan));
    }

    @Before
    public void startPlayer() {
        System.loadLibrary("realkendangfree");
        player = new KendangPlayer();
        player.setupAudioStream();
        // Setup order: open the stream, clear any slots left loaded, set full master volume, and
        // only then start the stream.
        player.unloadWavAssets();
        player.setVolume(1f);
        player.startAudioStream();
    }

    @After
    public void stopPlayer() {
        player.teardownAudioStream();
        player.unloadWavAssets();
    }

    @Test
    public void onlyWavBytesLoadAndStereoKeepsItsChannels() throws Exception {
        // Three inputs that must all be rejected: text that is not a WAV, the first 30 bytes of a
        // WAV (shorter than its 44-byte header), and an empty array. Triggering their slots must
        // leave the output silent.
        byte[] truncated = new byte[30];
        System.arraycopy(wav((short) 8192), 0, truncated, 0, truncated.length);
        load("not a wav at all".getBytes(), 0, 0f);
        load(truncated, 1, 0f);
        load(new byte[0], 2, 0f);
        player.trigger(0);
        player.trigger(1);
        player.trigger(2);
        float[] silence = listen();
        assertEquals(0f, silence[0] + silence[1], 0f);

        load(wav((short) 8192, (short) -16384), 3, 0f);
        long mark = mark();
        player.trigger(3);
        float[] peaks = awaitSound(mark);
        // 8192 / 32768 = 0.25 and |-16384| / 32768 = 0.5, so at pan 0 each stereo channel arrives
        // unchanged on its own side.
        assertEquals(0.25f, peaks[0], 1e-4);
        assertEquals(0.5f, peaks[1], 1e-4);
    }

    @Test
    public void gainAndPanShapeTheMix() throws Exception {
        load(wav((short) 8192), 0, -1f);
        player.setGain(0, 2f);
        assertEquals(-1f, player.getPan(0), 0f);
        assertEquals(2f, player.getLocalGain(0), 0f);
        long mark = mark();
        player.trigger(0);
        float[] peaks = awaitSound(mark);
        // The mono value 0.25 times gain 2 gives 0.5, and pan -1 sends all of it left and nothing
        // right.
        assertEquals(0.5f, peaks[0], 1e-4);
        assertEquals(0f, peaks[1], 0f);

        player.setPan(0, 0.5f);
        mark = mark();
        player.trigger(0);
        peaks = awaitSound(mark);
        // At pan 0.5 the right channel keeps the full 0.5, while the left drops to half of it,
        // 0.25.
        assertEquals(0.25f, peaks[0], 1e-4);
        assertEquals(0.5f, peaks[1], 1e-4);
    }

    @Test
    public void stopSilencesASlotAndUnloadEmptiesEverySlot() throws Exception {
        load(wav((short) 8192), 5, 0f);
        long mark = mark();
        player.trigger(5);
        awaitSound(mark);
        player.stopTrigger(5);
        // After stopTrigger, the next 200 ms of output must be silent on the left, even though the
        // half-second sample had not ended.
        assertEquals(0f, listen()[0], 0f);

        player.setGain(5, 0.5f);
        player.unloadWavAssets();
        // After unloading, slot 5 holds no sample, so triggering it must produce no sound.
        player.trigger(5);
        assertEquals(0f, listen()[0], 0f);
        assertEquals("gain holds without a sample", 0.5f, player.getGain(5), 0f);
    }
}
