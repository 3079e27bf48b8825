/*
 * Launches StartingAppActivity under Robolectric, follows every activity each screen starts, and
 * stops once the collected screen text stops changing. Before the launch it grants the phone-state
 * permission and sets a fixed device id. Each pass of the loop first drains the main looper and
 * then looks for a newly started activity. Only when no new activity was started does it compare
 * the visible texts of the current window and of the latest dialog. The last screen is then laid
 * out at a fixed 480×800 size, drawn into a bitmap and written as a PNG.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import crbt.mobileapp.itpro.com.crbt669.activity.StartingAppActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part for the app under Robolectric. It launches StartingAppActivity,
 * lets the app talk to the stand-in server already running on SERVER_HOST, follows the screens the
 * app opens by itself, then prints the texts of the screen it ends on and writes it to
 * target/start-screen.png. Run it as README says; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the device id are set before the first activity is built, so both are
        // already in place when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000111122223");

        Activity current = Robolectric.buildActivity(StartingAppActivity.class).setup().get();
        long quietSince = System.currentTimeMillis();
        String lastTexts = "";
        // Follow the app until its screen stays the same for two seconds (at most 30 s).
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            // Runs every task posted to the main looper so far; the 50 ms sleep at the end of each
            // pass gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // followed only once. An intent with no component is skipped by the check below.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The new activity is built from the intent that started it, so it receives that
                // intent's extras. The previous activity is left as it was and is no longer
                // watched.
                current = Robolectric.buildActivity(activity(next.getComponent().getClassName()), next).setup().get();
                // A screen change restarts the two-second quiet window, and continue skips the
                // text comparison for this pass.
                quietSince = System.currentTimeMillis();
                continue;
            }
            String texts = texts(current.getWindow().getDecorView()) + dialogTexts();
            // Any change in the text restarts the quiet timer. For example, if the text was last
            // different 2100 ms ago, the else branch breaks out of the loop. After 30 s the loop
            // ends even if the text is still changing.
            if (!texts.equals(lastTexts)) {
                lastTexts = texts;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 2000) {
                break;
            }
            Thread.sleep(50);
        }
        System.out.println("Screen: " + current.getClass().getSimpleName());
        System.out.println(lastTexts);

        View root = current.getWindow().getDecorView();
        // EXACTLY fixes the size at 480×800 whatever the content asks for. Layout must follow
        // measure before draw, or the views keep a zero size and nothing is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }


    /**
     * Class.forName throws ClassNotFoundException for an unknown name. The unchecked cast does not
     * check the type here, so a class that is not an Activity fails only later, when it is used.
     */
    @SuppressWarnings("unchecked")
    private static Class<Activity> activity(String name) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(name);
    }

    /**
     * Walks the view tree depth-first. An invisible or gone view returns "" and hides its whole
     * subtree. Each TextView with text, which includes buttons, adds one line made of two spaces,
     * the text and a newline.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Only the latest dialog counts, and only while it is showing. Its texts are prefixed with
     * "Dialog:" so a dialog opening or closing changes the compared string.
     */
    private static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? "Dialog:\n" + texts(d.getWindow().getDecorView()) : "";
    }
}
