/*
 * Sets up the shared 3D wallpaper base for the half-dome model. A single static config supplies
 * the model path and placement, three camera transforms plus landscape and swipe transforms, the
 * unlock speed, field of view, easing and a circular idle wobble. Because the config is static,
 * getConfig returns the same object each time, so the wobble's elapsed counter is shared across
 * calls.
 */
package com.torvatec.geswallpapers.wallpapers;

import android.app.WallpaperColors;
import android.graphics.Color;

import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.torvatec.geswallpapers.wallpapers.base.ThreeDWallpaperService;

public class HalfDomeWallpaperService extends ThreeDWallpaperService {

    /**
     * One static instance, so elapsed keeps its value across every getConfig call.
     */
    public static ThreeDWallpaperService.IWallpaperConfig config = new ThreeDWallpaperService.IWallpaperConfig() {

        private static final float ROT_SPEED = 0.15f;
        private static final float ROT_AMOUNT = 2;
        private float elapsed;

        @Override
        public void setModelPosition(ModelInstance instance) {
            // Matrix4 calls post-multiply, so a vertex is first translated, then turned 10°, then
            // scaled by 1.8. The translation therefore ends up rotated and scaled too.
            instance.transform
                    .scale(1.8f, 1.8f, 1.8f)
                    .rotate(Vector3.Y, 10f)
                    .translate(0.4f, 0f, 0.2f);
        }

        @Override
        public String getModelPath() {
            return "halfDome/half_dome.g3db";
        }

        @Override
        public Transform getLockedCamera() {
            return new Transform(new Vector3(1.0f, 2.55f, -1.2f), new Vector3(82f, 27.1f, 7f));
        }

        @Override
        public Transform getActiveCamera() {
            return new Transform(new Vector3(0.85f, 2.4f, -1.2f), new Vector3(82f, 28.0f, 7.48f));
        }

        @Override
        public Transform getUnlockedCamera() {
            return new Transform(new Vector3(1.15f, 2.43f, -0.97f), new Vector3(83f, 30f, 0));
        }

        @Override
        public Transform getLandscapeOffset() {
            return new Transform();
        }

        @Override
        public float getUnlockSpeed() {
            return 6;
        }

        @Override
        public Transform getSwipeTransform() {
            // After scaling by 0.7 this is (0.021, 0.063, 0) and (4.2, -4.2, 0).
            return new Transform(new Vector3(0.03f, 0.09f, 0f).scl(0.7f), new Vector3(6f, -6f, 0f).scl(0.7f));
        }

        @Override
        public void animateIdle(Matrix4 instanceTransform, float deltaTime) {
            // The tilt about X (cos × 2) and about Z (sin × 2) sweeps a 2° circle. elapsed grows
            // by 0.15 per second, so one circle takes 2π / 0.15 ≈ 41.9 s.
            final float cosElapsed = (float) Math.cos(elapsed);
            final float sinElapsed = (float) Math.sin(elapsed);
            instanceTransform.rotate(Vector3.X, cosElapsed * ROT_AMOUNT)
                    .rotate(Vector3.Z, sinElapsed * ROT_AMOUNT);
            elapsed += deltaTime * ROT_SPEED;
        }

        @Override
        public int getFOV() {
            return 57;
        }

        @Override
        public TweenEquation getEase() {
            return Quint.OUT;
        }

        @Override
        public WallpaperColors onComputeWallpaperColors() {
            // No color hints are set.
            return new WallpaperColors(Color.valueOf(0xff42425a), null, null, 0);
        }
    };

    @Override
    public IWallpaperConfig getConfig() {
        return config;
    }
}
