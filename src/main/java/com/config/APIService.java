/*
 * Sends parameter maps to a remote HTTP API through Retrofit and hands the raw response text back
 * to one listener. A caller builds an instance, sets the listener, then calls execute, executeGet
 * or executePut. Each call fills in missing session and device fields, builds a fresh Retrofit
 * client and enqueues the request with this object as the callback. A success, an error body, a
 * failure or a thrown exception all end in deliverResponse, which passes on the last stored
 * response_data string.
 */
package com.config;

import android.content.Context;

import com.config.helper.AndroidHelper;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class APIService implements Callback<Object> {
    private final Context context;
    private final HashMap<String, String> parameters;
    /**
     * Starts empty and is only overwritten, never reset, so a failure after an earlier success on
     * the same instance delivers the earlier text again.
     */
    private String response_data = "";

    private OnResponseDataListener listener;

    public APIService(Context context) {
        this.context = context;
        parameters = new HashMap<>();
    }

    /**
     * The map is used as given and filled in place by parseParameters; a null map makes every
     * execute method return without calling the listener.
     */
    public APIService(Context context, HashMap<String, String> parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    /**
     * Prefers the session_token from the stored customer JSON, and falls back to the separately
     * stored token when that JSON does not parse into an object.
     */
    private String getAccessToken() {
        JsonObject customerJson = JsonParser.jsonObject(AndroidHelper.retrieveValue("CUSTOMER_KEY"));
        if (customerJson == null) return AndroidHelper.getToken();
        return customerJson.get("session_token").getAsString();
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call. Relative urls passed to the
     * interface methods resolve against the base URL here, and Gson converts both the body map and
     * the reply.
     */
    public static ApiInterface getApiClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging).build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl("https://api.tunnel.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiInterface.class);
    }

    /**
     * Adds only the keys that are absent, so values the caller set beforehand win; for example, a
     * map already holding customer_id "42" keeps it while update, device_id and device_data are
     * added.
     */
    private void parseParameters() {
        if (!parameters.containsKey("update")) {
            String session_token = getAccessToken();
            parameters.put("update", session_token);
        }

        if (!parameters.containsKey("device_id")) {
            String device_id = Utils.getDeviceIMEI(context);
            parameters.put("device_id", device_id);
        }

        if (!parameters.containsKey("device_data")) {
            String device_data = Utils.getDeviceData();
            parameters.put("device_data", device_data);
        }

        if (!parameters.containsKey("customer_id")) {
            int customer_id = AndroidHelper.getUserId();
            parameters.put("customer_id", String.valueOf(customer_id));
        }
    }

    /**
     * The listener is used without a null check, so setOnResponseDataListener must be called
     * before any request completes.
     */
    private void deliverResponse() {
        listener.onDataListener(response_data);
    }

    public void execute(String url) {
        if (parameters != null) {
            parseParameters();
            try {
                getApiClient().post(url, parameters)
                        .enqueue(this);

            } catch (Exception e) {
                deliverResponse();
            }
        }
    }

    public void executeGet(String url) {
        if (parameters != null) {
            parseParameters();
            try {
                getApiClient().get(url, parameters)
                        .enqueue(this);
            } catch (Exception e) {
                e.printStackTrace();
                deliverResponse();
            }
        }
    }

    public void executePut(String url) {
        if (parameters != null) {
            parseParameters();
            try {
                getApiClient().put(url, parameters)
                        .enqueue(this);
            } catch (Exception e) {
                deliverResponse();
            }
        }
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        t.printStackTrace();
        deliverResponse();
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {

        // A parsed body is serialized back to JSON text; otherwise the error body text is used,
        // and if neither exists response_data keeps its previous value.
        if (response.body() != null) {
            response_data = new Gson().toJson(response.body());
        } else {
            try {
                if (response.errorBody() != null) {
                    response_data = response.errorBody().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        deliverResponse();
    }

    public void setOnResponseDataListener(OnResponseDataListener listener) {
        this.listener = listener;
    }

    public interface OnResponseDataListener {
        void onDataListener(String responseData);
    }

    public interface ApiInterface {
        @POST
        Call<Object> post(@Url String url, @Body HashMap<String, String> parameters);

        @GET
        Call<Object> get(@Url String url, @QueryMap HashMap<String, String> parameters);

        @PUT
        Call<Object> put(@Url String url, @Body HashMap<String, String> parameters);
    }

}
