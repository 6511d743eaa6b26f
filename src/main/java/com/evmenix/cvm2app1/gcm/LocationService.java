/*
 * Gets one device location and saves it. onHandleIntent prepares a request and a client and then
 * connects. onConnected starts fused location updates. The first usable fix stops them,
 * disconnects and passes the coordinates to getAddressFromLocation, which builds an address string
 * and writes latitude and longitude to the application's preferences. If the connection fails or
 * location permission is missing, no fix ever arrives and nothing is saved.
 */
package com.evmenix.cvm2app1.gcm;

import com.google.android.gms.common.ConnectionResult;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Runs a single location lookup. It builds a balanced-power request and starts updates once
 * onConnected fires. On the first fix with non-zero coordinates it stops updates, disconnects,
 * reverse-geocodes the fix and saves the latitude and longitude to preferences.
 */
public class LocationService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private final String      tag         = LocationService.class.getSimpleName();
    private LocationRequest   mLocationRequest;
    private LocationSettingsRequest.Builder builder;
    /**
     * Shared by every step. It is built in onHandleIntent, and each API call and the final
     * disconnect go through it.
     */
    private GoogleApiClient   googleApiClient;

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("TAG", "on Handle Intent");
        createLocationRequest();
        buildGoogleApiClient();
        // This order is required. The settings check reads the builder made by
        // createLocationRequest and is skipped while the client is null, so both must exist first.
        // connect() returns at once, and the work continues in onConnected.
        checkLocationSettings();
        googleApiClient.connect();
    }

    private void checkLocationSettings() {
        if (googleApiClient != null) {
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    result.getLocationSettingsStates();
                    status.getStatusCode();
                }
            });
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Values are in milliseconds. Updates are wanted about every 10 s but are accepted as
        // often as every 1 s when fixes come sooner.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
    }

    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(tag, "onLocationChanged");
        // A fix with either coordinate exactly 0.0 is ignored and updates keep running. For
        // example, (0.0, 35.2) is skipped, while (31.9, 35.2) ends the lookup.
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            // Updates stop before geocoding, so later fixes cannot start a second save. The
            // returned address string is not used here.
            stopLocationUpdates();
            getAddressFromLocation(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested on a connected client, so they start here and not in
        // onHandleIntent.
        startLocationUpdates();
        Log.e(tag, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(tag, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure and suspension are only logged. Nothing retries, so no coordinates are saved.
        Log.e(tag, "onConnectionFailed");
    }

    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough. With neither, no updates are requested and
        // onLocationChanged never runs.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        // The lookup is done: the client lets go of its connection and of this service.
        googleApiClient.disconnect();
    }

    public String getAddressFromLocation(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String result = "";
        try {
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
            // With no result or an IOException, the string stays empty, but the coordinates are
            // still saved below.
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                address.getAddressLine(0);
                if (address.getAddressLine(0) != null) {
                    result = address.getAddressLine(0);
                }
                // Each later part is appended after a space only if the text does not already
                // contain it. A first line "5 Long Road, Rivertown" with locality "Rivertown" and
                // admin area "North County" gives "5 Long Road, Rivertown North County".
                if (address.getLocality() != null && !result.contains(address.getLocality())) {
                    result += (" " + address.getLocality());
                }
                if (address.getAdminArea() != null && !result.contains(address.getAdminArea())) {
                    result += " " + address.getAdminArea();
                }
                if (address.getPostalCode() != null && !result.contains(address.getPostalCode())) {
                    result += " " + address.getPostalCode();
                }
                if (address.getCountryName() != null && !result.contains(address.getCountryName())) {
                    result += " " + address.getCountryName();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Latitude and longitude are saved as decimal strings whether or not geocoding worked.
        // commit() writes them synchronously.
        Log.e(tag, result);
        ((CVMMobilityApplication) getApplicationContext()).getPreferences().edit().putString(this.getString(R.string.task_lat), String.valueOf(latitude)).commit();
        ((CVMMobilityApplication) getApplicationContext()).getPreferences().edit().putString(this.getString(R.string.task_lng), String.valueOf(longitude)).commit();

        return result;
    }
}
