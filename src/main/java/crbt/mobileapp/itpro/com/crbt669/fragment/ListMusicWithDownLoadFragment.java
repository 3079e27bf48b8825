/*
 * An abstract list fragment that supplies ListMusicBaseFragment with its views, row layout, query
 * and list offset, and wires each row's play, download and send-gift buttons. A download click
 * shows a confirmation, then splits on login state. Logged-in users get an HTTP request through
 * VolleyJson with a progress dialog. Others are sent to an SMS compose screen. The reply comes
 * back through onDoneRequest, which uses the shared currentHttpRequest tag to hand it to
 * onDownloadSongResponse. Gift clicks either open SendGiftActivity or prompt for login. The fields
 * used by the getters are only assigned in onCreateView, so it has to run first.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fortysevendeg.swipelistview.SwipeListView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.Util.DialogBuilder;
import crbt.mobileapp.itpro.com.crbt669.activity.SendGiftActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.WelcomeScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.adapter.holder.SongHolder;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import org.json.JSONObject;

/**
 * Subclasses provide the query through data_current_query, which getRequestQuery passes to the
 * base class.
 */
public abstract class ListMusicWithDownLoadFragment extends ListMusicBaseFragment {
    public ImageView imgCurrentPlayIcon;
    /**
     * Created in onCreateView and not cancelable. showpDialog shows it before a download request,
     * and onDoneRequest hides it.
     */
    private ProgressDialog mProgressDialog;
    private int rowResourceID;
    protected String data_current_query;
    private ProgressBar prLoadingMusicList;
    private SwipeListView swipelistview;

    /**
     * The caller passes an already inflated rootView. The progress dialog, loading bar, list, row
     * layout and refresh layout are all assigned here before control moves to the base class's
     * onCreateView.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState,View rootView) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getString(R.string.SENDING_DOWN_REQUEST)); ;
        mProgressDialog.setCancelable(false);

        prLoadingMusicList = (ProgressBar) rootView.findViewById(R.id.prLoadingMusicList);
        swipelistview = (SwipeListView) rootView.findViewById(R.id.lvListMusic);
        // Sets the list's left edge to the value from getOffsetLeft: screen width minus the room
        // for three buttons and two margins.
        swipelistview.setLeft(getOffsetLeft());
        rowResourceID = R.layout.list_music_custom_row;



        // mSwipeRefreshLayout is an inherited field, so it is filled here from the same root view.
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.mSwipeRefreshLayout);

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    protected ProgressBar getPrLoadingMusicList(){
        return prLoadingMusicList;
    }

    @Override
    protected   SwipeListView getSwipelistview(){
        return swipelistview;
    }

    @Override
    protected  String getRequestQuery(){
        return data_current_query;
    }

    @Override
    protected int getRowResourceID(){
        return rowResourceID;
    }


    /**
     * Converts the button width and the margin from dimension resources through
     * SharedpreferencesManager.dpToPx, then subtracts three buttons and two margins from the
     * display width. For example, if the button becomes 144 px and the margin 24 px, a 1080 px
     * screen gives 1080 - 432 - 48 = 600.
     */
    @Override
    protected int getOffsetLeft (){

        Display d = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = d.getWidth();
        //get button width dpi
        String imgButtonWidthPx = getString(R.dimen.list_music_back_button_width);
        //get margin
        String list_music_margin_all =getString(R.dimen.list_music_margin_all);;


        //cacul offset ( 3 button + 2 margin)
        int offsetLeft = SharedpreferencesManager.dpToPx(getActivity(),imgButtonWidthPx)*3+
                SharedpreferencesManager.dpToPx(getActivity(),list_music_margin_all)*2;

        //get list width
        return width - offsetLeft;
    }

    @Override
    protected ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    /**
       *
      * Methode for set up custom ListView Rows
      */
    @Override
    public void setupView(final SongHolder song) {
        // The three buttons are looked up in this row's convertView. Each listener captures the
        // final song holder, so a click acts on that row's song.
        ImageView btDownload  = (ImageView) song.convertView.findViewById(R.id.btDownload);
        ImageView btPlay = (ImageView)song.convertView.findViewById(R.id.btPlay);
        ImageView btSendGiff = (ImageView)song.convertView.findViewById(R.id.btSendGiff);

        // new playIcon on click event listener
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays by list position through the inherited playerFragment.
                playerFragment.playSongAt(song.position);
            }
        });

        // new download button
        btDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The template's [SONGNAME] and [FEESONG] placeholders take the row's displayed
                // name and price text. [FEEDAILY] always gets the fixed text "200".
                String confirmDownload =getActivity().getString(R.string.DONWLOAD_CONFIRMATION);
                //replace song name
                confirmDownload = confirmDownload.replace("[SONGNAME]",song.txtSongname.getText());
                confirmDownload = confirmDownload.replace("[FEESONG]", song.txtPrice.getText()).replace("[FEEDAILY]", "200");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.CONFIRMATION_TITLE));
                // Setting Dialog Message
                alertDialog.setMessage(confirmDownload);
                // Setting Positive "Yes" Btn
                alertDialog.setPositiveButton(getString(R.string.CONTINUE),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A logged-in user gets a direct server request. Anyone else goes
                                // through the SMS confirmation instead.
                                if(CommonMethod.checkLogin(getActivity())){
                                    downloadSongRequest(song.code);
                                }else{
                                    //redirect go SMS.
                                    downloadSongViaSms(song.code);
                                }

                            }
                        });
                // Setting Negative "NO" Btn
                alertDialog.setNegativeButton(getActivity().getString(R.string.CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog, and no request is made.
                                dialog.cancel();
                            }
                        });
                // Showing Alert Dialog
                alertDialog.show();

            }
        });

        btSendGiff.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSendGiftButtonClick(song);
            }
        });

    }
    // send gift button click
    private void doSendGiftButtonClick(SongHolder song) {
        // When not logged in, a dialog offers to open WelcomeScreenActivity, and "later" does
        // nothing. Otherwise the tone code, price text and name are passed as string extras to
        // SendGiftActivity.
        if(!CommonMethod.checkLogin(getActivity())){
            // redirect to login page.
            DialogBuilder.makeDialog(getActivity(), getActivity().getString(R.string.LOGIN_REQUIREMENT),
                    getActivity().getString(R.string.LOGIN_REQUIREMEN_MSG), getActivity().getString(R.string.NAV_LOGIN),
                    getActivity().getString(R.string.LATER), new DialogBuilder.DialogClick() {
                        @Override
                        public void onOkClick() {
                            Intent i = new Intent(getActivity(), WelcomeScreenActivity.class);
                            startActivity(i);
                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });
        }else{
            Intent intent = new Intent(getActivity(), SendGiftActivity.class);
            Bundle b = new Bundle();
            b.putString("toneCode",song.code);
            b.putString("tonePrice",song.txtPrice.getText().toString());
            b.putString("toneName",song.txtSongname.getText().toString());
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    // request dowload via sms
    private  void downloadSongViaSms(final String songCode){
        // This is a second confirmation. The negative label is null, and onCancelClick is empty.
        DialogBuilder.makeDialog(getActivity(), getString(R.string.CONFIRMATION_TITLE),
                getActivity().getString(R.string.CONFIRM_DOWNLOAD_VIA_SMS), getString(R.string.CONTINUE),null,
                new DialogBuilder.DialogClick() {
                    @Override
                    public void onOkClick() {
                        // Opens the messaging app with the recipient and the song code as the body
                        // already filled in. The user still has to send it.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address","669");
                        smsIntent.putExtra("sms_body", songCode);
                        smsIntent.putExtra("exit_on_sent", true);
                        startActivity(smsIntent);
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        // Only request code 3000 is logged, with its result. Every result still reaches the base
        // class.
        if (requestCode == 3000){
            if (resultCode == Activity.RESULT_OK){
                Log.d("anhnt","send ok");
            }
            else {
                Log.d("anhnt","send not ok");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //send request to download.
    private void downloadSongRequest(String songCode){
        // Tags the pending call so onDoneRequest can tell that the reply belongs to a download.
        currentHttpRequest = "downloadSong";
        // Builds the request body from the stored phone number, the tone code and the stored uuid,
        // in that order.
        String dataReq = "act=download&phone="+ SharedpreferencesManager.getPhoneNumber(getActivity())+"&tone_code="+songCode+"&uuid="+SharedpreferencesManager.getUuid(getActivity());
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // The dialog is shown before the request so it blocks input until onDoneRequest hides it.
        showpDialog();
        // Passes this fragment as the callback, along with the public key and host read from
        // resources.
        VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey,server_host, this);

    }
    // handle when reponse
    private void onDownloadSongResponse(JSONObject response){
        // org.json getString throws when a key is missing. That exception is caught below and
        // printed, so no dialog is shown and the progress dialog has already been hidden.
        try {
            String success = response.getString("success");
            String alertText="";
            if (success.equals("1")) {
                //download complete.
                String alertTitle = getActivity().getString(R.string.SUCCESSFULLY);
                // A "buffe" value of "1" picks the alternate success text. Any other value gives
                // the plain success text.
                if(response.getString("buffe").equals("1")) {
                    alertText = getActivity().getString(R.string.DOWNLOAD_SUCCESS_BUFFE);
                }else{
                    alertText = getActivity().getString(R.string.DOWNLOAD_SUCCESS);
                }
                CommonMethod.showMessageDialog(getActivity(),alertText,alertTitle);
            } else {
                //else show some error
                String errorcode = response.getString("errorcode");
                if(errorcode.equals("1")) {
                    alertText= getActivity().getString(R.string.PHONE_ERROR);
                }else if(errorcode.equals("2"))
                {
                    alertText=getActivity().getString(R.string.DOWNLOAD_SERVER_ERROR);
                }
                else if(errorcode.equals("6")) {
                    alertText=getActivity().getString(R.string.DOWNLOAD_DOWNLOADED_ALREADY);
                }
                else if(errorcode.equals("7")) {
                    //not found song
                    alertText=getActivity().getString(R.string.DOWNLOAD_NOT_EXIST_SONG);
                }else if(errorcode.equals("8")) {
                    alertText=getActivity().getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                }
                else if(errorcode.equals("9")) {
                    alertText=getActivity().getString(R.string.DOWNLOAD_LIMITATION);
                }

                CommonMethod.showErrMessageDialog(getActivity(),alertText);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
         *
        convert dpi to px
     */
    public int convertDpToPixel(float dp) {
        // Scales dp by densityDpi divided by the 160 dpi baseline, then truncates. For example, 10
        // dp at 480 dpi gives 30 px, and 10.5 dp at 240 dpi gives 15.75, which becomes 15.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }
    /**
     * Method to hide keyboard
     * @param view
     */

    public void hideKeyboard(View view) {
        // Hides the soft keyboard using the window token of the given view, so the view must be
        // attached to a window.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //Method for show loading dialog

    public void showpDialog() {
        // The guard keeps a dialog that is already showing from being shown again. hidepDialog
        // likewise only dismisses it when it is visible.
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    public void hidepDialog() {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }


    @Override
    public void onDoneRequest(JSONObject response) {
        // Only a reply tagged "downloadSong" (any case) hides the dialog and is parsed here. Every
        // reply, tagged or not, is then passed to the base class.
        if(currentHttpRequest.equalsIgnoreCase("downloadSong")){
            hidepDialog();
            onDownloadSongResponse(response);
        }
        super.onDoneRequest(response);
    }
}
