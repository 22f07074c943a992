package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyrotro.picplaypost.R;

/**
 * Shows the help page that ships with the app in a WebView.
 */
public class HelpActivity extends Activity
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

    this.webView.loadUrl("file:///android_asset/help.html");
	}
}
