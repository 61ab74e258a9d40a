/*
 * Drives MainActivity under Robolectric. Each test first sets the state that startup reads (the
 * MiMi preferences, an installed WebView version, the all-files app op), then starts a fresh
 * activity. Web behaviour is checked by calling the clients the app registered, reached through
 * the WebView shadow. The link-scheme and file-upload checks are shared between the main page and
 * the float window.
 */
package com.jalbeto.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalbeto.studio.Activity.JavaCopyText;
import com.jalbeto.studio.Activity.MainActivity;
import com.jalbeto.studio.Util.AppConfig;
import com.lzf.easyfloat.EasyFloat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes alternating keys and values; an odd count runs off the end of the array. commit
     * rather than apply, so the write is done before the next activity reads it.
     */
    private void store(String... keysAndValues) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("MiMi", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    /**
     * Each call runs a new MainActivity through create, start and resume, so it sees whatever the
     * preferences hold at that moment.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webIn(Activity activity, int parentId) {
        return webIn(activity.getWindow().getDecorView(), parentId);
    }

    /**
     * Expects the web view to be the first child of the given parent.
     */
    static WebView webIn(View root, int parentId) {
        return (WebView) ((ViewGroup) root.findViewById(parentId)).getChildAt(0);
    }

    /**
     * A proxy that answers every method with the parsed Uri. Only getUrl is meant to be called; a
     * method with another return type would fail.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Registers a WebView package with the given version code. The tests use 567263637 and
     * 567263636, which MainActivity handles differently on back.
     */
    static void installWebView(long version) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.setLongVersionCode(version);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(webView);
    }

    @Test
    public void updateDialogShowsOnlyForNewerVersionWithContent() {
        // With no stored version, no dialog appears.
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // 3.1.1 is the version the user agent carries, so an equal version shows nothing.
        store("version", "3.1.1", "content", "新功能", "url", "https://dl.example/app.apk");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // A newer version with empty content shows nothing either. This store leaves the url from
        // the line above in place.
        store("version", "3.2", "content", "");
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // Newer and with content, so the dialog shows. Its button opens the url stored earlier.
        store("version", "3.1.2", "content", "新功能");
        MainActivity activity = start();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新功能", ((TextView) dialog.findViewById(R.id.dialog_up_data_text)).getText().toString());
        // Drops whatever startup launched, so the next started intent is the one from the button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.findViewById(R.id.dialog_but_enter).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://dl.example/app.apk", open.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hotFixIsDownloadedWhenMissingOrChanged() throws Exception {
        // fixVersion is set but no jar exists yet, so startup downloads one.
        store("fixVersion", "fix-7");
        MainActivity activity = start();
        // Later assertions count requests made by the later activities through this same shadow.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(AppConfig.FIX_APP_URL, request.getUri().toString());
        File jar = new File(activity.getExternalFilesDir(null), AppConfig.APP_TYPE + ".jar");
        // The destination is the very file Application injects at launch.
        assertEquals(Uri.fromFile(jar), request.getDestination());
        // oldFix records which fix was downloaded, for comparison with fixVersion on later starts.
        assertEquals("fix-7", activity.getSharedPreferences("MiMi", Context.MODE_PRIVATE).getString("oldFix", null));

        // With the jar present, starting again with fix-7 and then with none requests nothing.
        // fix-8 differs from oldFix and downloads despite the jar.
        assertTrue(jar.createNewFile());
        start();
        store("fixVersion", "none");
        start();
        assertEquals(1, downloads.getRequestCount());
        store("fixVersion", "fix-8");
        start();
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void storagePermissionDeniedOpensItsSettingsPage() {
        // MODE_DEFAULT leaves the decision to the permission itself, which has not been granted
        // yet.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        MainActivity activity = start();
        // With access missing, startup opens the all-files-access settings page for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        // Once the permission is granted, a fresh start opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void mainPageLoadsAppUrlWithSettingsAndCopyInterface() {
        MainActivity activity = start();
        WebView web = webIn(activity, R.id.main_webAgent);
        assertEquals(AppConfig.APP_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(web.getSettings().getUserAgentString().endsWith("jalbeto jalbeto@3.1.1"));

        ((JavaCopyText) shadowOf(web).getJavascriptInterface("javaCopy")).copyToAndroid("复制的文字");
        // The page reaches the clipboard through the javaCopy interface.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Link schemes and file upload, as a page in the given web view meets them. */
    static void checkLinkSchemesAndUpload(Activity activity, WebView web) {
        // The appmimengstudio: prefix is stripped and the rest opened with ACTION_VIEW. Returning
        // true keeps the web view from loading the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("appmimengstudio:https://other.example/a")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());

        // The mimengshare: payload is URL-decoded (%20 becomes a space, %26 an ampersand) and
        // offered in a share chooser.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("mimengshare:%E4%BD%A0%E5%A5%BD%20a%26b")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("你好 a&b", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Starts as an empty array, so a callback given null can be told apart from no callback at
        // all.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;
        Uri file = Uri.parse("content://files/1");
        // First comes a picked file with RESULT_OK, which must reach the callback as a one-item
        // array. Then comes a cancel, which must pass null. The same callback serves both
        // choosers.
        for (Uri result : new Uri[]{file, null}) {
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
            Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("*/*", pick.getType());
            shadowOf(activity).receiveResult(pick, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(result));
            assertTrue(result == null ? picked.get() == null : picked.get()[0].equals(file));
        }

        // A target that no app handles, and a share with a broken escape, open nothing and crash nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("appmimengstudio:nohandler:x")));
        // 100% ends in an escape with no hex digits, so decoding it fails.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("mimengshare:100%"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainPageLinkSchemesAndFileUpload() {
        MainActivity activity = start();
        // Drops what startup launched, so the shared checks see only their own intents.
        shadowOf(activity).clearNextStartedActivities();
        checkLinkSchemesAndUpload(activity, webIn(activity, R.id.main_webAgent));
    }

    @Test
    public void cameraAndMicrophoneOnlyForAppOrigin() {
        WebView web = webIn(start(), R.id.main_webAgent);
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // Three origins: the app's own, a foreign host, and the app host on another port. Only the
        // first, the only one ending in site.example/, may get both resources.
        for (String origin : new String[]{"https://app.studio-site.example/", "https://evil.example/", "https://app.studio-site.example:8443/"}) {
            AtomicReference<String[]> granted = new AtomicReference<>();
            shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return asked; }
                public void grant(String[] resources) { granted.set(resources); }
                public void deny() { granted.set(new String[0]); }
            });
            // A request the app neither grants nor denies leaves null here, and the test then
            // fails.
            assertEquals(origin.endsWith("site.example/") ? 2 : 0, granted.get().length);
        }
    }

    @Test
    public void backWalksVisitedUrlsThenExitsOnSecondPress() {
        // With this version code, back walks the URLs the app recorded itself.
        installWebView(567263637L);
        MainActivity activity = start();
        WebView web = webIn(activity, R.id.main_webAgent);
        // The visits reach the app's client only through these calls; loadUrl then makes /page the
        // current URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, AppConfig.APP_URL, null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(AppConfig.APP_URL + "/page"));
        web.loadUrl(AppConfig.APP_URL + "/page");

        // The first back loads the URL visited before /page.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(AppConfig.APP_URL, shadowOf(web).getLastLoadedUrl());
        // At the root, back only warns with a toast and keeps the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再点击一次退出软件", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Half a second later, the next back still counts as the second press and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnOlderWebViewAsksThePage() {
        // One less than the code above, so back asks the page whether it is at its root.
        installWebView(567263636L);
        MainActivity activity = start();
        WebView web = webIn(activity, R.id.main_webAgent);
        shadowOf(web).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript: isRootPage()", shadowOf(web).getLastEvaluatedJavascript());
        // When the page answers false, the app goes back once in WebView history.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // When the same callback answers true, the app shows the exit warning instead.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("再点击一次退出软件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatWindowTogglesHidesGoesBackDragsAndExits() {
        installWebView(567263637L);
        MainActivity activity = start();
        View button = activity.findViewById(R.id.main_showFloat);
        // One click opens the float window at APP_URL; a second click closes it.
        button.performClick();
        assertEquals(AppConfig.APP_URL, shadowOf(webIn(EasyFloat.getFloatView("float"), R.id.float_web)).getLastLoadedUrl());
        button.performClick();
        assertNull(EasyFloat.getFloatView("float"));

        WebView main = webIn(activity, R.id.main_webAgent);
        main.loadUrl(AppConfig.APP_URL + "/news");
        // Progress 100 marks /news as loaded. A long click then vibrates and opens the float
        // window at the main page's current URL.
        shadowOf(main).getWebChromeClient().onProgressChanged(main, 100);
        button.performLongClick();
        assertTrue(shadowOf((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        View window = EasyFloat.getFloatView("float");
        WebView web = webIn(window, R.id.float_web);
        assertEquals(AppConfig.APP_URL + "/news", shadowOf(web).getLastLoadedUrl());

        View panel = window.findViewById(R.id.float_isHide1), bubble = window.findViewById(R.id.float_isHide2);
        // Hide swaps the full panel for a small bubble, and tapping the bubble swaps them back.
        window.findViewById(R.id.float_hide).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        bubble.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, bubble.getVisibility());

        // After a visit to /more, the float's back button reloads /news, the URL before it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(AppConfig.APP_URL + "/more"));
        window.findViewById(R.id.float_back).performClick();
        assertEquals(AppConfig.APP_URL + "/news", shadowOf(web).getLastLoadedUrl());

        // Runs pending layout, so getLocationInWindow and getWidth give real values.
        shadowOf(Looper.getMainLooper()).idle();
        View move = window.findViewById(R.id.float_move);
        int[] at = new int[2];
        move.getLocationInWindow(at);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int y = params.y;
        // Drags the float_move handle 100 px left and 50 px down. y moves by 50, while x ends at
        // the right screen edge, because the window snaps there on release.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] - 95, at[1] + 55, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] - 95, at[1] + 55, 0));
        assertEquals(y + 50, params.y);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels - window.getWidth(), params.x);

        // Exit removes the window, so no view is registered under the float tag.
        window.findViewById(R.id.float_exit).performClick();
        assertNull(EasyFloat.getFloatView("float"));
    }

    @Test
    public void floatWindowLinkSchemesAndFileUpload() {
        MainActivity activity = start();
        activity.findViewById(R.id.main_showFloat).performClick();
        shadowOf(activity).clearNextStartedActivities();
        // Runs the same checks as the main page, on the float window's web view.
        checkLinkSchemesAndUpload(activity, webIn(EasyFloat.getFloatView("float"), R.id.float_web));
        // Closes the window, which EasyFloat keeps in a static map under its tag.
        EasyFloat.getFloatView("float").findViewById(R.id.float_exit).performClick();
    }
}
