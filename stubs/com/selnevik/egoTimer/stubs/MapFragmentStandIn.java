package com.selnevik.egoTimer.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the map drawing of play-services-maps (SupportMapFragment's GoogleMap), which
 * needs Google Play services and its maps module: where they are missing, as under the host, the
 * map layout's fragment hands getMapAsync a GoogleMap that draws nothing and keeps what the screen
 * does to it: its markers (position, title, removal), the camera (target and zoom), the map type,
 * the my-location flag and the long-click listener. With Play services installed it is the real
 * fragment. (The member names zzah.zzj/zzo are those of play-services-maps 19.0.0.)
 */
public class MapFragmentStandIn extends SupportMapFragment {

    /** The markers on the map, in the order they were added and not removed. */
    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public int mapType;
    public boolean myLocationEnabled;
    public Object longClickListener;

    private static boolean hasPlayServices(Context c) {
        try {
            c.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        if (hasPlayServices(requireContext())) {
            super.getMapAsync(callback);
            return;
        }
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (proxy, m, args) -> cameraUpdate(m, args)));
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, m, args) -> mapCall(m, args));
        callback.onMapReady(new GoogleMap(delegate));
    }

    /** A camera update is the camera position (or the zoom alone) that it moves to. */
    private Object cameraUpdate(Method m, Object[] args) {
        switch (m.getName()) {
            case "newLatLngZoom":
                return ObjectWrapper.wrap(new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0));
            case "newLatLng":
                return ObjectWrapper.wrap(new CameraPosition((LatLng) args[0], camera.zoom, 0, 0));
            case "newCameraPosition":
                return ObjectWrapper.wrap(args[0]);
            case "zoomTo":
                return ObjectWrapper.wrap(args[0]);
            // Other updates, such as zoomIn or newLatLngBounds, give null here, where the real
            // factory gives an update that moves the camera.
            default:
                return defaultValue(m);
        }
    }

    private Object mapCall(Method m, Object[] args) {
        switch (m.getName()) {
            case "addMarker":
                return marker((MarkerOptions) args[0]);
            case "moveCamera":
            // Animations take effect at once and never call their callback, where GoogleMap's
            // animations call onFinish or onCancel.
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                Object update = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                camera = update instanceof Float ? new CameraPosition(camera.target, (Float) update, 0, 0)
                        : (CameraPosition) update;
                return null;
            case "getCameraPosition":
                return camera;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "getMapType":
                return mapType;
            case "setMyLocationEnabled":
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "isMyLocationEnabled":
                return myLocationEnabled;
            case "setOnMapLongClickListener":
                longClickListener = args[0];
                return null;
            default:
                return defaultValue(m);
        }
    }

    private zzah marker(final MarkerOptions options) {
        markers.add(options);
        return (zzah) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{zzah.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "zzj": // getPosition
                            return options.getPosition();
                        case "zzo": // remove
                            markers.remove(options);
                            return null;
                        default:
                            return defaultValue(m);
                    }
                });
    }

    private static Object defaultValue(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == long.class) return 0L;
        return null;
    }
}
