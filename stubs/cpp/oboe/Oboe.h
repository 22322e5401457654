/*
 * Stand-in for Oboe, the audio output library that the native player writes to; the registry does
 * not serve it and this machine has no audio device. Only the types and members the player calls.
 * The stream is a virtual output device at a fixed sample rate (OboeStandIn.cpp): once started it
 * calls the data callback from its own thread at the pace of real time and discards the audio,
 * except that it appends it (32-bit float, interleaved) to the file named by OBOE_STUB_OUTPUT.
 */
#ifndef OBOE_STAND_IN_H
#define OBOE_STAND_IN_H

#include <atomic>
#include <cstdint>
#include <cstdio>
#include <memory>
#include <thread>

namespace oboe {

enum class Result { OK, ErrorInvalidState, ErrorDisconnected };
enum class DataCallbackResult { Continue, Stop };
enum class AudioFormat { Float };
enum class PerformanceMode { LowLatency };

class AudioStream;

class AudioStreamDataCallback {
public:
    virtual ~AudioStreamDataCallback() = default;
    virtual DataCallbackResult onAudioReady(AudioStream *stream, void *audioData, int32_t numFrames) = 0;
};

class AudioStreamErrorCallback {
public:
    virtual ~AudioStreamErrorCallback() = default;
    virtual void onErrorAfterClose(AudioStream *stream, Result error) {}
};

class AudioStream {
public:
    static constexpr int32_t kSampleRate = 48000;
    static constexpr int32_t kFramesPerBurst = 480;

    AudioStream(int32_t channelCount, AudioStreamDataCallback *dataCallback);
    ~AudioStream();
    Result requestStart();
    Result stop();
    Result close();
    int32_t getChannelCount() const { return mChannelCount; }
    int32_t getSampleRate() const { return kSampleRate; }

private:
    void run();

    int32_t mChannelCount;
    AudioStreamDataCallback *mDataCallback;
    std::FILE *mOutput = nullptr;
    std::atomic<bool> mRunning{false};
    std::thread mThread;
};

class AudioStreamBuilder {
public:
    AudioStreamBuilder *setFormat(AudioFormat format) { return this; }
    AudioStreamBuilder *setChannelCount(int32_t channelCount) { mChannelCount = channelCount; return this; }
    AudioStreamBuilder *setPerformanceMode(PerformanceMode mode) { return this; }
    AudioStreamBuilder *setDataCallback(AudioStreamDataCallback *callback) { mDataCallback = callback; return this; }
    AudioStreamBuilder *setErrorCallback(AudioStreamErrorCallback *callback) { return this; }
    Result openStream(std::shared_ptr<AudioStream> &stream);

private:
    int32_t mChannelCount = 2;
    AudioStreamDataCallback *mDataCallback = nullptr;
};

} // namespace oboe

#endif
