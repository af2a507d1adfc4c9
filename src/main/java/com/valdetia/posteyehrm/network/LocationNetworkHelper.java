/*
 * Sends the current user's stored fixes to the server in one JSON POST. It reads the rows through
 * DatabaseHelper's callback and turns each row into a LocationDTO. The row id becomes a UTC
 * timestamp in ISO form. The request goes out on OkHttp's own threads. Rows are deleted only after
 * a 2xx answer, so when the server refuses the request or cannot be reached, the fixes stay stored
 * for the next call. The user id and bearer token are read from LocationService's static fields at
 * the moment of the call.
 */
package com.valdetia.posteyehrm.network;

import android.util.Log;

import com.google.gson.Gson;
import com.valdetia.posteyehrm.BuildConfig;
import com.valdetia.posteyehrm.DatabaseHelper;
import com.valdetia.posteyehrm.LocationService;
import com.valdetia.posteyehrm.models.LocationDTO;
import com.valdetia.posteyehrm.models.LocationTrackingModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the current user's stored fixes, and deletes them once the server accepts them; otherwise
 * they stay for the next run.
 */
public class LocationNetworkHelper {
    private static LocationNetworkHelper instance = null;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Built on the first call and reused afterwards, so every upload shares one OkHttpClient and
     * its connection pool.
     */
    public static LocationNetworkHelper getInstance() {
        if (instance == null) {
            instance = new LocationNetworkHelper();
        }
        return instance;
    }

    public void callApiSaveAllLocation() {
        DatabaseHelper.getInstance().getListLocationUser(LocationService.currentUserId, listLocation -> {
            // When there are no rows, no request is made at all, so an empty upload never reaches
            // the server.
            if (listLocation.isEmpty()) {
                return;
            }
            // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, off
            // shared state. The row id is read as epoch milliseconds, so id 0 gives
            // "1970-01-01T00:00:00.000Z".
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            ArrayList<LocationDTO> list = new ArrayList<>();
            for (LocationTrackingModel model : listLocation) {
                list.add(new LocationDTO(model.getUserId(), iso.format(new Date(model.getId())), model.getLat(), model.getLng()));
            }
            // The URL is joined without a separator, so API_URL must end in "/" for the request to
            // reach "/api/location/save-all".
            Request request = new Request.Builder()
                    .url(BuildConfig.API_URL + "api/location/save-all")
                    .header("Authorization", "Bearer " + LocationService.token)
                    .post(RequestBody.create(new Gson().toJson(list), MediaType.get("application/json; charset=utf-8")))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The rows are left as they are, so the next call sends them again.
                    Log.e("LocationNetworkHelper", "Upload failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any non-2xx answer, such as 401, keeps the rows.
                    if (response.isSuccessful()) {
                        DatabaseHelper.getInstance().deleteAllLocationUser();
                    }
                    // The response is closed on both paths so that its connection is released.
                    response.close();
                }
            });
        });
    }
}
