package com.torvatec.geswallpapers.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/**
 * Earth's shaders: the diffuse map lit from the sun's point light, with the clouds of the
 * environment cube map laid over it when there is one.
 */
public class EarthShaderProvider extends DefaultShaderProvider {

    public EarthShaderProvider() {
        super(Gdx.files.internal("earth/earth.vert"), Gdx.files.internal("earth/earth.frag"));
    }
}
