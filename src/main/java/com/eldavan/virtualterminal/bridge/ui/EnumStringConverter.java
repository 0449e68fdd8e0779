package com.eldavan.virtualterminal.bridge.ui;

import javafx.util.StringConverter;

/**
 * Shows an enum constant by its name and reads it back from that name.
 */
public class EnumStringConverter<T extends Enum<T>> extends StringConverter<T> {
    private final Class<T> type;

    public EnumStringConverter(Class<T> type) {
        this.type = type;
    }

    @Override
    public String toString(T value) {
        return value == null ? "" : value.name();
    }

    @Override
    public T fromString(String text) {
        return text == null || text.isEmpty() ? null : Enum.valueOf(type, text);
    }
}
