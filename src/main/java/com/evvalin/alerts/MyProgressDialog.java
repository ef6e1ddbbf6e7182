/*
 * Shows a non-cancellable dialog with a spinner beside its message and no buttons, reusing
 * MyAlertDialog's layout and setup sequence. The static show overloads resolve string resource ids
 * through the application, build a Message, create the dialog and show it at once. setupContent
 * and setupButtons each run the base step first, then rearrange or hide what it produced.
 */
package com.evvalin.alerts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.App;

/*
 * ProgressDialog with personal design
 */
public class MyProgressDialog extends MyAlertDialog {

    /**
     * Every overload ends in the CharSequence, CharSequence variant. Resource ids are resolved
     * with the application's resources, not the passed context.
     */
    public static MyProgressDialog show(Context context, int titleId,
                                        int messageId) {
        return show(context, App.getInstance().getString(titleId),
                App.getInstance().getString(messageId));
    }

    public static MyProgressDialog show(Context context, int titleId,
                                        CharSequence message) {
        return show(context, App.getInstance().getString(titleId), message);
    }

    public static MyProgressDialog show(Context context, CharSequence title,
                                        int messageId) {
        return show(context, title, App.getInstance().getString(messageId));
    }

    public static MyProgressDialog show(Context context, CharSequence title,
                                        CharSequence message) {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancellable, so back and outside touches leave it open. The caller keeps the
        // returned instance in order to dismiss it.
        builder.setCancelable(false);
        MyProgressDialog dialog = new MyProgressDialog(context, builder.create());
        dialog.show();
        return dialog;
    }

    /**
     * Private, so instances come only from show, which always supplies a non-cancellable message.
     */
    private MyProgressDialog(Context context, Messenger.Message message) {
        super(context, message);
    }

    @Override
    protected void setupContent() {
        // The base call first sets or hides the message text. The text view is then moved into a
        // horizontal row with the spinner.
        super.setupContent();
        LinearLayout indicatorAndMessage = new LinearLayout(getContext());
        indicatorAndMessage.setOrientation(LinearLayout.HORIZONTAL);
        indicatorAndMessage.setWeightSum(1.0f);
        int paddings = DIPConvertor.dptopx(8);
        indicatorAndMessage.setPadding(paddings, paddings, paddings, paddings);

        ProgressBar progressIndicator = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyle);
        indicatorAndMessage.addView(progressIndicator, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // messageView is detached from its place in the inflated layout before it is added to the
        // new row, because a view can have only one parent.
        contentContainer.removeView(messageView);
        messageView.setGravity(Gravity.CENTER_VERTICAL);

        // Zero width with weight 1 gives the message all the space left after the spinner. The 8
        // dp left margin matches the row padding.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        lp.leftMargin = paddings;
        indicatorAndMessage.addView(messageView, lp);

        contentContainer.addView(indicatorAndMessage, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void setupButtons() {
        // Whatever buttons the base class configured, the row and its separator are then hidden,
        // so the dialog shows no buttons.
        super.setupButtons();
        buttonsDelimeter.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
    }

}
