/*
 * A live wallpaper that draws a sunset sky whose look follows the battery level and that flashes
 * when a charger is connected. The service registers one receiver for battery and power
 * broadcasts, turns the level into a fraction and passes it, along with the charging state, to the
 * engine. The engine loads a list of sunset phases from a JSON asset, sorts them by dayRatio and
 * blends the two phases around the battery level. It renders that blend through a shader into a
 * framebuffer, which is redrawn only when flagged dirty. Each frame it draws that buffer with
 * parallax plus moon and stars, and keeps rendering only while tweens or page-swipe motion are
 * still active.
 */
package com.torvatec.geswallpapers.wallpapers;

import android.app.WallpaperColors;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.util.Log;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.torvatec.geswallpapers.util.DateUtils;
import com.torvatec.geswallpapers.wallpapers.base.UserAwareWallpaperService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  The sky's colors are rendered by a shader whose values are interpolated between the
  configured sunset phases according to the current battery level. Connecting the
  charger triggers a short flash.
 */
public class SunsetOnBatteryWallpaperService extends UserAwareWallpaperService {
    public final static String TAG = "Sunset";
    /**
     * Set once both registerReceiver calls have run, so that onDestroy unregisters only a receiver
     * that was actually registered.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        // The sticky battery intent gives the current state right away
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // With a null receiver nothing is registered; the call just returns the last sticky
        // broadcast that matches the filter, or null if there is none.
        Intent batteryStatus = registerReceiver(null, ifilter);
        // Feeds that sticky intent through the same handler so the engine gets the current battery
        // level before any new broadcast arrives.
        if (batteryStatus != null) batteryReceiver.onReceive(this, batteryStatus);
        // The same filter is used for live updates, so level changes and plug or unplug events all
        // reach batteryReceiver.
        registerReceiver(batteryReceiver, ifilter);
        receiverRegistered = true;
    }

    /**
     * One sky phase: a dayRatio key plus the shader inputs for that phase. Instances come either
     * from config.json or from blending two loaded phases.
     */
    public static class Sunset {
        public float dayRatio, horizonOpacity, topVignetteOpacity, midVignetteOpacity, midGlowOpacity, topVignetteY, midVignetteY;
        public float[] gradientPoints;
        public int[][] gradientColors;

        public Sunset() {}

        /**
         * Blends two phases linearly by dayRatio. For example, with s1.dayRatio 0.8, s2.dayRatio
         * 0.4 and dayRatio 0.6, rangeDiff is 0.4 and s1Factor is 1 - 0.2/0.4 = 0.5. At 0.8 the
         * result is all s1, and at 0.4 it is all s2. Array lengths come from s1, so s2 needs at
         * least as many gradient points and colors.
         */
        public Sunset(Sunset s1, Sunset s2, float dayRatio) {
            this.dayRatio = dayRatio;
            float rangeDiff = s1.dayRatio - s2.dayRatio;
            // When both phases share one dayRatio, as when the same phase is passed twice, this
            // avoids dividing by zero. The weights then still sum to 1, so the output equals the
            // shared values.
            if (rangeDiff == 0) rangeDiff = 1;
            float s1Factor = 1 - ((s1.dayRatio - dayRatio) / rangeDiff);
            float s2Factor = 1 - s1Factor;

            this.topVignetteOpacity = s1.topVignetteOpacity * s1Factor + s2.topVignetteOpacity * s2Factor;
            this.midVignetteOpacity = s1.midVignetteOpacity * s1Factor + s2.midVignetteOpacity * s2Factor;
            this.midGlowOpacity = s1.midGlowOpacity * s1Factor + s2.midGlowOpacity * s2Factor;
            this.horizonOpacity = s1.horizonOpacity * s1Factor + s2.horizonOpacity * s2Factor;
            this.topVignetteY = s1.topVignetteY * s1Factor + s2.topVignetteY * s2Factor;
            this.midVignetteY = s1.midVignetteY * s1Factor + s2.midVignetteY * s2Factor;

            this.gradientPoints = new float[s1.gradientPoints.length];
            for (int i = 0; i < this.gradientPoints.length; i++)
                this.gradientPoints[i] = s1.gradientPoints[i] * s1Factor + s2.gradientPoints[i] * s2Factor;

            this.gradientColors = new int[s1.gradientColors.length][];
            for (int i = 0; i < this.gradientColors.length; i++) {
                int[] c1 = s1.gradientColors[i];
                int[] c2 = s2.gradientColors[i];
                // Each color is an RGB triple of 0–255 ints. The blend is truncated by the cast,
                // so 200 and 101 at 0.5 each give 150.
                this.gradientColors[i] = new int[3];
                this.gradientColors[i][0] = (int)(c1[0]*s1Factor + c2[0]*s2Factor);
                this.gradientColors[i][1] = (int)(c1[1]*s1Factor + c2[1]*s2Factor);
                this.gradientColors[i][2] = (int)(c1[2]*s1Factor + c2[2]*s2Factor);
            }
        }

        /**
         * Flattens the colors into r,g,b,r,g,b order scaled to 0..1 for setUniform3fv. For
         * example, 255 becomes 1.0 and 128 about 0.502.
         */
        public float[] getGradientColors() {
            float[] c = new float[gradientColors.length * 3];
            for (int i = 0; i < gradientColors.length; i++) {
                c[i*3 + 0] = gradientColors[i][0] / 255.0f;
                c[i*3 + 1] = gradientColors[i][1] / 255.0f;
                c[i*3 + 2] = gradientColors[i][2] / 255.0f;
            }
            return c;
        }
    }

    /**
     * Owns all GL resources and state for one wallpaper instance. Its public entry points are
     * synchronized. Battery and charging updates are queued to the GL thread, and render only
     * rebuilds the framebuffer when shouldUpdateHorizon is set.
     */
    public static class SunsetEngine extends UserAwareEngine {
        /**
         * MIN_SCROLL_WIDTH is the page-step count at which parallax reaches full strength.
         * NUMBER_OF_MOON_PHASES must match the moon0..moonN-1 textures.
         */
        protected static final int NUMBER_OF_MOON_PHASES = 10, MIN_SCROLL_WIDTH = 10;
        /**
         * Camera zoom levels: locked tweens to ACTIVE_ZOOM, unlocked tweens to 1.0, and zoomOut
         * snaps to LOCKED_ZOOM. PAGE_SWIPE_DAMPING both scales the swipe impulse and sets how fast
         * it decays.
         */
        protected static final float LOCKED_ZOOM = .89f, ACTIVE_ZOOM = .92f, PAGE_SWIPE_DAMPING = 4f;
        protected Application app;
        protected SpriteBatch spriteBatch, gradientBatch;
        protected TweenManager tweenManager;
        protected OrthographicCamera camera, fboCamera;
        protected ShaderProgram horizonShader;
        /**
         * moonPhase starts at -1 so the first setMoonPhase call always loads a texture.
         */
        protected int numSteps = 1, width, height, moonPhase = -1;
        /**
         * Dirty flag for the framebuffer contents. It is set on battery change, on every flash
         * tween step and on framebuffer creation, and cleared by render once redrawn.
         */
        protected boolean shouldUpdateHorizon;
        protected Sunset[] sunsets;
        protected Texture mountains, noise, moon, stars, sunsetSheet;
        protected FrameBuffer fbo;
        protected TextureRegion fboRegion;
        /**
         * batteryLevel is a 0..1 fraction starting at full. lastOffset is the launcher's
         * horizontal scroll offset, and pageChangingVelocity is a decaying swipe impulse.
         */
        protected float lastOffset, batteryLevel = 1, flashOpacity = 0, pageChangingVelocity;
        protected String userPresence = "off";
        protected boolean charging;
        private boolean _isLoaded, paused;

        public SunsetEngine(Application app) {
            this.app = app;
        }

        @Override
        public synchronized void create() {
            // Loads the sunset phases. Any read or parse failure is rethrown unchecked, which
            // aborts create before any texture is allocated.
            try (InputStream jsonStream = Gdx.files.internal("sunset/config.json").read()) {
                byte[] buffer = new byte[jsonStream.available()];
                jsonStream.read(buffer);
                JSONArray jsonArray = new JSONArray(new String(buffer, "UTF-8"));
                this.sunsets = new Sunset[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    this.sunsets[i] = new Sunset();
                    this.sunsets[i].dayRatio = (float)jsonObject.getDouble("dayRatio");
                    this.sunsets[i].horizonOpacity = (float)jsonObject.getDouble("horizonOpacity");
                    this.sunsets[i].midGlowOpacity = (float)jsonObject.getDouble("midGlowOpacity");
                    this.sunsets[i].topVignetteOpacity = (float)jsonObject.getDouble("topVignetteOpacity");
                    this.sunsets[i].midVignetteOpacity = (float)jsonObject.getDouble("midVignetteOpacity");
                    this.sunsets[i].topVignetteY = (float)jsonObject.getDouble("topVignetteY");
                    this.sunsets[i].midVignetteY = (float)jsonObject.getDouble("midVignetteY");

                    JSONArray gradientPointsJsonArray = jsonObject.getJSONArray("gradientPoints");
                    this.sunsets[i].gradientPoints = new float[gradientPointsJsonArray.length()];
                    for (int j = 0; j < gradientPointsJsonArray.length(); j++)
                        this.sunsets[i].gradientPoints[j] = (float)gradientPointsJsonArray.getDouble(j);

                    JSONArray gradientColorsJsonArray = jsonObject.getJSONArray("gradientColors");
                    this.sunsets[i].gradientColors = new int[gradientColorsJsonArray.length()][];
                    for (int j = 0; j < gradientColorsJsonArray.length(); j++) {
                        JSONArray tmpArray = gradientColorsJsonArray.getJSONArray(j);
                        this.sunsets[i].gradientColors[j] = new int[]{
                                tmpArray.getInt(0),
                                tmpArray.getInt(1),
                                tmpArray.getInt(2),
                        };
                    }
                }
                // Sorts phases by descending dayRatio, which getCurrentSunsetValue relies on when
                // it scans for the first phase at or below the battery level.
                Arrays.sort(this.sunsets, new Comparator<Sunset>() {
                    @Override
                    public int compare(Sunset s1, Sunset s2) {
                        return (int)((s2.dayRatio - s1.dayRatio) * 100);
                    }
                });
            } catch (IOException | JSONException e) {
                throw new RuntimeException(e);
            }

            mountains = new Texture(Gdx.files.internal("sunset/mountains.ktx"));
            mountains.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            // Loads the moon texture before the first render, since render draws it without a null
            // check.
            setMoonPhase();

            stars = new Texture(Gdx.files.internal("sunset/stars.ktx"));
            noise = new Texture(Gdx.files.internal("sunset/noise.ktx"));
            noise.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
            sunsetSheet = new Texture(Gdx.files.internal("sunset/FX.ktx"));

            horizonShader = new ShaderProgram(
                    Gdx.files.internal("sunset/horizon.vert"),
                    Gdx.files.internal("sunset/horizon.frag"));
            if (!horizonShader.isCompiled())
                throw new GdxRuntimeException("Can't compile shader:\n" + horizonShader.getLog());

            // Both accessors must be registered before any Tween.to call that targets these
            // classes, such as the zooms below and the charging flash.
            tweenManager = new TweenManager();
            Tween.registerAccessor(SunsetEngine.class, new SunsetTweenAccessor());
            Tween.registerAccessor(OrthographicCamera.class, new CameraTweenAccessor());

            spriteBatch = new SpriteBatch();
            gradientBatch = new SpriteBatch();

            // Frames are drawn only on demand; render and the event handlers call requestRendering
            // whenever motion or new state needs another frame.
            app.getGraphics().setContinuousRendering(false);
            // Creates the cameras. Width and height start at 0, so the early return in resize does
            // not trigger on the first call.
            resize(app.getGraphics().getWidth(), app.getGraphics().getHeight());

            // zoomIn needs the camera from resize. This pair snaps to LOCKED_ZOOM and then starts
            // a tween from there if the user is already locked or unlocked.
            zoomOut();
            zoomIn();
            _isLoaded = true;

            Gdx.gl.glEnable(36784);
            Gdx.gl.glHint(36784, 36785);
        }

        /**
         * Rebuilds both cameras, centred on the screen, and drops the framebuffer so render
         * recreates it at the new size. A call with an unchanged size does nothing.
         */
        @Override
        public synchronized void resize(int width, int height) {
            if (this.width == width && this.height == height)
                return;
            this.width = width;
            this.height = height;
            Gdx.gl.glViewport(0, 0, width, height);
            camera = new OrthographicCamera(app.getGraphics().getWidth(), app.getGraphics().getHeight());
            camera.position.set(app.getGraphics().getWidth() / 2, app.getGraphics().getHeight() / 2, 0);
            camera.update();
            fboCamera = new OrthographicCamera(camera.viewportWidth, camera.viewportHeight);
            fboCamera.position.set(camera.position);
            fboCamera.update();
            if (fbo != null) {
                fbo.dispose();
                fbo = null;
            }
        }

        /**
         * Each frame advances tweens, redraws the framebuffer if it is dirty, and draws it with
         * parallax along with the moon and stars. It then decays the swipe velocity and asks for
         * another frame only while something is still moving.
         */
        @Override
        public synchronized void render() {
            // A fixed 16 ms step per frame rather than the measured delta, so tween timing counts
            // rendered frames.
            tweenManager.update(0.016f);

            // Parallax strength grows with page count. For example, 5 steps gives 0.5 and 10 or
            // more gives 1. Landscape disables it.
            float adjustableWidth = Math.min(numSteps / (float)MIN_SCROLL_WIDTH, 1.0f);
            if (width > height) adjustableWidth = 0;

            // After resize or on first use the framebuffer is rebuilt here, which also sets
            // shouldUpdateHorizon, so it is filled in the same frame.
            if (fbo == null)
                initializeFbo();
            if (shouldUpdateHorizon) {
                shouldUpdateHorizon = false;
                Sunset horizonValue = getCurrentSunsetValue();
                fbo.begin();
                gradientBatch.begin();
                gradientBatch.setShader(horizonShader);
                gradientBatch.setProjectionMatrix(fboCamera.combined);
                horizonShader.setUniformf("horizonOpacity", horizonValue.horizonOpacity);
                horizonShader.setUniformf("midGlowOpacity", horizonValue.midGlowOpacity);
                horizonShader.setUniformf("topVignetteOpacity", horizonValue.topVignetteOpacity);
                horizonShader.setUniformf("midVignetteOpacity", horizonValue.midVignetteOpacity);
                horizonShader.setUniformf("topVignetteY", horizonValue.topVignetteY);
                horizonShader.setUniformf("midVignetteY", horizonValue.midVignetteY);
                // colorStops and colors are parallel arrays, one stop per RGB triple, taken from
                // the blended phase.
                horizonShader.setUniform1fv("colorStops", horizonValue.gradientPoints, 0, horizonValue.gradientPoints.length);
                float[] horizonValueColors = horizonValue.getGradientColors();
                horizonShader.setUniform3fv("colors", horizonValueColors, 0, horizonValueColors.length);
                // The extra textures go on units 1 and 2. Unit 0 is then made active again so the
                // batch binds sunsetSheet to unit 0 when it draws.
                mountains.bind(1);
                horizonShader.setUniformi("cloudsMap", 1);
                noise.bind(2);
                horizonShader.setUniformi("u_noiseMap", 2);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                horizonShader.setUniformf("flashOpacity", flashOpacity);
                // The shader receives the raw battery fraction as dayRatio, not the blended
                // phase's own field.
                horizonShader.setUniformf("dayRatio", batteryLevel);
                gradientBatch.draw(sunsetSheet, 0, 0, fbo.getWidth(), fbo.getHeight());
                gradientBatch.end();
                fbo.end();
            }

            spriteBatch.begin();
            spriteBatch.setShader(null);
            spriteBatch.setProjectionMatrix(camera.combined);
            spriteBatch.setColor(1, 1, 1, 1);
            // Slides the buffer left as the offset grows. For example, with a 1440 px region on a
            // 1080 px screen, offset 1 and strength 0.5, x is -180. Math.min keeps it from moving
            // right of 0.
            spriteBatch.draw(fboRegion,
                    Math.min(0, -(fboRegion.getRegionWidth() - app.getGraphics().getWidth()) * lastOffset * adjustableWidth),
                    0);
            // The edges are given in reverse, so the moon fades in as the battery drops. Its alpha
            // is 0 at or above 0.25 and 1 at or below 0.15, and at 0.2 it is 0.5.
            spriteBatch.setColor(1, 1, 1, smoothstep(0.25f, 0.15f, batteryLevel));
            // The moon sits lower as the battery rises, at 300 px below 0.6 of the height when
            // full. Its parallax shift is up to 200 px.
            spriteBatch.draw(moon,
                    width*.75f - lastOffset * adjustableWidth * 200, height * 0.6f - batteryLevel * 300);
            spriteBatch.draw(stars, -lastOffset * adjustableWidth * 200, height * 0.15f);
            spriteBatch.end();

            // Caps the step at 1/30 s so one long frame cannot overshoot the decay.
            float logicalDelta = Math.min(1/30.0f, app.getGraphics().getDeltaTime());
            // Exponential decay: at 30 fps each frame keeps 1 - 4/30, about 87% of the velocity.
            pageChangingVelocity -= pageChangingVelocity * logicalDelta * PAGE_SWIPE_DAMPING;
            if (pageChangingVelocity > 0.001f || tweenManager.getRunningTweensCount() > 0) {
                app.getGraphics().requestRendering();
            }
        }

        @Override
        public synchronized void pause () {
            paused = true;
            // When the screen is locked or off, running zoom tweens are dropped while paused; an
            // unlocked session keeps its zoom animation.
            if (camera != null && !userPresence.equals("unlocked")) {
                tweenManager.killTarget(camera);
            }
        }

        /**
         * Hermite smoothstep: x is normalised to 0..1 between the edges, clamped, and then eased
         * with 3x² - 2x³.
         */
        private float smoothstep(float edge0, float edge1, float x) {
            x = (float)Math.min(Math.max((x - edge0) / (edge1 - edge0), 0.0), 1.0);
            return x * x * (3 - 2 * x);
        }

        /**
         * Updates the moon, which may have changed phase while hidden, and asks for a frame, since
         * rendering is not continuous.
         */
        @Override
        public synchronized void resume () {
            paused = false;
            app.getGraphics().setContinuousRendering(false);
            resize(width, height);
            setMoonPhase();
            app.getGraphics().requestRendering();
        }

        /**
         * Tweens the zoom over 3 s toward 1.0 when unlocked or ACTIVE_ZOOM when locked. Any other
         * presence only clears existing zoom tweens. Killing first keeps two zoom tweens from
         * running on the camera together.
         */
        protected void zoomIn() {
            if (camera != null) {
                tweenManager.killTarget(camera);
                if ("unlocked".equals(userPresence)) {
                    Tween.to(camera, CameraTweenAccessor.ZOOM, 3.0f)
                            .target(1.0f)
                            .ease(Quint.OUT)
                            .start(tweenManager);
                } else if ("locked".equals(userPresence)) {
                    tweenManager.killTarget(camera);
                    Tween.to(camera, CameraTweenAccessor.ZOOM, 3.0f)
                            .target(ACTIVE_ZOOM)
                            .ease(Quint.OUT)
                            .start(tweenManager);
                }
                app.getGraphics().requestRendering();
            }
        }

        /**
         * Sets the locked zoom instantly, with no tween, and cancels any zoom still running. It
         * needs the camera that resize creates.
         */
        protected void zoomOut() {
            camera.zoom = LOCKED_ZOOM;
            camera.update();
            tweenManager.killTarget(camera);
            app.getGraphics().requestRendering();
        }

        /**
         * Works out the moon's age as seconds since a fixed reference new moon, taken modulo the
         * lunar month. It maps that to one of NUMBER_OF_MOON_PHASES textures and reloads the
         * texture only when the index changes.
         */
        protected void setMoonPhase() {
            // Calculate moon phase
            double lunarMonthSeconds = 2.551443E06;
            long nowMillis = DateUtils.UTCDate().getTime();
            Calendar newMoonCal = Calendar.getInstance();
            newMoonCal.set(1970, Calendar.JANUARY, 7, 20, 35, 0);
            long newMoonMillis = newMoonCal.getTime().getTime();
            // The millisecond gap is integer-divided to whole seconds before the floating-point
            // modulo.
            double mod = ((nowMillis - newMoonMillis)/1000) % lunarMonthSeconds;
            // Day of cycle, counted from 1, over 29 times the phase count. For example, 14.6 days
            // gives floor 14 + 1 = 15, then 15/29 × 10 = 5.17, which gives phase 5.
            int newMoonPhase = (int)(((Math.floor(mod/(60*60*24)) + 1) / 29) * NUMBER_OF_MOON_PHASES);
            // The clamp keeps the index inside the available textures. Day 29 would give 10, so it
            // becomes 9, and a time before the reference point gives a negative value, which
            // becomes 0.
            if (newMoonPhase < 0)
                newMoonPhase = 0;
            else if (newMoonPhase >= NUMBER_OF_MOON_PHASES)
                newMoonPhase = NUMBER_OF_MOON_PHASES - 1;
            if (newMoonPhase == moonPhase)
                return;

            moonPhase = newMoonPhase;
            // The old moon texture is disposed before it is replaced, so its GL memory is freed.
            if (moon != null)
                moon.dispose();

            moon = new Texture(Gdx.files.internal("sunset/moon/moon" + moonPhase + ".png"));
            moon.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }

        /**
         * Allocates the offscreen target for the shader output and wraps it in a region for
         * drawing. If allocation throws IllegalStateException, it only logs and leaves fbo as it
         * was.
         */
        protected void initializeFbo() {
            try {
                FrameBuffer newFbo = new FrameBuffer(Pixmap.Format.RGB888,
                        Math.max(app.getGraphics().getWidth(), sunsetSheet.getWidth()), // At least as wide as the sunset sheet
                        app.getGraphics().getHeight(),
                        false);
                // Linear filtering, because the buffer can be drawn zoomed by the camera.
                newFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                if (fbo != null) fbo.dispose();
                fbo = newFbo;
                fboRegion = new TextureRegion(fbo.getColorBufferTexture());
                // Flips vertically because a libGDX framebuffer's color texture is stored upside
                // down relative to SpriteBatch's y-up drawing.
                fboRegion.flip(false, true);
                shouldUpdateHorizon = true;
            } catch (IllegalStateException e) {
                Log.w(TAG, "Can't re/initialize FBO");
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void previewStateChange(boolean isPreview) {
        }

        /**
         * Presence strings other than "locked" and "unlocked" zoom out, and only while paused.
         * Locked and unlocked start the matching zoom tween.
         */
        @Override
        public synchronized void setUserPresence(String presence) {
            userPresence = presence;
            if (!presence.equals("unlocked")
                && !presence.equals("locked")) {
                if (paused) zoomOut();
            } else {
                zoomIn();
            }
        }

        /**
         * Releases every GL resource and nulls each field, so a second call finds nulls and skips
         * them.
         */
        @Override
        public synchronized void dispose() {
            if (sunsetSheet != null) {
                sunsetSheet.dispose();
                sunsetSheet = null;
            }
            if (mountains != null) {
                mountains.dispose();
                mountains = null;
            }
            if (moon != null) {
                moon.dispose();
                moon = null;
            }
            if (stars != null) {
                stars.dispose();
                stars = null;
            }
            if (fbo != null) {
                fbo.dispose();
                fbo = null;
            }
            if (noise != null) {
                noise.dispose();
                noise = null;
            }
            if (horizonShader != null) {
                horizonShader.dispose();
                horizonShader = null;
            }
            if (spriteBatch != null) {
                spriteBatch.dispose();
                spriteBatch = null;
            }
            if (gradientBatch != null) {
                gradientBatch.dispose();
                gradientBatch = null;
            }
        }

        @Override
        public synchronized boolean isLoaded() {
            return _isLoaded;
        }

        @Override
        public synchronized void offsetChange (float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int
        xPixelOffset, int yPixelOffset){
            // A zero step cannot be turned into a page count and would divide by zero below, so
            // such events are ignored.
            if (xOffsetStep == 0)
                return;
            float diff = xOffset - lastOffset;
            lastOffset = xOffset;
            // The number of page steps. For example, a step of 0.25 gives 4, which feeds the
            // parallax strength in render.
            numSteps = (int)(1 / xOffsetStep);
            // The impulse grows with the offset change measured in pages. For example, a 0.25
            // change at step 0.25 adds -0.5.
            pageChangingVelocity += -PAGE_SWIPE_DAMPING * 0.125f * diff / xOffsetStep;
            app.getGraphics().requestRendering();
        }

        public synchronized float getBatteryLevel() {
            return batteryLevel;
        }

        /**
         * The new level is applied on the GL thread through queueEvent, so render never sees it
         * change mid-frame. An unchanged level leaves the framebuffer clean.
         */
        public synchronized void setBatteryLevel(final float batteryLevel) {
            ((GLSurfaceView)((AndroidGraphics)app.getGraphics()).getView()).queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (SunsetEngine.this.batteryLevel == batteryLevel)
                        return;
                    SunsetEngine.this.batteryLevel = batteryLevel;
                    SunsetEngine.this.shouldUpdateHorizon = true;
                }
            });
        }

        /**
         * Reports a fixed primary color, whatever the current sky shows.
         */
        @Override
        public WallpaperColors onComputeWallpaperColors() {
            return new WallpaperColors(Color.valueOf(0xff6b6b6b), null, null, 0);
        }

        /**
         * Runs on the GL thread like setBatteryLevel. Only a change from unplugged to plugged
         * starts the flash; unplugging just records the state.
         */
        public synchronized void setCharging(final boolean charging) {
            ((GLSurfaceView)((AndroidGraphics)app.getGraphics()).getView()).queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (SunsetEngine.this.charging == charging)
                        return;
                    SunsetEngine.this.charging = charging;
                    if (SunsetEngine.this.charging) {
                        if (tweenManager != null) {
                            // Flash timeline: opacity rises to 0.4 over 0.2 s when unlocked or 1 s
                            // otherwise, then fades to 0 over 5 s. Each step dirties the horizon
                            // through the accessor.
                            Timeline.createSequence()
                                    .push(Tween.to(SunsetEngine.this, SunsetTweenAccessor.FLASH, "unlocked".equals(userPresence) ? 0.2f : 1.0f)
                                            .target(0.4f)
                                            .ease(Sine.OUT))
                                    .push(Tween.to(SunsetEngine.this, SunsetTweenAccessor.FLASH, 5.0f)
                                            .target(0.0f)
                                            .ease(Quint.OUT))
                                    .start(tweenManager);
                        }
                        SunsetEngine.this.app.getGraphics().requestRendering();
                    }
                }
            });
        }

        /**
         * Picks the first phase at or below the battery level and the phase just above it. With
         * phases at 1.0, 0.6 and 0.2 and a level of 0.5, s1 is 0.6 and s2 is 0.2. A level above
         * every phase selects index 0 twice, and one below all of them falls back to the last
         * phase.
         */
        private Sunset getCurrentSunsetValue() {
            Sunset s1 = null, s2 = null;
            for (int i = 0; i < sunsets.length; i++) {
                if (sunsets[i].dayRatio <= batteryLevel) {
                    s1 = sunsets[Math.max(0, i - 1)];
                    s2 = sunsets[i];
                    break;
                }
            }
            if (s1 == null || s2 == null) {
                s1 = s2 = sunsets[sunsets.length - 1];
            }
            return new Sunset(s1, s2, batteryLevel);
        }

        /**
         * Lets the tween engine drive flashOpacity. Every set marks the horizon dirty, because the
         * flash is baked into the framebuffer.
         */
        private class SunsetTweenAccessor implements TweenAccessor<SunsetEngine> {
            public static final int FLASH = 1;
            @Override
            public int getValues(SunsetEngine target, int tweenType, float[] returnValues) {
                switch (tweenType) {
                    case FLASH: returnValues[0] = target.flashOpacity; return 1;
                    default: return 0;
                }
            }

            @Override
            public void setValues(SunsetEngine target, int tweenType, float[] newValues) {
                switch (tweenType) {
                    case FLASH: target.flashOpacity = newValues[0]; break;
                }
                SunsetEngine.this.shouldUpdateHorizon = true;
            }
        }

        /**
         * Lets the tween engine drive camera zoom.
         */
        private class CameraTweenAccessor implements TweenAccessor<OrthographicCamera> {
            public static final int ZOOM = 1;

            @Override
            public int getValues(OrthographicCamera target, int tweenType, float[] returnValues) {
                switch (tweenType) {
                    case ZOOM: returnValues[0] = target.zoom; return 1;
                    default: return 0;
                }
            }

            @Override
            public void setValues(OrthographicCamera target, int tweenType, float[] newValues) {
                switch (tweenType) {
                    case ZOOM: target.zoom = newValues[0]; break;
                }
                // The camera's matrices depend on zoom, so they are recomputed after each step.
                target.update();
            }
        }
    }

    /**
     * Hands the service's Application to the engine, which uses it for graphics calls and
     * requestRendering.
     */
    @Override
    public UserAwareEngine createEngine() {
        return new SunsetEngine(this.app);
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered)
            unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    /**
     * Converts each broadcast into an engine call. The level is turned into a fraction, and plug
     * or unplug becomes a setCharging call.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pass the battery level as a fraction to the engine
            SunsetEngine sunsetEngine = (SunsetEngine)engine;
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, 45 out of 100 gives 0.45. When both extras are missing, -1/-1 gives
                // 1.0.
                float batteryPct = (float)level / scale;
                sunsetEngine.setBatteryLevel(batteryPct);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                sunsetEngine.setCharging(true);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                sunsetEngine.setCharging(false);
            }
        }
    };
}
