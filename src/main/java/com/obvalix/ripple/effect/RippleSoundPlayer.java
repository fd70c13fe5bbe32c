/*
 * Plays the ripple sound effects through a single-stream SoundPool: three touch-down variants,
 * three release variants, and one unlock sound. Volume and stream type come from the global
 * settings. Nothing plays until refreshSoundEnabled has read the sound setting, and release frees
 * the pool, after which it can no longer be used.
 */
package com.obvalix.ripple.effect;

import android.content.Context;
import android.media.SoundPool;

import com.obvalix.ripple.R;
import com.xlocker.core.sdk.GlobalSettings;

import java.util.Random;

public class RippleSoundPlayer {
    private Context mContext = null;
    private Random random = new Random();

    // sound resource
    private int[] soundIds = new int[6];
    private boolean soundEnabled = false;

    private SoundPool soundPool = null;
    /**
     * One stream at a time, so starting a sound can cut off one that is still playing.
     */
    private static final int SOUND_MAX_STREAM = 1;

    // ripple sound type
    static final int SOUND_TOUCH_DOWN = 0;
    static final int SOUND_UNLOCK = 1;
    static final int SOUND_TOUCH_RELEASE = 2;

    private static final int SOUND_DOWN_ID = 0;
    private static final int SOUND_RELEASE_ID = 3;

    private static final int priority = 1;

    private int unlockSoundId = 0;

    public RippleSoundPlayer(Context context) {
        mContext = context;
        loadSounds();
    }

    private void loadSounds() {
        soundPool =
                new SoundPool(SOUND_MAX_STREAM,
                        GlobalSettings.getStreamType(mContext.getApplicationContext()), 0);
        // All sounds load once, at construction, and the ids index the pool for the life of this
        // object.
        soundIds[0] = soundPool.load(mContext, R.raw.ripple_touchdown3, priority);
        soundIds[1] = soundPool.load(mContext, R.raw.ripple_touchdown2, priority);
        soundIds[2] = soundPool.load(mContext, R.raw.ripple_touchdown1, priority);
        soundIds[3] = soundPool.load(mContext, R.raw.ripple_touchrelease3, priority);
        soundIds[4] = soundPool.load(mContext, R.raw.ripple_touchrelease2, priority);
        soundIds[5] = soundPool.load(mContext, R.raw.ripple_touchrelease1, priority);
        unlockSoundId = soundPool.load(mContext, R.raw.ripple_unlock, priority);
    }

    public void refreshSoundEnabled() {
        soundEnabled = GlobalSettings.isSoundEnabled(mContext.getApplicationContext());
    }

    /**
     * Plays one randomly picked variant of the given type at the configured volume on both
     * channels, with no loop and normal rate; an unknown type plays nothing.
     */
    public void playSound(int soundType) {

        if (soundEnabled) {
            int soundIndex = 0;
            switch (soundType) {
                case SOUND_TOUCH_DOWN: {
                    // Picks one of the three touch-down variants in slots 0-2.
                    soundIndex = random.nextInt(3);
                    soundPool.play(soundIds[soundIndex + SOUND_DOWN_ID],
                            GlobalSettings.getSoundVolume(mContext.getApplicationContext()),
                            GlobalSettings.getSoundVolume(mContext.getApplicationContext()), 0, 0,
                            1f);
                    break;
                }
                case SOUND_TOUCH_RELEASE: {
                    soundIndex = random.nextInt(3);
                    // release sounds are stored after the three touch-down sounds
                    soundPool.play(soundIds[soundIndex + SOUND_RELEASE_ID],
                            GlobalSettings.getSoundVolume(mContext.getApplicationContext()),
                            GlobalSettings.getSoundVolume(mContext.getApplicationContext()), 0, 0,
                            1f);
                    break;
                }

                case SOUND_UNLOCK: {
                    soundPool.play(unlockSoundId,
                            GlobalSettings.getSoundVolume(mContext.getApplicationContext()),
                            GlobalSettings.getSoundVolume(mContext.getApplicationContext()), 0, 0,
                            1f);
                    break;
                }
            }

        }
    }

    public void release() {
        soundPool.release();
    }
}
