/*
 * Hosts the app's web page in an AgentWeb view and connects it to Android features. onCreate loads
 * AppConfig.APP_URL, attaches the shared webViewClient and webChromeClient, exposes JavaCopyText,
 * and checks saved update and fix-package data. The WebViewClient turns two custom URL schemes
 * into intents and, with onPageStarted, builds urlHistory. onKeyDown pops that history on newer
 * WebView builds, while older ones ask the page's isRootPage() script. The chrome client hands
 * file-chooser requests to the launcher and grants media permissions only to the app's own origin,
 * and exitOnSecondBack needs two back presses within two seconds to finish.
 */
package com.jalbeto.studio.Activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.lzf.easyfloat.EasyFloat;
import com.jalbeto.studio.Util.AppConfig;
import com.jalbeto.studio.BaseClass.BaseActivity;
import com.jalbeto.studio.R;
import com.jalbeto.studio.Util.BaseDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private AgentWeb agentWeb;
    /**
     * Latest page URL, refreshed on every progress update by webChromeClient; the long-press
     * handler passes it to showFloatWindow.
     */
    private String url;
    /**
     * Stack of visited URLs used for back navigation: the first loaded URL is pushed in
     * onPageStarted, later ones in shouldOverrideUrlLoading, and onKeyDown pops it.
     */
    private final List<String> urlHistory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestPermission();
        // Runs before the web view is built, so a missing or changed fix package is queued for
        // download at startup.
        checkFixPlugin();
        //判断是否有更新
        checkForUpdate();

        //获取控件实例
        LinearLayout main_webAgent = findViewById(R.id.main_webAgent);
        LinearLayout main_showFloat = findViewById(R.id.main_showFloat);

        //AgentWeb配制
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(main_webAgent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebChromeClient(webChromeClient)
                .setWebViewClient(webViewClient)
                .createAgentWeb()
                .ready()
                .go(AppConfig.APP_URL);

        agentWeb.getAgentWebSettings().getWebSettings()
                .setBlockNetworkImage(false);
        agentWeb.getAgentWebSettings().getWebSettings().setLoadWithOverviewMode(true);
        agentWeb.getAgentWebSettings().getWebSettings().setAllowUniversalAccessFromFileURLs(false);
        agentWeb.getAgentWebSettings().getWebSettings().setAllowFileAccessFromFileURLs(false);
        agentWeb.getAgentWebSettings().getWebSettings().setDomStorageEnabled(true);

        // Exposes JavaCopyText to page scripts under the name javaCopy, so the page can call
        // javaCopy.copyToAndroid(text).
        agentWeb.getJsInterfaceHolder().addJavaObject("javaCopy", new JavaCopyText(this));
        String userAgent = agentWeb.getAgentWebSettings().getWebSettings().getUserAgentString();
        // The fixed token is appended straight onto the WebView's default user agent, with no
        // separating space.
        agentWeb.getAgentWebSettings().getWebSettings().setUserAgentString(userAgent + "jalbeto jalbeto@3.1.1");

        //允许js自动打开窗口，启用js
        agentWeb.getAgentWebSettings().getWebSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        agentWeb.getAgentWebSettings().getWebSettings().setJavaScriptEnabled(true);
        Log.e("测试UA", agentWeb.getAgentWebSettings().getWebSettings().getUserAgentString());

        //点击显示按钮显示小白点，隐藏按钮消失
        main_showFloat.setOnClickListener(view -> {
            // A click toggles the floating dot: when it is shown, the window tagged "float" is
            // dismissed and both flags are cleared; otherwise it is shown with an empty URL and
            // isNarrow is reset.
            if (isShow) {
                EasyFloat.dismiss("float");
                isShow = false;
                isShowTwo = false;
            } else {
                showFloatWindow("");
                isShow = true;
                isShowTwo = true;
                isNarrow = false;
            }
        });

        //长按显示按钮显示不同的小白点
        main_showFloat.setOnLongClickListener((view) -> {
            // A long press toggles a variant that passes the current page url to showFloatWindow;
            // both handlers keep isShow and isShowTwo equal, so either press hides a dot opened by
            // the other.
            if (isShowTwo) {
                EasyFloat.dismiss("float");
                isShowTwo = false;
                isShow = false;
            } else {
                showFloatWindow(url);
                isShowTwo = true;
                isShow = true;
                isNarrow = false;
            }
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 50 ms as feedback; returning true consumes the long press, so the click
            // listener does not also fire.
            vibrator.vibrate(50);
            return true;
        });
    }

    //选择文件
    private ValueCallback<Uri[]> mUploadCallBackAboveL;

    private void showFileChooser() {
        launcher.launch("*/*");
    }

    //选择文件回调
    private final ActivityResultLauncher<String> launcher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            // On a pick, the WebView receives a one-element array and the reference is cleared; on
            // cancel uri is null and clearUploadMessage answers with null instead, so the page's
            // request is always answered.
            if (uri != null) {
                mUploadCallBackAboveL.onReceiveValue(new Uri[]{uri});
                mUploadCallBackAboveL = null;
            }
            clearUploadMessage();
        }
    });

    //判断请求来源是否为应用自身页面
    private boolean isAppOrigin(Uri origin) {
        // Compares the scheme (case-insensitively), host and port of origin against
        // AppConfig.APP_URL; a null origin or any differing field yields false.
        if (origin == null) {
            return false;
        }
        Uri app = Uri.parse(AppConfig.APP_URL);
        String scheme = app.getScheme();
        String host = app.getHost();
        if (scheme == null || !scheme.equalsIgnoreCase(origin.getScheme())) {
            return false;
        }
        boolean sameHost = host == null ? origin.getHost() == null : host.equalsIgnoreCase(origin.getHost());
        // Uri.getPort returns -1 when no port is written, so an origin that names the default port
        // explicitly does not match an APP_URL that omits it.
        return sameHost && app.getPort() == origin.getPort();
    }

    //defaultValueCallback置空处理
    private void clearUploadMessage() {
        // Passing null tells the WebView the chooser produced nothing; the reference is then
        // dropped so it is not answered twice.
        if (mUploadCallBackAboveL != null) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
    }

    //检测更新
    public void checkForUpdate() {
        //获取更新写入的
        String version = getSavedString("version");
        String content = getSavedString("content");
        String url = getSavedString("url");

        //获取现在App的版本
        String nowVersion = getAppVersionName(this);

        //将版本号转换为int值利于比较，未写入版本时为0
        StringBuilder newDigits = new StringBuilder("0");
        for (String part : version.split("\\.")) {
            newDigits.append(part);
        }
        StringBuilder nowDigits = new StringBuilder();
        for (String part : nowVersion.split("\\.")) {
            nowDigits.append(part);
        }

        //进行版本判断 如果content为空不进行提醒
        int newNumber = Integer.parseInt(newDigits.toString());
        int nowNumber = Integer.parseInt(nowDigits.toString());

        Log.e("测试新旧版", "新版：" + newNumber + " 旧版：" + nowNumber);
        // An empty content suppresses the dialog even when a newer version is saved.
        if ((newNumber > nowNumber) && !content.isEmpty()) {
            BaseDialog baseDialog = new BaseDialog(this, R.style.dialog, R.layout.dialog_layout);
            baseDialog.show();
            TextView dialog_up_data_text = baseDialog.findViewById(R.id.dialog_up_data_text);
            Button dialog_but_enter = baseDialog.findViewById(R.id.dialog_but_enter);

            dialog_up_data_text.setText(content);
            dialog_but_enter.setOnClickListener((view) -> {
                baseDialog.dismiss();
                // The button hands url to whichever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        }
    }

    //AgentWe的URL监听
    private boolean isFirstUrl = true;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every intercepted URL is pushed first; the two custom-scheme branches pop it again
            // because those URLs never load in the WebView.
            urlHistory.add(request.getUrl().toString());
            //设置URL跳转
            if (request.getUrl().toString().startsWith("appmimengstudio:")) {
                urlHistory.remove(urlHistory.size() - 1);
                // substring(16) drops the 16-character "appmimengstudio:" prefix, leaving only the
                // target for the ACTION_VIEW intent. If no app handles it, the exception is only
                // printed and the load is still cancelled.
                String target = request.getUrl().toString().substring(16);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            //设置文字分享
            if (request.getUrl().toString().startsWith("mimengshare:")) {
                urlHistory.remove(urlHistory.size() - 1);

                // substring(12) drops the 12-character "mimengshare:" prefix. The rest is
                // URL-decoded as UTF-8, so "%20" becomes a space, before the text goes to a share
                // chooser.
                String encodedText = request.getUrl().toString().substring(12);
                String text;
                try {
                    text = URLDecoder.decode(encodedText, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A malformed escape returns false, so the WebView handles the URL itself; its
                    // history entry has already been removed.
                    return false;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "分享到"));
                return true;
            }
            // Returning false for ordinary URLs lets the WebView load them normally.
            return false;
        }

        //设置URL监听
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The initial load is recorded here, once, guarded by isFirstUrl, which gives
            // urlHistory its bottom entry.
            if (isFirstUrl) {
                urlHistory.add(url);
                isFirstUrl = false;
            }
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        //设置上传文件的监听
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true commits to invoking filePathCallback later, which the launcher
            // callback does.
            mUploadCallBackAboveL = filePathCallback;
            showFileChooser();
            return true;
        }

        //获取现在的url
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            url = view.getUrl();
        }

        //获取特殊权限 摄像头，话筒
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Grants every requested resource, such as camera or microphone, only to pages from
            // the app's own origin; requests from any other origin are denied.
            if (isAppOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    };


    //下载更新文件
    private String getInstallFilePath() {
        // The fix package lives at AppConfig.APP_TYPE plus ".jar" in the app-specific external
        // files directory; checkFixPlugin tests this path and downloadFix writes to it.
        return getExternalFilesDir(null) + "/" + AppConfig.APP_TYPE + ".jar";
    }

    public void downloadFix(String fixUrl) {
        // Any existing file is deleted first so DownloadManager can write to the same path; the
        // delete result is only printed.
        File saveFile = new File(getInstallFilePath());
        if (saveFile.exists()) {
            System.out.println(saveFile.delete());
        }

        //downloadManager
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(fixUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);//隐藏通知
        request.setDestinationUri(Uri.fromFile(saveFile));//设置存储目标
        // The download is hidden, allowed over mobile and Wi-Fi, and queued asynchronously;
        // completion is not tracked here.
        downloadManager.enqueue(request);
    }

    //判断是否有新修复包
    private void checkFixPlugin() {
        // fixVersion is the raw body StartActivity fetched from FIX_APP_INSPECT; oldFix is the
        // value recorded when the last download was queued.
        SharedPreferences sharedPreferences = getSharedPreferences("MiMi", Context.MODE_PRIVATE);
        String version = sharedPreferences.getString("fixVersion", "");
        String oldFix = sharedPreferences.getString("oldFix", "");

        //本地没有插件，或插件版本有变化且不为none时下载
        //下载更新
        if (!new File(getInstallFilePath()).exists() || !(version.equals(oldFix) || version.equals("none"))) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Recording the version at queue time means the same fixVersion does not trigger
            // another download while the file exists.
            editor.putString("oldFix", version);
            editor.apply();

            downloadFix(AppConfig.FIX_APP_URL);
        }
    }

    //返回按钮键设置
    //WebView返回页面判断
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; other keys get the default behaviour.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        long webkitVersion = getWebkitVersion(this, "com.google.android.webview");
        Log.e("onKeyDown: ", "浏览内核: " + webkitVersion);
        // The installed WebView version chooses the back strategy: at or above this threshold
        // navigation uses the app's own urlHistory, and below it the page's isRootPage() script
        // decides.
        if (webkitVersion >= 567263637L) {
            // 判断Url是否到达顶层
            if (urlHistory.size() > 1) {
                urlHistory.remove(urlHistory.size() - 1);
                agentWeb.getUrlLoader().loadUrl(urlHistory.get(urlHistory.size() - 1));
                return false;
            } else {
                exitOnSecondBack();
                return false;
            }

        } else {
            // The script result arrives asynchronously as a JSON-encoded string, so booleans come
            // back as "true" or "false". Any other value, such as "null" when isRootPage is
            // undefined, falls to AgentWeb's own key handling, and exit is offered if that does
            // not consume the press.
            agentWeb.getWebCreator().getWebView().evaluateJavascript("javascript: isRootPage()", value -> {
                Log.e("函数返回值", value);
                if (value.equals("true")) {
                    exitOnSecondBack();
                } else if (value.equals("false")) {
                    agentWeb.getWebCreator().getWebView().goBack();
                    Log.e("函数返回值", String.valueOf(agentWeb.getWebCreator().getWebView().canGoBack()));
                } else if (!agentWeb.handleKeyEvent(keyCode, event)) {
                    exitOnSecondBack();
                }
            });
        }

        return false;
    }

    //时间判断
    long exitTime = 0;

    private void exitOnSecondBack() {
        // A first press, or one more than 2000 ms after the last toast, shows the toast and
        // records the time; a press within 2000 ms finishes the activity. For example, presses at
        // t and t+1500 exit, while presses at t and t+2500 show the toast twice.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再点击一次退出软件", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
}
