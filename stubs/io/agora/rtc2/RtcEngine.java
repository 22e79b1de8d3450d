// Stand-in for the Agora RTC SDK (io.agora.rtc2): the RTC engine and the microphone, a service and a
// device that can't be had here. There is no channel and nothing is sent anywhere: after joinChannel
// a background thread hands the registered IAudioFrameObserver's onRecordAudioFrame a frame of 1280
// samples of 16 kHz mono PCM16 (2560 bytes, little-endian, buffer at position 0) every 80 ms, read
// from the WAV file named by the system property agora.stub.wav (16 kHz mono PCM16; silence after
// its end, or when no file is named). muteLocalAudioStream(true) and disableAudio() hold the
// microphone, registerAudioFrameObserver(null) stops the delivery, destroy() stops the microphone.
package io.agora.rtc2;

import android.util.Log;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RtcEngine {
    /** System property: path of the WAV file (16 kHz, mono, PCM16) the microphone plays. */
    public static final String WAV_FILE_PROPERTY = "agora.stub.wav";

    private static final String TAG = "RtcEngine";
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_FRAME = 1280;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int FRAME_BYTES = SAMPLES_PER_FRAME * BYTES_PER_SAMPLE;
    private static final long FRAME_MS = SAMPLES_PER_FRAME * 1000L / SAMPLE_RATE;
    /** Reported through onError when the WAV file can't be used; the microphone then sends silence. */
    private static final int ERR_AUDIO_FILE = 1;

    /** There is one microphone, so there is one engine at a time. */
    private static RtcEngine engine;

    private final IRtcEngineEventHandler eventHandler;
    private IAudioFrameObserver observer;
    private boolean muted;
    private boolean audioDisabled;
    private String channelId;
    private ScheduledExecutorService microphone;
    private InputStream wav;
    private long wavBytesLeft;

    private RtcEngine(RtcEngineConfig config) {
        eventHandler = config.mEventHandler;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) {
        if (engine == null) {
            engine = new RtcEngine(config);
        }
        return engine;
    }

    public static synchronized void destroy() {
        if (engine != null) {
            engine.stopMicrophone();
            engine = null;
        }
    }

    public int setRecordingAudioFrameParameters(int sampleRate, int channels, int mode, int samplesPerCall) {
        return 0;
    }

    public int setMixedAudioFrameParameters(int sampleRate, int channels, int samplesPerCall) {
        return 0;
    }

    public int setPlaybackAudioFrameParameters(int sampleRate, int channels, int mode, int samplesPerCall) {
        return 0;
    }

    public synchronized int registerAudioFrameObserver(IAudioFrameObserver observer) {
        this.observer = observer;
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        this.muted = muted;
        return 0;
    }

    public synchronized int disableAudio() {
        audioDisabled = true;
        return 0;
    }

    public synchronized int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        stopMicrophone();
        this.channelId = channelId;
        openWav();
        final ScheduledExecutorService started = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "agora-stand-in-microphone");
            thread.setDaemon(true);
            return thread;
        });
        microphone = started;
        started.scheduleAtFixedRate(() -> deliverFrame(started), FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    private synchronized void deliverFrame(ScheduledExecutorService source) {
        if (source != microphone || muted || audioDisabled || observer == null) {
            return;
        }
        byte[] frame = new byte[FRAME_BYTES];
        readWav(frame);
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        try {
            observer.onRecordAudioFrame(channelId, 0, SAMPLES_PER_FRAME, BYTES_PER_SAMPLE, 1, SAMPLE_RATE,
                    buffer, System.currentTimeMillis(), 0);
        } catch (RuntimeException e) {
            // A throwing observer must not end the delivery, which a scheduled task's exception would.
            Log.e(TAG, "audio frame observer failed", e);
        }
    }

    private void stopMicrophone() {
        if (microphone != null) {
            microphone.shutdownNow();
            microphone = null;
        }
        closeWav();
    }

    /** Opens the named WAV file and leaves it at the start of its data chunk, checking its format. */
    private void openWav() {
        String path = System.getProperty(WAV_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            wav = in;
            if (!"RIFF".equals(readId(in))) {
                throw new IOException("not a RIFF file");
            }
            in.readInt();
            if (!"WAVE".equals(readId(in))) {
                throw new IOException("not a WAVE file");
            }
            boolean formatMatches = false;
            while (true) {
                String id = readId(in);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                if (id.equals("data")) {
                    if (!formatMatches) {
                        throw new IOException("no 16 kHz mono PCM16 fmt chunk before the data");
                    }
                    wavBytesLeft = size;
                    return;
                }
                if (id.equals("fmt ") && size >= 16) {
                    byte[] chunk = new byte[(int) size];
                    in.readFully(chunk);
                    ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                    formatMatches = fmt.getShort(0) == 1 && fmt.getShort(2) == 1
                            && fmt.getInt(4) == SAMPLE_RATE && fmt.getShort(14) == 16;
                } else {
                    skip(in, size);
                }
                // Chunks are padded to an even length.
                skip(in, size & 1);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't play " + path + ", sending silence", e);
            closeWav();
            if (eventHandler != null) {
                eventHandler.onError(ERR_AUDIO_FILE);
            }
        }
    }

    /** Fills frame from the WAV data; what the file lacks stays silence. */
    private void readWav(byte[] frame) {
        if (wav == null) {
            return;
        }
        try {
            int wanted = (int) Math.min(frame.length, wavBytesLeft);
            int read = 0;
            while (read < wanted) {
                int n = wav.read(frame, read, wanted - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            wavBytesLeft -= read;
            if (read < frame.length) {
                closeWav();
            }
        } catch (IOException e) {
            Log.e(TAG, "reading the WAV file failed, sending silence", e);
            closeWav();
        }
    }

    private void closeWav() {
        if (wav != null) {
            try {
                wav.close();
            } catch (IOException ignored) {
            }
            wav = null;
        }
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes((int) Math.min(count, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new IOException("unexpected end of the WAV file");
            }
            count -= skipped;
        }
    }
}
