/*
 * Redeems a code through the server and offers a dialog that collects the code and lets the user
 * retry until success or cancel. redeem checks the code, calls the redeem API and turns its reply
 * into a status code plus JSON. showRedeemDialog uses that result to either close the dialog and
 * pass the success on, or show the error inline.
 */
package com.seldalia.play68appsdk.server;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.play68appsdk.classes.InputDialog;
import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.server.api.RedeemCodeApi;
import com.seldalia.play68appsdk.utils.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCodeHandler {

    /**
     * Redeem a code for a given user.
     */
    public static void redeem(Activity activity, String uid, String code,
                              final CommonCompleteListener listener) {
        // A null or empty code fails with 68004 and no request is sent.
        if (TextUtils.isEmpty(code)) {
            String message = "Redeem code is required";
            listener.onComplete(68004, JsonHelper.pairJson("message", message));
            return;
        }

        RedeemCodeApi.redeemCode(activity, uid, code, (success, data) -> {
            // A missing errorCode counts as 68001, so a redemption succeeds only when the call
            // succeeds and the reply carries errorCode 0.
            int errorCode = data.optInt("errorCode", 68001);
            if (success && errorCode == 0) {
                JSONObject successData = new JSONObject();
                try {
                    JSONObject codeData = data.optJSONObject("data");
                    // Rewards sit under data.data. When they are absent, put with null leaves no
                    // "data" key in the result.
                    JSONArray rewards = codeData != null ? codeData.optJSONArray("data") : null;
                    successData.put("message", "success");
                    successData.put("uid", uid);
                    successData.put("data", rewards);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onComplete(0, successData);
            } else {
                listener.onComplete(errorCode, JsonHelper.pairJson("message",
                        data.optString("errorMessage", "Failed to connect to server.")));
            }
        });
    }

    public static void showRedeemDialog(Activity activity, String uid, final CommonCompleteListener listener) {
        InputDialog dialog = new InputDialog(activity);
        dialog.setTitleText("Redeem Code");
        dialog.setHintText("Enter the code here...");
        dialog.setMessageText("");
        dialog.setYesButton("Redeem", input -> {
            // Input is trimmed before the empty check, so an entry of only whitespace shows an
            // inline error and sends nothing.
            input = input.trim();
            if (TextUtils.isEmpty(input)) {
                dialog.showError("Please enter the code above.");
                return;
            }
            redeem(activity, uid, input, (code, data) -> {
                // On failure the dialog stays open with the error message so the user can correct
                // the code and resubmit. The listener hears only success or cancel.
                if (code == 0) {
                    listener.onComplete(code, data);
                    dialog.dismiss();
                } else {
                    String message = "Unknown error occurred.";
                    if (data != null) message = data.optString("message", message);
                    dialog.showError(message);
                }
            });
        });
        dialog.setNoButton("Cancel", input -> {
            dialog.dismiss();
            listener.onComplete(68005, JsonHelper.pairJson("message", "User cancel dialog."));
        });
        dialog.show();
    }
}
