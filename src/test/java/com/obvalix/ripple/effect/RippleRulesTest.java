/*
 * Pins down the rules the renderer's work rests on: pressure to amplitude level to tuning row,
 * repeat slots per touch, drop growth and reset, leaf launch and edge re-entry, nearby leaves
 * settling, and the fan fade. setUp brings up the surface and stamps mLastTime with the current
 * time, so no idle relaunch adds drops during a test. Most tests set private fields directly, then
 * step one frame or one updateFrame to watch a single rule apply.
 */
package com.obvalix.ripple.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.obvalix.common.gl.GlTypes;
import com.obvalix.ripple.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/** The rules that the renderer's jobs rest on: tuning, drops, leaves and the fan fade. */
@RunWith(RobolectricTestRunner.class)
public class RippleRulesTest {
    private Host host;
    private RippleRenderer mesh;
    private RippleDrop[] leaves;

    @Before
    public void setUp() {
        host = new Host(true);
        host.surface();
        mesh = Host.get(host.renderer, "mRenderer");
        leaves = Host.get(host.renderer, "mLeaves");
        // No idle relaunch during these frames.
        Host.set(host.renderer, "mLastTime", System.currentTimeMillis());
    }

    @Test
    public void pressurePicksTheLevelAndTheLevelItsTuningRow() {
        RippleTuning.AmplitudeLevel[] levels = RippleTuning.AmplitudeLevel.values();
        // toIndex must follow the enum order, because a level picks its durations row by that
        // index.
        for (int i = 0; i < levels.length; i++) {
            assertEquals(i, RippleTuning.AmplitudeLevel.toIndex(levels[i]));
        }
        // Pressures 0.19, 0.2 and 0.5 land on levels 0, 1 and 2. Each touch's shortcut gets that
        // level's period from RippleTuning.durations and level + 1 as its drop limit.
        float[] pressures = {0.19f, 0.2f, 0.5f};
        for (int level = 0; level < pressures.length; level++) {
            host.renderer.onTouchDown(160, 300, pressures[level]);
            RippleRenderer.ShortcutRipple[] shortcuts = Host.get(mesh, "shortcuts");
            RippleRenderer.ShortcutRipple touch = shortcuts[(int) Host.get(mesh, "shortcutIndex")];
            assertEquals(levels[level], touch.profile);
            assertEquals(RippleTuning.durations[level], touch.period);
            assertEquals(level + 1, touch.maxDrops);
        }
    }

    @Test
    public void anOlderTouchRepeatsIntoItsOwnSlotsUpToItsOwnLimit() {
        // The 0.5 touch is level 2 with three slots starting at older * 3. Zeroing its startTime
        // makes it due, so one frame repeats it into its second slot, older * 3 + 1, even though a
        // newer touch exists.
        host.renderer.onTouchDown(160, 300, 0.5f);
        int older = Host.get(mesh, "shortcutIndex");
        host.renderer.onTouchDown(400, 600, 0.19f);
        RippleRenderer.ShortcutRipple[] shortcuts = Host.get(mesh, "shortcuts");
        shortcuts[older].startTime = 0;
        host.frame();
        assertEquals("its second drop", older * 3 + 1, (int) Host.get(mesh, "currentDrop"));
        assertTrue(mesh.getLastDrop().active);
    }

    @Test
    public void dropGrowsWithAClampedAmplitudeThenResets() throws Exception {
        host.touch(MotionEvent.ACTION_DOWN, 160, 300, 0.6f);
        RippleState drop = mesh.getLastDrop();
        float radius = drop.radius;
        // A high baseAmplitude pushes raw = base / radius past 30, so the clamp applies and keeps
        // raw - 0.8 * (raw - 30). For example, a raw value of 50 gives 34.
        drop.baseAmplitude = 15.0f;
        // The sleep lets wall time pass so that updateFrame grows the radius.
        Thread.sleep(30);
        mesh.updateFrame();
        assertTrue(drop.radius > radius);
        float raw = drop.baseAmplitude / drop.radius;
        assertTrue(raw > 30.0f);
        assertEquals(raw - 0.8f * (raw - 30.0f), drop.amplitude, 1e-3);
        // periodScale rises linearly with elapsed time, reaching 1.4 times basePeriod at 6500.
        assertEquals(drop.basePeriod * (1.0f + 0.4f * drop.elapsed / 6500.0f), drop.periodScale, 1e-5);

        // At elapsed 6500 the drop ends: it becomes inactive and its radius resets to 0.
        drop.elapsed = 6500;
        mesh.updateFrame();
        assertFalse(drop.active);
        assertEquals(0.0f, drop.radius, 0);
    }

    @Test
    public void launchSendsALeafAwayFasterTheCloserTheTouch() {
        RippleDrop leaf = new RippleDrop(host.activity, true, false);
        // A 1000 by 2000 frustum, with the leaf placed at (300, 500).
        leaf.setProjection(GlTypes.ProjectionType.FRUSTUM, 1000, 2000);
        Host.set(leaf, "positionX", 300.0f);
        Host.set(leaf, "positionY", 500.0f);
        // A touch 200 px to the right at the same height gives speedX 8, directionX -1 and
        // directionY 1, and does not set sinking.
        leaf.launch(500.0f, 500.0f, 0.6f);
        assertEquals(8.0f, (float) Host.get(leaf, "speedX"), 1e-4);
        assertEquals(-1.0f, leaf.getDirectionX(), 0);
        assertEquals(1.0f, leaf.getDirectionY(), 0);
        assertFalse(Host.get(leaf, "sinking"));

        // A touch 30 px off in y, within 80 px, gives directionY -1 and sets sinking. Its wave is
        // (2000 - 30) / 150, about 13.13.
        leaf.launch(300.0f, 530.0f, 0.6f);
        assertEquals(-1.0f, leaf.getDirectionY(), 0);
        assertTrue("a touch within 80 px rocks it", Host.get(leaf, "sinking"));
        assertEquals((2000.0f - 30.0f) / 150.0f, (float) Host.get(leaf, "wave"), 1e-4);
    }

    @Test
    public void leafPastAnEdgeReentersFromItsSideOrWrapsOnceAnotherIsReentering() {
        int width = host.layer.getWidth();
        // A Random that always returns 0 fixes which side the leaf re-enters from.
        Host.set(leaves[0], "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        // Leaf 0, placed 30 px past the right edge, re-enters from side 0 on the left half in mode
        // 1, with wobble near 8.
        Host.set(leaves[0], "positionX", width + 30.0f);
        leaves[0].render();
        assertEquals(1, leaves[0].getMode());
        assertTrue("side 0 comes in from the left", leaves[0].getPositionX() < width / 2.0f);
        assertEquals(8.0f, leaves[0].getWobble(), 0.1f);

        // Leaf 1, pushed past the edge while leaf 0 is re-entering, wraps instead: mode 0 at x 0.
        Host.set(leaves[1], "positionX", width + 30.0f);
        leaves[1].render();
        assertEquals(0, leaves[1].getMode());
        assertEquals(0.0f, leaves[1].getPositionX(), 0);
    }

    @Test
    public void closeLeavesSettle() {
        // Leaves 0 and 1 stand 50 px apart on one row and the rest are far off; all start at speed
        // 5.
        float[][] apart = {{100, 200}, {150, 200}, {10, 10}, {300, 10}, {300, 400}};
        for (int i = 0; i < leaves.length; i++) {
            Host.set(leaves[i], "positionX", apart[i][0]);
            Host.set(leaves[i], "positionY", apart[i][1]);
            Host.set(leaves[i], "speedX", 5.0f);
        }
        host.frame();
        assertEquals("the trailing leaf slows", 1.0f, (float) Host.get(leaves[0], "speedX"), 0);
        assertTrue((float) Host.get(leaves[1], "speedX") > 1.0f);

        // Flipping leaf 1 makes the next frame turn it back to direction 1 at speed 1, while leaf
        // 0 keeps direction 1.
        leaves[1].flipX();
        host.frame();
        assertEquals("the second leaf turns round", 1.0f, leaves[1].getDirectionX(), 0);
        assertEquals(1.0f, (float) Host.get(leaves[1], "speedX"), 0);
        assertEquals(1.0f, leaves[0].getDirectionX(), 0);
    }

    @Test
    public void fanFadesInStepsAfterItsDelayAndSnapsToZero() {
        OverlaySprite fan = Host.get(host.renderer, "mFanOverlay");
        // A fresh mLastStartTime keeps the fan at full alpha. Backdating it to 0 lets one frame
        // step mFanAlpha down by 0.2 to 0.8, which the overlay takes on as well.
        Host.set(host.renderer, "mLastStartTime", System.currentTimeMillis());
        host.frame();
        assertEquals(1.0f, (float) Host.get(host.renderer, "mFanAlpha"), 0);
        Host.set(host.renderer, "mLastStartTime", 0L);
        host.frame();
        assertEquals(0.8f, (float) Host.get(host.renderer, "mFanAlpha"), 1e-5);
        assertEquals(0.8f, (float) Host.get(fan, "alpha"), 1e-5);
        // From 0.15, less than one 0.2 step, the next frame leaves the overlay alpha at exactly 0.
        Host.set(host.renderer, "mFanAlpha", 0.15f);
        host.frame();
        assertEquals(0.0f, (float) Host.get(fan, "alpha"), 0);
    }
}
