/*
 * start creates a worker thread, and there prepare makes both encoders and the muxer. After that a
 * drain task pulls encoded output from both encoders every 10 ms, while recordCallback posts PCM
 * to the same thread. The muxer starts only once both encoders have reported an output format;
 * samples that come earlier are copied to a pending list and written when it starts. quit makes
 * the worker signal end of stream, drain for up to 100 rounds, stop and release everything, then
 * report onStop. setCallback must come before start, because the worker calls the callback without
 * a null check.
 */
package com.priterex.replaykit.screenrecoder;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the virtual display through an H.264 encoder's input surface and the PCM handed to
 * recordCallback (16-bit) through an AAC encoder, and muxes both into one mp4. All codec work
 * runs on one worker thread.
 */
public class ScreenRecorder {

    public interface Callback {
        void onStop(Throwable error);

        void onStart();

        void onRecording(long presentationTimeUs);
    }

    /**
     * A 10 ms wait for a free audio input buffer before draining output and trying again.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int DRAIN_INTERVAL_MS = 10;
    /**
     * Limits the end-of-stream wait to 100 rounds of a 10 ms sleep plus draining time, about a
     * second.
     */
    private static final int MAX_DRAINS_AT_END = 100;

    private final VideoEncodeConfig mVideoConfig;
    private final AudioEncodeConfig mAudioConfig;
    private final VirtualDisplay mVirtualDisplay;
    private final String mDstPath;
    private Callback mCallback;

    private Handler mHandler;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private Surface mSurface;
    private MediaMuxer mMuxer;
    /**
     * -1 until this encoder's output format arrives and its track is added to the muxer.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted;
    private boolean mQuit;
    /**
     * Encoded samples that came before the muxer had both tracks.
     */
    private final List<Object[]> mPendingSamples = new ArrayList<>();
    /**
     * Start of the audio on the nanoTime clock, in microseconds. It is set by the first PCM
     * buffer, and -1 means none has come yet.
     */
    private long mAudioStartUs = -1;
    /**
     * Frames queued so far. Audio timestamps are worked out from this count, not from when the PCM
     * arrived.
     */
    private long mAudioFrames;

    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, VirtualDisplay display, String dstPath) {
        mVideoConfig = video;
        mAudioConfig = audio;
        mVirtualDisplay = display;
        mDstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        HandlerThread worker = new HandlerThread("ScreenRecorder");
        worker.start();
        mHandler = new Handler(worker.getLooper());
        mHandler.post(() -> {
            try {
                // If prepare fails, release frees whatever was created and ends the worker, and
                // only onStop is sent, with the error.
                prepare();
            } catch (Exception e) {
                release();
                mCallback.onStop(e);
                return;
            }
            mCallback.onStart();
            // Draining starts only after prepare, so the encoders are never polled before they
            // have started.
            mHandler.post(mDrain);
        });
    }

    /**
     * Ends the streams, writes what the encoders still hold and closes the file; the callback's
     * onStop follows. The display stops drawing into the encoder at once, before its owner can
     * release it.
     */
    public void quit() {
        mVirtualDisplay.setSurface(null);
        // quit needs start to have run, since it posts to the worker's handler.
        mHandler.post(() -> {
            // A second quit posts a second task, but only the first does the work.
            if (mQuit) {
                return;
            }
            mQuit = true;
            // Stops the periodic drain, so from here finish is the only code using the encoders.
            mHandler.removeCallbacks(mDrain);
            Throwable error = null;
            try {
                finish();
            } catch (Exception e) {
                error = e;
            } finally {
                release();
            }
            mCallback.onStop(error);
        });
    }

    /**
     * Takes the app's PCM audio while recording.
     */
    public void recordCallback(byte[] pcm) {
        // PCM that arrives before start has no worker to go to and is dropped.
        if (mHandler == null) {
            return;
        }
        mHandler.post(() -> {
            // Once quit has run, or while there is no audio encoder, the buffer is discarded.
            if (mQuit || mAudioEncoder == null) {
                return;
            }
            queueAudio(pcm, false);
        });
    }

    private final Runnable mDrain = new Runnable() {
        @Override
        public void run() {
            drain(mVideoEncoder, false);
            drain(mAudioEncoder, true);
            // Reschedules itself, so it runs every 10 ms plus drain time until quit removes it.
            mHandler.postDelayed(this, DRAIN_INTERVAL_MS);
        }
    };

    private void prepare() throws IOException {
        mVideoEncoder = MediaCodec.createByCodecName(mVideoConfig.codecName);
        mVideoEncoder.configure(mVideoConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec needs the input surface made after configure and before start.
        mSurface = mVideoEncoder.createInputSurface();
        mVideoEncoder.start();
        mVirtualDisplay.setSurface(mSurface);

        mAudioEncoder = MediaCodec.createByCodecName(mAudioConfig.codecName);
        mAudioEncoder.configure(mAudioConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioEncoder.start();

        // The muxer is created but not started; tracks are added as the formats arrive in drain.
        mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    private void queueAudio(byte[] pcm, boolean endOfStream) {
        // 16-bit samples take 2 bytes per channel in each frame, for example 4 bytes for stereo.
        int bytesPerFrame = 2 * mAudioConfig.channelCount;
        if (mAudioStartUs < 0) {
            // Video frames carry System.nanoTime() stamps; audio starts on the same clock.
            mAudioStartUs = System.nanoTime() / 1000;
        }
        int offset = 0;
        do {
            // When no input buffer frees up within the timeout, output is drained to make room.
            // continue then goes to the loop condition and retries from the same offset.
            int index = mAudioEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(mAudioEncoder, true);
                continue;
            }
            ByteBuffer input = mAudioEncoder.getInputBuffer(index);
            input.clear();
            // A PCM array larger than one input buffer is split over several buffers. A
            // zero-length array queues an empty buffer, which in finish carries the end flag.
            int size = Math.min(pcm.length - offset, input.remaining());
            input.put(pcm, offset, size);
            offset += size;
            // The timestamp counts only frames queued before this chunk. For example, at 44100 Hz
            // after 44100 frames it is the start plus 1000000 µs.
            long ptsUs = mAudioStartUs + mAudioFrames * 1000000L / mAudioConfig.sampleRate;
            mAudioFrames += size / bytesPerFrame;
            // Only the chunk that reaches the end of the array gets the end-of-stream flag, and
            // only when endOfStream is set.
            mAudioEncoder.queueInputBuffer(index, 0, size, ptsUs,
                    endOfStream && offset == pcm.length ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } while (offset < pcm.length);
    }

    /**
     * Moves what the encoder has ready into the muxer.
     *
     * @return true once the encoder gave its end of stream
     */
    private boolean drain(MediaCodec encoder, boolean audio) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A timeout of 0 means this never blocks; it returns as soon as nothing is ready.
            int index = encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format comes before the encoder's first data. The muxer needs both
                // encoders' formats before it can start.
                addTrack(audio, encoder.getOutputFormat());
            } else if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config already went to the muxer with the output format.
                    info.size = 0;
                }
                if (info.size > 0) {
                    // Zero-size buffers, including an emptied codec config, are released without
                    // being written.
                    writeSample(audio, encoder.getOutputBuffer(index), info);
                }
                // Every output buffer is handed back to the codec, written or not; otherwise the
                // encoder runs out of output buffers.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    private void addTrack(boolean audio, MediaFormat format) {
        if (audio) {
            mAudioTrack = mMuxer.addTrack(format);
        } else {
            mVideoTrack = mMuxer.addTrack(format);
        }
        // MediaMuxer takes tracks only before start, so it starts when the second track is added.
        if (mVideoTrack >= 0 && mAudioTrack >= 0) {
            startMuxer();
        }
    }

    private void startMuxer() {
        mMuxer.start();
        mMuxerStarted = true;
        // Pending samples are written in the order they were drained, with video and audio mixed
        // as they came.
        for (Object[] sample : mPendingSamples) {
            writeSample((Boolean) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        mPendingSamples.clear();
    }

    private void writeSample(boolean audio, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!mMuxerStarted) {
            // The codec reuses its buffer once it is released, so the sample is copied out, and
            // the copy's info uses offset 0 to match.
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            data.position(info.offset).limit(info.offset + info.size);
            copy.put(data).flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            mPendingSamples.add(new Object[]{audio, copy, copyInfo});
            return;
        }
        mMuxer.writeSampleData(audio ? mAudioTrack : mVideoTrack, data, info);
        if (!audio) {
            // Only video samples report progress, each with its presentation time.
            mCallback.onRecording(info.presentationTimeUs);
        }
    }

    private void finish() throws InterruptedException {
        // Video ends through the input surface. Audio ends with an empty buffer that carries the
        // end flag.
        mVideoEncoder.signalEndOfInputStream();
        queueAudio(new byte[0], true);
        boolean videoEnded = false, audioEnded = false;
        // Stops early once both encoders have given end of stream; otherwise it stops after the
        // last round with whatever has been written.
        for (int i = 0; i < MAX_DRAINS_AT_END && !(videoEnded && audioEnded); i++) {
            videoEnded |= drain(mVideoEncoder, false);
            audioEnded |= drain(mAudioEncoder, true);
            Thread.sleep(DRAIN_INTERVAL_MS);
        }
        // A stream that never produced a format (no audio handed in, say) is left out.
        if (!mMuxerStarted) {
            // If neither encoder produced a format, the muxer has no tracks to start; the
            // exception reaches onStop as its error.
            if (mVideoTrack < 0 && mAudioTrack < 0) {
                throw new IllegalStateException("nothing was recorded");
            }
            startMuxer();
        }
        // stop completes the mp4 so that the file can be read.
        mMuxer.stop();
    }

    private void release() {
        // The display is detached here too, for the failed-start path where quit never ran.
        mVirtualDisplay.setSurface(null);
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
        }
        if (mSurface != null) {
            mSurface.release();
        }
        if (mMuxer != null) {
            mMuxer.release();
        }
        // quitSafely lets tasks that are already due run, then ends the worker thread.
        mHandler.getLooper().quitSafely();
    }
}
