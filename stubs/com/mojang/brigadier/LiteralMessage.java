// Stand-in for the host's Brigadier command library (not served by any registry here): only the members this mod calls.
package com.mojang.brigadier;

/** A message that is a plain string. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
