/*
 * Lists event origins, each paired with its string form in value.
 */
package com.yandex.metrica.origin;

public enum Origin {
    UNKNOWN(""),
    APP("app"),
    DEVELOPER("developer");

    public final String value;

    Origin(String value) {
        this.value = value;
    }
}
