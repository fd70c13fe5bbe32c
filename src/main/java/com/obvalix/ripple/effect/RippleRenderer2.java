/*
 * Drives an OpenGL lock-screen ripple: touch callbacks start, grow, cancel or complete a ripple,
 * and each rendered frame advances a small state machine and then draws the ripple plane, five
 * drifting sprites from mLeaves with their shadows, a fan overlay, a hole sprite and two icon
 * sprites. onSurfaceCreated compiles the shaders and loads the textures, and onSurfaceChanged then
 * builds the shapes and sets mGLReady; onTouchDown and setIcon do nothing until that flag is set.
 * Touch handlers write shared fields (drag origin, distance, state, mode, timestamps) that
 * updateAnimation reads on the next onDrawFrame. Bitmaps handed in from outside are only stored
 * and flagged, and are uploaded at the start of the next frame. setSurfaceView and setCallback
 * must be called before the surface and the frames start, since shader setup and frame handling
 * use both. A stored first-run flag and a timeout choose between two ripple vertex shaders.
 */
package com.obvalix.ripple.effect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.gl.BitmapUtil;
import com.obvalix.common.gl.GlTypes;
import com.obvalix.common.gl.PlaneBounds;
import com.obvalix.common.gl.RenderSurfaceView;
import com.obvalix.common.gl.Renderer;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.hardware.gles.GlVersionDetector;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.ripple.R;
import com.xlocker.core.sdk.LogUtil;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Registers itself as the listener of each of the five mLeaves entries in the constructor, so the
 * drops can call back into this renderer.
 */
public class RippleRenderer2 implements Renderer, RippleDrop.Listener {

    /**
     * Host hooks: onRippleFinished is called from animation state 4, touch events are forwarded
     * through dispatchTouchEvent, a drag listener is added two frames after a ripple starts, and
     * listeners are removed with a null argument on release and on reset.
     */
    public interface RippleCallback {
        void onRippleFinished();

        void addDragListener(LockDragLayerEffect.OnCompleteListener listener);

        boolean dispatchTouchEvent(MotionEvent event);

        void removeDragListener(LockDragLayerEffect.OnCompleteListener listener);
    }

    /**
     * Chosen from the ordinal of the detected GL version in the constructor; an ordinal outside 0
     * to 2 leaves it at 0.
     */
    private int mGLFormat;

    private int mScreenWidth;

    private int mScreenHeight;

    /**
     * Drag distance and hole scale captured in onDrawFrame just before they are zeroed for a
     * suppressed frame.
     */
    private float mSavedDragDistance;

    private float mSavedHoleScale;

    /**
     * True after a suppressed frame, so the first unsuppressed frame logs the saved values once
     * and then clears it.
     */
    private boolean mIconScaleRestored;

    /**
     * Start time in milliseconds of the release animation (cancel or unlock); updateAnimation
     * measures its progress from here.
     */
    private long mAnimationCount;

    /**
     * Straight-line distance in pixels from the drag origin to the latest touch point, updated in
     * onTouchDrag and onTouchUp.
     */
    private float mTouchDistance = 0.0F;

    private AccelerateInterpolator mInterpolator = new AccelerateInterpolator();

    private boolean mIconNeedUpdate = false;

    private boolean mIsIconMode = false;

    /**
     * Set by setLockScreenImage and cleared when the texture is uploaded on the GL thread, either
     * in onSurfaceChanged or at the start of a frame.
     */
    private boolean mLockScreenNeedUpdate = false;

    /**
     * False from the start of onSurfaceCreated until the end of onSurfaceChanged; gates
     * onTouchDown, setIcon and the touch-down branch of onTouchDrag.
     */
    private boolean mGLReady = false;

    /**
     * Drag length past which a release starts the unlock animation; also the cap that
     * setRippleScale applies to the ripple distance.
     */
    private float mMaxDistance = 0.0F;

    /**
     * Distance the unlock animation grows the ripple to, computed in onSurfaceCreated from the
     * screen diagonal.
     */
    private float mMaxDragDistance = 0.0F;

    private float mMaxDragHeight = 0.0F;

    private float mMaxDragWidth = 0.0F;

    private RippleCallback mCallback;

    /**
     * Set when a ripple starts; checkAnimationEnd clears it on the second frame after that.
     */
    private boolean mRippling = false;

    /**
     * Makes the release sound and the listener removal happen only once per state-5 fade.
     */
    private boolean mEventSent = false;

    private Context mContext = null;

    /**
     * Current ripple distance, passed to the ripple renderer and through scaleFor to the hole
     * sprite.
     */
    private float mDistance = 0.0F;

    /**
     * Ripple origin: the touch point, or the icon position in icon mode.
     */
    private float mDragX = 0.0F;

    private float mDragY = 0.0F;

    private int mFrameCount = 0;

    /**
     * Time of the last created drop; the idle branch re-drops after 2000 ms, and onTouchUp
     * compares a tap against it.
     */
    private long mLastTime = 0L;

    /**
     * 320 divided by densityDpi, set at the end of onSurfaceCreated; scaleFor uses 1 until then.
     */
    private float mPpi = 1.0F;

    private float mOverlayScale = 0.0F;

    private float mIconX = 0.0F;

    private float mIconY = 0.0F;

    private boolean mIsDragging = false;

    private float mDragThreshold = 0.0F;

    private float mPressure = 0.0F;

    /**
     * Release mode: 0 for none, 2 for cancel and 3 for unlock, as logged by dumpMode.
     */
    private int mRippleAnimMode = 0;

    /**
     * Animation state read by updateAnimation: 1 is set on touch down, 2 once the ripple grows, 3
     * on a drag release, 4 when finished and 5 for the tap-release fade. Values other than 3, 4
     * and 5 take the idle branch.
     */
    private int mRippleAnimState = 0;

    private RenderSurfaceView mSurfaceView = null;

    private ShaderProgram mRippleShader = null;

    private ShaderProgram mAlphaTestedShader = null;

    private ShaderProgram mColorPixelShader = null;

    private ShaderProgram mTransPixelShader = null;

    /**
     * Interpolated progress of the release animation, from 0 to 1.
     */
    private float mInitAnimCount = 0.0F;

    /**
     * mDistance at the moment of release; the cancel animation shrinks from it and the unlock
     * animation grows from it.
     */
    private float mLocalProgress = 0.0F;

    /**
     * Time base of the state-5 fade; addRippleDrop also sets it whenever it creates a drop.
     */
    private long mAnimCount = 0L;

    private boolean mEnableOverlayFanShape = true;

    /**
     * Fan overlay alpha: updateFade lowers it in mFadeGap steps and advanceOverlayFade raises it
     * in 0.1 steps.
     */
    private float mFanAlpha = 1.0F;

    /**
     * Amount updateFade removes per step; setIcon raises it to 0.5 and resetFade restores 0.2.
     */
    private float mFadeGap = 0.2F;

    private boolean mIconBitmapNeedUpdate = false;

    /**
     * Milliseconds after touch down before updateFade starts lowering the fan alpha.
     */
    private long mFadeCount = 300L;

    private long mLastStartTime = 0L;

    private float mShortcutOffsetX = 0.0F;

    private float mShortcutOffsetY = 0.0F;

    /**
     * Cleared when the drag listener is added and set by that listener's onComplete; while it is
     * false, onDrawFrame zeroes the ripple and the hole for the frame.
     */
    private boolean mCanLockDrag = false;

    private Bitmap mIconBitmap = null;

    private Bitmap mLockScreenBitmap = null;

    private Bitmap mOverlayIconBitmap = null;

    /**
     * Preference file and keys for whether the shader test has run and whether to use the le
     * vertex shader. MODE_MULTI_PROCESS is used, so the flags written before System.exit are read
     * by the next process.
     */
    private static final String PREFS_NAME = "ripple_config";

    private static final String FIRST_TIME_KEY = "first_time";

    private static final String USE_LE_VERSION_KEY = "use_le_version";

    /**
     * Base names set by initFileNames; initShaders turns them into .dat paths with a version
     * suffix and then resets them to the base names.
     */
    private String mRippleFragShaderName;

    private String mTransFragShaderName;

    private String mFragShaderName;

    private String mSolidFragShaderName;

    // Watchdog for the first shader compilation: if it hangs, fall back to the le shader and restart.
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("ripple", "create ripple shader timeout, kill myself and use le version.");
            // Clearing the first-time flag and setting the le flag means the next start skips the
            // test and loads ripple_vs_le directly; commit writes both flags synchronously, before
            // the exit.
            saveFirstTime(false);
            saveUseLeVersion(true);
            System.exit(0);
        }
    };

    /**
     * Opaque grey (70, 70, 70, 255), used as the ripple shortcut color and as the solid texture of
     * the icon sprite.
     */
    private static final int BG_COLOR_R = 70;

    private static final int BG_COLOR_G = 70;

    private static final int BG_COLOR_B = 70;

    private static final int BG_COLOR_A = 255;

    /**
     * Stored in R, G, B, A order; onSurfaceCreated divides each entry by 255 for the shortcut
     * color and reorders them for Color.argb.
     */
    private int mRippleColor[] = new int[] { BG_COLOR_R, BG_COLOR_G, BG_COLOR_B, BG_COLOR_A };

    /**
     * Parallel arrays: the shadow at index i follows the drop at the same index in updateLeaves.
     */
    private RippleDrop[] mLeaves = new RippleDrop[5];

    private RippleSprite[] mLeafShadows = new RippleSprite[5];

    private long mShowTime = 0L;

    private RippleSoundPlayer mSoundPlayer = null;

    private RippleRenderer mRenderer = null;

    private OverlaySprite mIconSprite = null;

    private OverlaySprite mIconOverlay = null;

    private OverlaySprite mFanOverlay = null;

    private OverlaySprite mHole = null;

    private boolean mIsGLReady = false;

    /**
     * maxDistance is the drag length that counts as an unlock.
     * Only objects are built here; shapes, shaders and textures come later in the surface
     * callbacks.
     */
    public RippleRenderer2(Context context, float dragThreshold, float maxDistance) {
        this.mContext = context;
        // Draws the full-screen ripple mesh; the four overlay sprites below all use transparent
        // blending.
        this.mRenderer = new RippleRenderer(context, true, false);
        this.mIconSprite = new OverlaySprite(this.mContext, true, false, GlTypes.BlendMode.TRANPARENT);
        this.mIconOverlay = new OverlaySprite(this.mContext, true, false, GlTypes.BlendMode.TRANPARENT);
        this.mFanOverlay = new OverlaySprite(this.mContext, true, false, GlTypes.BlendMode.TRANPARENT);
        this.mHole = new OverlaySprite(this.mContext, true, false, GlTypes.BlendMode.TRANPARENT);
        for (int i = 0; i < 5; ++i) {
            this.mLeaves[i] = new RippleDrop(this.mContext, true, false);
            this.mLeafShadows[i] = new RippleSprite(this.mContext, true, false, GlTypes.BlendMode.TRANPARENT);
            this.mLeaves[i].setListener(this);

        }
        this.mSoundPlayer = new RippleSoundPlayer(context);
        // Chooses the format from the detected GL version ordinal; the switch has no default, so
        // any other ordinal leaves mGLFormat at 0.
        switch (GlVersionDetector.detect(context).ordinal()) {
            case 0:
                this.mGLFormat = 37168;
                break;
            case 1:
                mGLFormat = 35633;
                break;
            case 2:
                mGLFormat = 34624;
                break;
        }
        // The base shader names must be set before initShaders builds file paths from them.
        initFileNames();
        mDragThreshold = dragThreshold;
        mMaxDistance = maxDistance;


    }

    /**
     * Relaunches every drop from the current ripple origin (mDragX, mDragY), not from x and y,
     * using the raw pressure as the launch magnitude, and then adds a ripple drop at x, y with the
     * amplitude level for that pressure.
     */
    private void startRipple(float x, float y, float pressure, boolean create) {
        setLeavesPosition(mDragX, mDragY, pressure);
        addRippleDrop(x, y, amplitudeFor(pressure), create);
    }

    /**
     * With create true a new drop is made, the hole moves to it, and both mLastTime and mAnimCount
     * restart from the current time. With false only the renderer receives the point, and neither
     * the timers nor the hole change.
     */
    private void addRippleDrop(float x, float y, RippleTuning.AmplitudeLevel amp, boolean create) {
        this.mRenderer.addTouchDrop(x, y, amp, create);
        if (create) {
            this.mHole.setPosition(x, y);
            this.mLastTime = System.currentTimeMillis();
            this.mAnimCount = this.mLastTime;
        }
    }

    private void setRippleMode(int mode) {
        mRippleAnimMode = mode;
        dumpMode(null);
    }

    /**
     * Lowers the fan alpha by mFadeGap once more than mFadeCount ms have passed since touch down;
     * a now of 0 forces a step every call. The alpha never goes below 0: with the default gap of
     * 0.2 it goes from 1.0 through 0.8, 0.6 and 0.4 to about 0.2, and then, being no more than the
     * gap, to 0.
     */
    private void updateFade(long now) {
        if ((now - this.mLastStartTime > this.mFadeCount) || (now == 0L)) {
            if (this.mFanAlpha <= this.mFadeGap) {
                this.mFanAlpha = 0.0F;
                this.mFanOverlay.setAlpha(this.mFanAlpha);
            } else {
                this.mFanAlpha -= this.mFadeGap;
                this.mFanOverlay.setAlpha(this.mFanAlpha);
            }
        }
    }

    /**
     * Resolves a close pair one axis at a time. If both drops move in exactly the same direction,
     * only the trailing one has its speed reset. For example, with both X directions negative and
     * x1 = 10, x2 = 50, leaf2 trails and is reset. If the directions differ, leaf2 alone is
     * flipped and reset. The same steps then repeat for Y, reusing vx1 and vx2.
     */
    private void leavesCollided(RippleDrop leaf1, RippleDrop leaf2) {
        float x1 = leaf1.getPositionX();
        float x2 = leaf2.getPositionX();
        float y1 = leaf1.getPositionY();
        float y2 = leaf2.getPositionY();
        float vx1 = leaf1.getDirectionX();
        float vx2 = leaf2.getDirectionX();
        if (Float.compare(vx1, vx2) == 0) {
            if (vx2 < 0) {
                if (x1 < x2) {
                    leaf2.resetSpeedX();
                } else {
                    leaf1.resetSpeedX();
                }
            } else {
                if (x1 < x2) {
                    leaf1.resetSpeedX();
                } else {
                    leaf2.resetSpeedX();
                }
            }
        } else {         // if two directions are different, then just reverse the 2nd leaf
            leaf2.flipX();
            leaf2.resetSpeedX();
        }

        // vx1 and vx2 are reused here for the Y directions.
        vx1 = leaf1.getDirectionY();
        vx2 = leaf2.getDirectionY();

        if (Float.compare(vx1, vx2) == 0) {
            if (vx2 < 0) {
                if (y1 < y2) {
                    leaf2.resetSpeedY();
                } else {
                    leaf1.resetSpeedY();
                }
            } else {
                if (y1 < y2) {
                    leaf1.resetSpeedY();
                } else {
                    leaf2.resetSpeedY();
                }
            }
        } else {         // if two directions are different, then just reverse the second leaf
            leaf2.flipY();
            leaf2.resetSpeedY();
        }
    }

    /**
     * Logs modes 0, 2 and 3; mode 1 is not logged.
     */
    private void dumpMode(String extra) {
        switch (mRippleAnimMode) {
            case 0:
                LogUtil.d("ripple", extra + " mRippleAnimMode=RIPPLE_MODE_NONE");
                break;
            case 2:
                LogUtil.d("ripple", extra + " mRippleAnimMode=RIPPLE_MODE_CANCEL");
                break;
            case 3:
                LogUtil.d("ripple", extra + " mRippleAnimMode=RIPPLE_MODE_UNLOCK");
        }
    }

    /**
     * Uses commit rather than apply, so the flag is on disk before the method returns.
     */
    private void saveUseLeVersion(boolean use) {
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(USE_LE_VERSION_KEY, use);
        editor.commit();
    }

    /**
     * Maps pressure to three amplitude levels: below 0.2 is low, below 0.5 is medium, anything
     * else is high. For example, 0.35 gives medium.
     */
    private RippleTuning.AmplitudeLevel amplitudeFor(float pressure) {
        RippleTuning.AmplitudeLevel level = null;
        if (pressure < 0.2F) {
            level = RippleTuning.AmplitudeLevel.AMP_LEVEL_LOW;
        } else if (pressure < 0.5F) {
            level = RippleTuning.AmplitudeLevel.AMP_LEVEL_MED;
        } else {
            level = RippleTuning.AmplitudeLevel.AMP_LEVEL_HIGH;
        }
        return level;
    }

    private void setRippleState(int state) {
        mRippleAnimState = state;
        dumpState(null);
    }

    private void dumpState(String extra) {
    }

    private void saveFirstTime(boolean firstTime) {
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FIRST_TIME_KEY, firstTime);
        editor.commit();
    }

    /**
     * Linear in both distance and mPpi: a distance of 100 at 320 dpi (mPpi 1) gives a hole scale
     * of about 0.29.
     */
    private float scaleFor(float distance) {

       return 0.002913583F * distance * mPpi;

    }

    /**
     * Starts a fresh ripple for a touch. In icon mode the ripple starts at the icon's position
     * rather than at the touch, and the icon overlays are shown at full overlay scale.
     */
    private void startRippleAt(float x, float y, float pressure) {
        // Both icon sprites are hidden and shortcut mode is turned off first, so only icon mode
        // turns them back on below.
        this.mIconSprite.hide();
        this.mIconOverlay.hide();
        this.mRenderer.setShortcutMode(false);
        if (this.mEnableOverlayFanShape) {
            this.mFanOverlay.show();
        }
        this.mIconSprite.setScale(1.0F, 1.0F, 1.0F);
        this.mIsDragging = true;
        this.mRippling = true;
        this.mSoundPlayer.playSound(RippleSoundPlayer.SOUND_TOUCH_DOWN);
        this.mRenderer.show();
        this.mIsGLReady = false;
        if (!this.mIsIconMode) {
            this.mDragX = x;
            this.mDragY = y;
        } else {
            this.mDragX = this.mIconX;
            this.mDragY = this.mIconY;
            this.mIconSprite.show();
            this.mIconOverlay.show();
            this.mRenderer.setShortcutMode(true);
            this.mOverlayScale = 1.0F;
        }
        // The ripple restarts at zero distance, and the hole stays hidden until setRippleScale
        // shows it.
        this.mDistance = 0.0F;
        this.mRenderer.setDragDistance(this.mDistance);
        this.mHole.hide();
        startRipple(this.mDragX, this.mDragY, pressure, true);
    }

    private void setLeavesPosition(float x, float y, float mag) {
        for (int i = 0; i < this.mLeaves.length; i++) {
            this.mLeaves[i].launch(x, y, mag);
        }
    }

    /**
     * Mode 2 with state 3 makes updateAnimation shrink mDistance from the release value to 0 over
     * 300 ms.
     */
    private void onTouchCancelled() {
        setRippleMode(2);
        setRippleState(3);
        this.mLocalProgress = this.mDistance;
        this.mAnimationCount = System.currentTimeMillis();
    }

    private void applyPendingIcon() {
        if (this.mIconNeedUpdate) {
            this.mIconNeedUpdate = false;
            this.mIconOverlay.updateTexture(this.mIconBitmap);
            this.mRenderer.setShortcutMode(true);
        }
    }

    /**
     * On the second frame after a ripple starts, adds a drag listener and clears mCanLockDrag, so
     * onDrawFrame keeps the ripple zeroed until that listener completes. A new listener object is
     * added each time a ripple starts.
     */
    private void checkAnimationEnd() {
        if (this.mRippling) {
            this.mFrameCount++;
            if (this.mFrameCount >= 2) {
                this.mCanLockDrag = false;
                this.mCallback.addDragListener(new LockDragLayerEffect.OnCompleteListener() {

                    @Override
                    public void onComplete() {
                        mCanLockDrag = true;

                    }
                });

                this.mFrameCount = 0;
                this.mRippling = false;
                this.mEventSent = false;
            }
        }
    }

    /**
     * Visits each unordered pair of drops in mode 0 once (10 pairs for five drops) and collides
     * them when their centers are less than 120 units apart. The lower index is passed first, so
     * the higher one is the drop flipped when the directions differ.
     */
    private void resolveLeafCollisions() {
        for (int i = 0; i < this.mLeaves.length; i++) {
            if (this.mLeaves[i].getMode() == 0) {
                for (int j = i + 1; j < this.mLeaves.length; j++) {
                    if (this.mLeaves[j].getMode() == 0) {
                        float dx = this.mLeaves[i].getPositionX()
                                - this.mLeaves[j].getPositionX();
                        float dy = this.mLeaves[i].getPositionY()
                                - this.mLeaves[j].getPositionY();
                        float dst = (float) Math.sqrt(dx * dx + dy * dy);
                        if (dst < 120.0F) {
                            leavesCollided(this.mLeaves[i], this.mLeaves[j]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the GL thread in onDrawFrame, because the upload needs the current GL context.
     */
    private void applyLockScreenImage() {
        if (this.mLockScreenNeedUpdate) {
            this.mLockScreenNeedUpdate = false;
            this.mRenderer.updateTexture(this.mLockScreenBitmap);
        }
    }

    private void applyOverlayBitmap() {
        if (this.mIconBitmapNeedUpdate) {
            this.mIconBitmapNeedUpdate = false;
            this.mFanOverlay.updateTexture(this.mOverlayIconBitmap);
        }
    }

    /**
     * Builds a directory from the data directory, "data" and the package name, then adds the
     * version name and ".dat" to each base shader name. If the package lookup throws, the names
     * stay as base names. Files in that directory whose names start with "ripple" and end in "dat"
     * are deleted before the shaders load.
     */
    private void initShaders() {
        StringBuilder pathName = new StringBuilder(Environment.getDataDirectory()
                .getAbsolutePath());
        pathName.append(File.separatorChar);
        pathName.append("data");
        pathName.append(File.separatorChar);
        pathName.append(mContext.getPackageName());
        pathName.append(File.separatorChar);
        try {
            String versionName = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionName;
            StringBuilder sb = new StringBuilder();
            sb.append("_");
            sb.append(versionName);
            sb.append(".dat");
            versionName = sb.toString();

            mRippleFragShaderName = pathName + mRippleFragShaderName + versionName;
            mFragShaderName = pathName + mFragShaderName + versionName;
            mTransFragShaderName = pathName + mTransFragShaderName + versionName;
            mSolidFragShaderName = pathName + mSolidFragShaderName + versionName;
        } catch (Exception e) {
        }
        File shader = new File(new String(pathName));
        if (shader.exists() && shader.listFiles() != null
                && shader.listFiles().length > 0) {
            for (File file : shader.listFiles()) {
                String name = file.getName();
                // Takes the last three characters; matches("dat") then requires exactly "dat".
                String endName = name.substring(name.length() - 3);
                if (name.startsWith("ripple") && endName.matches("dat")) {
                    file.delete();
                }
            }
        }

        mRippleShader = new ShaderProgram(this.mContext, false);
        if (isFirstTime()) {
            com.xlocker.core.sdk.LogUtil.i("ripple", "first time create ripple. testing...");
            // The timeout runs through mSurfaceView, so setSurfaceView must have been called
            // first. If the test load does not return within 10 seconds, the runnable stores the
            // le choice and exits the process.
            mSurfaceView.postDelayed(mTimeoutRunnable, 10000L);
            boolean ret = mRippleShader.load(R.raw.ripple_vs, R.raw.ripple_fs);
            // If the test load fails, the le flag is stored so later starts go straight to the le
            // branch, and the le vertex shader is loaded now.
            if (!ret) {
                // fallback

                saveUseLeVersion(true);
                mRippleShader.load(R.raw.ripple_vs_le, R.raw.ripple_fs, true);
            }
            // The timeout is cancelled once loading returns, whether the load succeeded or fell
            // back.
            mSurfaceView.removeCallbacks(mTimeoutRunnable);
            // Written only after the test finishes; if the timeout fires first, the runnable has
            // already cleared the flag.
            saveFirstTime(false);
        } else if (isLeVersion()) {
            mRippleShader.load(R.raw.ripple_vs_le, R.raw.ripple_fs, true);
        } else {
            mRippleShader.load(R.raw.ripple_vs, R.raw.ripple_fs);
        }

        // The overlay programs share overlay_vs and are reused by several sprites in
        // onSurfaceCreated.
        mTransPixelShader = new ShaderProgram(this.mContext, false);
        mTransPixelShader.load(R.raw.overlay_vs, R.raw.transparent_fs);

        mAlphaTestedShader = new ShaderProgram(this.mContext, false);
        mAlphaTestedShader.load(R.raw.overlay_vs, R.raw.alpha_tested_fs);

        mColorPixelShader = new ShaderProgram(this.mContext, false);
        mColorPixelShader.load(R.raw.overlay_vs, R.raw.solid_fs);

        // Restores the base names after the path-building above.
        initFileNames();
    }

    /**
     * Defaults to false, so the standard vertex shader is used unless a failure or timeout stored
     * true.
     */
    private boolean isLeVersion() {
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(USE_LE_VERSION_KEY, false);
    }

    /**
     * Defaults to true, so the first start runs the timed shader test.
     */
    private boolean isFirstTime() {
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(FIRST_TIME_KEY, true);
    }

    /**
     * Each shadow follows its drop's position and angle and shrinks linearly with the drop's
     * wobble. A wobble of 1 gives a scale of 0.75, and a wobble of 4 or more gives 0. Depth comes
     * from the drop's radius. Shadows are rendered here, before the drops themselves in
     * onDrawFrame.
     */
    private void updateLeaves() {
        for (int i = 0; i < mLeaves.length; i++) {
            mLeafShadows[i].setPosition(mLeaves[i].getPositionX(), mLeaves[i].getPositionY());
            mLeafShadows[i].setRotation(mLeaves[i].getAngle());
            float distance = mLeaves[i].getWobble();
            if (distance < 4.0F) {
                float scale = 1.0F - distance / 4.0F;
                mLeafShadows[i].setScale(scale, scale, 1);
            } else {
                mLeafShadows[i].setScale(0, 0, 1);
            }
            mLeafShadows[i].setDepth(mLeaves[i].getRadius());
            mLeafShadows[i].render();
        }
    }

    /**
     * Sets the overlay sizes during the unlock phase. At
     * distance 400 the overlay scale is 0.8 − 0.1 = 0.7 and the icon sprite scale is 0.25 × 400 +
     * 1 = 101.
     */
    private void updateOverlay() {
        this.mOverlayScale = 0.8F - 0.00025F * this.mDistance;
        this.mIconOverlay.setScale(this.mOverlayScale, this.mOverlayScale, 1.0F);
        float scaleFactor = 0.25F * this.mDistance + 1.0F;
        this.mIconSprite.setScale(scaleFactor, scaleFactor, 1);
    }

    /**
     * Grows the icon overlay by 0.00035 × mDistance each frame; at a distance of 200 that is 0.07
     * per frame. Once the scale passes 1 the overlay is hidden and the scale is clamped to 1.
     */
    private void fadeOverlayIn() {
        if (this.mOverlayScale < 1.0F) {
            this.mOverlayScale += 0.00035F * this.mDistance;
            if (this.mOverlayScale <= 1.0F)
                this.mIconOverlay.setScale(this.mOverlayScale, this.mOverlayScale, 1.0F);
            else {
                this.mIconOverlay.hide();
                this.mOverlayScale = 1.0F;
                this.mIconOverlay.setScale(this.mOverlayScale, this.mOverlayScale, 1.0F);
            }
        }
    }

    /**
     * Raises the fan alpha by 0.1 per frame, and any value of 0.9 or more snaps to 1. From 0 it
     * takes about ten frames to be fully visible again.
     */
    private void advanceOverlayFade() {
        this.mIconOverlay.hide();
        if (this.mFanAlpha < 0.9F) {
            this.mFanAlpha = 0.1F + this.mFanAlpha;
            this.mFanOverlay.setAlpha(this.mFanAlpha);
        } else {
            this.mFanAlpha = 1.0F;

            this.mFanOverlay.setAlpha(this.mFanAlpha);
        }
    }

    private void initFileNames() {
        mRippleFragShaderName = "ripple";
        mSolidFragShaderName = "ripple_solid";
        mTransFragShaderName = "ripple_transparent";
        mFragShaderName = "ripple_alpha_tested";
    }

    /**
     * State 3 with mode 3 makes updateAnimation grow the ripple from the release distance to
     * mMaxDragDistance over 600 ms.
     */
    private void startUnlock() {
        setRippleState(3);
        setRippleMode(3);
        this.mAnimationCount = System.currentTimeMillis();
        this.mLocalProgress = this.mDistance;
        this.mSoundPlayer.playSound(RippleSoundPlayer.SOUND_UNLOCK);
    }

    /**
     * Runs once per frame before drawing. State 3 plays the cancel or unlock animation, state 4
     * finishes, state 5 plays the tap-release fade, and every other state takes the idle branch.
     * The idle branch re-drops at the origin every 2000 ms and steps the fan fade.
     */
    private void updateAnimation() {
        long cur = System.currentTimeMillis();
        switch (mRippleAnimState) {
            case 0:
            default:
                if (cur - mLastTime > 2000L) {
                    startRipple(this.mDragX, this.mDragY, this.mPressure, true);
                }
                updateFade(cur);
                break;
            case 3:
                switch (mRippleAnimMode) {
                    default:
                        break;

                    case 2:
                        // Cancel over 300 ms with the default accelerate curve (progress squared).
                        // For example, released at 300, after 150 ms progress is 0.5, the curve
                        // gives 0.25 and the distance is 225.
                        float progress = (cur - mAnimationCount) / 300F;
                        if (progress <= 1.0F) {       // contract
                            mInitAnimCount = mInterpolator.getInterpolation(progress);
                            // decide ammount to shrink the ripple (distance from touch to fingerlift)
                            mDistance = mLocalProgress * (1.0F - mInitAnimCount);
                            float scale = scaleFor(mDistance);
                            mHole.setScale(scale, scale, 1.0F);

                            fadeOverlayIn();
                            advanceOverlayFade();
                            for (int i = 0; i < mLeaves.length; i++) {
                                // The drops are held at progress 0 while the ripple contracts.
                                mLeaves[i].setProgress(0.0F);
                            }

                        } else {
                            // do animation to get back to normal
                            mDistance = 0.0F;
                            // After 300 ms the hole and icon are cleared, the fan is reset to full
                            // alpha and a fresh drop restarts at the origin. State 5 then runs the
                            // release fade from mAnimCount.
                            mHole.hide();
                            mIconSprite.hide();
                            mFanAlpha = 1.0F;
                            mFanOverlay.setAlpha(1.0F);
                            startRipple(this.mDragX, this.mDragY, this.mPressure, true);
                            mAnimCount = cur;

                            setRippleState(5);
                            setRippleMode(0);
                            mSurfaceView.requestRender();
                        }
                        break;

                    case 3:
                        // Unlock over 600 ms. With a release distance of 400 and a target of 2000,
                        // at 300 ms the curve gives 0.25 and the distance is 400 + 1600 × 0.25 =
                        // 800.
                        progress = (cur - this.mAnimationCount) / 600F;
                        if (progress <= 1.0F) {
                            this.mInitAnimCount = this.mInterpolator.getInterpolation(progress);
                            this.mDistance = (this.mLocalProgress + (this.mMaxDragDistance - this.mLocalProgress) * this.mInitAnimCount);
                            float scale = scaleFor(mDistance);
                            mHole.setScale(scale, scale, 1);
                            updateOverlay();
                            // Passing 0 makes updateFade take a fan fade step every frame,
                            // ignoring the touch-down delay.
                            updateFade(0L);
                            for (int i = 0; i < mLeaves.length; i++) {
                                // The drops move at ten times the ripple distance during the
                                // unlock.
                                mLeaves[i].setProgress(10F * mDistance);
                            }
                        } else {
                            // After 600 ms state 4 takes over; on the next frame it calls
                            // onRippleFinished.
                            setRippleMode(0);
                            setRippleState(4);
                            clearAll();
                        }
                        // These thresholds are checked after the progress branch too. Past 1.5 ×
                        // mMaxDistance the drops and shadows are hidden, and past 8 × mMaxDistance
                        // the icon sprites are hidden.
                        if (this.mDistance > 1.5F * this.mMaxDistance) {
                            for (int i = 0; i < mLeaves.length; i++) {
                                mLeaves[i].hide();
                                mLeaves[i].setProgress(0.0F);
                                mLeafShadows[i].hide();
                            }
                        }
                        if (this.mDistance > 8F * this.mMaxDistance) {
                            mIconOverlay.hide();
                            mIconSprite.hide();
                        }
                        break;
                }

                // Every state-3 frame pushes the distance to the ripple renderer and requests
                // another render, so the animation keeps drawing.
                this.mRenderer.setDragDistance(mDistance);
                mSurfaceView.requestRender();
                break;
            // Notifies the host and resets the icon overlay and the drops. The state is left at 4
            // here; onTouchDown, setRippleScale or resetState moves it on.
            case 4:
                this.mCallback.onRippleFinished();
                mOverlayScale = 1.0F;
                this.mIconOverlay.setScale(this.mOverlayScale, this.mOverlayScale, 1.0F);
                this.mIconOverlay.hide();
                this.mRenderer.setShortcutMode(false);
                this.clearAll();
                for (int i = 0; i < mLeaves.length; i++) {
                    mLeaves[i].randomizePosition();
                }
                break;
            // Tap-release fade over 2300 ms. The first frame plays the release sound and removes
            // the drag listeners. After 1610 ms the alpha of the drops, shadows and ripple falls
            // linearly to 0 at 2300 ms; for example, at 1955 ms it is 1 − 345/690 = 0.5.
            case 5:
                long delta = cur - this.mAnimCount;
                if (delta < 2300F) {
                    if (!mEventSent) {
                        this.mSoundPlayer.playSound(RippleSoundPlayer.SOUND_TOUCH_RELEASE);
                        this.mCallback.removeDragListener(null);
                        this.mEventSent = true;
                    }
                    mOverlayScale = 1.0F;
                    this.mIconOverlay.setScale(this.mOverlayScale, this.mOverlayScale, 1.0F);
                    this.mIconOverlay.hide();
                    this.mIconSprite.hide();
                    advanceOverlayFade();
                    if (delta > 1610F) {
                        float alpha = 1.0F - (delta - 1610F) / 690F;
                        for (int i = 0; i < mLeaves.length; i++) {
                            mLeaves[i].setAlpha(alpha);
                            mLeafShadows[i].setAlpha(alpha);
                        }
                        this.mRenderer.setAlpha(alpha);
                    }
                    mSurfaceView.requestRender();
                    break;
                } else {
                    // Once the fade is over, all alphas are restored to 1 before the sprites are
                    // hidden, so the next touch starts fully visible.
                    this.mRenderer.setAlpha(1.0F);
                    setRippleState(4);
                    clearAll();
                    for (int i = 0; i < mLeaves.length; i++) {
                        mLeaves[i].setAlpha(1.0F);
                        mLeafShadows[i].setAlpha(1.0F);
                    }
                    this.mRenderer.setAlpha(1.0F);
                    this.mEventSent = false;
                }
                break;
        }
    }

    @Override
    public void clearAll() {
        this.mRenderer.onResume();
        this.mIconSprite.hide();
        this.mIconOverlay.hide();
        this.mHole.hide();
        this.mFanOverlay.hide();
        for (int i = 0; i < this.mLeaves.length; i++) {
            this.mLeaves[i].hide();
            this.mLeafShadows[i].hide();
        }
    }
    
    
    /**
     * Clamps to mMaxDistance before applying, so the hole and the ripple stop growing at the
     * unlock distance. Leaves only advance while mTouchDistance is below it.
     */
    public void setRippleScale(float distance) {
        if (distance > this.mMaxDistance)
            distance = this.mMaxDistance;
        this.mDistance = distance;
        this.mRenderer.setDragDistance(distance);
        this.mHole.show();
        float scale = scaleFor(distance);
        this.mHole.setScale(scale, scale, 1.0F);
        if (this.mMaxDistance > this.mTouchDistance) {
            for (int i = 0; i < this.mLeaves.length; i++) {
                this.mLeaves[i].setProgress(this.mTouchDistance);
            }
        }
        // State 2 takes the idle branch of updateAnimation, so periodic drops and the fan fade
        // continue while the user drags.
        setRippleState(2);
    }

    @Override
    public void onMove(float x, float y) {
        // Pressure 0.1 maps to the low amplitude level. The drop is added without creating one,
        // and the final launch of the drops is just off the reported point with zero magnitude.
        startRipple(x, y, 0.1F, false);
        setLeavesPosition(x - 0.1F, y - 0.1F, 0.0F);
    }

    /**
     * The bitmap is only stored here; it is uploaded in onSurfaceChanged or at the start of the
     * next frame. A null bitmap is logged and ignored, leaving the previous image.
     */
    public void setLockScreenImage(Bitmap bitmap) {
        if (bitmap == null) {
            LogUtil.e("ripple", "setLockScreenImage() Bitmap is null");
        } else {
            this.mLockScreenBitmap = bitmap;
            this.mLockScreenNeedUpdate = true;
        }
    }

    /**
     * Ignored until the surface is ready. Switches to icon mode and makes the fan fade immediate
     * and steep: fade count 0 and gap 0.5 remove it in two steps. resetFade() restores the
     * defaults on touch up.
     */
    public void setIcon(Bitmap bitmap, float x, float y) {
        if (this.mGLReady) {
            if (bitmap == null) {
                LogUtil.e("ripple", "setIcon() Bitmap is null");
            } else {
                this.mIconX = x;
                this.mIconY = y;
                this.mIconOverlay.setPosition(this.mIconX, this.mIconY);
                this.mIconSprite.setPosition(this.mIconX, this.mIconY);
                this.mIconBitmap = bitmap;
                this.mIconNeedUpdate = true;
                this.mIsIconMode = true;
                this.mFadeCount = 0L;
                this.mFadeGap = 0.5F;
            }
        }
    }

    @Override
    public void setSurfaceView(RenderSurfaceView surfaceView) {
        if (surfaceView == null) {
            LogUtil.e("ripple", "setSurfaceView() surfaceView is null");
        } else {
            this.mSurfaceView = surfaceView;
        }
    }

    /**
     * Must be set before frames run: checkAnimationEnd, updateAnimation, onTouchEvent and
     * resetState all call it without a null check.
     */
    public void setCallback(RippleCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public boolean onTouchDown(float x, float y, float pressure) {
        LogUtil.i("ripple", "touchDown, tid = " + Thread.currentThread().getId());
        if (this.mGLReady) {
            setRippleState(1);
            for (int i = 0; i < this.mLeaves.length; i++) {
                this.mLeaves[i].show();
                this.mLeaves[i].setAlpha(1.0F);
                this.mLeaves[i].setProgress(0.0F);
                this.mLeafShadows[i].show();
                this.mLeafShadows[i].setAlpha(1.0F);
            }
            this.mRenderer.setAlpha(1.0F);
            this.mLastStartTime = System.currentTimeMillis();
            this.mPressure = pressure;
            startRippleAt(x, y, pressure);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mCallback.dispatchTouchEvent(event);
    }

    @Override
    public void resetState() {
        mCallback.removeDragListener(null);
        setRippleState(0);
        setRippleMode(0);
        mDistance = 0;
        mLastTime = 0L;
        mDragX = 0.0F;
        mDragY = 0.0F;

        mIconX = 0.0F;
        mIconY = 0.0F;
        mIsIconMode = false;
        mIsDragging = false;
        mIconSprite.setPosition(mIconX, mIconY);
        mIconOverlay.setPosition(mIconX, mIconY);

        mRenderer.setDragDistance(mDistance);
    }

    @Override
    public boolean onTouchDrag(float x, float y, float pressure) {
        this.mPressure = pressure;
        if ((!this.mGLReady) || (this.mIsDragging)) {
            if (this.mIsDragging) {
                this.mTouchDistance = (float) Math.sqrt((x - this.mDragX)
                        * (x - this.mDragX) + (y - this.mDragY)
                        * (y - this.mDragY));
                if (this.mIsIconMode)
                    return true;
                if (this.mTouchDistance >= 2.0F * this.mDragThreshold) {
                    setRippleScale(this.mTouchDistance);
                }
            }
            // Distances of 256 or more, and those at or below the threshold, skip the icon
            // scaling.
            if ((this.mTouchDistance >= 256.0F) || (this.mTouchDistance <= this.mDragThreshold)) {
                return true;
            }
            this.mOverlayScale = 1.0F - 0.001F * this.mTouchDistance;
            float scaleFactor = 0.1F * this.mTouchDistance + 1.0F;
            this.mIconOverlay.setScale(this.mOverlayScale, this.mOverlayScale, 1.0F);
            this.mIconSprite.setScale(scaleFactor, scaleFactor, 1);
            if (this.mTouchDistance >= this.mDragThreshold) {
                setRippleScale(this.mTouchDistance);
            }
        } else {
            onTouchDown(x, y, pressure);
        }
        return true;
    }

    @Override
    public void onTouchUp(float x, float y, float pressure) {
        if (this.mIsDragging) {
            this.mPressure = pressure;
            // The fan fade defaults are restored before icon mode is cleared, undoing setIcon's
            // faster fade.
            resetFade();
            this.mIsIconMode = false;

            this.mTouchDistance = (float) Math.sqrt((x - this.mDragX)
                    * (x - this.mDragX) + (y - this.mDragY)
                    * (y - this.mDragY));
            if ((this.mTouchDistance < this.mDragThreshold) && (mRippleAnimState == 1)) {
                long now = System.currentTimeMillis();
                if (now - this.mLastTime < 300L) {
                    setRippleState(5);
                } else {
                    startRipple(this.mDragX, this.mDragY, this.mPressure, true);
                    this.mAnimCount = now;
                    setRippleState(5);
                    setRippleMode(0);
                    mSurfaceView.requestRender();
                }
            } else if (this.mTouchDistance > this.mMaxDistance) {
                startUnlock();
            } else {
                onTouchCancelled();
            }
        }
    }

    /**
     * Default fan fade: 300 ms delay, then 0.2 per step.
     */
    private void resetFade() {
        this.mFadeCount = 300L;
        this.mFadeGap = 0.2F;
    }

    @Override
    public boolean isFinished() {
        for (int i = 0; i < this.mLeaves.length; i++) {
            if (this.mLeaves[i].getMode() == 1)
                return true;
        }
        return false;
    }

    /**
     * Releases only the sound player; GL objects are not touched.
     */
    public void stopAnimator() {
        this.mSoundPlayer.release();
    }

    public boolean isSurfaceReady() {
        return this.mGLReady;
    }

    public void onPause() {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Queued bitmaps are uploaded first, on the GL thread that owns the context, so the frame
        // draws with them.
        applyLockScreenImage();
        applyOverlayBitmap();
        applyPendingIcon();
        checkAnimationEnd();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        updateAnimation();
        mIconSprite.render();
        // While a ripple is starting, or until the drag listener completes, the ripple distance
        // and hole scale are saved and then zeroed for this frame; the first frame after that
        // only logs them, so a drag update made since then stands.
        if (!mRippling && mCanLockDrag) {
            if (mIconScaleRestored) {
                com.xlocker.core.sdk.LogUtil.i("scale", "restore scale, " + mSavedDragDistance + ", " + mSavedHoleScale);

                mIconScaleRestored = false;

            }
        } else {
            this.mSavedDragDistance = this.mRenderer.getDragDistance();
            this.mSavedHoleScale = this.mHole.getScale();
            com.xlocker.core.sdk.LogUtil.i("scale", "set scale to 0, current : " + this.mSavedDragDistance + ", " + this.mSavedHoleScale);
            this.mRenderer.setDragDistance(0.0F);
            this.mHole.setScale(0.0F, 0.0F, 1.0F);
            mIconScaleRestored = true;
        }
        com.xlocker.core.sdk.LogUtil.i("ripple", "onDrawFrame, current scale : " + this.mRenderer.getDragDistance() + ", " + this.mHole.getScale());
        // Draw order, back to front: icon sprite, ripple, shadows (drawn in updateLeaves), drops,
        // fan, hole, icon overlay. Collisions are resolved after the drops are drawn, so they
        // affect the next frame.
        this.mRenderer.render();
        updateLeaves();
        for (int i = 0; i < this.mLeaves.length; i++)
            this.mLeaves[i].render();
        resolveLeafCollisions();
        this.mFanOverlay.render();
        this.mHole.render();
        this.mIconOverlay.render();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.i("ripple", "onSurfaceChanged, start ==================> " + SystemClock.uptimeMillis());
        this.mScreenWidth = width;
        this.mScreenHeight = height;
        GLES20.glViewport(0, 0, width, height);

        this.mRenderer.setProjection(GlTypes.ProjectionType.FRUSTUM, this.mScreenWidth, this.mScreenHeight);
        // The ripple is a full-screen plane mesh under a frustum projection, while the overlays
        // use an orthographic one.
        this.mRenderer.createShape(GlTypes.ShapeType.PLANE_MESH, 0.0F, 0.0F, this.mScreenWidth, this.mScreenHeight, 100);
        this.mRenderer.setView(this.mSurfaceView);
        this.mIconSprite.setProjection(GlTypes.ProjectionType.ORTHO, this.mScreenWidth, this.mScreenHeight);
        this.mIconSprite.createShape(GlTypes.ShapeType.PLANE, 0.0F, 0.0F, this.mMaxDragWidth, this.mMaxDragHeight, -1);
        this.mIconSprite.setDepthMode(GlTypes.DepthMode.LOW_LEVEL_DEPTH);
        this.mIconOverlay.setProjection(GlTypes.ProjectionType.ORTHO, this.mScreenWidth, this.mScreenHeight);
        this.mIconOverlay.createShape(GlTypes.ShapeType.PLANE, 0.0F, 0.0F, this.mMaxDragWidth, this.mMaxDragHeight, -1);
        this.mFanOverlay.setProjection(GlTypes.ProjectionType.ORTHO, this.mScreenWidth, this.mScreenHeight);
        this.mFanOverlay.createShape(GlTypes.ShapeType.PLANE, 0.0F, 0.0F, this.mMaxDragWidth, this.mMaxDragHeight, -1);
        this.mFanOverlay.setPosition(this.mShortcutOffsetX, this.mShortcutOffsetY);
        for (int i = 0; i < this.mLeaves.length; i++) {
            PlaneBounds bound1 = this.mLeaves[i].getBounds();
            PlaneBounds bound2 = this.mLeafShadows[i].getBounds();
            this.mLeaves[i].setProjection(GlTypes.ProjectionType.FRUSTUM, this.mScreenWidth, this.mScreenHeight);
            this.mLeaves[i].createShape(GlTypes.ShapeType.PLANE, 0.0F, 0.0F, bound1.getWidth(), bound1.getHeight(), -1);
            this.mLeafShadows[i].setProjection(GlTypes.ProjectionType.FRUSTUM, this.mScreenWidth, this.mScreenHeight);
            this.mLeafShadows[i].createShape(GlTypes.ShapeType.PLANE, 0.0F, 0.0F, bound2.getWidth(), bound2.getHeight(), -1);
            // Each drop gets a random position and the ripple renderer's last drop as its state.
            this.mLeaves[i].randomizePosition();
            this.mLeaves[i].setState(this.mRenderer.getLastDrop());
        }
        this.mHole.setProjection(GlTypes.ProjectionType.ORTHO, this.mScreenWidth, this.mScreenHeight);
        PlaneBounds iconBounds = this.mHole.getBounds();
        this.mHole.createShape(GlTypes.ShapeType.PLANE, 0.0F, 0.0F, iconBounds.getWidth(), iconBounds.getHeight(), -1);
        // A lock-screen image set before the surface existed is uploaded here.
        if (this.mLockScreenNeedUpdate) {
            this.mRenderer.updateTexture(this.mLockScreenBitmap);
            this.mLockScreenNeedUpdate = false;
        }
        // The surface is marked ready only after every shape exists, and clearAll then hides
        // everything until the next touch.
        this.mGLReady = true;
        mSoundPlayer.refreshSoundEnabled();
        this.mIsGLReady = true;
        clearAll();
        LogUtil.i("ripple", "onSurfaceChanged, end ==================> " + SystemClock.uptimeMillis());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.i("ripple", "onSurfaceCreated, start ==================> " + SystemClock.uptimeMillis() + ", tid = " + Thread.currentThread().getId());
        // Cleared first so touches are ignored while the GL objects are rebuilt.
        this.mGLReady = false;
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        // Depth testing with LEQUAL and back-face culling are set once here for all sprites.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        this.initShaders();

        // initShaders must run first so that mRippleShader is loaded.
        this.mRenderer.setShader(this.mRippleShader);
        this.mRenderer.setShortcutColor(this.mRippleColor[0] / 255F,
                this.mRippleColor[1] / 255F, this.mRippleColor[2] / 255F,
                this.mRippleColor[3] / 255F);

        DisplayMetrics dm = this.mContext.getResources().getDisplayMetrics();


        // A transparent 16×16 texture is used until a lock-screen image is uploaded.
        Bitmap bitmap = BitmapUtil.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        this.mRenderer.setTexture(bitmap, true);

        float density = dm.densityDpi / 160F;

        // Screen diagonal in pixels times densityDpi/160. At 1080×1920 and 480 dpi that is about
        // 2202.9 × 3 ≈ 6608.7.
        this.mMaxDragDistance = (float) Math.sqrt(dm.heightPixels * dm.heightPixels + dm.widthPixels * dm.widthPixels) * density;

        // Size of the icon and fan planes built in onSurfaceChanged.
        this.mMaxDragWidth = 64.0F;
        this.mMaxDragHeight = 64.0F;
        this.mIconSprite.setShader(this.mColorPixelShader);
        // Color.argb takes alpha first, so the RGBA array is reordered here.
        Bitmap dropBitmap = BitmapUtil.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888, Color.argb(this.mRippleColor[3], this.mRippleColor[0], this.mRippleColor[1], this.mRippleColor[2]));
        this.mIconSprite.setTexture(dropBitmap, true);

        this.mIconOverlay.setShader(this.mTransPixelShader);
        Bitmap overlayBitmap = BitmapUtil.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        this.mIconOverlay.setTexture(overlayBitmap, true);
        this.mFanOverlay.setShader(this.mTransPixelShader);
        Bitmap overlayBitmap2 = BitmapUtil.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        this.mFanOverlay.setTexture(overlayBitmap2, true);

        Bitmap[] leafBitmaps = new Bitmap[5];
        Bitmap[] leafShadowBitmaps = new Bitmap[5];

        // Each drop uses the alpha-tested program and each shadow the transparent one. Indexes 0
        // to 4 get their own images, and the default case repeats index 0. A missing image is
        // logged and that sprite keeps no texture.
        for (int i = 0; i < this.mLeaves.length; i++) {
            this.mLeaves[i].setShader(this.mAlphaTestedShader);
            this.mLeafShadows[i].setShader(this.mTransPixelShader);
            this.mLeaves[i].setMaxDistance(mMaxDistance);
            switch (i) {
                case 0:
                default:
                    leafBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.leaf_01);
                    if (leafBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafBitmap[" + i + "] is null");
                    else
                        this.mLeaves[i].setTexture(leafBitmaps[i], true);
                    leafShadowBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.leaf_s_01);
                    if (leafShadowBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafShadowBitmap[" + i + "] is null");
                    else
                        this.mLeafShadows[i].setTexture(leafShadowBitmaps[i], true);
                    break;
                case 1:
                    leafBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.leaf_02);
                    if (leafBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafBitmap[" + i + "] is null");
                    else
                        this.mLeaves[i].setTexture(leafBitmaps[i], true);
                    leafShadowBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.leaf_s_02);
                    if (leafShadowBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafShadowBitmap[" + i + "] is null");
                    else
                        this.mLeafShadows[i].setTexture(leafShadowBitmaps[i], true);
                    break;
                case 2:
                    leafBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.leaf_03);
                    if (leafBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafBitmap[" + i + "] is null");
                    else
                        this.mLeaves[i].setTexture(leafBitmaps[i], true);
                    leafShadowBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.leaf_s_03);
                    if (leafShadowBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafShadowBitmap[" + i + "] is null");
                    else
                        this.mLeafShadows[i].setTexture(leafShadowBitmaps[i], true);
                    break;
                case 3:
                    leafBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.petal_01);
                    if (leafBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafBitmap[" + i + "] is null");
                    else
                        this.mLeaves[i].setTexture(leafBitmaps[i], true);
                    leafShadowBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.petal_s_01);
                    if (leafShadowBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafShadowBitmap[" + i + "] is null");
                    else
                        this.mLeafShadows[i].setTexture(leafShadowBitmaps[i], true);
                    break;
                case 4:
                    leafBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.petal_02);
                    if (leafBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafBitmap[" + i + "] is null");
                    else
                        this.mLeaves[i].setTexture(leafBitmaps[i], true);
                    leafShadowBitmaps[i] = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.petal_s_02);
                    if (leafShadowBitmaps[i] == null)
                        LogUtil.d("ripple", "onSurfaceCreated() leafShadowBitmap[" + i + "] is null");
                    else {
                        this.mLeafShadows[i].setTexture(leafShadowBitmaps[i], true);
                    }
                    break;
            }
        }

        this.mHole.setShader(this.mTransPixelShader);
        Bitmap holeBitmap = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ripple_hole);
        if (holeBitmap == null)
            LogUtil.d("ripple", "onSurfaceCreated() holebitmap is null");
        else {
            this.mHole.setTexture(holeBitmap, true);
        }
        // At 480 dpi this gives about 0.667, so scaleFor yields a smaller hole scale per pixel of
        // distance on denser screens.
        this.mPpi = 320F / this.mContext.getResources().getDisplayMetrics().densityDpi;
        LogUtil.i("ripple", "onSurfaceCreated, end ==================> " + SystemClock.uptimeMillis());
    }

}
