/*
 * Shows one full-screen WebView that opens the page from the "url" intent extra, or Contants.url
 * when that extra is absent, and restyles the loaded site. MyWeb is called once from onCreate and
 * does all the setup: it sets the WebView settings, adds a chrome client and a view client, and
 * starts the first load. The callbacks share the url and net_err fields and switch between the
 * spinner and the error layout. onPageStarted resets the state, onReceivedError and
 * onReceivedTitle mark a failure, and onPageFinished runs the hide scripts and then shows either
 * the page or a tap-to-reload error view. The back key reads the last started URL to choose
 * between going back in history and finishing.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Read from the "gotoqq" intent extra; when true, onResume clears the WebView's top and bottom
     * margins.
     */
    private boolean gotoqq = false;
    /**
     * URL of the page that most recently started loading; onPageStarted writes it and the back-key
     * handler compares it.
     */
    private String url = "";
    /**
     * Failure flag for the current load: onPageStarted clears it, onReceivedError sets it, and
     * onPageFinished reads it to choose between the page and the error view.
     */
    private boolean net_err = false;
    private SpinKitView spin_kit;
    /**
     * Error layout for failed loads; after a failed page finishes, tapping it reloads that page.
     */
    private RelativeLayout net_error;
    /**
     * The local url hides the field of the same name, so the field stays empty until the first
     * onPageStarted. The views are looked up after setContentView and before MyWeb, which needs
     * all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //拿到url参数地址
        String url = getIntent().getStringExtra("url");
        if (url == null) url = Contants.url;
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        // 获取web view
        webView = findViewById(R.id.webview);
        net_error= findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        MyWeb(url);
    }

    /**
     * Changes the existing params object in place and only logs any exception, such as a failed
     * cast. onPageStarted installs new params on every page start, so these changes last only
     * until then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                params.topMargin = 0;
                params.bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds 0.5 before the int cast so the result is rounded: at density 2.75, 43 dp gives 118.25 +
     * 0.5 = 118.75, which casts to 118.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * url_top is loaded first and is also the page reloaded after a non-http link is passed to
     * another app.
     */
    private void MyWeb(final String url_top) {
        //主要功能代码
        webChromeClient = new WebChromeClient() {

            // A page whose title equals this fixed error text counts as failed: the spinner is
            // hidden and the error view shown, but net_err stays unchanged.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                //网络状态错误
                if ("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webSettings = webView.getSettings();
        // A later call in this method sets overview mode to true, and that later value is the one
        // in effect.
        webSettings.setLoadWithOverviewMode(false);
        // 允许保存表格数据（所有
        // “自动填写表单数据”）。
        webSettings.setSaveFormData(true);
        // 设置支持浏览器缓存。
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //不显示webview缩放按钮
        webSettings.setSupportZoom(true);
        // Pinch zoom through the built-in controls stays on while the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // 获得焦点。
        webView.requestFocus();
        // 设置为可聚焦使用触摸屏互动
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);

        // 记住密码
        webSettings.setSavePassword(true);
        //启用应用程序缓存。
        webSettings.setAppCacheEnabled(true);

        //允许GeoLocation此访问
        webSettings.setGeolocationEnabled(true);
        // 启用JavaScript。
        webSettings.setJavaScriptEnabled(true);

        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //设置网页布局类型： 1.LayoutAlgorithm.NARROW_COLUMNS ：
        // 适应内容大小,2.LayoutAlgorithm.NORMAL：正常显示不做任何渲染,3.LayoutAlgorithm.SINGLE_COLUMN:适应屏幕，内容将自动缩放
// 按自适应进行内容适配
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
// 支持多视图窗口切切换
        webView.getSettings().setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
// 设置 是否支持多自点触屏缩放
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        // 设置WebView可以使用localStorage  这个好东西
        webView.getSettings().setDomStorageEnabled(true);
        // 设置WebView推荐使用的窗口，使html界面自适应屏幕 这个也是
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // 设置WebView是否使用预览模式加载界面文
        //允许文件访问
        webSettings.setAllowFileAccess(true);
        //允许JavaScript自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置默认编码。
        webSettings.setDefaultTextEncodingName("utf-8");//编码
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);
//        隐藏带有“QQ浏览器”文字的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Runs on every layout change of the decor view, so a matching view added after
            // startup is still found; only the first match is hidden.
            @Override

            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                ArrayList<View> outView = new ArrayList<View>();

                // Matching views are collected into outView; when the list is empty there is
                // nothing to hide.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);

                if (outView.size() > 0) {

                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Returns true for every navigation, so the WebView never loads a URL on its own: http
            // links are loaded into this view and any other scheme is passed to the system.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");

                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss", "clearHistory");

                        // A browsable ACTION_VIEW intent with no component lets intent resolution
                        // pick the target app. If no app matches, startActivity throws, the catch
                        // only logs, and url_top is not reloaded.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        MainActivity.this.startActivity(intent);
                        // After passing the link on, the view returns to the start page.
                        // clearHistory is posted 500 ms later, once the reload has begun, so back
                        // cannot lead to the pages before the hand-off.
                        view.loadUrl(url_top);
                        //清除历史记录
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {//0.5秒后执行
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    view.loadUrl(url);
                }

                return true; // 跳转已自行处理
            }

            // Records the URL for the back key, shows the spinner and clears the failure flag for
            // the new load.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MainActivity.this.url=url;
                Log.e("ssssssss", url);
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                //首页上移43dp，隐藏顶部栏
                if (url.equals("https://m.beibei.com/")) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    // Only the exact home URL with its trailing slash is shifted up: at density 3,
                    // dip2px(43) = 129, so the top 129 px of the page sit above the view.
                    params.topMargin = -dip2px(43);
                    view.setLayoutParams(params);
                } else {
                    // New params reset the margin to zero for every other URL, index.html
                    // included, which undoes both the home-page shift and the changes onResume
                    // made.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    params.topMargin = 0;
                    view.setLayoutParams(params);

                }
            }

            // Marks the load as failed; onPageFinished then keeps the error view visible and makes
            // it reload on tap.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                //消失进度条，显示net_error
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }

            // A request whose URL contains either fixed image name gets a response from the no-arg
            // WebResourceResponse constructor instead of the default handling; all other requests
            // go to super.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requestUrl = request.getUrl().toString();
                WebResourceResponse response;
                if (requestUrl.contains("606a68c53691e850_64x64.png") || requestUrl.contains("/4be905a3889d5bbd_750x88.jpg")) {
                    response = new WebResourceResponse();
                } else {
                    response = super.shouldInterceptRequest(view, request);
                }
                return response;

            }

            // Each hide script runs as a separate javascript: load, so a script whose target is
            // missing fails on its own and the others still run. The spinner and error view are
            // then set from net_err.
            @Override
            public void onPageFinished(final WebView view, final String url) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(view, url);
                view.loadUrl(hideNodeByJs());
                view.loadUrl(hideNodeByJss());
                view.loadUrl(hideNodeByJs1());
                view.loadUrl(hideNodeByJs2());
                view.loadUrl(hideNodeByJs3());
                if (net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // Each failed finish replaces the earlier listener, so a tap reloads the most
                    // recent failed URL.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else{
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }


        });

        // This first load fires onPageStarted, which fills the url field.
        webView.loadUrl(url_top);

    }

    /**
     * Each hide script is a javascript: URL that calls a function at once. This one hides the
     * third li (index 2) in the first element that has both group-nav and J-group-nav classes; if
     * that element is missing, the function throws and nothing is hidden.
     */
    public String hideNodeByJs() {
        String js = "javascript:(function() { var lis = document.querySelector('.group-nav.J-group-nav').getElementsByTagName('li')[2];lis.style.display=\"none\";})()";
        return js;
    }

    /**
     * Hides the third li inside the element with id J_bottombar.
     */
    public String hideNodeByJss() {
        String js = "javascript:(function() { var lis = document.getElementById('J_bottombar').getElementsByTagName('li')[2];lis.style.display=\"none\";})()";
        return js;
    }

    /**
     * Hides the first element with class agreement.
     */
    public String hideNodeByJs1() {
        String js = "javascript:(function() { var temp = document.querySelector('.agreement');temp.style.display=\"none\";})()";
        return js;
    }

    /**
     * Hides the third li inside J_container-bottombar.
     */
    public String hideNodeByJs2() {
        String js = "javascript:(function() { var lis = document.getElementById('J_container-bottombar').getElementsByTagName('li')[2];lis.style.display=\"none\";})()";
        return js;
    }

    /**
     * Hides the first element with class bbAppBar.
     */
    public String hideNodeByJs3() {
        String js = "javascript:(function() { var temp = document.querySelector('.bbAppBar');temp.style.display=\"none\";})()";
        return js;
    }
    /**
     * On the four listed pages, back closes the activity instead of moving through history. The
     * match is exact, trailing slash included, against the last started URL; on other pages back
     * goes back when it can and finishes otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if ("https://m.beibei.com/trade/cart.html".equals(url) ||
                        "https://m.beibei.com/i/i.html".equals(url) ||
                        "https://m.beibei.com/".equals(url)||
                        "https://m.beibei.com/index.html".equals(url)
                        ) {
                    MainActivity.this.finish();
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        MainActivity.this.finish();
                    }
                }
                // Back is always reported as handled, so the default back action does not also
                // run.
                handled = true;
                break;
            default:
                // All other keys keep the default handling.
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
}
