/*
 * Registers the app's background jobs with JobScheduler, either on demand through scheduleJobs or
 * when the boot-completed broadcast arrives. All jobs target EKJobService and differ only by job
 * ID and timing. IDs 0, 2, 3 and 6 repeat every 24, 6, 15 and 12 hours. IDs 4 and 5 run once with
 * no delay on Android N and later, and repeat every 15 and 10 seconds on older releases. Every job
 * is persisted across reboots.
 */
package com.obvevio.android.services.specialreceivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.EKJobService;

public class BootReceiver extends BroadcastReceiver {

    public static void scheduleJobs(Context context) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assert jobScheduler != null;
        // cancelAll removes every job this app has scheduled, so IDs missing from the list below
        // do not linger and scheduling starts from a clean set.
        jobScheduler.cancelAll();
        ComponentName serviceName = new ComponentName(context, EKJobService.class);

        // Once a day
        JobInfo updateJob = new JobInfo.Builder(0, serviceName)
                .setPeriodic(86400000) // 24 * 60 * 60 * 1000
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        // setPersisted(true) needs the RECEIVE_BOOT_COMPLETED permission, or schedule throws.
        jobScheduler.schedule(updateJob);

        // Every 6 hours
        JobInfo emailPrefsJob = new JobInfo.Builder(2, serviceName)
                .setPeriodic(21600000) // 6 * 60 * 60 * 1000
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(emailPrefsJob);

        // Every 15 hours
        JobInfo appUpdateJob = new JobInfo.Builder(3, serviceName)
                .setPeriodic(54000000) // 15 * 60 * 60 * 1000
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(appUpdateJob);

        // ID 4 requires a network like the periodic jobs above, while ID 5 and ID 6 below have no
        // network constraint.
        JobInfo.Builder communicationJobBuilder = new JobInfo.Builder(4, serviceName);

        // From N onward the platform raises any periodic interval below 15 minutes, so the
        // second-level intervals apply only on older releases; newer ones get a single run that
        // may start as soon as its constraints allow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            communicationJobBuilder.setMinimumLatency(0);
        } else {
            communicationJobBuilder.setPeriodic(15 * 1000); // 15 seconds
        }

        communicationJobBuilder
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        jobScheduler.schedule(communicationJobBuilder.build());

        JobInfo.Builder bleScanJobBuilder = new JobInfo.Builder(5, serviceName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bleScanJobBuilder.setMinimumLatency(0);
        } else {
            bleScanJobBuilder.setPeriodic(10 * 1000); // 10 seconds
        }

        bleScanJobBuilder
                .setPersisted(true);

        jobScheduler.schedule(bleScanJobBuilder.build());

        JobInfo.Builder hashDbUpdateJobBuilder = new JobInfo.Builder(6, serviceName);
        // 12 * 3,600,000 = 43,200,000 ms.
        hashDbUpdateJobBuilder.setPeriodic(12 * (60 * 60 * 1000))// 12 hours
                .setPersisted(true);

        jobScheduler.schedule(hashDbUpdateJobBuilder.build());


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.debug(BootReceiver.class.getSimpleName(), "boot received turning on services...");
            scheduleJobs(context);
        }
    }
}
