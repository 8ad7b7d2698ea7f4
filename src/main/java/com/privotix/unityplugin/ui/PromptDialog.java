/*
 * Setters store the text, type, listener and animation flag, and return the dialog so calls can be
 * chained. onCreate runs when the dialog is first shown and copies these values into the inflated
 * layout, so setter calls made after that do not change the views. The dialog can't be cancelled
 * by back or by an outside touch, so the user leaves it through its one button.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.privotix.unityplugin.R;

/**
 * A modal prompt with a text and one button. The dialog type picks the button's colour:
 * 0 info, 1 help, 2 wrong, 3 success, 4 warning.
 */
public class PromptDialog extends Dialog {
    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private static final int[] TYPE_COLORS = {
            0xFF2E9BFF, 0xFF8A5CD6, 0xFFE0443A, 0xFF39B54A, 0xFFE0A020
    };

    private int mDialogType = 0;
    private boolean mAnimationEnable = false;
    private CharSequence mContentText = "";
    private CharSequence mPositiveText = "";
    private OnPositiveListener mPositiveListener = null;

    public PromptDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView is called in onCreate, so
        // the request is made in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
    }

    public PromptDialog setDialogType(int type) {
        // Out-of-range types fall back to 0, so setDialogType(7) gives the info colour.
        mDialogType = (type >= 0 && type < TYPE_COLORS.length) ? type : 0;
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public PromptDialog setContentText(int resId) {
        return setContentText(getContext().getString(resId));
    }

    public PromptDialog setContentText(String text) {
        mContentText = (text == null) ? "" : text;
        return this;
    }

    /**
     * With a listener set, a click does not dismiss the dialog, so the listener must do that
     * itself. A null listener makes the button simply dismiss.
     */
    public PromptDialog setPositiveListener(int textResId, OnPositiveListener listener) {
        mPositiveText = getContext().getString(textResId);
        mPositiveListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_promptdialog);

        ((TextView) findViewById(R.id.tvContent)).setText(mContentText);
        Button positive = (Button) findViewById(R.id.btnPositive);
        positive.setText(mPositiveText);
        positive.setBackgroundColor(TYPE_COLORS[mDialogType]);
        positive.setTextColor(Color.BLACK);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(PromptDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAnimationEnable) {
            // The fade runs on the parent view of the content text. It replays on every show,
            // because onStart runs each time the dialog is shown.
            View content = (View) findViewById(R.id.tvContent).getParent();
            content.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }
}
