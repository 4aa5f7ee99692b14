package runnables;

import android.content.Context;
import android.media.AudioManager;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.selvevik.mobile.MessengerMobilePlugin;

/**
 * Audio work of the plug-in, chosen by mode: 13 sets the audio up for a WebRTC call (communication
 * mode, microphone on) and answers {prepared, mode, speaker}.
 */
public final class WebrtcAudioTask implements Runnable {
    private final int mode;
    private final MessengerMobilePlugin plugin;
    private final Invoke invoke;

    public WebrtcAudioTask(int mode, MessengerMobilePlugin plugin, Invoke invoke) {
        this.mode = mode;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        if (mode == 13) prepareCallAudio();
    }

    private void prepareCallAudio() {
        AudioManager audioManager = (AudioManager) plugin.activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        JSObject js = new JSObject();
        js.put("prepared", true);
        js.put("mode", audioManager.getMode());
        js.put("speaker", audioManager.isSpeakerphoneOn());
        invoke.resolve(js);
    }
}
