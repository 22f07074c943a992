/*
 * Shows a screen whose only content is a WebView that loads a fixed remote attribution page, with
 * the action bar's up navigation enabled.
 */
package com.cyrotro.picplaypost.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cyrotro.picplaypost.R;

public class AboutThisVersion extends PPPBaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_this_version);
		getActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webview);
		// The page is requested again each time onCreate runs, including after the activity is
		// recreated.
		webView.loadUrl("http://www.studio.example/attribution/Attribution_v2.html");
	}

	@Override
	public void onAdViewCreated(View adView, int adType) {
	}
}
