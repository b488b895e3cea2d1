/*
 * Robolectric tests of MainActivity: an immersive intro video with a Skip button, replaced exactly
 * once by a portal WebView, plus link routing, the load-error dialog, the image picker, back
 * handling, state across recreation and lifecycle cleanup. Every test gets a freshly set-up
 * activity from start(), and child() reads the root layout's children. portal() reaches the page
 * by clicking skip. Shadows stand in for playback, navigation, dialogs, toasts and started
 * activities, so the checks read shadow state rather than real rendering.
 */
package shopping.ubiz.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowVideoView.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept so tests can pause, resume, recreate and destroy the activity;
     * activity is reassigned after recreate because recreation builds a new instance.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Index 0 is the video or the page, and index 1 is the skip button while it exists; getChildAt
     * returns null for an index past the end, which is how the tests see that skip was removed.
     */
    private View child(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /**
     * This works only while the skip button is still child 1, so it must be called once, before
     * the page is open.
     */
    private WebView portal() {
        child(1).performClick();
        return (WebView) child(0);
    }

    @Test
    public void introPlaysImmersiveInACoveringBoxWithSkipTopRight() {
        VideoView intro = (VideoView) child(0);
        assertEquals("android.resource://shopping.ubiz.portal/2130837504", shadowOf(intro).getVideoURIString());
        assertEquals(START, shadowOf(intro).getCurrentVideoState());
        // A nonzero result after masking means the sticky immersive flag is set on the decor view.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // On a 1080 by 2400 screen the video fills the full 2400 height at a 9:16 ratio, giving a
        // width of 1350. That is wider than the screen, so the box covers it and crops the sides
        // instead of letterboxing.
        intro.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        assertEquals(1350, intro.getMeasuredWidth());
        assertEquals(2400, intro.getMeasuredHeight());
        assertEquals("Skip", ((TextView) child(1)).getText().toString());
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) child(1).getLayoutParams()).gravity);
    }

    @Test
    public void skipEndErrorAndBackEachOpenOnePortal() {
        // Each way of leaving the intro is tried in a fresh activity: skip click, playback
        // completion, playback error and back.
        for (int way = 0; way < 4; way++) {
            start();
            VideoView intro = (VideoView) child(0);
            MediaPlayer.OnCompletionListener ended = shadowOf(intro).getOnCompletionListener();
            MediaPlayer.OnErrorListener failed = shadowOf(intro).getOnErrorListener();
            Runnable[] ways = {child(1)::performClick, () -> ended.onCompletion(null),
                    () -> assertTrue(failed.onError(null, 1, 0)), activity::onBackPressed};
            ways[way].run();
            View page = child(0);
            // Replaying skip, completion and error after the page is open must leave the same page
            // in place. Back is not replayed, because on the page it would navigate or finish.
            for (int again = 0; again < 3; again++) ways[again].run();
            assertSame(page, child(0));
            assertNull(child(1));
            assertEquals(STOP, shadowOf(intro).getCurrentVideoState());
        }
    }

    @Test
    public void portalLoadsTheLoginPageBetweenTheBars() {
        WebView page = portal();
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertFalse(page.getSettings().getAllowFileAccess());
        assertFalse(page.getSettings().getAllowContentAccess());
        assertTrue(((View) page.getParent()).getFitsSystemWindows());
        // Opening the portal clears every system UI flag. Combined with fitsSystemWindows on the
        // parent, this keeps the page between the status and navigation bars.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals("https://storefront.example/login/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void linksStayGoToAnotherAppOrAreDropped() {
        WebView page = portal();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning false lets the WebView load the link itself, so https links on the host and
        // its www subdomain stay in the page.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://storefront.example/cart/"));
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.storefront.example/"));
        String[] links = {"http://storefront.example/", "javascript:alert(1)",
                "https://elsewhere.example/", "mailto:shop@storefront.example", "tel:123"};
        // The first two links, plain http and javascript:, are overridden with nothing started;
        // the other three become ACTION_VIEW intents. Intents are compared through toUri(0)
        // because Intent has no value equality.
        for (int index = 0; index < links.length; index++) {
            assertTrue(client.shouldOverrideUrlLoading(page, links[index]));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(index < 2 ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(links[index])).toUri(0),
                    view == null ? null : view.toUri(0));
        }
        // With checkActivities(true), startActivity throws when nothing resolves; the client has
        // to catch that and show the toast instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(page, "tel:123");
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The proxy answers every method with mainFrame, so only boolean methods such as
     * isForMainFrame may be called on it.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void onlyAMainFrameErrorOffersRetryAndClose() {
        WebView page = portal();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onReceivedError(page, request(false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(page, request(true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to load Storefront. Check your connection.", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button triggers a reload; idling the main looper runs any work the click
        // posted before reload calls are counted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // Once the activity is finishing, a further main-frame error shows no new dialog, so the
        // latest dialog is still the old one.
        activity.finish();
        client.onReceivedError(page, request(true), null);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    // Gives the picked content URIs their types: /photo… are images, /locked… can't be read.
    public static class Photos extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            // Throwing here models a URI the app may not read; the picker must skip it rather than
            // fail.
            if (uri.getPath().startsWith("/locked")) throw new SecurityException();
            return uri.getPath().startsWith("/photo") ? "image/jpeg" : "text/plain";
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Opens the chooser with parameters that supply only the mode, and checks that the chrome
     * client claimed it by returning true. Each callback answer is appended to answers. Returns
     * the intent the activity started, or null if none was started.
     */
    private Intent choose(WebView page, List<Uri[]> answers, int mode) {
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return null; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickerHandsBackEachPickedImageOnceInOrder() {
        ShadowContentResolver.registerProviderInternal("photos", new Photos());
        WebView page = portal();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), later = new ArrayList<>();
        Intent picker = choose(page, first, FileChooserParams.MODE_OPEN);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", picker.getType());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A second chooser opened while the first is still pending answers the first with null,
        // which the single null in first confirms.
        picker = choose(page, second, FileChooserParams.MODE_OPEN_MULTIPLE);
        assertArrayEquals(new Uri[][] {null}, first.toArray(new Uri[0][]));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri one = Uri.parse("content://photos/photo1"), two = Uri.parse("content://photos/photo2");
        ClipData chosen = ClipData.newRawUri(null, two);
        // The result has photo1 as its data and photo2, photo1 again, notes, a file URI and
        // locked4 as clip items. Only {photo1, photo2} comes back: the data URI comes first, the
        // repeated photo1 is dropped, and the text, file and unreadable items are skipped.
        for (String more : new String[] {"content://photos/photo1", "content://photos/notes", "file:///sdcard/photo3",
                "content://photos/locked4"}) {
            chosen.addItem(new ClipData.Item(Uri.parse(more)));
        }
        Intent result = new Intent().setData(one);
        result.setClipData(chosen);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[][] {{one, two}}, second.toArray(new Uri[0][]));

        // A cancelled pick answers null. Then, with no app resolving, the picker cannot start, and
        // the callback gets null straight away while the chooser still returns true.
        shadowOf(activity).receiveResult(choose(page, later, FileChooserParams.MODE_OPEN), Activity.RESULT_CANCELED, result);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose(page, later, FileChooserParams.MODE_OPEN);
        assertArrayEquals(new Uri[][] {null, null}, later.toArray(new Uri[0][]));
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        WebView page = portal();
        // While the page can go back, back calls goBack and keeps the activity; only when it
        // cannot does back finish the activity.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationResumesTheIntroOrRestoresTheOpenPage() {
        ((VideoView) child(0)).seekTo(4000);
        activity = controller.recreate().get();
        VideoView intro = (VideoView) child(0);
        assertEquals(4000, intro.getCurrentPosition());
        controller.pause();
        assertEquals(PAUSE, shadowOf(intro).getCurrentVideoState());
        controller.resume();
        assertEquals(START, shadowOf(intro).getCurrentVideoState());

        // Pushing a history entry gives the page a current URL. After recreation the page comes
        // back directly, with no skip button and that URL restored.
        shadowOf(portal()).pushEntryToHistory("https://storefront.example/cart/");
        activity = controller.recreate().get();
        assertNull(child(1));
        assertEquals("https://storefront.example/cart/", ((WebView) child(0)).getUrl());
    }

    // Counts the flushes that Robolectric's own cookie store doesn't show.
    @Implements(CookieManager.class)
    public static class CountedCookies {
        static int flushes;

        @Implementation
        protected static CookieManager getInstance() {
            return new RoboCookieManager() {
                @Override
                public void flush() {
                    flushes++;
                }
            };
        }
    }

    @Test
    @Config(shadows = CountedCookies.class)
    public void pauseFlushesCookiesAndDestroyReleasesAll() {
        VideoView intro = (VideoView) child(0);
        // Destroying the activity while the intro is still showing must stop the video.
        controller.pause().stop().destroy();
        assertEquals(STOP, shadowOf(intro).getCurrentVideoState());

        // A second activity is built for the page half of the test.
        start();
        WebView page = portal();
        List<Uri[]> answers = new ArrayList<>();
        choose(page, answers, FileChooserParams.MODE_OPEN);
        // The count is reset so that only the flush caused by this pause is measured.
        CountedCookies.flushes = 0;
        controller.pause();
        assertEquals(1, CountedCookies.flushes);
        controller.stop().destroy();
        // Destroy answers the pending chooser with null, destroys the web view and removes it from
        // its parent.
        assertArrayEquals(new Uri[][] {null}, answers.toArray(new Uri[0][]));
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(page.getParent());
    }
}
