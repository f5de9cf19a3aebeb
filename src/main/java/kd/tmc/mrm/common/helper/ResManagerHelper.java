/*
 * Fills the placeholders of a multilingual message template.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.LocaleString;

public class ResManagerHelper {

    private ResManagerHelper() {
    }

    /**
     * A new LocaleString holding String.format of the template text with the arguments (%s,
     * %1$s...). With no arguments the text is kept unchanged, placeholders included.
     */
    public static LocaleString getLocalString(LocaleString template, Object... args) {
        String text = template.getLocaleValue();
        return new LocaleString(args.length == 0 ? text : String.format(text, args));
    }
}
