// Stand-in for the host's Brigadier command library (not served by any registry here): only the members this mod calls.
package com.mojang.brigadier;

/** Text of an error or tooltip. */
public interface Message {
    String getString();
}
