/*
 * Builds process-info records for crash reports from Android process data. getAppProcesses turns
 * each running process that shares the app's uid into a record, and flags the one whose name
 * matches the app's process name. getCurrentProcessInfo picks the record whose pid equals the
 * caller's own pid. When no record has that pid, it builds one from the platform's process name
 * instead.
 */
package app.crashlytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import d5.f0_2;

import e7.o_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ProcessInfoHelper {
	public static final ProcessInfoHelper INSTANCE = new ProcessInfoHelper();

	private ProcessInfoHelper() {
	}

	// Replaces the arguments flagged in defaultsMask with their default values
	public static f0_2.e_2.d_2.a_2.c_2 buildProcessInfoWithDefaults(
		ProcessInfoHelper helper,
		String processName,
		int pid,
		int importance,
		boolean isDefaultProcess,
		int defaultsMask,
		Object marker
	) {
		// Each mask bit zeroes one argument: 2 the pid, 4 the importance, 8 the default flag. For
		// example, mask 12 keeps the pid but forces importance 0 and the flag false, and
		// processName is never replaced.
		return helper.buildProcessInfo(
			processName,
			(defaultsMask & 2) != 0 ? 0 : pid,
			(defaultsMask & 4) != 0 ? 0 : importance,
			(defaultsMask & 8) != 0 ? false : isDefaultProcess
		);
	}

	/**
	 * SDK levels above 33 ask the process directly. Levels 28 to 33 use the Application name, with
	 * null mapped to empty, and older releases get an empty name.
	 */
	private String currentProcessName() {
		if (Build.VERSION.SDK_INT > 33) {
			return android.os.Process.myProcessName();
		}
		if (Build.VERSION.SDK_INT >= 28) {
			String processName = Application.getProcessName();
			return processName == null ? "" : processName;
		}
		return "";
	}

	public final f0_2.e_2.d_2.a_2.c_2 createProcessInfo(
		String processName,
		int pid,
		int importance
	) {
		return buildProcessInfoWithDefaults(this, processName, pid, importance, false, 8, null);
	}

	public final f0_2.e_2.d_2.a_2.c_2 buildProcessInfo(
		String processName,
		int pid,
		int importance,
		boolean isDefaultProcess
	) {
		f0_2.e_2.d_2.a_2.c_2 builder = f0_2.e_2.d_2.a_2.c_2.a()
			.e(processName)
			.d(pid)
			.c(importance)
			.b(isDefaultProcess)
			.a();
		return builder;
	}

	public final List getAppProcesses(Context context) {
		final int uid = context.getApplicationInfo().uid;
		final String processName = context.getApplicationInfo().processName;
		final Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager activityManager =
			systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
		List runningProcesses =
			activityManager == null ? null : activityManager.getRunningAppProcesses();
		// A missing ActivityManager or a null process list counts as no running processes, so the
		// result comes back empty.
		if (runningProcesses == null) {
			runningProcesses = o_2.f();
		}
		final List matchingProcesses = new ArrayList();
		for (Object process : o_2.u(runningProcesses)) {
			if (((ActivityManager.RunningAppProcessInfo) process).uid == uid) {
				matchingProcesses.add(process);
			}
		}
		final List result = new ArrayList(o_2.n(matchingProcesses, 10));
		for (Object item : matchingProcesses) {
			final ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) item;
			// Only a process whose name equals the application's configured process name is marked
			// default; other processes with the same uid get false.
			result.add(f0_2.e_2.d_2.a_2.c_2.a()
				.e(process.processName)
				.d(process.pid)
				.c(process.importance)
				.b(Objects.equals(process.processName, processName))
				.a());
		}
		return result;
	}

	public final f0_2.e_2.d_2.a_2.c_2 getCurrentProcessInfo(Context context) {
		final int pid = android.os.Process.myPid();
		f0_2.e_2.d_2.a_2.c_2 existingProcessInfo = null;
		for (Object item : getAppProcesses(context)) {
			final f0_2.e_2.d_2.a_2.c_2 info = (f0_2.e_2.d_2.a_2.c_2) item;
			if (info.c() == pid) {
				existingProcessInfo = info;
				break;
			}
		}
		if (existingProcessInfo == null) {
			// Used when no listed process has our pid. Mask 12 sets importance 0 and the default
			// flag false but keeps the real pid.
			return buildProcessInfoWithDefaults(this, currentProcessName(), pid, 0, false, 12, null);
		}
		return existingProcessInfo;
	}
}
