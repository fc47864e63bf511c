package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

/**
 * Stand-in for the 360 game center SDK's entry point. The 360 account and payment service is not
 * rebuilt: execute and invokeActivity open the intent's screen (ContainerActivity) and keep the
 * callback for the answer of the person at that screen. It never answers by itself, so it never
 * reports a payment as made.
 */
public class Matrix {
	/** The open screen and its callback, until ContainerActivity.answer or destroy. */
	public static Intent screen = null;
	public static IDispatcherCallback callback = null;

	public static void execute(Activity activity, Intent intent, IDispatcherCallback dispatcherCallback) {
		invokeActivity(activity, intent, dispatcherCallback);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback dispatcherCallback) {
		screen = intent;
		callback = dispatcherCallback;
		context.startActivity(intent);
	}

	public static void destroy(Context context) {
		screen = null;
		callback = null;
	}
}
