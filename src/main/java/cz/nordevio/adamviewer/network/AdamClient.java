/*
 * Sends this app's requests to its JSON backend and hands the results to listeners. One lazily
 * built Volley queue, plus a list of the URLs it has queued, lets a new request to a URL cancel
 * the earlier one. getMobileAppsData fetches a "result" envelope. When the status is "done", the
 * data is cached if its "hash" changed, then parsed into MobileApps. Failures fall back to the
 * cached copy through checkCachedData. The multipart senders bypass Volley and block on
 * HttpURLConnection. They return the response body as a string.
 */
package cz.nordevio.adamviewer.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.listener.OnJsonDictionaryDownlodListener;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.listener.OnJsonResponseListener;
import cz.nordevio.adamviewer.listener.OnRequestListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.ChatMessageRequest;
import cz.nordevio.adamviewer.model.Client;
import cz.nordevio.adamviewer.model.FeedbackRequest;
import cz.nordevio.adamviewer.model.ClientLoginRequest;
import cz.nordevio.adamviewer.model.FormRequest;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.OrderRequest;
import cz.nordevio.adamviewer.model.ReservationRequest;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.parser.JsonParser;
import cz.nordevio.adamviewer.preferences.JsonPreferences;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.AppPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold their own queue and tag list, so requests can be cancelled only through the
 * instance that queued them.
 */
public class AdamClient {

    /**
     * Log tag passed to every AdamLog call in the class.
     */
    public static final String TAG = AdamClient.class.getSimpleName();

    /**
     * Created on the first sendRequest call from getContext(); killIfDuplicate and the cancel
     * methods reach it only after mTagList is non-null, which the same sendRequest call ensures.
     */
    private RequestQueue queue;
    /**
     * Shared instance returned by getInstance, built on the first call.
     */
    private static AdamClient instance;
    /**
     * URLs of requests queued through the tagged sendRequest overloads, used as Volley tags.
     * killIfDuplicate runs before each add, so a URL appears at most once, and entries stay after
     * their request completes.
     */
    private List<String> mTagList;

    /**
     * 35 000 ms initial socket timeout per attempt, given to every DefaultRetryPolicy built here.
     */
    private static final int TIMEOUT = 35 * 1000;

    public static AdamClient getInstance(){
        if (instance == null)
            instance = new AdamClient();

        return instance;
    }

    public AdamClient() {
    }

    /**
     * The stored login decides the request shape. With a Client saved, it POSTs the user id and
     * access token as form fields and also refreshes the login state. Without one, it sends a
     * plain GET. Both paths handle the "result" envelope the same way.
     */
    public void getMobileAppsData(String URL,
                                  final OnJsonDownlodListener listener) {

        // Read once before the request, so every error message in the callbacks uses the
        // vocabulary stored at call time.
        final Vocabulary vocabulary = Vocabulary.getFromPreferences(getContext());
        final JsonParser parser = JsonParser.getInstance();

        Client clientLoaded = null;
        try {
            // A stored object that can't be cast to Client is treated like no login at all.
            clientLoaded = (Client) AppPreferences.getObjectPreferences(getContext(), AppPreferences.Pref.CLIENT_DATA, Client.class);
        } catch (ClassCastException e) {
            //eat
        }

        if (clientLoaded != null) {
            Log.d("test", "logged loaded");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", clientLoaded.getId());
            params.put("user_access_token", clientLoaded.getKey());

            // The string-listener overload is used, so the body is parsed by hand below rather
            // than by JsonObjectRequest.
            sendRequest(URL, params, new Response.Listener<String>() {

                @Override
                public void onResponse(String string) {
                    try {
                        JSONObject JsonResponse = new JSONObject(string);
                        JSONObject resultObject = JsonResponse.getJSONObject("result");

                        // A missing "result" or "status" throws and falls back to the cache. A
                        // present but different status reports the error without trying the cache.
                        if (resultObject.getString("status").equals("done")) {
                            JSONObject dataObject = resultObject.getJSONObject("data");

                            // Cache only when the hash differs. For example, with "abc" stored and
                            // "abc" received, neither the hash nor the cached data is rewritten,
                            // but the fresh data is still parsed and delivered.
                            if (checkNewVersion(getContext(), resultObject)) {
                                // The hash is stored together with the data, so the next call
                                // compares against the copy now in cache.
                                JsonPreferences.setHash(resultObject.optString("hash"));
                                JsonPreferences.setJsonResponse(getContext(), dataObject);
                            }
                            MobileApps mobileApps = parser.getMobileApps(dataObject);

                            Client client = null;
                            try {
                                // Re-read inside the callback so the updated expiry is written
                                // onto whatever Client is stored when the response arrives.
                                client = (Client) AppPreferences.getObjectPreferences(getContext(), AppPreferences.Pref.CLIENT_DATA, Client.class);
                            } catch (ClassCastException e) {
                                //eat
                            }
                            // Login state changes only when the backend includes an
                            // "authentication" block whose status is "logged"; otherwise the
                            // stored client is left untouched.
                            if (client != null && resultObject.has("authentication")) {
                                JSONObject authenticationObject = resultObject.getJSONObject("authentication");
                                if (authenticationObject.getString("status").equals("logged")) {

                                    mobileApps.getClient().setLogged(true);

                                    String dateAccessTokenStatus = authenticationObject.getJSONObject("user").getString("date_access_token");
                                    // The expiry must match this pattern, e.g. "2020-01-31
                                    // 23:59:00". When it fails to parse, validUntil keeps its old
                                    // value but the client is still saved and the data delivered.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    try {
                                        client.setValidUntil(sdf.parse(dateAccessTokenStatus));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    AppPreferences.setObjectPreferences(getContext(), AppPreferences.Pref.CLIENT_DATA, client);
                                }
                            }

                            // Reached only after parsing succeeds. A JSONException anywhere above
                            // skips it and goes to the cache fallback instead.
                            listener.onJsonDownload(mobileApps);

                        } else {
                            listener.onErrorDownload(vocabulary.get("other_error_no_data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Bad JSON from the server is treated like missing data, so the last
                        // cached copy is offered before the error.
                        checkCachedData(listener, parser, vocabulary.get("other_error_no_data"));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Any Volley failure, including timeouts after the retry policy, is reported
                    // with the no-internet message unless cached data exists.
                    checkCachedData(listener, parser, vocabulary.get("other_error_no_internet"));
                }
            });
        } else {
            // The GET variant uses JsonObjectRequest, which already delivers a parsed JSONObject;
            // Volley reports an unparseable body through the error listener.
            sendRequest(URL, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        JSONObject resultObject = jsonObject.getJSONObject("result");

                        if (resultObject.getString("status").equals("done")) {
                            JSONObject dataObject = resultObject.getJSONObject("data");

                            if (checkNewVersion(getContext(), resultObject)) {

                                JsonPreferences.setHash(resultObject.optString("hash"));
                                JsonPreferences.setJsonResponse(getContext(), dataObject);

                            }

                            MobileApps mobileApps = parser.getMobileApps(dataObject);

                            listener.onJsonDownload(mobileApps);

                        } else {
                            listener.onErrorDownload(vocabulary.get("other_error_no_data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        checkCachedData(listener, parser, vocabulary.get("other_error_no_data"));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    checkCachedData(listener, parser, vocabulary.get("other_error_no_internet"));
                }
            });
        }
    }

    /**
     * Same envelope handling as the GET path, but the request body is the given JSONObject, and no
     * login refresh is done.
     */
    public void getMobileAppsData(String URL, JSONObject params,
                                  final OnJsonDownlodListener listener) {

        final Vocabulary vocabulary = Vocabulary.getFromPreferences(getContext());

        final JsonParser parser = JsonParser.getInstance();
        sendRequest(URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONObject resultObject = jsonObject.getJSONObject("result");

                    if (resultObject.getString("status").equals("done")) {
                        JSONObject dataObject = resultObject.getJSONObject("data");

                        if (checkNewVersion(getContext(), resultObject)) {

                            JsonPreferences.setHash(resultObject.optString("hash"));
                            JsonPreferences.setJsonResponse(getContext(), dataObject);

                        }

                        MobileApps mobileApps = parser.getMobileApps(dataObject);

                        listener.onJsonDownload(mobileApps);

                    } else {
                        listener.onErrorDownload(vocabulary.get("other_error_no_data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    checkCachedData(listener, parser, vocabulary.get("other_error_no_data"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                checkCachedData(listener, parser, vocabulary.get("other_error_no_internet"));
            }
        });
    }

    /**
     * Loads the UI vocabulary from the "dictionary" object. Unlike the data fetch, failures never
     * fall back to a cache. An empty dictionary object counts as no data.
     */
    public void getMobileAppsDictonary(String URL,
                                       final OnJsonDictionaryDownlodListener listener) {

        final JsonParser parser = JsonParser.getInstance();
        sendRequest(URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONObject resultObject = jsonObject.getJSONObject("dictionary");

                    if (resultObject.length() > 0) {
                        Vocabulary vocabulary = parser.getMobileAppsDictionary(resultObject);
                        listener.onJsonDownload(vocabulary);

                    } else {
                        // Messages come from the vocabulary already stored in preferences, as the
                        // freshly downloaded one is unusable here.
                        listener.onErrorDownload(Vocabulary.getFromPreferences(getContext()).get("other_error_no_data"));
                    }
                } catch (JSONException e) {
                    Log.d("test", "json error neni net2");
                    e.printStackTrace();
                    listener.onErrorDownload(Vocabulary.getFromPreferences(getContext()).get("other_error_no_data"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("test", "json error neni net");
                listener.onErrorDownload(Vocabulary.getFromPreferences(getContext()).get("other_error_no_internet"));
            }
        });
    }

    /**
     * Offers the cached JSON when the live request failed. A successful parse is delivered as
     * offline data. A cache that fails to parse reports errorMessage. An empty cache reaches the
     * listener as null.
     */
    private void checkCachedData(final OnJsonDownlodListener listener, final JsonParser parser, String errorMessage) {
        JSONObject dataObject = JsonPreferences.getJsonResponse(getContext());
        if (dataObject != null) {
            try {
                MobileApps mobileApps = parser.getMobileApps(dataObject);
                // Tells consumers this MobileApps came from cache rather than the network.
                mobileApps.loadedOffline = true;
                listener.onJsonDownload(mobileApps);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onErrorDownload(errorMessage);
            }
        } else {
            // no data at all: the listener shows its error
            listener.onJsonDownload(null);
        }
    }

    /**
     * Parses the cached JSON the same way checkCachedData does, but without a listener. A parse
     * failure is only printed.
     */
    public void reloadOfflineCachedData(final JsonParser parser) {
        JSONObject dataObject = JsonPreferences.getJsonResponse(getContext());
        if (dataObject != null) {
            try {
                MobileApps mobileApps = parser.getMobileApps(dataObject);
                mobileApps.loadedOffline = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns true when data should be cached. That is the case when nothing is stored yet, when
     * the response has no "hash", or when the stored and received hashes differ.
     */
    private boolean checkNewVersion(Context context, JSONObject data) {
        boolean result = true;

        String hash = JsonPreferences.getHash();
        if (hash != null) {
            try {
                String newHash = data.getString("hash");
                if (newHash.equals(hash)) {
                    result = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without a hash is cached anyway, since it can't be compared.
                return true;
            }
        }
        return result;
    }

    /**
     * Uses the application object, so requests and preferences work without an Activity and
     * outlive any screen.
     */
    private Context getContext() {
        return AdamApp.getInstance();
    }

    /**
     * The reservation id goes in the path and its key in the query string; the remaining fields
     * are POSTed as form data and the reply arrives wrapped in AdamResponse.
     */
    public void sendReservation(ReservationRequest reservation, final OnJsonResponseListener<AdamResponse> listener) {

        String URL = "http://api.viewer-backend.example/reservation.send/default/"
                + reservation.getId()
                + "?format=json&key=" + reservation.getKey();

        sendRequest(URL, reservation.getParams(), listener);
    }

    /**
     * Login uses HTTPS. Its listener receives the raw JSONObject, or an error message string
     * instead of a VolleyError.
     */
    public void sendClientLogin(ClientLoginRequest request, final OnRequestListener<JSONObject> listener) {

        String URL = "https://api.viewer-backend.example/client.send/login/"
                + request.getId() + "?key="
                + request.getKey();

        sendRequest(URL, request.getParams(), listener);
    }

    /**
     * Fixed endpoint with no id or key; only the form fields select the result.
     */
    public void getIcons(FormRequest request, final OnJsonResponseListener<AdamResponse> listener) {

        String URL = "http://api.viewer-backend.example/adam/icons.php";

        sendRequest(URL, request.getParams(), listener);
    }

    /**
     * GETs a fixed external JSON feed and passes Volley's callbacks straight through; no envelope
     * handling is done here.
     */
    public void getRadio(final Response.Listener<JSONObject> onJsonResponseSentListener,
                         final Response.ErrorListener errorListener){
        String URL = "http://onair.play.cz/json/kiss.json";

        sendRequest(URL, onJsonResponseSentListener, errorListener);

    }

    public void sendOrder(OrderRequest order, final OnJsonResponseListener<AdamResponse> listener) {

        String URL = "http://api.viewer-backend.example/order.send/default/"
                + order.getId()
                + "?format=json&key=" + order.getKey();

        sendRequest(URL, order.getParams(), listener);
    }

    public void sendFeedback(FeedbackRequest feedback, final OnJsonResponseListener<AdamResponse> listener) {

        String URL = "http://api.viewer-backend.example/feedback.send/default/"
                + feedback.getId()
                + "?format=json&key=" + feedback.getKey();

        sendRequest(URL, feedback.getParams(), listener);
    }

    /**
     * The token is posted as the single form field, and the raw string reply goes to the caller.
     */
    public void sendPushRegistration(String appId, String token, final Response.Listener<String> listener,
                                     final Response.ErrorListener errorListener) {

        String URL = "http://api.viewer-backend.example/push.register/default/" + appId;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        sendRequest(URL, params, listener, errorListener);
    }

    /**
     * Blocks on the network, so it must run off the main thread. Parse and IO failures are printed
     * and turn into an empty string, so callers can't tell a failure from an empty reply.
     */
    public String sendFormMultipartRequest(final FormRequest requestObject) throws ParseException, IOException {
        String response = "";
        try {
            return multipartRequest(requestObject);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Posts a chat message to the default chat endpoint, with the same blocking call and the same
     * empty-string-on-failure rule as sendFormMultipartRequest.
     */
    public String sendChatMessageMultipartRequest(final ChatMessageRequest requestObject) throws ParseException, IOException {
        String response = "";

        String URL = "http://api.viewer-backend.example/chat.send/default/"
                + requestObject.getId()
                + "?format=json&key=" + requestObject.getKey();
        try {
            return multipartRequest(URL, requestObject);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Same as sendChatMessageMultipartRequest, but it targets the section chat endpoint.
     */
    public String sendChatSectionMultipartRequest(final ChatMessageRequest requestObject) throws ParseException, IOException {
        String response = "";

        String URL = "http://api.viewer-backend.example/chat.send/section/"
                + requestObject.getId()
                + "?format=json&key=" + requestObject.getKey();
        try {
            return multipartRequest(URL, requestObject);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds a multipart/form-data body by hand, one part per parameter, and returns the reply
     * with line breaks removed. Keys containing "photo" are file paths whose file is uploaded. In
     * this chat variant, every such part is named "photo" whatever its key.
     */
    public String multipartRequest(String urlTo, ChatMessageRequest requestObject) throws ParseException, IOException{
        for (Map.Entry<String, String> entry : requestObject.getParams().entrySet()) {
            Log.d("test", entry.getKey() + ": " + entry.getValue());
        }

        // Same filename for every uploaded file; the server sees only the part name and content.
        String attachmentFileName = "obrazek.jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The time in milliseconds makes the boundary differ per request. It must not occur inside
        // any part's content, or the body splits there.
        String boundary =  "---ViewerBoundary" + Long.toString(System.currentTimeMillis()) + "---";

        HttpURLConnection urlConnection;
        DataOutputStream outputStream;
        InputStream inputStream;
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Each file is read in chunks of at most 1 MiB.
        int maxBufferSize = 1024*1024;

        URL url = new URL(urlTo);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        // DoOutput makes the connection send a body, which the POST below needs.
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
        // The boundary in this header must match the delimiter lines written into the body, or the
        // server can't split the parts.
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

        outputStream = new DataOutputStream(urlConnection.getOutputStream());

        //get params from request
        HashMap<String, String> params = requestObject.getParams();

        Log.d("test", "****Multiform****");

        for (Map.Entry<String, String> entry : params.entrySet()) {

            outputStream.writeBytes(twoHyphens + boundary + crlf);

            // "contains" matches anywhere in the key, so "photo", "photo2" and "userphoto" are all
            // treated as file paths.
            if (entry.getKey().contains("photo")) {
                FileInputStream fileInputStream;
                getContext().getAssets();

                fileInputStream = new FileInputStream(new File(entry.getValue()));

                outputStream.writeBytes("Content-Disposition: form-data; name=photo; filename=\"" + attachmentFileName + "\"" + crlf);
                outputStream.writeBytes("Content-Type: image/jpeg" + crlf );
                outputStream.writeBytes("Content-Transfer-Encoding: binary" + crlf );
                outputStream.writeBytes(crlf);

                // Chunk size follows available(). A 2.5 MiB file is read as 1 MiB, 1 MiB and 0.5
                // MiB; then available() is 0, the next read asks for 0 bytes and returns 0, ending
                // the loop.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0)
                {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // Each part's content must end with CRLF before the next delimiter line.
                outputStream.writeBytes(crlf);

                fileInputStream.close();
            }
            else {
                //jsou text data
                outputStream.writeBytes("Content-Disposition: form-data; name=\""+ entry.getKey() + "\"" + crlf);
                outputStream.writeBytes("Content-Type: text/plain" + crlf);
                outputStream.writeBytes(crlf);
                // Encoded explicitly as UTF-8 because writeBytes keeps only the low byte of each
                // char and would corrupt non-ASCII text.
                byte utf8_data[]=entry.getValue().getBytes("UTF-8");
                outputStream.write(utf8_data, 0, utf8_data.length);

                outputStream.writeBytes(crlf);
            }
            Log.d("test", entry.getKey() + ": " + entry.getValue());
        }

        // The closing delimiter, the boundary followed by "--", ends the multipart body.
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

        // The request is actually sent when the response is read here. HttpURLConnection throws
        // IOException for error status codes, which the callers turn into an empty string.
        inputStream = urlConnection.getInputStream();
        String result = this.convertStreamToString(inputStream);

        inputStream.close();
        outputStream.flush();
        outputStream.close();

        return result;
    }

    /**
     * Form variant of the multipart upload, with the endpoint built from the form's id and key.
     * File parts are named after their key with the "photo" marker removed.
     */
    public String multipartRequest(final FormRequest requestObject) throws ParseException, IOException{
        String attachmentFileName = "obrazek.jpg";
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary =  "---ViewerBoundary" + Long.toString(System.currentTimeMillis()) + "---";

        HttpURLConnection urlConnection;
        DataOutputStream outputStream;
        InputStream inputStream;
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024*1024;

        URL url = new URL("http://api.viewer-backend.example/form.send/default/"
                + requestObject.getId()
                + "?format=json&key=" + requestObject.getKey());
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        outputStream = new DataOutputStream(urlConnection.getOutputStream());

        //get params from request
        HashMap<String, String> params = requestObject.getParams();

        Log.d("test", "****Multiform****");

        for (Map.Entry<String, String> entry : params.entrySet()) {

            outputStream.writeBytes(twoHyphens + boundary + crlf);

            if (entry.getKey().contains("photo")) {
                FileInputStream fileInputStream;
                getContext().getAssets();

                fileInputStream = new FileInputStream(new File(entry.getValue()));

                // the form field name is the key without its "photo" marker
                String entryKey = entry.getKey();
                // replace removes every occurrence, e.g. "photo_3" becomes "_3" and "photophoto1"
                // becomes "1".
                entryKey = entryKey.replace("photo", "");

                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + entryKey + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
                outputStream.writeBytes("Content-Type: image/jpeg" + crlf );
                outputStream.writeBytes("Content-Transfer-Encoding: binary" + crlf );
                outputStream.writeBytes(crlf);

                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0)
                {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                outputStream.writeBytes(crlf);

                fileInputStream.close();
            }
            else {
                //jsou text data
                outputStream.writeBytes("Content-Disposition: form-data; name=\""+ entry.getKey() + "\"" + crlf);
                outputStream.writeBytes("Content-Type: text/plain" + crlf);
                outputStream.writeBytes(crlf);
                // Text values are written as UTF-8 bytes for the same reason as in the chat
                // variant.
                outputStream.write(entry.getValue().getBytes("UTF-8"));

                outputStream.writeBytes(crlf);
            }
        }

        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

        inputStream = urlConnection.getInputStream();
        String result = this.convertStreamToString(inputStream);

        inputStream.close();
        outputStream.flush();
        outputStream.close();

        return result;
    }

    /**
     * Reads the stream with the platform default charset and joins lines without their line
     * breaks. An IO error mid-read returns what was read so far. The stream is closed here, so
     * callers' own close calls come after it is already closed.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Flattens a JSONObject into form fields using each value's toString, so nested objects and
     * arrays become JSON text. A JSONException stops the loop and returns the fields gathered so
     * far.
     */
    private HashMap<String, String> jsonToParams(JSONObject params) {
        HashMap<String,String> result = new HashMap<String, String>();
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                result.put(key, params.get(key).toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Form POST whose reply is wrapped in AdamResponse. A non-JSON reply reaches the listener as a
     * ParseError, so the listener sees one error path for both network and parse failures.
     */
    private void sendRequest(String URL, final HashMap<String,String> params, final OnJsonResponseListener<AdamResponse> listener) {

        if (queue == null)
            queue = Volley.newRequestQueue(getContext());

        if (mTagList == null)
            mTagList = new ArrayList<String>();

        // Cancelling before adding keeps only the latest request per URL in flight. Because
        // entries are never removed on completion, a repeat call logs a duplicate even when the
        // first request has already finished.
        killIfDuplicate(URL);

        StringRequest myReq = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject json = new JSONObject(response);

                            listener.onResponse(new AdamResponse(json));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onVolleyError(new ParseError(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onVolleyError(error);
                    }
                }){

            // Volley sends these fields form-URL-encoded as the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        // The tag equals the URL, so cancelAll(URL) in killIfDuplicate and cancelTask finds this
        // request.
        myReq.setTag(URL);
        mTagList.add(URL);
        // 35 s per attempt, with Volley's default retry count and backoff multiplier.
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myReq);
    }

    /**
     * Same flow as the AdamResponse variant, but the listener gets the parsed JSONObject, or only
     * an error message string on any failure.
     */
    private void sendRequest(String URL, final HashMap<String,String> params, final OnRequestListener<JSONObject> listener) {

        if (queue == null)
            queue = Volley.newRequestQueue(getContext());

        if (mTagList == null)
            mTagList = new ArrayList<String>();

        killIfDuplicate(URL);

        StringRequest myReq = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject json = new JSONObject(response);

                            listener.onRequestSuccess(json);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onRequestError(e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onRequestError(error.getMessage());
                    }
                }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        myReq.setTag(URL);
        mTagList.add(URL);
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myReq);
    }

    /**
     * GET variant whose parsing and error handling belong to the caller's Volley listeners; it is
     * tagged and timed like the POST variants.
     */
    private void sendRequest(String URL,
                             final Response.Listener<JSONObject> onJsonResponseSentListener,
                             final Response.ErrorListener errorListener) {

        if (queue == null)
            queue = Volley.newRequestQueue(getContext());

        if (mTagList == null)
            mTagList = new ArrayList<String>();

        AdamLog.i(TAG, URL);

        killIfDuplicate(URL);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                onJsonResponseSentListener,
                errorListener);

        jsonObjectRequest.setTag(URL);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mTagList.add(URL);
        queue.add(jsonObjectRequest);

    }

    /**
     * POSTs a JSON body. This request gets no tag, no mTagList entry and no custom retry policy,
     * so the cancel methods don't reach it and it uses Volley's default timeout.
     */
    private void sendRequest(String URL, JSONObject params,
                             final Response.Listener<JSONObject> onJsonResponseSentListener,
                             final Response.ErrorListener errorListener) {

        if (queue == null)
            queue = Volley.newRequestQueue(getContext());

        if (mTagList == null)
            mTagList = new ArrayList<String>();

        AdamLog.i(TAG, URL);

        killIfDuplicate(URL);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL, params, onJsonResponseSentListener, errorListener);

        queue.add(jsObjRequest);
    }

    /**
     * Form POST handing the raw string reply to the caller's listeners.
     */
    private void sendRequest(String URL, final Map<String,String> params,
                             final Response.Listener<String> onJsonResponseSentListener,
                             final Response.ErrorListener errorListener) {

        if (queue == null)
            queue = Volley.newRequestQueue(getContext());

        if (mTagList == null)
            mTagList = new ArrayList<String>();

        killIfDuplicate(URL);

        AdamLog.i(TAG, "***POST***");
        AdamLog.i(TAG, URL);
        // only parameter names are logged, values may hold access tokens
        for (Map.Entry<String, String> entry : params.entrySet()) {
            AdamLog.i(TAG, entry.getKey());
        }
        AdamLog.i(TAG, "***");

        StringRequest myReq = new StringRequest(Request.Method.POST, URL,
                onJsonResponseSentListener,
                errorListener){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        myReq.setTag(URL);
        mTagList.add(URL);
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myReq);
    }

    /**
     * @return <code>true</code> if a duplicate request was killed.
     * @param URL tag of the request
     */
    public boolean killIfDuplicate(String URL) {
        // Called by every sendRequest overload before it queues a request. It returns true when an
        // earlier request with this URL was cancelled.
        boolean killed = false;
        if (mTagList != null && mTagList.contains(URL)) {
            AdamLog.w(TAG, URL + "is already running - all duplicated task will be killed");
            // cancelAll cancels every queued or running request carrying this tag; a cancelled
            // request delivers no callback.
            queue.cancelAll(URL);
            // Removed here because the caller adds the URL back right after, which keeps one entry
            // per URL.
            mTagList.remove(URL);
            killed = true;
        }
        return killed;
    }

    /**
     * Cancels requests with this tag but leaves the tag listed, so the next request to the same
     * URL still goes through killIfDuplicate's cancel path.
     */
    public void cancelTask(String tag) {
        if (mTagList != null && mTagList.contains(tag)) {
            AdamLog.i(TAG, "canceling task for " + tag);
            queue.cancelAll(tag);
        }
    }

    public void cancelAllTask() {
        if (mTagList != null) {
            // Only requests tagged through this instance are cancelled.
            for (String tag : mTagList) {
                AdamLog.i(TAG, "canceling task for " + tag);
                queue.cancelAll(tag);
            }
            // Cleared after the loop; removing entries while iterating would throw
            // ConcurrentModificationException.
            mTagList.clear();
        }
    }



}
