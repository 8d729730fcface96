/*
 * A single WebView shows a fixed cabinet page, and the bottom-bar buttons drive its history. A
 * chrome client mirrors page load progress onto the progress bar and sends web file inputs to the
 * system picker. The pending callback is kept in uploadMessage until onActivityResult hands it the
 * chosen URIs. WebView history survives activity recreation through saveState and restoreState.
 * The back key walks that history first and shows an exit confirmation only when none is left.
 */
package ru.pelranex.drugrehab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    //Объявление глобальных переменных
    WebView webView;
    /**
     * Start page, loaded on a fresh start and again whenever the home button is pressed.
     */
    String url = "https://portal.example/ords/r/rehab/cabinet";
    ImageButton homeButton, forwardButton, backButton, refreshButton;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Инициализация прогресс бара и кнопок
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        homeButton = findViewById(R.id.homeButton);
        forwardButton = findViewById(R.id.forwardButton);
        backButton = findViewById(R.id.backButton);
        refreshButton = findViewById(R.id.refreshButton);

        //Установка собственного webView client
        webView.setWebViewClient(new myWebClient(this));

        //Отображение полосы загрузки
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100, so the bar hides only at full load; a later value
                // such as 40 from a new navigation makes it visible again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            //покажем выбор файлов
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // A chooser still pending gets null first, so the page's earlier request is
                // answered before its callback is replaced.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                // The intent is built by WebView from the input element's parameters, such as its
                // accepted types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells WebView this callback will not be invoked, so the
                    // stored reference is dropped to keep onActivityResult from using it.
                    uploadMessage = null;
                    Toast.makeText(getApplicationContext(), "Ошибка открытия файлового менеджера", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        //Включаем JavaScript, разрешаем работать с файлами, кэширование
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The start page is loaded on a fresh start; a recreated activity restores the saved pages
        // and loads the start page only when there is no saved state to restore.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) webView.loadUrl(url);

        //Подготовка к работе с кнопками на  нижней панели навигции

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the guard, pressing forward at the newest page would still call
                // goForward; with it, the click simply does nothing.
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard at the oldest page, so the button never leaves the WebView.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl(url);
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the history that onCreate reads back through restoreState after recreation.
        webView.saveState(outState);
    }

    /**
     * Callback waiting for a picker result; it is non-null only between onShowFileChooser and the
     * matching result.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;

    private final static int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for any other request code pass through untouched.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            // parseResult turns the result code and intent into URIs; a cancelled pick yields
            // null, which tells the page that no file was chosen.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Cleared so that the next chooser starts without a stale callback.
            uploadMessage = null;
        }
    }

    //Обработчик кнопки назад

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // showDialog passes this id to onCreateDialog, which builds the exit dialog.
            showDialog(DIALOG_EXIT);
        }

    }

    //Диалог выхода из приложения

    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button closes the activity; any other button leaves it running
            // while the dialog is dismissed.
            switch (which) {
                case Dialog.BUTTON_POSITIVE:

                    finish();
                    break;

                case Dialog.BUTTON_NEGATIVE:

                    break;

            }
        }
    };

    private static final int DIALOG_EXIT = 2;


    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the exit id is built here; every other id is left to the superclass.
        if (id == DIALOG_EXIT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(R.string.title);
            adb.setMessage(R.string.message);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setPositiveButton(R.string.yes, myClickListener);
            adb.setNeutralButton(R.string.cancel, myClickListener);
            return adb.create();
        }
        return super.onCreateDialog(id);
    }
}
