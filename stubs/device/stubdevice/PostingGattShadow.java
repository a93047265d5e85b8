// Part of the stand-in for the BLE key, used by the tests and the start command (contract:
// specs/device.md §9.2). A BluetoothGatt shadow that posts every app callback to the main looper
// instead of calling back inside the call, and lets the attached key answer reads and writes.
// Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
package stubdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class PostingGattShadow extends ShadowBluetoothGatt {

  /** The remote side of the link. */
  public interface Peer {
    byte[] onRead(UUID ch);

    void onWrite(UUID ch, byte[] value);

    /** Link up (return false to refuse the connection) or down. */
    default boolean onLink(boolean up) {
      return true;
    }
  }

  @RealObject BluetoothGatt gatt;
  private Peer key;
  private boolean linked;
  private int failRead;

  public void attach(Peer key) {
    this.key = key;
  }

  /** The next read is answered with this GATT status and no value, as a failed read on a device. */
  public void failNextRead(int gattStatus) {
    failRead = gattStatus;
  }

  /** The link drops from the key's side, like disconnect(). */
  public void dropByKey() {
    down(true);
  }

  @Override
  public boolean isConnected() {
    return linked;
  }

  @Implementation
  @Override
  protected boolean connect() {
    if (isClosed() || getGattCallback() == null) {
      return false;
    }
    if (!linked && key != null && !key.onLink(true)) {
      post(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
      return true;
    }
    linked = true;
    post(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    return true;
  }

  @Implementation
  @Override
  protected void disconnect() {
    down(true);
  }

  @Implementation
  @Override
  protected void close() {
    down(false);
    super.close();
  }

  @Implementation
  @Override
  protected boolean discoverServices() {
    post(cb -> super.discoverServices());
    return true;
  }

  @Implementation
  @Override
  protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
    post(cb -> {
      if (!linked) {
        return;
      }
      if (failRead != BluetoothGatt.GATT_SUCCESS) {
        int status = failRead;
        failRead = BluetoothGatt.GATT_SUCCESS;
        cb.onCharacteristicRead(gatt, c, status);
        return;
      }
      if (key != null) {
        c.setValue(key.onRead(c.getUuid()));
      }
      super.readCharacteristic(c);
    });
    return true;
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
    byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
    post(cb -> {
      if (!linked) {
        return;
      }
      c.setValue(value);
      if (key != null) {
        key.onWrite(c.getUuid(), value);
      }
      super.writeCharacteristic(c);
    });
    return true;
  }

  private void down(boolean report) {
    if (!linked) {
      return;
    }
    linked = false;
    if (key != null) {
      key.onLink(false);
    }
    if (report) {
      post(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }
  }

  private interface Call {
    void run(BluetoothGattCallback cb);
  }

  /** Runs the callback later on the main looper, unless the gatt is closed by then. */
  private void post(Call call) {
    new Handler(Looper.getMainLooper()).post(() -> {
      BluetoothGattCallback cb = getGattCallback();
      if (!isClosed() && cb != null) {
        call.run(cb);
      }
    });
  }
}
