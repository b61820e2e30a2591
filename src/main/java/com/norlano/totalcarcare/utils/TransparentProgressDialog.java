package com.norlano.totalcarcare.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Busy indicator shown while a request runs: a spinning ProgressBar on a transparent window,
 * without title, that the user cannot cancel. Callers close it with hide() or dismiss(); both
 * close the window.
 */
public class TransparentProgressDialog extends Dialog {

    Context context;

    public TransparentProgressDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }

    // The DAOs call hide() once the reply is in, often right after finishing their activity: a
    // hidden dialog would keep its window, so hide() closes it as dismiss() does.
    @Override
    public void hide() {
        dismiss();
    }

    // A reply can arrive after the activity is gone, when its window can no longer be removed.
    @Override
    public void dismiss() {
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        if (isShowing()) {
            super.dismiss();
        }
    }
}
