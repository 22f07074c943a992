/*
 * Shows the terms of service in a WebView with JavaScript enabled, loading one fixed remote page,
 * and turns on the action bar's up button.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyrotro.picplaypost.R;

public class TermsOfServiceActivity extends Activity
{

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);

    //add back button to action bar
    getActionBar().setDisplayHomeAsUpEnabled(true);
    this.webView = (WebView) this.findViewById(R.id.webView);
    this.webView.getSettings().setJavaScriptEnabled(true);

    this.webView.loadUrl("https://files.example/TOS/TOS_en.html");
	}
}
