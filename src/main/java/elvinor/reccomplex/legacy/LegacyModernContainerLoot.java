package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class LegacyModernContainerLoot {
    private LegacyModernContainerLoot() {}

    /**
     * Saved entries are normalized first so that both tag layouts are recognised as markers.
     */
    static boolean hasSavedMarkers(CompoundTag saved, LegacyInventoryGenerationHandler handler) {
        ListTag items = saved.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            if (handler.isGenerationMarker(normalizeMarker(items.m_128728_(i)))) return true;
        }
        return false;
    }

    /**
     * Runs only when the saved data held markers, the target allows writes here, and the block
     * entity is a Container.
     */
    static void finish(CompoundTag saved, LegacyPlacementTarget target, BlockPos position, LegacyInventoryGenerationHandler handler, LegacyConversionReport report) {
        if (!hasSavedMarkers(saved, handler) || !target.allowsWrite(position)) return;
        BlockEntity blockEntity = target.getBlockEntity(position);
        if (!(blockEntity instanceof Container container)) return;
        boolean changed = process(container, handler, (marker, occupied) ->
                handler.generate(marker, container.m_6643_(), occupied, target.level(), target.worldPosition(position), target.random(), report)
        );
        if (changed) {
            blockEntity.m_6596_();
            target.markBlockUpdated(position);
        }
    }

    @FunctionalInterface
    interface Generator {
        List<LegacyInventoryGenerationHandler.GeneratedItem> generate(CompoundTag marker, Set<Integer> occupiedSlots);
    }

    /**
     * Returns true when at least one marker was found and replaced. Non-marker stacks keep their
     * slots, and no generated item ever overwrites them.
     */
    static boolean process(Container container, LegacyInventoryGenerationHandler handler, Generator generator) {
        List<CompoundTag> markers = new ArrayList<>();
        Set<Integer> occupied = new HashSet<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) continue;
            CompoundTag marker = markerTag(stack, slot);
            if (handler.isGenerationMarker(marker)) {
                markers.add(marker);
            } else {
                occupied.add(slot);
            }
        }
        if (markers.isEmpty()) return false;
        // Every marker slot is reserved up front, so items from one marker cannot land on a later
        // marker's slot before that marker is read.
        for (CompoundTag marker : markers) occupied.add(Byte.toUnsignedInt(marker.m_128445_("Slot")));
        for (CompoundTag marker : markers) {
            int markerSlot = Byte.toUnsignedInt(marker.m_128445_("Slot"));
            container.m_6836_(markerSlot, ItemStack.f_41583_);
            // A marker's own slot is freed only now, so its generator may fill it.
            occupied.remove(markerSlot);
            for (LegacyInventoryGenerationHandler.GeneratedItem generated : generator.generate(marker, Set.copyOf(occupied))) {
                int slot = generated.slot();
                // Items are dropped when their slot is out of range, already taken, or their stack
                // is empty. The first writer of a slot wins.
                if (slot < 0 || slot >= container.m_6643_() || occupied.contains(slot) || generated.stack().m_41619_()) continue;
                container.m_6836_(slot, generated.stack());
                occupied.add(slot);
            }
        }
        return true;
    }

    static CompoundTag markerTag(ItemStack stack, int slot) {
        CompoundTag marker = new CompoundTag();
        marker.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        // The slot is stored as a byte and read back unsigned, so slot 200 survives as (byte)-56.
        // Slots above 255 wrap around.
        marker.m_128344_("Slot", (byte) slot);
        if (stack.m_41782_()) marker.m_128365_("tag", stack.m_41783_().m_6426_());
        return marker;
    }

    /**
     * Folds components' custom_data into a copy of "tag" so the handler finds it under "tag". The
     * input tag is left unchanged.
     */
    static CompoundTag normalizeMarker(CompoundTag saved) {
        CompoundTag marker = saved.m_6426_();
        CompoundTag components = saved.m_128469_("components");
        if (components.m_128425_("minecraft:custom_data", 10)) {
            CompoundTag data = marker.m_128469_("tag").m_6426_();
            data.m_128391_(components.m_128469_("minecraft:custom_data"));
            marker.m_128365_("tag", data);
        }
        return marker;
    }
}
