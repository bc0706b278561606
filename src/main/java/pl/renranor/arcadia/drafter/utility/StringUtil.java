package pl.renranor.arcadia.drafter.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.interfaces.Nameable;

import timber.log.Timber;

public class StringUtil {

	public static boolean isDecimalInteger(String numberStr) {
		return isDecimalInteger(numberStr, 10);
	}

	/**
	 * Values outside the int range return false, e.g. "2147483648" in radix 10. Null also returns
	 * false.
	 */
	public static boolean isDecimalInteger(String numberStr, int radix) {
		try {
			Integer.parseInt(numberStr, radix);
			return true;
		} catch (NumberFormatException e) {
			Timber.w(e,"String is not an integer");
			return false;
		} catch (NullPointerException e) {
			Timber.w(e,"String is null");
			return false;
		}
	}

	/**
	 * Float.parseFloat also accepts "NaN", "Infinity", exponents such as "1e3", a trailing "f" or
	 * "d", and surrounding whitespace.
	 */
	public static boolean isDecimalFloat(String numberStr) {
		try {
			float number = Float.parseFloat(numberStr);
			return true;
		} catch (NumberFormatException e) {
			Timber.w(e, "String is not a float");
			return false;
		} catch (NullPointerException e) {
			Timber.w(e, "String is null");
			return false;
		}
	}

	/**
	 * length is in millimetres. Examples: 5.256 gives "5.26mm", 47 gives "4.7cm", 4102 gives
	 * "4.102m". Negative values take the mm branch. DecimalFormat uses the default locale's
	 * separators and grouping, e.g. "1,234.567m" in a US locale.
	 */
	public static String lengthToText(float length, boolean printUnit) {
		String tmp;
		DecimalFormat df = new DecimalFormat();

		if (length < 10f) { // i.e. 1mm
			df.setMaximumFractionDigits(2);
			tmp = df.format(length);
			if (printUnit) {
				tmp += "mm";
			}
		} else if (length < 100f) { // i.e. 4cm 7mm
			df.setMaximumFractionDigits(2);
			tmp = df.format(length/10f);
			if (printUnit) {
				tmp += "cm";
			}
		} else { // i.e. 4m 10cm 2mm
			df.setMaximumFractionDigits(Constants.nRoundingPlacesForMeasurement);
			tmp = df.format(length/1000f);
			if (printUnit) {
				tmp += "m";
			}
		}

		return tmp;
	}

	public static Spanned htmlToText(String htmlString) {
		return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
	}

	public static String getCurrentDateAsText(Context context) {
		Configuration config = context.getResources().getConfiguration();
		Locale currLocale = config.locale;
		// Uses hyphens and an underscore only, so the result can go into file names.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", currLocale);
		String currentDateStr = df.format(new Date());

		return currentDateStr;
	}

	/**
	 * Converts the parameter into its string representation.
	 * The resulting string will be constructed in a brackets-like manner: [a, b, c].
	 * If the parameter is empty will return: [].
	 * The object's {@link Object#toString()} method is used to create representations of objects contained in iterable.
	 *
	 * @param iterable iterable which will be converted
	 * @return string representation created using objects toString method
	 */
	public static <T>String iterableToString(Iterable<T> iterable) {
		StringBuilder sb = new StringBuilder();

		sb.append("[");
		int counter = 0;
		for (T elem : iterable) {
			sb.append(elem).append(", ");
			counter++;
		}
		if (counter == 0) {
			sb.append("]");
			return sb.toString();
		} else {
			// Drops the trailing ", " after the last element; counter shows whether any element
			// was appended.
			sb.setLength(sb.length()-2);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Converts an array of objects to a list and then converts it to its string representation.
	 * The resulting string will be constructed in a brackets-like manner: [a, b, c].
	 * If the parameter's array is of zero size will result in a list: [].
	 * The object's {@link Object#toString()} method is used to create representations of objects contained in iterable.
	 *
	 * @return string representation created using objects toString method
	 */
	public static <T> String arrayToString(T[] array) {
		// Arrays.asList throws NullPointerException for a null array.
		return iterableToString(Arrays.asList(array));
	}

	/**
	 * Returns a list of the names of the given nameables, in the same order.
     */
	public static ArrayList<String> getNameList(List<? extends Nameable> nameables) {
		ArrayList<String> nameList = new ArrayList<>(nameables.size());
		for (int i = 0; i < nameables.size(); i++) {
			nameList.add(nameables.get(i).getName());
		}
		return nameList;
	}

	public static String replaceNewlineAndCRWithLiterals(String str) {
		// Example: "a\nb" becomes the six characters a\nb with a literal backslash.
		return str.replace("\n", "\\n").replace("\r", "\\r");
	}

	public static String toLowerWithUnderscore(String str) {
		// Example: "  Living Room \t 2 " becomes "living_room_2". Locale.US avoids locale-specific
		// case rules such as the Turkish dotless i.
		str = str.trim().replaceAll("\\s+", "_");
		str = str.toLowerCase(Locale.US);
		return str;
	}

	/**
	 * Example: "Ab" gives "[65, 98]". Values are UTF-16 units, so a surrogate pair gives two
	 * numbers.
	 */
	public static String stringToCharValuesString(String str) {
		List<Integer> charAsNumbers = new ArrayList<>(str.length());
		for (char c : str.toCharArray()) {
			charAsNumbers.add((int)c);
		}
		return StringUtil.iterableToString(charAsNumbers);
	}

	/**
	 * Checks if a string exactly contains one of the patterns.
	 * Does not allow null values.
	 *
	 * @param patternArray  array of patterns used for checking strings
	 * @return true if one of the patterns was found, false otherwise
	 */
	public static boolean stringContainsAnyPattern(String string, String[] patternArray) {
		// An empty array gives false. An empty pattern string always matches.
		for (String pattern : patternArray) {
			if (string.contains(pattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a string exactly contains all of the patterns.
	 * Does not allow null values.
	 *
	 * @param patternArray  array of patterns used for checking strings
	 * @return true if all of the patterns were found, false otherwise or when the array is empty
	 */
	public static boolean stringContainsAllPatterns(String string, String[] patternArray) {
		if (patternArray.length == 0) {
			return false;
		} else {
			for (String pattern : patternArray) {
				if (!string.contains(pattern)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Counts specified occurrences of a character in a string.
	 *
	 * @param str string to analyse
	 * @param c character which will be counted as occurring in a string
	 * @return number of occurrences
	 */
	public static int countCharOccurrences(String str, char c) {
		int charOccurrenceCounter = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == c) {
				charOccurrenceCounter++;
			}
		}
		return charOccurrenceCounter;
	}

	/**
	 * Test if a string contains only digits.
	 *
	 * @param numberAsString string with the number
	 * @return  true if the string contains only digits, false if not or a when an empty string is passed in the argument
	 */
	public static boolean hasOnlyDigits(String numberAsString) {
		if (numberAsString.isEmpty()) {
			return false;
		} else {
			for (int i = 0; i < numberAsString.length(); i++) {
				// Character.isDigit also accepts non-ASCII Unicode digits.
				if (!Character.isDigit(numberAsString.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Private constructor to prevent instantiation of this class.
	 */
	private StringUtil() {
		// empty
	}

}
