package com.welvara.multimediaplatform;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * v1 legal notes, opened by Menu_Activity's Credits button: the legal page from the assets in the
 * app's language, as the v2 LegalFragment shows it. TCActivity finishes it through mCtx.
 */
public class Legal_note_Act extends Activity {

	public static Legal_note_Act mCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		setContentView(R.layout.v1_legal);

		WebView webView = (WebView) findViewById(R.id.v1_legal_web);
		// The app's resolved "lang" resource picks the page: "it" gets Italian, any other English.
		if (getResources().getString(R.string.lang).equals("it"))
			webView.loadUrl("file:///android_asset/legal/it.html");
		else
			webView.loadUrl("file:///android_asset/legal/en.html");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCtx == this) mCtx = null;
	}
}
