/*
 * Robolectric tests of the ad overlay that GameActivity builds on create, fed by an ads.json that
 * each test writes into the served folder. One test turns ads off and checks that nothing is shown
 * or cached. The other follows one ad as it is shown, cached, stored in ads.db, opened in the
 * store and closed. It then has the ad updated to a higher version and finally set back to version
 * 0.
 */
package com.zalrilin.dreamonepiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrilin.dreamonepiece.platform.defaultplatform.MyAdActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: GameActivity under Robolectric, its ad overlay fed by the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends GameServerTest {

    /**
     * JUnit runs the TemporaryFolder rule and the superclass's startServer first, so the folder
     * and the server exist here; both images start at 2x2 pixels.
     */
    @Before
    public void serveImages() throws Exception {
        folder.newFolder("img");
        image("a.png", 2);
        image("b.png", 2);
    }

    private void image(String name, int size) throws Exception {
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "img/" + name));
    }

    /**
     * isShowAds is 0 or 1; both ads' images are served under /img, and only ad 1's url can change,
     * while ad 2 always keeps pkg.two.
     */
    private void serve(int isShowAds, int ver1, String url1, int ver2) throws Exception {
        Files.writeString(new File(folder.getRoot(), "ads.json").toPath(), "{\"isShowAds\":" + isShowAds
                + ",\"imgPath\":\"" + server.url("/img") + "\",\"adsInfo\":["
                + "{\"adsId\":1,\"name\":\"one\",\"imgName\":\"a.png\",\"ver\":" + ver1 + ",\"url\":\"" + url1 + "\"},"
                + "{\"adsId\":2,\"name\":\"two\",\"imgName\":\"b.png\",\"ver\":" + ver2 + ",\"url\":\"pkg.two\"}]}");
    }

    private static GameActivity start() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Returns the row as "ver url", for example "1 pkg.one", or null when ads.db has no row with
     * that adsId.
     */
    private static String row(GameActivity activity, int adsId) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("ads.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT ver, url FROM AdsInfo WHERE adsId=?", new String[]{String.valueOf(adsId)})) {
            return cursor.moveToNext() ? cursor.getInt(0) + " " + cursor.getString(1) : null;
        }
    }

    @Test
    public void noAdIsShownWhenAdsAreOff() throws Exception {
        serve(0, 1, "pkg.one", 1);
        GameActivity activity = start();
        // With nothing expected to appear there is no condition to poll, so the test sleeps for a
        // fixed time and then runs any work posted to the main looper.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MyAdActivity.adsImg.getDrawable());
        // An empty cache directory shows that no image was downloaded.
        assertEquals(0, activity.getCacheDir().list().length);
    }

    @Test
    public void adIsShownStoredOpenedClosedAndUpdated() throws Exception {
        // Ad 1 is at ver 1 and ad 2 at ver 0; the asserts below expect both rows to be stored but
        // only a.png to be cached.
        serve(1, 1, "pkg.one", 0);
        GameActivity activity = start();
        waitFor(() -> MyAdActivity.adsImg.getDrawable() != null);
        assertEquals(View.VISIBLE, MyAdActivity.adsLayout.getVisibility());
        assertTrue(new File(activity.getCacheDir(), "a.png").exists());
        assertFalse(new File(activity.getCacheDir(), "b.png").exists());
        assertEquals("1 pkg.one", row(activity, 1));
        assertEquals("0 pkg.two", row(activity, 2));

        // The click must start a view intent for ad 1's url aimed at the Play Store app, read back
        // from the intents the shadow recorded.
        MyAdActivity.adsImg.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=pkg.one", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());

        FrameLayout layout = MyAdActivity.adsLayout;
        // Child 1 of the overlay is taken to be its close button; clicking it must detach the
        // layout from its parent.
        layout.getChildAt(1).performClick();
        assertNull(layout.getParent());

        // a higher ver: new ver and url, its image downloaded again, the cached one shown, closed after 10 s
        image("a.png", 3);
        // a.png is now 3x3, so its bytes differ from the cached 2x2 file, and the final byte
        // comparison can show that a fresh download happened.
        serve(1, 2, "pkg.new", 0);
        Handler game = GameActivity.handler;
        List<Integer> messages = new CopyOnWriteArrayList<>();
        // Wraps the game's handler so that each message's what is recorded and then still handled;
        // the original handler is put back once the overlay has closed.
        GameActivity.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
                game.handleMessage(msg);
            }
        };
        activity = start();
        File cached = new File(activity.getCacheDir(), "a.png");
        // The served bytes are read now and compared with the cached file after the overlay has
        // closed itself.
        byte[] served = Files.readAllBytes(new File(folder.getRoot(), "img/a.png").toPath());
        waitFor(() -> MyAdActivity.adsImg.getDrawable() != null);
        assertTrue(messages.contains(88)); // shown by the main thread
        assertEquals(View.VISIBLE, MyAdActivity.adsLayout.getVisibility());
        FrameLayout cachedLayout = MyAdActivity.adsLayout;
        // waitFor allows about 15 seconds, which is longer than the overlay's 10 second close.
        waitFor(() -> cachedLayout.getParent() == null);
        GameActivity.handler = game;
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
        assertEquals("2 pkg.new", row(activity, 1));

        // ver 0 for a known ad
        serve(1, 0, "pkg.new", 0);
        // A new local variable is used because the lambda below needs an effectively final one; ad
        // 1 at ver 0 must keep its url while its stored ver becomes 0.
        GameActivity last = start();
        waitFor(() -> "0 pkg.new".equals(row(last, 1)));
    }
}
