/*
 * Shows a bundled PDF: the caller passes an asset file name under the "file" argument, and
 * onCreateView loads that asset into the PDFView of the ly_pdf layout with swipe paging enabled.
 */
package com.welvara.multimediaplatform.v2.guzzi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.joanzapata.pdfview.PDFView;
import com.welvara.multimediaplatform.R;

public class AppGuideFragment extends Fragment {

    private View rootView;

    public AppGuideFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.ly_pdf, container, false);

        // The arguments must be set before the fragment is shown; MainActivity puts the file name
        // there when it builds this fragment.
        String fileName = getArguments().getString("file");


        PDFView pdfV = (PDFView)rootView.findViewById(R.id.pdfview);

        // The name is resolved as an asset path, so it must match a file shipped in the app's
        // assets.
        pdfV.fromAsset(fileName)
                .enableSwipe(true)
                .load();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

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
