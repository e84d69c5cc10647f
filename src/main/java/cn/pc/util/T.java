/*
 * Reports a string as blank when it is null, or when trim(), which strips only chars up to U+0020,
 * leaves nothing.
 */
package cn.pc.util;

public class T {

	/**
	 * null、空串或只含空白时为 true
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
