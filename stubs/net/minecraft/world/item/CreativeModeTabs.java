// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs
{
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = register("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients");

    private CreativeModeTabs()
    {
    }

    private static ResourceKey<CreativeModeTab> register(String name)
    {
        Identifier id = Identifier.withDefaultNamespace(name);
        // The translation key here is itemGroup. plus the registry path, as
        // itemGroup.building_blocks; the game's keys differ for most tabs, such as
        // itemGroup.buildingBlocks.
        BuiltInRegistries.CREATIVE_MODE_TAB.register(id, new CreativeModeTab(Component.translatable("itemGroup." + name)));
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
    }
}
