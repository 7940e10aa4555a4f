/*
 * Lets tests compare a whole post as one string such as the URL followed by " Name=none", read
 * through posted.
 */
package com.alrelia.rwb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads no page and forgets a POST: this one keeps the last URL and body posted. */
@Implements(android.webkit.WebView.class)
public class PostRecordingWebView extends ShadowWebView {
	String posted;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		// Only the latest post is kept. The body bytes are decoded with the platform's default
		// charset.
		posted = url + " " + new String(postData);
	}
}
