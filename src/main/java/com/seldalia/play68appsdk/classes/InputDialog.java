/*
 * A non-cancellable dialog that asks for one line of text. The setters only store the title, hint,
 * message, button texts and listeners. onCreate, run when the dialog is first created, applies
 * them to dialog_layout and inserts an EditText before the message view. The setters must
 * therefore be called before show, because later calls only change the fields. showError may be
 * called at any time to replace the message.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.utils.Util;

/**
 * ConfirmDialog's layout with a text field above the message; each button's listener gets the
 * text typed. Like ConfirmDialog it cannot be cancelled, and the listeners must dismiss it.
 */
public class InputDialog extends Dialog {
    private String titleText;
    private String hintText;
    private String messageText;
    private String yesText;
    private String noText;
    /**
     * bindButton captures the listeners during onCreate, so replacing them after the dialog is
     * created has no effect.
     */
    private InputListener yesListener;
    private InputListener noListener;
    private TextView messageView;
    /**
     * Created in onCreate and null before then.
     */
    private EditText inputView;

    public InputDialog(Activity activity) {
        super(activity, R.style.SelfDialogShade);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        ((TextView) findViewById(R.id.title)).setText(titleText);
        messageView = findViewById(R.id.message);
        messageView.setText(messageText);
        inputView = new EditText(getContext());
        inputView.setSingleLine(true);
        inputView.setHint(hintText);
        ViewGroup parent = (ViewGroup) messageView.getParent();
        // Inserting at the message's index in its parent places the field just before the message
        // and shifts the message down one position.
        parent.addView(inputView, parent.indexOfChild(messageView));

        bindButton(findViewById(R.id.yes), yesText, yesListener);
        bindButton(findViewById(R.id.no), noText, noListener);
    }

    private void bindButton(Button button, String text, InputListener listener) {
        // A null text keeps the layout's own button label.
        if (text != null) {
            button.setText(text);
        }
        // The click handler is set even without a listener; such a button then does nothing, and
        // the dialog stays open.
        button.setOnClickListener(v -> {
            if (listener != null) {
                // The text is read when the button is clicked, so the listener gets whatever is
                // typed at that moment.
                listener.onInput(inputView.getText().toString());
            }
        });
    }

    public void setTitleText(String text) {
        titleText = text;
    }

    public void setHintText(String text) {
        hintText = text;
    }

    public void setMessageText(String text) {
        messageText = text;
    }

    public void setYesButton(String text, InputListener listener) {
        yesText = text;
        yesListener = listener;
    }

    public void setNoButton(String text, InputListener listener) {
        noText = text;
        noListener = listener;
    }

    /**
     * Shows the error in red in place of the message, on the UI thread: callers reach it from
     * network callbacks.
     */
    public void showError(String error) {
        // Also stored so that, if the view does not exist yet when the posted task runs, onCreate
        // later shows this text, though without the red color.
        messageText = error;
        Util.getMainHandler().post(() -> {
            if (messageView != null) {
                messageView.setText(error);
                messageView.setTextColor(Color.RED);
            }
        });
    }

    public interface InputListener {
        void onInput(String input);
    }
}
