/*
 * Fills container inventories from generation markers: stacks that the handler recognises as
 * markers are replaced by items that the handler generates. finish first checks the saved block
 * data for markers and for write permission. It then runs process on the live container and marks
 * the block changed and updated when any marker was handled. process builds marker tags with
 * markerTag and counts every other non-empty slot as occupied. It then clears each marker's slot
 * and places generated items only in free slots that lie in range. normalizeMarker reshapes saved
 * item data so that the marker check finds custom data under "tag".
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;

final class LegacyModernContainerLoot {
    private LegacyModernContainerLoot() {}

    static boolean hasSavedMarkers(CompoundTag saved, LegacyInventoryGenerationHandler handler) {
        // Saved stacks keep custom data under components, so each one is normalized before the
        // marker check.
        ListTag items = saved.getListOrEmpty("Items");
        for (int i = 0; i < items.size(); i++) {
            if (handler.isGenerationMarker(normalizeMarker(items.getCompoundOrEmpty(i)))) return true;
        }
        return false;
    }

    static void finish(CompoundTag saved, LegacyPlacementTarget target, BlockPos position, LegacyInventoryGenerationHandler handler, LegacyConversionReport report) {
        // The live container is not touched unless the saved data holds a marker and the target
        // allows writing here.
        if (!hasSavedMarkers(saved, handler) || !target.allowsWrite(position)) return;
        BlockEntity blockEntity = target.getBlockEntity(position);
        // A block entity that is not a container, including null, is ignored.
        if (!(blockEntity instanceof Container container)) return;
        boolean changed = process(container, handler, (marker, occupied) ->
                handler.generate(marker, container.getContainerSize(), occupied, target.level(), target.worldPosition(position), target.random(), report)
        );
        if (changed) {
            blockEntity.setChanged();
            target.markBlockUpdated(position);
        }
    }

    @FunctionalInterface
    interface Generator {
        /**
         * Receives one marker and a snapshot of the occupied slots, and returns items paired with
         * the slots they should fill.
         */
        List<LegacyInventoryGenerationHandler.GeneratedItem> generate(CompoundTag marker, Set<Integer> occupiedSlots);
    }

    static boolean process(Container container, LegacyInventoryGenerationHandler handler, Generator generator) {
        List<CompoundTag> markers = new ArrayList<>();
        Set<Integer> occupied = new HashSet<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag marker = markerTag(stack, slot);
            if (handler.isGenerationMarker(marker)) {
                markers.add(marker);
            } else {
                occupied.add(slot);
            }
        }
        if (markers.isEmpty()) return false;
        // Marker slots are reserved first, so an earlier marker's output cannot land in a slot
        // that a later marker will clear.
        for (CompoundTag marker : markers) occupied.add(Byte.toUnsignedInt(marker.getByteOr("Slot", (byte) 0)));
        for (CompoundTag marker : markers) {
            // The slot is read back as unsigned, so slots 128 to 255 survive the byte round trip;
            // slot 200, stored as -56, reads back as 200.
            int markerSlot = Byte.toUnsignedInt(marker.getByteOr("Slot", (byte) 0));
            container.setItem(markerSlot, ItemStack.EMPTY);
            // The marker's own slot is freed so that its generator may fill it.
            occupied.remove(markerSlot);
            for (LegacyInventoryGenerationHandler.GeneratedItem generated : generator.generate(marker, Set.copyOf(occupied))) {
                int slot = generated.slot();
                // Results that are out of range, in a taken slot or empty are dropped, so the
                // first item to claim a slot keeps it.
                if (slot < 0 || slot >= container.getContainerSize() || occupied.contains(slot) || generated.stack().isEmpty()) continue;
                container.setItem(slot, generated.stack());
                occupied.add(slot);
            }
        }
        // Returns true once any marker has been found, even if no item was placed.
        return true;
    }

    static CompoundTag markerTag(ItemStack stack, int slot) {
        CompoundTag marker = new CompoundTag();
        marker.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        // The slot is stored as a byte, so slot numbers above 255 wrap around.
        marker.putByte("Slot", (byte) slot);
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        if (!data.isEmpty()) marker.put("tag", data.copyTag());
        return marker;
    }

    static CompoundTag normalizeMarker(CompoundTag saved) {
        CompoundTag marker = saved.copy();
        CompoundTag components = saved.getCompoundOrEmpty("components");
        // Custom data is merged over any existing "tag" contents, and values from the component
        // win on a key clash.
        if (LegacyNbtCompat.contains(components, "minecraft:custom_data", Tag.TAG_COMPOUND)) {
            CompoundTag data = marker.getCompoundOrEmpty("tag").copy();
            data.merge(components.getCompoundOrEmpty("minecraft:custom_data"));
            marker.put("tag", data);
        }
        return marker;
    }
}
