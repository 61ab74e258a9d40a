/*
 * Launches the app's launcher activity under Robolectric against a MockWebServer that answers the
 * fix and update requests. Then checks the splash screen, the fix version and update notice it
 * stores, and that it moves on to MainActivity even when the server is down.
 */
package com.jalbeto.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalbeto.studio.Activity.MainActivity;
import com.jalbeto.studio.Util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /fix answers with the fix version as plain text; every other path gets the
                // update JSON.
                return request.getPath().equals("/fix") ? new MockResponse().setBody("fix-7")
                        : new MockResponse().setBody("{\"version\":\"3.2.0\",\"downloadurl\":\"https://dl.example/app.apk\",\"appcontent\":\"新功能\"}");
            }
        });
        server.start();
        // Both URLs are pointed at this server before any activity starts.
        AppConfig.FIX_APP_INSPECT = server.url("/fix").toString();
        AppConfig.UPDATE_APP_URL = server.url("/update").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts the launcher activity as Android does and waits until it has opened the next one; back does nothing meanwhile. */
    private Activity launchAndWaitForNext() throws Exception {
        // The launcher class comes from the launch intent, so the test follows whichever activity
        // Android would start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        // Back during the splash is ignored.
        start.onBackPressed();
        assertFalse(start.isFinishing());
        // Polls up to 200 times. The real sleep lets background work run, and idling the main
        // looper runs delayed work and whatever is posted back. The loop stops as soon as the next
        // activity has been started.
        for (int i = 0; i < 200 && shadowOf(start).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return start;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MiMi", Context.MODE_PRIVATE);
    }

    @Test
    public void splashShowsThenOpensMainActivity() throws Exception {
        // With this WebView version code, the splash warns about the web kernel.
        MainActivityTest.installWebView(567263637L);

        Activity start = launchAndWaitForNext();

        assertEquals(1f, start.findViewById(R.id.start_text).getAlpha(), 0f);
        assertNotNull(start.findViewById(R.id.start_icon));
        assertTrue(ShadowToast.showedToast("您目前Web内核版本存在缺陷，可能给您带来一点体验上的不便"));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting MainActivity.
        assertTrue(start.isFinishing());
        // A MainActivity built from the splash's own intent loads APP_URL.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(AppConfig.APP_URL, shadowOf(MainActivityTest.webIn(main, R.id.main_webAgent)).getLastLoadedUrl());
    }

    @Test
    public void fixVersionIsStored() throws Exception {
        launchAndWaitForNext();
        assertEquals("fix-7", prefs().getString("fixVersion", null));
    }

    @Test
    public void unreachableFixServerWarnsAndStillOpensMainActivity() throws Exception {
        // With the server down, both requests fail. The splash shows the network toast and still
        // opens MainActivity.
        server.shutdown();
        Activity start = launchAndWaitForNext();
        assertTrue(ShadowToast.showedToast("网络连接失败，请检查网络"));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateNoticeIsPostedAndStored() throws Exception {
        launchAndWaitForNext();
        // The two requests reach the server in no fixed order; one of them is the POST for the
        // update notice.
        RecordedRequest first = server.takeRequest(), second = server.takeRequest();
        RecordedRequest post = first.getMethod().equals("POST") ? first : second;
        assertEquals("/update", post.getPath());
        assertEquals("QQUID=YOUR_QQUID_KEY", post.getBody().readUtf8());
        // The JSON's downloadurl and appcontent are stored as url and content, the keys
        // MainActivity's update dialog reads.
        assertEquals("3.2.0", prefs().getString("version", null));
        assertEquals("https://dl.example/app.apk", prefs().getString("url", null));
        assertEquals("新功能", prefs().getString("content", null));
    }
}
