/*
 * Runs the ripple plug-in end to end under Robolectric and prints what happens instead of
 * asserting it. It builds a Host with a wallpaper, draws the container once, brings up the surface
 * and steps frames. It then feeds a tap, a short drag and a long drag. After each phase, report
 * prints which sounds the SoundPool shadow recorded and whether the drag layer is shown, then
 * clears that record.
 */
package com.obvalix.ripple;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in as its host, a lock-screen app that can't be had here, would (see Host),
 * then sends a tap, a short drag and a long drag to the drag layer. It prints the effect's own
 * log, the sounds played and the drag layer's state. Run: mvn -B test -Dtest=RippleLockscreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class RippleLockscreenExample {
    /**
     * Every sound the effect can play. Report walks this array in this order, so a sound left out
     * here never shows up in the output even if it was played.
     */
    private static final int[] SOUNDS = {
        R.raw.ripple_touchdown1, R.raw.ripple_touchdown2, R.raw.ripple_touchdown3, R.raw.ripple_touchrelease1,
        R.raw.ripple_touchrelease2, R.raw.ripple_touchrelease3, R.raw.ripple_unlock
    };

    private Host host;

    /**
     * Builds one output line from the played counts that Host gives per resource id, naming each
     * sound by its resource entry name. Sounds that were not played are left out, and a phase with
     * none prints " none".
     */
    private void report(String what) {
        StringBuilder sounds = new StringBuilder();
        for (int id : SOUNDS) {
            int count = host.played(id);
            if (count > 0) {
                sounds.append(' ').append(host.activity.getResources().getResourceEntryName(id)).append(" x").append(count);
            }
        }
        // Clearing after every report makes the counts per phase; without it, the tap's sounds
        // would be counted again in both drag reports.
        shadowOf(host.soundPool()).clearPlayed();
        System.out.println("==> " + what + ": sounds played:" + (sounds.length() == 0 ? " none" : sounds)
                + "; drag layer " + (host.layer.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    @Test
    public void run() throws Exception {
        // Routes Robolectric's log to standard output, so the effect's own log lines appear in
        // order between the reports.
        ShadowLog.stream = System.out;
        host = new Host(true);
        System.out.println("==> lock sound: "
                + host.activity.getResources().getResourceEntryName(host.plugin.getLockSoundResourceId()));
        host.container.draw(new Canvas(), 0);
        host.surface();
        host.frames(100);
        report("ready");

        host.touch(MotionEvent.ACTION_DOWN, 160, 200, 0.1f);
        host.frames(60);
        host.touch(MotionEvent.ACTION_UP, 160, 200, 0.1f);
        host.frames(2600);
        report("tap");

        // A 60 px drag stays short of the unlock distance, so after release the hole should
        // contract; the later 150 px drag to the left goes past it.
        host.drag(160, 300, 60);
        host.touch(MotionEvent.ACTION_UP, 220, 300, 0.6f);
        host.frames(2900);
        report("short drag, released before the unlock distance");

        host.drag(160, 300, -150);
        host.touch(MotionEvent.ACTION_UP, 10, 300, 0.6f);
        host.frames(900);
        report("long drag, released past the unlock distance");
    }
}
