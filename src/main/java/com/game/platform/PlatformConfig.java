/*
 * Holds the app name sent with pay requests and the reason texts that Platform360qh appends after
 * fail| in Lua results.
 */
package com.game.platform;

public class PlatformConfig {
	public static String app_name = "酋长挂机";
	
	public static String cancel_login = "取消登录";
	public static String access_token_empty = "AccessToken获取失败";
	public static String access_token_invalid = "AccessToken已失效，请重新登录";
	public static String qt_invalid = "QT已失效，请重新登录";
	public static String data_format_error = "严重错误！！接口返回数据格式错误！！";
}
