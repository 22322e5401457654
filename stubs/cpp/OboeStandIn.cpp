/*
 * Stand-in for Oboe's output stream (see oboe/Oboe.h): a virtual device that pulls audio from the
 * data callback in bursts at the pace of real time and appends it to $OBOE_STUB_OUTPUT when set.
 */
#include "oboe/Oboe.h"

#include <chrono>
#include <cstdlib>
#include <vector>

namespace oboe {

AudioStream::AudioStream(int32_t channelCount, AudioStreamDataCallback *dataCallback)
        : mChannelCount(channelCount), mDataCallback(dataCallback) {
    const char *path = std::getenv("OBOE_STUB_OUTPUT");
    if (path != nullptr && *path != '\0') {
        mOutput = std::fopen(path, "ab");
    }
}

AudioStream::~AudioStream() {
    close();
}

Result AudioStream::requestStart() {
    if (mRunning.exchange(true)) {
        return Result::ErrorInvalidState;
    }
    mThread = std::thread(&AudioStream::run, this);
    return Result::OK;
}

Result AudioStream::stop() {
    mRunning = false;
    if (mThread.joinable()) {
        mThread.join();
    }
    return Result::OK;
}

Result AudioStream::close() {
    stop();
    if (mOutput != nullptr) {
        std::fclose(mOutput);
        mOutput = nullptr;
    }
    return Result::OK;
}

void AudioStream::run() {
    std::vector<float> buffer(kFramesPerBurst * mChannelCount);
    const auto burst = std::chrono::microseconds(1000000LL * kFramesPerBurst / kSampleRate);
    auto due = std::chrono::steady_clock::now();
    while (mRunning) {
        DataCallbackResult result = mDataCallback->onAudioReady(this, buffer.data(), kFramesPerBurst);
        if (mOutput != nullptr) {
            std::fwrite(buffer.data(), sizeof(float), buffer.size(), mOutput);
            std::fflush(mOutput);
        }
        if (result == DataCallbackResult::Stop) {
            break;
        }
        due += burst;
        std::this_thread::sleep_until(due);
    }
}

Result AudioStreamBuilder::openStream(std::shared_ptr<AudioStream> &stream) {
    stream = std::make_shared<AudioStream>(mChannelCount, mDataCallback);
    return Result::OK;
}

} // namespace oboe
