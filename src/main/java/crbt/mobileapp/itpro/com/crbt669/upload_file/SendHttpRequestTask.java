/*
 * Each instance performs one upload; the constructor stores the request inputs and the callback.
 * The worker step streams the body through writeField and write, then reads the reply.
 * onPostExecute forwards the parsed result, or null, to the callback.
 */
package crbt.mobileapp.itpro.com.crbt669.upload_file;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Uploads a recorded clip
 * as a multipart/form-data POST with the text fields phone, uuid and name and the file part "file",
 * and hands the server's JSON reply to the callback on the main thread. The reply is null when the
 * upload fails (no connection, an HTTP error, or a reply that is not JSON).
 */
public class SendHttpRequestTask extends AsyncTask<Void, Void, JSONObject> {

    public interface SendHttpRequestTaskCallBack {
        void onUploadDone(JSONObject response);
    }

    private String url;
    private String phone;
    private String uuid;
    private String name;
    private File file;
    private SendHttpRequestTaskCallBack callBack;

    public SendHttpRequestTask(String url, String phone, String uuid, String name, File file, SendHttpRequestTaskCallBack callBack) {
        this.url = url;
        this.phone = phone;
        this.uuid = uuid;
        this.name = name;
        this.file = file;
        this.callBack = callBack;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            // A boundary such as "----crbt669" plus the millisecond timestamp makes it unlikely
            // that the same text appears inside the field values or the file bytes.
            String boundary = "----crbt669" + System.currentTimeMillis();
            conn = (HttpURLConnection) new URL(url).openConnection();
            // If connecting takes longer than 15 s or a read stalls for 30 s, an exception is
            // thrown, which is caught below and yields null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // The Content-Type header must already be set, because opening the output stream
            // starts the request.
            OutputStream out = conn.getOutputStream();
            writeField(out, boundary, "phone", phone);
            writeField(out, boundary, "uuid", uuid);
            writeField(out, boundary, "name", name);
            // The file part takes its filename from the local file and always declares audio/3gpp,
            // whatever the file holds.
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: audio/3gpp\r\n\r\n");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            // The last read may fill less than 4096 bytes, so only the n bytes actually read are
            // written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The CRLF ends the file bytes, and the boundary followed by "--" closes the whole
            // body.
            write(out, "\r\n--" + boundary + "--\r\n");
            out.close();

            // An HTTP error status makes getInputStream throw, so the task returns null. Reply
            // lines are joined without separators, which is harmless for JSON.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line);
            }
            reader.close();
            // A reply that is empty or is a JSON array throws JSONException here, which also leads
            // to null.
            return new JSONObject(reply.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        callBack.onUploadDone(response);
    }

    /**
     * Each text part has a boundary line, a disposition header, a blank line, the value and a
     * CRLF. A null value is sent as the text "null".
     */
    private void writeField(OutputStream out, String boundary, String fieldName, String value) throws Exception {
        write(out, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n\r\n"
                + value + "\r\n");
    }

    private void write(OutputStream out, String text) throws Exception {
        // Non-ASCII text, such as a clip name, is sent as multi-byte UTF-8.
        out.write(text.getBytes("UTF-8"));
    }
}
