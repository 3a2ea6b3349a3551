/*
 * Reports whether the default locale's language is Chinese, for any region.
 */
package com.jalrafen.sdk.utils.tools;

import java.util.Locale;

public class LanguageUtils {

    public static boolean isZH() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
