/*
 * Runs the app's background jobs. onStartJob picks the work by job id: firmware checks per key,
 * email preferences per user, an app update check, vault status, a BLE scan or a local hash
 * database refresh. Most runners start asynchronous work whose callback or thread calls
 * jobFinished, while empty cases finish at once. Jobs that fan out over stored items count
 * responses with a CountTrigger and finish when the last one arrives. On Android 7.0 and later,
 * jobs 4 and 5 queue their next run under their own ids, and appContext, set in onCreate, is
 * shared by every runner.
 */
package com.obvevio.android.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.obvevio.android.api.AppUpdateCheckRequest;
import com.obvevio.android.api.FirmwareUpdateCheckRequest;
import com.obvevio.android.api.GetEmailPreferencesRequest;
import com.obvevio.android.api.request.VaultStatusRequest;
import com.obvevio.android.api.response.vault.VaultStatesResponse;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.CountTrigger;
import com.obvevio.android.utils.hash.HashDatabase;
import com.obvevio.android.utils.securestorage.ObjectStore;

import java.util.List;

import org.json.JSONObject;

public class EKJobService extends JobService {
    public static final String LOG_TAG = EKJobService.class.getSimpleName();

    private Context appContext;

    private void runFirmwareJob(JobParameters params) {
        Logger.debug(LOG_TAG, "runFirmwareJob()");
        List<Key> allKeys = KeyStore.getInstance(appContext).getAll((ObjectStore.Matcher) null);
        String lockId = LockManager.getInstance(appContext).getLockId();

        // Counts one response per key; the job is marked finished only after the last callback
        // advances the trigger, or at once when there is no key.
        CountTrigger t = new CountTrigger(allKeys.size());
        if (allKeys.isEmpty()) {
            jobFinished(params, false);
        }

        for(Key k : allKeys) {
            RESTAPIService.sendRequestAsync(appContext,
                    new FirmwareUpdateCheckRequest(k.getSerialNumber(), lockId, k.getFirmwareVersion()),
                    jsonObject -> finishWhenAllFirmwareChecksDone(t, params, jsonObject));
        }
    }

    /**
     * The parsed vault states are not used here; the arrival of the parsed result alone ends the
     * job without rescheduling.
     */
    private void finishJobOnCallback(JobParameters p, VaultStatesResponse vaultStates) {
        jobFinished(p, false);
    }

    /**
     * A negative count ends the job without a request. Zero or more sends the vault status
     * request, whose response flows through processVaultStatus to finishJobOnCallback.
     */
    private void handleSessionCount(JobParameters p, VaultStatusRequest vaultStatusRequest, int sessionCount) {
        Logger.debug(LOG_TAG, "vsr: " + sessionCount);
        if(sessionCount < 0) {
            Logger.debug(LOG_TAG, "no valid sessions, aborting network call");
            jobFinished(p, false);
        } else {
            RESTAPIService.sendRequestAsync(appContext, vaultStatusRequest, jsonObject -> processVaultStatus(vaultStatusRequest, p, jsonObject));
        }
    }

    private void finishJobOnResponse(JobParameters p, JSONObject jsonObject) {
        jobFinished(p, false);
    }

    /**
     * A scan result of false asks the scheduler to retry (reschedule true); true ends the job
     * normally.
     */
    private void finishJobWithStatus(JobParameters p, boolean res) {
        jobFinished(p, !res);
    }

    private void processVaultStatus(VaultStatusRequest vaultStatusRequest, JobParameters p, JSONObject jsonObject) {
        // parseResponse gets this service as its context and calls back with the parsed states,
        // which end the job.
        vaultStatusRequest.parseResponse(this, jsonObject, vaultState -> {
            finishJobOnCallback(p, vaultState);
        });
    }

    /**
     * Each response advances the shared trigger, and only the advance that reports completion
     * finishes the job, so the order of responses doesn't matter. Response bodies are ignored.
     */
    private void finishWhenAllDone(CountTrigger countTrigger, JobParameters p, JSONObject jsonObject) {
        boolean isDone = countTrigger.advance();
        if(isDone) {
            jobFinished(p, false);
        }
    }

    private void runEmailPrefsJob(JobParameters params) {
        Logger.debug(LOG_TAG, "runEmailPrefsJob()");

        List<User> prefList = UserStore.getInstance(appContext).getAll(null);
        CountTrigger t = new CountTrigger(prefList.size());
        // With no users there are no callbacks to finish the job, so it finishes here and the loop
        // below does nothing.
        if (prefList.isEmpty()) {
            jobFinished(params, false);
        }

        for(User u : prefList) {
            // LockManager is a singleton, so every request in this loop carries the same lock id.
            RESTAPIService.sendRequestAsync(appContext,
                    new GetEmailPreferencesRequest(u.getEmail(), LockManager.getInstance(appContext).getLockId()),
                    jsonObject -> finishWhenAllDone(t, params, jsonObject));
        }
    }

    /**
     * Same counting rule as finishWhenAllDone, used by the firmware job; each key's check advances
     * the trigger once.
     */
    private void finishWhenAllFirmwareChecksDone(CountTrigger countTrigger, JobParameters p, JSONObject jsonObject) {
        boolean isDone = countTrigger.advance();
        if(isDone) {
            jobFinished(p, false);
        }
    }

    private void runAppUpdateJob(JobParameters params) {
        Logger.debug(LOG_TAG, "runAppUpdateJob()");

        // Fallback sent when the package lookup throws; otherwise it is replaced by the installed
        // versionCode.
        int versionCode = 2001000018;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch(Exception ignored) {

        }

        String lockId = LockManager.getInstance(appContext).getLockId();

        // A single request, so the job ends with its response and is not rescheduled.
        RESTAPIService.sendRequestAsync(appContext,
                new AppUpdateCheckRequest(lockId, versionCode),
                jsonObject -> finishJobOnResponse(params, jsonObject));
    }

    private void runVaultStatusJob(JobParameters params) {
        Logger.debug(LOG_TAG, "runVaultStatusJob()");

        // On 7.0 and later, the next run of id 4 is queued before any work: at least 15 seconds
        // later, kept across reboots by setPersisted, and only with some network. Older versions
        // get no requeue here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName serviceName = new ComponentName(this, EKJobService.class);
            JobScheduler jobScheduler = (JobScheduler) getApplicationContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(new JobInfo.Builder(4, serviceName)
                    .setMinimumLatency(15 * 1000)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }

        // only perform network requests when user pairing with server is established
        if (UserStore.getInstance(appContext).getAll().size() > 0) {
            VaultStatusRequest vaultStatusRequest = new VaultStatusRequest();
            vaultStatusRequest.onFailure(this,
                    sessionCount -> handleSessionCount(params, vaultStatusRequest, sessionCount));
        } else {
            jobFinished(params, false);
        }
    }

    private void runBleScanJob(JobParameters params) {
        Logger.debug(LOG_TAG, "runBLEScanJob()");

        // reschedule the job if this is a 7.0+ device.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName serviceName = new ComponentName(this, EKJobService.class);
            JobScheduler scheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            assert scheduler != null;
            // Same chain as job 4 but for id 5, and without a network requirement.
            scheduler.schedule(new JobInfo.Builder(5, serviceName)
                    .setMinimumLatency(15 * 1000)
                    .setPersisted(true)
                    .build());
        }

        // The scan's boolean result decides, through finishJobWithStatus, whether the scheduler
        // retries; onStopJob stops this scan.
        BleScanner.getInstance(appContext).startScan((b) -> finishJobWithStatus(params, b));
    }

    private void runLocalHashDbUpdate(JobParameters params) {
        Logger.debug(LOG_TAG, "runLocalHashDBUpdate()");

        // Runs on its own thread, off the main thread, and finishes the job after the scan returns.
        new Thread(() -> {
            HashDatabase.getInstance(this).scanInstalledPackages();
            jobFinished(params, false);
        }).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(LOG_TAG, "starting job service");
        appContext = getApplicationContext();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Each id maps to a runner; 1 and any unknown id fall to the default case and finish at
        // once without rescheduling.
        switch(params.getJobId()) {
            case 0:
                runFirmwareJob(params);
                break;
            case 2:
                runEmailPrefsJob(params);
                break;
            case 3:
                runAppUpdateJob(params);
                break;
            case 4:
                runVaultStatusJob(params);
                break;
            case 5:
                runBleScanJob(params);
                break;
            case 6:
                runLocalHashDbUpdate(params);
                break;
            default:
                jobFinished(params, false);
        }
        // Work goes on in callbacks and threads, which call jobFinished when done. Jobs 4 and 5 have
        // already scheduled their next run under the same id, which would stop this one as soon as
        // it counts as running (job 5's scan with it), so they report no work left.
        return params.getJobId() != 4 && params.getJobId() != 5;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug(LOG_TAG, "onStopJob");

        // The BLE scan is the only work stopped explicitly.
        if(params.getJobId() == 5)
            BleScanner.getInstance(appContext).stopScan();

        // Returning true asks the scheduler to reschedule the stopped job, whatever its id.
        return true;
    }
}
