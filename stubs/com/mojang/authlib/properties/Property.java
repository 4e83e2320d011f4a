// Stand-in for the host (Mojang authlib), not served by any registry here: only the members this mod calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature)
{
    public Property(String name, String value)
    {
        this(name, value, null);
    }

    public boolean hasSignature()
    {
        return signature != null;
    }
}
