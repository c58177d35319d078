package torn.util;

public class TextUtils {

	/**
	 * Splits the text at every separator; the parts (empty ones too) number
	 * one more than the separators. A null text gives no parts.
	 */
	public static String[] split(String text, char separator) {
		if( text == null )
			return new String[0];
		String[] parts = new String[countChars(text, separator) + 1];
		int start = 0;
		for(int i = 0; i < parts.length - 1; i++) {
			int end = text.indexOf(separator, start);
			parts[i] = text.substring(start, end);
			start = end + 1;
		}
		parts[parts.length - 1] = text.substring(start);
		return parts;
	}

	public static int countChars(String text, char c) {
		int count = 0;
		for(int i = text.indexOf(c); i >= 0; i = text.indexOf(c, i + 1))
			count++;
		return count;
	}
}
