/*
 * Sets up the shared 3D wallpaper base for the Kent model. It supplies the model path, a flipped
 * and scaled placement, camera transforms for three states, a swipe transform, the unlock speed,
 * field of view, easing and a slow idle wobble. getConfig builds a new anonymous config on each
 * call, so each returned object has its own elapsed counter starting at 0.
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

public class KentWallpaperService extends ThreeDWallpaperService {

    @Override
    public IWallpaperConfig getConfig() {
        // A fresh object on each call, unlike HalfDome's static config, so wobble timing is not
        // shared between callers.
        return new IWallpaperConfig() {

            private static final float ROT_SPEED = 0.05f;
            private static final float ROT_AMOUNT = 10;
            private float elapsed;

            @Override
            public void setModelPosition(ModelInstance instance) {
                // The calls post-multiply, so a vertex is translated, then scaled, then turned
                // 180°. The offset (0.05, 0.25, -0.1) therefore becomes (0.08, 0.4, -0.16) after
                // scaling and (-0.08, 0.4, 0.16) after the flip.
                instance.transform
                        .rotate(0,1,0,180)
                        .scale(1.6f, 1.6f, 1.6f)
                        .translate(0.05f, 0.25f, -0.1f);
            }

            @Override
            public String getModelPath() {
                return "kent/kent.g3db";
            }

            @Override
            public Transform getLockedCamera() {
                return new Transform(new Vector3(0f, 1.45f, -0.07f), new Vector3(86f, 0f, 0f));
            }

            @Override
            public Transform getActiveCamera() {
                return new Transform(new Vector3(0.015f, 1.39f, -0.07f), new Vector3(83f, 0f, 0f));
            }

            @Override
            public Transform getUnlockedCamera() {
                return new Transform(new Vector3(0.015f, 1.19f, -0.15f), new Vector3(80f, 0f, 0f));
            }

            @Override
            public Transform getLandscapeOffset() {
                return new Transform();
            }

            @Override
            public float getUnlockSpeed() {
                return 4;
            }

            @Override
            public void animateIdle(Matrix4 instanceTransform, float deltaTime) {
                final float cosElapsed = (float) Math.cos(elapsed);
                final float sinElapsed = (float) Math.sin(elapsed);
                // A 10° tilt circle; with elapsed growing by 0.05 per second, one circle takes 2π
                // / 0.05 ≈ 125.7 s.
                instanceTransform.rotate(Vector3.X, cosElapsed * ROT_AMOUNT);
                instanceTransform.rotate(Vector3.Z, sinElapsed * ROT_AMOUNT);

                elapsed += deltaTime * ROT_SPEED;
            }

            @Override
            public Transform getSwipeTransform() {
                // A swipe shifts only along x and turns only in the second component, unlike
                // HalfDome's mixed two-axis swipe.
                return new Transform(new Vector3(-0.12f, 0f, 0f), new Vector3(0f, -9f, 0f));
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
                return new WallpaperColors(Color.valueOf(0xff354e48), null, null, 0);
            }
        };
    }
}
