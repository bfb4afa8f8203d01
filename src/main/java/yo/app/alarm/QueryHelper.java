/*
 * Pulls "column op value" terms out of a selection string with one regex. It returns the column
 * names and the values as two parallel lists in match order, and getColumnId gives the index at
 * which to read a column's value.
 */
package yo.app.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryHelper {
	/**
	 * Both sides are word characters and sep goes in unescaped; for "alarm_state < 3" with sep
	 * "<", group 1 is alarm_state and group 2 is 3.
	 */
	private static final String SELECTION_COLLUMN_NAMES_REGEXP_FORMAT = "([\\w_]+)[\\s]*%s[\\s]*([\\w_]+)";
	
	public static int getColumnId(String where, String columnName, String separator) {
		int result = -1;
		List<String> names = parseColumnNames(where, separator);
		for (int i = 0; i < names.size(); i++) {
			if (columnName.equals(names.get(i))) {
				result = i;
				break;
			}
		}
		
		return result;
	}

	public static List<String> parseColumnNames(String selection, String sep) {
		String pattern = String.format(SELECTION_COLLUMN_NAMES_REGEXP_FORMAT, sep);
		Pattern pat = Pattern.compile(pattern);
		Matcher mat = pat.matcher(selection);
		List<String> result = new ArrayList<String>();
		while (mat.find()) {
			result.add(mat.group(1));
		}
		
		return result;
	}

	public static List<String> parseValues(String selection, String sep) {
		String pattern = String.format(SELECTION_COLLUMN_NAMES_REGEXP_FORMAT, sep);
		Pattern pat = Pattern.compile(pattern);
		Matcher mat = pat.matcher(selection);
		List<String> result = new ArrayList<String>();
		while (mat.find()) {
			result.add(mat.group(2));
		}
		
		return result;
	}

}
