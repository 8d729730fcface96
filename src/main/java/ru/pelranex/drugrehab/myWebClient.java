/*
 * Decides where a link tapped in the WebView opens: http and https pages stay in the view, and any
 * other scheme goes to the system as an ACTION_VIEW intent. A toast appears when no app can take
 * that intent.
 */
package ru.pelranex.drugrehab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class myWebClient extends WebViewClient {
    private final Context context;

    public myWebClient(Context context) {
        this.context = context;
    }

    //Ссылки http и https открываем в этом WebView, остальные (tel:, mailto: ...) передаём системе
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // A URI without a scheme gives null here; equalsIgnoreCase(null) is false, so such a link
        // goes to the intent branch.
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "Нет приложения для открытия ссылки", Toast.LENGTH_LONG).show();
        }
        // True stops the WebView from loading the link, whether or not an app opened it.
        return true;
    }
}
