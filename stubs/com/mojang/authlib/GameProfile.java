// Stand-in for the host (Mojang authlib), not served by any registry here: only the members this mod calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;

/** A player profile: id, name and signed properties such as textures. */
public class GameProfile
{
    private final UUID id;
    private final String name;
    private final PropertyMap properties;

    public GameProfile(UUID id, String name)
    {
        this(id, name, new PropertyMap());
    }

    public GameProfile(UUID id, String name, PropertyMap properties)
    {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public PropertyMap getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return "GameProfile{id=" + id + ", name=" + name + ", properties=" + properties + "}";
    }
}
