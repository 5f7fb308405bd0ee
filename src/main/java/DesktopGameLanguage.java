/*
 * Keeps a desktop game launcher's language in its preferences and gives the short form of it
 * that the header button shows.
 */
import java.util.Locale;
import java.util.prefs.Preferences;

/** Stores and shows the launcher's language. */
final class DesktopGameLanguage {
    private DesktopGameLanguage() {}

    /** A stored code that names no language, as an older or damaged value would, gives the default. */
    static LauncherLanguage read(Preferences settings, String defaultCode) {
        String code = settings.get("language", defaultCode);
        for (LauncherLanguage language : LauncherLanguage.values())
            if (language.name().equalsIgnoreCase(code)) return language;
        return LauncherLanguage.valueOf(defaultCode.toUpperCase(Locale.ROOT));
    }

    static void save(Preferences settings, LauncherLanguage language) {
        settings.put("language", language.name().toLowerCase(Locale.ROOT));
    }

    /** Two letters, which fit the 41-pixel header button. */
    static String code(LauncherLanguage language) { return language.name(); }

    /** For a text with no row in the table: Ukrainian stays Ukrainian, every other language reads English. */
    static String text(LauncherLanguage language, String ukrainian, String english) {
        return language.text(ukrainian, english);
    }
}
