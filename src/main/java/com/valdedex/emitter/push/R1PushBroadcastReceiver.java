/*
 * Handles the internal "opened" push broadcast. It records the alert through R1Push and, when
 * R1PushManager has an activity class, rebroadcasts "com.valdedex.r1push.OPENED" to that class
 * with the original extras plus an opened flag set to true. Every exception is swallowed.
 */
package com.valdedex.emitter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class R1PushBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			if ("com.valdedex.r1push.OPENED_INTERNAL".equals(intent.getAction())) {
				if (null != context) {

					Context mAppContext = R1Push.getInstance(context).getAppContext();
					if (null != mAppContext) {
						R1Push.getInstance(context).storePushAlert(intent);

						if (null != R1PushManager.getInstance().getActivityClass()) {
							Intent intentNew = new Intent("com.valdedex.r1push.OPENED");
							intentNew.setClass(mAppContext, R1PushManager.getInstance().getActivityClass());
							if (null != intent.getExtras()) {
								intentNew.putExtras(intent.getExtras());
							}

							intentNew.putExtra("com.valdedex.r1push.opened", true);
							mAppContext.sendBroadcast(intentNew);
						}
					}
				}
			}

		} catch (Exception e) {
			// Ignore
		}
	}
}
