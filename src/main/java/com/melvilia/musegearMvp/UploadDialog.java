package com.melvilia.musegearMvp;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog of an upload: a text that names the step and a bar from 0 to 100.
 */
public class UploadDialog extends ProgressDialog {

    public UploadDialog(Context context) {
        super(context);
        setTitle(R.string.upload_data_title);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Max 100 matches the percents that the upload broadcasts, 0..100.
        setMax(100);
    }

    public void setPercentText(String strText) {
        setMessage(strText);
    }

    public void setPercent(int nPercent) {
        setProgress(nPercent);
    }
}
