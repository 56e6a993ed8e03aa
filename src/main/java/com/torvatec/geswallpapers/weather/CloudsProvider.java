package com.torvatec.geswallpapers.weather;

import android.content.Context;
import android.util.Log;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.CubemapData;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FacedCubemapData;
import com.torvatec.geswallpapers.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the six faces of the clouds cube map from the URL in the clouds_url setting and keeps
 * the latest complete set in the app's files dir.
 */
public class CloudsProvider {
    private static final String TAG = "Clouds";
    /**
     * File names of the faces, in the order of Cubemap.CubemapSide.
     */
    public static final String[] FACES = {"px.png", "nx.png", "py.png", "ny.png", "pz.png", "nz.png"};
    private static final String CACHE_DIR = "clouds";
    private static final int TIMEOUT_MS = 15000;
    private static final Object cacheLock = new Object();

    public interface Callback {
        void onCloudsUpdated();
    }

    private final Context context;
    private final Callback callback;

    public CloudsProvider(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Downloads the faces in the background. The cached set is replaced, and the callback told,
     * only when all six arrived; a failed download keeps the old set.
     */
    public void updateClouds() {
        final String baseUrl = context.getString(R.string.clouds_url);
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                if (download(baseUrl)) {
                    callback.onCloudsUpdated();
                }
            }
        }, "CloudsDownload");
        download.setDaemon(true);
        download.start();
    }

    private boolean download(String baseUrl) {
        File filesDir = context.getFilesDir();
        File incoming = new File(filesDir, CACHE_DIR + "-" + Thread.currentThread().getId() + "-" + System.nanoTime());
        try {
            if (!incoming.mkdirs()) throw new IOException("Can't create " + incoming);
            for (String face : FACES) {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + face).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException(face + ": HTTP " + connection.getResponseCode());
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, new File(incoming, face).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            synchronized (cacheLock) {
                File cache = new File(filesDir, CACHE_DIR);
                deleteDir(cache);
                if (!incoming.renameTo(cache)) throw new IOException("Can't replace " + cache);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Clouds download failed: " + e.getMessage());
            return false;
        } finally {
            deleteDir(incoming);
        }
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        dir.delete();
    }

    /**
     * @return a cube map of the cached set, or null when there is none
     */
    public CubemapData getLatest(Context context) {
        synchronized (cacheLock) {
            File cache = new File(context.getFilesDir(), CACHE_DIR);
            for (String face : FACES) {
                if (!new File(cache, face).isFile()) return null;
            }
            Pixmap[] faces = new Pixmap[FACES.length];
            for (int i = 0; i < FACES.length; i++) {
                faces[i] = new Pixmap(new FileHandle(new File(cache, FACES[i])));
            }
            return new CloudCubeMap(faces);
        }
    }

    /**
     * The six faces as Pixmaps; dispose frees them once a Cubemap has been built from them.
     */
    public static class CloudCubeMap extends FacedCubemapData {
        private final Pixmap[] faces;

        public CloudCubeMap(Pixmap[] faces) {
            super(faces[0], faces[1], faces[2], faces[3], faces[4], faces[5]);
            this.faces = faces;
        }

        public void dispose() {
            for (Pixmap face : faces) face.dispose();
        }
    }
}
