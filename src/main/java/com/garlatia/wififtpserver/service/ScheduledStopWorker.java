/*
 * Runs as a one-time WorkManager job after a delay and asks FTPService to stop, sending the same
 * action 2 ServiceRequest that the notification's Stop button uses.
 */
package com.garlatia.wififtpserver.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import model.ServiceRequest;

public class ScheduledStopWorker extends Worker {
    public ScheduledStopWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        FirebaseCrashlytics.getInstance().log("Attempting server stop from scheduled worker");

        // ask the service to stop the server
        Intent srvIntent = new Intent(this.getApplicationContext(), FTPService.class);
        ServiceRequest req = new ServiceRequest();
        req.setAction(2);
        srvIntent.putExtra("request", req);
        // The stop then runs through onStartCommand and the service's pool; success is returned at
        // once, without waiting for the server to stop.
        getApplicationContext().startService(srvIntent);


        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        FirebaseCrashlytics.getInstance().log("Scheduled stop worker stopped - callback");
        super.onStopped();
    }
}
