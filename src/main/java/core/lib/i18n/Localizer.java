package core.lib.i18n;

import ui.event.Signal;

/**
 * Translation by English key. The app holds no translations yet, so a key gives itself back;
 * "{0}", "{1}"... are replaced by the arguments.
 */
public final class Localizer {
    /**
     * Dispatched when the locale changes.
     */
    public static final Signal onChange = new Signal();

    private Localizer() {
    }

    public static String localize(String key, Object... args) {
        String text = key;
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static String getAcceptLabel() {
        return localize("Accept");
    }
}
