// Stand-in for the Agora RTC SDK (io.agora.rtc2): screen capture settings, which RecordingManager
// fills in but never hands to the engine; the stand-in captures no screen.
package io.agora.rtc2;

public class ScreenCaptureParameters {
    public boolean captureVideo;
    public boolean captureAudio;
    public VideoCaptureParameters videoCaptureParameters = new VideoCaptureParameters();
    public AudioCaptureParameters audioCaptureParameters = new AudioCaptureParameters();

    public static class VideoCaptureParameters {
        public int width;
        public int height;
        public int framerate;
    }

    public static class AudioCaptureParameters {
        public int captureSignalVolume;
        public int channels;
    }
}
