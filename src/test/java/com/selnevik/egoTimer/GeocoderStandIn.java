package com.selnevik.egoTimer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's geocoding service behind android.location.Geocoder (Robolectric's own
 * shadow leaves out the name search that Geocoder.getFromLocationName(String, int) runs on SDK 35).
 * It knows the places a test adds to {@link #places}: a name search answers those whose address
 * lines, locality or feature name contain the name, a position search the nearest one.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {

    /**
     * This list is static and shared by all tests; reset() empties it between them.
     */
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        // Reporting true keeps the app from skipping its geocoder use.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        // Both sides are lowercased with Locale.ROOT, so the match ignores case in every locale.
        String wanted = name.toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            // The searched text is the feature name, the locality and every address line, joined
            // by spaces.
            StringBuilder text = new StringBuilder(String.valueOf(a.getFeatureName())).append(' ')
                    .append(a.getLocality());
            // getMaxAddressLineIndex is -1 when there are no lines, so none are added.
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                text.append(' ').append(a.getAddressLine(i));
            }
            // Places are kept in list order up to maxResults; a maxResults of 0 gives an empty
            // list.
            if (found.size() < maxResults && text.toString().toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(a);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // The bounding box is not used, so zeros are passed.
        return getFromLocationName(name, maxResults, 0, 0, 0, 0);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address nearest = null;
        for (Address a : places) {
            // The strict comparison keeps the first of equally near places.
            if (nearest == null || distance(a, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = a;
            }
        }
        // There is at most one answer whatever maxResults is. No places, or a maxResults of 0 or
        // less, gives an empty list.
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }

    private static double distance(Address a, double latitude, double longitude) {
        // This is a plain distance in degrees, enough to order the few places a test adds.
        return Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude);
    }

    @Resetter
    public static void reset() {
        // Robolectric calls this between tests.
        places.clear();
    }
}
