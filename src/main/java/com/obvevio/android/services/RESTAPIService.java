/*
 * Runs the app's HTTPS JSON API calls and spreads their results through local broadcasts. Callers
 * queue a serialized ApiRequest with send, sendWithCallback or sendWithTypedCallback.
 * onHandleIntent first hands the request to its onFailure hook with a status listener. When that
 * listener reports a non-negative status, the request is queued again flagged complete, and
 * execute then applies per-key throttles, calls sendRequest and passes the reply to
 * dispatchResponse. dispatchResponse broadcasts the raw JSON tagged with the caller's UUID, which
 * a one-shot receiver from the send helper matches and hands to the callback; it then switches on
 * the request path to broadcast a typed ResponseIntents intent, update stored keys or preferences,
 * post notifications or chain follow-up requests.
 */
package com.obvevio.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.crypto.aes.util.CryptoUtil;
import com.secure.prefs.store.PreferenceStore;
import com.obvevio.android.AppConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.EverykeySettings;
import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.DisableKeyRequest;
import com.obvevio.android.api.EnableKeyRequest;
import com.obvevio.android.api.FirmwareUpdateCheckRequest;
import com.obvevio.android.api.Get2ndPairInfoRequest;
import com.obvevio.android.api.GetEmailPreferencesRequest;
import com.obvevio.android.api.GetKeyNameRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.KeyStatusRequest;
import com.obvevio.android.api.RegisterLockInstallRequest;
import com.obvevio.android.api.RemoveKeyFromLockRequest;
import com.obvevio.android.api.SendLowBatteryEmailRequest;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, it handles queued intents one at a time on a single worker thread. execute
 * and dispatchResponse run only there, so bgPairAttempted and lastAttemptTimes are read and
 * written from that one thread.
 */
public class RESTAPIService extends IntentService {

	public static String TAG = "RESTAPIService";

	/**
	 * Read once when the class loads; sendRequest puts it into every request URL between the host
	 * and the path.
	 */
	private static final int apiPort = AppConfig.API_PORT;
	/**
	 * Static so both notification builders can reach it; each onCreate decodes it again from the
	 * drawable resource.
	 */
	private static Bitmap notificationIcon;

	/**
	 * Assigned in every onHandleIntent before execute runs, so the key lookups in dispatchResponse
	 * see the current store; it stays null until the first intent arrives.
	 */
	private KeyStore keyManager;
	private Semaphore semaphore = new Semaphore(0);
	private final Object lock = new Object();
	/**
	 * Key ids whose get-2nd-pair-info reply had status -65; execute drops later
	 * Get2ndPairInfoRequests for these ids. onCreate starts it empty, so it holds only for the
	 * life of this service instance.
	 */
	private List<String> bgPairAttempted;
	/**
	 * Maps a key id to the wall-clock milliseconds of the last low-battery email request that
	 * execute let through; it is also reset by onCreate.
	 */
	private HashMap<String, Long> lastAttemptTimes;
	
	/**
	 * Reference sentinel for "no callback". send passes it, and sendWithCallback compares by
	 * identity to skip the UUID and the receiver, so the resulting broadcast carries a null UUID
	 * that no receiver matches.
	 */
	private static final JsonCallback EMPTY_CALLBACK = new JsonCallback() {
		@Override
		public void onResponse(JSONObject json) {
		}
	};

	public RESTAPIService() {
		super(RESTAPIService.class.getSimpleName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Blocking call that must run off the main thread. It returns the parsed reply object, or null
	 * on any network, HTTP or JSON failure. Both execute and performRequest treat null as a
	 * connection error.
	 */
	public static JSONObject sendRequest(ApiRequest apiRequest) {


		try {
			// The query string is appended straight after the path, so getQuery() must supply its
			// own leading separator or be empty.
			HttpsURLConnection connection =
					(HttpsURLConnection) new URL("https://api.vaultly.example:" +
							apiPort + apiRequest.getPath() + apiRequest.getQuery()).openConnection();

			Logger.debug(RESTAPIService.class.getSimpleName(),
					"connection to path: " + apiRequest.getHttpMethod() + " " +
							connection.getURL().toString());

			connection.setRequestMethod(apiRequest.getHttpMethod().name());

			// Only these three methods carry a JSON body built by JsonMapper from the request's
			// fields; any other method, such as GET, sends headers only.
			if(apiRequest.getHttpMethod().equals(HttpMethod.POST) ||
					apiRequest.getHttpMethod().equals(HttpMethod.PUT)||
					apiRequest.getHttpMethod().equals(HttpMethod.DELETE)) {
				JSONObject jsonObject = JsonMapper.toJson(apiRequest);

				connection.setRequestProperty("Content-Type", "application/json");
				// The length is counted from the same default-charset bytes written below, so the
				// header matches the body; for example, a body of {"a":1} gives "7".
				connection.setRequestProperty("Content-Length",
						"" + jsonObject.toString().getBytes().length);

				Logger.debug(RESTAPIService.class.getSimpleName(),
						"sending request body");

				// HttpURLConnection throws ProtocolException from getOutputStream unless doOutput
				// is set first, so this must come before the write.
				connection.setDoOutput(true);
				connection.getOutputStream().write(jsonObject.toString().getBytes());
				connection.getOutputStream().flush();
				connection.getOutputStream().close();
			}

			connection.connect();

			String responseString;

			// For HTTP error statuses (400 and up), getInputStream throws an IOException, so such
			// replies end in the catch below and yield null rather than an error body.
			InputStream in = connection.getInputStream();
			// The loop reads until the stream ends, so a reply without Content-Length (chunked) is
			// read whole too.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			// Decoded with the platform default charset.
			responseString = new String(bytes.toByteArray());
			Logger.debug(RESTAPIService.class.getSimpleName(),
					apiRequest.getPath() + " response received");


			// The body must be a JSON object; a top-level array or non-JSON text throws
			// JSONException and the method returns null.
			return new JSONObject(responseString);

		} catch(IOException e) {
			Logger.debug(RESTAPIService.class.getSimpleName(),
					"Exception: " + e.toString());
			e.printStackTrace();
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per service instance, before the first intent of a run, so the throttle
		// collections start empty each time the service is created.
		notificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification);
		bgPairAttempted = new ArrayList<>();
		lastAttemptTimes = new HashMap<>();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The framework may hand onHandleIntent a null intent; there is no request to run in that
		// case.
		if(intent == null) {
			return;
		}

		// Unchecked cast: every sender in this class puts an ApiRequest under this extra.
		final ApiRequest<? extends ApiResponse> apiRequest =
				(ApiRequest<? extends ApiResponse>) intent.getSerializableExtra("EXTRA_REQUEST");

		// Null for requests queued by send, empty for the nested lock-install request, otherwise
		// the UUID the caller's receiver is waiting for.
		final String callbackUuid = intent.getStringExtra("EXTRA_CALLBACK_UUID");
		final boolean preRequestComplete =
				intent.getBooleanExtra("EXTRA_PRE_REQUEST_COMPLETE", false);

		keyManager = KeyStore.getInstance(this);

		// Each request makes two passes through the queue: the first runs the pre-request hook,
		// and the second, flagged true, performs the network call.
		if(preRequestComplete) {
			execute(apiRequest, callbackUuid);
		} else {
			// Nothing is sent on this pass; the request's onFailure hook receives this context and
			// a listener that later decides whether to queue the request again.
			apiRequest.onFailure(this, status -> {
				// On a non-negative status, run the service again with a sentinel value
				// indicating the pre-request is complete and execute the request.
				handlePreRequestStatus(apiRequest, callbackUuid, status);
			});
		}
	}

	private void showAppUpdateNotification() {
		Logger.debug(TAG, "New app version available");
		String appPackageName = getPackageName();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
				appPackageName));
		Intent intentToOpen;
		// Prefers the store-app URI when some activity can resolve it, and falls back to the web
		// store page otherwise.
		if(canHandleIntent(marketIntent)) {
			intentToOpen = marketIntent;
		} else {
			intentToOpen = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" +
							appPackageName));
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_action_new);
		notificationBuilder.setContentTitle("Vaultly");
		notificationBuilder.setContentText("App update available");
		notificationBuilder.setLargeIcon(notificationIcon);
		notificationBuilder.setColor(ContextCompat.getColor(this, R.color.ek_gray));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
		// its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intentToOpen, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// The firmware notification uses the same id 57, so whichever is posted last replaces the
		// other.
		notificationManager.notify(57, notificationBuilder.build() );
	}

	/**
	 * Fire-and-forget: no UUID is attached and no receiver is registered, so the reply reaches
	 * only the typed broadcasts of dispatchResponse.
	 */
	public static void send(Context context, ApiRequest<?> apiRequest) {
		sendWithCallback(context, apiRequest, EMPTY_CALLBACK);
	}

	/**
	 * Like sendWithCallback, but the reply is parsed by the request's parseResponse into its
	 * response type before reaching the callback.
	 */
	public static <S extends ApiResponse> void sendWithTypedCallback(Context context,
																	 ApiRequest<S> apiRequest,
																	 final TypedCallback<S> callback) {
		Intent serviceIntent = new Intent(context, RESTAPIService.class);
		serviceIntent.putExtra("EXTRA_REQUEST", apiRequest);
		serviceIntent.putExtra("EXTRA_PRE_REQUEST_COMPLETE", false);

		if(callback != EMPTY_CALLBACK) {
			// Every registered callback receiver gets every ACTION_CALLBACK broadcast; this random
			// UUID travels in the request intent and back in the reply, so each receiver acts only
			// on its own reply.
			final String callbackUuid = UUID.randomUUID().toString();
			serviceIntent.putExtra("EXTRA_CALLBACK_UUID", callbackUuid);
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					final String receivedCallbackUuid = intent.getStringExtra("EXTRA_CALLBACK_UUID");
					if (callbackUuid.equals(receivedCallbackUuid)) {
						final String responseJsonString = intent.getStringExtra("EXTRA_RESPONSE_JSON");
						JSONObject responseJson;

						try {
							// An unparsable reply string falls back to an empty object, so
							// parseResponse still runs.
							responseJson = new JSONObject(responseJsonString);
						} catch(JSONException e) {
							Logger.errorWithThrowable(RESTAPIService.class.getSimpleName(), "", e);
							responseJson = new JSONObject();
						}
						intent.getBundleExtra("EXTRA_SERVICE_BUNDLE");
						try {
							// The request parses the JSON and passes the typed result to the
							// callback; if parsing throws, the callback gets null instead.
							apiRequest.parseResponse(context, responseJson, callback::onResponse);
						} catch(JSONException e) {
							Logger.errorWithThrowable(TAG, "Failed to autoparse response.", e);
							callback.onResponse(null);
						}

						// One-shot: the receiver removes itself after its matching reply, so a
						// callback runs at most once.
						LocalBroadcastManager.getInstance(context)
								.unregisterReceiver(this);
					}
				}
			};
			LocalBroadcastManager.getInstance(context)
					.registerReceiver(receiver, new IntentFilter("ACTION_CALLBACK"));
		}

		try {
			// On newer Android versions, startService throws IllegalStateException while the app
			// is in the background; the request is then not sent and the callback never runs.
			context.startService(serviceIntent);
		} catch(IllegalStateException e) {
			Logger.warn(TAG, "Attempted to send network request in background.");
		}
	}

	/**
	 * The callback runs on the main thread with the raw reply JSON, after any typed parsing is
	 * skipped. It runs only when dispatchResponse sends a reply broadcast, not on a connection
	 * error.
	 */
	public static void sendWithCallback(Context context, ApiRequest<?> apiRequest, JsonCallback callback) {
		Intent serviceIntent = new Intent(context, RESTAPIService.class);
		serviceIntent.putExtra("EXTRA_REQUEST", apiRequest);
		serviceIntent.putExtra("EXTRA_PRE_REQUEST_COMPLETE", false);

		if(callback != EMPTY_CALLBACK) {
			final String callbackUuid = UUID.randomUUID().toString();
			serviceIntent.putExtra("EXTRA_CALLBACK_UUID", callbackUuid);
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					final String receivedCallbackUuid = intent.getStringExtra("EXTRA_CALLBACK_UUID");
					if (callbackUuid.equals(receivedCallbackUuid)) {
						final String responseJsonString = intent.getStringExtra("EXTRA_RESPONSE_JSON");
						JSONObject responseJson;

						try {
							responseJson = new JSONObject(responseJsonString);
						} catch(JSONException e) {
							Logger.errorWithThrowable(RESTAPIService.class.getSimpleName(), "", e);
							responseJson = new JSONObject();
						}
						// Unlike the typed variant, the callback receives the JSON object as is.
						callback.onResponse(responseJson);

						LocalBroadcastManager.getInstance(context)
								.unregisterReceiver(this);
					}
				}
			};
			LocalBroadcastManager.getInstance(context)
					.registerReceiver(receiver, new IntentFilter("ACTION_CALLBACK"));
		}

		try {
			context.startService(serviceIntent);
		} catch(IllegalStateException e) {
			Logger.warn(TAG, "Attempted to send network request in background.");
		}
	}

	/**
	 * Skips the service entirely: there is no pre-request hook, no throttling and no
	 * dispatchResponse handling. The callback runs on the new thread, so UI work must be posted to
	 * the main thread.
	 */
	public static void sendRequestAsync(Context context, ApiRequest<?> apiRequest, JsonCallback callback) {
		new Thread(() -> performRequest(apiRequest, context, callback)).start();
	}

	/**
	 * Receives the response JSON; may be null when the request failed.
	 */
	public interface JsonCallback {
		/**
		 * Called on the main thread when used through sendWithCallback, or on a worker thread when
		 * used through sendRequestAsync.
		 */
		public void onResponse(JSONObject json);
	}

	/**
	 * Returns a null T in the case of a failure, otherwise the response
	 * object is autoparsed and returned.
	 *
	 * @param <T> The expected type of the response
	 */
	public interface TypedCallback<T> {
		void onResponse(T response);
	}

	/**
	 * Runs on the thread started by sendRequestAsync. A null reply triggers a connection-error
	 * broadcast, and the callback is still invoked with null, so callers must check for it.
	 */
	private static void performRequest(ApiRequest<?> request,
									   Context context, JsonCallback callback) {

		JSONObject responseJson = sendRequest(request);
		if(responseJson == null) {
			Log.d(TAG, "sendRequestAsync: response is null!");
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					ResponseIntents.connectionErrorIntent());
		}
		callback.onResponse(responseJson);
	}

	/**
	 * To be run on the IntentService's background thread;
	 * runs off thread defined by onHandleIntent.
	 * Ignore this rule at your own peril.
	 */
	private void execute(ApiRequest<?> request, String callbackUuid) {
		// Throttle checks happen before any network traffic, and a dropped request produces no
		// broadcast and no callback.
		if(request instanceof Get2ndPairInfoRequest && bgPairAttempted.contains(
				((Get2ndPairInfoRequest) request).getKeyId())) {
			Logger.debug(RESTAPIService.class.getSimpleName(), "already attempted bg pair," +
					" aborting extra calls");
			return;
		} else if(request instanceof SendLowBatteryEmailRequest
				&& (lastAttemptTimes.get(((SendLowBatteryEmailRequest) request).getKeyId()) == null
				|| System.currentTimeMillis() - lastAttemptTimes.get(((SendLowBatteryEmailRequest)
				request).getKeyId()) > 48*60*60*1000)) {
			// The timestamp is stored before sending, so a failed send still starts the window.
			// Example: 48*60*60*1000 is 172,800,000 ms; a request at time T is sent, another at
			// T+47h is dropped, and one at T+49h is sent and stamped again.
			lastAttemptTimes.put(((SendLowBatteryEmailRequest) request).getKeyId(),
					System.currentTimeMillis());
		} else if(request instanceof SendLowBatteryEmailRequest) {
			// A low-battery email for the same key inside the 48-hour window is dropped without a
			// trace.
			return;
		}
		// On failure, only CONNECTION_ERROR is broadcast; no ACTION_CALLBACK goes out, so any
		// callback receiver stays waiting.
		JSONObject responseJson = sendRequest(request);
		if(responseJson == null) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					ResponseIntents.connectionErrorIntent()
			);
		} else {
			dispatchResponse(request, responseJson, callbackUuid);
		}
	}

	/**
	 * Queuing the request again places it behind intents already waiting, so other requests may
	 * run first. A negative status drops the request after logging, with no broadcast.
	 */
	private void handlePreRequestStatus(ApiRequest<?> request, String callbackUuid, int status) {
		if(status >= 0) {
			Intent intent = new Intent(getApplicationContext(), RESTAPIService.class);
			intent.putExtra("EXTRA_REQUEST", request);
			intent.putExtra("EXTRA_CALLBACK_UUID", callbackUuid);
			intent.putExtra("EXTRA_PRE_REQUEST_COMPLETE", true);
			startService(intent);
		} else {
			Logger.warn(TAG, "Setup for network call failed. Status " + status);
		}
	}

	/**
	 * To be run on the IntentService's background thread;
	 * runs off thread defined by onHandleIntent.
	 * Ignore this rule at your own peril.
	 */
	private void dispatchResponse(ApiRequest<?> request, JSONObject json, String callbackUuid) {
		try {
			// The generic reply broadcast goes out before the per-path handling, so callback
			// receivers still get the reply when a later field read throws.
			Intent intent = new Intent("ACTION_CALLBACK");
			intent.putExtra("EXTRA_RESPONSE_JSON", json.toString());
			intent.putExtra("EXTRA_CALLBACK_UUID", callbackUuid);
			intent.putExtra("EXTRA_SERVICE_BUNDLE", new Bundle());
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(intent);

			// Always run this
			switch(request.getPath()) {
				case "/api/disable-key": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.disableKeyIntent(status,
									((DisableKeyRequest) request).getKeyId()));
					break;
				}
				case "/api/enable-key": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.enableKeyIntent(status,
									((EnableKeyRequest) request).getKeyId()));
					break;
				}
				case "/api/remove-key-from-lock": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.removeKeyIntent(status,
									((RemoveKeyFromLockRequest) request).getKeyId()));
					break;
				}
				case "/api/resend-conf-email": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.resendConfirmationEmailIntent(status));
					break;
				}
				// A successful login also triggers lock-install registration for this device,
				// using the returned loginId.
				case "/api/login": {
					int status = json.getInt("status");
					if(status >= 0) {
						String loginId = json.getString("loginId");
						String name = json.getString("name");
						LocalBroadcastManager.getInstance(this)
								.sendBroadcast(ResponseIntents.loginIntent(status, loginId, name));
						// This fallback version code is used only when the package lookup below
						// throws.
						int versionCode = 2001000000 + 18;
						try {
							versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						} catch(Exception e) {
						}
						RegisterLockInstallRequest registerLockInstallRequest =
								new RegisterLockInstallRequest(loginId,
										LockManager.getInstance(this).getLockId(),
										versionCode);
						// Called directly, so the follow-up request runs synchronously on this
						// same worker thread, and its reply is dispatched before this case
						// finishes. The empty UUID matches no callback receiver.
						execute(registerLockInstallRequest, "");
					} else {
						LocalBroadcastManager.getInstance(this)
								.sendBroadcast(ResponseIntents.loginIntent(status, null, null));
					}
					break;
				}
				case "/api/register": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.registerResponseIntent(status));
					break;
				}
				// A failed lookup broadcasts null for both the name and the key id.
				case "/api/get-key-name": {
					int status = json.getInt("status");
					if(status >= 0) {
						String keyName = json.getString("name");
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.getKeyNameIntent(status, keyName,
										((GetKeyNameRequest)request).getKeyId())
						);
					} else {
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.getKeyNameIntent(status, null, null)
						);
					}
					break;
				}
				case "/api/set-key-name": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.setKeyNameIntent(status));
					break;
				}
				case "/api/key-status": {
					int status = json.getInt("status");
					// The reply must carry an integer firmwareVersion; without it getInt throws
					// and this case ends before any broadcast.
					json.getInt("firmwareVersion");
					String serialNumber = ((KeyStatusRequest) request).getKeyId();
					Key key = keyManager.findBySerialNumber(serialNumber);

					// Replies for serial numbers not held in the key store produce no broadcast at
					// all.
					if(key == null) {
						break;
					}
					Logger.debug(getClass().getSimpleName(), "Got key status " + status);
					if(status >= 0) {
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.keyStatusIntent(status, serialNumber));
						// Status 21 sets the stored key's status to 1 and 22 sets it to -1; status
						// 25 requests second pairing info, and 24 only logs.
						switch(status) {
							case 21: {
								key.setStatus(1);
								break;
							}
							case 22: {
								key.setStatus(-1);
								break;
							}
							case 25: {
								// Request 2nd pair info
								Get2ndPairInfoRequest get2ndPairInfoRequest =
										new Get2ndPairInfoRequest(
												LockManager.getInstance(this).getLockId(),
												key.getSerialNumber());
								// Goes through send, so it is queued behind other intents, runs
								// the pre-request pass and is dropped by execute if the key id is
								// in bgPairAttempted.
								send(this, get2ndPairInfoRequest);
								break;
							}
							case 24: {
								Logger.debug(getClass().getSimpleName(),
										"Doing background cred sync");
								break;
							}
							default: {
								break;
							}
						}
					} else {
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.keyStatusIntent(status, serialNumber));

						switch(status) {
							// After the broadcast, status -62 deletes the key from the key store.
							case -62: {
								Log.d(TAG, "handleResponse: network status unknown, removing key");
								keyManager.remove(key);
								break;
							}
						}
					}
					break;
				}
				case "/api/app-update-check": {
					int status = json.getInt("status");
					// Only status 41 posts the update notification; no broadcast is sent for this
					// path.
					if(status == 41) {
						showAppUpdateNotification();
					}
					break;
				}
				case "/api/firmware-update-check": {
					int status = json.getInt("status");
					String serialNumber = ((FirmwareUpdateCheckRequest) request).getSerialNumber();

					// Only status 11 reads version and description; they are broadcast, and a
					// notification is shown if the key is stored locally.
					if(status == 11) {
						int version = json.getInt("version");
						String desc = json.getString("description");

						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.firmwareUpdateCheckIntent(status, version, desc,
										serialNumber));

						Key updatedKey = keyManager.findBySerialNumber(serialNumber);
						if(updatedKey != null) {
							showFirmwareUpdateNotification(updatedKey, version, desc);
						}
					} else {
						// Other statuses broadcast version 0 and a null description.
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.firmwareUpdateCheckIntent(status, 0, null,
										serialNumber));
					}
					break;
				}
				case "/api/firmware-update-get": {
					int status = json.getInt("status");
					if(status >= 0) {
						int version = json.getInt("version");
						String description = json.getString("description");
						// The firmware image arrives as Base64 text and the checksum as a hex
						// string, and both are decoded to bytes here.
						byte[] updateData = Base64.decode(json.getString("updateData"),
								Base64.DEFAULT);
						byte[] checksum = DeviceReceiverUtil.hexToBytes(json.getString("checksum"));

						// Only the exact value 1 counts as encrypted; any other integer means not
						// encrypted.
						boolean isEncrypted = (json.getInt("isEncrypted") == 1);

						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.firmwareUpdateGetIntent(status, version, description,
										updateData, checksum, isEncrypted));
					} else {
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								ResponseIntents.firmwareUpdateGetIntent(status, 0, null, null, null,
										false));
					}
					break;
				}
				case "/api/register-lock-install": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.registerLockInstallIntent(status));
					break;

				}
				case "/api/get-weblock-credentials": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							ResponseIntents.getWeblockCredentialIntent(status)
					);
					break;
				}
				case "/api/delete-weblock-credential": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							ResponseIntents.deleteWeblockCredentialIntent(status)
					);
					break;
				}
				case "/api/get-all-weblock-credentials":
				case "/api/get-all-weblock-credentials-alt": {
					int status = json.getInt("status");
					String jsonArray;
					// Any failure to read the credentials array becomes an empty string, so
					// receivers must handle "" as well as JSON array text.
					try {
						jsonArray = json.getJSONArray("credentials").toString();
					} catch(Exception e) {
						jsonArray = "";
					}
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							ResponseIntents.getAllWebCredsIntent(status, jsonArray));
					break;
				}
				case "/api/post-all-web-credentials": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							ResponseIntents.postAllWebCredsIntent(status));
					break;
				}
				case "/api/get-2nd-pair-info": {
					int status = json.getInt("status");
					if(status >= 0) {
						JSONArray data = json.getJSONArray("data");
						String serialNumber = ((Get2ndPairInfoRequest) request).getKeyId();
						Key myKey = keyManager.findBySerialNumber(serialNumber);
						// The returned data array, the key store and the local key for the
						// request's serial number are handed to CryptoUtil to sync web
						// credentials.
						CryptoUtil.syncWebCredentials(keyManager, myKey, data);
					} else if(status == -65) {
						// Recording the key id here makes execute drop later second-pairing
						// requests for that key while this service instance lives.
						bgPairAttempted.add(((Get2ndPairInfoRequest) request).getKeyId());
					}
					break;
				}
				// These paths need no handling beyond the generic reply broadcast.
				case "/api/set-email-preferences": {
					break;
				}
				case "/api/post-2nd-pair-info": {
					break;
				}
				case "/api/get-email-preferences": {
					int status = json.getInt("status");
					if(status >= 0) {
						// The flag is stored per email address; for example, email "user" is
						// stored under "LOW_BATTERY_EMAIL_user".
						boolean canSendEmails = json.getInt("canSendEmails") == 1;
						GetEmailPreferencesRequest emailPreferencesRequest = (GetEmailPreferencesRequest) request;
						String prefKey = "LOW_BATTERY_EMAIL_" + emailPreferencesRequest.getEmail();
						PreferenceStore store = new PreferenceStore(this);
						PreferenceStore.PreferenceEditor editor = store.edit();
						editor.putBoolean(prefKey, canSendEmails);
						editor.apply();
					}
					break;
				}
				case "/api/send-low-battery-email": {
					break;
				}
				case "/api/initiate-pair": {
					int status = json.getInt("status");
					if(status >= 0) {
						// privKey is read only for a non-negative status; on failure the broadcast
						// carries null.
						String privKey = json.getString("privKey");
						LocalBroadcastManager.getInstance(this)
								.sendBroadcast(ResponseIntents.initiatePairIntent(status, privKey));
					} else {
						LocalBroadcastManager.getInstance(this)
								.sendBroadcast(ResponseIntents.initiatePairIntent(status, null));
					}
					break;
				}
				case "/api/pair": {
					int status = json.getInt("status");
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							ResponseIntents.pairIntent(status));
					break;
				}
				case "/api/update-password-list": {
					int status = json.getInt("status");
					// credId is read whatever the status, so a reply without it throws and sends
					// no broadcast.
					String credId = json.getString("credId");
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(ResponseIntents.updatePasswordListIntent(status, credId));
					break;
				}
			}

		} catch(JSONException exception) {
			exception.printStackTrace();
		}
	}
	private void showFirmwareUpdateNotification(Key key, int version, String description) {
		Logger.debug(RESTAPIService.class.getSimpleName(), "Key: " + key + " " +
				"sn: " + key.getSerialNumber());
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_action_new);
		notificationBuilder.setContentTitle("Vaultly");
		// The format string receives the firmware version first and then the key name.
		notificationBuilder.setContentText(String.format(getString(
				R.string.RESTAPIService_firmware_update_available_format), version, key.getName()));
		notificationBuilder.setLargeIcon(notificationIcon);
		notificationBuilder.setColor(ContextCompat.getColor(this, R.color.ek_gray));

		Intent intent = new Intent(this, EverykeySettings.class);
		// The settings activity receives the serial number and version through these extras.
		intent.setAction("ACTION_FIRMWARE_UPDATE_NOTIFICATION");
		intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", key.getSerialNumber());
		intent.putExtra("EXTRA_FIRMWARE_VERSION", version);
		// Extras do not count when pending intents are matched, so with request code 0 and
		// FLAG_UPDATE_CURRENT the newest serial and version overwrite those in an existing pending
		// intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// This shares id 57 with the app-update notification, so only one of the two is shown at a
		// time.
		notificationManager.notify(57, notificationBuilder.build() );
	}

	/**
	 * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which startActivity
	 * requires for implicit intents.
	 */
	private boolean canHandleIntent(Intent intent) {
		int flags = PackageManager.MATCH_DEFAULT_ONLY;
		PackageManager mgr = getPackageManager();
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, flags);
		if (list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Factories for the typed broadcasts sent by dispatchResponse. Every factory except
	 * connectionErrorIntent puts the status under EXTRA_RESPONSE_STATUS, and many repeat each
	 * value under a second key so receivers that read either name get it.
	 */
	public static class ResponseIntents {
		/**
		 * Each constant is the simple class name plus a suffix; for example, CONNECTION_ERROR is
		 * "ResponseIntents#CONNECTION_ERROR". Apart from CONNECTION_ERROR, the factories below use
		 * literal "ACTION_..." actions, and receivers must filter on those.
		 */
		public static final String CONNECTION_ERROR = ResponseIntents.class.getSimpleName()
				+ "#CONNECTION_ERROR";
		public static final String LOGIN_RESPONSE = ResponseIntents.class.getSimpleName()
				+ "#LOGIN_RESPONSE";
		public static final String REGISTER_RESPONSE = ResponseIntents.class.getSimpleName()
				+ "#REGISTER_RESPONSE";
		public static final String INITIATE_PAIR_RESPONSE = ResponseIntents.class.getSimpleName()
				+ "#INITIATE_PAIR_RESPONSE";
		public static final String DH_PARAM_RESPONSE_DIFF = ResponseIntents.class.getSimpleName()
				+  "#DH_PARAM_RESPONSE_DIFF";
		public static final String FIRMWARE_UPDATE_RESPONSE = ResponseIntents.class.getSimpleName()
				+ "#FIRMWARE_UPDATE_RESPONSE";
		public static final String REGISTER_LOCK_INSTALL_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#REGISTER_LOCK_INSTALL_RESPONSE";
		public static final String RESEND_CONFIRMATION_EMAIL_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#RESEND_CONFIRMATION_EMAIL_RESPONSE";
		public static final String FIRMWARE_UPDATE_CHECK_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#FIRMWARE_UPDATE_CHECK_RESPONSE";
		public static final String FIRMWARE_UPDATE_GET_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#FIRMWARE_UPDATE_GET_RESPONSE";
		public static final String DISABLE_KEY_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#DISABLE_KEY_RESPONSE";
		public static final String ENABLE_KEY_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#ENABLE_KEY_RESPONSE";
		public static final String REMOVE_KEY_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#REMOVE_KEY_RESPONSE";
		public static final String KEY_STATUS_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#KEY_STATUS_RESPONSE";
		public static final String GET_KEY_NAME_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#GET_KEY_NAME_RESPONSE";
		public static final String SET_KEY_NAME_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#SET_KEY_NAME_RESPONSE";
		public static final String GET_ALL_WEB_CREDS_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#GET_ALL_WEB_CREDS_RESPONSE";
		public static final String POST_ALL_WEB_CREDS_RESPONSE =
				ResponseIntents.class.getSimpleName() + "#POST_ALL_WEB_CREDS_RESPONSE";
		public static final String POST_2ND_PAIR_INFO =
				ResponseIntents.class.getSimpleName() + "#POST_2ND_PAIR_INFO";
		public static final String GET_2ND_PAIR_INFO =
				ResponseIntents.class.getSimpleName() + "#GET_2ND_PAIR_INFO";

		/**
		 * Carries only the action, with no status or extras.
		 */
		public static Intent connectionErrorIntent() {
			return new Intent(CONNECTION_ERROR);
		}

		public static Intent registerResponseIntent(int status) {
			Intent intent = new Intent("ACTION_REGISTER_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("REGISTER_STATUS_EXTRA", status);
			return intent;
		}

		/**
		 * Every value is stored twice, once under an EXTRA_ key and once under a FIRMWARE_UPDATE_
		 * key; FIRMWARE_UPDATE_HAS_NEWEST_VERSION holds the raw status integer.
		 */
		public static Intent firmwareUpdateCheckIntent(int status, int version, String desc, String serialNumber) {
			Intent intent = new Intent("ACTION_FIRMWARE_UPDATE_CHECK_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_FIRMWARE_VERSION", version);
			intent.putExtra("EXTRA_FIRMWARE_DESCRIPTION", desc);
			intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", serialNumber);

			intent.putExtra("FIRMWARE_UPDATE_HAS_NEWEST_VERSION", status);
			intent.putExtra("FIRMWARE_UPDATE_VERSION_EXTRA", version);
			intent.putExtra("FIRMWARE_UPDATE_DESCRIPTION_EXTRA", desc);
			intent.putExtra("FIRMWARE_UPDATE_KEY_UID_EXTRA", serialNumber);
			return intent;
		}

		/**
		 * The firmware image and checksum travel inside the intent as byte arrays; on failure both
		 * are null and the version is 0.
		 */
		public static Intent firmwareUpdateGetIntent(int status, int version, String description,
													 byte[] updateData, byte[] checksum,
													 boolean isEncrypted) {
			Intent intent = new Intent("ACTION_FIRMWARE_UPDATE_GET_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);

			intent.putExtra("EXTRA_FIRMWARE_VERSION", version);
			intent.putExtra("EXTRA_FIRMWARE_DESCRIPTION", description);
			intent.putExtra("EXTRA_FIRMWARE_DATA", updateData);
			intent.putExtra("EXTRA_FIRMWARE_CHECKSUM", checksum);
			intent.putExtra("EXTRA_FIRMWARE_IS_ENCRYPTED", isEncrypted);

			intent.putExtra("FIRMWARE_UPDATE_HAS_NEWEST_VERSION", status);
			intent.putExtra("FIRMWARE_UPDATE_VERSION_EXTRA", version);
			intent.putExtra("FIRMWARE_UPDATE_DESCRIPTION_EXTRA", description);
			intent.putExtra("FIRMWARE_UPDATE_DATA_EXTRA", updateData);
			intent.putExtra("FIRMWARE_UPDATE_CHECKSUM", checksum);
			intent.putExtra("FIRMWARE_UPDATE_IS_ENCRYPTED_EXTRA", isEncrypted);
			return intent;
		}

		/**
		 * Disable replies use the ACTION_FREEZE_KEY_RESPONSE action.
		 */
		public static Intent disableKeyIntent(int status, String id){
			Intent intent = new Intent("ACTION_FREEZE_KEY_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", id);
			intent.putExtra("DISABLE_KEY_RESPONSE_STATUS_EXTRA", status);
			intent.putExtra("DISABLE_KEY_RESPONSE_SERIAL_NUMBER_EXTRA", id);
			return intent;
		}

		/**
		 * On a failed login, loginId and name are null under both key sets.
		 */
		public static Intent loginIntent(int status, String loginId, String name) {
			Intent intent = new Intent("ACTION_LOGIN_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_LOGIN_ID", loginId);
			intent.putExtra("EXTRA_NAME", name);
			intent.putExtra("LOGIN_STATUS_EXTRA", status);
			intent.putExtra("LOGIN_ID_EXTRA", loginId);
			intent.putExtra("LOGIN_NAME_EXTRA", name);
			return intent;
		}

		/**
		 * The second copy of the status is stored under DH_PARAM_STATUS.
		 */
		public static Intent pairIntent(int status) {
			Intent intent = new Intent("ACTION_PAIR_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("DH_PARAM_STATUS", status);
			return intent;
		}

		/**
		 * Enable replies use the ACTION_THAW_KEY_RESPONSE action.
		 */
		public static Intent enableKeyIntent(int status, String id){
			Intent intent = new Intent("ACTION_THAW_KEY_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", id);
			intent.putExtra("ENABLE_KEY_RESPONSE_STATUS_EXTRA", status);
			intent.putExtra("ENABLE_KEY_RESPONSE_SERIAL_NUMBER_EXTRA", id);
			return intent;
		}

		/**
		 * The name comes before the id in the parameters, while dispatchResponse passes null for
		 * both on failure.
		 */
		public static Intent getKeyNameIntent(int status, String name, String id) {
			Intent intent = new Intent("ACTION_GET_KEY_NAME_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", id);
			intent.putExtra("EXTRA_EVERYKEY_NAME", name);
			intent.putExtra("GET_KEY_NAME_STATUS_EXTRA", status);
			intent.putExtra("GET_KEY_NAME_KEY_NAME_EXTRA", name);
			intent.putExtra("GET_KEY_NAME_KEY_ID_EXTRA", id);
			return intent;
		}

		public static Intent setKeyNameIntent(int status) {
			Intent intent = new Intent("ACTION_SET_KEY_NAME_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("SET_KEY_NAME_STATUS_EXTRA", status);
			return intent;
		}

		public static Intent removeKeyIntent(int status, String id) {
			Intent intent = new Intent("ACTION_REMOVE_KEY_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", id);
			intent.putExtra("REMOVE_KEY_RESPONSE_STATUS_EXTRA", status);
			intent.putExtra("REMOVE_KEY_RESPONSE_SERIAL_NUMBER_EXTRA", id);
			return intent;
		}

		public static Intent registerLockInstallIntent(int status) {
			Intent intent = new Intent("ACTION_REGISTER_LOCK_INSTALL");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("REGISTER_LOCK_INSTALL_STATUS_EXTRA", status);
			return intent;
		}

		/**
		 * Sent for both non-negative and negative statuses, once the key exists locally.
		 */
		public static Intent keyStatusIntent(int status, String serialNumber) {
			Intent intent = new Intent("ACTION_KEY_STATUS_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", serialNumber);
			intent.putExtra("KEY_STATUS_RESPONSE_STATUS_EXTRA", status);
			intent.putExtra("KEY_STATUS_RESPONSE_SERIAL_NUMBER_EXTRA", serialNumber);
			return intent;
		}

		/**
		 * Carries only the status; no credential data is passed on.
		 */
		public static Intent getWeblockCredentialIntent(int status) {
			Intent intent = new Intent("ACTION_GET_WEBLOCK_CREDENTIAL_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			return intent;
		}


		/**
		 * The private-key string from the reply goes out in the broadcast under two keys, and is
		 * null on failure.
		 */
		public static Intent initiatePairIntent(int status, String privateKey) {
			Intent intent = new Intent("ACTION_INITIATE_PAIR_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_PRIVATE_KEY", privateKey);
			intent.putExtra("INITIATE_PAIR_STATUS_EXTRA", status);
			intent.putExtra("INITIATE_PAIR_PRIV_KEY_EXTRA", privateKey);
			return intent;
		}

		/**
		 * Carries only the status.
		 */
		public static Intent deleteWeblockCredentialIntent(int status) {
			Intent intent = new Intent("ACTION_DELETE_WEBLOCK_CREDENTIAL_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			return intent;
		}

		/**
		 * The credential id from the reply is sent together with the status.
		 */
		public static Intent updatePasswordListIntent(int status, String credId) {
			Intent intent = new Intent("ACTION_UPDATE_PASSWORD_LIST_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_CRED_ID", credId);
			return intent;
		}

		/**
		 * The second key is the constant string "ResponseIntents#POST_ALL_WEB_CREDS_RESPONSE", not
		 * an "EXTRA_" name.
		 */
		public static Intent postAllWebCredsIntent(int status) {
			Intent intent = new Intent("ACTION_POST_ALL_WEB_CREDS_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra(POST_ALL_WEB_CREDS_RESPONSE, status);
			return intent;
		}

		/**
		 * The response is the credentials array as JSON text, or an empty string when it could not
		 * be read.
		 */
		public static Intent getAllWebCredsIntent(int status, String response) {
			Intent intent = new Intent("ACTION_GET_ALL_WEB_CREDS_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("EXTRA_WEB_CREDS_JSON_ARRAY", response);
			return intent;
		}

		/**
		 * The status is stored under two keys.
		 */
		public static Intent resendConfirmationEmailIntent(int status) {
			Intent intent = new Intent("ACTION_RESEND_CONFIRMATION_EMAIL_RESPONSE");
			intent.putExtra("EXTRA_RESPONSE_STATUS", status);
			intent.putExtra("RESEND_CONFIRMATION_EMAIL_STATUS_EXTRA", status);
			return intent;
		}
	}
}
