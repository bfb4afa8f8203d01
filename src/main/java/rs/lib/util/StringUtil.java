package rs.lib.util;

import java.lang.Character.UnicodeBlock;

public class StringUtil {

	/** At least two digits: 1 gives "01", 12 gives "12". */
	public static String zeroPad(int n) {
		return n >= 0 && n < 10 ? "0" + n : Integer.toString(n);
	}

	public static String hex(long value) {
		return Long.toHexString(value);
	}

	/** A value that differs from call to call, so a URL carrying it is never answered from a cache. */
	public static String generateNoCacheString() {
		return hex(System.currentTimeMillis()) + hex((long) (Math.random() * 0x10000));
	}

	public static String firstLetterUpperCase(String s) {
		if (s == null || s.length() == 0) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/** True when the text holds a Chinese, Japanese or Korean character. */
	public static boolean haveHieroglyph(String s) {
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			UnicodeBlock block = UnicodeBlock.of(c);
			if (block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
					|| block == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| block == UnicodeBlock.HIRAGANA
					|| block == UnicodeBlock.KATAKANA
					|| block == UnicodeBlock.HANGUL_SYLLABLES
					|| block == UnicodeBlock.HANGUL_JAMO) {
				return true;
			}
			i += Character.charCount(c);
		}
		return false;
	}
}
