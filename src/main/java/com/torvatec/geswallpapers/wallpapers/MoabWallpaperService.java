/*
 * Configures a 3D live wallpaper by returning, from getConfig, an anonymous IWallpaperConfig that
 * hands ThreeDWallpaperService its model asset, three camera poses, swipe and landscape
 * transforms, field of view, easing and wallpaper color. The only mutable state is the elapsed
 * phase behind animateIdle, held per config instance, so each getConfig call starts the sway from
 * zero.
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

public class MoabWallpaperService extends ThreeDWallpaperService {

  @Override
  public IWallpaperConfig getConfig() {
    return new IWallpaperConfig() {
      @Override
      public String getModelPath() {
        return "moab/moab.g3db";
      }

      @Override
      public Transform getLockedCamera() {
        return new Transform(
            new Vector3(0.47f, 0.72f, -0.21f),
            new Vector3(68f, -19f, 0f));
      }

      @Override
      public Transform getActiveCamera() {
        return new Transform(
            new Vector3(0.45f, 0.66f, -0.21f),
            new Vector3(66f, -19f, 0f));
      }

      @Override
      public Transform getUnlockedCamera() {
        return new Transform(
            new Vector3(0.477f, 0.539f, -0.325f),
            new Vector3(53f, -20f, 0f));
      }

      @Override
      public float getUnlockSpeed() {
        return 4f;
      }

      @Override
      public Transform getLandscapeOffset() {
        return new Transform();
      }

      // Sway phase in radians, owned by this config instance and only increased, by delta times
      // speed on each animateIdle call.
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
            new Vector3(-60, 0, 0),
            new Vector3(0, -7, 0));
      }

      @Override
      public void setModelPosition(ModelInstance modelInstance) {
        // Matrix4 calls post-multiply, so vertices are scaled to 0.0012 first and only then turned
        // 180 degrees about Y.
        modelInstance.transform.rotate(0, 1, 0, 180)
            .scale(0.0012f, 0.0012f, 0.0012f);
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
        // The 0xFF alpha byte makes the primary color opaque; secondary and tertiary colors are
        // null and the hint flags are 0.
        return new WallpaperColors(Color.valueOf(0xFF9C685C), null, null, 0);
      }
    };
  }
}
