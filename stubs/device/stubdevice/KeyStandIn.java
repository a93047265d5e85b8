// Stand-in for the BLE key (wristband), used by the tests and the start command (contract:
// specs/device.md). A plain object playing one key: it advertises its state to the app's scans,
// serves the GATT database through PostingGattShadow, and does the real crypto and protocol of
// pairing, time sync and firmware update. Nothing is canned.
package stubdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.crypto.aes.util.CryptoUtil;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * One key. {@code new KeyStandIn("C0:FF:EE:00:12:34", "D4:5E:00:AA:BB:CC", 0x0105, 0)} then
 * {@code powerOn()}; it hooks itself to the adapter's device object for that address.
 */
public class KeyStandIn implements PostingGattShadow.Peer {
  private enum State { FRESH, KEYGEN, PAIRED, REPAIR }

  private static final UUID GAP = sig(0x1800), DIS = sig(0x180a), SERIAL = sig(0x2a25), FIRMWARE = sig(0x2a26);
  private static final UUID PAIRING = pairing(0x00), DATA = pairing(0x0a), CONTROL = pairing(0x0b), STATUS = pairing(0x0c);
  private static final UUID OTA = ota(0x00), OTA_CONTROL = ota(0x0a), OTA_PACKET = ota(0x0b), OTA_CHECKSUM = ota(0x0c);
  private static final int NO_STEP = Integer.MIN_VALUE, RSSI = -55;

  private final byte[] serial;
  private final BluetoothDevice device;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final SecureRandom random = new SecureRandom();
  private final Runnable beacon = new Runnable() {
    @Override
    public void run() {
      advertise();
      main.postDelayed(this, 1000);
    }
  };

  private int firmware, battery = 80;
  private long skew;
  private boolean unlockFlag, powered, booting;
  private State state = State.FRESH;
  private PostingGattShadow link;

  // pairing material and the protocol state of the current link
  private ECPrivateKeyParameters own;
  private byte[] ownPublic, appPublic, appPublicParts, code, k, challenge, reply;
  private int step = NO_STEP, readCount, writeCount;
  private byte status;

  // firmware update
  private final ByteArrayOutputStream image = new ByteArrayOutputStream();
  private byte[] lastImage;

  // views for assertions
  private final List<Integer> controlSteps = new ArrayList<>();
  private final List<Integer> otaCommands = new ArrayList<>();

  public KeyStandIn(String serial, String address, int firmware, long clockSkewMs) {
    this.serial = new byte[6];
    String[] parts = serial.split(":");
    for (int i = 0; i < 6; i++) {
      this.serial[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    this.firmware = firmware;
    this.skew = clockSkewMs;
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(g -> {
      PostingGattShadow s = Shadow.extract(g);
      for (BluetoothGattService service : services()) {
        s.addDiscoverableService(service);
      }
      s.attach(this);
      link = s;
      if (powered) {
        g.connect();
      }
    });
  }

  // ---- test hooks (§8)

  public void powerOn() {
    powered = true;
    main.removeCallbacks(beacon);
    main.postDelayed(beacon, 1000);
  }

  public void powerOff() {
    powered = false;
    main.removeCallbacks(beacon);
    if (link != null) {
      link.dropByKey();
    }
  }

  public void setClockSkew(long ms) {
    skew = ms;
  }

  public void setBattery(int pct) {
    battery = pct;
  }

  public void setUnlockFlag(boolean on) {
    unlockFlag = on;
  }

  public void setFirmwareVersion(int v) {
    firmware = v;
  }

  public void enterRepairMode() {
    state = State.REPAIR;
  }

  /** Puts the key straight into PAIRED with this K, for tests that store the Key themselves. */
  public void setPaired(byte[] sessionKey) {
    k = sessionKey.clone();
    state = State.PAIRED;
  }

  public byte[] getSessionKey() {
    return k == null ? null : k.clone();
  }

  public List<Integer> getControlSteps() {
    return controlSteps;
  }

  public byte[] getLastImage() {
    return lastImage;
  }

  public List<Integer> getOtaCommands() {
    return otaCommands;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  /** The shadow of the latest link, e.g. for {@code link().isConnected()}. */
  public PostingGattShadow link() {
    return link;
  }

  // ---- advertising (§2, §9.3)

  private byte[] scanRecord() {
    byte[] r = new byte[28];
    System.arraycopy(new byte[] {2, 1, 6, 24, (byte) 0xFF, 0x74, 0x01}, 0, r, 0, 7);
    r[7] = (byte) (state == State.FRESH ? 0x1C : state == State.PAIRED ? 0x0A : 0x2C);
    if (state == State.PAIRED) {
      byte[] p = new byte[16];
      System.arraycopy(clock(), 0, p, 0, 6);
      p[6] = (byte) ((battery & 0x7F) | (unlockFlag ? 0x80 : 0));
      System.arraycopy(serial, 0, p, 10, 6);
      System.arraycopy(CryptoUtil.crypt(k, 1, p), 0, r, 8, 16);
    }
    r[24] = serial[4];
    r[25] = serial[5];
    r[26] = (byte) firmware;
    r[27] = (byte) (firmware >> 8);
    return r;
  }

  /** Delivers one advertisement now to the active scans whose filters match and to LE scan callbacks. */
  public void advertise() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (!powered || !adapter.isEnabled()) {
      return;
    }
    byte[] record = scanRecord();
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
      ScanCallback cb = scan.scanCallback();
      if (cb == null || !scanner.getActiveScans().contains(scan)) {
        continue;
      }
      List<ScanFilter> filters = scan.scanFilters();
      if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
        cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }
    ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
    for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
      if (shadowAdapter.getLeScanCallbacks().contains(cb)) {
        cb.onLeScan(device, RSSI, record);
      }
    }
  }

  // ---- GATT (§3, §5, §6, §7)

  @Override
  public boolean onLink(boolean up) {
    if (up) {
      step = NO_STEP;
      reply = null;
      image.reset();
      return powered;
    }
    if (booting) {
      booting = false;
      state = State.FRESH;
    }
    return true;
  }

  @Override
  public byte[] onRead(UUID ch) {
    if (ch.equals(SERIAL)) {
      return serial.clone();
    } else if (ch.equals(FIRMWARE)) {
      return new byte[] {(byte) firmware, (byte) (firmware >> 8)};
    } else if (ch.equals(STATUS)) {
      return new byte[] {status};
    } else if (ch.equals(OTA_CHECKSUM)) {
      return sha256(image.toByteArray());
    } else if (!ch.equals(DATA)) {
      return new byte[] {0};
    }
    switch (step) {
      case 0: // own public key, 16 bytes per read
        int part = readCount++ % 4;
        return Arrays.copyOfRange(ownPublic, 16 * part, 16 * part + 16);
      case 2:
        return code.clone();
      case 4:
        return orZeros(crypt(1, challenge));
      case 6:
        if (reply != null) {
          state = State.PAIRED;
        }
        return orZeros(reply);
      default: // step 5, or the answer to a time request
        return orZeros(reply);
    }
  }

  @Override
  public void onWrite(UUID ch, byte[] v) {
    if (ch.equals(CONTROL) && v.length > 0) {
      enterStep(v[0]);
    } else if (ch.equals(DATA)) {
      dataWritten(v);
    } else if (ch.equals(OTA_CONTROL) && v.length > 0) {
      otaCommands.add(v[0] & 0xFF);
      if (v[0] == 0x05 || v[0] == 0x06) {
        image.reset();
      } else if (v[0] == 0x03) {
        lastImage = image.toByteArray();
        booting = true;
      }
    } else if (ch.equals(OTA_PACKET)) {
      image.write(v, 0, v.length);
    }
  }

  private void enterStep(int s) {
    step = s;
    controlSteps.add(s);
    reply = null;
    readCount = 0;
    writeCount = 0;
    switch (s) {
      case 0: // new own key pair on P-256
        own = CryptoUtil.parsePrivateKey(new BigInteger(255, random).add(BigInteger.ONE).toString(16));
        byte[] encoded = CryptoUtil.publicPoint(own).getEncoded(false);
        ownPublic = Arrays.copyOfRange(encoded, 1, 65);
        break;
      case 1:
        appPublicParts = new byte[64];
        break;
      case 2: // the code C, and K from own private x the app's public key
        code = new byte[16];
        random.nextBytes(code);
        k = CryptoUtil.deriveSessionKey(appPublic, code, own);
        break;
      case 3: // key generation: drop the link once this write is answered
        state = State.KEYGEN;
        PostingGattShadow l = link;
        main.post(l::dropByKey);
        break;
      case 4:
        challenge = new byte[16];
        random.nextBytes(challenge);
        status = 0;
        break;
      default:
        break;
    }
  }

  private void dataWritten(byte[] v) {
    switch (step) {
      case 1:
        if (writeCount < 4 && v.length == 16) {
          System.arraycopy(v, 0, appPublicParts, 16 * writeCount++, 16);
          if (writeCount == 4) {
            appPublic = appPublicParts;
          }
        }
        break;
      case 4:
        status = (byte) (Arrays.equals(v, challenge) ? 1 : 0);
        break;
      case 5:
        reply = crypt(2, v);
        break;
      case 6:
      case NO_STEP: // step 6, or a time request on a link without CONTROL writes
        byte[] b = step == NO_STEP && state != State.PAIRED ? null : crypt(2, v);
        if (b != null) {
          System.arraycopy(clock(), 0, b, 0, 6);
        }
        reply = crypt(1, b);
        break;
      default:
        break;
    }
  }

  private byte[] crypt(int mode, byte[] block) {
    return k == null || block == null ? null : CryptoUtil.crypt(k, mode, block);
  }

  private static byte[] orZeros(byte[] b) {
    return b == null ? new byte[16] : b;
  }

  /** Local clock fields: day, month 1-12, year - 2000, hour, minute, second. */
  private byte[] clock() {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(System.currentTimeMillis() + skew);
    return new byte[] {(byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.MONTH) + 1),
        (byte) (c.get(Calendar.YEAR) - 2000), (byte) c.get(Calendar.HOUR_OF_DAY),
        (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static List<BluetoothGattService> services() {
    return List.of(service(GAP, sig(0x2a00), sig(0x2a01)),
        service(DIS, SERIAL, FIRMWARE, sig(0x2a29), sig(0x2a24), sig(0x2a28)),
        service(PAIRING, DATA, CONTROL, STATUS),
        service(OTA, OTA_CONTROL, OTA_PACKET, OTA_CHECKSUM));
  }

  private static BluetoothGattService service(UUID id, UUID... chars) {
    BluetoothGattService s = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID c : chars) {
      s.addCharacteristic(new BluetoothGattCharacteristic(c,
          BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
          BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
    }
    return s;
  }

  private static UUID sig(int id) {
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
  }

  private static UUID pairing(int low) {
    return UUID.fromString(String.format("cd2438c3-e708-4540-9930-8fe78d1d00%02x", low));
  }

  private static UUID ota(int low) {
    return UUID.fromString(String.format("8fdf38b8-62c9-11e5-9d70-feff819c00%02x", low));
  }
}
