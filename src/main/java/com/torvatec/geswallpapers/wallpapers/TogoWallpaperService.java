/*
 * Defines the configuration for a 3D live wallpaper, with getConfig returning an anonymous
 * IWallpaperConfig whose methods give ThreeDWallpaperService the model path, camera poses for
 * three states, swipe and landscape offsets, a 20 field of view, Quint.OUT easing and a primary
 * color. The idle sway reads and advances a phase field kept inside that one instance.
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

public class TogoWallpaperService extends ThreeDWallpaperService {

  @Override
  public IWallpaperConfig getConfig() {
    return new IWallpaperConfig() {
      @Override
      public String getModelPath() {
        return "togo/togo.g3db";
      }

      @Override
      public Transform getLockedCamera() {
        return new Transform(
            new Vector3(2.19f, 3.74f, -0.84f),
            new Vector3(55f, -70.11f, 0f));
      }

      @Override
      public Transform getActiveCamera() {
        return new Transform(
            new Vector3(1.94f, 3.41f, -0.75f),
            new Vector3(55f, -70.11f, 0f));
      }

      @Override
      public Transform getUnlockedCamera() {
        return new Transform(
            new Vector3(2.455f, 3.19f, -0.95f),
            new Vector3(46f, -69.53f, 0f));
      }

      @Override
      public float getUnlockSpeed() {
        return 4f;
      }

      @Override
      public Transform getLandscapeOffset() {
        return new Transform(
            new Vector3(-0.05f, 0.1f, 0),
            new Vector3());
      }

      // Phase in radians, reset by each new config instance and increased by delta times 0.03 per
      // call.
      private float elapsed;
      @Override
      public void animateIdle(Matrix4 matrix4, float delta) {
        float speed = 0.03f;
        float swingY = (float) Math.sin(elapsed) * 6f;
        matrix4.rotate(Vector3.Y, swingY);
        elapsed += delta * speed;
      }

      @Override
      public Transform getSwipeTransform() {
        // The first vector is zero, so a swipe affects only the second vector, by -12 on Y.
        return new Transform(
            new Vector3(0, 0, 0),
            new Vector3(0, -12, 0));
      }

      @Override
      public void setModelPosition(ModelInstance modelInstance) {
        // Post-multiplied order means vertices are scaled to 0.0045 first, so the (-0.06, 0.1, 0)
        // shift is not shrunk by the scale.
        modelInstance.transform.translate(-0.06f, 0.1f, 0.00f)
            .scale(0.0045f, 0.0045f, 0.0045f);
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
        return new WallpaperColors(Color.valueOf(0xFF313F4E), null, null, 0);
      }
    };
  }
}
