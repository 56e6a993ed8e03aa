/*
 * Checks how CloudsProvider downloads the six cloud cube faces from a local HTTP server. A set
 * missing any face is not announced. A full set is announced, cached under files/clouds and read
 * back as a complete cubemap. A later failed download, from a missing face or a stopped server,
 * keeps the earlier set. serve answers with files from stubs/clouds, and update waits for the
 * provider's callback.
 */
package com.torvatec.geswallpapers.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudsProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's handler reads it on the server's own thread while the test
     * changes it.
     */
    private volatile String missingFace;

    /** Serves the placeholder faces on the clouds_url setting's address, but missingFace. */
    private HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String face = exchange.getRequestURI().getPath().substring(1);
            // An empty body marks a missing face: it gets a 404, and a length of -1 tells
            // HttpServer there is no body; other faces get 200 with their length.
            byte[] body = face.equals(missingFace) ? new byte[0] : Files.readAllBytes(new File("stubs/clouds", face).toPath());
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private boolean update() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Each update uses a new provider whose callback counts the latch down; false means no
        // announcement came within 2 seconds.
        new CloudsProvider(context, latch::countDown).updateClouds();
        return latch.await(2, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsAllSixFacesOrKeepsTheOldSet() throws Exception {
        // Loads libGDX's native libraries, which decoding the faces into a cubemap needs.
        GdxNativesLoader.load();
        // This provider is only read through getLatest; its callback does nothing.
        CloudsProvider provider = new CloudsProvider(context, () -> { });
        HttpServer server = serve();
        try {
            missingFace = "nz.png";
            assertFalse("an incomplete set is not announced", update());
            assertNull(provider.getLatest(context));

            missingFace = null;
            assertTrue(update());
            CloudsProvider.CloudCubeMap clouds = (CloudsProvider.CloudCubeMap) provider.getLatest(context);
            assertTrue(clouds.isComplete());
            clouds.prepare();
            // Each face's width, 16 pixels, is known once the cubemap is prepared.
            assertEquals(16, clouds.getWidth());
            clouds.dispose();
            byte[] cached = Files.readAllBytes(new File(context.getFilesDir(), "clouds/px.png").toPath());
            assertArrayEquals(Files.readAllBytes(new File("stubs/clouds/px.png").toPath()), cached);

            missingFace = "px.png";
            assertFalse(update());
            assertTrue("the old set stays", provider.getLatest(context) != null);
        } finally {
            server.stop(0);
        }
        // With the server stopped the download fails, so the latch times out after 2 seconds, and
        // the cached set still comes back.
        assertFalse("a server that is down is not announced", update());
        assertTrue(provider.getLatest(context) != null);
    }
}
