/*
 * Stand-in for the lock-screen host's SDK settings, which can't be had here: the effect's sounds
 * follow the system's own settings, played on the system stream at its volume.
 */
package com.xlocker.core.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

public final class GlobalSettings {
    private GlobalSettings() {
    }

    public static int getStreamType(Context context) {
        return AudioManager.STREAM_SYSTEM;
    }

    /** The system's "touch sounds" setting; on where it was never set. */
    public static boolean isSoundEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
    }

    /** The stream's volume over its maximum, 0 to 1. */
    public static float getSoundVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int stream = getStreamType(context);
        return audio.getStreamVolume(stream) / (float) audio.getStreamMaxVolume(stream);
    }
}
