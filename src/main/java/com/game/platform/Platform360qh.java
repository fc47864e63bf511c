/*
 * Bridges Lua game scripts to the SDK's Matrix container for login, account switching, payment,
 * logout and quit. Each public entry point stores the Lua callback handle in the single shared
 * _luaFunc slot. It then posts to the UI thread, builds an Intent for ContainerActivity with a
 * function code, and hands it to Matrix with a callback. The callbacks turn the SDK's JSON replies
 * into pipe-separated strings such as success|name|token or fail|reason and pass them to
 * recallLua, which calls the handle and then frees it. initPlatform must run first, and a second
 * request made before the first returns overwrites the stored handle.
 */
package com.game.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 360平台的sdk
 */
public class Platform360qh {
	private final static String TAG = "JNI_GameSdk";
	/**
	 * Set by initPlatform. It is the Context for every Intent and the host for runOnUiThread and
	 * all Matrix calls.
	 */
	public static Activity _gameActivity = null;
	/**
	 * Handle of the Lua function waiting for a result. All requests share this one slot:
	 * setLuaFunc replaces it and recallLua releases it.
	 */
	private static int _luaFunc = 0;
	
	/**
	 * Both flags are written only by mPayCallback and read only by pay, which will not open the
	 * pay screen while either flag is false.
	 */
	protected static boolean isAccessTokenValid = true;	// AccessToken是否有效 true合法,false非法
	protected static boolean isQTValid = true;

	/**
	 * Sent as the rate field of each pay request.
	 */
	private static String _exchangeRate = "10";	//平台币兑换现金转化率
	// sdk方法回调
	private static IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			// 回调数据含有access_token，不写入日志
			Log.e(TAG, "mLoginCallback called");
			// A reply with no errno field also counts as cancel, so it never reaches the token
			// parse.
			if (isCancelLogin(data)) {
				// 取消登录
				recallLua("fail|"+PlatformConfig.cancel_login);
			} else {
				// 成功执行account接口，检查access_token
				String accessToken = parseAccessTokenFromLoginResult(data);
				// The name sits five objects deep, and any missing level gives null. Java string
				// concatenation then puts the text null into the success string.
				String uName = parseUserNameFromLoginResult(data);
				// A reply that is not JSON also lands in this if/else, because isCancelLogin
				// returns false on a parse failure. The token parse then gives null, and the else
				// branch reports access_token_empty.
				if(!TextUtils.isEmpty(accessToken)) {
					// 拿到access_token，成功
					recallLua("success|"+uName+"|"+accessToken);
				} else {
					// 失败，未获取到令牌，提示用户重新登录
					recallLua("fail|"+PlatformConfig.access_token_empty);
				}
			}
		}
	};
	
	protected static IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.e(TAG, "mPayCallback, data is " + data);
			// A null or empty reply produces no Lua call, so the handle stays stored.
			if (!TextUtils.isEmpty(data)) {
				boolean isCallbackParseOk = false; // 回调是否解析成功
				String ret = "fail|";
				try {
					JSONObject jsonRes = new JSONObject(data);
					// error_code 状态码： 0 支付成功， -1 支付失败， -2：支付取消， 4009911:QT验证未通过，4010201:AccessToken验证未通过
					int errorCode = jsonRes.optInt("error_code");
					// error_msg 状态描述
					String errorMsg = jsonRes.optString("error_msg");
					// optInt and optString do not throw, so only the JSONObject constructor can
					// leave this flag false.
					isCallbackParseOk = true;
					// The default result is fail|<error_msg>. For example, error_code -2 with
					// error_msg cancelled gives fail|cancelled.
					ret += errorMsg;
					// 根据状态码做不同的处理
					switch (errorCode) {
					case 0:
						// 返回码为0，表明用户支付成功。
						ret = "success|"+errorMsg;
						isAccessTokenValid = true;
						isQTValid = true;
						break;
					case 1:
					case -1:
					case -2:
						// 支付失败或取消，令牌仍视为有效
						isAccessTokenValid = true;
						isQTValid = true;
						break;
					// Only the token flag changes here. The next pay call then answers
					// fail|access_token_invalid without opening the SDK.
					case 4010201:
						// Token无效
						isAccessTokenValid = false;
						break;
					case 4009911:
						// QT无效
						isQTValid = false;
						break;
					default:
						break;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Reached when data is not valid JSON, so Lua receives fail| followed by
				// data_format_error.
				if (!isCallbackParseOk) {
					// 回调数据解析失败
					ret += PlatformConfig.data_format_error;
				}
				Platform360qh.recallLua(ret);
			}
		}
	};
	
	/**
	 * which 0 or 1 releases the Lua handle without calling it, and the game goes on. Any other
	 * value, or a missing one (-1), shuts the game down.
	 */
	private static IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.e(TAG, "mQuitCallback, data is " + data);
			try {
				JSONObject jsonObject = new JSONObject(data);
				int which = jsonObject.optInt("which", -1);
				switch (which) {
				case 0:
				case 1:
					Cocos2dxLuaJavaBridge.releaseLuaFunction(_luaFunc);
					break;
				default:
					// 调用退出Matrix（这是必须的）
					Matrix.destroy(_gameActivity); // 退出插件
					// 退出进程
					recallLua("success");
					_gameActivity.finish();
					System.exit(0);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// For a reply that cannot be parsed, Lua gets an empty string and the game keeps
				// running.
				recallLua("");
			}
			
		}
	};
	
	/**
	 * Every public entry point calls this before its UI-thread work. The handle stored here is the
	 * one recallLua will use.
	 */
	public static void setLuaFunc(int luaFunc){
		Log.e(TAG, "setLuaFunc calling...luaFunc="+luaFunc);
		 _luaFunc = luaFunc;
	}
	
	public static void recallLua(String data){
		// 返回数据可能含有access_token，不写入日志
		Log.e(TAG, "recallLua calling...luaFunc="+_luaFunc);
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaFunc,data);
		// Releasing right after the call means each handle is used once. A later request has to
		// store a new one through setLuaFunc.
		Cocos2dxLuaJavaBridge.releaseLuaFunction(_luaFunc);
	}
	
	// 解析errno值，为-1（或缺失）时视为取消登录
	private static boolean isCancelLogin(String data) {
		Log.e(TAG, "isCancelLogin calling...");
		try {
			JSONObject jsonObject = new JSONObject(data);
			int errno = jsonObject.optInt("errno", -1);
			if (-1 == errno) {
				return true;
			}
		} catch (Exception e) {
		}
		// Also reached when data is not valid JSON, so a parse error is not treated as a cancel.
		return false;
	}
	/**
	 * 解析access_token
	 * 
	 * @param loginRes
	 * @return access_token
	 */
	private static String parseAccessTokenFromLoginResult(String loginRes) {
		Log.e(TAG, "parseAccessTokenFromLoginResult");
		String accessToken = null;
		try {
			JSONObject j = new JSONObject(loginRes);
			// If data or access_token is missing, getJSONObject or getString throws and the method
			// returns null.
			accessToken = j.getJSONObject("data").getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}
	
	private static String parseUserNameFromLoginResult(String loginRes) {
		Log.e(TAG, "parseUserNameFromLoginResult");
		String userName = null;
		try {
			JSONObject j = new JSONObject(loginRes);
			userName = j.getJSONObject("data").getJSONObject("user_login_res").getJSONObject("data").getJSONObject("accessinfo").getJSONObject("user_me").getString("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userName;
	}
	
	/**
	 * Fills a QihooPayInfo from the game's order. The SDK user id comes from qihooUserId, and the
	 * game-side user is roleId.
	 */
	private static QihooPayInfo getQihooPay(String qihooUserId, int money, String productName, String roleId, String orderId, String payurl) {
		QihooPayInfo qihooPay = new QihooPayInfo();
		qihooPay.setQihooUserId(qihooUserId);
		// 单位 分
		String moneyAmount = String.valueOf(money*100);
		qihooPay.setMoneyAmount(moneyAmount);
		qihooPay.setExchangeRate(_exchangeRate);
		// 商品名称
		qihooPay.setProductName(productName);
		// 档位标识
		qihooPay.setProductId(String.valueOf(money));
		// 支付回调地址
		qihooPay.setNotifyUri(payurl);
		// 游戏名称
		qihooPay.setAppName(PlatformConfig.app_name);
		
		// 游戏中用户名称
		qihooPay.setAppUserName(roleId);
		// 游戏用户id
		qihooPay.setAppUserId(roleId);
		// CP设置的订单号
		qihooPay.setAppOrderId(orderId);
		return qihooPay;
	}

	/**
	 * Copies each QihooPayInfo field into a Bundle under the key names the SDK reads. app_ext_1
	 * and app_ext_2 come from getters that getQihooPay never sets.
	 */
	private static Intent getPayIntent(boolean isLandScape, QihooPayInfo pay) {
		Bundle bundle = new Bundle();
		// 是否横屏显示，true表示横屏，false表示竖屏。
		bundle.putBoolean("screen_orientation", isLandScape);

		bundle.putString("qihoo_user_id", pay.getQihooUserId());
		bundle.putString("amount", pay.getMoneyAmount());
		bundle.putString("rate", pay.getExchangeRate());
		bundle.putString("product_name", pay.getProductName());
		bundle.putString("product_id", pay.getProductId());
		bundle.putString("notify_uri", pay.getNotifyUri());
		bundle.putString("app_name", pay.getAppName());
		bundle.putString("app_user_name", pay.getAppUserName());
		bundle.putString("app_user_id", pay.getAppUserId());
		bundle.putString("app_ext_1", pay.getAppExt1());
		bundle.putString("app_ext_2", pay.getAppExt2());
		bundle.putString("app_order_id", pay.getAppOrderId());
		// 支付功能码
		bundle.putInt("function_code", 1025);
		Intent intent = new Intent(_gameActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		
		// function_code is already in the extras through putExtras. This call writes the same key
		// again with the same value.
		intent.putExtra("function_code", 1025);
		intent.putExtra("ui_background_pictrue", "");
		return intent;
	}
	
	/**
	 * Shared by login (code 257) and logout (code 265). Only the function code differs between
	 * them.
	 */
	private static Intent getAccountIntent(boolean isLandScape, int funcode) {
		Intent intent = new Intent(_gameActivity, ContainerActivity.class);
		// 是否横屏显示，true表示横屏，false表示竖屏。
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", funcode);
		intent.putExtra("support_offline", false);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("show_autologin_switch", true);
		intent.putExtra("hide_wellcom", false);
		intent.putExtra("autologin_noui", false);
		intent.putExtra("show_dlg_on_failed_autologin", true);
		return intent;
	}

	/**
	 * Uses code 258 with fewer flags than getAccountIntent. switchAccount sends it through
	 * Matrix.invokeActivity instead of Matrix.execute.
	 */
	private static Intent getSwitchAccountIntent(boolean isLandScape) {
		Intent intent = new Intent(_gameActivity, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 258);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("support_offline", false);
		intent.putExtra("hide_wellcom", false);
		return intent;
	}

	/**
	 * The quit request carries only the orientation and code 2050.
	 */
	private static Intent getQuitIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		// 是否横屏显示，true表示横屏，false表示竖屏。
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(_gameActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	
	//初始化自身
	public static void initPlatform(Activity gameActivity){
		// Must run before any other public method, because each of them dereferences
		// _gameActivity.
		_gameActivity = gameActivity;
	}
	/**
	 * 登录
	 * 
	 * @param luaFunc
	 *            Lua回调
	 */
	public static void login(int luaFunc) {
		Log.e(TAG, "login calling...luaFunc="+luaFunc);
		setLuaFunc(luaFunc);
		// Matrix is called on the UI thread. If it throws, the error is only logged and Lua is
		// never called back, so the handle stays stored.
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e(TAG, "login run calling...");
					// false selects portrait.
					Intent intent = getAccountIntent(false, 257);
					Matrix.execute(_gameActivity, intent, mLoginCallback);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * 切换账号
	 * 
	 * @param luaFunc
	 *            Lua回调
	 */
	public static void switchAccount(int luaFunc) {
		Log.e(TAG, "switchAccount calling...luaFunc="+luaFunc);
		setLuaFunc(luaFunc);
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e(TAG, "switchAccount run calling...");
					Intent intent = getSwitchAccountIntent(false);
					// Reuses mLoginCallback, so a switch reports with the same success|name|token
					// and fail strings as login.
					Matrix.invokeActivity(_gameActivity, intent, mLoginCallback);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * 支付
	 * 
	 * @param luaFunc
	 *            Lua回调
	 */
	public static void pay(final int luaFunc, final String orderId, final int money, final String roleId, final String userId, final String productName, final String payurl) {
		Log.e(TAG, "pay calling...luaFunc="+luaFunc);
		setLuaFunc(luaFunc);
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e(TAG, "pay run calling...");
					// Checks the flags left by the last pay reply. A false flag answers Lua at
					// once without opening the SDK.
					if (isAccessTokenValid) {
						if (isQTValid) {
							// 如果CP的token和QT校验通过，显示支付界面
							QihooPayInfo payInfo = getQihooPay(userId, money, productName, roleId, orderId, payurl);
							Intent intent = getPayIntent(false, payInfo);
							Matrix.invokeActivity(_gameActivity, intent, mPayCallback);
						} else {
							recallLua("fail|"+PlatformConfig.qt_invalid);
						}
					} else {
						recallLua("fail|"+PlatformConfig.access_token_invalid);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * 登出
	 * 
	 * @param luaFunc
	 *            Lua回调
	 */
	public static void logout(int luaFunc) {
		Log.e(TAG, "logout calling...luaFunc="+luaFunc);
		setLuaFunc(luaFunc);
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e(TAG, "logout run calling...");
					Intent intent = getAccountIntent(false, 265);
					Matrix.execute(_gameActivity, intent, new IDispatcherCallback() {
						@Override
						public void onFinished(String data) {
							// The reply content is ignored, and Lua receives an empty string once
							// the SDK finishes.
							recallLua("");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * 退出游戏
	 * 
	 * @param luaFunc
	 *            Lua回调
	 */
	public static void exitGame(int luaFunc) {
		Log.e(TAG, "exitGame calling...luaFunc="+luaFunc);
		setLuaFunc(luaFunc);
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					 Log.e(TAG, "exitGame run calling...");
				     Intent intent = getQuitIntent(false);
				     // mQuitCallback uses the which field of the reply to decide whether to keep
				     // running or shut down.
				     Matrix.invokeActivity(_gameActivity, intent, mQuitCallback);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

}
