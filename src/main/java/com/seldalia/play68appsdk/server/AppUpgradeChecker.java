/*
 * Decides whether the running app needs an upgrade and reports the outcome through two listeners.
 * checkUpgrade asks the server for version data, falls back to a second lookup when that fails,
 * and sends both paths to handleVersion. handleVersion either shows a dialog whose buttons lead to
 * the positive or negative listener, or calls the negative listener at once with a status code.
 * Every outcome carries the result JSON from buildResultJson, which compares the model against the
 * installed AppInfo version.
 */
package com.seldalia.play68appsdk.server;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.lib.AppInfo;
import com.seldalia.play68appsdk.lib.DialogManager;
import com.seldalia.play68appsdk.server.api.AppVersionApi;
import com.seldalia.play68appsdk.server.orm.AppVersionModel;
import com.seldalia.play68appsdk.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpgradeChecker {

    /**
     * Checks for an available app upgrade.
     * <p>
     * When the user taps "Update" the given {@code positiveListener} receives
     * code {@code 0}.<br>
     * When the user taps "Later" (not offered for forced updates) the
     * {@code negativeListener} receives code {@code 68013}.
     *
     * @param activity         Context
     * @param positiveListener called when the user confirms the update
     * @param negativeListener called when the user dismisses the dialog,
     *                         or when no upgrade is needed.
     */
    public static void checkUpgrade(Activity activity,
                                    final CommonCompleteListener positiveListener,
                                    final CommonCompleteListener negativeListener) {
        // The primary lookup's payload is expected to hold the version fields under "data". If
        // that lookup fails, the fallback's result is used instead, and a non-zero completeId
        // gives a null model, which handleVersion reports as 68011.
        AppVersionApi.checkVersion(activity, (success, data) -> {
            if (success) {
                handleVersion(activity, new AppVersionModel(data.optJSONObject("data")),
                        positiveListener, negativeListener);
            } else {
                AppVersionApi.fetchVersion(activity,
                        (completeId, version) ->
                                handleVersion(activity,
                                        completeId == 0 ? new AppVersionModel(version) : null,
                                        positiveListener, negativeListener));
            }
        });
    }

    private static void showUpgradeDialog(Activity activity, final AppVersionModel model,
                                          final CommonCompleteListener positiveListener,
                                          final CommonCompleteListener negativeListener) {
        // Builds one line for the installed version and one for the offered version, each as name
        // plus code in parentheses. A blank offered name shows as "-", so the second line might
        // read "1.3 (13)" or "- (13)".
        String version = String.format("\n\n%s: %s (%s)\n%s: %s (%s)",
                activity.getString(R.string.pp_current_version),
                AppInfo.versionName, AppInfo.versionCode,
                activity.getString(R.string.pp_upgrade_version),
                TextUtils.isEmpty(model.getVersionName()) ? "-" : model.getVersionName(),
                model.getVersionCode());
        boolean force = model.isForced();
        String title = activity.getString(R.string.pp_new_version_title);
        String message = activity.getString(force ? R.string.pp_new_version_msg_force : R.string.pp_new_version_msg);
        if (!TextUtils.isEmpty(version)) {
            message += version.replace("%", "%%");
        }
        // The message resource is used as a format pattern, and its placeholder receives ":\n\n"
        // plus the app name. The version text appended above becomes part of that pattern too, so
        // its percent signs are doubled to stay literal.
        message = String.format(message, String.format(":\n\n%s", AppInfo.appName));
        String textYes = activity.getString(R.string.pp_version_button_update);
        // For a forced update the second button text is the literal "gone" rather than the
        // localized Later label.
        String textNo = force ? "gone" : activity.getString(R.string.pp_version_button_later);
        // Built once before the dialog opens, so both buttons report the same snapshot of upgrade
        // flags and versions.
        JSONObject resultJson = buildResultJson(model);
        DialogManager.ActionCallback yesActionCallback = () -> {
            positiveListener.onComplete(0, resultJson);
        };
        DialogManager.ActionCallback noActionCallback = () -> {
            negativeListener.onComplete(68013, resultJson);
        };

        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.showSimpleDialog(activity, title, message, textYes, textNo, yesActionCallback, false, noActionCallback, true);
    }

    private static void handleVersion(Activity activity, final AppVersionModel model,
                                      final CommonCompleteListener positiveListener,
                                      final CommonCompleteListener negativeListener) {
        // 68011 stays when the model is null or, with no upgrade needed, not valid. 68012 is used
        // when a valid model needs no upgrade. For example, with installed code "12" parsed to 12
        // and a valid model whose isUpdateRequired(12) is false, the negative listener gets 68012.
        // A versionCode that safeInt cannot parse is treated as 0.
        int code = 68011;
        boolean shouldUpgrade = model != null
                && model.isUpdateRequired(Util.safeInt(AppInfo.versionCode, 0));
        if (shouldUpgrade) {
            showUpgradeDialog(activity, model, positiveListener, negativeListener);
        } else {
            if (model != null && model.isVersionValid()) {
                code = 68012;
            }
            negativeListener.onComplete(code, buildResultJson(model));
        }
    }

    private static JSONObject buildResultJson(final AppVersionModel model) {
        // Both flags stay 0 for a null or invalid model, so callers see no upgrade even if that
        // model carries version fields. With a null model the upgrade name is "" and the code is
        // 0, while the current version fields still come from AppInfo.
        int upgrade = 0;
        int upgradeForce = 0;
        if (model != null && model.isVersionValid()) {
            upgrade = model.isUpdateRequired(Util.safeInt(AppInfo.versionCode, 0)) ? 1 : 0;
            upgradeForce = model.isForced() ? 1 : 0;
        }
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("upgrade", upgrade);
            resultJson.put("upgrade_force", upgradeForce);
            resultJson.put("current_version_name", AppInfo.versionName);
            resultJson.put("current_version_code", Integer.parseInt(AppInfo.versionCode));
            resultJson.put("upgrade_version_name", model != null ? model.getVersionName() : "");
            resultJson.put("upgrade_version_code", model != null ? model.getVersionCode() : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }
}
