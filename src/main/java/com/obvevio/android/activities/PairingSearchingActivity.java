/*
 * Lists keys found by a Bluetooth scan so the user can pick one to pair. onCreate resolves the
 * owner from EXTRA_USER_ID, restarts the scanner and registers a receiver for ACTION_SCAN_RESULT
 * broadcasts. Each broadcast is parsed. A device with hardware id 28 or 44 that KeyStore already
 * knows is listed at once. Any other such device gets a firmware-check request, then possibly a
 * key-name request, before its ScannedKey is added to the adapter on the UI thread. pendingDevices
 * and hasListedDevice together keep each device id to one request and one row. A pair tap either
 * fetches firmware first or opens the confirmation screen.
 */
package com.obvevio.android.activities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.api.FirmwareUpdateCheckRequest;
import com.obvevio.android.api.FirmwareUpdateGetRequest;
import com.obvevio.android.api.GetKeyNameRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyIdentity;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.keys.RemovedKeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.BleScanner;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ble2.BlePacketParser;
import com.obvevio.android.utils.securestorage.ObjectStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingSearchingActivity extends FeedbackBannerActivity {
  private static final String TAG = PairingSearchingActivity.class.getSimpleName();

  /**
   * Resolved from EXTRA_USER_ID in onCreate; null when no stored user matches, which onPairClicked
   * checks before using it.
   */
  private User defaultUser;
  private ListView listView;
  private View noKeysView;
  private View topEdgeView;
  private BroadcastReceiver scanReceiver;
  private List<View> itemViews;
  private KeyListAdapter adapter;
  private Typeface typeface;
  /**
   * Device ids with a server lookup in flight; an id is added before its firmware-check request
   * and removed when its row is added.
   */
  private Set<String> pendingDevices;

  /**
   * Scan state changes reported by the scanner are ignored here.
   */
  private static void onScanStateChanged(boolean scanning) {
  }

  public static void start(Context context, String userId) {
    Intent i = new Intent(context, PairingSearchingActivity.class);
    // Same key that PairingInstructionsActivity reads, so onBackPressed can copy all extras back.
    i.putExtra("EXTRA_USER_ID", userId);
    context.startActivity(i);
  }

  /**
   * Create item view for the given key.
   */
  private View createItemView(ScannedKey key, ViewGroup parent) {
    View view = getLayoutInflater().inflate(R.layout.fragment_fob_pairing_search_item, parent, false);
    // name is what pairing receives: the stored key name, else a default built from the owner's
    // first name, else the generic searching text. The row's visible label is chosen separately
    // and never uses the owner's name: with no key name it formats keyId when the adapter holds
    // more than one row, and shows the generic searching text otherwise.
    final String name;
    if (key.keyName != null) {
      name = key.keyName;
    }
    else if (defaultUser != null) {
      name = getString(R.string.pairing_searching_default_key_name, defaultUser.getFirstName());
    }
    else {
      name = getString(R.string.pairing_searching_default_key_name_searching);
    }

    ((TextView) view.findViewById(R.id.key_name)).setText(key.keyName != null ? key.keyName :
        adapter.getCount() > 1 ? getString(R.string.pairing_searching_default_key_name_searching_uid, key.keyId)
            : getString(R.string.pairing_searching_default_key_name_searching));

    Button pairButton = view.findViewById(R.id.pair_button);
    pairButton.setTypeface(typeface);
    // The lambda captures this row's key and name, so each button pairs its own device.
    pairButton.setOnClickListener((v) -> onPairClicked(key, name, v));

    itemViews.add(view);
    return view;
  }

  /**
   * The owner starts as defaultUser. If a stored key matches keyId by serial suffix, its owner
   * replaces defaultUser, and pairing then goes ahead only when that owner equals defaultUser.
   */
  private void onPairClicked(ScannedKey key, String name, View view) {
    // An owner id that names no account stored here leaves nobody to pair for.
    if (defaultUser == null) {
      showFeedbackRes(R.string.error_user_not_logged_in, -1);
      return;
    }
    User user = defaultUser;
    Key storedKey = keyManager.findBySerialSuffix(key.keyId);
    if (storedKey != null) {
      user = storedKey.getOwner();
    }

    // A key that needs a firmware query skips the owner comparison entirely;
    // handleFirmwareResponse then decides between an update and pairing for defaultUser.
    if (key.needsFirmwareQuery) {
      FirmwareUpdateGetRequest request = new FirmwareUpdateGetRequest(key.version);
      RESTAPIService.sendWithCallback(this, request, (response) -> handleFirmwareResponse(key, name, response));
    }
    else if (user.equals(defaultUser)) {
      // Ready to pair!
      PairingConfirmationActivity.start(this, defaultUser.getId(), key.device, name, key.deviceType);
    } else {
      // A key owned by another user gives a banner and no pairing.
      showFeedbackRes(R.string.error_pairing_with_other_users_key_note, 0);
    }
  }

  /**
   * A status of 0 or more starts a firmware update with base64-decoded data and a hex-decoded
   * checksum; isEncrypted is true only for exactly 1. A negative status, or a JSONException from a
   * missing or mistyped field, falls back to the pairing confirmation.
   */
  private void handleFirmwareResponse(ScannedKey key, String name, JSONObject response) {
    try {
      if (response.getInt("status") >= 0) {
        Logger.debug(TAG, "builidng firmware intent");

        byte[] updateData = Base64.decode(response.getString("updateData"), Base64.DEFAULT);
        byte[] checksum = DeviceReceiverUtil.hexToBytes(response.getString("checksum"));
        boolean isEncrypted = response.getInt("isEncrypted") == 1;

        FirmwareUpdateActivity.start(this, key.device, name, updateData, checksum, isEncrypted, defaultUser.getId().toString());
      }
      else {
        Logger.debug(TAG, "response not 0 builidng firmware intent");
        PairingConfirmationActivity.start(this, defaultUser.getId(), key.device, name, key.deviceType);
      }
    } catch (JSONException je) {
      Logger.debug(TAG, "json exceptionbuilidng firmware intent");
      PairingConfirmationActivity.start(this, defaultUser.getId(), key.device, name, key.deviceType);
    }
  }

  /**
   * Linear scan of the adapter rows by keyId, so the cost grows with the number of listed keys.
   */
  private synchronized boolean hasListedDevice(String id) {
    for (int i = 0; i < adapter.getCount(); i++) {
      if (id.equals(adapter.getItem(i).keyId)) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_pairing_searching;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 111 && resultCode == CancelConfirmActivity.RESULT_CONFIRMED) {
      startActivity(new Intent(this, KeyManagerActivity.class));
    }
  }

  @Override
  public void onBackPressed() {
    // Copying every extra, including EXTRA_USER_ID and any special mode, gives the instructions
    // screen the same user; this screen is not finished.
    Intent newIntent = new Intent(this, PairingInstructionsActivity.class);
    newIntent.putExtras(getIntent());
    startActivity(newIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String ownerId = getIntent().getStringExtra("EXTRA_USER_ID");
    // Stays null for an absent or unknown id; the screen still scans, but pairing is refused.
    defaultUser = UserStore.getInstance(this).findByIdString(ownerId);

    Logger.verbose(PairingSearchingActivity.class.getSimpleName(), "onCreate()");

    typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

    itemViews = new ArrayList<>();
    noKeysView = findViewById(R.id.pairing_searching_no_keys);
    topEdgeView = findViewById(R.id.pairing_searching_top_edge);

    listView = findViewById(R.id.list_view);
    // The adapter starts empty, and rows come only from the scan receiver.
    adapter = new KeyListAdapter(this, R.layout.fragment_fob_pairing_search_item, new ArrayList<ScannedKey>());
    listView.setAdapter(adapter);

    pendingDevices = new HashSet<>();

    Logger.debug(TAG, "list count: " + adapter.getCount());

    final BleScanner scanner = BleScanner.getInstance(this);
    // Stops any running scan before starting one that reports to this screen's callback.
    scanner.stopScan();
    scanner.startScan((state) -> onScanStateChanged(state));

    scanReceiver = new BroadcastReceiver() {
      // needsFirmwareQuery is true only for status 11, unless productId is 731 and hardwareId is
      // 28. For example, status 11 with hardwareId 44 gives true and reads version; status 11 with
      // product 731 and hardware 28 gives false; any other status gives false, and version stays
      // -1.
      private void handleDeviceQueryResponse(int productId, int hardwareId, BluetoothDevice device, String deviceId, JSONObject response) {
        Logger.debug(TAG, "got response to firmware query");
        try {
          int status = response.getInt("status");
          boolean needsFirmwareQuery = !(productId == 731 && hardwareId == 28) && status == 11;
          int version = needsFirmwareQuery ? response.getInt("version") : -1;

          KeyStore keyStore = KeyStore.getInstance(PairingSearchingActivity.this);
          RemovedKeyStore removedKeyStore = RemovedKeyStore.getInstance(PairingSearchingActivity.this);
          List<KeyIdentity> keyIdentities = new ArrayList<>();
          // The cast picks the getAll overload. Active keys come before removed ones, so on a
          // shared hardware address the first match, an active key, supplies the serial.
          keyIdentities.addAll(keyStore.getAll((ObjectStore.Matcher<Key>) null));
          keyIdentities.addAll(removedKeyStore.getAll(null));

          String deviceSerialNumber = null;
          for (KeyIdentity identity : keyIdentities) {
            if (device.getAddress().equals(identity.getHardwareAddress())) {
              deviceSerialNumber = identity.getSerialNumber();
              break;
            }
          }

          // look up device serial number
          if (deviceSerialNumber != null) {
            GetKeyNameRequest request = new GetKeyNameRequest(deviceSerialNumber);
            RESTAPIService.sendWithCallback(PairingSearchingActivity.this, request, (resp) -> onKeyNameResponse(deviceId, device, hardwareId, needsFirmwareQuery, version, resp));

          } else {
            // Adapter and view changes are posted to the UI thread rather than made on the
            // callback's thread.
            PairingSearchingActivity.this.runOnUiThread(() -> addUnknownDeviceEntry(device, hardwareId, deviceId, needsFirmwareQuery, version));
          }
        } catch (JSONException e) {
          Logger.debug(TAG, e.getMessage());
          e.printStackTrace();
        } catch (Exception e) {
          Logger.debug(TAG, e.toString());
          e.printStackTrace();
        }
      }

      // The stored key supplies the name and firmware version, and needsFirmwareQuery is false, so
      // pairing a known key never fetches firmware first.
      private void addKnownKeyEntry(BluetoothDevice device, int hardwareId, String deviceId, Key storedKey, boolean isKnown) {
        ScannedKey scannedKey = new ScannedKey(device, hardwareId, deviceId, storedKey.getName(), false, storedKey.getFirmwareVersion(), isKnown);
        PairingSearchingActivity.this.adapter.add(scannedKey);

        Logger.debug(TAG, "list count: " + adapter.getCount());
        noKeysView.setVisibility(View.GONE);
        topEdgeView.setVisibility(View.VISIBLE);
        listView.invalidateViews();
        adapter.notifyDataSetChanged();

        pendingDevices.remove(deviceId);
      }

      private void addUnknownDeviceEntry(BluetoothDevice device, int hardwareId, String deviceId, boolean needsFirmwareQuery, int version) {
        ScannedKey scannedKey = new ScannedKey(device, hardwareId, deviceId, null, needsFirmwareQuery, version);
        adapter.add(scannedKey);

        Logger.debug(TAG, "list count: " + adapter.getCount());
        noKeysView.setVisibility(View.GONE);
        topEdgeView.setVisibility(View.VISIBLE);
        listView.invalidateViews();
        adapter.notifyDataSetChanged();

        pendingDevices.remove(deviceId);
      }

      // name stays null on a negative status or a missing field, so the row falls back to the
      // default labels.
      private void onKeyNameResponse(String deviceId, BluetoothDevice device, int hardwareId, boolean needsFirmwareQuery, int version, JSONObject resp) {
        String name = null;
        try {
          if (resp.getInt("status") >= 0) {
            name = resp.getString("name");
          }
        } catch (JSONException e) {
          Logger.debug(TAG, "Could not get key name for key " + deviceId);
        }

        final String keyName = name;
        PairingSearchingActivity.this.runOnUiThread(() -> {
          ScannedKey scannedKey = new ScannedKey(device, hardwareId, deviceId, keyName, needsFirmwareQuery, version);
          adapter.add(scannedKey);

          Logger.debug(TAG, "list count: " + adapter.getCount());
          noKeysView.setVisibility(View.GONE);
          topEdgeView.setVisibility(View.VISIBLE);
          listView.invalidateViews();
          adapter.notifyDataSetChanged();

          pendingDevices.remove(deviceId);
        });
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "Intent received!");
        BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
        // Without a packet under key -1 the broadcast carries nothing usable and is ignored.
        HashMap<Byte, BlePacketParser.Packet> packets = BlePacketParser.parse(intent.getByteArrayExtra("EXTRA_SCAN_RECORD"));

        if (packets == null || packets.get((byte) -1) == null) {
          return;
        }

        // Read as a byte, the flags give the hardware id that is compared with 28 and 44 and later
        // stored as deviceType.
        byte hardwareId = packets.get((byte) -1).getFlags();

        // only the two supported hardware ids are listed
        if (hardwareId == 28 || hardwareId == 44) {
          // productId goes into the firmware-check request, and deviceId is the hex id used for
          // listing and deduplication.
          short productId = packets.get((byte) -1).getMinor();
          String deviceId = packets.get((byte) -1).getHexId();

          // check if device is already paired with this phone
          Key deviceRecord = KeyStore.getInstance(PairingSearchingActivity.this).findByHardwareAddress(device.getAddress());

          // if the device is known, add it!
          if (deviceRecord != null && !hasListedDevice(deviceId)) {
            // A known device not yet listed is added straight away without a server call. A known
            // device already listed falls through, and the listed check below drops it.
            runOnUiThread(() -> addKnownKeyEntry(device, hardwareId, deviceId, deviceRecord, deviceRecord != null));
            return;
          } else {
            Logger.debug(TAG, "found device: " + deviceId);
          }

          // If the device has not been listed yet,
          if (!hasListedDevice(deviceId)) {
            // For example, three broadcasts for one unlisted id arriving before any reply send one
            // request: the first adds the id here, and the later two return.
            if (pendingDevices.contains(deviceId)) {
              return;
            }
            pendingDevices.add(deviceId);
            Logger.debug(TAG, "found unique device: " + deviceId);

            // The lock id is sent with the device id and product id.
            String lockId = LockManager.getInstance(PairingSearchingActivity.this).getLockId();
            FirmwareUpdateCheckRequest request = new FirmwareUpdateCheckRequest(deviceId, lockId, productId);
            RESTAPIService.sendWithCallback(PairingSearchingActivity.this, request, (response) -> handleDeviceQueryResponse(productId, hardwareId, device, deviceId, response));
          }
        }
      }
    };

    IntentFilter scanFilter = new IntentFilter("ACTION_SCAN_RESULT");
    // From API 33 on, registerReceiver needs an export flag; RECEIVER_NOT_EXPORTED keeps other
    // apps from delivering ACTION_SCAN_RESULT here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(scanReceiver, scanFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(scanReceiver, scanFilter);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    unregisterReceiver(scanReceiver);
  }

  private class KeyListAdapter extends ArrayAdapter<ScannedKey> {
    KeyListAdapter(Context context, int resId, List<ScannedKey> list) {
      super(context, resId, list);
    }

    /**
     * convertView is ignored, so each call builds a fresh row through createItemView, which also
     * appends it to itemViews.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Logger.debug(TAG, "getting view for position: " + position);
      ScannedKey item = getItem(position);
      return createItemView(item, parent);
    }
  }

  /**
   * One row per scanned device: deviceType holds the advertised hardware id, and verified is true
   * only for rows built from a stored key.
   */
  private class ScannedKey {
    public int deviceType;
    public String keyId;
    public String keyName;
    public BluetoothDevice device;
    public boolean needsFirmwareQuery;
    public int version;
    public boolean verified;

    /**
     * This shorter form leaves verified false, as used for devices reached through the server
     * lookups.
     */
    ScannedKey(BluetoothDevice device, int deviceType, String keyId, String name, boolean needsFirmwareQuery, int version) {
      this.device = device;
      this.deviceType = deviceType;
      this.keyId = keyId;
      this.keyName = name;
      this.needsFirmwareQuery = needsFirmwareQuery;
      this.version = version;
      this.verified = false;
    }

    ScannedKey(BluetoothDevice device, int deviceType, String keyId, String name, boolean needsFirmwareQuery, int version, boolean verified) {
      this.device = device;
      this.deviceType = deviceType;
      this.keyId = keyId;
      this.keyName = name;
      this.needsFirmwareQuery = needsFirmwareQuery;
      this.version = version;
      this.verified = verified;
    }
  }
}
