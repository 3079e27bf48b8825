/*
 * Lets a user gift a ringback tone to another phone number. The tone code, name and price arrive
 * as intent extras, and the user types a receiver or picks one from contacts and chooses a month
 * count. After a confirmation dialog, a gift-song POST goes out through VolleyJson while a
 * progress dialog is shown. The reply returns through onDoneRequest, which uses currentHttpRequest
 * to route it to onSendGiftSongResponse, and that shows the success or a mapped error in a dialog.
 * Both callbacks dismiss the progress dialog before passing control on to BaseActivity.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.Util.Constant;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import org.json.JSONObject;

public class SendGiftActivity extends BaseActivity implements VolleyJson.VolleyJsonDoneRequestAction{

    /**
     * Receiver number, filled by typing or by the contact picker. Both the blank check and the
     * request builder read it.
     */
    private EditText txtReceiveNumber;
    private Spinner spPeriod;
    private String toneName,tonePrice;
    /**
     * Tag of the request in flight. It is set to "sendGiftSong" just before sending, so that
     * onDoneRequest knows which handler owns the reply.
     */
    protected String currentHttpRequest;
    private String toneCode;
    /**
     * Not cancelable, so the user cannot dismiss it while the gift request runs.
     * sendGiftSongRequest shows it, and either callback dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.GIFT));
        setContentView(R.layout.send_gift_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras must be present: a launch with none makes getExtras return null, and these
        // reads then fail.
        Bundle bundle=getIntent().getExtras();
        toneCode=bundle.getString("toneCode");
        toneName=bundle.getString("toneName");
        tonePrice=bundle.getString("tonePrice");

        mProgressDialog=new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.SENDING_DOWN_REQUEST));
        mProgressDialog.setCancelable(false);

        txtReceiveNumber=(EditText)findViewById(R.id.txtReceiveNumber);
        spPeriod=(Spinner)findViewById(R.id.spPeriod);

        Button btGift=(Button)findViewById(R.id.btGift);
        btGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGift();
            }
        });
        ImageView btChoseContact=(ImageView)findViewById(R.id.btChoseContact);
        btChoseContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // Clears the flag inherited from BaseActivity before handing control to the
                // contact picker.
                needCheckPascode=false;
                // The picked contact comes back to onActivityResult under Constant.ARSendGift.
                startActivityForResult(pickContact, Constant.ARSendGift);

            }
        });
    }

    /**
     * Checks for blank only after trimming, so "   " is rejected while " 123" goes on to the
     * confirmation.
     */
    private void sendGift(){
        if(txtReceiveNumber.getText().toString().trim().equals("")) {
            CommonMethod.showErrMessageDialog(this, getString(R.string.GIFT_PHONE_NUMBER_BLANK));
        }else{
            showConfirmationSendGift();
        }
    }

    /**
     * Builds the confirmation text by replacing the [SONGNAME], [FEESONG] and [PHONENUMBER]
     * placeholders in the string resource. Nothing is sent until Continue is pressed, and Cancel
     * only closes the dialog.
     */
    private void showConfirmationSendGift(){
        String confirmText=getString(R.string.GIFT_CONFIRMATION);
        confirmText=confirmText.replace("[SONGNAME]",toneName);
        confirmText=confirmText.replace("[FEESONG]",tonePrice);
        confirmText=confirmText.replace("[PHONENUMBER]",txtReceiveNumber.getText());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.CONFIRMATION_TITLE));
        alertDialog.setMessage(confirmText);
        alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendGiftSongRequest();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send_gift, menu);
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled. A cancelled pick (not RESULT_OK) leaves the
        // typed number unchanged.
        if (requestCode == Constant.ARSendGift) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();

                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME };
                // Queries the picked URI for the phone number and display name columns and reads
                // the first row. The number then overwrites whatever was typed in the field.
                Cursor cursor = getContentResolver()
                        .query(contactData, projection, null, null, null);
                cursor.moveToFirst();

                int column = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(column);

                int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                cursor.getString(nameColumn);

                txtReceiveNumber.setText(number);
                cursor.close();
            }
        }

    }

    /**
     * Builds two parameter strings. dataReq carries the action, the sender's saved phone, the
     * receiver and the device uuid, while data carries the tone code and month count. Both go to
     * VolleyJson.makePostRequest together with the RSA public key and server host resources, and
     * the returned tag is kept in currentTagVolleyJson.
     */
    private void sendGiftSongRequest(){
        currentHttpRequest="sendGiftSong";
        String dataReq="act=gift-song";
        dataReq+="&phone="+SharedpreferencesManager.getPhoneNumber(this);
        // The receiver is sent exactly as typed, without trimming, URL-encoded.
        dataReq+="&reciver="+Uri.encode(txtReceiveNumber.getText().toString());

        dataReq+="&uuid="+ SharedpreferencesManager.getUuid(this);

        // the spinner item starts with the number of months
        String period=spPeriod.getSelectedItem().toString();
        String [] param_period=period.split(" ");
        // For example, a selected item "3 months" splits on spaces into ["3", "months"], so
        // month=3 is sent.
        period=param_period[0];
        String data="tone_code="+toneCode+"&month="+period;

        Resources res=getResources();
        String rsaPublicKey=res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host=res.getString(R.string.SERVER_HOST);

        mProgressDialog.show();
        currentTagVolleyJson=VolleyJson.makePostRequest(dataReq, data, rsaPublicKey, server_host,this);
    }

    /**
     * A success value of "1" shows the success message. Otherwise, errorcode selects one of nine
     * messages (codes 1, 2, 7, 8 and 12 to 16), and any other code leaves the text empty. A
     * missing key throws, the exception is caught and only logged, and then no dialog appears.
     */
    private void onSendGiftSongResponse(JSONObject json){
        try {
            String success=json.getString("success");
            String alertText="";
            String alertTitle="";
            if(success.equals("1")){
                alertText=getString(R.string.GIFT_SONG_SUCCESSFULLY);
                CommonMethod.showMessageDialog(this,alertText,alertTitle);
            }else {
                String errorcode=json.getString("errorcode");
                if(errorcode.equals("1")){
                    alertText=getString(R.string.PHONE_ERROR);
                }else if(errorcode.equals("2")){
                    alertText=getString(R.string.DOWNLOAD_SERVER_ERROR);
                }else if(errorcode.equals("7")){
                    alertText=getString(R.string.DOWNLOAD_NOT_EXIST_SONG);
                }else if(errorcode.equals("8")){
                    alertText=getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                }else if(errorcode.equals("12")){
                    alertText="Gift Month must in range 1-9 and is numberic";
                }else if(errorcode.equals("13")){
                    alertText=getString(R.string.GIFT_SONG_DOWNLOADED);
                }else if(errorcode.equals("14")){
                    alertText=getString(R.string.GIFT_RECEIVER_NOT_REG);
                }else if(errorcode.equals("15")){
                    alertText=getString(R.string.YOU_NOT_REGISTER);
                }else if(errorcode.equals("16")){
                    alertText=getString(R.string.GIFT_NOT_SAME_CARRIER);
                }
                CommonMethod.showErrMessageDialog(this,alertText);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override

    public void onDoneRequest(JSONObject response) {
        // Only the gift reply gets this handling, and the base class receives every response
        // afterwards.
        if(currentHttpRequest.equalsIgnoreCase("sendGiftSong")) {
            mProgressDialog.dismiss();
            onSendGiftSongResponse(response);
        }
        super.onDoneRequest(response);

    }

    @Override
    public void onErrorRequest(Exception ex) {
        // Closes the blocking dialog on failure too, before the base class handles the error.
        mProgressDialog.dismiss();
        super.onErrorRequest(ex);
    }
}
