package com.selnevik.egoTimer.stubs;

import android.content.ContentProvider;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

/**
 * Registers the stand-ins for the device's calendar and contacts providers (CalendarProviderStub,
 * ContactsProviderStub) with the host, as Robolectric.setupContentProvider(type, authority). The start
 * and the tests call register() once the application is up. stubs/ is compiled with the app, where
 * Robolectric (the host, a test dependency) is not on the class path, so it is called by name.
 */
public final class DeviceProviders {

	private DeviceProviders() {
	}

	public static void register() {
		setup(CalendarProviderStub.class, CalendarContract.AUTHORITY);
		setup(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	private static void setup(Class<? extends ContentProvider> type, String authority) {
		try {
			Class.forName("org.robolectric.Robolectric").getMethod("setupContentProvider", Class.class, String.class)
					.invoke(null, type, authority);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The providers are registered with Robolectric, which is not here", e);
		}
	}
}
