/*
 * Creates confirm dialogs on an activity's UI thread and keeps each shown one in a shared list
 * held by a process-wide singleton, so all of them can be hidden, shown again or dismissed
 * together. A dialog leaves the list when one of its closing buttons runs or when dismissAll
 * clears the list; hiding keeps it listed. The show methods check the activity twice, once before
 * posting and once inside the UI-thread runnable.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.ConfirmDialog;
import com.seldalia.play68appsdk.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Dialogs currently shown through this manager; an entry is added only after show() runs on
     * the UI thread. Hidden dialogs stay here.
     */
    private final List<ConfirmDialog> dialogs = new ArrayList<>();

    /**
     * Lazily created with double-checked locking; volatile means another thread never sees a
     * partly built instance.
     */
    private static volatile DialogManager instance;
    public static DialogManager getInstance() {
        if (instance==null) {
            synchronized (DialogManager.class) {
                if (instance==null) {
                    instance = new DialogManager();
                }
            }
        }
        return instance;
    }

    /**
     * Dismisses every listed dialog on the calling thread and empties the list, so a later showAll
     * does nothing.
     */
    public void dismissAll() {
        if (dialogs.size()==0) {
            return;
        }
        for (Dialog item : dialogs) {
            if (item!=null) {
                item.dismiss();
            }
        }
        dialogs.clear();
    }

    /**
     * Hides without dismissing and keeps the list, so showAll can bring the same dialogs back.
     */
    public void hideAll() {
        if (dialogs.size()==0) {
            return;
        }
        for (Dialog item : dialogs) {
            if (item!=null) {
                item.hide();
            }
        }
    }

    public void showAll() {
        if (dialogs.size()==0) {
            return;
        }
        // Posted to the main thread; dialogs whose activity is no longer live are skipped but stay
        // in the list.
        Util.getMainHandler().post(() -> {
            for (ConfirmDialog item : dialogs) {
                if (item!=null && Util.isLive(item.getActivity())) {
                    item.show();
                }
            }
        });
    }

    public void showAlertDialog(Activity activity, String title, String message) {
        if (!Util.isLive(activity)) {
            Util.log("alertDialog activity not living.");
            return;
        }
        // The activity is checked again before show() because it can finish between the outer
        // check and this runnable.
        activity.runOnUiThread(() -> {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setDialogTitle(title);
            dialog.setMessage(message);
            // OK removes the dialog from the list before dismissing it.
            dialog.setYesButton(activity.getString(R.string.pp_alert_dialog_ok), () -> {
                dialogs.remove(dialog);
                dialog.dismiss();
            });
            dialog.setNoButton("gone", null);
            if (Util.isLive(activity)) {
                dialog.show();
                dialogs.add(dialog);
            }
        });
    }

    public void showErrorDialog(Activity activity, String message) {
        // Null becomes empty so the format below never prints "null".
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        String provide = String.format(activity.getString(R.string.pp_provide_msg), activity.getString(R.string.support_email));
        // The text is the network-error string, a blank line, the support line built from the
        // email resource, a colon, then Util.codeLine(1) and the caller's message on separate
        // lines.
        message = String.format("%s\n\n%s:\n%s\n%s",
                activity.getString(R.string.pp_network_error), provide, Util.codeLine(1), message);
        showAlertDialog(activity, activity.getString(R.string.pp_error_tips_title), message);
    }

    public void showSimpleDialog(Activity activity, String title, String message, String yes, String no,
                                 boolean buttonsSwapped,
                                 ActionCallback yesCb,
                                 ActionCallback noCb) {
        if (!Util.isLive(activity)) {
            Util.log("simpleDialog activity not living.");
            return;
        }
        activity.runOnUiThread(() -> {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            if (buttonsSwapped) {
                dialog.setButtonsSwapped(true);
            }
            dialog.setDialogTitle(title);
            // Only messages containing an anchor tag are parsed as HTML; FROM_HTML_MODE_LEGACY is
            // passed from API 24 (N) on, the one-argument form before that.
            if (message.contains("<a href")) {
                dialog.setSpannedMessage(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                                : Html.fromHtml(message)
                );
            } else {
                dialog.setMessage(message);
            }
            // Each button runs its callback first, then dismisses and unlists the dialog, so a
            // callback can still use the dialog; a null callback just closes it.
            dialog.setYesButton(yes, () -> {
                if (yesCb!=null) {
                    yesCb.onAction();
                }
                dialog.dismiss();
                dialogs.remove(dialog);
            });
            dialog.setNoButton(no, () -> {
                if (noCb!=null) {
                    noCb.onAction();
                }
                dialog.dismiss();
                dialogs.remove(dialog);
            });
            if (Util.isLive(activity)) {
                dialog.show();
                dialogs.add(dialog);
            }
        });
    }

    /**
     * Variant whose buttons close the dialog only when the matching close flag is true; with false
     * the callback runs and the dialog stays shown and listed.
     */
    public void showSimpleDialog(Activity activity, String title, String message, String label1, String label2,
                                 ActionCallback yesCb,
                                 boolean closeIfYes,
                                 ActionCallback noCb,
                                 boolean closeIfNo) {
        if (!Util.isLive(activity)) {
            Util.log("simpleDialog activity not living.");
            return;
        }
        activity.runOnUiThread(() -> {
            ConfirmDialog dialog = new ConfirmDialog(activity, 0.6f);
            dialog.setDialogTitle(title);
            if (message.contains("<a href")) {
                dialog.setSpannedMessage(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                                : Html.fromHtml(message)
                );
            } else {
                dialog.setMessage(message);
            }

            dialog.setYesButton(label1, () -> {
                if (yesCb!=null) {
                    yesCb.onAction();
                }
                if (closeIfYes) {
                    dialog.dismiss();
                    dialogs.remove(dialog);
                }
            });
            dialog.setNoButton(label2, () -> {
                if (noCb!=null) {
                    noCb.onAction();
                }
                if (closeIfNo) {
                    dialog.dismiss();
                    dialogs.remove(dialog);
                }
            });
            if (Util.isLive(activity)) {
                dialog.show();
                dialogs.add(dialog);
            }
        });
    }

}
