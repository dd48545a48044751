/*
 * Enumerates three transport display styles and exposes them as Kotlin EnumEntries.
 */
package app.elvarix.tingdao.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TransportStyle {
    Mini,
    Bar,
    Full;

    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private TransportStyle() {
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
