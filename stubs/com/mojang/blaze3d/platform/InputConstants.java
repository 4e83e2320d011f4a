// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class InputConstants
{
    /** The key code of an unbound mapping. */
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants()
    {
    }

    public enum Type
    {
        KEYSYM
    }

    public static final class Key
    {
        private final Type type;
        private final int value;

        public Key(Type type, int value)
        {
            this.type = type;
            this.value = value;
        }

        public Type getType()
        {
            return type;
        }

        public int getValue()
        {
            return value;
        }
    }
}
