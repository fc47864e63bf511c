/*
 * Drives one scripted session under Robolectric. It launches GameActivity, then calls each of five
 * jobs with its own Lua handle, 1 to 5. Right after each call it feeds the opened 360 screen a
 * canned JSON answer, because answer needs an open screen. At the end it matches the recorded
 * bridge calls to handles and prints one line per job.
 */
package com.evdalin.guaji_360qh;

import com.game.platform.Platform360qh;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's part, under Robolectric: starts the game, calls each job as the Lua scripts would,
 * answers each 360 screen as its user would and prints what each Lua handle received.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void play() {
		Robolectric.buildActivity(GameActivity.class).setup();
		Platform360qh.login(1);
		ContainerActivity.answer("{\"errno\":0,\"data\":{\"access_token\":\"token-1\",\"user_login_res\":"
				+ "{\"data\":{\"accessinfo\":{\"user_me\":{\"name\":\"player\"}}}}}}");
		Platform360qh.switchAccount(2);
		ContainerActivity.answer("{\"errno\":-1}");
		Platform360qh.pay(3, "order-1", 6, "role-1", "user-1", "60 gold", "http://localhost/notify");
		ContainerActivity.answer("{\"error_code\":-2,\"error_msg\":\"pay cancelled\"}");
		Platform360qh.logout(4);
		ContainerActivity.answer("{\"errno\":0}");
		Platform360qh.exitGame(5);
		ContainerActivity.answer("{\"which\":0}");
		String[] jobs = {"login", "switchAccount", "pay", "logout", "exitGame"};
		for (int handle = 1; handle <= jobs.length; handle++) {
			// This default stays when a job sends Lua nothing, as exitGame does with which 0.
			String got = "nothing (the game goes on)";
			for (String call : Cocos2dxLuaJavaBridge.received) {
				// The prefix "handle=" cannot clash for handles 1 to 5; if one handle got several
				// values, the last one wins.
				if (call.startsWith(handle + "=")) {
					got = "\"" + call.substring(call.indexOf('=') + 1) + "\"";
				}
			}
			System.out.println(jobs[handle - 1] + ", Lua handle " + handle + " received: " + got);
		}
	}
}
