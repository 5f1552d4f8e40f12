/*
 * Shows a web page in a full-screen WebView, at a URL kept in app-private preferences under the
 * key "url" with a localhost default. onCreate reads that URL, shows a progress layout and
 * installs a WebViewClient. The client hides the progress layout when a page finishes. On a
 * main-frame error it either retries or opens a dialog for editing the URL. Saving a URL stores it
 * and relaunches the package's launch activity, which reads the new value in onCreate. Cancelling
 * any dialog also relaunches.
 */
package ru.talvavo.pricechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;

public class MainActivity extends Activity {

    private static final String TAG = "PricecheckerMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Загружаем страничку по адресу, указанному в настройках
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String url = preferences.getString("url", "http://localhost:8080");
        LinearLayout progressBarLayout = findViewById(R.id.progressBarLayout);
        progressBarLayout.setVisibility(View.VISIBLE);
        TextView progressBarTitle = findViewById(R.id.progressBarTitle);
        progressBarTitle.setText(R.string.txt_connection_to_server);
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            // Counts reloads for this client and is never reset. The post-increment lets the test
            // pass at 0, 1 and 2, so there are at most three reloads. A fourth qualifying error
            // falls through to the URL dialog.
            private int retries;

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError error) {
                super.onReceivedError(webView, req, error);
                // Hidden on every error, including errors for subresources that then return early
                // below.
                progressBarLayout.setVisibility(View.INVISIBLE);
                // На api 23+ проверим код ошибки и посмотрим, какая именно ошибка произошла
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Если истёк таймаут
                    if (error.getErrorCode() == ERROR_TIMEOUT) {
                        TextView msgText = new TextView(MainActivity.this);
                        msgText.setText(R.string.txt_server_response_timeout);
                        msgText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                        // Only the OK path leads to the URL editor. Cancelling this dialog
                        // restarts the activity through the cancel listener set in showDialog.
                        showDialog(msgText, getString(R.string.txt_error),
                                (dialog, id) -> showInputURLDialog());
                        return;
                    }
                    // Для всех ошибок основной страницы, кроме ошибки соединения и неподдерживаемой
                    // схемы, повторим загрузку, но не более трёх раз
                    if (error.getErrorCode() != ERROR_CONNECT &&
                            error.getErrorCode() != ERROR_UNSUPPORTED_SCHEME &&
                            req.isForMainFrame() && retries++ < 3) {
                        // Reloads the URL read from preferences in onCreate, not the URL of the
                        // failing request.
                        webView.loadUrl(url);
                        return;
                    }
                }

                // Если эта ошибка запроса не на основную страницу, выходим
                if (!req.isForMainFrame()) return;
                showInputURLDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished about:blank is treated as a failed load. The progress layout is then
                // hidden by showInputURLDialog rather than below.
                if (url.equals("about:blank")) {
                    showInputURLDialog();
                    return;
                }

                super.onPageFinished(webView, url);
                progressBarLayout.setVisibility(View.INVISIBLE);
            }
        });
        // Включим javascript и настроим кеширование данных
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Проверим валидность сохранённого url
        if (!isValidURL(url)) {
            showInputURLDialog();
            return;
        }
        // Загрузим страничку
        webView.loadUrl(url);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Скроем status bar и navigation bar
        View decorView = getWindow().getDecorView();
        // Set on each resume rather than once, so sticky immersive full-screen mode is reapplied
        // whenever the activity returns to the foreground.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The empty body ignores Back, so the activity is not finished by it.
     */
    @Override
    public void onBackPressed() {
        // Заблокируем кнопку "назад"
    }

    /**
     * Relaunches the package's launch activity with the task-clearing flags. The new instance runs
     * onCreate and reads the saved URL again.
     */
    protected void restartActivity() {
        // Перезапустим активность приложения
        Intent restartIntend = getBaseContext().getPackageManager().
                getLaunchIntentForPackage(getBaseContext().getPackageName());
        restartIntend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restartIntend);
    }

    /**
     * The dialog has only a positive button, which runs onOk. Dismissing it any other way cancels
     * it and restarts the activity.
     */
    protected void showDialog(final View msg, String title, DialogInterface.OnClickListener onOk) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title).setView(msg).
                setPositiveButton(R.string.btn_edit_url_ok, onOk).
                setOnCancelListener(dialog -> MainActivity.this.restartActivity()).create()
                .show();
    }

    protected void logError(String msg) {
        Log.e(TAG, msg);
    }

    boolean isValidURL(String urlStr) {
        try {
            URL url = new URL(urlStr);
            url.toURI();
            return true;
        } catch (Exception e) {
            logError("Некорректный URL " + urlStr);
            return false;
        }
    }

    protected void showInputURLDialog() {
        LinearLayout progressBarLayout = findViewById(R.id.progressBarLayout);
        progressBarLayout.setVisibility(View.INVISIBLE);

        // Прочитать сохранённый url
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String url = preferences.getString("url", "http://localhost:8080");
        EditText input = new EditText(this);
        // Prefilled with the current saved value, or the default when none was saved.
        input.setText(url);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Показать диалог ввода url
        showDialog(input, getString(R.string.txt_edit_url_title), (dialog, id) -> {
            // Запомнить новый url
            SharedPreferences.Editor editor = preferences.edit();
            // Stored without checking. Validity is tested by isValidURL only after the restart, in
            // onCreate, which reopens this dialog if the value is bad.
            editor.putString("url", input.getText().toString());
            editor.apply();
            // Показать прогресс бар и перезапустить активность
            progressBarLayout.setVisibility(View.VISIBLE);
            restartActivity();
        });
    }
}
