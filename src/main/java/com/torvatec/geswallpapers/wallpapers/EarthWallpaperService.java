/*
 * Draws a live-wallpaper Earth with libGDX. Each engine loads the globe model, diffuse map and
 * star texture step by step, then draws a screen-filling star image and the lit globe on every
 * frame. The globe's spin comes from the current UTC time of day, and the sun light is tilted by
 * the seasonal declination for the day of year. The camera sits above the user's last known
 * location at one of three distances picked by the local hour. Tweens drive an activation rotation
 * and an unlock zoom, launcher page offsets ease the camera and turn the scene, and cloud cubemaps
 * from CloudsProvider are built into textures on the render thread.
 */
package com.torvatec.geswallpapers.wallpapers;

import android.app.WallpaperColors;
import android.content.Context;
import android.graphics.Color;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quart;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.CubemapData;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.torvatec.geswallpapers.location.UserLocation;
import com.torvatec.geswallpapers.power.FPSThrottler;
import com.torvatec.geswallpapers.shaders.EarthShaderProvider;
import com.torvatec.geswallpapers.util.DateUtils;
import com.torvatec.geswallpapers.wallpapers.base.UserAwareWallpaperService;
import com.torvatec.geswallpapers.weather.CloudsProvider;

import java.util.ArrayList;
import java.util.Date;

public class EarthWallpaperService extends UserAwareWallpaperService {

    public static final String TAG = "Earth";

    @Override
    public UserAwareWallpaperService.UserAwareEngine createEngine() {
        // Each call builds a new engine around this service's context and its app.
        return new EarthWallpaperApp(this, app);
    }

    /**
     * Engine holding all scene state behind synchronized methods. It is its own tween target, and
     * through getValues/setValues the tween types map onto activationRotation and unlockZOffset.
     */
    public static class EarthWallpaperApp extends UserAwareEngine implements CloudsProvider.Callback, TweenAccessor<EarthWallpaperApp> {

        /**
         * Degrees of Y rotation added to the model transform at the end of
         * setEarthAndCameraPosition, after the camera has been placed.
         */
        protected static final float ACTIVATE_ROTATION = 2f;
        /**
         * With deltaTime capped at 1/30 s, zOffset closes at most 4/30, about 13%, of its gap to
         * lastOffset per frame.
         */
        protected static final float PAGE_CHANGING_DAMPING = 4f;
        /**
         * Degrees per second of real Earth rotation: 360 / 86400 ≈ 0.00417, so one minute of
         * frames turns the sun light by 0.25°.
         */
        private static final float EARTH_ROTATION_SPEED_SEC = 360f / (3600f * 24f);

        /**
         * Degrees of model and light rotation per unit of eased page offset; an offset of 1 turns
         * both by -3°.
         */
        public static final float PAGE_CHANGE_ROTATION_MULTIPLIER = 3f;
        protected static final float IDLE_ROTATION_SPEED = 0.5f;


        /**
         * Tween type ids read in getValues and setValues: 1 drives activationRotation and 2 drives
         * unlockZOffset.
         */
        public static final int EARTH_ROTATION_TWEEN = 1;
        public static final int EARTH_ZOOM_TWEEN = 2;

        // Earth axial tilt
        private static final double AXIAL_TILT = -23.439281463623047;
        /**
         * 86,400,000 ms, held as a float so that a long duration divided by it gives a fractional
         * day.
         */
        private static final float MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;

        /**
         * Stays true until assetManager reports every queued asset loaded; render and offsetChange
         * do nothing else while it is set.
         */
        protected boolean loading = true;
        /**
         * Only ever copied into sunLightPosition, so each setup starts from the same point, 100
         * units down -Z.
         */
        private static final Vector3 INITIAL_LIGHT_POSITION = new Vector3(0f, 0f, -100f);

        protected AssetManager assetManager;
        protected Vector3 sunLightPosition;
        public PerspectiveCamera cam;
        /**
         * Three (x, y, z) offsets in the frame built by addToVectorSpace, filled in create and
         * indexed 0 to 2 by local time of day.
         */
        public ArrayList<Vector3> cameraPositions = new ArrayList<>();

        private FPSThrottler fpsThrottler;
        /**
         * Base camera position and model transform that animate starts from on each frame. Tween
         * and page effects go into the final* copies, so only the idle spin builds up in these.
         */
        protected Vector3 currentCameraPos = new Vector3();
        protected Matrix4 currentModelTransform = new Matrix4();
        /**
         * Compared against "off" and "unlocked" in setUserPresence and zoomIn.
         */
        protected String userPresence = "off";

        protected CloudsProvider cloudsProvider;
        protected Texture diffuse, stars;
        protected Cubemap cloudsTexture;
        protected Environment environment;
        protected PointLight sunLight;
        protected ModelBatch modelBatch;
        protected Model model;
        protected UserLocation userLocation;
        protected ModelInstance instance;
        protected TweenManager tweenManager;
        protected float activationRotation;
        protected float unlockZOffset;
        protected float lastOffset;
        protected float zOffset;
        /**
         * Pending cloud cubemap data, filled from cloudsProvider and turned into cloudsTexture and
         * cleared on the next loaded frame.
         */
        private CubemapData nextCloudMap;
        private Context context;
        private Application app;
        private boolean isPreview, isPaused;
        private static final float CAMERA_FOV = 35f;

        protected SpriteBatch starsBatch;
        protected OrthographicCamera starsCamera;

        /**
         * Scratch objects reused by animate on every frame.
         */
        private Vector3 zoomDirection = new Vector3();
        private Vector3 finalCameraPos = new Vector3();
        private Vector3 finalSunlightPosition = new Vector3();
        private Matrix4 finalModelTransform = new Matrix4();

        public EarthWallpaperApp(Context context, Application app) {
            this.context = context;
            this.app = app;
            userLocation = new UserLocation(context);
            tweenManager = new TweenManager();
        }


        @Override
        public synchronized void create() {
            // Only queues the loads; the loading itself advances through assetManager.update() in
            // render.
            assetManager = new AssetManager();
            assetManager.load("earth/earth.g3db", Model.class);
            assetManager.load("earth/diffuseMap.ktx", Texture.class);
            assetManager.load("earth/stars.ktx", Texture.class);

            modelBatch = new ModelBatch(new EarthShaderProvider());
            starsBatch = new SpriteBatch();
            sunLight = new PointLight();
            sunLightPosition = new Vector3(INITIAL_LIGHT_POSITION);


            this.environment = new Environment();
            this.environment.add(sunLight);

            cameraPositions.add(new Vector3(0f, 0f, 5.3f));
            cameraPositions.add(new Vector3(1.6f, 0f, 3.2f));
            cameraPositions.add(new Vector3(0f, 1.57f, 2.15f));

            cloudsProvider = new CloudsProvider(context, this);
            fpsThrottler = new FPSThrottler(app);

            // Must follow the creation of cloudsProvider and fpsThrottler, since resume uses both.
            // It also starts a cloud update and switches to on-demand rendering.
            resume();

            // Vendor-specific rendering hint
            Gdx.gl.glEnable(36784);
            Gdx.gl.glHint(36784, 36785);

        }


        /**
         * Called once, from the first render in which assetManager.update() returns true. The
         * model and textures stay owned by assetManager.
         */
        protected void doneLoading() {
            loading = false;
            model = assetManager.get("earth/earth.g3db", Model.class);
            instance = new ModelInstance(model);
            instance.userData = "earth";
            diffuse = assetManager.get("earth/diffuseMap.ktx", Texture.class);
            diffuse.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            instance.materials.first().set(new TextureAttribute(TextureAttribute.Diffuse, diffuse));

            //Use current pre-loaded background if available
            if(nextCloudMap == null){
                nextCloudMap = cloudsProvider.getLatest(context);
            }
            stars = assetManager.get("earth/stars.ktx", Texture.class);
            setEarthAndCameraPosition();
            // Fetches again only if the getLatest call above left nextCloudMap null.
            onCloudsUpdated();
        }


        /**
         * Sets up the Earth for the initial rendering. Runs once loaded and when the surface is resized.
         * Sets up rotation of Earth and camera positions.
         */
        public synchronized void setEarthAndCameraPosition() {
            // A resize can arrive before loading ends; setup then waits for doneLoading to call
            // this again.
            if (instance == null) return;
            Date start = DateUtils.getAtBeginingOfDay(DateUtils.UTCDate());
            Date current = DateUtils.UTCDate();
            long durationMS = current.getTime() - start.getTime();
            // At 06:00 UTC, 21,600,000 / 86,400,000 = 0.25, which turns the globe by 90° below.
            float dayPercent = durationMS / MILLIS_IN_A_DAY;

            // seasonal declination of the sun over the year
            double slope = AXIAL_TILT * Math.cos((DateUtils.getDayOfYear(current) + 10) * (Math.PI * 2 / 365));

            // tilt the sunlight by the declination
            sunLightPosition.set(INITIAL_LIGHT_POSITION).rotate(Vector3.X, (float) slope);

            // rotate earth around its axis according to what time of day in UTC it is
            Matrix4 earthTransform = new Matrix4().idt();
            // Example with the slope above: on day 355, (355 + 10) gives cos(2π) = 1, so slope =
            // -23.44°. On day 172, 182/365 of a turn gives about -1, so slope ≈ +23.44°.
            earthTransform.rotate(Vector3.Y, (360f) * dayPercent);
            // Resets the base transform, so repeated resizes don't stack rotations.
            currentModelTransform.idt().mul(earthTransform);

            int width = app.getGraphics().getWidth();
            int height = app.getGraphics().getHeight();
            // create perspective camera and align the mesh as per  provided lat/long
            cam = new PerspectiveCamera(CAMERA_FOV, width, height);
            cam.near = 0.1f;
            cam.far = 300;

            // In landscape the field of view shrinks by height/width; at 1920×1080 it becomes
            // 0.5625 × 35 ≈ 19.7°.
            if (width > height) {
                cam.fieldOfView = (float) height / width * CAMERA_FOV;
            }

            BoundingBox box = new BoundingBox();
            instance.calculateBoundingBox(box);

            // get radius of the planet
            float radius = box.getDepth() / 2.f;
            // x is used as longitude and y as latitude, in degrees.
            Vector2 currentLocation = userLocation.lastKnown(isPreview);

            //calculate position on the sphere knowing lat/lng
            Vector3 earthLocationVector = new Vector3((float) Math.cos(currentLocation.y * MathUtils.degreesToRadians) * (float) Math.sin((currentLocation.x) * MathUtils.degreesToRadians),
                    (float) (Math.sin(currentLocation.y * MathUtils.degreesToRadians)),
                    (float) Math.cos(currentLocation.y * MathUtils.degreesToRadians) * (float) Math.cos((currentLocation.x) * MathUtils.degreesToRadians)
            ).scl(radius).rot(earthTransform);

            Date now = DateUtils.now();
            Date startOfTheDay = DateUtils.getAtBeginingOfDay(DateUtils.now());
            long timePart = now.getTime() - startOfTheDay.getTime();
            // Measured from DateUtils.now() rather than UTCDate, so this fraction can differ from
            // dayPercent.
            float localDayPercent = timePart / MILLIS_IN_A_DAY;


            // Sets up positions of camera depending on what time of day it is
            int cameraPosition = 0;
            // Example: 15:00 gives 0.625, which is above 11/24 ≈ 0.458, so the result is index 1.
            // Times up to 04:00 match no branch and keep index 0.
            if (localDayPercent > (20f / 24f)) {
                // Far view
                cameraPosition = 0;
            } else if (localDayPercent > (11f / 24f)) {
                // Closer, sideways offset view
                cameraPosition = 1;
            } else if (localDayPercent > (4f / 24f)) {
                // Close, raised view
                cameraPosition = 2;
            }

            // Copied so that the landscape tweak below doesn't change the stored entry.
            Vector3 camPosition = cameraPositions.get(cameraPosition).cpy();

            if (cameraPosition == 2 && width > height) {
                camPosition.y += 0.3;
            }


            // This first lookAt from twice the surface vector sets cam.up relative to the surface.
            // addToVectorSpace then uses it as its orientation.
            cam.position.set(earthLocationVector.cpy().scl(2f));
            cam.lookAt(earthLocationVector);

            currentCameraPos.set(addToVectorSpace(earthLocationVector, camPosition, cam.up));
            cam.position.set(currentCameraPos);
            cam.lookAt(earthLocationVector);

            // Applied after the location vector is computed, so the camera target doesn't include
            // it.
            currentModelTransform.rotate(Vector3.Y, ACTIVATE_ROTATION);

            // Centred on the screen so that stars drawn from (0, 0) at full width and height fill
            // the viewport.
            starsCamera = new OrthographicCamera(app.getGraphics().getWidth(), app.getGraphics().getHeight());
            starsCamera.position.set(app.getGraphics().getWidth() / 2, app.getGraphics().getHeight() / 2, 0f);
            starsCamera.update();
        }

        /**
         * @param main        Current vector space absolute position
         * @param offset      Absolute vector space position relative the rhs
         * @param orientation Orientation of rhs
         * @return The combined absolute offset and rhs vector in the direction of the rhs orientation
         */
        protected Vector3 addToVectorSpace(Vector3 main, Vector3 offset, Vector3 orientation) {
            Vector3 direction = main.cpy().nor();
            Vector3 position = main.cpy();

            // By the cross-product identity, direction × cross equals minus the part of
            // orientation perpendicular to direction, scaled to unit length. A positive offset.y
            // therefore moves against orientation.
            Vector3 cross = direction.cpy().crs(orientation).nor();

            // This cross product is not normalized, so offset.x is scaled by |direction ×
            // orientation|. That is 1 only for a unit orientation perpendicular to direction.
            position.add(direction.cpy().crs(orientation).scl(offset.x));
            position.add(direction.cpy().crs(cross).scl(offset.y));
            // offset.z is height straight out along the surface normal; camera entry 0 puts the
            // camera 5.3 units above the location.
            position.add(direction.cpy().scl(offset.z));

            return position;
        }

        @Override
        public synchronized void render() {
            // Load completion is detected here, and the activation tweens start on the same frame.
            if (loading && assetManager.update()) {
                doneLoading();
                zoomIn();
            }

            if (loading)
                return;

            //Use current pre-loaded background if available
            if (nextCloudMap != null) {
                // The previous cubemap's GPU texture is released before it is replaced.
                if (cloudsTexture != null) {
                    cloudsTexture.dispose();
                }
                // Load the cubemap texture
                cloudsTexture = new Cubemap(nextCloudMap);
                environment.set(new CubemapAttribute(CubemapAttribute.EnvironmentMap, cloudsTexture));

                cloudsTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

                // The source data is released only after the Cubemap has been built from it.
                if (nextCloudMap instanceof CloudsProvider.CloudCubeMap) {
                    ((CloudsProvider.CloudCubeMap) nextCloudMap).dispose();
                }

                nextCloudMap = null;
                System.gc();
            }


            // Runs before drawing so that the camera and the model and light transforms are
            // current for this frame.
            boolean requestContinuousRendering = animate();

            // Only depth is cleared, because the star quad drawn next covers the whole screen.
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);

            starsBatch.begin();
            starsBatch.setProjectionMatrix(starsCamera.combined);
            float swidth = app.getGraphics().getWidth();
            float sheight = app.getGraphics().getHeight();
            if (swidth < sheight) {
                starsBatch.draw(stars, 0, 0, swidth, sheight);
            } else {
                // In landscape the texture coordinates run from (1, 1) to (0, 0), so the star
                // image is mirrored on both axes.
                starsBatch.draw(stars, 0, 0, swidth, sheight, 1, 1, 0, 0);
            }
            starsBatch.end();

            modelBatch.begin(cam);

            modelBatch.render(instance, environment);

            modelBatch.end();

            // Rendering is on demand (see resume), so each frame with running tweens has to
            // request the next one.
            if (requestContinuousRendering) {
                app.getGraphics().requestRendering();
            }
        }


        @Override
        public synchronized void dispose() {
            if (cloudsTexture != null) {
                cloudsTexture.dispose();
                cloudsTexture = null;
            }
            if (assetManager != null) {
                assetManager.dispose();
                assetManager = null;
            }
            if (modelBatch != null) {
                modelBatch.dispose();
                modelBatch = null;
            }
            if (starsBatch != null) {
                starsBatch.dispose();
                starsBatch = null;
            }

            if (fpsThrottler != null) {
                fpsThrottler.dispose();
                fpsThrottler = null;
            }

            // Stops pending tweens; the manager itself is kept.
            if (tweenManager != null) {
                tweenManager.killAll();
            }

            if (nextCloudMap != null) {
                if (nextCloudMap instanceof CloudsProvider.CloudCubeMap) {
                    ((CloudsProvider.CloudCubeMap) nextCloudMap).dispose();
                }
                nextCloudMap = null;
            }
        }


        @Override
        public synchronized void resize(int width, int height) {
            Gdx.gl.glViewport(0, 0, width, height);
            setEarthAndCameraPosition();
        }

        @Override
        public synchronized void pause() {
            // isPaused gates the position reset in setUserPresence.
            fpsThrottler.pause();
            isPaused = true;
        }

        @Override
        public synchronized void resume() {
            cloudsProvider.updateClouds();
            app.getGraphics().setContinuousRendering(false);
            fpsThrottler.resume();
            isPaused = false;
        }


        @Override
        public synchronized void offsetChange(float targetXOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            if (loading)
                return;
            lastOffset = targetXOffset;
            app.getGraphics().requestRendering();
        }

        /**
         * Run every frame and modifies the transform components of the model.
         *
         * @return true if we are running animations
         */
        private boolean animate() {
            // Limit the delta time
            float deltaTime = Math.min(1f / 30f, app.getGraphics().getDeltaTime());
            tweenManager.update(deltaTime);

            // Running tweens decide both the frame request in render and whether the idle spin is
            // skipped.
            boolean requestContinuousRendering = tweenManager.getRunningTweensCount() > 0;

            zoomDirection.set(currentCameraPos).nor();
            finalCameraPos.set(currentCameraPos);
            finalSunlightPosition.set(sunLightPosition);
            finalModelTransform.set(currentModelTransform);
            finalModelTransform.rotate(Vector3.Y, activationRotation);

            // Moves the camera toward the origin by 3% of its distance per unit of unlockZOffset.
            // At the full value of 1, a camera 5.3 away moves in by 0.159.
            float value = finalCameraPos.len() * 0.03f * unlockZOffset;
            finalCameraPos.sub(zoomDirection.x * value, zoomDirection.y * value, zoomDirection.z * value);

            // Ease the page offset towards the last requested offset
            zOffset = zOffset + (lastOffset - zOffset) * deltaTime * PAGE_CHANGING_DAMPING;
            // The page offset zooms by another 3% per unit, measured on the already-shortened
            // length.
            finalCameraPos.sub(zoomDirection.x * zOffset * finalCameraPos.len() * 0.03f,
                    zoomDirection.y * zOffset * finalCameraPos.len() * 0.03f,
                    zoomDirection.z * zOffset * finalCameraPos.len() * 0.03f);

            cam.position.set(finalCameraPos);
            cam.update();
            // The model and the light turn by the same angle, so the lit side of the globe doesn't
            // change during a swipe.
            finalModelTransform.rotate(Vector3.Y, -zOffset * PAGE_CHANGE_ROTATION_MULTIPLIER);
            finalSunlightPosition.rotate(Vector3.Y, -zOffset * PAGE_CHANGE_ROTATION_MULTIPLIER);

            // Changes the base state, so the idle spin builds up across frames. It is skipped
            // while tweens run or when fpsThrottler reports low-FPS mode.
            if (!requestContinuousRendering && !fpsThrottler.isLowFPSMode()) {
                // Rotate Earth if not triggering tween earth rotation
                currentModelTransform.rotate(Vector3.Y, deltaTime * IDLE_ROTATION_SPEED);
                sunLightPosition.rotate(Vector3.Y, IDLE_ROTATION_SPEED * deltaTime);
            }
            // Applied on every rendered frame, so the sun keeps pace with real Earth rotation even
            // while the idle spin is off.
            sunLightPosition.rotate(Vector3.Y,  EARTH_ROTATION_SPEED_SEC * deltaTime);


            instance.transform.set(finalModelTransform);
            sunLight.position.set(finalSunlightPosition);

            return requestContinuousRendering;
        }


        @Override
        public synchronized void previewStateChange(boolean isPreview) {
            // Read by userLocation.lastKnown at the next setEarthAndCameraPosition.
            this.isPreview = isPreview;
            if(nextCloudMap == null){
                nextCloudMap = cloudsProvider.getLatest(context);
            }
        }

        @Override
        public synchronized void setUserPresence(String userPresent) {
            // Any value other than "off" restarts the activation tweens. Only "unlocked" also
            // starts the zoom.
            this.userPresence = userPresent;
            // No user present, reset day
            if (userPresent.equals("off")) {
                // Only reset the position while paused
                if (isPaused) {
                    // While paused, an "off" state rebuilds the pose for the current time and
                    // clears tween values, so the next activation starts from 0.
                    setEarthAndCameraPosition();
                    tweenManager.killTarget(this);
                    activationRotation = 0;
                    unlockZOffset = 0;
                }
            } else {
                zoomIn();
            }
        }


        protected void zoomIn() {
            // Existing tweens of the same type are killed first so they don't stack. The rotation
            // eases from its current value to 2° over 3 s.
            tweenManager.killTarget(this, EARTH_ROTATION_TWEEN);
            Tween.to(this, EARTH_ROTATION_TWEEN, 3f)
                    .target(2f)
                    .ease(Quart.OUT)
                    .start(tweenManager);

            if (userPresence.equals("unlocked")) {
                tweenManager.killTarget(this, EARTH_ZOOM_TWEEN);
                Tween.to(this, EARTH_ZOOM_TWEEN, 3.0f)
                        .target(1f)
                        .ease(Quart.OUT)
                        .start(tweenManager);
            }
        }

        @Override
        public synchronized void onCloudsUpdated() {
            if(nextCloudMap == null){
                nextCloudMap = cloudsProvider.getLatest(context);
            }
        }

        @Override
        public synchronized boolean isLoaded() {
            return !loading;
        }


        @Override
        public synchronized int getValues(EarthWallpaperApp target, int tweenType, float[] returnValues) {
            if (tweenType == EARTH_ROTATION_TWEEN) {
                returnValues[0] = activationRotation;
                return 1;
            } else if (tweenType == EARTH_ZOOM_TWEEN) {
                returnValues[0] = unlockZOffset;
                return 1;
            }
            return 0;
        }

        @Override
        public synchronized void setValues(EarthWallpaperApp target, int tweenType, float[] newValues) {
            if (tweenType == EARTH_ROTATION_TWEEN) {
                activationRotation = newValues[0];
            } else if (tweenType == EARTH_ZOOM_TWEEN) {
                unlockZOffset = newValues[0];
            }
        }

        @Override
        public WallpaperColors onComputeWallpaperColors() {
            // Opaque black as the primary color, with the dark-theme hint.
            return new WallpaperColors(Color.valueOf(0xff000000), null, null, WallpaperColors.HINT_SUPPORTS_DARK_THEME);
        }
    }

}
