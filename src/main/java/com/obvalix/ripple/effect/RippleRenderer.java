/*
 * Drives a water-ripple shader from touch input by keeping up to 15 expanding drops and 5 touch
 * bursts on the CPU and sending their state to GL uniforms each frame. addTouchDrop converts a
 * touch into a burst record and seeds its first drop, and draw then spawns the burst's later drops
 * at timed intervals. updateFrame measures frame time, uploads every drop's uniforms, advances
 * each drop's radius and amplitude, and asks the view for another frame while any drop is active.
 * Uniform locations come from bindUniforms, so it must run before any upload. setShader also runs
 * setupDisplay, which picks the tuning tables by screen density.
 */
package com.obvalix.ripple.effect;

import android.content.Context;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.obvalix.common.gl.CoordUtil;
import com.obvalix.common.gl.GlObject;
import com.obvalix.common.gl.GlState;
import com.obvalix.common.gl.RenderSurfaceView;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.GlTypes.ProjectionType;
import com.xlocker.core.sdk.LogUtil;

import java.util.Random;

public class RippleRenderer extends GlObject {
    /**
     * Five burst records, reused round-robin by addTouchDrop.
     */
    private ShortcutRipple[] shortcuts;
    private int shortcutIndex;
    /**
     * Fifteen drop slots; each maps to one shader struct uDrop1..uDrop15.
     */
    private RippleState[] drops;
    private int currentDrop;
    private boolean shortcutMode;
    private long lastFrameTime;
    private Random random;
    private float[] amplitudes;
    private float alpha;
    private float[] shortcutColor;
    private int alphaLocation;
    private int dropCount;
    private int pendingIndex;
    private float timeDelta;
    private int dragDistanceLocation;
    private int downPosLocation;
    private float[] downPosition;
    private int shortcutModeLocation;
    private int spaceInfoLocation;
    private float dragDistance;
    private float normalizedDrag;
    private float dragThreshold;
    private float x;
    private float y;
    private RenderSurfaceView view;
    private int spareIndex;
    private float[] speeds;

    public RippleRenderer(Context ctx, boolean texCoord, boolean normal) {
        super(ctx, texCoord, normal);
        alpha = 1.0F;
        alphaLocation = -1;
        dropCount = 0;
        pendingIndex = -1;
        timeDelta = 0.0F;
        dragDistanceLocation = -1;
        downPosition = new float[2];
        downPosLocation = -1;
        normalizedDrag = 0.0F;
        drops = new RippleState[15];
        shortcuts = new ShortcutRipple[5];
        shortcutIndex = 0;
        currentDrop = 0;
        shortcutMode = false;
        lastFrameTime = 0L;
        random = new Random();
        shortcutColor = new float[4];
        spareIndex = -1;
        shortcutModeLocation = -1;
        spaceInfoLocation = -1;
        x = 0.0F;
        y = 0.0F;

        // Every slot is filled up front so later code can index any of the 15 without null checks.
        for(int i = 0; i < 15; ++i) {
            drops[i] = new RippleState();
        }

        for(int i = 0; i < 5; ++i) {
            shortcuts[i] = new ShortcutRipple();
        }

        // Vertex stride in floats: 3 for position, plus 3 for a normal and 2 for a texture
        // coordinate when present, e.g. 8 floats (32 bytes) with both.
        stride = 3;
        if (normal) {
            stride += 3;
        }

        if (texCoord) {
            stride += 2;
        }

    }

    /**
     * Starts a drop in slot dropIndex at (dropX, dropY), choosing its strength at random from the
     * first toIndex(profile)+1 entries of the tuning tables.
     */
    private void addDrop(int dropIndex, float dropX, float dropY, RippleTuning.AmplitudeLevel profile) {
        timeDelta = 0.15F;
        currentDrop = 0;
        float bestScore;
        int i;
        if(dropIndex == -1) {
            bestScore = 10000.0F;

            for(i = 0; i < 15; ++i) {
                if(drops[i].amplitude < bestScore) {
                    currentDrop = i;
                    bestScore = drops[i].amplitude;
                }
            }
        }
        currentDrop = dropIndex;

        // nextInt(n) returns 0..n-1, so a profile index of 2 picks table entry 0, 1 or 2.
        i = random.nextInt(RippleTuning.AmplitudeLevel.toIndex(profile) + 1);
        long now = System.currentTimeMillis();
        drops[currentDrop].baseAmplitude = amplitudes[i] / 4.0F;
        drops[currentDrop].basePeriod = speeds[i] * 4.0F;
        drops[currentDrop].radius = 0.0F;
        drops[currentDrop].x = dropX;
        drops[currentDrop].y = dropY;
        drops[currentDrop].active = true;
        drops[currentDrop].elapsed = 0L;
        // Backdating by 100 ms makes the updateDrop call below advance the drop past time zero, so
        // its radius is already above zero (given a nonzero surface size) before amplitude is
        // divided by it.
        drops[currentDrop].lastUpdate = now - 100L;
        updateDrop(currentDrop, now);
    }

    /**
     * Advances one active drop to time now, growing its radius along an ease-out curve over 6.5 s
     * and deriving amplitude and period from it.
     */
    private void updateDrop(int index, long now) {
        if(drops[index].active) {
            long elapsed;
            float radius;
            elapsed = now - drops[index].lastUpdate;
            // cap the step so a long pause does not jump the animation ahead
            if(elapsed > 200L) {
                elapsed = 200L;
            }

            drops[index].lastUpdate = now;
            drops[index].elapsed += elapsed;
            elapsed = drops[index].elapsed;

            // progress = 1 - (1 - t)^2.3 with t = elapsed/6500 clamped to 1; at 3250 ms t = 0.5
            // and progress is about 0.80, so most growth happens early.
            float progress = 1.0F - (float)Math.pow(1.0F - Math.min((float)elapsed / 6500.0F, 1.0F), 2.3);
            // Full progress makes the radius equal to the screen diagonal in units, so a drop at
            // the centre has passed every edge by the end.
            drops[index].radius = CoordUtil.pixelsToUnits((float)Math.sqrt(this.width * this.width + this.height * this.height)) * progress;
            if(Float.compare(progress, 1.0F) == 0) {
                drops[index].reset();
            }

            // Period scale grows linearly from 1.0 to 1.4 over the same 6.5 s, widening the wave
            // spacing as the drop spreads.
            radius = 1.0F + 0.4F * Math.min((float)elapsed / 6500.0F, 1.0F);
            drops[index].periodScale = radius * drops[index].basePeriod;
            // Amplitude falls off as the inverse of the radius; values above 30 keep only 20% of
            // the excess, so 50 becomes 34.
            drops[index].amplitude = drops[index].baseAmplitude / drops[index].radius;
            if(drops[index].amplitude > 30.0F) {
                drops[index].amplitude -= 0.8F * (drops[index].amplitude - 30.0F);
            }
        }

    }

    /**
     * Uploads each drop's current values first and advances them afterwards, so the shader draws
     * the state computed on the previous call.
     */
    private void uploadDropUniforms() {
        for(int i = 0; i < 15; ++i) {
            GLES20.glUniform4f(drops[i].dropInfoLocation, drops[i].x, drops[i].y, drops[i].amplitude, drops[i].radius);
            GLES20.glUniform1f(drops[i].periodScaleLocation, drops[i].periodScale);
        }

        long now = System.currentTimeMillis();
        for(int i = 0; i < 15; ++i) {
            updateDrop(i, now);
        }

    }

    /**
     * Derives size-dependent settings from the display and resets all drops; it reads uniform
     * locations through shader, so a shader must already be set.
     */
    private boolean setupDisplay() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 0.6 of a quarter screen width, i.e. 15% of it: 162 px on a 1080 px wide screen.
        dragThreshold = 0.6F * ((float)dm.widthPixels / 4.0F);
        // 240 dpi screens use the speeds and amplitudes tables; every other density uses dampings
        // and wavelengths.
        if(dm.densityDpi == 240) {
            speeds = RippleTuning.speeds;
            amplitudes = RippleTuning.amplitudes;
        } else if(dm.densityDpi == 320) {
            speeds = RippleTuning.dampings;
            amplitudes = RippleTuning.wavelengths;
        } else {
            speeds = RippleTuning.dampings;
            amplitudes = RippleTuning.wavelengths;
        }

        // Width of the shader's alpha band: 0.5% of the screen width in units.
        float bandwidth = 0.005F * CoordUtil.pixelsToUnits(dm.widthPixels);
        GLES20.glUniform1f(shader.getUniformLocation("uAlphaBandWidth"), bandwidth);
        GLES20.glUniform1f(dragDistanceLocation, 0.0F);
        GLES20.glUniform1f(alphaLocation, 1.0F);
        resetDrops();
        return true;
    }

    @Override
    public void draw() {
        GlState.enableBlend(true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
        // Stride is in bytes: stride floats of 4 bytes each.
        GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 4 * stride, 0);
        if(hasTexCoords) {
            GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());
            // Texture coordinates start 12 bytes in, right after the three position floats.
            GLES20.glVertexAttribPointer(shader.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 4 * stride, 12);
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDisableVertexAttribArray(shader.getPositionHandle());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Timing for the bursts runs here, after the draw: each active burst adds one drop per
        // period until it has made maxDrops, then goes inactive.
        long currentTime = System.currentTimeMillis();
        for(int i = 0; i < 5; ++i) {
            if(shortcuts[i].active && currentTime - shortcuts[i].startTime > shortcuts[i].period) {
                if(shortcuts[i].dropCount >= shortcuts[i].maxDrops) {
                    shortcuts[i].active = false;
                } else {
                    // Burst i owns drop slots i*3 upward, so burst 2's second drop (dropCount 1)
                    // goes to slot 7.
                    addDrop(shortcuts[i].dropCount + i * 3, shortcuts[i].touchX, shortcuts[i].touchY, shortcuts[i].profile);
                    ++shortcuts[i].dropCount;
                }

                // The timer restarts even on the tick that ends the burst.
                shortcuts[i].startTime = currentTime;
            }
        }

        GlState.disableBlend();
    }

    public void setAlpha(float f) {
        this.alpha = f;
    }

    /**
     * Turns a touch in pixels into a new burst: one drop now, and draw adds the rest.
     */
    public void addTouchDrop(float touchX, float touchY, RippleTuning.AmplitudeLevel profile, boolean isDownEvent) {
        // Moves the origin to the screen centre with y pointing up: on a 1080x1920 surface, pixel
        // (540, 0) becomes (0, +960 px) before conversion to units.
        touchX = CoordUtil.pixelsToUnits(touchX - 0.5F * (float)this.width);
        touchY = CoordUtil.pixelsToUnits(0.5F * (float)this.height - touchY);
        if(isDownEvent) {
            downPosition[0] = touchX;
            downPosition[1] = touchY;
        }

        // Cycles 0..4; from 4 the next index is 5 % 5 = 0, overwriting the oldest burst.
        shortcutIndex = ++shortcutIndex % 5;
        shortcuts[shortcutIndex].reset();
        shortcuts[shortcutIndex].touchX = touchX;
        shortcuts[shortcutIndex].touchY = touchY;
        shortcuts[shortcutIndex].profile = profile;
        int index = RippleTuning.AmplitudeLevel.toIndex(profile);
        shortcuts[shortcutIndex].period = RippleTuning.durations[index];
        // A profile with index n emits n+1 drops, spaced durations[n] ms apart.
        shortcuts[shortcutIndex].maxDrops = index + 1;
        addDrop(shortcuts[shortcutIndex].dropCount + shortcutIndex * 3, touchX, touchY, profile);
        ++shortcuts[shortcutIndex].dropCount;
        shortcuts[shortcutIndex].active = true;
        // Starting the timer here means draw adds the second drop one period after this first one.
        shortcuts[shortcutIndex].startTime = System.currentTimeMillis();
    }

    @Override
    public void setProjection(ProjectionType type, int width, int height) {
        super.setProjection(type, width, height);
        float w;
        float h;
        if(type == ProjectionType.ORTHO) {
            w = CoordUtil.pixelsToUnits(0.5F * (float)width / 1.0F);
            h = CoordUtil.pixelsToUnits(0.5F * (float)height / 1.0F);
            GLES20.glUniform4f(spaceInfoLocation, -w * 1.0F, w * 1.0F, -h * 1.0F, h * 1.0F);
        } else if(type == ProjectionType.FRUSTUM) {
            w = CoordUtil.pixelsToUnits(0.5F * (float)width / 4.0F);
            h = CoordUtil.pixelsToUnits(0.5F * (float)height / 4.0F);
            GLES20.glUniform4f(spaceInfoLocation, w * 4.0F, h * 4.0F, w * 4.0F * 2.0F, h * 4.0F * 2.0F);
        }

        // Restarting the frame clock keeps the next updateFrame from measuring time spent before
        // the resize.
        lastFrameTime = System.currentTimeMillis();
        timeDelta = 0.2F;
    }

    @Override
    public void setShader(ShaderProgram shaderProgram) {
        super.setShader(shaderProgram);
        this.setupDisplay();
    }

    public void setView(RenderSurfaceView view) {
        this.view = view;
    }

    public void setShortcutMode(boolean yes) {
        shortcutMode = yes;
    }

    public void setDragDistance(float dragDistance) {
        this.dragDistance = dragDistance;
        LogUtil.i("quilt RippleObject", "setDragDistance : " + this.dragDistance);
        // The shader gets this unit value; the raw pixel value is kept only for getDragDistance.
        this.normalizedDrag = CoordUtil.pixelsToUnits(dragDistance);

    }

    /**
     * Stores the colour and sends it to uShortcutColor right away, so the shader must be current;
     * always returns true.
     */
    public boolean setShortcutColor(float r, float g, float b, float a) {
        shortcutColor[0] = r;
        shortcutColor[1] = g;
        shortcutColor[2] = b;
        shortcutColor[3] = a;
        GLES20.glUniform4f(shader.getUniformLocation("uShortcutColor"), shortcutColor[0], shortcutColor[1], shortcutColor[2], shortcutColor[3]);
        return true;
    }

    /**
     * Makes the shader current and looks up every uniform location, giving ripple and shortcut
     * modes start values of alpha 1 and off.
     */
    @Override
    protected void bindUniforms() {
        shader.use();
        for(int i = 0; i < 15; ++i) {
            // Builds the struct names uDrop1..uDrop15 and the dropInfo and periodScale fields of
            // each.
            String dropName = "uDrop" + (i + 1);
            drops[i].dropInfoLocation = shader.getUniformLocation(dropName + ".dropInfo");
            drops[i].periodScaleLocation = shader.getUniformLocation(dropName + ".periodScale");
        }

        spaceInfoLocation = shader.getUniformLocation("uSpaceInfo");

        dragDistanceLocation = shader.getUniformLocation("uDragDistance");
        alphaLocation = shader.getUniformLocation("uAlpha");
        GLES20.glUniform1f(alphaLocation, 1.0F);
        shortcutModeLocation = shader.getUniformLocation("uIsShortcutMode");
        GLES20.glUniform1i(shortcutModeLocation, 0);
        downPosLocation = shader.getUniformLocation("uDownPos");
    }

    @Override
    public void onResume() {
        super.onResume();
        resetDrops();
    }

    @Override
    public void updateFrame() {
        long currentTimeMillis = System.currentTimeMillis();
        timeDelta = 0.001F * (float)(currentTimeMillis - lastFrameTime);
        timeDelta = Math.min(timeDelta, 0.2F);
        lastFrameTime = currentTimeMillis;
        this.uploadDropUniforms();

        // Requests another frame only while some drop is still active, so rendering stops once all
        // ripples have faded.
        for(int i = 0; i < 15; ++i) {
            if(drops[i].active) {
                view.requestRender();
                break;
            }
        }

        // An exact zero is sent as -1e-5, so the shader gets a value below zero whenever no drag
        // is set.
        if(Float.compare(normalizedDrag, 0.0F) == 0) {
            GLES20.glUniform1f(dragDistanceLocation, -1.0E-5F);
        } else {
            GLES20.glUniform1f(dragDistanceLocation, normalizedDrag);
        }

        GLES20.glUniform1f(alphaLocation, alpha);
        if(shortcutMode) {
            GLES20.glUniform1i(shortcutModeLocation, 1);
        } else {
            GLES20.glUniform1i(shortcutModeLocation, 0);
        }

        GLES20.glUniform2f(downPosLocation, downPosition[0], downPosition[1]);
    }

    /**
     * Returns the slot set by the most recent addDrop.
     */
    public RippleState getLastDrop() {
        return drops[currentDrop];
    }

    /**
     * Clears every drop and the drag distance; runs on shader setup and on resume.
     */
    public void resetDrops() {
        for(int i = 0; i < 15; ++i) {
            drops[i].reset();
        }

        normalizedDrag = 0.0F;
    }

    public float getDragDistance() {
        return dragDistance;
    }

    /**
     * One touch burst: its position, amplitude profile, drop count and limit, and the timing that
     * draw uses to space its drops.
     */
    class ShortcutRipple {
        RippleTuning.AmplitudeLevel profile;
        boolean active;
        int dropCount;
        float touchX;
        float touchY;
        int maxDrops;
        long period;
        long startTime;

        ShortcutRipple() {
            this.dropCount = 0;
            this.active = false;
            this.touchX = 0.0F;
            this.touchY = 0.0F;
            this.maxDrops = 3;
        }

        /**
         * period and profile are left as they are; addTouchDrop sets them again right after each
         * reset.
         */
        void reset() {
            this.active = false;
            this.maxDrops = 3;
            this.dropCount = 0;
            this.touchX = 0.0F;
            this.touchY = 0.0F;
            this.startTime = 0L;
        }
    }
}
