/*
 * Drives a single-model 3D scene for a libGDX live wallpaper. The engine loads the config's model
 * in the background, then on each frame rebuilds the model's transform from its placed pose plus a
 * swipe shift scaled by the eased page offset, and draws it. The camera is six floats (position,
 * then rotation about X, Y and Z) that the engine exposes to the tween library through its own
 * accessor, so presence changes and resizes tween it towards the config's transform for that
 * presence. Rendering is on demand, and render keeps asking for frames only while a tween runs or
 * the offset lags.
 */
package com.torvatec.geswallpapers.wallpapers.base;

import android.app.WallpaperColors;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.torvatec.geswallpapers.power.FPSThrottler;

/**
 * A landmark scene: one model, seen by a camera that moves between the config's locked, active and
 * unlocked transforms as the user's presence changes.
 */
public abstract class ThreeDWallpaperService extends UserAwareWallpaperService {

    public abstract IWallpaperConfig getConfig();

    @Override
    public UserAwareEngine createEngine() {
        // Asks the subclass for its config each time an engine is built.
        return new ThreeDEngine(app, getConfig());
    }

    /**
     * The camera getters are called again on every move, while the swipe transform is read once
     * when the engine is built.
     */
    public interface IWallpaperConfig {
        /** Places the model, starting from the identity transform. */
        void setModelPosition(ModelInstance instance);

        String getModelPath();

        /** Camera while the screen is off. */
        Transform getLockedCamera();

        /** Camera at the lock screen. */
        Transform getActiveCamera();

        /** Camera on the home screen. */
        Transform getUnlockedCamera();

        /** Added to the camera transform in landscape. */
        Transform getLandscapeOffset();

        /** The larger, the faster the camera moves between its transforms. */
        float getUnlockSpeed();

        /** Sways the model on each frame. */
        void animateIdle(Matrix4 instanceTransform, float deltaTime);

        /** How far the model moves and turns across the pages, scaled by the page offset. */
        Transform getSwipeTransform();

        int getFOV();

        /**
         * Easing for moves made by moveCamera; setCamera jumps without it.
         */
        TweenEquation getEase();

        WallpaperColors onComputeWallpaperColors();
    }

    /**
     * A position and a rotation in degrees about X, Y and Z. For a camera the rotation turns it
     * from looking along +Z with +Y up.
     */
    public static class Transform {
        /**
         * Final references to mutable vectors; cameraTransform copies them before adding the
         * landscape offset, so the config's vectors stay unchanged.
         */
        public final Vector3 position;
        public final Vector3 rotation;

        public Transform() {
            this(new Vector3(), new Vector3());
        }

        public Transform(Vector3 position, Vector3 rotation) {
            this.position = position;
            this.rotation = rotation;
        }
    }

    /**
     * Acts as its own tween target: the tween library reads and writes the camera array through
     * getValues and setValues, which turn it into the camera's position, direction and up.
     */
    public static class ThreeDEngine extends UserAwareEngine implements TweenAccessor<ThreeDEngine> {
        public static final int CAMERA_TWEEN = 1;
        /** Seconds the camera takes to reach a new transform at unlock speed 1. */
        protected static final float CAMERA_TWEEN_SECONDS = 12f;
        /**
         * Share of the remaining offset gap closed per second; at the 1/30 s frame cap each frame
         * closes 4/30, about 13%.
         */
        protected static final float PAGE_CHANGING_DAMPING = 4f;

        static {
            // The camera tween moves three position and three rotation values together.
            Tween.setCombinedAttributesLimit(6);
        }

        protected final Application app;
        protected final IWallpaperConfig config;
        protected final Transform swipe;
        protected final TweenManager tweenManager = new TweenManager();
        protected AssetManager assetManager;
        protected ModelBatch modelBatch;
        protected Environment environment;
        protected PerspectiveCamera cam;
        protected ModelInstance instance;
        /**
         * The pose right after setModelPosition; each frame starts from it, so swipe and idle
         * motion never build up.
         */
        protected final Matrix4 placedTransform = new Matrix4();
        /**
         * x, y, z position, then rotation in degrees about X, Y and Z, in the same order as the
         * tween targets.
         */
        protected final float[] camera = new float[6];
        protected FPSThrottler fpsThrottler;
        /**
         * setUserPresence may store a presence before create; create then moves to it.
         */
        protected String userPresence = "off";
        /**
         * lastOffset is the last reported page offset; offset trails it and is what render
         * applies.
         */
        protected float lastOffset, offset;
        /**
         * Read by setUserPresence to choose between snapping and tweening.
         */
        protected boolean paused;
        private final Quaternion rotation = new Quaternion();

        public ThreeDEngine(Application app, IWallpaperConfig config) {
            this.app = app;
            this.config = config;
            swipe = config.getSwipeTransform();
        }

        @Override
        public synchronized void create() {
            // Only queued here; render advances loading through assetManager.update, so create
            // does not wait for the model.
            assetManager = new AssetManager();
            assetManager.load(config.getModelPath(), Model.class);
            modelBatch = new ModelBatch();
            environment = new Environment();
            environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));
            environment.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -0.3f, -1f, 0.4f));
            cam = new PerspectiveCamera(config.getFOV(), app.getGraphics().getWidth(), app.getGraphics().getHeight());
            cam.near = 0.01f;
            cam.far = 100f;

            // Frames are drawn only on request, from moveCamera, offsetChange and render itself.
            app.getGraphics().setContinuousRendering(false);
            fpsThrottler = new FPSThrottler(app);
            // Starts from the locked camera, then moves to the current presence's.
            setCamera(cameraTransform("off"));
            moveCamera();
        }

        protected void doneLoading() {
            // Runs once, on the first render after loading ends; the model stays owned by the
            // asset manager.
            instance = new ModelInstance(assetManager.get(config.getModelPath(), Model.class));
            config.setModelPosition(instance);
            placedTransform.set(instance.transform);
        }

        /**
         * The transform of the presence, with the landscape offset added when wider than high.
         */
        protected Transform cameraTransform(String presence) {
            // "locked", meaning screen on at the lock screen, takes getActiveCamera; any other
            // presence but "unlocked", "off" included, takes the locked camera.
            Transform transform = "unlocked".equals(presence) ? config.getUnlockedCamera()
                    : "locked".equals(presence) ? config.getActiveCamera() : config.getLockedCamera();
            // A square surface counts as portrait. Example: on 1920x1080 an unlocked position (0,
            // 1, 5) with landscape offset (0, 0, 2) becomes (0, 1, 7).
            if (app.getGraphics().getWidth() > app.getGraphics().getHeight()) {
                Transform landscape = config.getLandscapeOffset();
                transform = new Transform(transform.position.cpy().add(landscape.position),
                        transform.rotation.cpy().add(landscape.rotation));
            }
            return transform;
        }

        protected void setCamera(Transform transform) {
            // Stops a running tween, whose next update would otherwise overwrite the jump.
            tweenManager.killTarget(this);
            setValues(this, CAMERA_TWEEN, new float[]{transform.position.x, transform.position.y, transform.position.z,
                    transform.rotation.x, transform.rotation.y, transform.rotation.z});
        }

        /**
         * Tweens the camera to the current presence's transform.
         */
        protected void moveCamera() {
            // Before create there is no camera; create calls this again once cam exists.
            if (cam == null) return;
            Transform target = cameraTransform(userPresence);
            tweenManager.killTarget(this);
            // Lasts 12 s divided by the unlock speed, e.g. 4 s at speed 3; it starts from the
            // current values read through getValues, so an interrupted move continues from where
            // it stopped.
            Tween.to(this, CAMERA_TWEEN, CAMERA_TWEEN_SECONDS / config.getUnlockSpeed())
                    .target(target.position.x, target.position.y, target.position.z,
                            target.rotation.x, target.rotation.y, target.rotation.z)
                    .ease(config.getEase())
                    .start(tweenManager);
            app.getGraphics().requestRendering();
        }

        @Override
        public synchronized void render() {
            // Until the model has loaded, a frame only advances loading and draws nothing.
            if (instance == null) {
                if (!assetManager.update()) return;
                doneLoading();
            }
            // Caps the step at 1/30 s so a long gap between frames does not make the tween or the
            // offset jump.
            float deltaTime = Math.min(1f / 30f, app.getGraphics().getDeltaTime());
            tweenManager.update(deltaTime);
            // Read after update, so the frame that ends a tween requests no further frame.
            boolean tweening = tweenManager.getRunningTweensCount() > 0;

            // Ease the page offset towards the last requested offset
            offset = offset + (lastOffset - offset) * deltaTime * PAGE_CHANGING_DAMPING;
            // translate and rotate act in the model's local frame. Example: offset 0.5 with a
            // swipe Y rotation of 20 turns the model 10 degrees about Y.
            instance.transform.set(placedTransform)
                    .translate(swipe.position.x * offset, swipe.position.y * offset, swipe.position.z * offset)
                    .rotate(Vector3.X, swipe.rotation.x * offset)
                    .rotate(Vector3.Y, swipe.rotation.y * offset)
                    .rotate(Vector3.Z, swipe.rotation.z * offset);
            config.animateIdle(instance.transform, deltaTime);

            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            modelBatch.begin(cam);
            modelBatch.render(instance, environment);
            modelBatch.end();

            // Once no tween runs and the offset is within 0.001 of its target, frames stop until
            // the next request.
            if (tweening || Math.abs(lastOffset - offset) > 0.001f) {
                app.getGraphics().requestRendering();
            }
        }

        @Override
        public synchronized void resize(int width, int height) {
            Gdx.gl.glViewport(0, 0, width, height);
            // The projection picks up the new size at the next cam.update, which setValues runs as
            // the tween moves.
            cam.viewportWidth = width;
            cam.viewportHeight = height;
            // Landscape moves the camera by the config's offset.
            moveCamera();
        }

        @Override
        public synchronized void pause() {
            if (fpsThrottler != null) fpsThrottler.pause();
            paused = true;
        }

        @Override
        public synchronized void resume() {
            app.getGraphics().setContinuousRendering(false);
            fpsThrottler.resume();
            // A later "off" presence now tweens instead of snapping.
            paused = false;
        }

        @Override
        public synchronized void dispose() {
            tweenManager.killAll();
            // Each resource is set to null after disposal, so a second dispose skips it.
            if (fpsThrottler != null) {
                fpsThrottler.dispose();
                fpsThrottler = null;
            }
            if (modelBatch != null) {
                modelBatch.dispose();
                modelBatch = null;
            }
            if (assetManager != null) {
                assetManager.dispose();
                assetManager = null;
            }
            // isLoaded reports false from here on.
            instance = null;
        }

        @Override
        public synchronized void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only the horizontal offset is used.
            lastOffset = xOffset;
            app.getGraphics().requestRendering();
        }

        @Override
        public synchronized void previewStateChange(boolean isPreview) {
        }

        @Override
        public synchronized void setUserPresence(String presence) {
            userPresence = presence;
            // "off" snaps back only while paused, as Earth and Sunset reset only then.
            if ("off".equals(presence) && paused) {
                // While hidden the camera jumps, so it is already at the locked transform when
                // shown again.
                if (cam != null) setCamera(cameraTransform(presence));
            } else {
                moveCamera();
            }
        }

        @Override
        public synchronized boolean isLoaded() {
            return instance != null;
        }

        @Override
        public WallpaperColors onComputeWallpaperColors() {
            return config.onComputeWallpaperColors();
        }

        @Override
        public int getValues(ThreeDEngine target, int tweenType, float[] returnValues) {
            // Gives the tween its six start values; other tween types get none.
            if (tweenType != CAMERA_TWEEN) return 0;
            System.arraycopy(camera, 0, returnValues, 0, camera.length);
            return camera.length;
        }

        @Override
        public void setValues(ThreeDEngine target, int tweenType, float[] newValues) {
            if (tweenType != CAMERA_TWEEN) return;
            System.arraycopy(newValues, 0, camera, 0, camera.length);
            cam.position.set(camera[0], camera[1], camera[2]);
            // setEulerAngles takes yaw, pitch and roll in degrees, about Y, X and Z, so indices 4,
            // 3 and 5 map the stored X, Y, Z order onto them.
            rotation.setEulerAngles(camera[4], camera[3], camera[5]);
            // +Z and +Y are rotated into direction and up, as Transform describes.
            cam.direction.set(Vector3.Z).mul(rotation);
            cam.up.set(Vector3.Y).mul(rotation);
            cam.update();
        }
    }
}
