/*
 * Builds a two-button confirmation dialog. Callers store the title, message, button labels and
 * listeners through the setters. Then onCreate, which runs when the dialog is first created or
 * shown, inflates the layout, binds the views, copies the stored values into them and attaches
 * click handlers. The views are filled only in onCreate, so setters called after that do not
 * change what is displayed. The buttonsSwapped flag is read both when labels are applied and on
 * every click, so each button runs the listener that matches the label it shows.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldalia.play68appsdk.R;

public class ConfirmDialog extends Dialog {

    private String messageText;
    private Spanned messageSpanned;
    private String yesText;
    private String noText;
    private String titleText;
    private YesListener yesListener;
    private NoListener noListener;
    private final Activity ownerActivity;
    private TextView titleView;
    private TextView messageView;
    private Button yesButton;
    private Button noButton;
    /**
     * When true, the R.id.yes view shows the no label and colour and triggers noListener, and the
     * R.id.no view does the reverse.
     */
    private boolean buttonsSwapped = false;


    public ConfirmDialog(Activity activity) {
        super(activity, R.style.SelfDialogShade);
        ownerActivity = activity;
    }


    /**
     * The click handlers only call the stored listener and do nothing if it is null. They never
     * dismiss, and cancel is disabled in onCreate, so a listener has to close the dialog.
     */
    private void bindClicks() {
        yesButton.setOnClickListener(v -> {
            if (buttonsSwapped) {
                if (noListener != null) {
                    noListener.onClick();
                }
            } else {
                if (yesListener != null) {
                    yesListener.onClick();
                }
            }
        });

        noButton.setOnClickListener(v -> {
            if (buttonsSwapped) {
                if (yesListener != null) {
                    yesListener.onClick();
                }
            } else {
                if (noListener != null) {
                    noListener.onClick();
                }
            }
        });
    }


    private void bindViews() {
        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
    }


    /**
     * A null text keeps the label set earlier, or the layout's own label. The listener is replaced
     * even when null, which makes the button do nothing. The text "gone" hides the button instead
     * of labelling it.
     */
    public void setNoButton(String text, NoListener listener) {
        if (text != null) {
            noText = text;
        }
        noListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews needs this layout set first, and applyContent and bindClicks need the views
        // bindViews found, so these calls must stay in this order.
        setContentView(R.layout.dialog_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        bindViews();
        applyContent();
        bindClicks();
    }


    public void setYesButton(String text, YesListener listener) {
        if (text != null) {
            yesText = text;
        }
        yesListener = listener;
    }


    public Activity getActivity() {
        return ownerActivity;
    }


    private void applyContent() {

        if (titleText != null) {
            titleView.setText(titleText);
        }


        // A spanned message wins over plain text, and LinkMovementMethod makes the link spans in
        // it respond to taps.
        if (messageSpanned != null) {
            messageView.setText(messageSpanned);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (messageText != null) {
            messageView.setText(messageText);
        }


        if (yesText != null) {
            if (yesText.equals("gone")) {
                yesButton.setVisibility(View.GONE);
            } else {
                yesButton.setText(yesText);
            }
        }

        if (noText != null) {
            if (noText.equals("gone")) {
                noButton.setVisibility(View.GONE);
            } else {
                noButton.setText(noText);
            }
        }

        // Example: yes is "Delete", no is "Keep", and buttonsSwapped is true. The yes view now
        // reads "Keep" in the no view's text colour and, through bindClicks, runs noListener.
        if (buttonsSwapped) {

            ColorStateList yesColor = yesButton.getTextColors();
            yesButton.setTextColor(noButton.getTextColors());
            noButton.setTextColor(yesColor);

            CharSequence yesLabel = yesButton.getText();

            yesButton.setText(noButton.getText());
            noButton.setText(yesLabel);
        }
    }


    public void setMessage(String text) {
        messageText = text;
    }


    public void setSpannedMessage(Spanned emphasizedText) {
        messageSpanned = emphasizedText;
    }


    public void setButtonsSwapped(boolean swapped) {
        buttonsSwapped = swapped;
    }


    public ConfirmDialog(Activity activity, float dimAmount) {
        // A positive dimAmount picks the shaded style and sets that dim on the window. Zero or
        // less picks the plain style and leaves its dim untouched.
        super(activity, dimAmount > 0f ? R.style.SelfDialogShade : R.style.SelfDialog);

        if (dimAmount > 0f) {
            getWindow().setDimAmount(dimAmount);
        }

        ownerActivity = activity;
    }


    public void setDialogTitle(String text) {
        titleText = text;
    }


    public interface YesListener {
        void onClick();
    }

    public interface NoListener {
        void onClick();
    }

}
