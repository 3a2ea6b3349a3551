/*
 * Callback without arguments, so a listener learns only that an update or an error happened.
 */
package com.jalrafen.sdk.support.maps.geofence;

public interface GeofenceControllerListener {
    void onGeofencesUpdated();

    void onError();
}
