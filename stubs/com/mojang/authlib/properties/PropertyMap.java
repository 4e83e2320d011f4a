// Stand-in for the host (Mojang authlib), not served by any registry here: only the members this mod calls.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/** Properties by name; one name may hold several. */
public class PropertyMap extends ForwardingMultimap<String, Property>
{
    private final Multimap<String, Property> properties;

    public PropertyMap()
    {
        this(LinkedHashMultimap.create());
    }

    public PropertyMap(Multimap<String, Property> properties)
    {
        this.properties = properties;
    }

    @Override
    protected Multimap<String, Property> delegate()
    {
        return properties;
    }
}
