/*
 * Exercises the page bridge's dialogs, the support page activity and device helpers under
 * Robolectric. Each test starts the app, calls a bridge method and waits for a dialog by its title
 * from the SDK's string resources. It then clicks a button and checks what the click left behind:
 * the clipboard, the next started intent, a toast or a shadowed system service. The support page
 * test builds SupportActivity from the intent the bridge started, so the handoff between the two
 * activities is covered, including a recreate while the file chooser is open.
 */
package com.seldalia.mergeguns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.manager.SupportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Dialogs, pages and device helpers. */
public class DialogsTest extends AppTestBase {

    /**
     * Reads the text of the first item of the primary clip, so something must have been copied
     * before it is called.
     */
    private String clipboard() {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return manager.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Casts the view with the given id to TextView, so it also reads buttons, as Button extends
     * TextView.
     */
    private String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void ratingLeadsToFeedbackAndSupportCopiesTheAddress() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.giveMarking();
        Dialog rate = awaitDialog(activity.getString(R.string.give_marking_title));
        // Yes on the rating dialog closes it and opens the feedback dialog.
        click(rate, R.id.yes);
        assertFalse(rate.isShowing());

        Dialog feedback = awaitDialog(activity.getString(R.string.give_marking_feed_title));
        assertEquals("Tell us what to improve: support@seldalia.example", text(feedback, R.id.message));
        // No on the feedback dialog copies the support address shown in its message to the
        // clipboard.
        click(feedback, R.id.no);
        assertEquals("support@seldalia.example", clipboard());

        page.support();
        Dialog support = awaitDialog(activity.getString(R.string.support_title));
        // the buttons are swapped: the left one opens the support page
        assertEquals(activity.getString(R.string.support_button_yes), ((Button) support.findViewById(R.id.no)).getText().toString());
        // So clicking the no button is what reaches SupportActivity.
        click(support, R.id.no);
        Intent supportPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), supportPage.getComponent().getClassName());
    }

    @Test
    public void policyAcceptCloses() throws Exception {
        startApp();
        bridge().policy();
        Dialog policy = awaitDialog(activity.getString(R.string.policy_title));
        // Yes accepts the policy and closes the dialog without finishing the activity.
        assertTrue(text(policy, R.id.message).contains("privacy policy"));
        click(policy, R.id.yes);
        assertFalse(policy.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void supportPageLoadsItsUrlGoesBackAndPicksAnImage() throws Exception {
        startApp();
        bridge().supportPageNew();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds and runs SupportActivity through create, start and resume from the intent the
        // bridge started.
        ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class, intent).setup();
        WebView web = find((android.view.ViewGroup) support.get().getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The url is the support page address, then the game name form-encoded (the space in Merge
        // Guns becomes +), then a metadata parameter of URL-encoded JSON and a lang parameter. %22
        // is a quote, so %22userId%22 is the userId key.
        assertTrue(url, url.startsWith(activity.getString(R.string.pp_support_page_new_url) + "?game=Merge+Guns&metadata="));
        assertTrue(url, url.contains("%22userId%22") && url.contains("&lang="));

        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        // Asks the web view's chrome client for a file, as a page's file input would; it starts a
        // chooser for result with request code 10023.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(support.get()).getNextStartedActivityForResult();
        assertEquals(10023, chooser.requestCode);
        // The chooser's first initial intent is the camera intent, whose output Uri points into
        // the app's file provider under share_files/.
        Intent camera = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().startsWith("content://com.seldalia.mergeguns.fp/share_files/"));
        Uri image = Uri.parse("content://media/external/images/1");
        // Returning an image Uri with RESULT_OK hands that Uri to the page's callback as the first
        // element of the array.
        shadowOf(support.get()).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get(0)[0]);

        // turned while the camera is open: the photo's path is gone, the result still arrives
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        support.recreate();
        // The result reaches the recreated activity with null data; nothing is asserted, so the
        // step only has to run without an exception.
        shadowOf(support.get()).callOnActivityResult(10023, android.app.Activity.RESULT_OK, null);

        // The back button finishes the support page.
        support.get().findViewById(R.id.support_back).performClick();
        assertTrue(support.get().isFinishing());
    }

    @Test
    public void setLangSwitchesTheLanguage() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.setLang("ja");
        // setLang asks first; only after yes is the language code ja and the toast shown.
        click(awaitDialog(activity.getString(R.string.set_lang_title)), R.id.yes);
        idle();
        assertEquals("ja", page.getLanguageCode());
        assertEquals(activity.getString(R.string.set_lang_toast), ShadowToast.getTextOfLatestToast());

        AtomicInteger done = new AtomicInteger(-1);
        // setLangAsync needs no dialog: after one looper run the listener holds code 0 and the
        // locale is de.
        page.setLangAsync("de", (code, json) -> done.set(code));
        idle();
        assertEquals(0, done.get());
        assertEquals("de", page.getLocale());

        // an unsupported code goes back to the system's language
        page.setLangAsync("system", (code, json) -> { });
        idle();
        assertEquals("en", page.getLocale());
    }

    @Test
    public void deviceHelpers() throws Exception {
        startApp();
        Play68SdkManager page = bridge();
        page.clipboardText("invite-code-9");
        assertEquals("invite-code-9", clipboard());
        assertEquals("invite-code-9\n" + activity.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());

        // An empty duration string vibrates for 150 ms.
        page.vibrate("");
        assertEquals(150, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // No store app is registered in this test, so openMarket answers code 2 under the fixed
        // callback name openMarket and shows the error toast.
        page.openMarket("com.seldalia.tankwars");
        assertEquals(2, callback("openMarket").getInt("code"));
        assertEquals(activity.getString(R.string.open_market_error), ShadowToast.getTextOfLatestToast());

        // An empty address is refused with a toast.
        page.sendMailTo("", "hello");
        assertEquals(activity.getString(R.string.mail_empty), ShadowToast.getTextOfLatestToast());

        // The group link is opened as an intent with the mqqopensdkapi scheme.
        page.joinQQGroup("qq");
        assertEquals(0, callback("qq").getInt("code"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));

        page.openHomePage("home");
        assertEquals(0, callback("home").getInt("code"));
        assertEquals(activity.getString(R.string.home_page), shadowOf(activity).getNextStartedActivity().getDataString());

        // createShortcutAsync answers under its own method name and pins a shortcut labelled with
        // the app's name.
        page.createShortcutAsync();
        assertEquals(0, callback("createShortcutAsync").getInt("code"));
        android.content.pm.ShortcutManager shortcuts = activity.getSystemService(android.content.pm.ShortcutManager.class);
        assertEquals("Merge Guns", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());

        assertEquals("en", page.getLocale());
        assertEquals("en", page.getLanguageCode());
        assertEquals("en-US", page.getFullLocale());
        // Safe insets come back as strings, here 0 at both top and bottom.
        assertEquals("0", page.getSafeTop());
        assertEquals("0", page.getSafeBottom());
        assertNotNull(page.getDeviceId());
    }

    @Test
    public void quitFinishes() {
        startApp();
        bridge().quit();
        // the looper is not run on: the process is ended 800 ms later
        assertTrue(activity.isFinishing());
    }
}
