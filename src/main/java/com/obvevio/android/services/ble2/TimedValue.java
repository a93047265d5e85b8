/*
 * Holds an int value and an enabled flag, stamped with the construction time in epoch
 * milliseconds.
 */
package com.obvevio.android.services.ble2;

import java.util.Date;

public class TimedValue {
    public int value;
    public boolean enabled;
    public long timestamp;

    public TimedValue(int value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;

        Date currentTime = new Date();
        timestamp = currentTime.getTime();
    }
}
