package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.widget.EditText;

import com.google.android.gms.maps.model.MarkerOptions;
import com.selnevik.egoTimer.stubs.MapFragmentStandIn;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** A place searched on the map is marked there and handed back to the editor that asked for it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class MapTest {

    @Test
    public void searchAPlaceAndReturnIt() {
        AppHost host = new AppHost();
        Map screen = Robolectric.buildActivity(Map.class).setup().get();
        Address station = new Address(Locale.GERMANY);
        station.setAddressLine(0, "Europaplatz 1");
        station.setLocality("Berlin");
        station.setCountryName("Germany");
        station.setLatitude(52.525);
        station.setLongitude(13.369);
        // The search below finds this address; the marker's latitude and the returned extras show
        // that it did.
        GeocoderStandIn.places.add(station);

        ((EditText) screen.findViewById(R.id.edSearch)).setText("Europaplatz");
        AppHost.tap(screen.findViewById(R.id.btnSearch));
        // Let the search run before the marker is read, or the fragment has no marker yet.
        host.settle();
        MapFragmentStandIn map = (MapFragmentStandIn) screen.getSupportFragmentManager().findFragmentById(R.id.map);
        // The first marker is the searched place. A search with no match would leave the list
        // empty and fail here.
        MarkerOptions marker = map.markers.get(0);
        assertEquals(52.525, marker.getPosition().latitude, 1e-9);

        AppHost.tap(screen.findViewById(R.id.btnSelectLocation));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent place = shadowOf(screen).getResultIntent();
        assertEquals(52.525, place.getDoubleExtra(Map.EXTRA_LAT, 0), 1e-9);
        assertEquals(13.369, place.getDoubleExtra(Map.EXTRA_LNG, 0), 1e-9);
        // The title is the address line, locality and country, joined by ", ".
        assertEquals("Europaplatz 1, Berlin, Germany", place.getStringExtra(Map.EXTRA_TITLE));
    }
}
