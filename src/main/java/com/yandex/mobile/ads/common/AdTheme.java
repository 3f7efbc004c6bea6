package com.yandex.mobile.ads.common;

import w3.a_2;
import w3.b_2;

public enum AdTheme {
    LIGHT("light"),
    DARK("dark");
    
    /**
     * Built once, from every constant, when the enum class initializes.
     */
    private static final a_2 lookup = b_2.a(values());
    private final String value;

    AdTheme(String str) {
        this.value = str;
    }
}
