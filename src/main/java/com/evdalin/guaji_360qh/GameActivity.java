/*
 * Game entry screen: runs Activity's own onCreate setup first, then hands this instance to
 * Platform360qh.initPlatform.
 */
package com.evdalin.guaji_360qh;

import android.app.Activity;
import android.os.Bundle;

import com.game.platform.Platform360qh;

/**
 * 游戏启动Activity，先把自身交给360平台
 */
public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Platform360qh.initPlatform(this);
	}
}
