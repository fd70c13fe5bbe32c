/*
 * Moves one textured drop across the screen in response to touches and drives its wobble and
 * respawn animation. launch aims the drop away from a touch point and sets its speeds, while
 * setProgress turns the drag offset into a speed boost. On each frame, render advances the
 * position with applyMotion or animateBounce, depending on mode, and draws the quad. When the drop
 * leaves the screen, bounce either respawns it at a side edge or, once the listener reports
 * finished, wraps it to the opposite edge. setState must precede render, and setListener must
 * precede the drop leaving the screen.
 */
package com.obvalix.ripple.effect;

import android.content.Context;
import android.opengl.GLES20;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.obvalix.common.gl.CoordUtil;
import com.obvalix.common.gl.GlObject;
import com.obvalix.common.gl.GlState;
import com.obvalix.common.gl.GlTypes.ProjectionType;

import java.util.Random;

public class RippleDrop extends GlObject {
    private float directionX = 1.0f;
    private float directionY = 1.0f;
    /**
     * Time of the last drag jump of more than 10 pixels; applyMotion fades the boost over the 800
     * ms after it.
     */
    private long dragStartTime = 0;
    private float lastTouch = 0.0f;
    private Interpolator interpolator = null;
    /**
     * Drag offset divided by the distance to the touch point, used as the boost multiplier; 0
     * means no boost.
     */
    private float progress = 0.0f;
    /**
     * sinking and wave drive a rocking rotation after a touch close to the drop.
     */
    private boolean sinking = false;
    private Random random = null;
    private float wave = 0.0f;
    private float angle = 0.0f;
    private float maxDistance = 0.0f;
    private float speedX = 0.0f;
    private float speedY = 0.0f;
    private float scale = 0.0f;
    private RippleState state = null;
    /**
     * 0 drifts under applyMotion; 1 slides in from a side edge under animateBounce.
     */
    private int mode = 0;
    private float targetX = 0.0f;
    private float targetY = 0.0f;
    private float wobble = 0.0f;
    private long startTime = 0;
    private float spread = 0.0f;
    /**
     * Which bound was crossed, as set by isOutOfBounds: 0 right, 1 left, 2 top, 3 bottom.
     */
    private int edge = 0;
    private float scaleFactorX = 1.0f;
    private float scaleFactorY = 1.0f;
    private float scaleFactorZ = 1.0f;
    private float positionX = 0.0f;
    private float positionY = 0.0f;

    private Listener listener = null;

    public RippleDrop(Context context, boolean usesCoords, boolean usesColor) {
        super(context, usesCoords, usesColor);
    }

    private float alpha = 1.0f;
    private int alphaLocation = -1;

    public void setAlpha(float value) {
        alpha = value;
    }

    @Override
    protected void bindUniforms() {
        shader.use();

        alphaLocation = shader.getUniformLocation("uAlpha");

        GLES20.glUniform1f(alphaLocation, 1.f);
    }

    @Override
    public void draw() {
        GlState.enableBlend(true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        // Three floats per vertex, giving a 12-byte stride.
        GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shader.getPositionHandle());

        if (hasTexCoords) {
            GLES20.glVertexAttribPointer(shader.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());
        }

        // Four vertices drawn as a triangle strip make up the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.getPositionHandle());
        GlState.disableBlend();
    }

    @Override
    public void render() {
        GLES20.glUniform1f(alphaLocation, alpha);
        glState.loadIdentity();

        // Edge handling runs only while progress is below maxDistance.
        if (progress < maxDistance) bounce();

        float coordX = CoordUtil.pixelsToUnits(positionX - width * .5f);
        float coordY = CoordUtil.pixelsToUnits(height * .5f - positionY);

        switch (mode) {
            case 0: {
                applyMotion();
                // z lifts the quad 2 units above the ripple radius; in mode 1 the decaying wobble
                // is added on top.
                glState.translate(coordX, coordY, state.radius + 2.0f);
                break;
            }
            case 1: {
                animateBounce();
                glState.translate(coordX, coordY, wobble + state.radius + 2.0f);
                break;
            }
        }

        glState.rotate(angle, 0.0f, 0.0f, 1.0f);
        applyAndDraw();
    }

    public void flipX() {
        directionX = -directionX;
    }

    public void flipY() {
        directionY = -directionY;
    }

    private void restart() {
        randomizeStart();
        startTime = System.currentTimeMillis();
        wobble = 8.0f;
    }

    /**
     * While the listener is not finished, the drop respawns with a slide-in; once it is finished,
     * the drop is placed on the edge opposite the one it left, so leaving past the right (edge 0)
     * puts it at x 0.
     */
    private void bounce() {
        if (!isOutOfBounds()) return;

        if (!listener.isFinished()) {
            mode = 1;
            restart();
        } else {
            mode = 0;

            switch (edge) {
                case 0: positionX = 0.0f; break;
                case 1: positionX = width; break;
                case 2: positionY = height; break;
                case 3: positionY = 0.0f; break;
            }
        }
    }

    private boolean isOutOfBounds() {
        // The drop must pass 20 pixels beyond a bound before it counts as out.
        if (positionX > (width + 20.0f)) {
            edge = 0;
            return true;
        }

        if (positionX < -20.0f) {
            edge = 1;
            return true;
        }

        if (positionY > (height + 20.0f)) {
            edge = 3;
            return true;
        }

        if (positionY < -20.0f) {
            edge = 2;
            return true;
        }

        return false;
    }

    private void animateBounce() {
        // Over 2500 ms the wobble falls linearly from 8 to 0 and x slides in by up to spread; at
        // 1250 ms, ratio 0.5 gives wobble 4 and x = spread/2, an eighth of the width from the left
        // edge.
        long elapsed = System.currentTimeMillis() - startTime;

        if (elapsed < 2500) {
            float ratio = elapsed / 2500.0f;
            wobble = 8.0f * (1.0f - ratio);

            if (positionX < .5f * width) {
                positionX = ratio * spread;
            } else {
                positionX = width - (ratio * spread);
            }
        } else {
            // After the slide, motion is zeroed, drifting resumes and the listener gets the final
            // position.
            wobble = 0.0f;
            speedX = 0.0f;
            speedY = 0.0f;
            wave = 0.0f;
            mode = 0;

            listener.onMove(positionX, positionY);
        }
    }

    private void randomizeStart() {
        int side = random.nextInt(2);
        boolean leftSide = true;

        if (side == 1) leftSide = false;

        positionX = leftSide ? 0.0f : width;
        // y lands in the middle half of the height; (int) height must be at least 2 so the bound
        // is positive, since Random.nextInt throws otherwise.
        positionY = height * .25f + random.nextInt((int) height / 2);

        spread = width * .25f;
    }

    private void applyMotion() {
        // AccelerateInterpolator gives t squared, so the boost is (1 - ratio)^4 times progress,
        // plus 1; at 400 ms with progress 2, ratio 0.5 gives 0.0625 * 2 + 1 = 1.125.
        long elapsed = System.currentTimeMillis() - dragStartTime;
        float ratio = elapsed / 800.0f;
        float engine = 0.0f;

        if (ratio < 1.0f) {
            engine = interpolator.getInterpolation(1.0f - ratio);
        } else {
            // Once 800 ms have passed, progress is cleared, so the boost stays at 1 until
            // setProgress raises it.
            progress = 0.0f;
        }

        float boost = interpolator.getInterpolation(engine) * progress;
        boost += 1.0f;

        float xSpeed = speedX * scale * boost * directionX;

        float ySpeed = boost * (speedY * scale) * directionY;

        positionX += xSpeed;
        positionY += ySpeed;

        // Speeds decay each frame, x by 0.1 and y by 0.2, down to a floor of 1.
        if (speedX > 1.0f) {
            speedX -= .1f;
        } else {
            speedX = 1.0f;
        }

        if (speedY > 1.0f) {
            speedY -= .2f;
        } else {
            speedY = 1.0f;
        }

        if (sinking) {
            float rocker = wave * scale;

            // The drop tilts by wave * scale per frame, one way or the other depending on which
            // side of the touch x it is on, while wave falls by 0.1 until it reaches 0.
            if (positionX > targetX) {
                angle += rocker;
            } else {
                angle -= rocker;
            }

            if (wave > 0.0f) {
                wave -= .1f;
            } else {
                wave = 0.0f;
                sinking = false;
            }
        }
    }

    public void launch(float coordX, float coordY, float value) {
        targetX = coordX;
        targetY = coordY;
        // scale grows with value from a base of 0.4 and multiplies both speeds in applyMotion.
        scale = 0.4f + value;

        // Euclidean over Manhattan distance is 1 along an axis and about 0.71 on a diagonal.
        // Example: a drop at (500, 500) and a touch at (800, 900), with width 1000 and height
        // 2000, give distance 500, length 700 and ratio 0.714, so speedX = 700 * 0.714 / 100 = 5.0
        // and speedY = 1600 * 0.714 / 200 = 5.7.
        float distance = (float) Math.sqrt((positionX - targetX) * (positionX - targetX) + (positionY - targetY) * (positionY - targetY));
        float length = Math.abs(positionX - targetX) + Math.abs(positionY - targetY);
        float ratio = distance / length;

        speedX = (width - Math.abs(positionX - targetX)) * ratio / (width / 10.0f);
        speedY = (height - Math.abs(positionY - targetY)) * ratio / (height / 10.0f);

        // Directions point away from the touch, so the drop is pushed off rather than pulled in.
        if (coordX > positionX) {
            directionX = -1.0f;
        } else {
            directionX = 1.0f;
        }

        if (coordY > positionY) {
            directionY = -1.0f;
        } else {
            directionY = 1.0f;
        }

        // A touch within 80 pixels starts rocking with wave = (height - distance) / 150; height
        // 2000 and distance 50 give 13.
        if (distance < 80) {
            sinking = true;
            wave = (height - distance) / 150.0f;
        }
    }

    @Override
    public void setProjection(ProjectionType pt, int width, int height) {
        super.setProjection(pt, width, height);
        // Created only in setProjection, so launch, render and the randomize methods must come after it.
        interpolator = new AccelerateInterpolator();
        random = new Random();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setState(RippleState state) {
        this.state = state;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setProgress(float offset) {
        // distance is floored at 10 so that a touch almost on the drop does not produce a huge
        // progress.
        float distance = (float) Math.sqrt((positionX - targetX) * (positionX - targetX) + (positionY - targetY) * (positionY - targetY));
        if (distance < 10) distance = 10;

        // A jump of more than 10 pixels since the last offset restarts the 800 ms boost window.
        if ((offset - lastTouch) > 10) {
            dragStartTime = System.currentTimeMillis();
        }

        // progress changes only when the offset exceeds the distance, so offset 300 at distance
        // 200 gives 1.5; a zero offset clears it, and any other value leaves it as it was.
        if ((distance < offset) && (Float.compare(offset, 0.0f) != 0)) {
            progress = offset / distance;
        } else if (Float.compare(offset, 0.0f) == 0) {
            progress = 0.0f;
        }

        lastTouch = offset;
    }

    public interface Listener {
        boolean isFinished();

        void onMove(float x, float y);
    }

    public float getRadius() {
        return state.radius;
    }

    public float getDirectionX() {
        return directionX;
    }

    public float getDirectionY() {
        return directionY;
    }

    public int getMode() {
        return mode;
    }

    public float getAngle() {
        return angle;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getWobble() {
        return wobble;
    }

    public void resetSpeedX() {
        speedX = 1.0f;
    }

    public void resetSpeedY() {
        speedY = 1.0f;
    }

    public void randomizePosition() {
        // Places the drop in the middle half of both axes; width and height must each be at least
        // 2 for the Random bound to be positive.
        positionX = width * .25f + random.nextInt((int) width / 2);
        positionY = height * .25f + random.nextInt((int) height / 2);
    }
}
