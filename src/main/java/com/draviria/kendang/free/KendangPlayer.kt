/*
 * Wraps a JNI audio engine for kendang sounds, where each sound is an integer slot from 0 to 31.
 * loadWavAssets reads each WAV asset into a byte array and passes it to native code together with
 * its slot and a pan value. Triggering, gain and pan are native calls keyed by the same slot
 * index. The Kotlin side adds only thin wrappers for stream setup, start, teardown and unloading.
 * setVolume and the asset table both rely on the slot constants running contiguously from 0 to 31.
 */
package com.draviria.kendang.free

import android.content.res.AssetManager
import android.util.Log
import java.io.IOException

class KendangPlayer {
    // Ton-list
    companion object {
        val TAG = "KendangPlayer"
        val NUM_PLAY_CHANNELS = 2 //Stereo

        val DUT1 = 0
        val DUT2 = 1
        val DUT3 = 2
        val DUT4 = 3
        val KEMPRANG1 = 4
        val KEMPRANG2 = 5
        val KULANTER1 = 6
        val KULANTER2 = 7
        val KENTRUNG1 = 8
        val KENTRUNG2 = 9
        val SIMBAL = 10
        val KETIPUNG1 = 11
        val KETIPUNG2 = 12
        val KETIPUNG3 = 13
        val PONG = 14
        val PANG = 15
        val BAJIDOR1 = 16
        val BAJIDOR2 = 17
        val DANG_KET = 18
        val DANG_LOW_KET = 19
        val DANG_MED_KET = 20
        val DANG_HIGH_KET = 21
        val TABLA1_KET = 22
        val TABLA2_KET = 23
        val PEK1_KET = 24
        val KET_KET = 25
        val TAK_KET = 26
        val TANG_KET = 27
        val SIMBAL_KET = 28
        val KECREK1 = 29
        val KECREK2 = 30
        val SIMBAL_KECREK = 31

        /**
         * Every pan value is 0f, so all slots are registered with the same pan location. setPan
         * accepts a different value per slot later.
         */
        val PAN_DUT1 = 0f
        val PAN_DUT2 = 0f
        val PAN_DUT3 = 0f
        val PAN_DUT4 = 0f
        val PAN_KEMPRANG1 = 0f
        val PAN_KEMPRANG2 = 0f
        val PAN_KULANTER1 = 0f
        val PAN_KULANTER2 = 0f
        val PAN_KENTRUNG1 = 0f
        val PAN_KENTRUNG2 = 0f
        val PAN_SIMBAL = 0f
        val PAN_KETIPUNG1 = 0f
        val PAN_KETIPUNG2 = 0f
        val PAN_KETIPUNG3 = 0f
        val PAN_PONG = 0f
        val PAN_PANG = 0f
        val PAN_BAJIDOR1 = 0f
        val PAN_BAJIDOR2 = 0f
        val PAN_DANG_KET = 0f
        val PAN_DANG_LOW_KET = 0f
        val PAN_DANG_MED_KET = 0f
        val PAN_DANG_HIGH_KET = 0f
        val PAN_TABLA1_KET = 0f
        val PAN_TABLA2_KET = 0f
        val PAN_PEK1_KET = 0f
        val PAN_KET_KET = 0f
        val PAN_TAK_KET = 0f
        val PAN_TANG_KET = 0f
        val PAN_SIMBAL_KET = 0f
        val PAN_KECREK1 = 0f
        val PAN_KECREK2 = 0f
        val PAN_KECREK_SIMBAL = 0f
    }

    // Native methods
    private external fun setupAudioStreamNative(numChannels: Int)
    private external fun startAudioStreamNative()
    private external fun teardownAudioStreamNative()
    private external fun unloadWavAssetsNative()
    /**
     * Receives the whole WAV file as bytes rather than a path, along with the slot it fills and
     * that slot's pan value.
     */
    private external fun loadWavAssetNative(
        byteArray: ByteArray,
        kendangIndex: Int, panLocation: Float
    )

    //Main Public Call Back
    external fun trigger(kendangIndex: Int)
    /**
     * These playback and mixer controls are native and are addressed by the same slot index used
     * when loading.
     */
    external fun stopTrigger(kendangIndex: Int)
    external fun restartStream()
    val outputReset: Boolean external get
    external fun clearOutputReset()
    external fun setGain (kendangIndex: Int, gain: Float)
    external fun setPan(kendangIndex: Int, panLocation: Float)
    external fun getGain(kendangIndex: Int) : Float
    external fun getPan(kendangIndex: Int): Float

    // Funtions Main Control
    fun setupAudioStream() {
        // NUM_PLAY_CHANNELS is 2, so the stream is set up with two output channels.
        setupAudioStreamNative(NUM_PLAY_CHANNELS)
    }

    fun startAudioStream() {
        startAudioStreamNative()
    }

    fun teardownAudioStream() {
        teardownAudioStreamNative()
    }

    fun loadWavAssets(assetMgr: AssetManager) {
        // Loads all 32 slots in order. One file can feed several slots, as crash.wav does for
        // slots 10, 28 and 31 and kecrek.wav for 29 and 30. Each call reads the file again into
        // its own byte array. If a file is missing or unreadable, loadWavAsset logs the error and
        // loading continues with the next slot.
        loadWavAsset(assetMgr, "dut_kendang.wav", DUT1, PAN_DUT1)
        loadWavAsset(assetMgr, "dut_low.wav", DUT2, PAN_DUT2)
        loadWavAsset(assetMgr, "dut_med.wav", DUT3, PAN_DUT3)
        loadWavAsset(assetMgr, "dut_high.wav", DUT4, PAN_DUT4)
        loadWavAsset(assetMgr, "kemprang_1.wav", KEMPRANG1, PAN_KEMPRANG1)
        loadWavAsset(assetMgr, "kemprang_2.wav", KEMPRANG2, PAN_KEMPRANG2)
        loadWavAsset(assetMgr, "kulanter_1.wav", KULANTER1, PAN_KULANTER1)
        loadWavAsset(assetMgr, "kulanter_2.wav", KULANTER2, PAN_KULANTER2)
        loadWavAsset(assetMgr, "tung.wav", KENTRUNG1, PAN_KENTRUNG1)
        loadWavAsset(assetMgr, "ketipung_1.wav", KENTRUNG2, PAN_KENTRUNG2)
        loadWavAsset(assetMgr, "crash.wav", SIMBAL, PAN_SIMBAL)
        loadWavAsset(assetMgr, "ketipung1c.wav", KETIPUNG1, PAN_KETIPUNG1)
        loadWavAsset(assetMgr, "ketipung2c.wav", KETIPUNG2, PAN_KETIPUNG2)
        loadWavAsset(assetMgr, "ketipung3c.wav", KETIPUNG3, PAN_KETIPUNG3)
        loadWavAsset(assetMgr, "pong_1.wav", PONG, PAN_PONG)
        loadWavAsset(assetMgr, "pang_1.wav", PANG, PAN_PANG)
        loadWavAsset(assetMgr, "bajidor2.wav", BAJIDOR1, PAN_BAJIDOR1)
        loadWavAsset(assetMgr, "bajidor.wav", BAJIDOR2, PAN_BAJIDOR2)
        loadWavAsset(assetMgr, "dut.wav", DANG_KET, PAN_DANG_KET)
        loadWavAsset(assetMgr, "dut2_ketipung.wav", DANG_LOW_KET, PAN_DANG_LOW_KET)
        loadWavAsset(assetMgr, "dut3_ketipung.wav", DANG_MED_KET, PAN_DANG_MED_KET)
        loadWavAsset(assetMgr, "dut4_ketipung.wav", DANG_HIGH_KET, PAN_DANG_HIGH_KET)
        loadWavAsset(assetMgr, "tabla1.wav", TABLA1_KET, PAN_TABLA1_KET)
        loadWavAsset(assetMgr, "tabla2.wav", TABLA2_KET, PAN_TABLA2_KET)
        loadWavAsset(assetMgr, "pek.wav", PEK1_KET, PAN_PEK1_KET)
        loadWavAsset(assetMgr, "kett.wav", KET_KET, PAN_KET_KET)
        loadWavAsset(assetMgr, "takk.wav", TAK_KET, PAN_TAK_KET)
        loadWavAsset(assetMgr, "tangg.wav", TANG_KET, PAN_TANG_KET)
        loadWavAsset(assetMgr, "crash.wav", SIMBAL_KET, PAN_SIMBAL_KET)
        loadWavAsset(assetMgr, "kecrek.wav", KECREK1, PAN_KECREK1)
        loadWavAsset(assetMgr, "kecrek.wav", KECREK2, PAN_KECREK2)
        loadWavAsset(assetMgr, "crash.wav", SIMBAL_KECREK, PAN_KECREK_SIMBAL)
    }


    fun unloadWavAssets() {
        unloadWavAssetsNative()
    }

    // Other Functions
    private fun loadWavAsset(
        assetMgr: AssetManager,
        assetName: String,
        kendangIndex: Int, panLocation: Float
    ) {
        try {
            // openFd works only on uncompressed assets. A compressed WAV throws an IOException
            // here, and the load for that slot is skipped.
            val assetFd = assetMgr.openFd(assetName)
            val wavInputStream = assetFd.createInputStream()
            // The buffer is sized from the descriptor length, converted to Int, and filled with a
            // single read call.
            val wavBytes = ByteArray(assetFd.length.toInt())
            wavInputStream.read(wavBytes, 0, wavBytes.size)
            loadWavAssetNative(wavBytes, kendangIndex,panLocation)
            assetFd.close()
        } catch (ioe: IOException) {
            // Failures are only logged, so the caller cannot tell which slots loaded.
            Log.i(TAG, "IOException" + ioe)
        }
    }

    fun setVolume(level: Float) {
        // Applies the same gain level to every slot from 0 to 31, with one native call per slot.
        for (i in 0..31) {
            setGain(i, level)
        }
    }

    fun getLocalGain(kendangIndex: Int): Float {
        // Returns the native gain for a single slot unchanged.
        return getGain(kendangIndex)
    }

}
