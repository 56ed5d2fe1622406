/*
 * Shows a web page in a WebView, using the URL from the launching intent's data; with no intent or
 * no data the view stays empty.
 */
package com.dalravel.upnpctrl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlView extends Activity {
    WebView browser;

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.html_view);

	browser = (WebView) findViewById(R.id.webkit);
	
	Intent intent = getIntent();
	Uri intent_data = (intent == null) ? null : intent.getData();
	if (intent_data != null)  {
	    browser.loadUrl(intent_data.toString());
	}

    }
}
