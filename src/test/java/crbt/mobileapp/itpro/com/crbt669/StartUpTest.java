package crbt.mobileapp.itpro.com.crbt669;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import crbt.mobileapp.itpro.com.crbt669.activity.StartingAppActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start-up chain. */
public class StartUpTest extends AppTestBase {

    @Test
    public void equalVersionsGoOnToTheMainScreen() throws Exception {
        final StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
        waitFor(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        assertEquals(true, a.isFinishing());
    }

    @Test
    public void higherWorkVersionForcesTheUpdate() throws Exception {
        server.workVersion = "6";
        try {
            final StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
            waitFor(() -> dialogText() != null);
            assertEquals(a.getString(R.string.WORKWELL_ALERT), dialogText());
        } finally {
            server.workVersion = "5";
        }
    }
}
