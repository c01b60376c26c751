package com.minelor.engine.utils.common;

/**
 * Language codes: the game scripts name languages Lua-style ("en", "zh_CN", "pt_BR"), the
 * settings keep them iOS-style ("en", "zh-Hans", "pt-BR").
 */
public class LocaleUtils {

	/**
	 * zh_CN and zh_SG become "zh-Hans", zh_TW, zh_HK and zh_MO "zh-Hant"; any other code keeps its
	 * parts, joined by '-' instead of '_'.
	 */
	public static String getIOSLanguageCodeFromLua(String luaCode) {
		String code = luaCode.replace('_', '-');
		if (code.equals("zh-CN") || code.equals("zh-SG")) {
			return "zh-Hans";
		}
		if (code.equals("zh-TW") || code.equals("zh-HK") || code.equals("zh-MO")) {
			return "zh-Hant";
		}
		return code;
	}
}
