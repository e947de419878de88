/*
 * Translates comma-separated English sky descriptions into the current locale, one token at a
 * time, and caches each translated text. The cache is cleared whenever Localizer signals a locale
 * change. Each token is split into an optional intensity word, an optional qualifier, a core
 * phenomenon, an optional trailing postfix and an optional trailing "In Vicinity" descriptor. Each
 * part is looked up through Localizer.localize by its English key, and the parts are joined back
 * in that order. The lookup maps are static and built on first use.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.core.Logger;
import core.lib.i18n.Localizer;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;

public class SkyDescriptionLocale {
	/**
	 * We store english phrase keys. For lookuping local (including english) phrase use Localizer.localize(key)
	 */
	private static Map<String, String> ourPrefix0;
	private static Map<String, String> ourPrefix;
	private static Map<String, String> ourPostfix;
	private static Map<String, String> ourPhenom;
	private static HashMap<String, String> ourTextToLocalMap = new HashMap();
	private static SignalListener onLocaleChange;
	/**
	 * ourLastDescriptor is the text matched at the end of a token, and ourLastDescriptorKey is the
	 * key passed to Localizer. Both start as the same English phrase.
	 */
	public static String ourLastDescriptorKey = "In Vicinity";
	public static String ourLastDescriptor = ourLastDescriptorKey;

	public static String get(String text) {
		// The listener is registered once, on the first call. Without it, texts translated under
		// the old locale would keep being returned from the cache.
		if (onLocaleChange == null) {
			onLocaleChange = (SignalListener<Event>) event -> ourTextToLocalMap.clear();
			Localizer.onChange.add(onLocaleChange);
		}
		String result = ourTextToLocalMap.get(text);
		// A null text yields null from getImpl, so it is stored as null and recomputed on every
		// call.
		if (result == null) {
			result = getImpl(text);
			ourTextToLocalMap.put(text, result);
		}
		return result;
	}
	
	private static String getImpl(String source) {
		if (source == null) return source;
		// For example, "Light Rain, Mist In Vicinity" splits into "Light Rain" and " Mist In
		// Vicinity". getLocalToken trims each token, and the results are joined with ", ".
		String[] split = source.split(",");
		String result = "";
		
		for (int i = 0; i < split.length; i++) {
			String token = split[i];
			token = getLocalToken(token);
			if(!("".equals(result))) result += ", ";
			result += token;
		}
		
		return result;
	}

	private static String getLocalToken(String token) {
		String phenom = null;
		String postfix = null;
		String prefix0 = null;
		String prefix = null;
		
		phenom = token.trim();
		
		Map<String, String> prefix0Map = getPrefix0Map();
		Iterator<String> iter = prefix0Map.keySet().iterator();
		for (;iter.hasNext();) {  
			String k = iter.next();
			// indexOf(k) == 0 means the token starts with k. HashMap iteration order is
			// unspecified, so the first matching key wins and at most one intensity word is
			// removed. If the localization is null, the English key is kept.
			if (phenom.indexOf(k) == 0) {
				prefix0 = Localizer.localize(prefix0Map.get(k));
				if (prefix0 == null) prefix0 = k;
				phenom = phenom.substring(k.length()).trim();
				break;
			}
		}
		
		Map<String, String> prefixMap = getPrefixMap();
		iter = prefixMap.keySet().iterator();
		for (;iter.hasNext();) {  
			String k = iter.next();
			// Only one qualifier is stripped, and it is stripped after the intensity word. So in
			// "Heavy Blowing Snow", "Heavy" is taken first, then "Blowing", which leaves "Snow".
			if (phenom.indexOf(k) == 0) {
				prefix = Localizer.localize(prefixMap.get(k));
				if (prefix == null) prefix = k;
				phenom = phenom.substring(k.length()).trim();
				break;
			}
		}
		
		String localDescriptor = null;
		int descriptorIndex = phenom.lastIndexOf(ourLastDescriptor);
		// The descriptor must end the phenomenon. For "Fog In Vicinity" (length 15), lastIndexOf
		// gives 4, and 15 - 11 = 4, so the phenomenon becomes "Fog". The -1 check stops a phrase
		// shorter than 11 characters, whose length minus 11 is negative, from matching a failed
		// search.
		if (descriptorIndex == phenom.length() - ourLastDescriptor.length() && descriptorIndex != -1) {
			localDescriptor = Localizer.localize(ourLastDescriptorKey);
			phenom = phenom.substring(0, descriptorIndex).trim();
		}
		
		// "Snow Showers" is excluded so that it stays whole and maps to its own phenom key instead
		// of becoming "Snow" plus a "Shower" postfix.
		if(!"Snow Showers".equals(phenom)) {
			Map<String, String> postfixMap = getPostfixMap();
			iter = postfixMap.keySet().iterator();
			for (;iter.hasNext();) {  
				String k = iter.next();
				int i = phenom.lastIndexOf(k);
				// The i != 0 check keeps a bare "Showers" or "Drizzle" as the phenomenon itself.
				// For "Rain Showers", i = 5 = 12 - 7, so the phenomenon is "Rain". Unlike the
				// prefixes, a postfix with a null localization is dropped instead of falling back
				// to English.
				if (i == phenom.length() - k.length() && i != -1 && i != 0) {
					postfix = Localizer.localize(postfixMap.get(k));
					phenom = phenom.substring(0, i).trim();
					break;
				}
			}
		}
		
		String phenomKey = null;
		phenomKey = getPhenomMap().get(phenom);
		// An unknown phenomenon stays in English and is logged. A known one whose localization is
		// null also stays in English.
		if (phenomKey != null) {
			String localPhenom = Localizer.localize(phenomKey);
			if (localPhenom != null) {
				phenom = localPhenom;
			}
		} else {
			Logger.warn("LocalSkyDescription. Unexpected phenom: \"\", token: \"" + phenom + "\"" + ", key=" + phenomKey);
		}
		
		// The order is intensity, qualifier, phenomenon, postfix, descriptor. For "Light Freezing
		// Drizzle", "Drizzle" sits at index 0 after stripping, so it stays the phenomenon, and the
		// result is the localized "Light Freezing Drizzle".
		String text = "";
		if (prefix0 != null) text += prefix0 + " ";
		if (prefix != null) text += prefix + " ";
		text += phenom;
		if (postfix != null) text += " " + postfix;
		if (localDescriptor != null) text += " " + localDescriptor;
		
		return text;
	}

	public static Map<String, String> getPhenomMap() {
		if (ourPhenom == null) {
			// Several English spellings share one key, for example "Overcast" → "Cloudy" and
			// "Thunderstorm Rain" → "Rain And Thunder". Keys must match the token text after
			// stripping, and case matters.
			ourPhenom = new HashMap();
			ourPhenom.put("Clear", "Clear");
			ourPhenom.put("Fair", "Fair");
			ourPhenom.put("Cloudy", "Cloudy");
			ourPhenom.put("Overcast", "Cloudy");
			ourPhenom.put("Rain", "Rain");
			ourPhenom.put("Sleet", "Sleet");
			ourPhenom.put("Snow", "Snow");
			ourPhenom.put("Showers", "Shower");
			ourPhenom.put("Hail", "Hail");
			ourPhenom.put("Thunderstorm", "Thunderstorm");
			ourPhenom.put("Fog", "Fog");
			ourPhenom.put("Mist", "Mist");
			ourPhenom.put("Smoke", "Smoke");
			ourPhenom.put("Sand", "Sand");
			ourPhenom.put("Haze", "Haze");
			ourPhenom.put("Spray", "Spray");
			ourPhenom.put("Drizzle", "Drizzle");
			ourPhenom.put("Snow And Thunder", "Snow And Thunder");
			ourPhenom.put("Thunderstorm Rain", "Rain And Thunder");
			ourPhenom.put("Thunderstorms and Rain", "Rain And Thunder");
			ourPhenom.put("Sleet Showers", "Sleet Showers");
			ourPhenom.put("Snow Showers", "Snow Showers");
			ourPhenom.put("Partly Cloudy", "Partly Cloudy");
			ourPhenom.put("Mostly Cloudy", "Mostly Cloudy");
			ourPhenom.put("Showers With Thunder", "Shower With Thunder");
			ourPhenom.put("Rain And Thunder", "Rain And Thunder");
			ourPhenom.put("Snow Grains", "Snow Grains");
			ourPhenom.put("Ice Crystals", "Ice Crystals");
			ourPhenom.put("Ice Pellets", "Ice Pellets");
			ourPhenom.put("Small Hail", "Small Hail");
			ourPhenom.put("Unknown Precipitation", "Unknown Precipitation");
			ourPhenom.put("Volkanic Ash", "Volkanic Ash");
			ourPhenom.put("Widespread Dust Haze", "Widespread Dust Haze");
			ourPhenom.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
			ourPhenom.put("Scattered Clouds", "Scattered Clouds");
		}
		
		return ourPhenom;
	}

	public static Map<String, String> getPostfixMap() {
		if (ourPostfix == null) {
			ourPostfix = new HashMap();
			ourPostfix.put("Showers", "Shower");
			ourPostfix.put("Drizzle", "Drizzle");
		}
		
		return ourPostfix;
	}

	public static Map<String, String> getPrefix0Map() {
		if (ourPrefix0 == null) {
			ourPrefix0 = new HashMap();
			ourPrefix0.put("Light", "Light");
			ourPrefix0.put("Heavy", "Heavy");
		}
		
		return ourPrefix0;
	}

	public static Map<String, String> getPrefixMap() {
		if (ourPrefix == null) {
			ourPrefix = new HashMap();
			ourPrefix.put("Shallow", "Shallow");
			ourPrefix.put("Partial", "Partial");
			ourPrefix.put("Patches", "Patches");
			ourPrefix.put("Freezing", "Freezing");
			ourPrefix.put("Blowing", "Blowing");
			ourPrefix.put("Low Drifting", "Low Drifting");
		}
		
		return ourPrefix;
	}

}
