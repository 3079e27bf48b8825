/*
 * Both public senders go through makeRequest. makeRequest encrypts the query with encrypt, builds
 * a JsonObjectRequest, tags it and adds it to AppController's shared queue. The outcome reaches
 * the caller through VolleyJsonDoneRequestAction: a parsed JSONObject, or an exception from either
 * encryption or Volley. Only the JSONObject overload of onDoneRequest is ever called from here.
 */
package crbt.mobileapp.itpro.com.crbt669.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Sends the app's requests to the RBT server.
 * The query string (act=...&...) is RSA-encrypted with the server's public key and sent as
 * SERVER_HOST + "?data=" + URL-encoded Base64 of it; makePostRequest also sends a plain form body.
 * Each request gets a tag, which it returns for cancelRequest.
 */
public class VolleyJson {

    /**
     * Volley delivers its listeners on the main thread, and the encryption error is also posted to
     * the main looper, so implementations may touch views directly.
     */
    public interface VolleyJsonDoneRequestAction {
        void onDoneRequest(JSONObject response);

        void onDoneRequest(JSONArray response);

        void onErrorRequest(Exception ex);
    }

    public static String makeJsonObjectRequest(String data, String rsaPublicKey, String serverHost,
                                               VolleyJsonDoneRequestAction cb) {
        return makeRequest(Request.Method.GET, data, null, rsaPublicKey, serverHost, cb);
    }

    public static String makePostRequest(String data, String postData, String rsaPublicKey, String serverHost,
                                         VolleyJsonDoneRequestAction cb) {
        return makeRequest(Request.Method.POST, data, postData, rsaPublicKey, serverHost, cb);
    }

    public static void cancelRequest(String tag) {
        if (tag != null) {
            AppController.getInstance().getRequestQueue().cancelAll(tag);
        }
    }

    private static String makeRequest(int method, String data, final String postData, String rsaPublicKey,
                                      String serverHost, final VolleyJsonDoneRequestAction cb) {
        // Each request gets a random tag, so cancelRequest(tag) drops only that request and leaves
        // others in the shared queue alone.
        String tag = UUID.randomUUID().toString();
        final String url;
        try {
            // Base64 output can contain '+', '/' and '=', which would be misread in a query
            // string, so the encrypted text is URL-encoded before it is appended.
            url = serverHost + "?data=" + URLEncoder.encode(encrypt(data, rsaPublicKey), "UTF-8");
        } catch (final Exception ex) {
            // Reported like a network error, on the main thread after this call returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onErrorRequest(ex);
                }
            });
            // The tag is returned even though nothing was queued; cancelling it has no effect, and
            // the posted error callback still runs.
            return tag;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                cb.onDoneRequest(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cb.onErrorRequest(error);
            }
        };

        JsonObjectRequest req;
        if (postData == null) {
            req = new JsonObjectRequest(method, url, null, listener, errorListener);
        } else {
            // For POST, the encrypted query still travels in the URL, and postData is sent as a
            // form body exactly as given.
            req = new JsonObjectRequest(method, url, null, listener, errorListener) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        return postData.getBytes("UTF-8");
                    } catch (Exception ex) {
                        return null;
                    }
                }
            };
        }
        // The tag must be set before the request is queued, or cancelAll(tag) would not match it.
        req.setTag(tag);
        AppController.getInstance().getRequestQueue().add(req);
        return tag;
    }

    /**
     * RSA/ECB/PKCS1Padding with the Base64 X.509 public key, the UTF-8 text in 245-byte blocks,
     * the cipher blocks joined and Base64 encoded (NO_WRAP).
     */
    private static String encrypt(String data, String rsaPublicKey) throws Exception {
        // Plaintext longer than one block is split: 500 UTF-8 bytes become chunks of 245, 245 and
        // 10. Each chunk is encrypted with its own doFinal into a separate cipher block, and the
        // blocks are written one after another.
        byte[] keyBytes = Base64.decode(rsaPublicKey.trim(), Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plain = data.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 245) {
            // doFinal resets the cipher after each chunk, so one init serves the whole loop.
            out.write(cipher.doFinal(plain, i, Math.min(245, plain.length - i)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
