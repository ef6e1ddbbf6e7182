/*
 * Shows an alert dialog built from a Messenger.Message, using its own inflated layout in place of
 * the platform one. onCreate looks up every part of the layout into protected fields, then runs
 * setupTitle, setupContent and setupButtons in that order, and only then installs the view.
 * Subclasses override these setup steps and rely on the fields already being set. Content is
 * chosen in priority order: a custom view, then a list of option buttons, then plain message text.
 * Every button and option click runs its listener, if one exists, and then dismisses the dialog.
 */
package com.evvalin.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.App;
import com.galvidex.android.R;

/*
 * AlertDialog with personal design
 */
public class MyAlertDialog extends AlertDialog {
    /**
     * Views from R.layout.alert_dialog. They stay null until onCreate runs, so the setup methods
     * cannot run earlier.
     */
    protected TextView titleView;
    protected View titleDelimeter;
    protected ViewGroup contentContainer;
    protected TextView messageView;
    protected View buttonsDelimeter;
    protected LinearLayout buttonsContainer;
    protected Button positiveButton;
    protected View delimeter1;
    protected Button neutralButton;
    protected View delimeter2;
    protected Button negativeButton;

    /**
     * Source of the title, text, options, cancel behaviour and listeners. It is read in the
     * constructor, again during onCreate, and again on each click.
     */
    protected Messenger.Message message;
    /**
     * Optional view shown in place of the message. When it is non-null it takes precedence over
     * both listOptions and the message text.
     */
    private View customView;

    public MyAlertDialog(Context context, Messenger.Message message) {
        this(context, message, null);
    }

    public MyAlertDialog(Context context, Messenger.Message message, View customView) {
        super(context);
        this.message = message;
        // One flag controls both the back key and touches outside the dialog, so a non-cancellable
        // message is not closed by either of them.
        setCancelable(message.cancellable);
        setCanceledOnTouchOutside(message.cancellable);
        // A null cancel listener is simply not installed.
        if (message.onCancelListener != null) {
            setOnCancelListener(message.onCancelListener);
        }
        this.customView = customView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent because setContentView below attaches it. This root replaces
        // the content AlertDialog would otherwise build.
        final ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
        titleView = (TextView) root.findViewById(R.id.titleView);
        titleDelimeter = root.findViewById(R.id.titleDelimeter);
        contentContainer = (ViewGroup) root.findViewById(R.id.contentContainer);
        messageView = (TextView) root.findViewById(R.id.messageView);
        buttonsDelimeter = root.findViewById(R.id.buttonsDelimeter);
        buttonsContainer = (LinearLayout) root.findViewById(R.id.buttonsContainer);
        positiveButton = (Button) root.findViewById(R.id.positiveButton);
        delimeter1 = root.findViewById(R.id.delimeter1);
        neutralButton = (Button) root.findViewById(R.id.neutralButton);
        delimeter2 = root.findViewById(R.id.delimeter2);
        negativeButton = (Button) root.findViewById(R.id.negativeButton);

        // The order matters to subclasses: MyProgressDialog moves messageView in setupContent
        // after the base class has set its text and visibility.
        setupTitle();
        setupContent();
        setupButtons();

        setContentView(root);
    }

    protected void setupTitle() {
        // For a null or empty title, the title and its separator are both hidden, so no empty band
        // with a line is left behind.
        if (TextUtils.isEmpty(message.title)) {
            titleView.setVisibility(View.GONE);
            titleDelimeter.setVisibility(View.GONE);
        } else {
            titleView.setText(message.title);
        }
    }

    /**
     * Shared by every list-option button. The Option is recovered from the view tag set in
     * createButton, so one listener serves all rows. The option's listener gets 0 as its which
     * argument, not a button constant or the row position, and then the dialog closes.
     */
    private View.OnClickListener onOptionItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Messenger.Option o = (Messenger.Option) view.getTag();
            if (o.listener != null)
                o.listener.onClick(MyAlertDialog.this, 0);
            dismiss();
        }
    };

    /**
     * Builds one left-aligned, vertically centred row for a list option. The row is tagged with
     * the option so the shared click listener knows which one was chosen.
     */
    private Button createButton(Messenger.Option option) {
        Button b = new Button(getContext());
        b.setText(option.title);
        b.setBackgroundResource(R.drawable.list_selector);
        b.setTextAppearance(getContext(), R.style.DialogText);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The text colour is set after setTextAppearance, so white overrides any colour the
        // DialogText style applies.
        b.setTextColor(App.getInstance().getResources().getColor(R.color.white));
        b.setTag(option);
        b.setOnClickListener(onOptionItemClickListener);
        return b;
    }

    protected void setupContent() {
        if (customView != null) {
            messageView.setVisibility(View.GONE);
            // The custom view fills the content area, and the message text is hidden even if the
            // message has text.
            contentContainer.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (message.listOptions != null) {
            messageView.setVisibility(View.GONE);
            LinearLayout optionsContainer = new LinearLayout(getContext());
            optionsContainer.setOrientation(LinearLayout.VERTICAL);
            for (Messenger.Option option : message.listOptions) {
                // Each option row is 48 dp high, converted to pixels for the current density. An
                // empty list yields an empty container and still hides the message text.
                optionsContainer.addView(createButton(option), ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48));
            }
            contentContainer.addView(optionsContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (TextUtils.isEmpty(message.message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message.message);
        }
    }

    protected void setupButtons() {
        // noStandartButtons hides the whole button row, whatever the positive and negative options
        // hold.
        if (message.noStandartButtons) {
            buttonsContainer.setVisibility(View.GONE);
        } else {
            if (message.positiveOption == null && message.negativeOption == null) {
                // только кнопка OK
                negativeButton.setVisibility(View.GONE);
                delimeter1.setVisibility(View.GONE);
                neutralButton.setVisibility(View.GONE);
                delimeter2.setVisibility(View.GONE);

                // The weight sum equals the number of visible buttons: 1 here, and 1 or 2 in the
                // branch below.
                buttonsContainer.setWeightSum(1.0f);
                positiveButton.setText(App.getInstance().getString(
                        R.string.ok));
                // The default OK button only dismisses the dialog; no listener is called.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                // Positive и/или Negative
                neutralButton.setVisibility(View.GONE);
                // Both separators start hidden. delimeter1 is shown again below, but only when
                // both buttons are present.
                delimeter1.setVisibility(View.GONE);
                delimeter2.setVisibility(View.GONE);

                if (message.positiveOption != null) {
                    positiveButton.setText(message.positiveOption.title);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The positive listener receives DialogInterface.BUTTON_POSITIVE. The
                            // dialog is dismissed whether or not a listener exists.
                            if (message.positiveOption.listener != null) {
                                message.positiveOption.listener
                                        .onClick(MyAlertDialog.this,
                                                DialogInterface.BUTTON_POSITIVE);
                            }
                            dismiss();
                        }
                    });
                } else {
                    // A missing positive option hides that button, leaving the negative one alone
                    // in the row.
                    positiveButton.setVisibility(View.GONE);
                }

                if (message.negativeOption != null) {
                    negativeButton.setText(message.negativeOption.title);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (message.negativeOption.listener != null) {
                                message.negativeOption.listener
                                        .onClick(MyAlertDialog.this,
                                                DialogInterface.BUTTON_NEGATIVE);
                            }
                            dismiss();
                        }
                    });
                } else {
                    negativeButton.setVisibility(View.GONE);
                }

                // Example: with both positive and negative set, the weight sum is 2 and the
                // separator is visible. With only one of them set, the weight sum is 1 and there
                // is no separator.
                if (message.positiveOption != null && message.negativeOption != null) {
                    buttonsContainer.setWeightSum(2.0f);
                    delimeter1.setVisibility(View.VISIBLE);
                } else {
                    buttonsContainer.setWeightSum(1.0f);
                }
            }
        }
    }


}
