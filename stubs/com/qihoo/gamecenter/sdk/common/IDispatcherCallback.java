package com.qihoo.gamecenter.sdk.common;

/**
 * Stand-in for the 360 game center SDK's callback interface (the SDK is served by no registry):
 * a 360 screen hands its answer, a JSON text, to onFinished.
 */
public interface IDispatcherCallback {
	void onFinished(String data);
}
