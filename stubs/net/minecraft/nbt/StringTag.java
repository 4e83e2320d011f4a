// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public StringTag {
        if (value == null) throw new NullPointerException("Null string not allowed");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Always wraps the text in double quotes, whereas the host picks single quotes when the
        // first quote inside the text is a double one.
        return quote(value);
    }

    static String quote(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"', '\\' -> builder.append('\\').append(c);
                case '\n' -> builder.append("\\n");
                case '\t' -> builder.append("\\t");
                case '\r' -> builder.append("\\r");
                default -> builder.append(c);
            }
        }
        return builder.append('"').toString();
    }
}
