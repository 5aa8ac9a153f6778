/*
 * Shows a privacy-policy consent screen and then launches the game's next activity. onCreate
 * checks a stored preference. If it is empty, the policy JSON is fetched over HTTP, falling back
 * to the bundled policy.json asset. parseJson fills the shared fields, and setSpannerText renders
 * them as a title, scrollable body and clickable agreement links. Agreeing stores "1" and moves
 * on, and refusing ends the process. The next activity is SplashActivity looked up by name, or
 * else the first PluginActivity subclass found by scanning the app's dex files under the
 * configured package name.
 */
package syrenix.studio.game.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrenix.game.R;

import syrenix.studio.game.sdk.SdkRoot;
import syrenix.studio.game.sdk.okhttp.IHttpManager;
import syrenix.studio.game.sdk.okhttp.IRequest;
import syrenix.studio.game.sdk.okhttp.OkhttpManager;
import syrenix.studio.game.sdk.utils.PrefsUtils;
import syrenix.studio.game.sdk.utils.TextFontUtils;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import notchtools.geek.com.notchtools.NotchTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyBaseActivity extends Activity {
    private String TAG = "PolicyBaseActivity";
    private Button agreeBtn;
    private Button refuseBtn;
    private TextView titleTextView;
    private TextView contentTextView;
    private TextView agreedContentTextView;
    private RelativeLayout policyRelativeLayout;

    /**
     * These four fields are written by parseJson and read by setSpannerText. agreedContent holds
     * objects that each carry a "content" string and a "url" string.
     */
    private String title;
    private String bodyTitle;
    private String content;
    private JSONArray agreedContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up views from it.
        setContentView(R.layout.privacy_terms);
        initView();

        NotchTools fullScreenTools = NotchTools.getFullScreenTools();
        if(fullScreenTools.isNotchScreen(getWindow()) ){
            Log.i(TAG, "PolicyBaseActivity onCreate set notch screen");
            fullScreenTools.fullScreenDontUseStatus(this);
        }else{
            Log.i(TAG, "PolicyBaseActivity onCreate is not notch screen");
        }

        // Any non-empty stored value skips the dialog; agreeClick is where "1" is written.
        String acceptPolicyStr = PrefsUtils.GetWithContext(this, "policy", "isAcceptPolicy");
        if (acceptPolicyStr.equals("")) {
            getPolicyInfo();
        } else {
            startNextActivity();
        }
    }

    private void initView() {
        // This container is the dialog panel; setSpannerText makes it visible once the policy text
        // has been applied.
        policyRelativeLayout = findViewById(R.id.policy_relativeLayout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        ViewGroup.LayoutParams layoutParams = policyRelativeLayout.getLayoutParams();
        if (layoutParams != null) {
            // The panel is sized to 80% of the screen in each direction, e.g. 1080x2340 pixels
            // gives 864x1872.
            layoutParams.height = (int) (height * 0.8);
            layoutParams.width = (int) (width * 0.8);
            policyRelativeLayout.setLayoutParams(layoutParams);
        }

        titleTextView = findViewById(R.id.title_TextView);
        contentTextView = findViewById(R.id.content_TextView);
        // Scrolling movement lets a long policy body scroll inside its fixed-size TextView.
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        agreedContentTextView = findViewById(R.id.agreedContent_TextView);
        agreeBtn = findViewById(R.id.agree_btn);
        refuseBtn = findViewById(R.id.refuse_btn);

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeClick();
            }
        });

        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseClick();
            }
        });
    }


    // 同意隐私协议
    public void agreeClick() {
        // Acceptance is persisted before navigating, so the next launch goes straight to
        // startNextActivity from onCreate.
        PrefsUtils.SetWithContext(this, "policy", "isAcceptPolicy", "1");
        startNextActivity();
    }

    // 拒绝隐私协议
    public void refuseClick() {
        // System.exit ends the whole process, not just this activity.
        System.exit(0);
    }

    private void startNextActivity() {
        try {
            // The class is resolved by name at run time; if it is absent, Class.forName throws and
            // the catch block starts the fallback search.
            Class<?> cls = Class.forName("syrenix.studio.game.sdk.SplashActivity");

            Intent intent = new Intent(this, cls);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback scans classes whose names start with the meta-data package name and
            // starts the first PluginActivity subclass. If none is found, nothing is launched and
            // this activity stays open.
            String packagename = SdkRoot.GetApplicationMetaDataBefore(this, "Syrenix_Package_name");
            List<Class<?>> classList = getClassesFromPackage(this,packagename);
            for (Class<?> clazz : classList) { // 取出每个class对象
                if (PluginActivity.class.isAssignableFrom(clazz)) { // 找到第一个PluginActivity子类并启动
                    Intent intent = new Intent(this, clazz);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
    }


    /**
     * A link span that opens its stored text as a URI with ACTION_VIEW and draws in the link color
     * without an underline.
     */
    private class NoLineClickSpan extends ClickableSpan {
        String text;

        public NoLineClickSpan(String text) {
            super();
            this.text = text;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            // 去除超链接的下划线
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(text);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private void confirmDialog() {
    }

    private void setSpannerText() {
        // parseJson can be reached from the HTTP callback, so all view updates are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    titleTextView.setText(title);
                    contentTextView.setText(content);

                    // 设置title标题为渐变色
                    String leftColor = "#ffffff";
                    String rightColor = "#76C4E5";
                    TextFontUtils.setGradientFont(titleTextView, leftColor, rightColor);

                    // The agreement text is bodyTitle followed by every "content" string, joined
                    // with no separator.
                    StringBuffer text = new StringBuffer();//事件同意内容文字
                    text.append(bodyTitle);

                    for (int i = 0; i < agreedContent.length(); i++) {
                        JSONObject obj = agreedContent.getJSONObject(i);
                        text.append(obj.getString("content"));
                    }

                    SpannableString spannableString = new SpannableString(text);
                    ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.parseColor("#343D3F"));
                    // The dark color covers the first occurrence of bodyTitle, which starts at
                    // index 0 because it is appended first.
                    spannableString.setSpan(blackSpan, text.indexOf(bodyTitle), text.indexOf(bodyTitle) + bodyTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for (int i = 0; i < agreedContent.length(); i++) {
                        JSONObject obj = agreedContent.getJSONObject(i);
                        String contentStr = obj.getString("content");
                        String urlStr = obj.getString("url");
                        int position = 0;

                        if (urlStr.contains("#")) {
                            String channelNo = SdkRoot.GetApplicationMetaDataIntBefore(PolicyBaseActivity.this, "Syrenix_Channel_No");
                            urlStr = urlStr.replace("#", channelNo);
                        }
                        if (urlStr.contains("^")) {
                            String ver = getVersionName(PolicyBaseActivity.this);
                            urlStr = urlStr.replace("^", ver);
                        }
                        if (urlStr.contains("~")) {
                            String packagename = SdkRoot.GetApplicationMetaDataBefore(PolicyBaseActivity.this, "Syrenix_Package_name");
                            urlStr = urlStr.replace("~", packagename);
                        }

                        NoLineClickSpan myClickableSpan = new NoLineClickSpan(urlStr);
                        // position is assigned inside the argument list and then reused as the
                        // base of the end index. Both spans land on the first occurrence of
                        // contentStr in the combined text.
                        spannableString.setSpan(myClickableSpan, position = text.indexOf(contentStr), position + contentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#0076BA"));
                        spannableString.setSpan(blueSpan, text.indexOf(contentStr), text.indexOf(contentStr) + contentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    agreedContentTextView.setText(spannableString);
                    // LinkMovementMethod is what makes the ClickableSpans respond to taps. The
                    // transparent highlight hides the press-highlight box.
                    agreedContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    agreedContentTextView.setHighlightColor(Color.TRANSPARENT);

                    // The panel becomes visible only here, after every span is set; any exception
                    // above leaves it hidden.
                    policyRelativeLayout.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the policy from a path built from the package name with dots replaced by hyphens,
     * e.g. "com.a.b" becomes "com-a-b". A request error or a response that parseJson rejects falls
     * back to the bundled policy.json.
     */
    private void getPolicyInfo() { //请求隐私协议内容，失败时读取本地policy.json
        String pkName = SdkRoot.GetApplicationMetaDataBefore(this, "Syrenix_Package_name");
        String url = "https://res.example/privacy/" + pkName.replace(".", "-") + "/privacy.txt";
        OkhttpManager okhttpManager = new OkhttpManager();
        okhttpManager.asyncGet(url, null, new IHttpManager.Callback() {
            @Override
            public void onRequest(IRequest request) {
            }

            @Override
            public void onResponse(String data) {
                // A response that parseJson rejects is routed into onError, so bad remote data and
                // request failures share the same local-file fallback.
                if (!parseJson(data)) {
                    onError("bad policy data");
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.i("onError", errorMsg);
                String data = getJson(PolicyBaseActivity.this, "policy.json");
                // The local parse result is ignored; if policy.json is also unusable, the panel
                // never becomes visible.
                parseJson(data);
            }
        });
    }


    /**
     * All four keys are required. A missing key or malformed JSON is logged and false is returned,
     * so the caller can try the local file.
     */
    private boolean parseJson(String json) {
        try {
            // setSpannerText runs only after all four keys have been read successfully, so it
            // never sees a partially parsed policy.
            JSONObject bodyObj = new JSONObject(json);
            title = bodyObj.getString("title");
            bodyTitle = bodyObj.getString("bodyTitle");
            content = bodyObj.getString("content");
            agreedContent = bodyObj.getJSONArray("agreedContent");
            setSpannerText();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The immersive fullscreen flags are reapplied each time the window regains focus, so
            // the status and navigation bars are hidden again after they have been revealed.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        // "1.0.0" is returned if the package lookup throws; this value feeds the "^" placeholder
        // in policy URLs.
        String versionName = "1.0.0";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 从指定的包中，获取所有的Class
     */
    public List<Class<?>> getClassesFromPackage(Context context, String pckName) {
        List<Class<?>> classes = new ArrayList<>();
        String[] paths = null;
        // The base APK, which holds the code, is always scanned, followed by any split APKs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // splitSourceDirs exists only from Lollipop onward; on older versions, or with no
            // splits, only the base APK path is scanned.
            paths = context.getApplicationInfo().splitSourceDirs;
        }
        if (paths == null || paths.length == 0) {
            paths = new String[]{context.getApplicationInfo().sourceDir};
        } else {
            List<String> all = new ArrayList<>(Arrays.asList(paths));
            all.add(0, context.getApplicationInfo().sourceDir);
            paths = all.toArray(new String[0]);
        }

        for(String path:paths){
            DexFile dexFile = null;
            try {
                dexFile = new DexFile(path);
                Enumeration<String> dexEntries = dexFile.entries();
                while (dexEntries.hasMoreElements()) {
                    String className = dexEntries.nextElement();
                    // This is a plain prefix match, so "com.a" also matches classes in "com.ab".
                    if (className.startsWith(pckName)) {//在当前所有可执行的类里面查找包含有该包名的所有类
                        // If Class.forName throws, the catch below abandons the remaining entries
                        // of this path but keeps the classes already collected and moves on to the
                        // next path.
                        classes.add(Class.forName(className));
                    }
                }
            } catch (ClassNotFoundException | IOException e) {
            } finally {
                // The DexFile is closed on every path, including after an exception; a failure
                // while closing is ignored.
                if (dexFile != null) {
                    try {
                        dexFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return classes;
    }


    public static String getJson(Context context, String fileName) {
        // Reads an asset as UTF-8 text. On an IOException it returns whatever was read before the
        // failure.
        StringBuilder stringBuilder = new StringBuilder();
        //获得assets资源管理器
        AssetManager assetManager = context.getAssets();
        //使用IO流读取json文件内容
        try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(assetManager.open(fileName), "utf-8"))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is trimmed and joined without newlines. JSON ignores whitespace
                // between tokens, so the result still parses, but spaces at the ends of each line
                // are lost.
                stringBuilder.append(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

}
