/*
 * Collects a new passcode twice and checks that both entries are filled in and equal. It then
 * saves the code through SharedpreferencesManager and returns RESULT_OK with a "SetPascodeSuccess"
 * extra to the caller. The up button instead returns RESULT_CANCELED.
 */
package crbt.mobileapp.itpro.com.crbt669.SettingApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

public class PascodeSetup extends BaseActivity implements View.OnClickListener{

    EditText txtInputCode,txtInputCodeConfirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pascode_setup);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.NAV_INPUTCODE));

        Button btDoneSavePascode = (Button) findViewById(R.id.btDoneSavePascode);
        btDoneSavePascode.setOnClickListener(this);

        txtInputCode = (EditText) findViewById(R.id.txtInputCode);
        txtInputCodeConfirm = (EditText) findViewById(R.id.txtInputCodeConfirm);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:

                // An empty intent goes back with the cancel, so the caller gets RESULT_CANCELED
                // and no "result" extra.
                Intent returnIntent = new Intent();
                needCheckPascode = false;
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both entries are trimmed before every check, so a field holding only spaces counts as
        // empty.
        if ( txtInputCode.getText().toString().trim().equals("") || txtInputCodeConfirm.getText().toString().trim().equals("") )
        {
            CommonMethod.showErrMessageDialog(PascodeSetup.this, getString(R.string.PLEASE_ENTER_CODE));
            return;
        }
        // Compared after trimming: for example, "1234 " and "1234" match, and "1234" is what gets
        // saved.
        if (!txtInputCode.getText().toString().trim().equals(txtInputCodeConfirm.getText().toString().trim()))
        {
            CommonMethod.showErrMessageDialog(PascodeSetup.this, getString(R.string.PRIVATE_CODE_NOT_MATCH));
            return;
        }
        // Saves the trimmed value, replacing any earlier code.
        SharedpreferencesManager.savePascode(this, txtInputCode.getText().toString().trim());
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "SetPascodeSuccess");
        setResult(Activity.RESULT_OK, returnIntent);


        needCheckPascode = false;
        finish();
    }
}
