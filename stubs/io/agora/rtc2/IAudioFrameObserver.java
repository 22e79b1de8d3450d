// Stand-in for the Agora RTC SDK (io.agora.rtc2): the raw audio observer, with exactly the methods
// RecordingManager implements. The stand-in engine calls only onRecordAudioFrame, with the
// microphone's frames (see RtcEngine).
package io.agora.rtc2;

import io.agora.rtc2.audio.AudioParams;
import java.nio.ByteBuffer;

public interface IAudioFrameObserver {
    boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
            int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type);

    boolean onMixedAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
            int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type);

    boolean onPlaybackAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
            int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type);

    boolean onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type, int samplesPerChannel,
            int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
            int avsync_type, int rtpTimestamp, long presentationMs);

    boolean onEarMonitoringAudioFrame(int type, int samplesPerChannel, int bytesPerSample, int channels,
            int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int avsync_type);

    int getObservedAudioFramePosition();

    AudioParams getRecordAudioParams();

    AudioParams getPlaybackAudioParams();

    AudioParams getMixedAudioParams();

    AudioParams getEarMonitoringAudioParams();
}
