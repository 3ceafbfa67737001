/*
 * Background WorkManager job that stops the FTP server when it runs: it logs to Crashlytics, then
 * starts FTPService with a ServiceRequest carrying the stop action.
 */
package com.garlatia.wififtpserver.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import model.ServiceRequest;

public class ScheduledStopWroker extends Worker {
    // Request code that asks FTPService to stop the server
    private static final int STOP_SERVER = 2;

    public ScheduledStopWroker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        FirebaseCrashlytics.getInstance().log("Attempting server stop from scheduled worker");
        Intent serviceIntent = new Intent(getApplicationContext(), FTPService.class);
        ServiceRequest r = new ServiceRequest();
        r.setAction(STOP_SERVER);
        // The ServiceRequest travels under the "request" key, so changing this key means changing
        // whatever reads it on the service side.
        serviceIntent.putExtra("request", r);
        getApplicationContext().startService(serviceIntent);
        // Success is reported once startService returns; the worker never waits for or checks that
        // the server actually stopped.
        return Result.success();
    }
}
