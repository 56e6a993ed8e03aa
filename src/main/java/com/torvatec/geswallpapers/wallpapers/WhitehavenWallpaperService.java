/*
 * Provides a 3D live wallpaper's settings through getConfig, which returns an anonymous
 * IWallpaperConfig giving ThreeDWallpaperService the asset path, locked, active and unlocked
 * camera poses, swipe transform, field of view, easing and primary color. Its camera poses differ
 * by small steps, and a per-instance phase field feeds a wider idle sway than the other wallpapers
 * use.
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

public class WhitehavenWallpaperService extends ThreeDWallpaperService {

  @Override
  public IWallpaperConfig getConfig() {
    return new IWallpaperConfig() {
      @Override
      public String getModelPath() {
        return "whitehaven/whitehaven.g3db";
      }

      @Override
      public Transform getLockedCamera() {
        return new Transform(
            new Vector3(0f, 1.3f, -0.18f),
            new Vector3(82f, 0f, 0f));
      }

      @Override
      public Transform getActiveCamera() {
        return new Transform(
            new Vector3(0.007f, 1.29f, -0.17f),
            new Vector3(81f, 0f, 0f));
      }

      @Override
      public Transform getUnlockedCamera() {
        return new Transform(
            new Vector3(0.015f, 1.19f, -0.15f),
            new Vector3(80f, 0f, 0f));
      }

      @Override
      public Transform getLandscapeOffset() {
        return new Transform();
      }

      @Override
      public float getUnlockSpeed() {
        return 4f;
      }

      // Phase in radians for this config instance, growing by delta times 0.1 on every call.
      private float elapsed;
      @Override
      public void animateIdle(Matrix4 matrix4, float delta) {
        float swingX = (float) Math.cos(elapsed) * 7f;
        float swingY = (float) Math.sin(elapsed) * 7f;
        matrix4.rotate(Vector3.X, swingX);
        matrix4.rotate(Vector3.Z, swingY);
        elapsed += delta * 0.1f;
      }

      @Override
      public Transform getSwipeTransform() {
        return new Transform(
            new Vector3(-45, 0, 0),
            new Vector3(0, -4, 0));
      }

      @Override
      public void setModelPosition(ModelInstance modelInstance) {
        // Order matters: rotating 185 degrees about Y before translating makes the (-0.05, 0,
        // -0.2) shift follow the rotated axes, and the final scale of 0.0035 applies to vertices
        // first without shrinking that shift.
        modelInstance.transform.rotate(0, 1, 0, 185)
            .translate(-0.05f, 0f, -0.2f)
            .scale(0.0035f, 0.0035f, 0.0035f);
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
        return new WallpaperColors(Color.valueOf(0xFF6D9F96), null, null, 0);
      }
    };
  }
}
