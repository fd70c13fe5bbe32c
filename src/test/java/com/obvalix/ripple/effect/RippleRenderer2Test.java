/*
 * Drives RippleRenderer through its work in order, using the drag layer and direct calls. It
 * covers shader, texture and shape setup on surface creation, sizing on surface change, touch-down
 * ripples and leaf launches, drags that open the hole, both release paths, the fade after a tap,
 * leaf drift and repeat slots, icon mode, and reset. GlRecorder shadows GL so a test can read the
 * shader sources loaded and force a compile failure. Most tests call host.surface() first, then
 * step touches and frames through Host and read private fields of the renderer, its mesh and its
 * leaves.
 */
package com.obvalix.ripple.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.common.gl.CoordUtil;
import com.obvalix.ripple.GlRecorder;
import com.obvalix.ripple.Host;
import com.obvalix.ripple.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.Scanner;

/** The renderer's jobs, from surface to reset, driven through the drag layer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class RippleRenderer2Test {
    private Host host;
    private RippleRenderer mesh;
    private RippleDrop[] leaves;

    @Before
    public void setUp() {
        // GlRecorder keeps static state, so sources or a failure left over from an earlier test
        // would shift the indexes asserted here.
        GlRecorder.sources.clear();
        GlRecorder.failing = null;
        host = new Host(true);
        mesh = Host.get(host.renderer, "mRenderer");
        leaves = Host.get(host.renderer, "mLeaves");
    }

    private String raw(int id) {
        InputStream in = host.activity.getResources().openRawResource(id);
        // The \A delimiter makes next() return the whole resource, so it can be compared with the
        // exact source that was handed to GL.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private int state() {
        return Host.get(host.renderer, "mRippleAnimState");
    }

    private int touchDownSounds() {
        return host.played(R.raw.ripple_touchdown1) + host.played(R.raw.ripple_touchdown2) + host.played(R.raw.ripple_touchdown3);
    }

    private int releaseSounds() {
        return host.played(R.raw.ripple_touchrelease1) + host.played(R.raw.ripple_touchrelease2)
                + host.played(R.raw.ripple_touchrelease3);
    }

    private static boolean shown(Object glObject) {
        return Host.get(glObject, "visible");
    }

    @Test
    public void surfaceBuildsProgramsTexturesAndShapesBeforeTouchesCount() {
        // Before any surface exists, a touch-down does not start a drag.
        host.touch(MotionEvent.ACTION_DOWN, 100, 100, 0.6f);
        assertFalse(Host.get(host.renderer, "mIsDragging"));
        // A first start records first_time as false and, with no failure, keeps use_le_version
        // false. The leaves get their sizes here, 64 wide for the first and 40 for the fourth, yet
        // the surface is not ready until onSurfaceChanged runs.
        host.renderer.onSurfaceCreated(null, null);
        assertEquals("first start tests the full shader", raw(R.raw.ripple_vs), GlRecorder.sources.get(0));
        SharedPreferences prefs = host.activity.getSharedPreferences("ripple_config", 0);
        assertFalse(prefs.getBoolean("first_time", true));
        assertFalse(prefs.getBoolean("use_le_version", false));
        assertEquals(64, leaves[0].getBounds().getWidth(), 0);
        assertEquals(40, leaves[3].getBounds().getWidth(), 0);
        assertFalse(host.renderer.isSurfaceReady());

        // Surface change marks the surface ready and builds the mesh indices: six per cell of a
        // 100 by 100 grid, 60000 in all. Only after this does a touch-down return true and start a
        // drag.
        host.renderer.onSurfaceChanged(null, 320, 470);
        assertTrue(host.renderer.isSurfaceReady());
        assertEquals(100 * 100 * 6, ((ShortBuffer) Host.get(mesh, "indices")).capacity());
        assertTrue(host.renderer.onTouchDown(100, 100, 0.6f));
        assertTrue(Host.get(host.renderer, "mIsDragging"));
    }

    @Test
    public void shaderChoiceFallsBackToLeAndKeepsIt() {
        // With GlRecorder.failing set, the full shader fails to compile. The third source loaded
        // is then the le vertex shader, and the choice is stored in the ripple_config preferences.
        GlRecorder.failing = "light their crests";
        host.renderer.onSurfaceCreated(null, null);
        assertEquals(raw(R.raw.ripple_vs_le), GlRecorder.sources.get(2));
        SharedPreferences prefs = host.activity.getSharedPreferences("ripple_config", 0);
        assertTrue(prefs.getBoolean("use_le_version", false));
        assertFalse(prefs.getBoolean("first_time", true));

        GlRecorder.sources.clear();
        GlRecorder.failing = null;
        // A fresh Host reads the same preferences, so with use_le_version stored it loads the le
        // shader as its first source.
        new Host(true).renderer.onSurfaceCreated(null, null);
        assertEquals("a stored le version is loaded straight away", raw(R.raw.ripple_vs_le), GlRecorder.sources.get(0));
    }

    @Test
    public void touchDownRipplesAtTheTouchAndPushesTheLeavesAway() {
        host.surface();
        for (RippleDrop leaf : leaves) {
            assertFalse(shown(leaf));
        }
        host.touch(MotionEvent.ACTION_DOWN, 100, 200, 0.6f);
        RippleState drop = mesh.getLastDrop();
        assertTrue(drop.active && drop.radius > 0);
        // Touch pixels map to mesh units around the layer centre with y flipped. For the touch at
        // (100, 200), x = units(100 - width/2) and y = units(height/2 - 200).
        assertEquals(CoordUtil.pixelsToUnits(100 - host.layer.getWidth() / 2f), drop.x, 1e-4);
        assertEquals(CoordUtil.pixelsToUnits(host.layer.getHeight() / 2f - 200), drop.y, 1e-4);
        for (RippleDrop leaf : leaves) {
            assertTrue(shown(leaf));
            // Every leaf is pushed away from the touch horizontally: a leaf left of x 100 heads
            // -1, any other heads +1.
            assertEquals(leaf.getPositionX() < 100 ? -1 : 1, leaf.getDirectionX(), 0);
        }
        assertEquals(1, touchDownSounds());
    }

    @Test
    public void noSoundsWhileTheSystemSoundEffectsAreOff() throws Exception {
        // Turning the system sound-effects setting off silences every sound. Touch-down, release
        // and unlock counts all stay at zero through an unlocking drag and a tap.
        Settings.System.putInt(host.activity.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        host.surface();
        host.drag(160, 300, -150);
        host.touch(MotionEvent.ACTION_UP, 10, 300, 0.6f);
        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.6f);
        host.touch(MotionEvent.ACTION_UP, 160, 300, 0.6f);
        host.frame();
        assertEquals(0, touchDownSounds() + releaseSounds() + host.played(R.raw.ripple_unlock));
    }

    @Test
    public void dragOpensTheHoleUpToTheUnlockDistance() throws Exception {
        host.surface();
        // The down and two frames attach the listener, so the following 60 px move is taken up as
        // the drag distance. The hole's scale grows in proportion to that distance times mPpi.
        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.6f);
        host.frame();
        host.frame();
        host.touch(MotionEvent.ACTION_MOVE, 160 + 60, 300, 0.6f);
        host.frame();
        float ppi = Host.get(host.renderer, "mPpi");
        OverlaySprite hole = Host.get(host.renderer, "mHole");
        assertEquals("the move that takes up the drag stands", 60, mesh.getDragDistance(), 0.01);
        assertEquals(0.002913583f * 60 * ppi, hole.getScale(), 1e-4);
        assertTrue(shown(hole));
        // Placing leaf 0 at (165, 300), inside the span already dragged from x 160, makes the next
        // move speed it up so that its progress passes 1.
        Host.set(leaves[0], "positionX", 165f);
        Host.set(leaves[0], "positionY", 300f);
        host.touch(MotionEvent.ACTION_MOVE, 219, 300, 0.6f);
        assertTrue("a leaf inside the drag speeds up", (float) Host.get(leaves[0], "progress") > 1);

        // A 200 px drag is capped at UNLOCK_DISTANCE.
        host.touch(MotionEvent.ACTION_MOVE, 160 + 200, 300, 0.6f);
        host.frame();
        assertEquals(Host.UNLOCK_DISTANCE, mesh.getDragDistance(), 0.01);
    }

    @Test
    public void releasePastTheUnlockDistanceExpandsThenFinishes() throws Exception {
        host.surface();
        // The drag moves 150 px to the left, past the unlock distance, and releasing there plays
        // the unlock sound at once.
        host.drag(160, 300, -150);
        host.touch(MotionEvent.ACTION_UP, 10, 300, 0.6f);
        assertEquals(1, host.played(R.raw.ripple_unlock));
        // After 350 frames the hole has expanded beyond 1.5 times the unlock distance and the
        // leaves and their shadows are hidden, while the layer is still shown. After 450 more,
        // state 4 is reached and the layer is gone.
        host.frames(350);
        assertTrue(mesh.getDragDistance() > 1.5f * Host.UNLOCK_DISTANCE);
        RippleSprite[] shadows = Host.get(host.renderer, "mLeafShadows");
        assertFalse(shown(leaves[0]) || shown(shadows[0]));
        assertEquals(View.VISIBLE, host.layer.getVisibility());
        host.frames(450);
        assertEquals(4, state());
        assertEquals(View.GONE, host.layer.getVisibility());
    }

    @Test
    public void releaseShortOfTheUnlockDistanceContractsThenRipplesAgain() throws Exception {
        host.surface();
        // A 60 px drag is short of the unlock distance, so release contracts it. Partway through,
        // the distance lies between 0 and 60; later it reaches 0 in state 5, a new ripple starts
        // at the layer centre, and exactly one release sound has played.
        host.drag(160, 300, 60);
        host.touch(MotionEvent.ACTION_UP, 220, 300, 0.6f);
        host.frames(100);
        float midway = mesh.getDragDistance();
        assertTrue(midway > 0 && midway < 60);
        host.frames(250);
        assertEquals(0, mesh.getDragDistance(), 0);
        assertEquals(5, state());
        assertTrue(mesh.getLastDrop().active);
        assertEquals(CoordUtil.pixelsToUnits(0), mesh.getLastDrop().x, 1e-4);
        assertEquals(1, releaseSounds());
    }

    @Test
    public void tapPlaysTheReleaseSoundOnceThenFadesAndRecovers() throws Exception {
        host.surface();
        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.6f);
        host.frame();
        host.frame();
        host.touch(MotionEvent.ACTION_UP, 160, 300, 0.6f);
        // A tap plays one release sound and removes the listener, so later moves take up no drag.
        // The mesh is still fully opaque before the fade starts.
        host.frames(1400);
        assertEquals(1, releaseSounds());
        host.touch(MotionEvent.ACTION_MOVE, 170, 300, 0.6f);
        assertFalse("the listener was removed", Host.get(host.renderer, "mCanLockDrag"));
        assertEquals(1.0f, (float) Host.get(mesh, "alpha"), 0);
        // Mid-fade, the leaves and the mesh share one alpha strictly between 0 and 1. After 600
        // more frames both are back to 1, no second release sound has played, and the layer stays
        // shown.
        host.frames(450);
        float alpha = Host.get(leaves[0], "alpha");
        assertTrue(alpha < 1.0f && alpha > 0.0f);
        assertEquals(alpha, (float) Host.get(mesh, "alpha"), 0);
        host.frames(600);
        assertEquals(1.0f, (float) Host.get(leaves[0], "alpha"), 0);
        assertEquals(1.0f, (float) Host.get(mesh, "alpha"), 0);
        assertEquals(1, releaseSounds());
        assertEquals("a tap is no unlock", View.VISIBLE, host.layer.getVisibility());
    }

    @Test
    public void leavesDriftAndRipplesRepeatInTheirOwnSlots() throws Exception {
        host.surface();
        // A strong 0.9 press; a single frame already moves leaf 0 as it drifts.
        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.9f);
        float x = leaves[0].getPositionX();
        host.frame();
        assertNotEquals(x, leaves[0].getPositionX(), 0);
        host.touch(MotionEvent.ACTION_UP, 160, 300, 0.9f);
        // A weak second press while the first touch still repeats. The 700 frames give the first
        // touch time to fill its repeat slots, which share its x position.
        host.touch(MotionEvent.ACTION_DOWN, 100, 100, 0.1f);
        host.frames(700);
        RippleState[] drops = Host.get(mesh, "drops");
        // The strong first touch owns slots 3..5, the weak second one slot 6 alone.
        assertTrue(drops[3].active && drops[4].active && drops[5].active && drops[6].active);
        assertEquals(drops[3].x, drops[5].x, 0);
        assertFalse(drops[7].active);

        // Backdating mLastTime by just over two seconds makes the next frame relaunch an idle
        // ripple and stamp the time anew.
        long before = System.currentTimeMillis() - 2001;
        Host.set(host.renderer, "mLastTime", before);
        host.frame();
        assertTrue("an idle ripple relaunches", (long) Host.get(host.renderer, "mLastTime") > before);
    }

    @Test
    public void iconPutsTheRendererInShortcutModeAndRipplesFromIt() {
        RippleView view = (RippleView) host.container.getView();
        Bitmap icon = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Before the surface is ready, the icon is not taken up and icon mode stays off.
        view.setIcon3(icon, 100, 150);
        assertFalse("ignored before the surface is ready", Host.get(host.renderer, "mIsIconMode"));
        host.surface();
        // Once the surface is ready, the icon overlay keeps a 16-wide placeholder until a frame
        // uploads the 40 by 30 icon. At that point the mesh is in shortcut mode.
        view.setIcon3(icon, 100, 150);
        OverlaySprite overlay = Host.get(host.renderer, "mIconOverlay");
        assertEquals(16, overlay.getBounds().getWidth(), 0);
        host.frame();
        assertEquals(40, overlay.getBounds().getWidth(), 0);
        assertTrue(Host.get(mesh, "shortcutMode"));
        // In shortcut mode a touch at (250, 400) still ripples from the icon position (100, 150),
        // converted to units like any touch.
        host.touch(MotionEvent.ACTION_DOWN, 250, 400, 0.6f);
        assertEquals(CoordUtil.pixelsToUnits(100 - host.layer.getWidth() / 2f), mesh.getLastDrop().x, 1e-4);
        assertEquals(CoordUtil.pixelsToUnits(host.layer.getHeight() / 2f - 150), mesh.getLastDrop().y, 1e-4);
    }

    @Test
    public void resetStateReturnsToIdle() throws Exception {
        host.surface();
        host.drag(160, 300, 60);
        // Called midway through a drag, resetState returns the state to 0 and clears the drag
        // distance, mDragX, dragging and icon mode.
        host.renderer.resetState();
        assertEquals(0, state());
        assertEquals(0, mesh.getDragDistance(), 0);
        assertEquals(0, (float) Host.get(host.renderer, "mDragX"), 0);
        assertFalse(Host.get(host.renderer, "mIsDragging"));
        assertFalse(Host.get(host.renderer, "mIsIconMode"));
    }
}
