/*
 * Wraps a Google map and an Android Geocoder so a screen can load the map, keep one selected
 * marker on it, and turn coordinates into display address text. loadMap or initMap obtains the map
 * asynchronously and signals readiness through the listener; the marker and camera methods use the
 * map directly, so they need that callback to have fired first. selectLocation, placeMarker and
 * formatAddress share selectedMarker, currentAddress and the reused addressBuffer. placeMarker
 * also records baseMarker, which hasMovedMarker later compares against, and a long-press on the
 * map goes through selectLocation and then updates a title view.
 */
package com.selnevik.egoTimer.Helpers;

import android.location.Address;
import android.location.Geocoder;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapLocationHelper {

	/**
	 * The coordinate constructor builds a new LatLng, while the other stores the given LatLng
	 * reference as is.
	 */
	public static class LocationPoint {

		public LatLng position;

		public LocationPoint(double latitude, double longitude) {
			position = new LatLng(latitude, longitude);
		}

		public LocationPoint(LatLng position) {
			this.position = position;
		}

	}

	/**
	 * Static and public, so it is shared by every instance; moveToLocation always animates toward
	 * this value.
	 */
	public static int defaultZoom = 14;
	private static int animationDuration = 1000;
	private GoogleMap map;
	Marker selectedMarker;
	Marker baseMarker;
	String currentAddress;
	/**
	 * Reused by formatAddress, which clears it at the start of each call.
	 */
	StringBuffer addressBuffer = new StringBuffer();
	private static int maxResults = 5;

	FragmentActivity activity;

	Geocoder geocoder;

	public MapLocationHelper(FragmentActivity activity) {
		this.activity = activity;
		geocoder = new Geocoder(activity);
	}

	/**
	 * Exact coordinate equality via LatLng.equals, so any tiny drag counts as a different
	 * position.
	 */
	private boolean isSamePosition(Marker markerA, Marker markerB) {
		if (markerA.getPosition().equals(markerB.getPosition()))
			return true;
		else
			return false;
	}

	/**
	 * Removes the previous marker so only one stays on the map; the caller must store the result
	 * in selectedMarker, or the next call cannot remove it.
	 */
	private Marker addSelectedMarker(LocationPoint point, String markerTitle) {
		if (selectedMarker != null) {
			selectedMarker.remove();
		}
		return map.addMarker(new MarkerOptions().position(point.position) //
				.title(markerTitle));
	}

	/**
	 * Joins first line, sub-locality, locality, country and postal code with ", ", skipping nulls,
	 * dropping sub-locality when it equals the first line and locality when it equals
	 * sub-locality. With no first line the result is "". Example: first line "Main St 1", no
	 * sub-locality, locality "Oslo", country "Norway", code "0150" gives "Main St 1, Oslo, Norway,
	 * 0150".
	 */
	private String formatAddress(Address address) {
		addressBuffer.setLength(0);
		String locality = address.getLocality();
		String subLocality = address.getSubLocality();
		String countryName = address.getCountryName();
		String postalCode = address.getPostalCode();

		String firstLine = address.getAddressLine(0);
		if (firstLine != null) {
			addressBuffer.append(firstLine);
			if (subLocality != null && !subLocality.equals(firstLine)) {
				addressBuffer.append(", ").append(subLocality);
			}
			if (locality != null && !locality.equals(subLocality)) {
				addressBuffer.append(", ").append(locality);
			}
			if (countryName != null) {
				addressBuffer.append(", ").append(countryName);
			}
			if (postalCode != null) {
				addressBuffer.append(", ").append(postalCode);
			}
		}
		return addressBuffer.toString();
	}

	/**
	 * Exact 0,0 check on selectedMarker, so it needs a marker to exist.
	 */
	private boolean isAtOrigin() {
		LatLng pos = selectedMarker.getPosition();
		if (pos.latitude == 0 && pos.longitude == 0)
			return true;
		else
			return false;
	}

	/**
	 * Asks for a single match and returns null both when nothing matches and when the lookup
	 * throws.
	 */
	public Address findAddress(LocationPoint point) {
		try {
			List<Address> matches = geocoder.getFromLocation(point.position.latitude,
					point.position.longitude, 1);
			if (matches != null && matches.size() > 0) {
				return matches.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Geocoder getGeocoder() {
		return geocoder;
	}

	/**
	 * Returns null when offline or on IOException, and a possibly empty list otherwise, so callers
	 * must tell null from empty. It holds up to maxResults strings, and some may be "" when an
	 * address has no first line.
	 */
	public ArrayList<String> searchAddresses(String locationName) {
		if (!DeviceUtils.isNetworkConnected(activity)) {
			return null;
		}
		ArrayList<String> addrItemList = new ArrayList<String>();
		try {
			List<Address> addresses = geocoder.getFromLocationName(locationName, maxResults);
			for (Address address : addresses) {
				String addr = formatAddress(address);
				addrItemList.add(addr);
			}
			return addrItemList;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only updates currentAddress; the marker title is left unchanged.
	 */
	public void showAddress(Address address) {
		String newAddress = formatAddress(address);
		setCurrentAddress(newAddress);
	}

	/**
	 * Does nothing while map is null, so it must be called after loadMap's listener has fired.
	 */
	public void setupLongClick(final Vibrator vibrator, final TextView titleText) {
		if (map == null)
			return;
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				LocationPoint originPoint = new LocationPoint(latLng);
				selectLocation(originPoint, vibrator);
				titleText.setText(getCurrentAddress());
			}
		});
	}

	/**
	 * Looks up the fragment with id R.id.map in the given activity's layout.
	 */
	public void initMap(FragmentActivity fragmentActivity, ResultListener listener) {
		SupportMapFragment mapFragment = (SupportMapFragment) fragmentActivity
				.getSupportFragmentManager().findFragmentById(R.id.map);
		loadMap(mapFragment, listener);
	}

	public void setMap(GoogleMap googleMap) {
		this.map = googleMap;
	}

	/**
	 * Jumps straight to the point at the given zoom, then animates to defaultZoom over one second,
	 * so the argument only sets the starting zoom. For example, zoom 18 animates out to 14.
	 */
	public void moveToLocation(LocationPoint point, int zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point.position, zoom));
		map.animateCamera(CameraUpdateFactory.zoomTo(defaultZoom), animationDuration, null);
	}

	/**
	 * When geocoding gives "", currentAddress falls back to the MyLocation string and the marker
	 * title to SelectedLocation. It vibrates for 50 ms unless the device is in silent mode, and
	 * the camera does not move.
	 */
	public void selectLocation(LocationPoint point, Vibrator vibrator) {
		currentAddress = resolveAddressText(point);

		String markerTitle = currentAddress;
		if (currentAddress == null || currentAddress.length() == 0) {
			currentAddress = activity.getString(R.string.MyLocation);
			markerTitle = activity.getString(R.string.SelectedLocation);
		}
		selectedMarker = addSelectedMarker(point, markerTitle);

		if (!DeviceUtils.isSilentMode(activity)) {
			long vibrationTime = 50;
			vibrator.vibrate(vibrationTime);
		}
	}

	/**
	 * Sets baseMarker as the reference position that hasMovedMarker measures against.
	 */
	public void placeMarker(LocationPoint point, String markerTitle) {
		selectedMarker = addSelectedMarker(point, markerTitle);
		baseMarker = selectedMarker;
		moveToLocation(point, defaultZoom);
	}

	/**
	 * Unlike placeMarker, this leaves baseMarker unchanged.
	 */
	public void placeMarkerZoom(LocationPoint point, String markerTitle, int zoom) {
		selectedMarker = addSelectedMarker(point, markerTitle);
		moveToLocation(point, zoom);
	}

	/**
	 * Returns true once the async request is made or when a map already exists. The listener fires
	 * only when a non-null map arrives and is never called on the already-loaded path. It returns
	 * false only if getMapAsync throws.
	 */
	public boolean loadMap(SupportMapFragment mapFrag, final ResultListener listener) {
		if (map == null) {
			try {

				mapFrag.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						if (googleMap != null) {
							setMap(googleMap);
							enableMyLocation();
							listener.onResult(null);
						}
					}
				});
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}

	public GoogleMap getMap() {
		return map;
	};

	/**
	 * Returns "" rather than null when no address is found, which selectLocation treats as the
	 * fallback case.
	 */
	public String resolveAddressText(LocationPoint point) {
		Address addr = findAddress(point);
		if (addr != null)
			return formatAddress(addr);
		else
			return "";
	}

	public void setCurrentAddress(String address) {
		this.currentAddress = address;
	}

	/**
	 * Needs selectedMarker to be set.
	 */
	public LocationPoint getMarkerPosition() {
		return new LocationPoint(selectedMarker.getPosition());
	}

	public String getCurrentAddress() {
		return currentAddress;
	}

	public Marker getMarker() {
		return selectedMarker;
	}

	/**
	 * True only when a selected marker exists, sits somewhere other than baseMarker, and is not at
	 * 0,0.
	 */
	public boolean hasMovedMarker() {
		if (selectedMarker != null) {
			if (!isSamePosition(selectedMarker, baseMarker)) {
				if (!isAtOrigin())
					return true;
			}
		}
		return false;
	}

	public boolean isSupported() {
		return true;
	}

	/**
	 * The Maps SDK throws SecurityException from setMyLocationEnabled when location permission is
	 * not granted.
	 */
	public void enableMyLocation() {
		if (map != null) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setMyLocationEnabled(true);
		}
	}

}
