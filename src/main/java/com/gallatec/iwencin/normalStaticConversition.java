/*
 * Reports whether this app's package owns the top activity of the most recent running task, using
 * the Context given at construction; when no task is returned it answers false.
 */
package com.gallatec.iwencin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class normalStaticConversition {
	private Context context;

	public normalStaticConversition(Context context) {
		this.context = context;
	}

	public boolean isApplicationInForeground() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
		if (!task.isEmpty()) {
			ComponentName topActiviy = task.get(0).topActivity;
			if (!topActiviy.getPackageName().equals(context.getPackageName())) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}
}
