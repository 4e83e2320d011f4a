// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.inventory;

/** The player's own inventory menu, open whenever no other menu is. */
public class InventoryMenu extends AbstractContainerMenu
{
}
