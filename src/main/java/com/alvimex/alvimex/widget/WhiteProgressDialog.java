/*
 * A dialog with a spinner and a message on a white panel; hideMessage leaves the spinner alone.
 */
package com.alvimex.alvimex.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WhiteProgressDialog extends Dialog {

    private TextView messageTV;

    public WhiteProgressDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(padding, padding, padding, padding);
        panel.addView(new ProgressBar(context));

        messageTV = new TextView(context);
        messageTV.setText(message);
        messageTV.setTextColor(Color.BLACK);
        messageTV.setPadding(padding, 0, 0, 0);
        panel.addView(messageTV);
        setContentView(panel);
    }

    public void hideMessage() {
        messageTV.setVisibility(View.GONE);
    }
}
