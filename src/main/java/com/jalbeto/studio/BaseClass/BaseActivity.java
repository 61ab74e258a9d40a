/*
 * A base activity that applies light status-bar styling in onCreate and offers shared helpers: the
 * app's version name, a storage permission request, starting activities, reading saved strings and
 * a floating web window. showFloatWindow builds an EasyFloat window whose layout hosts an AgentWeb
 * page, with its buttons and touch handling wired inside the layout callback. The shared
 * webViewClient and webChromeClient fields handle that page's link navigation and file uploads.
 * urlHistory grows on the first load and on each intercepted navigation, and the window's back
 * button shrinks it on newer WebView builds. A pending upload callback is held between the chrome
 * client and the content-picker launcher until a result arrives.
 */
package com.jalbeto.studio.BaseClass;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.utils.InputMethodUtils;
import com.jalbeto.studio.Activity.JavaCopyText;
import com.jalbeto.studio.Util.AppConfig;
import com.jalbeto.studio.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    /**
     * Tag passed to every EasyFloat and InputMethodUtils call here, so dismissing, drag toggling
     * and keyboard calls all target this one floating window.
     */
    private final String tag = "float";
    /**
     * Static, so the value is shared by every activity built on this class; the exit button flips
     * it together with isShowTwo.
     */
    public static boolean isShow = false;

    public static boolean isShowTwo = false;

    /**
     * True while the window is collapsed to its icon; touchEvent reads it to choose between
     * enabling drag and opening the keyboard.
     */
    public static boolean isNarrow = false;
    private AgentWeb agentWeb;
    private RelativeLayout main_layout;
    private ShapeableImageView child_layout;
    private LinearLayout floatWebParent;
    /**
     * URLs the floating page has visited, oldest first; only the back button removes entries for
     * navigation.
     */
    private final List<String> urlHistory = new ArrayList<>();

    /**
     * Reads versionName from this app's own package info; if the lookup fails, the empty string
     * set above is returned.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window=getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Dark status-bar icons on a light background, with a layout that stays stable when the
        // system bars change.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Granting needs no further action here; only a permanent denial leads anywhere, by opening
     * the system permission page for the denied permissions.
     */
    public void requestPermission() {
        XXPermissions.with(this).permission(Permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (never) {
                    // Permanently denied: open the permission settings page
                    XXPermissions.startPermissionActivity(BaseActivity.this, permissions);
                }
            }
        });
    }

    /**
     * Returns the installed package's version code, using the long form from API 28 (P) and the
     * int field before it, or -1 when the package is not installed.
     */
    public long getWebkitVersion(Context context, String webViewPackageName) {
        long versionCode = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(webViewPackageName, PackageManager.GET_META_DATA);
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return versionCode;
    }

    /**
     * Shows a window at all times, snapped to the right edge, not draggable at first, centred
     * vertically and offset 280 down; an empty url falls back to AppConfig.APP_URL.
     */
    public void showFloatWindow(String url) {
        EasyFloat.with(this)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_RIGHT)//边缘吸附
                .setDragEnable(false)//默认不可拖动
                .setTag(tag)
                .hasEditText(false)
                .setGravity(Gravity.CENTER_VERTICAL, 0, 280)//居中，浮窗本身的偏移，浮窗打开后和小部件键盘弹出时的偏移
                .setLayoutChangedGravity(Gravity.CENTER_VERTICAL)//键盘弹出后的位置
                .setMatchParent(false, false)//x y是否占满屏幕
                .setLayout(R.layout.activity_float_layout, view -> {
                    String floatUrl = url;
                    ImageView exit = view.findViewById(R.id.float_exit);
                    ImageView hide = view.findViewById(R.id.float_hide);
                    ImageView back = view.findViewById(R.id.float_back);
                    LinearLayout move = view.findViewById(R.id.float_move);
                    floatWebParent = view.findViewById(R.id.float_web);
                    main_layout = view.findViewById(R.id.float_isHide1);//RelativeLayout
                    child_layout = view.findViewById(R.id.float_isHide2);//ImageView图片
                    if (floatUrl.isEmpty()) {
                        floatUrl = AppConfig.APP_URL;
                    }
                    agentWeb = AgentWeb.with(this).setAgentWebParent(floatWebParent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator()
                            .setWebChromeClient(webChromeClient)
                            .setWebViewClient(webViewClient)
                            .createAgentWeb().ready().go(floatUrl);
                    // Seeds the history with the starting page so that back has a base entry that
                    // is never removed.
                    urlHistory.add(floatUrl);
                    agentWeb.getAgentWebSettings().getWebSettings().setBlockNetworkImage(false);//解决图片不显示
                    agentWeb.getAgentWebSettings().getWebSettings().setLoadWithOverviewMode(true);//优先最大屏幕加载
                    agentWeb.getJsInterfaceHolder().addJavaObject("javaCopy", new JavaCopyText(this));
                    String ua = agentWeb.getAgentWebSettings().getWebSettings().getUserAgentString();
                    // Appends a fixed marker to the default user agent, so pages can tell they run
                    // inside this window.
                    agentWeb.getAgentWebSettings().getWebSettings().setUserAgentString(ua + "jalbeto jalbeto@3.1.1");
                    Log.e("悬浮窗测试UA", agentWeb.getAgentWebSettings().getWebSettings().getUserAgentString());
                    // Collapses to the icon: hides the full layout, closes the keyboard and allows
                    // dragging the icon.
                    hide.setOnClickListener(v -> {
                        main_layout.setVisibility(View.GONE);
                        child_layout.setVisibility(View.VISIBLE);
                        isNarrow = true;
                        InputMethodUtils.closedInputMethod(tag);
                        EasyFloat.dragEnable(true, tag);
                    });
                    back.setOnClickListener(v -> {
                        // At or above the version threshold, back is driven by urlHistory: e.g.
                        // [A, B, C] drops C and loads B, leaving [A, B]; with only one entry
                        // nothing happens. Below it, AgentWeb's own back is used.
                        long webkitVersion = getWebkitVersion(this, "com.google.android.webview");
                        if (webkitVersion >= 567263637) {
                            if (urlHistory.size() > 1) {
                                urlHistory.remove(urlHistory.size() - 1);
                                agentWeb.getUrlLoader().loadUrl(urlHistory.get(urlHistory.size() - 1));
                                Log.e("showFloatWindow: ", "悬浮窗：" + webkitVersion);
                            }
                        } else {
                            agentWeb.back();
                        }
                    });
                    // The flags are flipped rather than set to false, so they only read correctly
                    // if they matched the window state before the click.
                    exit.setOnClickListener(v -> {
                        EasyFloat.dismiss(tag);
                        isShow = !isShow;
                        isShowTwo = !isShowTwo;
                    });
                    // Expands again, undoing the hide button: full layout back, icon hidden,
                    // dragging off.
                    child_layout.setOnClickListener(v -> {
                        main_layout.setVisibility(View.VISIBLE);
                        child_layout.setVisibility(View.GONE);
                        EasyFloat.dragEnable(false, tag);
                        isNarrow = false;
                    });
                    // Press vibrates for 50 ms and enables drag; release calls performClick.
                    // Returning false leaves the event to the other handlers.
                    move.setOnTouchListener((v, e) -> {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.e("Touch监听", "按下");
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            EasyFloat.dragEnable(true, tag);
                        }
                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            move.performClick();
                        }
                        return false;
                    });
                })
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean b, @Nullable String s, @Nullable View view) {

                    }

                    @Override
                    public void show(@NonNull View view) {

                    }

                    @Override
                    public void hide(@NonNull View view) {

                    }

                    @Override
                    public void dismiss() {

                    }

                    // A release always turns dragging off again; a press enables dragging when
                    // collapsed, or opens the input method through a new EditText when expanded.
                    @Override
                    public void touchEvent(@NonNull View view, @NonNull MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            EasyFloat.dragEnable(false, tag);
                        }
                        //按下时即开启拖动
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isNarrow) {
                                EasyFloat.dragEnable(true, tag);
                            }
                            if (!isNarrow) {
                                EditText editText = new EditText(BaseActivity.this);
                                InputMethodUtils.openInputMethod(editText, tag);
                            }
                        }
                    }

                    @Override
                    public void drag(@NonNull View view, @NonNull MotionEvent motionEvent) {

                    }

                    @Override
                    public void dragEnd(@NonNull View view) {

                    }
                })
                .show();
    }


    /**
     * Each intercepted URL is pushed onto urlHistory first; the two custom schemes pop it again
     * because they open other apps instead of changing the page.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            urlHistory.add(webResourceRequest.getUrl().toString());
            if (webResourceRequest.getUrl().toString().startsWith("appmimengstudio:")) {
                urlHistory.remove(urlHistory.size() - 1);
                String target = webResourceRequest.getUrl().toString().substring(16);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (webResourceRequest.getUrl().toString().startsWith("mimengshare:")) {
                urlHistory.remove(urlHistory.size() - 1);
                // Strips the 12-character prefix and URL-decodes the rest, e.g.
                // "mimengshare:hi%20there" shares "hi there". If decoding throws, control falls
                // through and the URL is loaded like any other.
                String encodedText = webResourceRequest.getUrl().toString().substring(12);
                try {
                    String text = URLDecoder.decode(encodedText, "UTF-8");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, "分享到"));
                    return true;
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                }
            }
            // All other URLs are loaded again in the same WebView with these extra headers, the
            // Referer being the URL itself; returning true stops the WebView from loading it a
            // second time.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Access-Control-Allow-Origin", webResourceRequest.getUrl().getHost());
            extraHeaders.put("Access-Control-Allow-Headers", "X-Requested-With");
            extraHeaders.put("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
            extraHeaders.put("Access-Control-Allow-Credentials", "true");
            extraHeaders.put("Referer", webResourceRequest.getUrl().toString());
            webView.loadUrl(webResourceRequest.getUrl().toString(), extraHeaders);
            super.shouldOverrideUrlLoading(webView, webResourceRequest);
            return true;
        }
    };
    private ValueCallback<Uri[]> mUploadCallBackAboveL;
    /**
     * A picked file goes to the pending callback and clears it; on cancel (null),
     * clearUploadMessage sends null instead, so the page's file request is always answered.
     */
    private final ActivityResultLauncher<String> launcher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            if (result != null) {
                mUploadCallBackAboveL.onReceiveValue(new Uri[]{result});
                mUploadCallBackAboveL = null;
            }
            clearUploadMessage();
        }
    });
    /**
     * Stores the page's callback and opens the system content picker for any MIME type; returning
     * true tells the WebView the result will arrive later.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mUploadCallBackAboveL = filePathCallback;
            showFileChooser();
            return true;
        }
    };

    private void showFileChooser() {
        launcher.launch("*/*");
    }

    private void clearUploadMessage() {
        if (mUploadCallBackAboveL != null) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
    }

    /**
     * Starts cls from packageContext and, when finishThis is true, finishes this activity right
     * after.
     */
    public <T> void toActivity(Context packageContext, Class<T> cls, boolean finishThis) {
        Intent intent = new Intent(packageContext, cls);
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }

    /**
     * Reads from the private preferences file "MiMi"; a missing key gives the empty string.
     */
    public String getSavedString(String key) {
        SharedPreferences preferences = getSharedPreferences("MiMi", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

}
