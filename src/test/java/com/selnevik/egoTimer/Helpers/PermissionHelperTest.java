package com.selnevik.egoTimer.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The calendar permission gate: the checks follow what the system granted, and a request's answer reaches the right callback. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void calendarChecksNeedBothPermissions() {
        // Both READ_CALENDAR and WRITE_CALENDAR are needed; denying either one makes the check
        // fail again.
        assertFalse(PermissionHelper.hasCalendarPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertFalse(PermissionHelper.hasCalendarPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        assertTrue(PermissionHelper.hasCalendarPermissions(app));
        assertTrue(new DeviceUtils(app).hasCalendarPermission());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        assertFalse(PermissionHelper.hasCalendarPermissions(app));
    }

    @Test
    public void requestAnswerReachesGrantedOrDeniedCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // Request code 4401 ties the later answer to these callbacks, and both calendar
        // permissions are asked at once.
        PermissionHelper.requestPermission(activity, 4401, r -> calls.add("granted"), r -> calls.add("denied"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
        // Any denied entry calls the denied callback and all granted calls granted. Empty results,
        // which Android sends when a request is cut short, count as denied.
        PermissionHelper.handlePermissionResult(4401, asked, new int[] {g, d});
        PermissionHelper.handlePermissionResult(4401, asked, new int[] {g, g});
        PermissionHelper.handlePermissionResult(4401, asked, new int[0]);
        assertEquals(List.of("denied", "granted", "denied"), calls);
    }
}
