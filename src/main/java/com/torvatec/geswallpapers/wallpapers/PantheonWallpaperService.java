/*
 * Supplies the settings for a 3D live wallpaper: getConfig builds an anonymous IWallpaperConfig
 * with the model path, locked, active and unlocked camera Transforms, swipe and landscape offsets,
 * a narrow 20 field of view, Quint.OUT easing and a fixed color for ThreeDWallpaperService.
 * Besides constants, it keeps one per-instance phase that drives the idle sway.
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

public class PantheonWallpaperService extends ThreeDWallpaperService {

  @Override
  public IWallpaperConfig getConfig() {
    return new IWallpaperConfig() {
      @Override
      public String getModelPath() {
        return "pantheon/pantheon.g3db";
      }

      @Override
      public Transform getLockedCamera() {
        return new Transform(
            new Vector3(0.44f, 1.63f, -0.56f),
            new Vector3(67.22f, -43.36f, 0f));
      }

      // Same second vector as the locked pose, so moving between locked and active changes only
      // the first vector.
      @Override
      public Transform getActiveCamera() {
        return new Transform(
            new Vector3(0.4f, 1.48f, -0.52f),
            new Vector3(67.22f, -43.36f, 0f));
      }

      @Override
      public Transform getUnlockedCamera() {
        return new Transform(
            new Vector3(0.59f, 1.27f, -0.78f),
            new Vector3(52.54f, -40.79f, 0f));
      }

      @Override
      public float getUnlockSpeed() {
        return 4f;
      }

      // Phase in radians that starts at zero for each new config instance and advances by delta
      // times 0.2 per call.
      private float elapsed;
      @Override
      public void animateIdle(Matrix4 matrix4, float delta) {
        float speed = 0.2f;
        float swingX = (float) Math.cos(elapsed) * 2f;
        float swingY = (float) Math.sin(elapsed) * 2f;
        matrix4.rotate(Vector3.X, swingX);
        matrix4.rotate(Vector3.Y, swingY);
        elapsed += delta * speed;
      }

      @Override
      public Transform getSwipeTransform() {
        return new Transform(
            new Vector3(-3, 0, 0),
            new Vector3(0, -12, 0));
      }

      @Override
      public Transform getLandscapeOffset() {
        // Unlike a default Transform, this shifts only the first vector, by 0.02 on Y and 0.005 on
        // Z.
        return new Transform(
            new Vector3(0, 0.02f, 0.005f),
            new Vector3()
        );
      }

      @Override
      public void setModelPosition(ModelInstance modelInstance) {
        // Only scaling is applied here, so the model keeps its asset orientation and origin at
        // 0.004 of its size.
        modelInstance.transform.scale(0.004f, 0.004f, 0.004f);
      }

      @Override
      public int getFOV() {
        return 20;
      }

      @Override
      public TweenEquation getEase() {
        return Quint.OUT;
      }

      @Override
      public WallpaperColors onComputeWallpaperColors() {
        return new WallpaperColors(Color.valueOf(0xFF9C685C), null, null, 0);
      }
    };
  }
}
