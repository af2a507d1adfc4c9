/*
 * Callback that receives a user's stored locations after a background read finishes.
 */
package com.valdetia.posteyehrm;

import com.valdetia.posteyehrm.models.LocationTrackingModel;

import java.util.ArrayList;

public interface CallBackRead {
    void onSuccess(ArrayList<LocationTrackingModel> listLocation);
}
