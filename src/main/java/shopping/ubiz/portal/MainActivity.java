/*
 * Plays a bundled intro video full screen, then replaces it with a WebView that shows the
 * storefront login page. The skip button, the end of the video, a playback error and the back key
 * all lead to openPortal, which runs only once. Inside the WebView only https links to the two
 * storefront hosts load. Other https, mailto and tel links go to other apps, and the page's image
 * upload requests are served by the system document picker. The saved-state bundle records which
 * of the two screens was showing, so the activity returns to the same one when it is recreated.
 */
package shopping.ubiz.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.LinkedHashSet;

public class MainActivity extends Activity {
    /**
     * First page loaded when there is no saved WebView state, or when that state cannot be
     * restored.
     */
    private static final String LOGIN = "https://storefront.example/login/";

    private FrameLayout root;
    private VideoView intro;
    private WebView page;
    /**
     * The file chooser callback still waiting for an answer; there is at most one at a time.
     */
    private ValueCallback<Uri[]> selection;
    /**
     * Intro playback offset in milliseconds, kept across pause and recreation while the video is
     * showing.
     */
    private int position;
    /**
     * Hides the status and navigation bars during the intro; the sticky flag lets a swipe show
     * them briefly.
     */
    private final int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // The "portal" flag is written by onSaveInstanceState; on a fresh launch there is no
        // bundle, so the video starts at 0.
        if (state != null && state.getBoolean("portal")) {
            openPortal(state);
        } else {
            position = state == null ? 0 : state.getInt("position");
            showIntro();
        }
    }

    private int dp(int value) {
        // For example, with a density of 2.75, dp(48) gives 132 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    private void showIntro() {
        getWindow().getDecorView().setSystemUiVisibility(immersive);
        intro = new VideoView(this) {
            // Grow to a 9:16 box that covers the whole screen; the overflow is cropped.
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int maxWidth = View.MeasureSpec.getSize(widthSpec);
                int maxHeight = View.MeasureSpec.getSize(heightSpec);
                // For example, on a 1080x2400 screen videoWidth is 1350 and videoHeight is 1920,
                // so the view measures 1350x2400 and Gravity.CENTER trims the width evenly on both
                // sides.
                int videoWidth = Math.round(maxHeight * 9f / 16f);
                int videoHeight = Math.round(maxWidth * 16f / 9f);
                setMeasuredDimension(Math.max(maxWidth, videoWidth), Math.max(maxHeight, videoHeight));
            }
        };
        root.addView(intro, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        Button skip = new Button(this);
        skip.setText("Skip");
        FrameLayout.LayoutParams skipLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(48),
                Gravity.TOP | Gravity.RIGHT);
        skipLayout.setMargins(0, dp(36), dp(16), 0);
        root.addView(skip, skipLayout);
        // Each of the three exits calls openPortal(null), and the page check in openPortal makes
        // repeated calls harmless.
        skip.setOnClickListener(view -> openPortal(null));
        intro.setOnCompletionListener(player -> openPortal(null));
        intro.setOnErrorListener((player, error, extra) -> {
            openPortal(null);
            return true;
        });
        // Only sets the source; playback starts in onResume, which runs after onCreate.
        intro.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
    }

    private boolean trusted(Uri url) {
        // The scheme and host must match exactly, so other subdomains and http are not trusted; a
        // null host fails the comparison.
        return "https".equalsIgnoreCase(url.getScheme()) && ("storefront.example".equalsIgnoreCase(url.getHost())
                || "www.storefront.example".equalsIgnoreCase(url.getHost()));
    }

    @SuppressWarnings("deprecation")
    private void openPortal(Bundle state) {
        if (page != null) return;
        if (intro != null) {
            intro.stopPlayback();
            intro = null;
        }
        // Removes both the video and the skip button.
        root.removeAllViews();
        // Brings the system bars back and pads the root by their insets, so the page does not sit
        // under them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        root.setFitsSystemWindows(true);
        root.requestApplyInsets();
        page = new WebView(this);
        root.addView(page);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                Uri url = Uri.parse(target);
                // Returning false lets the WebView load trusted URLs itself; every other URL is
                // blocked by the final return true.
                if (trusted(url)) return false;
                // Other schemes, including plain http, are neither loaded nor handed on.
                if ("https".equals(url.getScheme()) || "mailto".equals(url.getScheme()) || "tel".equals(url.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(MainActivity.this, "No app can open this link", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored, and no dialog is shown on an activity that is
                // closing.
                if (!request.isForMainFrame() || isFinishing()) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Unable to load Storefront. Check your connection.")
                        .setPositiveButton("Retry", (dialog, button) -> view.reload())
                        .setNegativeButton("Close", null)
                        .show();
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new request cancels the previous pending one with null, so every callback gets
                // an answer.
                if (selection != null) selection.onReceiveValue(null);
                selection = callback;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*");
                // Multiple selection is offered only when the page's input asked for it.
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(picker, 1);
                } catch (ActivityNotFoundException error) {
                    // With no picker app, the page gets an answer at once instead of waiting
                    // forever.
                    finishSelection(null);
                }
                return true;
            }
        });
        // restoreState returns null when the bundle holds no usable history; the code then falls
        // back to the login page.
        if (state == null || page.restoreState(state) == null) page.loadUrl(LOGIN);
    }

    private void finishSelection(Uri[] files) {
        // The field is cleared before the callback runs, so the same callback is never answered
        // twice.
        ValueCallback<Uri[]> callback = selection;
        selection = null;
        if (callback != null) callback.onReceiveValue(files);
    }

    private void addPhoto(LinkedHashSet<Uri> photos, Uri item) {
        // Only content URIs whose resolver type starts with "image/" are kept; a URI the app may
        // not read is skipped.
        if (item == null || !"content".equals(item.getScheme())) return;
        try {
            String type = getContentResolver().getType(item);
            if (type != null && type.startsWith("image/")) photos.add(item);
        } catch (SecurityException ignored) {
        }
    }

    @Override
    protected void onActivityResult(int code, int status, Intent intent) {
        super.onActivityResult(code, status, intent);
        if (code != 1) return;
        // A URI that appears in both getData and the ClipData is kept once, in the order it was
        // picked.
        LinkedHashSet<Uri> photos = new LinkedHashSet<>();
        if (status == RESULT_OK && intent != null) {
            addPhoto(photos, intent.getData());
            ClipData chosen = intent.getClipData();
            if (chosen != null) {
                for (int index = 0; index < chosen.getItemCount(); index++) {
                    addPhoto(photos, chosen.getItemAt(index).getUri());
                }
            }
        }
        // An empty result is sent as null, which the WebView treats as a cancelled choice.
        finishSelection(photos.isEmpty() ? null : photos.toArray(new Uri[0]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (intro != null) {
            intro.seekTo(position);
            intro.start();
        }
    }

    @Override
    protected void onPause() {
        if (intro != null) {
            position = intro.getCurrentPosition();
            intro.pause();
        }
        // Writes the cookies to storage so the login session survives if the process is killed in
        // the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Either the WebView history or the video offset is saved, never both.
        state.putBoolean("portal", page != null);
        if (page != null) page.saveState(state);
        else state.putInt("position", position);
    }

    @Override
    public void onBackPressed() {
        // While the intro is showing, back skips to the portal; otherwise page is set, because
        // intro is cleared only in openPortal.
        if (intro != null) openPortal(null);
        else if (page.canGoBack()) page.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending upload before teardown.
        finishSelection(null);
        if (intro != null) intro.stopPlayback();
        if (page != null) {
            // The WebView is detached from the layout before it is destroyed.
            root.removeView(page);
            page.destroy();
        }
        super.onDestroy();
    }
}
