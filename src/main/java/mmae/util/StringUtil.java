/*
 * Static text helpers: the pixel width of a string in the default font, and 1-based extraction of
 * the nth segment of a string split on a literal separator.
 */
package mmae.util;

import javax.microedition.lcdui.Font;

public class StringUtil {

	public StringUtil() {
	}

	/**
	 * Sums the width of each character in turn, so an empty string gives 0.
	 */
	public static int measureWidth(String s) {
		Font font = Font.getDefaultFont();
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			length += font.charWidth(ch);
		}
		return length;
	}

	/**
	 * For example "a,bb,c" with n=2 and ",": the start is 2 and the end is 4, giving "bb". If n is
	 * below 1 or larger than the segment count, the whole text is returned.
	 */
	public static String getNthSegment(String text, int n, String splitPattern) {
		int begin = positionAfterNth(text, n, splitPattern);
		if (begin == -1)
			return text;
		return text.substring(begin, positionOfNth(text, n, splitPattern));
	}

	public static int positionAfterNth(String text, int n, String splitPattern) {
		if (n < 1)
			return -1;

		if (n == 1)
			return 0;

		int pos = 0;
		int patternLength = splitPattern.length();
		int i = 1;

		// Counts separators until the (n-1)th and returns the index just past it.
		for (; (pos = text.indexOf(splitPattern, pos)) != -1; pos += patternLength)
			if (++i == n)
				return pos + patternLength;

		return -1;
	}

	public static int positionOfNth(String text, int n, String splitPattern) {
		if (n < 1) {
			return -1;
		}

		int pos = 0;
		int patternLength = splitPattern.length();
		int i = 0;
		int result;

		while ((result = text.indexOf(splitPattern, pos)) != -1) {
			i++;
			if (i == n) {
				return result;
			}
			pos = result + patternLength;
		}
		// With fewer than n separators, the nth segment runs to the end of the text.
		return text.length();
	}

}
