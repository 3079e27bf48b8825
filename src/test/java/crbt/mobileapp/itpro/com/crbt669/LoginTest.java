/*
 * Drives WelcomeScreenActivity and LoginActivity against the test server. askForCode types a
 * phone, taps next and waits for LoginActivity to be started for a result. typeCode enters a code
 * and taps next on the login screen. Each test hands LoginActivity's result back to the welcome
 * screen with receiveResult, as the framework would. After each test, stopCountdown zeroes the
 * static countdown and cancels the timer of the welcome screen that started one, so that state
 * does not outlive its test.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Timer;

import crbt.mobileapp.itpro.com.crbt669.activity.LoginActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.WelcomeScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.app.ServerErrorCode;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in through the welcome and login screens, and the welcome screen's language flags. */
public class LoginTest extends AppTestBase {
    private static final String PHONE = "2055502002";
    /**
     * Set only by the test that starts the countdown, so stopCountdown knows whose timer to
     * cancel.
     */
    private WelcomeScreenActivity countingDown;

    @After
    public void stopCountdown() throws Exception {
        // WelcomeScreenActivity keeps the seconds left in a static field and never stops its Timer.
        Field left = WelcomeScreenActivity.class.getDeclaredField("countDownTime");
        // The field is private, hence setAccessible. setInt takes null because the field is
        // static, and static values outlive the activity.
        left.setAccessible(true);
        left.setInt(null, 0);
        if (countingDown != null) {
            Field timer = WelcomeScreenActivity.class.getDeclaredField("timer");
            // Cancelling stops the Timer's thread, which would otherwise keep ticking.
            timer.setAccessible(true);
            ((Timer) timer.get(countingDown)).cancel();
        }
    }

    @Test
    public void phoneAndAccessCodeLogIn() throws Exception {
        WelcomeScreenActivity w = Robolectric.setupActivity(WelcomeScreenActivity.class);
        ShadowActivity.IntentForResult toLogin = askForCode(w, PHONE);
        // The login screen is expected to be started with request code 100 and the phone in the
        // "phoneNumber" extra.
        assertEquals(100, toLogin.requestCode);
        assertEquals(PHONE, toLogin.intent.getStringExtra("phoneNumber"));

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        // server.accessCode gives the code the server issued for this phone after the
        // get-access-code request.
        typeCode(l, server.accessCode(PHONE));
        waitFor(l::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        // The expected extra value is spelled "finnishNow" exactly as the code compares it.
        assertEquals("finnishNow", shadowOf(l).getResultIntent().getStringExtra("result"));
        assertEquals(PHONE, SharedpreferencesManager.getPhoneNumber(app));

        // Passing the result back makes the welcome screen start the main screen and finish
        // itself.
        shadowOf(w).receiveResult(toLogin.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        assertEquals(MainScreenActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
        assertTrue(server.log.contains("login"));
    }

    @Test
    public void blankOrInvalidNumberIsRefused() throws Exception {
        WelcomeScreenActivity w = Robolectric.setupActivity(WelcomeScreenActivity.class);
        // A blank number is refused at once with PHONE_BLANK. "12345" gets PHONE_ERROR only after
        // polling, and no login screen is started.
        w.findViewById(R.id.btNext).performClick();
        assertEquals(w.getString(R.string.PHONE_BLANK), dialogText());

        ((EditText) w.findViewById(R.id.txtGetPhoneNumber)).setText("12345");
        w.findViewById(R.id.btNext).performClick();
        waitFor(() -> w.getString(R.string.PHONE_ERROR).equals(dialogText()));
        assertNull(shadowOf(w).getNextStartedActivityForResult());
    }

    /** A wrong code shows ServerErrorCode's message; Up then asks for a new code after a 60 s countdown. */
    @Test
    public void wrongCodeThenUpCountsDown() throws Exception {
        final WelcomeScreenActivity w = Robolectric.setupActivity(WelcomeScreenActivity.class);
        ShadowActivity.IntentForResult toLogin = askForCode(w, PHONE);
        final LoginActivity l = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        // The code "12" is wrong. The wait lasts until the dialog is no longer the sending
        // message, and that dialog must be ServerErrorCode's text for "2". No phone is saved.
        typeCode(l, "12");
        waitFor(() -> dialogText() != null && !dialogText().equals(l.getString(R.string.SENDING_DOWN_REQUEST)));
        assertEquals(ServerErrorCode.getMessage(l, "2"), dialogText());
        assertFalse(l.isFinishing());
        assertEquals("", SharedpreferencesManager.getPhoneNumber(app));

        // Up on the login screen returns the "resend" result, which starts the welcome screen's
        // countdown.
        l.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("resend", shadowOf(l).getResultIntent().getStringExtra("result"));
        countingDown = w;
        shadowOf(w).receiveResult(toLogin.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        final TextView label = (TextView) w.findViewById(R.id.lbTimerCountDow);
        waitFor(() -> label.getText().length() > 0);
        // The timer runs in real time: 59 at its first tick, a little less on a slow machine.
        String[] guide = w.getString(R.string.TIMER_GUIDE).split("\\[SEC\\]", -1);
        String shown = label.getText().toString();
        assertTrue(shown.startsWith(guide[0]) && shown.endsWith(guide[1]));
        // The split uses limit -1, so a trailing empty piece is kept and guide[1] exists even when
        // [SEC] ends the template. For example, a template "Wait [SEC] s" splits into "Wait " and
        // " s", and a shown "Wait 59 s" yields the number 59.
        int sec = Integer.parseInt(shown.substring(guide[0].length(), shown.length() - guide[1].length()));
        // Values from 51 to 59 pass, which allows up to about 8 s of delay; the next button stays
        // disabled during the countdown.
        assertTrue(sec > 50 && sec < 60);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertFalse(((Button) w.findViewById(R.id.btNext)).isEnabled());
    }

    @Test
    public void otherFlagSavesTheLanguageAndReopens() throws Exception {
        WelcomeScreenActivity w = Robolectric.setupActivity(WelcomeScreenActivity.class);
        // The default text is Lao. Tapping the Lao flag starts nothing. The English flag saves
        // "en", finishes the screen and restarts it, and the new screen shows the English text.
        assertEquals(text("lo", R.string.CONTINUE), ((Button) w.findViewById(R.id.btNext)).getText().toString());
        shadowOf(w).clickMenuItem(R.id.laos_flag);
        assertNull(shadowOf(w).getNextStartedActivity());

        shadowOf(w).clickMenuItem(R.id.england_flag);
        assertEquals("en", SharedpreferencesManager.getLanguage(app));
        assertTrue(w.isFinishing());
        Intent again = shadowOf(w).getNextStartedActivity();
        WelcomeScreenActivity w2 = Robolectric.buildActivity(WelcomeScreenActivity.class, again).setup().get();
        assertEquals(text("en", R.string.CONTINUE), ((Button) w2.findViewById(R.id.btNext)).getText().toString());
    }

    private String text(String language, int id) {
        // Resolves a string in the given locale through a configuration context, whatever locale
        // the app currently uses.
        Configuration config = new Configuration();
        config.setLocale(new Locale(language));
        return app.createConfigurationContext(config).getString(id);
    }

    private ShadowActivity.IntentForResult askForCode(final WelcomeScreenActivity w, String phone) throws Exception {
        ((EditText) w.findViewById(R.id.txtGetPhoneNumber)).setText(phone);
        w.findViewById(R.id.btNext).performClick();
        // peek leaves the intent in place, so the get below still returns it.
        waitFor(() -> shadowOf(w).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static void typeCode(LoginActivity l, String code) {
        ((EditText) l.findViewById(R.id.txtInputCode)).setText(code);
        l.findViewById(R.id.btNext).performClick();
    }
}
