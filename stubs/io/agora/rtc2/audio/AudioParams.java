// Stand-in for the Agora RTC SDK (io.agora.rtc2.audio): the audio format an IAudioFrameObserver
// asks for. The stand-in engine always delivers 16 kHz mono PCM16 in frames of 1280 samples.
package io.agora.rtc2.audio;

public class AudioParams {
    public final int sampleRate;
    public final int channels;
    public final int mode;
    public final int samplesPerCall;

    public AudioParams(int sampleRate, int channels, int mode, int samplesPerCall) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.mode = mode;
        this.samplesPerCall = samplesPerCall;
    }
}
