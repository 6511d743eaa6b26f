/*
 * Fires a view intent for driving directions to a destination and marks the pickup and drop-off
 * points on a Google map. The constructor stores its inputs and immediately runs a RouteTask. The
 * task's background step sends the intent. Its main-thread step then adds both markers, and it
 * draws a route and fits the camera only when its polyline options hold points.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evmenix.cvm2app1.R;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class DirectionsLoader{
    private String address;
    private Context context;
    private com.google.android.gms.maps.GoogleMap map;

    private LatLng origin;
    private LatLng destination;
    private String name;
    /**
     * Last polyline this loader drew; the task constructor and onPreExecute both remove it before
     * a new draw.
     */
    private Polyline route;

    public DirectionsLoader(Context context, com.google.android.gms.maps.GoogleMap map, LatLng origin, LatLng destination,
                            String address, String name){
        this.context = context;
        this.map = map;
        this.origin = origin;
        this.destination = destination;
        this.name = name;
        this.address = address;
        // Starting here means the task runs right after every field above is set.
        new RouteTask().execute();
    }

    private class RouteTask extends AsyncTask<Void, Void, Void>{
        private PolylineOptions result;
        private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        public RouteTask() {
            if(route != null){
                route.remove();
            }
        }

        private EmptyHolder launchNavigation(LatLng pickupLoc, LatLng dropLoc){
            String url;
            // The saddr value is left empty and only the destination feeds the URL, e.g. 12.5,77.6
            // gives daddr=12.5,77.6&mode=driving; pickupLoc is not read.
            url = "https://maps.google.com/maps?saddr="
                    + ""
                    + "&daddr=" + dropLoc.latitude
                    + "," + dropLoc.longitude
                    + "&mode=driving";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
            return null;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from parsing the URL or starting the activity is printed, and the
                // task still completes normally.
                launchNavigation(origin, destination);
            }catch (Resources.NotFoundException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(map != null){
                map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(origin)
                        .title("\u200E"+ address)
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up)));
                map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(destination)
                        .title("\u200E"+ name)
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_off)));
            }
            // With no result or an empty list from getPoints(), the method returns before drawing, so only
            // the markers stay.
            if (result == null || result.getPoints() == null || !(result.getPoints().size() > 0)) {
                return;
            }
            // Draws the route and fits the camera to it
            route = map.addPolyline(result);
            // The bounds are fitted into a 400 by 400 pixel area with 50 pixels of padding.
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 400, 400, 50));
        }

        /**
         * Removes a previously drawn route.
         */
        @Override
        protected void onPreExecute() {
            if(route != null){
                route.remove();
            }
            super.onPreExecute();
        }
    }
}
