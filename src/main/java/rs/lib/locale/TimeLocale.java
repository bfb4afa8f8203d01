package rs.lib.locale;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Month and weekday names in the language of RsLocale, kept until resetLocales.
 */
public class TimeLocale {
    private static List<String> ourLongMonthNames;
    private static List<String> ourLongDayNames;

    /**
     * January first, as java.util.Date counts months.
     */
    public static synchronized List<String> getLongMonthNames() {
        if (ourLongMonthNames == null) {
            ourLongMonthNames = new ArrayList<>(Arrays.asList(getSymbols().getMonths()).subList(0, 12));
        }
        return ourLongMonthNames;
    }

    /**
     * Sunday first, as java.util.Date counts weekdays.
     */
    public static synchronized List<String> getLongDayNames() {
        if (ourLongDayNames == null) {
            // DateFormatSymbols counts weekdays from 1 (Calendar.SUNDAY).
            ourLongDayNames = new ArrayList<>(Arrays.asList(getSymbols().getWeekdays()).subList(1, 8));
        }
        return ourLongDayNames;
    }

    public static synchronized void resetLocales() {
        ourLongMonthNames = null;
        ourLongDayNames = null;
    }

    private static DateFormatSymbols getSymbols() {
        String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
        Locale locale = "chs".equals(lang) ? Locale.SIMPLIFIED_CHINESE : new Locale(lang);
        return new DateFormatSymbols(locale);
    }
}
