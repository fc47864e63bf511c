package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x engine's Lua bridge; the engine is not rebuilt. It records each
 * value handed to a Lua handle and each release, for whoever plays Lua (the example, the tests)
 * to read. It prints nothing, since a value may carry the access token.
 */
public class Cocos2dxLuaJavaBridge {
	/** Each value handed to a Lua handle, in order, as "handle=value". */
	public static final List<String> received = new ArrayList<String>();
	/** Each Lua handle released, in order. */
	public static final List<Integer> released = new ArrayList<Integer>();

	/**
	 * This only records the call, whereas cocos2d-x's native method runs the Lua function.
	 */
	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		received.add(luaFunctionId + "=" + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		released.add(luaFunctionId);
		return 0;
	}
}
