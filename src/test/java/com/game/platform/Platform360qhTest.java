/*
 * Checks Platform360qh's five jobs against the 360 screens and the Lua bridge. Each test calls a
 * job with a Lua handle, checks which ContainerActivity screen was started and with what extras,
 * answers it with JSON, then compares the exact "handle=value" strings recorded and the handles
 * released. start resets all shared static state before building a fresh GameActivity, so no test
 * leaks into the next. The one path that calls System.exit runs in a child JVM.
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import com.evdalin.guaji_360qh.GameActivity;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Platform360qhTest {
	/**
	 * A login answer with errno 0 and a token, whose user name is nested under
	 * data.user_login_res.data.accessinfo.user_me; login and switchAccount must turn it into
	 * "success|ann|tok".
	 */
	private static final String LOGIN_OK = "{\"errno\":0,\"data\":{\"access_token\":\"tok\",\"user_login_res\":"
			+ "{\"data\":{\"accessinfo\":{\"user_me\":{\"name\":\"ann\"}}}}}}";

	private GameActivity activity;

	@Before
	public void start() {
		Cocos2dxLuaJavaBridge.received.clear();
		Cocos2dxLuaJavaBridge.released.clear();
		// Clears any screen a previous test left open, so answer cannot reach a stale callback.
		Matrix.destroy(null);
		Platform360qh.setLuaFunc(0);
		// Both flags start true here; a pay answer can clear them, and pays are refused
		// afterwards, so every test must restore them.
		Platform360qh.isAccessTokenValid = true;
		Platform360qh.isQTValid = true;
		// setup runs onCreate, which hands this activity to Platform360qh, so the jobs below start
		// their screens from it.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** The screen the last call opened, its function_code checked. */
	private Intent opened(int functionCode) {
		// getNextStartedActivity takes the oldest started intent off the queue, so each call
		// consumes one screen; if none was started, intent is null and getComponent throws.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(functionCode, intent.getIntExtra("function_code", 0));
		return intent;
	}

	private void luaGot(String... values) {
		// Compares the whole list in order, so an extra or missing value fails too; with no
		// arguments it asserts Lua got nothing.
		assertEquals(Arrays.asList(values), Cocos2dxLuaJavaBridge.received);
	}

	@Test
	public void startHandsTheActivityToThePlatform() {
		assertSame(activity, Platform360qh._gameActivity);
	}

	@Test
	public void login() {
		Platform360qh.login(7);
		opened(257);
		ContainerActivity.answer(LOGIN_OK);
		luaGot("7=success|ann|tok");
		// The handle is released exactly once, after its value is delivered.
		assertEquals(Collections.singletonList(7), Cocos2dxLuaJavaBridge.released);
	}

	@Test
	public void loginFailures() {
		// A missing errno counts as a cancelled login; errno 0 without an access_token, and text
		// that is not JSON, both report access_token_empty.
		String[][] cases = {
				{"{\"data\":{}}", "fail|" + PlatformConfig.cancel_login},
				{"{\"errno\":0,\"data\":{}}", "fail|" + PlatformConfig.access_token_empty},
				{"not json", "fail|" + PlatformConfig.access_token_empty}};
		for (String[] c : cases) {
			// Cleared for each case, because luaGot compares the whole list and every case reuses
			// handle 1.
			Cocos2dxLuaJavaBridge.received.clear();
			Platform360qh.login(1);
			ContainerActivity.answer(c[0]);
			luaGot("1=" + c[1]);
		}
	}

	@Test
	public void switchAccount() {
		Platform360qh.switchAccount(2);
		opened(258);
		ContainerActivity.answer(LOGIN_OK);
		luaGot("2=success|ann|tok");
	}

	@Test
	public void payOpensThePayScreenWithTheOrder() {
		// The arguments are the handle, order id, amount, role, 360 user id, product name and
		// notify URI. In the bundle, 6 becomes amount "600" and product_id "6", with rate "10".
		// The role fills both app_user_name and app_user_id.
		Platform360qh.pay(3, "order9", 6, "role5", "user4", "gold", "http://pay/notify");
		Bundle b = opened(1025).getExtras();
		assertEquals("600", b.getString("amount"));
		assertEquals("6", b.getString("product_id"));
		assertEquals("10", b.getString("rate"));
		assertEquals("gold", b.getString("product_name"));
		assertEquals("http://pay/notify", b.getString("notify_uri"));
		assertEquals(PlatformConfig.app_name, b.getString("app_name"));
		assertEquals("role5", b.getString("app_user_name"));
		assertEquals("role5", b.getString("app_user_id"));
		assertEquals("order9", b.getString("app_order_id"));
		assertEquals("user4", b.getString("qihoo_user_id"));
		// error_code -2 is a failure, and its error_msg is passed on as the reason:
		// "fail|cancelled".
		ContainerActivity.answer("{\"error_code\":-2,\"error_msg\":\"cancelled\"}");
		luaGot("3=fail|cancelled");
	}

	@Test
	public void payAnswers() {
		// Three pays, each answered before the next starts. A paid answer gives "success|" plus
		// the message, and non-JSON gives data_format_error. An empty answer sends Lua nothing and
		// leaves handle 3 unreleased.
		Platform360qh.pay(1, "o", 1, "r", "u", "p", "n");
		// the stand-in reports no payment: a paid answer comes from the SDK's callback itself
		Platform360qh.mPayCallback.onFinished("{\"error_code\":0,\"error_msg\":\"paid\"}");
		Platform360qh.pay(2, "o", 1, "r", "u", "p", "n");
		ContainerActivity.answer("not json");
		Platform360qh.pay(3, "o", 1, "r", "u", "p", "n");
		ContainerActivity.answer("");
		luaGot("1=success|paid", "2=fail|" + PlatformConfig.data_format_error);
		assertEquals(Arrays.asList(1, 2), Cocos2dxLuaJavaBridge.released);
	}

	@Test
	public void invalidTokenOrQtRefusesTheNextPay() {
		// The test pairs 4010201 with access_token_invalid and 4009911 with qt_invalid; after
		// either code, the next pay starts no screen and reports that message at once.
		String[][] cases = {
				{"4010201", PlatformConfig.access_token_invalid},
				{"4009911", PlatformConfig.qt_invalid}};
		for (String[] c : cases) {
			// Called by hand, so each case begins with both flags true and empty lists.
			start();
			Platform360qh.pay(1, "o", 1, "r", "u", "p", "n");
			opened(1025);
			ContainerActivity.answer("{\"error_code\":" + c[0] + ",\"error_msg\":\"bad\"}");
			Platform360qh.pay(2, "o", 1, "r", "u", "p", "n");
			assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
			luaGot("1=fail|bad", "2=fail|" + c[1]);
		}
	}

	@Test
	public void logout() {
		Platform360qh.logout(4);
		opened(265);
		ContainerActivity.answer("{\"errno\":0}");
		// errno 0 on logout hands Lua an empty value: "4=".
		luaGot("4=");
	}

	@Test
	public void quitWithWhichZeroKeepsTheGameGoing() {
		// which 0 must leave the activity running and send Lua nothing, yet still release handle
		// 5; a non-JSON answer instead sends an empty value to handle 6.
		Platform360qh.exitGame(5);
		opened(2050);
		ContainerActivity.answer("{\"which\":0}");
		luaGot();
		assertEquals(Arrays.asList(5), Cocos2dxLuaJavaBridge.released);
		assertFalse(activity.isFinishing());
		Platform360qh.exitGame(6);
		ContainerActivity.answer("not json");
		luaGot("6=");
	}

	@Test
	public void quitEndsTheProcess() throws Exception {
		// Runs QuitInChild through JUnitCore in a fresh JVM on the same class path, with
		// Robolectric's pre-instrumented jars turned off. Errors are merged into the output so the
		// assertion messages show everything.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
				JUnitCore.class.getName(), QuitInChild.class.getName()).redirectErrorStream(true).start();
		// \A matches only at the start of input, so the single next() returns the child's whole
		// output.
		String out = new Scanner(child.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Expects status 0: if exitGame did not end the process, fail would run and JUnitCore
		// would exit non-zero.
		assertEquals(out, 0, child.waitFor());
		// The shutdown hook's line shows that, before the exit, handle 8 got "success" and the
		// activity was finishing.
		assertTrue(out, out.contains("lua: [8=success] finishing: true"));
	}

	/** Run by quitEndsTheProcess in a child JVM, since the quit path calls System.exit. */
	@RunWith(RobolectricTestRunner.class)
	public static class QuitInChild {
		@Test
		public void quit() {
			final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			// Shutdown hooks still run under System.exit, so the hook can report the state after
			// the exit path has run.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					System.out.println("lua: " + Cocos2dxLuaJavaBridge.received + " finishing: " + game.isFinishing());
				}
			});
			Platform360qh.exitGame(8);
			ContainerActivity.answer("{\"which\":2}");
			// Reached only if answer returns without the JVM exiting.
			fail("the game did not exit");
		}
	}
}
