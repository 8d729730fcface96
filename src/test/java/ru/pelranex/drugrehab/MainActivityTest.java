/*
 * Robolectric tests of MainActivity that drive its WebView through ShadowWebView. They cover
 * settings and the start page, state kept across recreation, the progress bar, link routing
 * through myWebClient, the bottom buttons, the file chooser, and the back key with its exit
 * dialog. JUnit builds a fresh test instance per test method, so each test gets its own set-up
 * activity. Page history is faked with pushEntryToHistory, and the chrome client's callbacks are
 * called directly.
 */
package ru.pelranex.drugrehab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * A second page besides activity.url, used to give the fake history two entries and as a web
     * link that must stay in the view.
     */
    private static final String PAGE = "https://portal.example/ords/r/rehab/cabinet/page2";

    /** Plays the WebView engine's part, which Robolectric lacks: the chosen file's URI, null on cancel. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** What a page's file field hands to the chrome client. */
    private static final WebChromeClient.FileChooserParams FILE_FIELD = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    /**
     * setup() runs the activity through create, start and resume, so the WebView is configured and
     * has loaded its start page before any test runs.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.webView);
    private final ShadowWebView engine = shadowOf(webView);

    /**
     * myWebClient reads only getUrl; the other answers just describe an ordinary main-frame GET
     * tap.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startShowsThePortalWithItsSettings() {
        WebSettings settings = webView.getSettings();
        assertTrue(engine.getWebViewClient() instanceof myWebClient);
        assertNotNull(engine.getWebChromeClient());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        assertFalse(settings.supportZoom());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertEquals(activity.url, engine.getLastLoadedUrl());

        // Two history entries are pushed and the activity is recreated. Landing on PAGE with back
        // still available shows the WebView state is restored instead of the start page loading
        // again.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(rotated.get().webView).pushEntryToHistory(activity.url);
        shadowOf(rotated.get().webView).pushEntryToHistory(PAGE);
        WebView restored = rotated.recreate().get().webView;
        assertEquals(PAGE, restored.getUrl());
        assertTrue(restored.canGoBack());

        // A saved-state bundle with no WebView state in it must still fall back to loading
        // activity.url.
        MainActivity withoutWebState = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertEquals(activity.url, shadowOf(withoutWebState.webView).getLastLoadedUrl());
    }

    @Test
    public void progressBarFillsAndHidesAtTheEnd() {
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        WebChromeClient chrome = engine.getWebChromeClient();
        // 40 shows the bar at 40, 100 hides it, and a later 10 shows it again, so a new load after
        // a finished one shows progress.
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void webLinksStayOtherLinksGoToTheirApp() {
        // False means the WebView keeps the https page.
        assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(webView, link(PAGE)));

        // A tel: link is taken from the WebView and started as an ACTION_VIEW intent with the same
        // URI.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(webView, link("tel:+70000000000")));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+70000000000"), call.getData());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents no
        // activity resolves, which drives the toast branch.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(webView, link("mailto:a@portal.example")));
        assertEquals("Нет приложения для открытия ссылки", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomBarWalksHistoryGoesHomeAndReloads() {
        // With no history yet, the back and forward buttons leave the view on the start page.
        activity.backButton.performClick();
        activity.forwardButton.performClick();
        assertEquals(activity.url, webView.getUrl());

        // With two entries, back goes to activity.url and forward returns to PAGE.
        engine.pushEntryToHistory(activity.url);
        engine.pushEntryToHistory(PAGE);
        activity.backButton.performClick();
        assertEquals(activity.url, webView.getUrl());
        activity.forwardButton.performClick();
        assertEquals(PAGE, webView.getUrl());

        // Home loads the start page again but keeps the history.
        activity.homeButton.performClick();
        assertEquals(activity.url, engine.getLastLoadedUrl());
        assertFalse(engine.wasClearHistoryCalled());
        activity.refreshButton.performClick();
        assertEquals(1, engine.getReloadInvocations());
    }

    @Test
    public void fileFieldGetsTheChosenFileOrNull() {
        // The lists stand in for the page's value callbacks; each answer is appended.
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient chrome = engine.getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView, first::add, FILE_FIELD));
        // A second request while the first is still open answers the first with null at once,
        // leaving only the second waiting for the chooser.
        assertTrue(chrome.onShowFileChooser(webView, second::add, FILE_FIELD));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://files/report.pdf");
        // The result passes through the shadow parseResult, so the second callback gets a
        // one-element array holding the chosen URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, second.get(0)[0]);

        // The second callback is waiting again; cancelling answers it with null, so the list grows
        // to two entries.
        chrome.onShowFileChooser(webView, second::add, FILE_FIELD);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, second.size());
        assertNull(second.get(1));
    }

    @Test
    public void fileFieldWithoutFileManagerShowsToast() {
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        // False tells the WebView no chooser was shown. The callback is never called and
        // uploadMessage stays null, so no request is left pending.
        assertFalse(engine.getWebChromeClient().onShowFileChooser(webView, answers::add, FILE_FIELD));
        assertEquals("Ошибка открытия файлового менеджера", ShadowToast.getTextOfLatestToast());
        assertNull(activity.uploadMessage);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void backKeyWalksHistoryThenAsksToExit() {
        engine.pushEntryToHistory(activity.url);
        engine.pushEntryToHistory(PAGE);
        // While history allows it, back only steps back and no dialog appears.
        activity.onBackPressed();
        assertEquals(activity.url, webView.getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At the first history entry, back opens the exit dialog instead.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Выход", shadowOf(dialog).getTitle().toString());
        assertEquals("Закрыть приложение?", shadowOf(dialog).getMessage().toString());
        assertEquals(android.R.drawable.ic_dialog_info, shadowOf(dialog).getIconId());
        assertEquals("Отмена", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The main looper is idled to run the click handling posted by the dialog before checking
        // whether the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The next back press shows the same dialog instance again rather than a new one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Да", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // "Да" finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
