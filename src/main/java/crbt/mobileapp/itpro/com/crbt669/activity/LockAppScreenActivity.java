/*
 * Lock screen that checks an entered code against the passcode saved in SharedpreferencesManager.
 * Tapping the unlock image or any editor action on the input runs the check. A wrong code shows an
 * error dialog and keeps the screen open, while a match sets an OK result, clears
 * BaseActivity.needCheckPascode and finishes.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

public class LockAppScreenActivity extends ActionBarActivity {

    private Activity context;
    EditText txtInputCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.lock_app_screen_activity);

        ImageView imgUnlock = (ImageView) findViewById(R.id.imgUnlock);
        imgUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePascode();
            }
        });

        txtInputCode = (EditText) findViewById(R.id.txtInputCode);
        txtInputCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, including the keyboard's done key,
                // so validation replaces the default handling.
                validatePascode();
                return true;
            }
        });
    }

    private void validatePascode(){
        // Exact string comparison, so extra spaces in the input count as a mismatch.
        if (!txtInputCode.getText().toString().equals(SharedpreferencesManager.getSavedPascode(this))){
            // validate fail
            CommonMethod.showErrMessageDialog(this, getString(R.string.WRONG_CODE_ALERT));
        } else{
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "pascodeOk");
            setResult(RESULT_OK, returnIntent);
            // Cleared so that the activity underneath resumes without reopening this screen;
            // BaseActivity.onResume then sets it back to true.
            BaseActivity.needCheckPascode = false;
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lock_app_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled but does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
