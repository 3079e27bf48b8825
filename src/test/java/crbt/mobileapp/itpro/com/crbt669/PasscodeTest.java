/*
 * Drives the passcode screens end to end under Robolectric: switching the passcode on through the
 * setup screen, changing it or switching it off behind a prompt for the saved code, and the lock
 * screen that appears when the main screen comes back. Each test builds its activities from the
 * intents they were started with, hands results back by hand with receiveResult, and reads the
 * stored code through SharedpreferencesManager to check what was saved or cleared. The helpers act
 * on the latest dialog, so each must be called while the dialog it expects is the one on top.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import crbt.mobileapp.itpro.com.crbt669.SettingApp.PascoceManager;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.PascodeSetup;
import crbt.mobileapp.itpro.com.crbt669.activity.LockAppScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Passcode on, change, off, and the lock screen. */
public class PasscodeTest extends AppTestBase {

    /** Types code into the passcode prompt shown last and presses Continue. */
    private static void answerPrompt(String code) {
        // Checking the prompt text first makes the helper fail at once when another dialog, such
        // as the wrong-code alert, is on top instead of the prompt.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PLEASE_ENTER_CODE), dialogText());
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Presses back on the latest dialog, then runs the main looper so its cancel and dismiss
     * handlers have run before the next assertion.
     */
    private static void back() {
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the code and confirm fields of the setup screen and taps Done, whose checks run within
     * the click.
     */
    private static void setCodes(PascodeSetup s, String code, String confirm) {
        ((EditText) s.findViewById(R.id.txtInputCode)).setText(code);
        ((EditText) s.findViewById(R.id.txtInputCodeConfirm)).setText(confirm);
        s.findViewById(R.id.btDoneSavePascode).performClick();
    }

    @Test
    public void switchOnSetsTheCodeTypedTwice() throws Exception {
        // Setting item 1 opens the passcode manager; the manager is built from the intent the main
        // screen started.
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        main.onItemSettingSelected(1);
        PascoceManager pm = Robolectric.buildActivity(PascoceManager.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Switch sw = (Switch) pm.findViewById(R.id.swChagePascode);
        // With no code saved, the switch starts off and Change is disabled.
        assertFalse(sw.isChecked());
        assertFalse(pm.findViewById(R.id.btChangePrivateCode).isEnabled());

        sw.performClick();
        // Turning the switch on saves nothing itself: it starts the setup screen for a result,
        // with request code 101.
        ShadowActivity.IntentForResult started = shadowOf(pm).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        PascodeSetup s = Robolectric.buildActivity(PascodeSetup.class, started.intent).setup().get();
        // A confirm field holding only a space is treated like an empty one, so the enter-code
        // prompt appears rather than the mismatch alert.
        setCodes(s, "1234", " ");
        assertEquals(s.getString(R.string.PLEASE_ENTER_CODE), dialogText());
        setCodes(s, "1234", "1243");
        assertEquals(s.getString(R.string.PRIVATE_CODE_NOT_MATCH), dialogText());
        // After a mismatch the setup screen stays open and no code is stored.
        assertFalse(s.isFinishing());
        assertEquals("", SharedpreferencesManager.getSavedPascode(s));

        setCodes(s, "1234", "1234");
        assertTrue(s.isFinishing());
        assertEquals("1234", SharedpreferencesManager.getSavedPascode(s));
        // The setup screen's result has to be delivered by hand; only then does the manager turn
        // the switch on and enable Change.
        shadowOf(pm).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(sw.isChecked());
        assertTrue(pm.findViewById(R.id.btChangePrivateCode).isEnabled());
    }

    @Test
    public void changeAndSwitchOffAskTheSavedCode() throws Exception {
        // Saving a code beforehand makes the manager open with the switch already on.
        SharedpreferencesManager.savePascode(app, "1234");
        PascoceManager pm = Robolectric.buildActivity(PascoceManager.class).setup().get();
        Switch sw = (Switch) pm.findViewById(R.id.swChagePascode);
        assertTrue(sw.isChecked());

        pm.findViewById(R.id.btChangePrivateCode).performClick();
        answerPrompt("9999");
        // A wrong code shows the alert and starts no setup screen.
        assertEquals(pm.getString(R.string.WRONG_CODE_ALERT), dialogText());
        assertNull(shadowOf(pm).getNextStartedActivity());
        // OK on the wrong-code alert brings the prompt back, so the next answer is checked again.
        press(DialogInterface.BUTTON_POSITIVE);
        answerPrompt("1234");
        // Only the saved code lets Change go on to the setup screen.
        assertEquals(PascodeSetup.class.getName(), shadowOf(pm).getNextStartedActivity().getComponent().getClassName());

        sw.performClick();
        answerPrompt("0000");
        assertEquals(pm.getString(R.string.WRONG_CODE_ALERT), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // OK returns to the prompt and Cancel on it leaves the switch on and the code stored.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sw.isChecked());
        assertEquals("1234", SharedpreferencesManager.getSavedPascode(pm));
        // the back key on the prompt, then on the wrong-code error, works like Cancel
        sw.performClick();
        back();
        assertTrue(sw.isChecked());
        sw.performClick();
        answerPrompt("0000");
        back();
        assertTrue(sw.isChecked());

        sw.performClick();
        answerPrompt("1234");
        // The right code clears the stored code, turns the switch off and disables Change.
        assertEquals("", SharedpreferencesManager.getSavedPascode(pm));
        assertFalse(sw.isChecked());
        assertFalse(pm.findViewById(R.id.btChangePrivateCode).isEnabled());
    }

    @Test
    public void savedCodeLocksTheAppOnReturnUntilTheRightCode() throws Exception {
        SharedpreferencesManager.savePascode(app, "1234");
        ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class).setup();
        // A freshly started main screen starts nothing, even with a code saved.
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // Going through stop and restart is what brings up the lock screen on return.
        c.pause().stop().restart().start().resume();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LockAppScreenActivity.class.getName(), i.getComponent().getClassName());
        LockAppScreenActivity lock = Robolectric.buildActivity(LockAppScreenActivity.class, i).setup().get();
        EditText code = (EditText) lock.findViewById(R.id.txtInputCode);
        code.setText("4321");
        lock.findViewById(R.id.imgUnlock).performClick();
        // A wrong code leaves the lock screen open behind the alert.
        assertEquals(lock.getString(R.string.WRONG_CODE_ALERT), dialogText());
        assertFalse(lock.isFinishing());

        code.setText("1234");
        lock.findViewById(R.id.imgUnlock).performClick();
        assertTrue(lock.isFinishing());
        // The right code finishes the lock screen with RESULT_OK and a result extra of pascodeOk.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals("pascodeOk", shadowOf(lock).getResultIntent().getStringExtra("result"));
        // After unlocking, a pause and resume with no stop starts no second lock screen.
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
