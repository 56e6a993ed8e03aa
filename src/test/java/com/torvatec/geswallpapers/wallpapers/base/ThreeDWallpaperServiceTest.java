/*
 * Loads ThreeDWallpaperService scenes through WallpaperHost and checks how the camera and model
 * are placed. Each user presence (locked, unlocked, off) tweens the camera to its own position.
 * The page offset slides and turns the model away from its placed transform, and a landscape size
 * adds an offset to the camera. Each scene loads its own model file. loaded waits until assets are
 * loaded and no tween runs. assertAt compares the camera position under the engine's lock.
 */
package com.torvatec.geswallpapers.wallpapers.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.torvatec.geswallpapers.WallpaperHost;
import com.torvatec.geswallpapers.wallpapers.HalfDomeWallpaperService;
import com.torvatec.geswallpapers.wallpapers.KentWallpaperService;
import com.torvatec.geswallpapers.wallpapers.MoabWallpaperService;
import com.torvatec.geswallpapers.wallpapers.PantheonWallpaperService;
import com.torvatec.geswallpapers.wallpapers.TogoWallpaperService;
import com.torvatec.geswallpapers.wallpapers.WhitehavenWallpaperService;
import com.torvatec.geswallpapers.wallpapers.base.ThreeDWallpaperService.ThreeDEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThreeDWallpaperServiceTest {

    private static ThreeDEngine loaded(WallpaperHost host) throws InterruptedException {
        host.play("frames 2");
        ThreeDEngine engine = (ThreeDEngine) host.listener();
        // Loading alone is not enough: the camera is only at its resting place once every tween
        // has ended.
        host.framesUntil(() -> engine.isLoaded() && engine.tweenManager.getRunningTweensCount() == 0);
        return engine;
    }

    private static void assertAt(ThreeDEngine engine, Vector3 expected) {
        synchronized (engine) {
            // Each component must match within 0.001.
            assertTrue(engine.cam.position + " != " + expected, engine.cam.position.epsilonEquals(expected, 0.001f));
        }
    }

    @Test
    public void eachPresenceBringsTheCameraToItsTransform() throws Exception {
        WallpaperHost host = WallpaperHost.of(KentWallpaperService.class);
        ThreeDEngine engine = loaded(host);
        host.play("screen on");
        host.framesUntil(() -> engine.tweenManager.getRunningTweensCount() == 0);
        // Kent's locked camera; the unlocked one sits 0.2 lower and 0.08 further along -Z.
        assertAt(engine, new Vector3(0.015f, 1.39f, -0.07f));
        host.play("present");
        host.framesUntil(() -> engine.tweenManager.getRunningTweensCount() == 0);
        assertAt(engine, new Vector3(0.015f, 1.19f, -0.15f));
        host.play("screen off");
        host.framesUntil(() -> engine.tweenManager.getRunningTweensCount() == 0);
        // With the screen off the camera returns to X = 0 and rises to 1.45.
        assertAt(engine, new Vector3(0f, 1.45f, -0.07f));
        synchronized (engine) {
            // Turned 86 degrees about X from looking along +Z, it looks down at the model.
            Vector3 centre = engine.cam.project(new Vector3());
            assertEquals(540, centre.x, 5);
            assertEquals(960, centre.y, 60);
        }
        host.play("destroy");
    }

    @Test
    public void pageOffsetMovesAndTurnsTheModelAndLandscapeAddsItsOffset() throws Exception {
        WallpaperHost host = WallpaperHost.of(PantheonWallpaperService.class);
        ThreeDEngine engine = loaded(host);
        host.play("offset 1 0.25");
        // The offset eases toward 1, so the loop waits until it passes 0.98.
        host.framesUntil(() -> engine.offset > 0.98f);
        synchronized (engine) {
            // Multiplying by the inverse of the placed transform leaves only the swipe.
            Matrix4 swiped = new Matrix4(engine.placedTransform).inv().mul(engine.instance.transform);
            // Pantheon's swipe: (-3, 0, 0) and -12 degrees about Y, times the eased offset.
            assertTrue(swiped.getTranslation(new Vector3()).epsilonEquals(-3 * engine.offset, 0, 0, 0.001f));
            // The angle around Y comes back between 0 and 360, so a -12 * offset turn reads as 360
            // - 12 * offset, about 348 at offset 1, allowed 3 degrees.
            assertEquals(360 - 12 * engine.offset, swiped.getRotation(new Quaternion()).getAngleAround(Vector3.Y), 3);
        }
        host.play("size 1920 1080");
        host.framesUntil(() -> engine.tweenManager.getRunningTweensCount() == 0);
        // Landscape raises the camera by 0.02 and moves it 0.005 along Z over the portrait
        // position checked next.
        assertAt(engine, new Vector3(0.59f, 1.27f + 0.02f, -0.78f + 0.005f));
        host.play("size 1080 1920");
        host.framesUntil(() -> engine.tweenManager.getRunningTweensCount() == 0);
        assertAt(engine, new Vector3(0.59f, 1.27f, -0.78f));
        host.play("destroy");
    }

    @Test
    public void eachSceneLoadsItsOwnModel() throws Exception {
        // Scene class to the model file its engine must load; Map.of takes these six pairs.
        Map<Class<? extends ThreeDWallpaperService>, String> models = Map.of(
                HalfDomeWallpaperService.class, "halfDome/half_dome.g3db", KentWallpaperService.class, "kent/kent.g3db",
                MoabWallpaperService.class, "moab/moab.g3db", PantheonWallpaperService.class, "pantheon/pantheon.g3db",
                TogoWallpaperService.class, "togo/togo.g3db", WhitehavenWallpaperService.class, "whitehaven/whitehaven.g3db");
        for (Map.Entry<Class<? extends ThreeDWallpaperService>, String> scene : models.entrySet()) {
            // A new host for each scene, destroyed at the end of each pass so scenes don't share
            // state.
            WallpaperHost host = WallpaperHost.of(scene.getKey());
            host.play("frames 1");
            ThreeDEngine engine = (ThreeDEngine) host.listener();
            host.framesUntil(engine::isLoaded);
            // The asset manager maps the loaded model back to the file it came from.
            assertEquals(scene.getValue(), engine.assetManager.getAssetFileName(engine.instance.model));
            host.play("destroy");
        }
    }
}
