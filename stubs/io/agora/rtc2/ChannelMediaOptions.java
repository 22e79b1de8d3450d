// Stand-in for the Agora RTC SDK (io.agora.rtc2): the options of joinChannel. There is no channel
// here: the stand-in engine only feeds the local microphone frames to the audio frame observer.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public int clientRoleType;
    public int channelProfile;
    public boolean publishMicrophoneTrack;
    public boolean publishCameraTrack;
    public boolean autoSubscribeVideo;
    public boolean autoSubscribeAudio;
    public boolean publishScreenCaptureVideo;
    public boolean publishScreenCaptureAudio;
}
