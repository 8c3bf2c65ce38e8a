/*
 * Base for the Robolectric tests: each test gets a fresh temporary folder served by GameServer,
 * with ads.url pointed at its ads.json, and the server is stopped afterwards.
 */
package com.zalrilin.dreamonepiece;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The stand-in game server on 127.0.0.1, serving a folder, with the ads URL pointed at it. */
public abstract class GameServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(folder.getRoot());
        System.setProperty("ads.url", server.url("/ads.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), and runs the main looper's queued work
     * after each sleep so that posted callbacks can make the condition true; the test fails if the
     * condition is still false at the end.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
