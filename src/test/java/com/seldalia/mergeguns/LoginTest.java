/*
 * Checks login, policy acceptance, user delete and the upgrade check through the page bridge
 * against a backend the tests configure. Sign-in is answered by hand: answerSignIn waits until the
 * SDK has started the Google sign-in intent, then returns a result built by account. This lets
 * each test choose the signed-in account or a cancel. The new login flow goes through
 * LoginActivity, started from the main activity with request code 1018, and its result intent is
 * fed back to the main activity to finish the login. Version tests set the backend's latest
 * version before startApp, and the @After method sets it back to 44, 1.9.0.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.firestore.FirebaseFirestore;
import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.api.ApiConfig;
import com.seldalia.play68appsdk.interfaces.CommonCompleteListener;
import com.seldalia.play68appsdk.manager.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Login, policy, user delete and the upgrade check. */
public class LoginTest extends AppTestBase {

    @After
    public void sameVersionAgain() throws Exception {
        // Resets the latest version after each test; otherwise a test that raised it to 45 would
        // leave the update dialog in front of later logins.
        backend.setLatestVersion(44, "1.9.0", "tips");
    }

    /**
     * Builds a sign-in result from an id, a display name, a photo url derived from the id, and the
     * id token token-<id>, which reappears from getUserSign as GP:token-<id>.
     */
    private static Intent account(String id, String name) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_NAME, name)
                .putExtra(GoogleSignIn.EXTRA_PHOTO, "https://photos.example/" + id + ".png")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-" + id);
    }

    /** Waits for the sign-in screen the SDK starts and answers it with the given result. */
    private static void answerSignIn(Activity on, int resultCode, Intent result) throws Exception {
        ShadowActivity shadow = shadowOf(on);
        // Peeks so the intent stays in place until it is the sign-in one; only then is it taken
        // and answered.
        await("the sign-in screen", () -> {
            ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
            return next != null && GoogleSignInClient.ACTION_SIGN_IN.equals(next.intent.getAction());
        });
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        // The SDK starts sign-in with request code 100.
        assertEquals(100, signIn.requestCode);
        shadow.receiveResult(signIn.intent, resultCode, result);
    }

    /** A store app that answers market:// links. */
    private void installStore() {
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers the store for the app's own market link, the one the update dialog opens.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.seldalia.mergeguns")), store);
    }

    /**
     * True while any shown LoadingDialog is still showing.
     */
    private static boolean spinnerShowing() {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof com.seldalia.play68appsdk.classes.LoadingDialog && d.isShowing());
    }

    @Test
    public void googleSignInEndsInTheUnionUserAndTheNextStartUsesTheCache() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.startLogin("login");
        // The spinner must be up before the sign-in is answered, and gone once the login callback
        // arrives.
        await("the spinner while signing in", LoginTest::spinnerShowing);
        answerSignIn(activity, Activity.RESULT_OK, account("g-100", "Ann"));

        JSONObject user = callback("login").getJSONObject("data");
        assertFalse(spinnerShowing());
        // The page gets a union- id rather than the Google id, with type 1 for a Google login, and
        // getUserInfo returns the same JSON.
        assertTrue(user.getString("id").startsWith("union-"));
        assertEquals("Ann", user.getString("name"));
        assertEquals("https://photos.example/g-100.png", user.getString("avatar"));
        assertEquals("1", user.getString("type"));
        assertEquals(user.toString(), new JSONObject(page.getUserInfo()).toString());
        assertEquals("GP:token-g-100", page.getUserSign());

        // A second startLogin answers from the cached user with the same id and starts no sign-in.
        page.startLogin("again");
        assertEquals(user.getString("id"), callback("again").getJSONObject("data").getString("id"));
        assertNull("no second sign-in", shadowOf(activity).getNextStartedActivityForResult());

        // the app's next start gives analytics the user's id
        startApp();
        bridge().logEvent("after_login");
        assertTrue(logs("FirebaseAnalytics").contains("after_login user=" + user.getString("id")));
    }

    @Test
    public void afterAFinishedSupportPageTheSpinnerShowsOnMainActivity() throws Exception {
        startApp();
        bridge().supportPageNew();
        ActivityController<com.seldalia.play68appsdk.manager.SupportActivity> support = Robolectric.buildActivity(
                com.seldalia.play68appsdk.manager.SupportActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The support page is finished before login, so the spinner must attach to the main
        // activity, whose context it wraps as its base.
        support.get().finish();
        bridge().startLogin("login");
        await("the sign-in screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Dialog spinner = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof com.seldalia.play68appsdk.classes.LoadingDialog).reduce((first, last) -> last).get();
        assertTrue(spinner.isShowing());
        assertSame(activity, ((android.content.ContextWrapper) spinner.getContext()).getBaseContext());
        answerSignIn(activity, Activity.RESULT_OK, account("g-600", "Flo"));
        callback("login");
    }

    @Test
    public void cancelledSignInOffersRetryOrGuestAndGuestIsTheDevice() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.startLogin("login");
        // A cancelled sign-in leads to the retry dialog; no there logs in as a guest with type 0.
        answerSignIn(activity, Activity.RESULT_CANCELED, null);

        Dialog retry = awaitDialog(activity.getString(R.string.user_login_title));
        click(retry, R.id.no);
        JSONObject user = callback("login").getJSONObject("data");
        assertTrue(user.getString("id").startsWith("union-"));
        assertEquals("0", user.getString("type"));
        // the login was made as this device: its push token was saved under the device id
        await("the token saved for the device", () -> backend.savedToken(page.getDeviceId()) != null);
    }

    /** The page asks for the new login; returns the LoginActivity that MainActivity started. */
    private ShadowActivity.IntentForResult startLoginActivity(String name) throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        // With the new login on, startLogin opens LoginActivity with request code 1018 and the
        // callback name as the name extra.
        page.setNewLogin(true);
        page.startLogin(name);
        await("LoginActivity", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1018, started.requestCode);
        assertEquals(name, started.intent.getStringExtra("name"));
        return started;
    }

    @Test
    public void loginActivityGoogleButtonReturnsTheUserToMainActivity() throws Exception {
        ShadowActivity.IntentForResult started = startLoginActivity("newLogin");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
        login.get().findViewById(R.id.gp_login).performClick();
        // LoginActivity starts the same sign-in with code 100, then finishes with result code
        // 1018.
        answerSignIn(login.get(), Activity.RESULT_OK, account("g-200", "Bo"));
        assertTrue(login.get().isFinishing());
        assertEquals(1018, shadowOf(login.get()).getResultCode());

        // The result is handed to the main activity by hand with result code 1018, and only then
        // does the newLogin callback carry the user.
        shadowOf(activity).receiveResult(started.intent, 1018, shadowOf(login.get()).getResultIntent());
        JSONObject user = callback("newLogin").getJSONObject("data");
        assertEquals("Bo", user.getString("name"));
        assertTrue(user.getString("id").startsWith("union-"));
    }

    @Test
    public void loginActivityFacebookButtonReturnsAFacebookUser() throws Exception {
        ShadowActivity.IntentForResult started = startLoginActivity("nl");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
        login.get().findViewById(R.id.fb_login).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login.get()).getNextStartedActivityForResult();
        // The Facebook screen's result carries a user id and a name; the user comes back with type
        // 3.
        shadowOf(login.get()).receiveResult(facebook.intent, Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.EXTRA_USER_ID, "fb-77").putExtra(CallbackManager.EXTRA_USER_NAME, "Max"));
        // LoginActivity finishes after the result, not at once, so the test waits for it.
        await("the login returned", () -> login.get().isFinishing());

        shadowOf(activity).receiveResult(started.intent, 1018, shadowOf(login.get()).getResultIntent());
        JSONObject user = callback("nl").getJSONObject("data");
        assertEquals("Max", user.getString("name"));
        assertEquals("3", user.getString("type"));
    }

    @Test
    public void policyIsShownWhenTheBackendSaysSoAndAcceptIsPosted() throws Exception {
        startApp();
        bridge().startLogin("login");
        answerSignIn(activity, Activity.RESULT_OK, account("g-300", "Cy"));
        String unionId = callback("login").getJSONObject("data").getString("id");

        // After this login the backend asks for the policy, and yes posts the acceptance for the
        // union id.
        Dialog policy = awaitDialog(activity.getString(R.string.policy_title));
        click(policy, R.id.yes);
        await("the acceptance reaches the backend", () -> backend.policyAccepted(unionId));
        assertFalse(policy.isShowing());
    }

    @Test
    public void userDeleteAnswersTheBackendsCode() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.startLogin("login");
        answerSignIn(activity, Activity.RESULT_OK, account("g-400", "Di"));
        callback("login");

        // The delete is signed with getUserSign. The first call answers 0 with data deleted and
        // the backend marks g-400 deleted; a second call answers 68002.
        page.userDelete("deleted", page.getUserSign());
        JSONObject first = callback("deleted");
        assertEquals(0, first.getInt("code"));
        assertEquals("deleted", first.getString("data"));
        assertTrue(backend.userDeleted("g-400"));

        page.userDelete("again", page.getUserSign());
        assertEquals(68002, callback("again").getInt("code"));
    }

    @Test
    public void newerVersionShowsTheUpdateDialogWhichOpensTheMarketAndCopiesTheName() throws Exception {
        // 45 is above the 44 the @After method restores, so startLogin stops at the update dialog,
        // whose message joins name and code as 2.0.0 (100%) (45).
        backend.setLatestVersion(45, "2.0.0 (100%)", "tips");
        startApp();
        installStore();
        bridge().startLogin("login");
        Dialog update = awaitDialog(activity.getString(R.string.pp_new_version_title));
        String message = ((android.widget.TextView) update.findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains("2.0.0 (100%) (45)"));
        // Yes opens the store page and copies the app name to the clipboard, and the login
        // callback never arrives.
        click(update, R.id.yes);

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.seldalia.mergeguns", market.getDataString());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Merge Guns", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(hasCallback("login"));
    }

    @Test
    public void sameVersionPassesOnToLoginAndLaterSkipsTheDialog() throws Exception {
        startApp();
        bridge().startLogin("login");
        answerSignIn(activity, Activity.RESULT_OK, account("g-500", "Ed"));
        callback("login");
        // With the backend at the same version, no update dialog shows.
        assertNull(dialogTitled(activity.getString(R.string.pp_new_version_title)));

        backend.setLatestVersion(45, "2.0.0", "tips");
        AtomicInteger passed = new AtomicInteger();
        bridge().checkVersionUIAsync((code, json) -> passed.set(code));
        // No on this update dialog answers 68013 to checkVersionUIAsync.
        click(awaitDialog(activity.getString(R.string.pp_new_version_title)), R.id.no);
        assertEquals(68013, passed.get());
    }

    @Test
    public void withoutTheVersionEndpointFirestoreSettingsDecide() throws Exception {
        startApp();
        // The version url points at an unreachable host, so the app_version_android document in
        // Firestore settings decides; with type 2 there, the dialog has no no button.
        ApiConfig.versionPath = "https://unreachable.example/app/version";
        Map<String, Object> newer = new HashMap<>();
        newer.put("code", 46);
        newer.put("name", "2.1.0");
        newer.put("type", 2);
        // this write starts Firestore with its default settings, as an order write does
        FirebaseFirestore.getInstance().collection("settings").document("app_version_android").set(newer);
        bridge().checkVersionUIAsync((code, json) -> { });
        Dialog update = awaitDialog(activity.getString(R.string.pp_new_version_title));
        assertEquals(android.view.View.GONE, update.findViewById(R.id.no).getVisibility());
    }

    @Test
    public void upgradeModeTwoAsksTheVersionsHost() throws Exception {
        backend.setLatestVersion(45, "2.0.0", "force");
        startApp();
        Play68SdkManager page = bridge();
        // With check mode 2, startLogin meets an update dialog without a no button, and its
        // message is the prompt and the app name, not the tips text.
        page.setCheckUpgradeVersion(2);
        page.startLogin("login");
        Dialog update = awaitDialog(activity.getString(R.string.pp_new_version_title));
        assertEquals(android.view.View.GONE, update.findViewById(R.id.no).getVisibility());
        assertEquals("Please update to go on:\n\nMerge Guns",
                ((android.widget.TextView) update.findViewById(R.id.message)).getText().toString());
    }
}
