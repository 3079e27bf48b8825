/*
 * Shows a three-entry settings list and a cancel-service button, and talks to the server through
 * VolleyJson with this fragment as the callback. onCreateView builds the list, disables the button
 * and sends a user-status request; when the reply reports an active status, the button is enabled,
 * and tapping it asks for confirmation before an unregister request is sent. Both requests share
 * one callback pair, so current_http_request_state is set just before each send and read in
 * onDoneRequest and onErrorRequest to route the reply. currentTagRequest holds the tag of the
 * pending request so onDetach can cancel it. List taps are passed by position to the host activity
 * through Callbacks.
 */
package crbt.mobileapp.itpro.com.crbt669.SettingApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.TimeoutError;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingListFragment.Callbacks} interface
 * to handle interaction events.
 */
public class SettingListFragment extends Fragment implements VolleyJson.VolleyJsonDoneRequestAction {

    /**
     * One row of the settings list; the adapter below reads only title.
     */
    class SettingItem{
        String title;
        boolean is_startOfGroup;
        SettingItem(String title, boolean is_startOfGroup){
            this.title = title;
            this.is_startOfGroup = is_startOfGroup;
        }
    }

    /**
     * Inflates the given row layout and fills its txtTitle from each SettingItem, keeping data as
     * the list that was handed to the superclass.
     */
    class SettingListItemAdapter extends ArrayAdapter<SettingItem>{

        List<SettingItem> data;
        Context context;
        int resource;

        public SettingListItemAdapter(Context context, int resource, List<SettingItem> data) {
            super(context, resource, data);
            this.data = data;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = data.get(position);

            SettingItemHolder holder;
            // A new row view is inflated only when the ListView offers none to recycle; the holder
            // stored as the view's tag caches the TextView lookup, so recycled rows skip
            // findViewById.
            if(convertView == null){
                holder = new SettingItemHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(resource, parent, false);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

                convertView.setTag(holder);
            }else{
                holder = (SettingItemHolder) convertView.getTag();
            }

            holder.txtTitle.setText(item.title);

            return convertView;
        }

        class SettingItemHolder{
            TextView txtTitle;
        }
    }

    Button btCancelService;
    List <SettingItem> data;
    SettingListItemAdapter adapter;

    //variable for processing http request
    private int current_http_request_state;
    /**
     * Values for current_http_request_state; the two must stay distinct, since the done and error
     * callbacks tell the requests apart only by this number.
     */
    private final int REQUEST_UNREGISTER = 0;
    private final int REQUEST_GET_USER_STATUS = 1;
    String currentTagRequest; // request tag of currently http

    /**
     * The host activity, cast in onAttach and cleared in onDetach; list item clicks are sent
     * through it.
     */
    private Callbacks mListener;
    private ProgressDialog mProgressDialog; // for some http request that do background



    public SettingListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the user cannot dismiss it while unregister runs. It is closed only
        // in onDoneRequest or onErrorRequest, or in onDetach when that cancels the request.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting_list, container, false);

        ListView lvSettingList = (ListView) rootView.findViewById(R.id.lvSettingList);

        // The rows are built in a fixed order, so the position given to the host is 0 for about, 1
        // for set passcode and 2 for change language.
        data = new ArrayList<>();
        SettingItem st;
        st = new SettingItem(getString(R.string.ABOUT), true);
        data.add(st);
        st = new SettingItem(getString(R.string.SET_PASSCODE), true);
        data.add(st);
        st = new SettingItem(getString(R.string.CHANGE_LANGUAGE), true);
        data.add(st);

        adapter = new SettingListItemAdapter(getActivity(), R.layout.setting_menu_item_row, data);
        lvSettingList.setAdapter(adapter);
        lvSettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onItemSettingSelected(position);
            }
        });

        btCancelService = (Button) rootView.findViewById(R.id.btCancelService);
        btCancelService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unregister();
            }
        });
        // The button starts disabled with the inactive background and stays that way unless the
        // user-status reply enables it.
        btCancelService.setEnabled(false);
        btCancelService.setTextColor(Color.WHITE);
        btCancelService.setBackgroundColor(getActivity().getResources().getColor(R.color.backgroud_deactive));

        // Sent on every view creation, so a recreated view asks the server again.
        requestUserStatus();

        return rootView;
    }

    /**
     * Marks the state as user status before sending, so the reply reaches
     * onRequestUserStatusResponse; the returned tag replaces currentTagRequest.
     */
    private void requestUserStatus(){
        current_http_request_state = REQUEST_GET_USER_STATUS;

        // The phone number from shared preferences goes into a form-style query string, which
        // VolleyJson receives together with the RSA public key and server host read from string
        // resources.
        String dataReq = "act=user-status&phone=" + SharedpreferencesManager.getPhoneNumber(getActivity());
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        currentTagRequest = VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey, server_host, this);
    }

    /**
     * Enables and restyles the button only when both "success" and "status" equal "1"; for example
     * {"success":"1","status":"0"} leaves it disabled. A missing key makes getString throw a
     * JSONException, which is caught and printed, and the button is left unchanged.
     */
    private void  onRequestUserStatusResponse(JSONObject response){
        try {
            if(response.getString("success").equals("1")){
                if(response.getString("status").equals("1")){
                    btCancelService.setEnabled(true);
                    btCancelService.setBackgroundResource(R.drawable.top_bottom_border);
                    btCancelService.setTextColor(Color.parseColor("#994a3f4f"));
                    // The left padding is 20dp, converted to pixels for the current screen by
                    // CommonMethod.
                    btCancelService.setPadding(CommonMethod.convertDpToPixel(getActivity(), 20), 0, 0, 0);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows a yes/no confirmation. Only the positive button calls requestUnregister; the negative
     * one just cancels the dialog, so no request is sent.
     */
    private void unregister(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(getActivity().getString(R.string.CANCEL_SERVICE));
        alertDialog.setMessage(getActivity().getString(R.string.CANCEL_SERVICE_CONFIRM));
        alertDialog.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestUnregister();

                    }
                });
        alertDialog.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();

    }

    /**
     * Shows the blocking progress dialog first, then sets the state and sends the phone number and
     * uuid from shared preferences. The dialog stays up until the reply or error callback, or
     * onDetach, closes it.
     */
    private void requestUnregister(){
        mProgressDialog.setTitle("Unregistering...");
        mProgressDialog.show();
        current_http_request_state = REQUEST_UNREGISTER;

        String dataReq = "act=unregister&phone=" + SharedpreferencesManager.getPhoneNumber(getActivity()) +
                "&uuid=" + SharedpreferencesManager.getUuid(getActivity());
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        currentTagRequest = VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey, server_host, this);

    }

    /**
     * On success the button is disabled again and a success message is shown. Otherwise errorcode
     * picks the message: "1" phone error, "2" server error, "8" logged in by another; any other
     * code leaves the text empty. JSON errors are caught and printed.
     */
    private void onUnregisterResponse(JSONObject response){
        try {
            if(response.getString("success").equals("1")){
                btCancelService.setEnabled(false);
                CommonMethod.showMessageDialog(getActivity(), getActivity().getString(R.string.CANCEL_SERVICE_SUCCESSFULLY), "");
            }else{
                String errorcode = response.getString("errorcode");
                String alertText = "";
                if (errorcode.equals("1")) {
                    alertText = getActivity().getString(R.string.PHONE_ERROR);
                } else if (errorcode.equals("2")) {
                    alertText = getActivity().getString(R.string.DOWNLOAD_SERVER_ERROR);
                } else if (errorcode.equals("8")) {
                    alertText = getActivity().getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                }
                CommonMethod.showErrMessageDialog(getActivity(), alertText);
            }


        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Fails at attach time if the host does not implement Callbacks, so later clicks can call
     * mListener without a type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cancels a pending request by its tag so no callback runs after the fragment leaves its
     * activity, and closes the progress dialog in case that request was an unregister.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // canncel current volley request if exist
        if(currentTagRequest != null){
            VolleyJson.cancelRequest(currentTagRequest);
            mProgressDialog.dismiss();
        }
        mListener = null;
    }

    /**
     * Clears the tag first because the request has finished, then routes by the state set when it
     * was sent; only the unregister path has a progress dialog to close.
     */
    @Override
    public void onDoneRequest(JSONObject response) {
        currentTagRequest = null;

        if(current_http_request_state == REQUEST_UNREGISTER){
            mProgressDialog.dismiss();
            onUnregisterResponse(response);
        }else if(current_http_request_state == REQUEST_GET_USER_STATUS){
            onRequestUserStatusResponse(response);
        }
    }

    /**
     * Neither request sent here expects an array reply, so nothing is done.
     */
    @Override
    public void onDoneRequest(JSONArray response) {

    }

    /**
     * Clears the tag, then shows a network alert whose only button just dismisses it.
     */
    @Override
    public void onErrorRequest(Exception ex) {
        currentTagRequest = null;

        // the unregister progress dialog is not cancelable, so close it here too
        if(current_http_request_state == REQUEST_UNREGISTER){
            mProgressDialog.dismiss();
        }

        String errorText;
        // A Volley TimeoutError is reported as a server error, and every other exception as no
        // network.
        if (ex instanceof TimeoutError) {
            errorText = getString(R.string.SERVER_ERROR);
        } else {
            errorText = getString(R.string.NONETWORK);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.NETWORK));
        alertDialog.setMessage(errorText);
        alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();

        // When SharedpreferencesManager.isDebug is set, a second dialog shows the exception
        // message.
        if(SharedpreferencesManager.isDebug){
            AlertDialog.Builder alertDialogDebug = new AlertDialog.Builder(getActivity());
            alertDialogDebug.setTitle("ERROR");
            alertDialogDebug.setMessage("MAKE Json Req Err:" + ex.getMessage());
            alertDialogDebug.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogDebug.show();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface Callbacks {
        /**
         * Receives the zero-based row index of the tapped settings entry.
         */
        public void onItemSettingSelected(int position);
    }

}
