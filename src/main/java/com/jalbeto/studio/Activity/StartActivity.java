/*
 * Splash screen that animates its title, prefetches data for MainActivity and then hands over to
 * it. fetchUpdateInfo posts to UPDATE_APP_URL and stores the version, download URL and notes in
 * the "MiMi" preferences. initData requests FIX_APP_INSPECT and stores fixVersion, then opens
 * MainActivity two seconds after success or failure. Both requests run on OkHttp threads and
 * nothing waits for them; only the fix-version request controls navigation.
 */
package com.jalbeto.studio.Activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.imageview.ShapeableImageView;
import com.jalbeto.studio.Util.AppConfig;
import com.jalbeto.studio.BaseClass.BaseActivity;
import com.jalbeto.studio.R;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class StartActivity extends BaseActivity{
    //控件设置
    private TextView text;
    private ShapeableImageView app_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_start);
        // Started before the views are set up and never awaited, so MainActivity may open before
        // these results are stored.
        fetchUpdateInfo();//获取APP数据

        initView();
        initData();
        long webkitVersion = getWebkitVersion(this, "com.google.android.webview");
        Log.e("onCreate: ", "浏览器内核版本：" + webkitVersion);
        // Uses the same WebView version threshold at which MainActivity.onKeyDown switches its
        // back handling; here the user is only warned.
        if (webkitVersion >= 567263637L) {
            Toast.makeText(this, "您目前Web内核版本存在缺陷，可能给您带来一点体验上的不便", Toast.LENGTH_LONG).show();
        }
    }

    private void initView() {
        text = findViewById(R.id.start_text);
        app_icon = findViewById(R.id.start_icon);
    }


    private void initData() {
        //动画部分
        text.setAlpha(0F);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(text, "translationY", 300f, 0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(text, "alpha", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationY, alpha);
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();

        //获取修复插件版本
        OkHttpClient okhttpClient = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(AppConfig.FIX_APP_INSPECT)
                .get()
                .build();
        // enqueue delivers callbacks on a background thread, so the toast goes through
        // runOnUiThread and navigation is posted through app_icon, which runs it on the main
        // thread.
        okhttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(StartActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_LONG).show());
                // A failed request still opens MainActivity after 2000 ms, leaving the previously
                // stored fixVersion in place.
                app_icon.postDelayed(() -> toActivity(StartActivity.this, MainActivity.class, true), 2000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is stored as fixVersion unchanged; MainActivity.checkFixPlugin
                // compares it as a string with oldFix and with "none".
                String result = response.body().string();

                //执行插件信息写入
                SharedPreferences.Editor editor = getSharedPreferences("MiMi", Context.MODE_PRIVATE).edit();
                editor.putString("fixVersion", result);
                editor.apply();

                app_icon.postDelayed(() -> toActivity(StartActivity.this, MainActivity.class, true), 2000);
                Log.e("测试测试测试：", result);
            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    private void fetchUpdateInfo() {
        //获取版本
        OkHttpClient okhttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY).build();
        FormBody formBody = new FormBody.Builder()
                .add("QQUID", "YOUR_QQUID_KEY")
                .build();
        Request request = new Request.Builder()
                .url(AppConfig.UPDATE_APP_URL)
                .post(formBody)
                .build();
        okhttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //警告失败
                Log.e("更新数据", e + " 错误");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // getString throws if any of the three keys is absent; the exception skips the
                    // editor, so a partial response stores nothing.
                    String version = jsonObject.getString("version");
                    String downloadUrl = jsonObject.getString("downloadurl");
                    String appcontent = jsonObject.getString("appcontent");

                    //数据写入
                    SharedPreferences.Editor editor = getSharedPreferences("MiMi", Context.MODE_PRIVATE).edit();
                    editor.putString("version", version);
                    editor.putString("url", downloadUrl);
                    editor.putString("content", appcontent);
                    editor.apply();
                    Log.e("更新数据", responseData);
                } catch (Exception e) {

                }
            }
        });
    }
}
