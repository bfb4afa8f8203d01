package yo.lib.model.weather;

import rs.lib.locale.RsLocale;

/**
 * The server describes the sky in English phrases joined by commas, such as "Light rain, Mist";
 * each phrase is translated on its own.
 */
public class SkyDescriptionLocale {
	public static String get(String description) {
		String[] phrases = description.split(",");
		StringBuilder sb = new StringBuilder();
		for (String phrase : phrases) {
			phrase = phrase.trim();
			if (phrase.length() == 0) continue;
			if (sb.length() != 0) sb.append(", ");
			sb.append(RsLocale.get(phrase));
		}
		return sb.toString();
	}
}
