/*
 * Tests MainActivity under Robolectric by calling its WebView client callbacks, dialogs and
 * lifecycle directly, then checking the overlay, the last loaded URL, the showing dialog and any
 * restart intent. Every test calls start first; it builds and sets up a fresh activity and stores
 * it in the shared fields that all the helpers read. Dialog checks use the most recent
 * AlertDialog. Button clicks are followed by idle, which runs the work queued on the main looper
 * before anything is asserted.
 */
package ru.talvavo.pricechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests expect the activity to load this address when no url is stored. Loaded URLs and
     * the text of the URL dialog are compared against it.
     */
    private static final String SAVED = "http://localhost:8080";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    private boolean overlayShown() {
        return activity.findViewById(R.id.progressBarLayout).getVisibility() == View.VISIBLE;
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so assertNull(dialog()) means nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Asserts that the showing dialog has the given title, then returns the text of its custom
     * view, which is expected to be a TextView. It throws if no dialog is showing.
     */
    private String dialogText(int titleId) {
        assertEquals(activity.getString(titleId), shadowOf(dialog()).getTitle().toString());
        return ((TextView) shadowOf(dialog()).getView()).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that the activity launched MainActivity again and returns that intent, so
     * start(restart()) can simulate the relaunch.
     */
    private Intent restart() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Sends the WebView client a made-up error for a GET of SAVED. mainFrame sets isForMainFrame
     * and code is the WebViewClient error constant. The request URL is always SAVED, whatever page
     * was loaded last.
     */
    private void error(boolean mainFrame, int code) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SAVED); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        });
    }

    @Test
    public void startShowsOverlayAndLoadsSavedUrl() {
        start(null);
        assertEquals(SAVED, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(overlayShown());
        assertEquals(activity.getString(R.string.txt_connection_to_server),
                ((TextView) activity.findViewById(R.id.progressBarTitle)).getText().toString());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, webView().getSettings().getCacheMode());
        assertNull(dialog());
    }

    @Test
    public void everyResumeHidesSystemBars() {
        start(null);
        View decor = activity.getWindow().getDecorView();
        // The flags are cleared first so the check below proves that resume set them again, rather
        // than finding values left over from setup.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask leaves out unrelated bits, so only the three immersive flags are compared.
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
    }

    @Test
    public void finishedPageHidesOverlayButBlankPageAsksForUrl() {
        start(null);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), SAVED);
        assertFalse(overlayShown());
        assertNull(dialog());
        // A blank page is expected to open the URL dialog filled with the current address.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "about:blank");
        assertEquals(SAVED, dialogText(R.string.txt_edit_url_title));
    }

    @Test
    public void invalidSavedUrlOpensUrlDialogWithIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The space in the host makes the stored URL invalid, so the activity should show it in
        // the URL dialog instead of loading it.
        context.getSharedPreferences(context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE).edit().putString("url", "http://local host").commit();
        start(null);
        assertEquals("http://local host", dialogText(R.string.txt_edit_url_title));
        assertFalse(overlayShown());
    }

    @Test
    public void urlDialogOkSavesUrlAndRestartsWithIt() {
        start(null);
        activity.showInputURLDialog();
        ((TextView) shadowOf(dialog()).getView()).setText("http://localhost:9000/");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://localhost:9000/", activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString("url", null));
        // Relaunches with the intent the activity started, checking that the newly saved address
        // is the one loaded.
        start(restart());
        assertEquals("http://localhost:9000/", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void cancelledUrlDialogRestarts() {
        start(null);
        activity.showInputURLDialog();
        dialog().cancel();
        idle();
        restart();
    }

    @Test
    public void timeoutShowsErrorWhoseOkAsksForUrl() {
        start(null);
        error(true, WebViewClient.ERROR_TIMEOUT);
        assertFalse(overlayShown());
        assertEquals(activity.getString(R.string.txt_server_response_timeout), dialogText(R.string.txt_error));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SAVED, dialogText(R.string.txt_edit_url_title));
    }

    @Test
    public void connectErrorAsksForUrlOnlyForSavedPage() {
        start(null);
        // A failed subresource only hides the overlay. Only a main-frame connect error brings up
        // the URL dialog.
        error(false, WebViewClient.ERROR_CONNECT);
        assertFalse(overlayShown());
        assertNull(dialog());
        error(true, WebViewClient.ERROR_CONNECT);
        assertEquals(SAVED, dialogText(R.string.txt_edit_url_title));
    }

    @Test
    public void otherErrorOnSavedPageReloadsItThreeTimesThenAsksForUrl() {
        start(null);
        webView().loadUrl(SAVED + "/item");
        // A non-main-frame lookup error reloads the current page (/item), not SAVED.
        error(false, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(SAVED + "/item", shadowOf(webView()).getLastLoadedUrl());
        // Each of these three main-frame errors makes the activity reload SAVED with no dialog.
        // The fourth, below, opens the URL dialog instead.
        for (int i = 0; i < 3; i++) {
            webView().loadUrl(SAVED + "/item");
            error(true, WebViewClient.ERROR_HOST_LOOKUP);
            assertEquals(SAVED, shadowOf(webView()).getLastLoadedUrl());
        }
        assertNull(dialog());
        error(true, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(SAVED, dialogText(R.string.txt_edit_url_title));
    }

    @Test
    public void backKeyKeepsActivity() {
        start(null);
        // Back is expected to be consumed, leaving the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
