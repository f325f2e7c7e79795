/*
 * Shows the legal notes as local HTML in a transparent WebView, choosing the Italian or English
 * asset from the R.string.lang resource rather than from the device locale. On destroy it walks
 * the view tree under R.id.Root, detaching each background drawable's callback and emptying every
 * ViewGroup, then requests a garbage collection.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvara.multimediaplatform.R;

import java.util.Locale;

public class LegalFragment extends Fragment {

    private View rootView;
    private Context mCtx;

    public LegalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ly_legal, container, false);


        mCtx = getActivity();


        WebView lwebView = null;
        lwebView = (WebView) rootView.findViewById(R.id.webView1);
        lwebView.setBackgroundColor(Color.TRANSPARENT);

        String deviceLanguage = Locale.getDefault().getLanguage();

        String nStrLang = getResources().getString(R.string.lang);
        // R.string.lang resolves from the resource set Android picked for the current
        // configuration; any value other than "it" loads en.html.
        if (nStrLang.equals("it"))
        {

            lwebView.loadUrl("file:///android_asset/legal/it.html");
        }
        else {

            lwebView.loadUrl("file:///android_asset/legal/en.html");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // rootView is null when onCreateView never ran, so the walk is skipped; otherwise the
        // ly_legal layout must contain a view with id Root.
        if (rootView != null) {
            unbindDrawables(rootView.findViewById(R.id.Root));
        }
        System.gc();
    }

    /**
     * Recurses into the children before removeAllViews detaches them, so every descendant's
     * background callback is cleared, not only the top view's.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
