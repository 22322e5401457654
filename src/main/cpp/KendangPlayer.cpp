/*
 * Native side of KendangPlayer (librealkendangfree): 32 sample slots, each holding one WAV sound
 * with its own gain and pan, mixed into an Oboe output stream. trigger plays a slot once from its
 * first frame; stopTrigger silences it. When the stream is disconnected the player opens a new one
 * and raises the output-reset flag for the Kotlin side.
 */
#include <jni.h>
#include <oboe/Oboe.h>

#include <algorithm>
#include <atomic>
#include <cstdint>
#include <cstring>
#include <memory>
#include <mutex>
#include <vector>

namespace {

constexpr int kNumSlots = 32;

struct Slot {
    std::vector<float> samples; // interleaved frames
    int channels = 1;
    size_t position = 0;        // next frame to play
    bool playing = false;
    float gain = 1.0f;
    float pan = 0.0f;           // -1 left, 0 centre, +1 right
};

uint16_t le16(const uint8_t *p) { return static_cast<uint16_t>(p[0] | (p[1] << 8)); }
uint32_t le32(const uint8_t *p) { return le16(p) | (static_cast<uint32_t>(le16(p + 2)) << 16); }

/** Reads a RIFF/WAVE file of 16-bit PCM, mono or stereo, into floats. False for anything else. */
bool parseWav(const uint8_t *data, size_t size, std::vector<float> &samples, int &channels) {
    if (size < 12 || std::memcmp(data, "RIFF", 4) != 0 || std::memcmp(data + 8, "WAVE", 4) != 0) {
        return false;
    }
    int format = 0, bits = 0;
    channels = 0;
    const uint8_t *pcm = nullptr;
    size_t pcmSize = 0;
    for (size_t pos = 12; pos + 8 <= size;) {
        size_t chunkSize = le32(data + pos + 4);
        const uint8_t *body = data + pos + 8;
        size_t available = std::min(chunkSize, size - pos - 8);
        if (std::memcmp(data + pos, "fmt ", 4) == 0 && available >= 16) {
            format = le16(body);
            channels = le16(body + 2);
            bits = le16(body + 14);
        } else if (std::memcmp(data + pos, "data", 4) == 0) {
            pcm = body;
            pcmSize = available;
        }
        pos += 8 + chunkSize + (chunkSize & 1);
    }
    if (format != 1 || bits != 16 || channels < 1 || channels > 2 || pcm == nullptr) {
        return false;
    }
    samples.resize(pcmSize / 2 / channels * channels);
    for (size_t i = 0; i < samples.size(); i++) {
        samples[i] = static_cast<int16_t>(le16(pcm + 2 * i)) / 32768.0f;
    }
    return true;
}

class Player : public oboe::AudioStreamDataCallback, public oboe::AudioStreamErrorCallback {
public:
    std::atomic<bool> outputReset{false};

    void setup(int numChannels) {
        std::lock_guard<std::mutex> lock(mStreamLock);
        mChannels = numChannels;
        open();
    }

    void start() {
        std::lock_guard<std::mutex> lock(mStreamLock);
        if (mStream) mStream->requestStart();
    }

    void teardown() {
        std::lock_guard<std::mutex> lock(mStreamLock);
        close();
    }

    void restart() {
        std::lock_guard<std::mutex> lock(mStreamLock);
        close();
        open();
        if (mStream) mStream->requestStart();
    }

    void load(const uint8_t *data, size_t size, int index, float pan) {
        std::vector<float> samples;
        int channels;
        if (!valid(index) || !parseWav(data, size, samples, channels)) return;
        std::lock_guard<std::mutex> lock(mSlotLock);
        Slot &slot = mSlots[index];
        slot.samples.swap(samples);
        slot.channels = channels;
        slot.playing = false;
        slot.pan = pan;
    }

    void unload() {
        std::lock_guard<std::mutex> lock(mSlotLock);
        for (Slot &slot : mSlots) {
            slot.samples.clear();
            slot.playing = false;
        }
    }

    void trigger(int index) {
        if (!valid(index)) return;
        std::lock_guard<std::mutex> lock(mSlotLock);
        mSlots[index].position = 0;
        mSlots[index].playing = !mSlots[index].samples.empty();
    }

    void stop(int index) {
        if (!valid(index)) return;
        std::lock_guard<std::mutex> lock(mSlotLock);
        mSlots[index].playing = false;
    }

    void setGain(int index, float gain) {
        if (!valid(index)) return;
        std::lock_guard<std::mutex> lock(mSlotLock);
        mSlots[index].gain = gain;
    }

    void setPan(int index, float pan) {
        if (!valid(index)) return;
        std::lock_guard<std::mutex> lock(mSlotLock);
        mSlots[index].pan = pan;
    }

    float gain(int index) {
        std::lock_guard<std::mutex> lock(mSlotLock);
        return valid(index) ? mSlots[index].gain : 0.0f;
    }

    float pan(int index) {
        std::lock_guard<std::mutex> lock(mSlotLock);
        return valid(index) ? mSlots[index].pan : 0.0f;
    }

    oboe::DataCallbackResult onAudioReady(oboe::AudioStream *stream, void *audioData, int32_t numFrames) override {
        auto *out = static_cast<float *>(audioData);
        const int outChannels = stream->getChannelCount();
        std::fill(out, out + numFrames * outChannels, 0.0f);
        std::lock_guard<std::mutex> lock(mSlotLock);
        for (Slot &slot : mSlots) {
            if (!slot.playing) continue;
            const float left = slot.gain * (slot.pan > 0 ? 1 - slot.pan : 1);
            const float right = slot.gain * (slot.pan < 0 ? 1 + slot.pan : 1);
            const size_t frames = slot.samples.size() / slot.channels;
            for (int32_t f = 0; f < numFrames && slot.position < frames; f++, slot.position++) {
                const float l = slot.samples[slot.position * slot.channels];
                const float r = slot.samples[slot.position * slot.channels + slot.channels - 1];
                if (outChannels >= 2) {
                    out[f * outChannels] += l * left;
                    out[f * outChannels + 1] += r * right;
                } else {
                    out[f] += (l * left + r * right) / 2;
                }
            }
            slot.playing = slot.position < frames;
        }
        for (int32_t i = 0; i < numFrames * outChannels; i++) {
            out[i] = std::clamp(out[i], -1.0f, 1.0f);
        }
        return oboe::DataCallbackResult::Continue;
    }

    void onErrorAfterClose(oboe::AudioStream *stream, oboe::Result error) override {
        if (error != oboe::Result::ErrorDisconnected) return;
        std::lock_guard<std::mutex> lock(mStreamLock);
        mStream.reset();
        open();
        if (mStream) mStream->requestStart();
        outputReset = true;
    }

private:
    static bool valid(int index) { return index >= 0 && index < kNumSlots; }

    void open() {
        oboe::AudioStreamBuilder builder;
        builder.setFormat(oboe::AudioFormat::Float)
                ->setChannelCount(mChannels)
                ->setPerformanceMode(oboe::PerformanceMode::LowLatency)
                ->setDataCallback(this)
                ->setErrorCallback(this);
        if (builder.openStream(mStream) != oboe::Result::OK) mStream.reset();
    }

    void close() {
        if (!mStream) return;
        mStream->stop();
        mStream->close();
        mStream.reset();
    }

    std::mutex mStreamLock;
    std::mutex mSlotLock;
    std::shared_ptr<oboe::AudioStream> mStream;
    int mChannels = 2;
    Slot mSlots[kNumSlots];
};

Player gPlayer;

} // namespace

#define PLAYER_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_draviria_kendang_free_KendangPlayer_##name

PLAYER_FN(void, setupAudioStreamNative)(JNIEnv *, jobject, jint numChannels) { gPlayer.setup(numChannels); }
PLAYER_FN(void, startAudioStreamNative)(JNIEnv *, jobject) { gPlayer.start(); }
PLAYER_FN(void, teardownAudioStreamNative)(JNIEnv *, jobject) { gPlayer.teardown(); }
PLAYER_FN(void, unloadWavAssetsNative)(JNIEnv *, jobject) { gPlayer.unload(); }

PLAYER_FN(void, loadWavAssetNative)(JNIEnv *env, jobject, jbyteArray bytes, jint index, jfloat pan) {
    jsize size = env->GetArrayLength(bytes);
    jbyte *data = env->GetByteArrayElements(bytes, nullptr);
    gPlayer.load(reinterpret_cast<const uint8_t *>(data), static_cast<size_t>(size), index, pan);
    env->ReleaseByteArrayElements(bytes, data, JNI_ABORT);
}

PLAYER_FN(void, trigger)(JNIEnv *, jobject, jint index) { gPlayer.trigger(index); }
PLAYER_FN(void, stopTrigger)(JNIEnv *, jobject, jint index) { gPlayer.stop(index); }
PLAYER_FN(void, restartStream)(JNIEnv *, jobject) { gPlayer.restart(); }
PLAYER_FN(jboolean, getOutputReset)(JNIEnv *, jobject) { return gPlayer.outputReset ? JNI_TRUE : JNI_FALSE; }
PLAYER_FN(void, clearOutputReset)(JNIEnv *, jobject) { gPlayer.outputReset = false; }
PLAYER_FN(void, setGain)(JNIEnv *, jobject, jint index, jfloat gain) { gPlayer.setGain(index, gain); }
PLAYER_FN(void, setPan)(JNIEnv *, jobject, jint index, jfloat pan) { gPlayer.setPan(index, pan); }
PLAYER_FN(jfloat, getGain)(JNIEnv *, jobject, jint index) { return gPlayer.gain(index); }
PLAYER_FN(jfloat, getPan)(JNIEnv *, jobject, jint index) { return gPlayer.pan(index); }
