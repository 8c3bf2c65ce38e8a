/*
 * Robolectric tests of PayTool's purchase path, run against the stub billing client and a local
 * server. Setup serves a recharge.json that lists two servers, creates GameActivity so that
 * PayTool is initialised, sets the device id and selects server 3. The tests check that a paid
 * purchase is posted to server 3's url, that an unpaid one only shows a toast, and what
 * getResultForHttpGet returns.
 */
package com.zalrilin.dreamonepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.zalrilin.dreamonepiece.platform.defaultplatform.PayTool;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** PayTool as GameActivity sets it up, the native game's calls played by the test. */
@RunWith(RobolectricTestRunner.class)
public class PayToolTest extends GameServerTest {

    @Before
    public void startGame() throws Exception {
        System.setProperty("recharge.url", server.url("/recharge.json"));
        // Server 3 points at /pay and server 7 at /other, so a post to /other would mean the wrong
        // entry was chosen.
        Files.writeString(new File(folder.getRoot(), "recharge.json").toPath(), "{\"rechargeInfo\":["
                + "{\"serverId\":7,\"url\":\"" + server.url("/other") + "\"},"
                + "{\"serverId\":3,\"url\":\"" + server.url("/pay") + "\"}]}");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The id is set after the activity exists; getPlatformLoginUin reads it at each call, so
        // the later pay calls see device-1.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Cocos2dxHelper.serverId = 3;
    }

    @After
    public void leaveTheStoreUnpaid() {
        // pays is static in the stub, so it is reset here to keep one test's setting from carrying
        // into the next.
        BillingClient.setPaysForTest(false);
    }

    @Test
    public void paidPurchaseIsReportedToThePlayersServer() throws Exception {
        BillingClient.setPaysForTest(true);
        // Tool 4 must come back as goodId 4, and the purchase data must be for product recharge_4.
        PayTool.pay(4);
        waitFor(() -> server.posts.containsKey("/pay"));
        Map<String, String> form = new HashMap<>();
        // The body is parsed as a form: the pairs are split on &, each pair is split on its first
        // = only, and the value is URL-decoded.
        for (String pair : server.posts.get("/pay").split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        JSONObject notify = new JSONObject(form.get("notify_data"));
        assertEquals("4", notify.getString("goodId"));
        assertEquals("40", notify.getString("amount"));
        assertEquals("device-1", notify.getString("user_id"));
        assertEquals("device-1", notify.getString("account"));
        assertEquals("success", notify.getString("result"));
        assertEquals("recharge_4", new JSONObject(form.get("inapp_purchase_data")).getString("productId"));
        assertFalse(form.get("inapp_data_signature").isEmpty());
        assertFalse(server.posts.containsKey("/other"));
    }

    @Test
    public void unpaidPurchaseShowsTheSupportToastAndReportsNothing() throws Exception {
        PayTool.pay(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("example_support"));
        // Waits half a second so that any report sent by mistake would have arrived before the
        // server's posts are checked.
        Thread.sleep(500);
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void httpGetEscapesTheUrlAndReturnsTheBodyOrNothing() throws Exception {
        Files.writeString(new File(folder.getRoot(), "a b.txt").toPath(), "body");
        // The file name contains a space, so it is found only if the url is escaped before the
        // request.
        assertEquals("body", PayTool.getResultForHttpGet(server.url("/a b.txt")));
        // A 404 gives an empty string, not null or an exception.
        assertEquals("", PayTool.getResultForHttpGet(server.url("/missing.txt")));
    }
}
