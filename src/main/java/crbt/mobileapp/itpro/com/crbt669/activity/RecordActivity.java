/*
 * Records a named voice clip and uploads it. The record button toggles between startRecording and
 * stopRecording, depending on whether a MediaRecorder is live. upload stops any live recording,
 * checks that the file has content, and starts a SendHttpRequestTask, which reports back through
 * onUploadDone. The recorder field is non-null only while recording, and uploadTask is non-null
 * only while an upload runs. onPause and onDestroy rely on these two fields to release the
 * microphone and to cancel the upload.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.ServerErrorCode;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.upload_file.SendHttpRequestTask;

import java.io.File;

import org.json.JSONObject;

/**
 * Records a voice clip from the microphone into
 * getFilesDir()/record.3gp and uploads it with its name through SendHttpRequestTask, after which it
 * is listed in My recordings.
 */
public class RecordActivity extends BaseActivity implements SendHttpRequestTask.SendHttpRequestTaskCallBack {

    /**
     * Serves as the recording flag: it is set only after a successful start and is nulled by every
     * stop and by every failed start.
     */
    private MediaRecorder recorder;
    private File recordFile;
    private Button btRecord;
    private Button btUpload;
    private EditText txtRecordName;
    private ProgressBar prLoading;
    /**
     * Kept so onDestroy can cancel a running upload; onUploadDone clears it.
     */
    private SendHttpRequestTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.navi_menu5));
        setContentView(R.layout.activity_record);

        // A clip left from an earlier visit is dropped, so only a clip recorded here is uploaded.
        recordFile = new File(getFilesDir(), "record.3gp");
        recordFile.delete();

        btRecord = (Button) findViewById(R.id.btRecord);
        btUpload = (Button) findViewById(R.id.btUpload);
        txtRecordName = (EditText) findViewById(R.id.txtRecordName);
        prLoading = (ProgressBar) findViewById(R.id.prLoading);

        btRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts and stops, and the state comes only from whether the
                // recorder exists.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    private void startRecording() {
        // From Android 6 the microphone is granted at run time: this tap asks, the next one records.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare, then start. Calling them in another order throws IllegalStateException, which
        // the catch below would report as an unknown error.
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            btRecord.setText(getString(R.string.RECORD_STOP));
        } catch (Exception ex) {
            ex.printStackTrace();
            recorder.release();
            recorder = null;
            CommonMethod.showErrMessageDialog(this, getString(R.string.UNKNOWN_ERROR));
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException ex) {
            // stop() right after start() fails with no audio written; that clip is dropped.
            recordFile.delete();
        }
        // Release runs whether stop succeeded or not, so the microphone is freed in both cases.
        recorder.release();
        recorder = null;
        btRecord.setText(getString(R.string.RECORD_START));
    }

    private void upload() {
        if (recorder != null) {
            stopRecording();
        }
        // Tapping Upload without recording finds no file, because onCreate deleted record.3gp; a
        // failed stop also deletes it. Either case shows RECORD_NOTHING_TO_UPLOAD, and a
        // zero-length file does the same.
        if (!recordFile.exists() || recordFile.length() == 0) {
            CommonMethod.showErrMessageDialog(this, getString(R.string.RECORD_NOTHING_TO_UPLOAD));
            return;
        }
        // The button stays disabled until onUploadDone, so repeated taps cannot start a second
        // upload while one is in progress.
        prLoading.setVisibility(View.VISIBLE);
        btUpload.setEnabled(false);
        // The URL is SERVER_HOST followed by "rec-upload". The name is sent as typed: it is not
        // trimmed and may be empty.
        uploadTask = new SendHttpRequestTask(getString(R.string.SERVER_HOST) + "rec-upload",
                SharedpreferencesManager.getPhoneNumber(this), SharedpreferencesManager.getUuid(this),
                txtRecordName.getText().toString(), recordFile, this);
        uploadTask.execute();
    }

    @Override
    public void onUploadDone(JSONObject response) {
        uploadTask = null;
        prLoading.setVisibility(View.INVISIBLE);
        btUpload.setEnabled(true);
        // A null response means the request failed before a reply arrived. optString returns ""
        // for a missing "success", so that case falls to the error branch.
        if (response == null) {
            CommonMethod.showErrMessageDialog(this, getString(R.string.NONETWORK));
        } else if (response.optString("success").equals("1")) {
            CommonMethod.showMessageDialog(this, getString(R.string.RECORD_UPLOAD_SUCCESS), getString(R.string.SUCCESSFULLY));
        } else {
            CommonMethod.showErrMessageDialog(this, ServerErrorCode.getMessage(this, response.optString("errorcode")));
        }
    }

    @Override
    protected void onPause() {
        // The microphone is not kept while the screen is away; what was recorded so far is kept.
        if (recorder != null) {
            stopRecording();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A cancelled task does not call back, so no dialog opens on a closed screen.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        super.onDestroy();
    }
}
