/*
 * Enumerates two ad themes, light and dark, each holding a fixed lowercase string value.
 */
package com.yandex.mobile.ads.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdTheme {
    LIGHT("light"),
    DARK("dark");
    
    /**
     * Built once at class initialization from values().
     */
    private static final EnumEntries<AdTheme> lookup = EnumEntriesKt.enumEntries(values());
    private final String value;

    AdTheme(String str) {
        this.value = str;
    }
}
