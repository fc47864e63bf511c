package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the 360 game center SDK's screen, an empty Activity. Whoever plays the person at
 * the screen (the example, the tests) calls answer with the screen's JSON answer. The pay screen
 * (function_code 1025) refuses an answer that reads as paid (error_code 0, or none).
 */
public class ContainerActivity extends Activity {
	public static void answer(String data) {
		IDispatcherCallback callback = Matrix.callback;
		if (callback == null) {
			throw new IllegalStateException("no 360 screen is open");
		}
		if (Matrix.screen.getIntExtra("function_code", 0) == 1025) {
			try {
				if (new JSONObject(data).optInt("error_code") == 0) {
					throw new IllegalStateException("the 360 pay stand-in reports no payment as made");
				}
			} catch (JSONException e) {
				// not JSON: handed on as it is
			}
		}
		Matrix.screen = null;
		Matrix.callback = null;
		callback.onFinished(data);
	}
}
