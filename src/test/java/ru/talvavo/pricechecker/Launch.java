/*
 * Runs the app's MainActivity once under Robolectric and prints what it would show: the URL handed
 * to the WebView, the loading overlay's title and whether it is visible, and the title of any
 * dialog still open. When a url system property is given, it is first stored in the app's shared
 * preferences under the key "url", so the activity starts with that address.
 */
package ru.talvavo.pricechecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: Robolectric plays Android, the app's host. mvn -q test -Dtest=Launch -Durl=URL
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        if (url != null) {
            // commit writes synchronously, so the stored address is already in place when the
            // activity is built and set up below.
            context.getSharedPreferences(context.getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE).edit().putString("url", url).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.progressBarTitle);
        boolean shown = activity.findViewById(R.id.progressBarLayout).getVisibility() == View.VISIBLE;
        System.out.println("Loading: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("Overlay: " + title.getText() + (shown ? " (shown)" : " (hidden)"));
        // The latest dialog may already have been dismissed, so only one that is still showing is
        // reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
    }
}
