// Stand-in for the Agora RTC SDK (io.agora.rtc2): the constants RecordingManager passes to the
// engine. The stand-in engine delivers 16 kHz mono frames whatever mode, role or profile is given.
package io.agora.rtc2;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int RAW_AUDIO_FRAME_OP_MODE_READ_WRITE = 2;
}
