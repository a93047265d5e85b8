/*
 * Sends a low-battery email request for a key whose battery level is at or below 25, at most once
 * per 24 hours per key. Report times are kept in memory only.
 */
package com.obvevio.android.utils;

import android.content.Context;

import com.obvevio.android.api.SendLowBatteryEmailRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.services.RESTAPIService;

import java.util.Calendar;
import java.util.HashMap;

public class ReportThrottle {
    private static final String tag = "ReportThrottle";
    /**
     * Keyed by Key, so matching depends on how Key defines equals and hashCode; each instance
     * starts with an empty map.
     */
    private HashMap<Key, Long> lastReported;

    public ReportThrottle() {
        lastReported = new HashMap<>();
    }

    private boolean isReportDue(Key key) {
        // A report is due when the key was never reported or more than 86,400,000 ms have passed;
        // a key reported 10 hours ago is not due, one reported 25 hours ago is.
        return !lastReported.containsKey(key) || (Calendar.getInstance().getTimeInMillis() - lastReported.get(key).longValue()) > (24 * 60 * 60 * 1000);
    }

    public void report(Context context, Key key, String sourcePublicKey) {
        if (key.getBatteryLevel() <= 25 && // Only report keys with low batteries
                isReportDue(key)) { // Throttle once per 24 hours per key
            RESTAPIService.send(context, new SendLowBatteryEmailRequest(key.getOwner().getEmail(), sourcePublicKey, key.getSerialNumber(), key.getBatteryLevel()));
            // The time is recorded right after the send call, whatever the request's outcome.
            lastReported.put(key, Calendar.getInstance().getTimeInMillis());
        }
    }
}
