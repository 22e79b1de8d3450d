// Stand-in for the Agora RTC SDK (io.agora.rtc2): the engine's event callbacks. The stand-in engine
// reports through onError when the WAV file that stands in for the microphone can't be read.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onError(int err) {
    }
}
