// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A numeric property of living entities, with its default value. */
public class Attribute
{
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue)
    {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public String getDescriptionId()
    {
        return descriptionId;
    }

    public double getDefaultValue()
    {
        return defaultValue;
    }
}
