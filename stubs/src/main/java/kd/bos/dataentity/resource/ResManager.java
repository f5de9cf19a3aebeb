/* Stand-in for the host platform's ResManager: returns the given default (Chinese) text; no translations. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    private ResManager() {
    }

    /** The text, formatted with String.format only when args are given (placeholders stay otherwise). */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text, unformatted. */
    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
