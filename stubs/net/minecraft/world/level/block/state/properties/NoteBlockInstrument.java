// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable
{
    /**
     * Each constant carries only its name here; Minecraft's constants also hold a sound and an
     * instrument type.
     */
    HARP("harp"),
    BASEDRUM("basedrum"),
    SNARE("snare"),
    HAT("hat"),
    BASS("bass"),
    FLUTE("flute"),
    BELL("bell"),
    GUITAR("guitar"),
    CHIME("chime"),
    XYLOPHONE("xylophone"),
    IRON_XYLOPHONE("iron_xylophone"),
    COW_BELL("cow_bell"),
    DIDGERIDOO("didgeridoo"),
    BIT("bit"),
    BANJO("banjo"),
    PLING("pling"),
    ZOMBIE("zombie"),
    SKELETON("skeleton"),
    CREEPER("creeper"),
    DRAGON("dragon"),
    WITHER_SKELETON("wither_skeleton"),
    PIGLIN("piglin"),
    CUSTOM_HEAD("custom_head");

    private final String name;

    NoteBlockInstrument(String name)
    {
        this.name = name;
    }

    @Override
    public String getSerializedName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
