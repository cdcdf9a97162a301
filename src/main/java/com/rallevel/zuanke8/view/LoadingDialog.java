/*
 * A modal spinner: a bare ProgressBar in the LoadingDialog style. Outside touches do not close it,
 * but by default the back key still cancels it.
 */
package com.rallevel.zuanke8.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.rallevel.zuanke8.R;

/**
 * A spinner shown while a request runs; the screens show and dismiss it around their requests.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        setContentView(new ProgressBar(getContext()));
        setCanceledOnTouchOutside(false);
    }
}
