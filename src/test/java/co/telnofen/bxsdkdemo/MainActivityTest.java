/*
 * Drives MainActivity under Robolectric and checks how it reacts to web page events. It reaches
 * through the wrapper WebView to the platform android.webkit.WebView and reads that view's
 * Robolectric shadow. Each test starts the activity with an intent. It then calls the registered
 * WebViewClient or WebChromeClient callbacks directly, with no network involved. Finally it
 * asserts on the last loaded URL, view visibility, layout margins, started intents or back-history
 * calls. All helpers read the activity field set by start, so each test must set it up first.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only this URL makes the activity lift the web view; ITEM serves as an ordinary inner page.
     */
    private static final String HOME = "https://m.beibei.com/";
    private static final String ITEM = "https://m.beibei.com/item.html";

    private MainActivity activity;

    /**
     * setup runs create, start, resume and visible. The controller is returned so a test can drive
     * later lifecycle steps such as pause and resume.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    private WebView webView() {
        return (WebView) activity.findViewById(R.id.webview);
    }

    /**
     * Robolectric shadows only the platform WebView, so the view the wrapper hands back is cast to
     * it.
     */
    private android.webkit.WebView page() {
        return (android.webkit.WebView) webView().getView();
    }

    private ShadowWebView engine() {
        return shadowOf(page());
    }

    private WebViewClient client() {
        return engine().getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The cast relies on the web view's parent being a RelativeLayout; otherwise it throws
     * ClassCastException.
     */
    private RelativeLayout.LayoutParams margins() {
        return (RelativeLayout.LayoutParams) webView().getLayoutParams();
    }

    @Test
    public void launcherStartsMainActivityOnTheSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The test builds the class named by the launcher intent rather than MainActivity itself.
        // This proves the manifest's launcher entry starts the site.
        activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(Contants.url, engine().getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
    }

    @Test
    public void callerUrlIsOpened() {
        start(new Intent().putExtra("url", ITEM));
        assertEquals(ITEM, engine().getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsSpinnerAndLiftsOnlyTheHomePage() {
        start(new Intent());
        // Both views are put in the opposite state first, so the assertions show that
        // onPageStarted changed them.
        activity.findViewById(R.id.spin_kit).setVisibility(View.GONE);
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);

        client().onPageStarted(page(), HOME, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        // The expected margin goes through the activity's own dip2px. The check therefore holds
        // whatever value 43 dp converts to.
        assertEquals(-activity.dip2px(43), margins().topMargin);

        client().onPageStarted(page(), ITEM, null);
        // Any URL other than HOME puts the top margin back to 0.
        assertEquals(0, margins().topMargin);
    }

    @Test
    public void pageFinishHidesNodesAndSpinner() {
        start(new Intent());
        client().onPageStarted(page(), HOME, null);
        client().onPageFinished(page(), HOME);

        // The activity runs its node-hiding script by loading the string hideNodeByJs3 returns.
        // That string becomes the last loaded URL.
        assertEquals(activity.hideNodeByJs3(), engine().getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void loadErrorShowsPanelThatReloadsOnTap() {
        start(new Intent());
        client().onPageStarted(page(), ITEM, null);
        client().onReceivedError(page(), WebViewClient.ERROR_HOST_LOOKUP, "offline", ITEM);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));

        // A finish event after an error must leave the error panel showing.
        client().onPageFinished(page(), ITEM);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // Tapping the panel reloads the URL that failed.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(ITEM, engine().getLastLoadedUrl());

        client().onPageStarted(page(), ITEM, null);
        // An ordinary title leaves the panel hidden. The next title is one the activity reads as a
        // failed load, so it hides the spinner and shows the panel.
        engine().getWebChromeClient().onReceivedTitle(page(), "商品");
        assertEquals(View.GONE, visibility(R.id.net_error));
        engine().getWebChromeClient().onReceivedTitle(page(), "网页无法打开");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
    }

    @Test
    public void linksLoadInPageOrOpenTheirApp() {
        start(new Intent());
        // Web links are loaded in the same view, and the callback reports them as handled.
        assertTrue(client().shouldOverrideUrlLoading(page(), ITEM));
        assertEquals(ITEM, engine().getLastLoadedUrl());

        // A non-web scheme is handed to the system as a browsable ACTION_VIEW intent. The web view
        // is then sent back to Contants.url.
        String pay = "weixin://wap/pay?id=1";
        assertTrue(client().shouldOverrideUrlLoading(page(), pay));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(pay), opened.getData());
        assertEquals(Contants.url, engine().getLastLoadedUrl());

        // Clearing history is posted with a 500 ms delay: nothing has run at 499 ms, and it has
        // run by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(engine().wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(engine().wasClearHistoryCalled());
    }

    /**
     * WebResourceRequest is an interface, so a dynamic proxy stands in for it. getUrl returns the
     * given URL, boolean methods return false, and every other method returns null.
     */
    private WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? false : null);
    }

    @Test
    public void requestFilterEmptiesOnlyTheBlockedImages() {
        start(new Intent());
        // A non-null response means the request was intercepted. The third URL shows that a
        // matching size suffix alone is not enough to block an image.
        assertNotNull(client().shouldInterceptRequest(page(), request("https://img.example/a/606a68c53691e850_64x64.png")));
        assertNotNull(client().shouldInterceptRequest(page(), request("https://img.example/4be905a3889d5bbd_750x88.jpg")));
        assertNull(client().shouldInterceptRequest(page(), request("https://img.example/other_64x64.png")));
    }

    /**
     * The back key-down is sent straight to onKeyDown, bypassing dispatch.
     */
    private boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInPagesAndLeavesFromTopPages() {
        start(new Intent());
        // Two history entries make canGoBack true, so back should step back rather than finish.
        engine().pushEntryToHistory(HOME);
        engine().pushEntryToHistory(ITEM);
        client().onPageStarted(page(), ITEM, null);
        assertTrue(back());
        assertEquals(1, engine().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // On this page, back finishes the activity even with history left. The goBack count
        // staying at 1 shows that no second goBack call was made.
        client().onPageStarted(page(), "https://m.beibei.com/trade/cart.html", null);
        assertTrue(back());
        assertTrue(activity.isFinishing());
        assertEquals(1, engine().getGoBackInvocations());
    }

    @Test
    public void backFinishesWhenThereIsNoPageToGoBackTo() {
        // No history is pushed here, so back has nothing to return to and must finish the
        // activity.
        start(new Intent().putExtra("url", ITEM));
        client().onPageStarted(page(), ITEM, null);
        assertTrue(back());
        assertEquals(0, engine().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqModeClearsMarginsOnResume() {
        // With the gotoqq extra set, resume zeroes both margins. That covers the top margin set by
        // onPageStarted and the bottom margin set by hand.
        ActivityController<MainActivity> controller = start(new Intent().putExtra("gotoqq", true));
        client().onPageStarted(page(), HOME, null);
        margins().bottomMargin = 5;
        controller.pause().resume();
        assertEquals(0, margins().topMargin);
        assertEquals(0, margins().bottomMargin);
    }

    @Test
    public void browserLabelIsHiddenAfterLayout() {
        start(new Intent());
        // The label is added only after setup, and idle runs the posted layout work. A text view
        // with this text is then expected to be hidden.
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(label);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, label.getVisibility());
    }
}
