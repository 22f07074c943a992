/*
 * Receives media shared from other apps: a single image or video sent with ACTION_SEND is resolved
 * to a file path and forwarded to MainActivity, which opens the editor with it. Intents with no
 * action, multiple items and other types are ignored, plain text finishes at once, and once
 * UIUtils.enabled is false this activity finishes on its next resume.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.UriUtils;

import timber.log.Timber;

public class MediaReceiverActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();

		if(!UIUtils.enabled)
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String action = intent.getAction();

		if(action == null) return;

		if(Intent.ACTION_SEND.equals(action))
		{
			handleSendIntent(intent);
		}
		else if(Intent.ACTION_SEND_MULTIPLE.equals(action))
		{
		}
	}

	private void handleSendIntent(final Intent intent)
	{
		final String type = intent.getType();

		if(type == null) return;

		// Substring checks let any image or video subtype through.
		if(type.contains("image/") || type.contains("video/"))
		{
			Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

			if(imageUri != null)
			{
				try
				{
					final Intent mainActivityIntent = new Intent(this, MainActivity.class);
					mainActivityIntent.putExtra("uri.media.path", UriUtils.getPath(MediaReceiverActivity.this, imageUri));
					mainActivityIntent.putExtra("action.type", Intent.ACTION_SEND);
					// Frame index 0 starts the editor on the first frame; is.video is true for any
					// video type.
					mainActivityIntent.putExtra("frame.index", 0);
					mainActivityIntent.putExtra("is.video", type.contains("video/"));
					mainActivityIntent.putExtras(intent);
					startActivity(mainActivityIntent);
				}
				catch(Exception e)
				{
					Timber.e(e, "");
				}
			}
		}
		else if(type.contains("text/plain"))
		{
			finish();
		}
	}
}
