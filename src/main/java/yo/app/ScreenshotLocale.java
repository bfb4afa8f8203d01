/*
 * Holds a table of locale presets for screenshots, each with a locale id, an optional language, a
 * unit system, a hemisphere flag and up to nine localized location names. The table is built on
 * first use and cached. findInfoForLocale maps a locale string onto one preset. selectLocale
 * applies a preset by loading its language file and switching the locale, unit system and time
 * format in the shared RsLocale, UnitManager and RsSystemContext singletons. Callers normally find
 * a preset first and then pass it to selectLocale.
 */
package yo.app;

import java.util.ArrayList;

import rs.lib.RsSystemContext;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.time.TimeFormat;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

public class ScreenshotLocale {

	/**
	 * One preset. The id is the lookup key, and when lang is null the id also serves as the
	 * language code in both findInfoForLocale and selectLocale.
	 */
	public static class Info {
		public String id;
		public String lang;
		/**
		 * Null means selectLocale selects the "metric" unit system.
		 */
		public String unitSystemId;
		public boolean southerHemisphere;
		/**
		 * Fallback names per slot index, which getLocationName uses whenever a preset leaves that
		 * slot null; it has exactly nine entries to match locationNames.
		 */
		private static String[] DEFAULT_LOCATION_NAMES = { "Oxford", "Oxford", "New York", "Bali", "Tokyo", "Prague", "Innsbruck", "Mansfield", "Mansfield" };
		
		public String[] locationNames;
		
		public Info() {
			// Nine slots, all null until a preset fills some of them.
			locationNames = new String[9];
		}
		
		/**
		 * Returns the preset's name for slot id, or the default for that slot if it is unset. For
		 * example, the ru preset never fills slot 1, so getLocationName(1) yields
		 * DEFAULT_LOCATION_NAMES[1]. An id outside 0..8 throws ArrayIndexOutOfBoundsException.
		 */
		public String getLocationName(int id) {
			String[] names = locationNames;
			String name = names[id];
			if (name == null) {
				return DEFAULT_LOCATION_NAMES[id];
			}
			return name;
		}
	}

	/**
	 * Cached table, null until getLocaleInfos first runs.
	 */
	private static ArrayList<Info> ourLocaleInfos;

	/**
	 * Builds the table once and returns the same list on later calls. Edits callers make to a
	 * preset therefore persist, and the Arabic entry reflects RsLocale.arabic as it was at that
	 * first call.
	 */
	public static ArrayList<Info> getLocaleInfos() {
		if (ourLocaleInfos == null) {
			ourLocaleInfos = createLocaleInfos();
		}
		return ourLocaleInfos;
	}

	/**
	 * Picks a preset for a locale string and uses the current RsLocale locale when given null. An
	 * exact id match wins at once. Otherwise the last preset whose language equals the locale's
	 * language is kept, and if none matches, the first preset (en) is returned.
	 */
	public static Info findInfoForLocale(String locale) {
		if (locale == null) {
			locale = RsLocale.getLocale();
		}
		// Normalizes to the table's id form; for example, "pt-BR" becomes "pt_br", which matches
		// that preset exactly.
		String resultId = locale.replace("-", "_").toLowerCase();
		String lang = RsLocale.getLocaleLang(locale);
		Info selected = null;
		ArrayList<Info> infos = getLocaleInfos();
		int n = infos.size();
		for (int i = 0; i < n; i++) {
			Info info = infos.get(i);
			if (RsUtil.equal(info.id, resultId)) {
				selected = info;
				break;
			}
			String infoLang = info.lang;
			if (info.lang == null) {
				infoLang = info.id;
			}
			
			// A language match does not break the loop, so later matches overwrite earlier ones.
			// With language "en" the candidates are en, en_us, en_australia and en_canada, and
			// en_canada is returned unless an exact id match stops the loop first.
			if (!RsUtil.equal(infoLang, lang)) continue;
			
			selected = info;
		}
		if (selected != null) return selected;
		return infos.get(0);
	}

	/**
	 * Entry order matters because findInfoForLocale falls back to the first entry and prefers the
	 * last language match, so reordering entries changes which preset is chosen.
	 */
	private static ArrayList<Info> createLocaleInfos() {
		ArrayList<Info> result = new ArrayList();
		Info info = new Info();
		info.id = "en";
		info.lang = "en";
		info.locationNames[0] = "Oxford";
		result.add(info);
		info = new Info();
		info.id = "ru";
		info.locationNames[0] = "Рязань";
		info.locationNames[2] = "Нью-Йорк";
		info.locationNames[3] = "Бали";
		info.locationNames[4] = "Токио";
		info.locationNames[5] = "Прага";
		info.locationNames[6] = "Иннсбрук";
		info.unitSystemId = "russia";
		result.add(info);
		info = new Info();
		info.id = "ja";
		info.locationNames[0] = "京";
		info.locationNames[3] = "バリ";
		info.locationNames[4] = "東京都";
		info.locationNames[5] = "プラハ";
		result.add(info);
		info = new Info();
		info.id = "en_us";
		info.lang = "en";
		info.locationNames[0] = "Harward";
		info.locationNames[3] = "Hawaii";
		info.unitSystemId = "us";
		result.add(info);
		info = new Info();
		info.id = "en_australia";
		info.lang = "en";
		info.locationNames[0] = "Sydney";
		info.locationNames[3] = "Perth";
		info.southerHemisphere = true;
		result.add(info);
		info = new Info();
		info.id = "en_canada";
		info.lang = "en";
		info.locationNames[0] = "Osoyoos";
		result.add(info);
		info = new Info();
		info.id = "fr_canada";
		info.lang = "fr";
		info.locationNames[0] = "Quebec";
		result.add(info);
		info = new Info();
		info.id = "de";
		info.locationNames[0] = "München";
		info.locationNames[3] = "Palma de Mallorca";
		info.locationNames[5] = "Prag";
		result.add(info);
		info = new Info();
		info.id = "fr";
		info.locationNames[0] = "Bordeaux";
		result.add(info);
		info = new Info();
		info.id = "it";
		info.locationNames[0] = "Bolzano";
		info.locationNames[5] = "Praga";
		result.add(info);
		info = new Info();
		info.id = "da";
		info.locationNames[0] = "København";
		info.locationNames[5] = "Prag";
		result.add(info);
		info = new Info();
		info.id = "fi";
		info.locationNames[0] = "Lappeenranta";
		info.locationNames[5] = "Praha";
		result.add(info);
		info = new Info();
		info.id = "no";
		info.locationNames[0] = "Tromsø";
		info.locationNames[5] = "Praha";
		result.add(info);
		info = new Info();
		info.id = "sv";
		info.locationNames[0] = "Vettershaga";
		info.locationNames[5] = "Prag";
		result.add(info);
		info = new Info();
		info.id = "pt";
		info.locationNames[0] = "Tóquio";
		info.locationNames[5] = "Praga";
		result.add(info);
		info = new Info();
		info.id = "pt_br";
		info.lang = "pt";
		info.locationNames[0] = "Gramado";
		info.locationNames[3] = "Bonito";
		info.locationNames[5] = "Praga";
		result.add(info);
		info = new Info();
		info.id = "nl";
		info.locationNames[0] = "De Bilt";
		info.locationNames[4] = "Tokio";
		info.locationNames[5] = "Praag";
		result.add(info);
		info = new Info();
		info.id = "es";
		info.locationNames[0] = "Huesca. Pirineo Aragonés";
		info.locationNames[5] = "Praag";
		result.add(info);
		info = new Info();
		info.id = "tr";
		info.locationNames[0] = "İstanbul";
		info.locationNames[3] = "Antalya";
		info.locationNames[5] = "Prag";
		result.add(info);
		info = new Info();
		info.id = "chs";
		info.locationNames[0] = "北京";
		info.locationNames[3] = "上海";
		info.locationNames[5] = "布拉格";
		result.add(info);
		info = new Info();
		info.id = "ko";
		info.locationNames[0] = "서울";
		info.locationNames[5] = "프라하";
		result.add(info);
		info = new Info();
		info.id = "el";
		info.locationNames[0] = "Αθήνα";
		info.locationNames[3] = "Κρήτης";
		info.locationNames[5] = "Πράγα";
		result.add(info);
		info = new Info();
		info.id = "cs";
		info.locationNames[0] = "Karlovy Vary";
		info.locationNames[5] = "Praha";
		result.add(info);
		info = new Info();
		info.id = "sk";
		info.locationNames[0] = "Bratislava";
		info.locationNames[3] = "Bali";
		info.locationNames[5] = "Praha";
		result.add(info);
		info = new Info();
		info.id = "pl";
		info.locationNames[0] = "Warszawa";
		info.locationNames[3] = "Bali";
		info.locationNames[5] = "Kraków";
		result.add(info);
		info = new Info();
		info.id = "bg";
		info.locationNames[0] = "София";
		info.locationNames[3] = "Варна";
		info.locationNames[5] = "Прага";
		result.add(info);
		info = new Info();
		info.id = "hu";
		info.locationNames[0] = "Budapest";
		info.locationNames[3] = "Bali";
		info.locationNames[5] = "Prága";
		result.add(info);
		info = new Info();
		info.id = "uk";
		info.locationNames[0] = "Николаев";
		info.locationNames[3] = "Одеса";
		info.locationNames[4] = "Токіо";
		info.locationNames[5] = "Прага";
		info.locationNames[6] = "Иннсбрук";
		result.add(info);
		// The Arabic preset is added only when RsLocale.arabic is set at build time.
		if (RsLocale.arabic) {
			info = new Info();
			info.id = "ar";
			info.locationNames[0] = "أكسفورد";
			info.locationNames[3] = "شرم الشيخ";
			info.locationNames[4] = "طوكيو";
			info.locationNames[5] = "براغ";
			info.locationNames[6] = "انسبروك";
			result.add(info);
		}
		return result;
	}

	/**
	 * Applies a preset globally. The language file lang/<lang>.js is loaded synchronously before
	 * setLocale switches to that language, and TimeLocale.resetLocales runs only after the switch.
	 */
	public static void selectLocale(Info info) {
		String lang = info.lang;
		if (lang == null) {
			lang = info.id;
		}
		RsLocale.syncLoadLocale("lang/" + lang + ".js", lang);
		RsLocale.setLocale(lang);
		TimeLocale.resetLocales();
		String unitSystemId = info.unitSystemId;
		if (unitSystemId == null) {
			unitSystemId = "metric";
		}
		UnitManager.geti().selectUnitSystem(unitSystemId);
		// Every preset gets the H:mm:ss pattern except en_us, which gets h:mm:ss; the result
		// replaces the system-wide time format.
		TimeFormat timeFormat = TimeFormat.parse("H:mm:ss");
		if (RsUtil.equal(info.id, "en_us")) {
			timeFormat = TimeFormat.parse("h:mm:ss");
		}
		RsSystemContext.geti().setTimeFormat(timeFormat);
	}
}
