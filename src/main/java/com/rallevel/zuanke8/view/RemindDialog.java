/*
 * The Builder collects a title, message, button texts with their listeners and a content view,
 * then builds one of two dialog shapes. createDefault inflates dialog_remind and fills or hides
 * each part. create puts only the content view into a window that the caller sizes and places.
 * Both only build the dialog, so the caller must show it. A view can have only one parent, so the
 * same content view must not go into two dialogs.
 */
package com.rallevel.zuanke8.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallevel.zuanke8.R;

/**
 * The app's dialog: a centred confirm dialog (createDefault) or a sheet holding the caller's view
 * (create). Button listeners get the dialog itself and dismiss it themselves.
 */
public class RemindDialog extends Dialog {

    public RemindDialog(Context context) {
        super(context, R.style.RemindDialog);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * A centred dialog, 85% of the screen wide: title, message, the content view and the two
         * buttons, each part hidden when it was not set.
         */
        public RemindDialog createDefault() {
            final RemindDialog dialog = new RemindDialog(context);
            View layout = View.inflate(dialog.getContext(), R.layout.dialog_remind, null);
            show(layout.findViewById(R.id.d_r_title), title);
            show(layout.findViewById(R.id.d_r_message), message);
            FrameLayout content = layout.findViewById(R.id.d_r_content);
            // Without a content view the empty frame is hidden so it takes up no space.
            if (contentView != null) {
                content.addView(contentView);
            } else {
                content.setVisibility(View.GONE);
            }
            // A null text hides its button; a text with a null listener shows a button that does
            // nothing, not even dismiss.
            bind(dialog, layout.findViewById(R.id.d_r_positive), positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, layout.findViewById(R.id.d_r_negative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // With neither button set, the whole button row goes, leaving no empty bar.
            if (positiveText == null && negativeText == null) {
                layout.findViewById(R.id.d_r_buttons).setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            // For example, a 1080 px wide screen gives 918 px; the height follows the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        /**
         * A sheet of the given window width showing the content view, placed by gravity and
         * animated with windowAnimationStyle (e.g. R.style.AnimBottom at Gravity.BOTTOM).
         */
        public RemindDialog create(int width, int windowAnimationStyle, int gravity) {
            RemindDialog dialog = new RemindDialog(context);
            // create uses only contentView and the passed window settings; the title, message and
            // buttons set on the builder are ignored.
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            // width is in pixels or a LayoutParams constant such as MATCH_PARENT.
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(windowAnimationStyle);
            window.setGravity(gravity);
            return dialog;
        }

        private static void show(TextView view, String text) {
            // Only null hides the view; an empty string keeps it showing with no text.
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }

        private static void bind(final RemindDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, as
                        // a standard dialog listener would.
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
