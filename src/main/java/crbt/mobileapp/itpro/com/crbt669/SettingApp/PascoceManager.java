/*
 * Manages an optional numeric passcode stored through SharedpreferencesManager, where a null or
 * empty saved value means none is set. A switch turns it on or off and a button changes it.
 * Turning on opens PascodeSetup with request code 101, while turning off or changing first asks
 * for the current code in a dialog. A wrong entry shows an error dialog whose Continue reopens the
 * same prompt. onActivityResult and the dialog handlers bring the switch and button back in line
 * with what is saved, using swIsChanging to tell their own switch changes apart from the user's.
 */
package crbt.mobileapp.itpro.com.crbt669.SettingApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

public class PascoceManager extends BaseActivity {
    Switch swChagePascode;
    Button btChangePascode;
Activity context;
    /**
     * Set just before a programmatic setChecked that will flip the switch; the listener clears it
     * on that change instead of acting. It has to be set only when the state really changes,
     * otherwise the next flip by the user is swallowed.
     */
    boolean  swIsChanging = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_pascoce_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.NAV_PRIVATE));

        swChagePascode = (Switch)findViewById(R.id.swChagePascode);
        btChangePascode = (Button)findViewById(R.id.btChangePrivateCode);
        String pascode = SharedpreferencesManager.getSavedPascode(this);

        // The initial state is applied before the listener is attached, so this setChecked opens
        // no dialog or activity.
        if (pascode==null || pascode.equals("") )
        {
            activeTurnedOffPascode();
        }
        else {
            activeTurnedOnPascode();
        }


        // swIsChanging marks a programmatic switch change that must not trigger a dialog
        swChagePascode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    if (swIsChanging)
                        swIsChanging = false;
                    else
                        startSetPasCodeActivity();

                }
                else
                {
                    if (swIsChanging)
                        swIsChanging = false;
                    else
                        offPascode();
                }
            }
        });

        btChangePascode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePascode();
            }
        });
    }

    private void startSetPasCodeActivity(){
        Intent i = new Intent(context, PascodeSetup.class);
        // Request code 101 is matched in onActivityResult; both turning the passcode on and
        // changing it use this path.
        startActivityForResult(i,101);
    }

    /**
     * Rebuilt by each prompt; only the latest builder is held.
     */
    private AlertDialog.Builder pascodeDialogBuilder;

    /**
     * The back key on the off prompt or on its error dialog works like Cancel: the switch goes
     * back on, so it shows the passcode that is still saved.
     */
    private final DialogInterface.OnCancelListener offPascodeCancelled = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            // The Cancel button's handler has already set the switch back on and then calls
            // dialog.cancel(), which also lands here. This check stops a second, no-op setChecked
            // from leaving swIsChanging set.
            if (!swChagePascode.isChecked()) {
                swIsChanging = true;
                swChagePascode.setChecked(true);
            }
        }
    };

    private void changePascode()
    {
        pascodeDialogBuilder = new AlertDialog.Builder(context);
        pascodeDialogBuilder.setMessage(getString(R.string.PLEASE_ENTER_CODE));

// Use an EditText view to get user input.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTextColor(Color.BLACK);

        pascodeDialogBuilder.setView(input);


        pascodeDialogBuilder.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
                // Compares the typed text exactly with the saved code; on a match the prompt
                // closes and PascodeSetup replaces the code.
                if (input.getText().toString().equals(SharedpreferencesManager.getSavedPascode(context)))
                {
                    dialog.cancel();
                    startSetPasCodeActivity();
                }
                else
                {
                    // The name passed tells the error dialog which prompt to reopen.
                    showErrMessageDialogAndCallback(getString(R.string.WRONG_CODE_ALERT),"changePascode");
                }
            }
        });

        pascodeDialogBuilder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
                // Changing the code does not touch the switch, so cancelling needs no restore.
                dialog.cancel();
            }
        });

        pascodeDialogBuilder.show();
    }

    private void offPascode(){
        pascodeDialogBuilder = new AlertDialog.Builder(context);
        pascodeDialogBuilder.setMessage(getString(R.string.PLEASE_ENTER_CODE));

        // Use an EditText view to get user input.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTextColor(Color.BLACK);

        pascodeDialogBuilder.setView(input);


        pascodeDialogBuilder.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
                // The switch is already off here, because the user's flip is what opened this
                // prompt.
                if (input.getText().toString().equals(SharedpreferencesManager.getSavedPascode(context)))
                {
                    // An empty saved value means no passcode. activeTurnedOffPascode then finds
                    // the switch already off, so the listener does not fire.
                    SharedpreferencesManager.savePascode(context,"");
                    activeTurnedOffPascode();
                }
                else
                {
                    showErrMessageDialogAndCallback(getString(R.string.WRONG_CODE_ALERT), "offPascode");
                }
            }
        });

        pascodeDialogBuilder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
                // The user's flip left the switch off. The flag makes the listener ignore turning
                // it back on, which restores the state that matches the saved code.
                swIsChanging = true;
                swChagePascode.setChecked(true);
                dialog.cancel();
            }
        });
        // Covers the back key, which cancels the dialog without pressing either button.
        pascodeDialogBuilder.setOnCancelListener(offPascodeCancelled);

        pascodeDialogBuilder.show();
    }

    private void activeTurnedOnPascode() {

        // When called from onActivityResult, the switch is already on, so this setChecked changes
        // nothing and needs no flag.
        swChagePascode.setChecked(true);
        btChangePascode.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btChangePascode.setTextColor(Color.WHITE);
        btChangePascode.setEnabled(true);

    }

    /**
     * In onActivityResult the switch is checked, so swIsChanging is set first to stop offPascode
     * from running.
     */
    private void activeTurnedOffPascode() {
        swChagePascode.setChecked(false);
        btChangePascode.setBackgroundColor(Color.GRAY);
        btChangePascode.setTextColor(Color.BLACK);
        btChangePascode.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PascoceManager","onActivityResult");
        switch(requestCode) {
            case (101) :
                // On success the setup screen has already saved the code; the "SetPascodeSuccess"
                // extra is checked before the button is enabled.
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getStringExtra("result").equals("SetPascodeSuccess"))
                    {
                        activeTurnedOnPascode();
                    }
                } else {
                    // Setup was cancelled, by the up button or by the back key; this branch never
                    // reads data. The switch is turned back off only when no code is saved, so
                    // cancelling a change of an existing code leaves everything as it was.
                    if (SharedpreferencesManager.getSavedPascode(this)==null || SharedpreferencesManager.getSavedPascode(this).equals("") ) {
                        swIsChanging = true;
                        activeTurnedOffPascode();
                    }
                }
                break;
        }
    }

    private void showErrMessageDialogAndCallback(String errText,final String callbackMethod){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ERROR));
        alertDialog.setMessage(errText);

        alertDialog.setPositiveButton(getString(R.string.CONTINUE),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reopens the prompt that failed. For example, a wrong code while turning
                        // off shows offPascode again, with the switch still off.
                        if (callbackMethod.equalsIgnoreCase("offPascode"))
                        {
                            offPascode();
                        }
                        else if(callbackMethod.equalsIgnoreCase("changePascode"))
                        {
                            changePascode();
                        }
                    }
                });
        // Only the off path has to restore the switch when the error dialog is dismissed with
        // back; a failed change needs nothing.
        if (callbackMethod.equalsIgnoreCase("offPascode")) {
            alertDialog.setOnCancelListener(offPascodeCancelled);
        }

        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so only the up button is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:

                needCheckPascode = false;
                finish();
                break;
        }
        return true;
    }
}
