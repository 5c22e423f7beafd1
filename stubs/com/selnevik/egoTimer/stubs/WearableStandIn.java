package com.selnevik.egoTimer.stubs;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the Wearable data layer of Play services (play-services-wearable's Wearable.API and
 * Wearable.DataApi), which this machine lacks, and for the watch on its other side. API connects at
 * once without Play services; DATA_API keeps the data items the app puts, by path, and deletes
 * them; dataItem(path) is what the watch reads there. message(path, data) is a message from the
 * watch, to hand to the app's WearableListenerService. The app's Helpers.WearSync takes both
 * (its wearableApi and dataApi) when the host sets them.
 */
public final class WearableStandIn {

	/** The data items the app put, by path ("/synciso"), as their bytes. */
	static final Map<String, byte[]> items = new LinkedHashMap<>();

	private static final Api.ClientKey<Api.Client> KEY = new Api.ClientKey<>();

	/** A data layer API whose client connects at once and needs no Play services. */
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("WearableStandIn",
			new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
				@Override
				public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
						GoogleApiClient.OnConnectionFailedListener failed) {
					return client(looper, callbacks);
				}
			}, KEY);

	public static final DataApi DATA_API = (DataApi) Proxy.newProxyInstance(DataApi.class.getClassLoader(),
			new Class<?>[] {DataApi.class}, (proxy, method, args) -> {
				switch (method.getName()) {
					case "putDataItem":
						return putDataItem((PutDataRequest) args[1]);
					case "deleteDataItems":
						return deleteDataItems((Uri) args[1]);
					default:
						// Every other DataApi method, such as getDataItems or addListener, throws
						// here, unlike Play services, which serve them.
						throw new UnsupportedOperationException("DataApi." + method.getName());
				}
			});

	private WearableStandIn() {
	}

	/**
	 * A client that, asked to connect, reports its service bound and then itself connected, as Play
	 * services' clients do, on the client's looper.
	 */
	private static Api.Client client(Looper looper, final GoogleApiClient.ConnectionCallbacks callbacks) {
		final Handler handler = new Handler(looper);
		final boolean[] connected = {false};
		return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class<?>[] {Api.Client.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "connect":
							connected[0] = true;
							handler.post(() -> {
								((BaseGmsClient.ConnectionProgressReportCallbacks) args[0])
										.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
								callbacks.onConnected(null);
							});
							return null;
						case "disconnect":
							connected[0] = false;
							return null;
						case "isConnected":
							return connected[0];
						case "getEndpointPackageName":
							return "com.selnevik.egoTimer.stubs";
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == args[0];
						case "toString":
							return "WearableStandIn client";
						default:
							Class<?> t = method.getReturnType();
							if (t == boolean.class) {
								return false;
							}
							if (t == int.class) {
								return 0;
							}
							return null;
					}
				});
	}

	private static com.google.android.gms.common.api.PendingResult<DataApi.DataItemResult> putDataItem(
			PutDataRequest request) {
		synchronized (items) {
			items.put(request.getUri().getPath(), request.getData());
		}
		return PendingResults.immediatePendingResult(new DataApi.DataItemResult() {
			@Override
			public DataItem getDataItem() {
				// The result holds no data item in this stub, while in Play services it holds the
				// item that was put.
				return null;
			}

			@Override
			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	private static com.google.android.gms.common.api.PendingResult<DataApi.DeleteDataItemsResult> deleteDataItems(Uri uri) {
		final int deleted;
		synchronized (items) {
			deleted = items.remove(uri.getPath()) == null ? 0 : 1;
		}
		return PendingResults.immediatePendingResult(new DataApi.DeleteDataItemsResult() {
			@Override
			public int getNumDeleted() {
				return deleted;
			}

			@Override
			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	/** The data item the app put at the path, as the watch reads it; null when there is none. */
	public static DataMap dataItem(String path) {
		synchronized (items) {
			byte[] data = items.get(path);
			return data == null ? null : DataMap.fromByteArray(data);
		}
	}

	/** A message from the watch (path and payload) to the app's listener service. */
	public static MessageEvent message(final String path, final byte[] data) {
		return new MessageEvent() {
			@Override
			public int getRequestId() {
				return 0;
			}

			@Override
			public String getPath() {
				return path;
			}

			@Override
			public byte[] getData() {
				return data;
			}

			@Override
			public String getSourceNodeId() {
				// The source node is always the fixed id "watch", where Play services give the
				// sending node's real id.
				return "watch";
			}
		};
	}
}
