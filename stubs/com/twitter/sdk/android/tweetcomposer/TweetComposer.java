// Stand-in for the Twitter Kit (not served by any registry): only the members this app calls.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    /**
     * Builds a share intent for the Twitter app when it is installed; otherwise a browser intent
     * for the tweet web page (which cannot carry the image).
     */
    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            StringBuilder body = new StringBuilder(text == null ? "" : text);
            if (url != null) {
                if (body.length() > 0) body.append(' ');
                body.append(url);
            }
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setPackage(TWITTER_PACKAGE)
                    .putExtra(Intent.EXTRA_TEXT, body.toString());
            if (image != null) {
                send.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
            } else {
                send.setType("text/plain");
            }
            if (!context.getPackageManager().queryIntentActivities(send, 0).isEmpty()) {
                return send;
            }
            Uri.Builder web = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text == null ? "" : text);
            if (url != null) web.appendQueryParameter("url", url.toString());
            return new Intent(Intent.ACTION_VIEW, web.build());
        }
    }
}
