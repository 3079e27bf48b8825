/*
 * Shows the user's album of tones in a swipe list and lets the user switch each tone's status or
 * remove it from the album through the server. onCreateView binds the views and the progress
 * dialog, runs the base setup, then loads; the base loader pulls the query, row layout and views
 * through the overridden getters. Status and delete actions pass a confirmation dialog, then send
 * a VolleyJson request with this fragment as callback. currentHttpRequest tags the pending request
 * so onDoneRequest can route the JSON reply, and the handlers read the row saved in a field at
 * send time, so each reply is matched to the most recent request.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fortysevendeg.swipelistview.SwipeListView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.adapter.holder.SongHolder;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import org.json.JSONObject;

public class MyAlbumFragment extends ListMusicBaseFragment {

    /**
     * Row layout set in onCreateView and handed to the base list through getRowResourceID.
     */
    private int rowResourceID;

    /**
     * Sort column for the album query; nothing in this class changes it from "posted_date".
     */
    private String currentOrderType = "posted_date";

    /**
     * Query string built by loadMyAlbum and returned by getRequestQuery; null until loadMyAlbum
     * first runs.
     */
    String data_current_query;

    SwipeListView swipelistview;

    ProgressBar prLoadingMusicList;

    /**
     * One blocking dialog shared by the status and delete requests: shown when either is sent and
     * dismissed in onDoneRequest. It is not cancelable, so the back key cannot close it while a
     * request is pending.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_album_fragment, container,
                false);
        swipelistview = (SwipeListView) rootView.findViewById(R.id.lvListMusic);
        rowResourceID = R.layout.my_album_custom_row;
        prLoadingMusicList = (ProgressBar) rootView.findViewById(R.id.prLoadingMusicList);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getActivity().getString(R.string.SENDING_DOWN_REQUEST));
        mProgressDialog.setCancelable(false);

        // Set before the base onCreateView is called, so the field is already assigned during that
        // call.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mSwipeRefreshLayout);
        super.onCreateView(inflater,container,savedInstanceState);

        // Runs last, because the loader reads the list view, progress bar and query through the
        // getters assigned above.
        loadMyAlbum();
        return rootView;
    }

    /**
     * Builds the album query sorted by currentOrderType, newest first, e.g.
     * "act=user-album&phone=<number>&orderby=posted_date&ordertype=desc". The base loader reads it
     * through getRequestQuery.
     */
    public void loadMyAlbum() {
        data_current_query = "act=user-album" + "&phone="
                + SharedpreferencesManager.getPhoneNumber(getActivity())
                + "&orderby=" + currentOrderType + "&ordertype=desc";
        loadNewListMusic();
    }

    @Override
    protected ProgressBar getPrLoadingMusicList() {
        return prLoadingMusicList;
    }

    @Override
    protected SwipeListView getSwipelistview() {
        return swipelistview;
    }

    @Override
    protected String getRequestQuery() {
        return data_current_query;
    }

    /**
     * This fragment supplies no post data for the album request.
     */
    @Override
    protected String getPostData() {
        return null;
    }

    @Override
    protected int getRowResourceID() {
        return rowResourceID;
    }

    @Override
    protected ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    @Override
    protected View getNoResultView() {
        // This layout provides no separate view for an empty result.
        return null;
    }

    /**
     * Width left for a row: screen width minus two button widths and two margins. The dimensions
     * are read as strings and converted by dpToPx. For example, 720 px with a 48 px button and an
     * 8 px margin gives 720 - (96 + 16) = 608.
     */
    @Override
    protected int getOffsetLeft() {
        Display d = ((WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = d.getWidth();
        String imgButtonWidthPx = getString(R.dimen.list_music_back_button_width);
        String list_music_margin_all = getString(R.dimen.list_music_margin_all);
        int offsetLeft = (SharedpreferencesManager.dpToPx(getActivity(),
                imgButtonWidthPx) * 2)
                + (SharedpreferencesManager.dpToPx(getActivity(),
                list_music_margin_all) * 2);
        return width - offsetLeft;
    }

    /**
     * Row whose status change is pending: set on a status-button click and read by the
     * confirmation dialog, the request builder and the response handler.
     */
    private SongHolder songHolderChangingStatus;
    /**
     * Row whose removal is pending; onDeleteResponse removes the list entry at its position.
     */
    private SongHolder songHolderDeleting;
    /**
     * Row currently showing its item spinner after a tap, so the spinner can be hidden when
     * another row is tapped.
     */
    private SongHolder currentSongHolder;

    /**
     * Called for each row holder: paints the row from its active flag and wires the delete and
     * status buttons, whose listeners keep this holder.
     */
    @Override
    public void setupView(final SongHolder song) {

        // set status button
        ImageView btStatus = (ImageView) song.convertView
                .findViewById(R.id.btStatus);

        // Only 0 counts as inactive; any other value is painted active, and activeRow then stores
        // it as 1.
        if (song.active == 0) {
            deactiveRow(song);
        } else {
            activeRow(song);
        }


        /*** Add delete icon ***/
        ImageView btDelete = (ImageView) song.convertView
                .findViewById(R.id.btDelete);

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSong(song);
            }
        });

        btStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in a field before the dialog opens, because the dialog callback and the
                // later response handler take no row argument.
                songHolderChangingStatus = song;
                changeSongstatus();
            }
        });
    }

    /**
     * activeRow and deactiveRow keep the local flag, the list's song and the row colours in step.
     * They change nothing on the server.
     */
    private void activeRow(SongHolder song) {
        song.active = 1;
        // Mirrors the flag into the list entry at the holder's position, so the data the adapter
        // reads agrees with the row; the position must be a valid index into data_list.
        data_list.get(song.position).active = 1;
        ImageView btStatus = (ImageView) song.convertView
                .findViewById(R.id.btStatus);
        btStatus.setBackgroundColor(getActivity().getResources().getColor(
                R.color.sad_face_bgr));
        btStatus.setImageResource(R.drawable.in);
        song.convertView.findViewById(R.id.front).setBackgroundColor(
                getResources().getColor(R.color.list_music_row_active));
    }

    private void deactiveRow(SongHolder song) {
        song.active = 0;
        data_list.get(song.position).active = 0;
        ImageView btStatus = (ImageView) song.convertView
                .findViewById(R.id.btStatus);
        btStatus.setBackgroundColor(getActivity().getResources().getColor(
                R.color.smile_face_bgr));
        btStatus.setImageResource(R.drawable.out);
        song.convertView.findViewById(R.id.front).setBackgroundColor(
                getResources().getColor(R.color.list_music_row_deactive));
    }

    /**
     * Chooses the prompt from the current flag: an active row (1) asks to deactivate, any other
     * asks to activate. Only Continue sends the request; Cancel changes nothing.
     */
    private void changeSongstatus() {
        String confirmText;
        if (songHolderChangingStatus.active == 1) {
            confirmText = getActivity().getString(
                    R.string.DEACTIVATE_CONFIRMATION);
        } else {
            confirmText = getActivity()
                    .getString(R.string.ACTIVATE_CONFIRMATION);
        }
        // [SONGNAME] in the prompt is replaced by the row's displayed title.
        confirmText = confirmText.replace("[SONGNAME]",
                songHolderChangingStatus.txtSongname.getText());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());
        alertDialog.setMessage(confirmText);

        // On pressing continue button
        alertDialog.setPositiveButton(getString(R.string.CONTINUE),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        statusSongRequest();
                    }
                });

        // on pressing cancel button
        alertDialog.setNegativeButton(getActivity().getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Asks for confirmation with the song's title in the message; only Yes sends the removal
     * request.
     */
    private void deleteSong(final SongHolder song) {
        String confirmText = getActivity().getString(
                R.string.DELETE_CONFIRMATION);
        confirmText = confirmText.replace("[SONGNAME]", song.txtSongname.getText());
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());

        alertDialog.setTitle(getActivity().getString(R.string.ARE_YOU_SURE));
        alertDialog.setMessage(confirmText);

// On pressing yes button
        alertDialog.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes any swiped-open row and sets currentOpenList to -1 before the
                        // request, so no row stays open while the list may shrink.
                        swipelistview.closeOpenedItems();
                        currentOpenList = -1;
                        deleteSongRequest(song);


                    }
                });

// on pressing no button
        alertDialog.setNegativeButton(getActivity()
                        .getString(R.string.NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

// Showing Alert Message
        alertDialog.show();
    }

    /**
     * Sends the opposite of the current flag: a row at 1 sends status=0, any other sends status=1.
     * The row itself is left untouched until the reply reports success.
     */
    private void statusSongRequest() {
        // Tag read by onDoneRequest to route the reply to onStatusSongRequestResponse.
        currentHttpRequest = "statusSong";
        Resources res = getActivity().getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);

        int status;
        if (songHolderChangingStatus.active == 1) {
            status = 0;
        } else {
            status = 1;
        }

        String data = "act=status-song&phone="
                + SharedpreferencesManager.getPhoneNumber(getActivity())
                + "&status=" + status + "&uuid="
                + SharedpreferencesManager.getUuid(getActivity())
                + "&tone_code=" + songHolderChangingStatus.code;
        mProgressDialog.show();
        VolleyJson
                .makeJsonObjectRequest(data, rsaPublicKey, server_host, this);

        songHolderDeleting = songHolderChangingStatus;
    }

    /**
     * Both "success" and "errorcode" are read first, so a reply lacking either key throws a
     * JSONException, which is caught and printed with no dialog. On "1" the row is flipped using
     * its still unchanged flag: 0 becomes active, anything else inactive. Error codes 1, 2, 7, 8,
     * 11, 15 and 17 each show a message; any other code shows nothing.
     */
    private void onStatusSongRequestResponse(JSONObject response) {
        try {
            String success = response.getString("success");
            String errorcode = response.getString("errorcode");
            if (success.equals("1")) {
                String alertText;
                if (songHolderChangingStatus.active == 0) {
                    activeRow(songHolderChangingStatus);
                    alertText = getActivity().getString(
                            R.string.ACTIVATE_SUCCESS);
                } else {
                    deactiveRow(songHolderChangingStatus);
                    alertText = getActivity().getString(
                            R.string.DEACTIVATE_SUCCESS);
                }
                alertText = alertText.replace("[SONGNAME]",
                        songHolderChangingStatus.txtSongname.getText());
                showMessageDialog(alertText);

            } else {
                if (errorcode.trim().equals("1")) {
                    String errText = getString(R.string.PHONE_ERROR);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("2")) {
                    String errText = getString(R.string.GETPIN_ERROR);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("7")) {
                    String errText = getString(R.string.DOWNLOAD_NOT_EXIST_SONG);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("8")) {
                    String errText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("11")) {
                    String errText = getActivity().getString(
                            R.string.SONG_NOT_EXIST_IN_ALBUM);
                    errText = errText.replace("[SONGNAME]",
                            songHolderChangingStatus.txtSongname.getText());
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("15")) {
                    String errText = getActivity().getString(
                            R.string.YOU_NOT_REGISTER);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("17")) {
                    // Code 17 shows a fixed English text rather than a string resource.
                    String errText = "Wrong Status";
                    showErrorMessageDialog(errText);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the removal query from the stored phone, the tone code and the uuid, shows the
     * blocking dialog and sends it with this fragment as callback.
     */
    private void deleteSongRequest(final SongHolder song) {
        // Tag read by onDoneRequest to route the reply to onDeleteResponse.
        currentHttpRequest = "deleteSong";
        Resources res = getActivity().getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);

        String data = "act=del-song&phone="
                + SharedpreferencesManager.getPhoneNumber(getActivity())
                + "&tone_code=" + song.code + "&uuid="
                + SharedpreferencesManager.getUuid(getActivity());

        mProgressDialog.show();
        VolleyJson
                .makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
        songHolderDeleting = song;


    }

    /**
     * On "1" the entry is removed by index, so later entries shift down: deleting position 2 of 5
     * leaves 4 entries, and the old position 3 becomes 2; notifyDataSetChanged then redraws the
     * list. Codes 1, 2, 8 and 11 show messages, other codes nothing, and a missing key ends in the
     * caught exception.
     */
    private void onDeleteResponse(JSONObject response) {
        try {
            String success = response.getString("success");
            String errorcode = response.getString("errorcode");

            if (success.equals("1")) {
                data_list.remove(songHolderDeleting.position);
                adapter.notifyDataSetChanged();
                showMessageDialog(getActivity().getString(
                        R.string.DELETE_SONG_SUCCESSFULLY));
            } else {
                if (errorcode.trim().equals("1")) {
                    String errText = getString(R.string.PHONE_ERROR);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("2")) {
                    String errText = getString(R.string.GETPIN_ERROR);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("8")) {
                    String errText = getActivity().getString(
                            R.string.DOWNLOAD_LOGGED_BY_OTHER);
                    showErrorMessageDialog(errText);
                } else if (errorcode.trim().equals("11")) {
                    String errText = getActivity().getString(
                            R.string.SONG_NOT_EXIST_IN_ALBUM);
                    errText = errText.replace("[SONGNAME]",
                            songHolderDeleting.txtSongname.getText());
                    showErrorMessageDialog(errText);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the item spinner from the previous tapped row to this one, then asks the player to
     * start the song at the holder's position.
     */
    @Override
    public void onClickFrontView(int position) {
        if(currentSongHolder!=null){
            currentSongHolder.pgListMusicItem.setVisibility(View.INVISIBLE);;
        }
        currentSongHolder = getSongHolderByPosition(position);

        currentSongHolder.pgListMusicItem.setVisibility(View.VISIBLE);

        playerFragment.playSongAt(currentSongHolder.position);
    }

    /**
     * The blocking dialog is dismissed before the handler runs, so the result dialog is not hidden
     * under it. A "user-status" reply only hides the list's progress bar. The base handler is
     * called afterwards with the same reply for every tag.
     */
    @Override
    public void onDoneRequest(JSONObject response) {
        if (currentHttpRequest.equals("deleteSong")) {
            mProgressDialog.dismiss();
            onDeleteResponse(response);
        } else if (currentHttpRequest.equals("statusSong")) {
            mProgressDialog.dismiss();
            onStatusSongRequestResponse(response);
        }else if (currentHttpRequest.equals("user-status")) {
            prLoadingMusicList.setVisibility(View.INVISIBLE);
        }
        super.onDoneRequest(response);
    }

    /**
     * Plain message dialog; the empty listener leaves the OK button to close it.
     */
    private void showMessageDialog(String text) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Message
        alertDialog.setMessage(text);

        // Setting OK Button
        alertDialog.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();
    }

    /**
     * Same as showMessageDialog but with the error title.
     */
    private void showErrorMessageDialog(String errText) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.ERROR));

        // Setting Dialog Message
        alertDialog.setMessage(errText);

        // Setting OK Button
        alertDialog.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

}
