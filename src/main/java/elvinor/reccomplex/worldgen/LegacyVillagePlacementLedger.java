/*
 * Keeps a per-level saved record of structure placements made in villages, each with its village
 * key, origin, transform, footprint and budget cost. get or getIfPresent fetches the ledger from
 * the level's data storage. add stores a new placement under a string identity key and drops the
 * oldest placements once the cap is reached. entriesFor returns one village's placements in
 * insertion order. load and save convert between the map and an NBT list, skip malformed entries,
 * and restore the order counter from the stored orders.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySavedDataCompat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class LegacyVillagePlacementLedger extends SavedData
{
    private static final String DATA_NAME = "reccomplex_village_placements";
    private static final int DATA_VERSION = 1;
    /**
     * add is the only place this cap is enforced; once the ledger is this size, each new entry
     * first evicts the oldest entry by insertion order.
     */
    private static final int MAX_ENTRIES = 8192;
    /**
     * The save function goes through save(CompoundTag), which supplies RegistryAccess.EMPTY
     * because the two-argument save never reads its provider.
     */
    private static final SavedDataType<LegacyVillagePlacementLedger> TYPE = LegacySavedDataCompat.type(
            DATA_NAME,
            LegacyVillagePlacementLedger::new,
            LegacyVillagePlacementLedger::load,
            data -> data.save(new CompoundTag())
    );

    /**
     * Keyed by Entry.identityKey. LinkedHashMap keeps insertion order, which is the order add
     * evicts from and the order entriesFor and save follow.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Holds the next value add hands to withOrder. load sets it one past the largest stored order,
     * so orders keep rising across reloads.
     */
    private long nextOrder;

    /**
     * Returns the stored ledger, creating one when the level has none.
     */
    static LegacyVillagePlacementLedger get(ServerLevel level)
    {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null when no ledger has been stored or created for the level.
     */
    static LegacyVillagePlacementLedger getIfPresent(ServerLevel level)
    {
        return level.getDataStorage().get(TYPE);
    }

    static LegacyVillagePlacementLedger load(CompoundTag tag)
    {
        LegacyVillagePlacementLedger ledger = new LegacyVillagePlacementLedger();
        ListTag list = tag.getListOrEmpty("entries");
        // With no valid entries maxOrder stays -1, so nextOrder starts at 0; with stored orders 3
        // and 7 it becomes 8.
        long maxOrder = -1L;
        for (int i = 0; i < list.size(); i++)
        {
            // Malformed entries are dropped. Two entries with the same identity key keep the map
            // position of the first but the values of the last, because put replaces the value
            // without moving it.
            Entry.load(list.getCompoundOrEmpty(i)).ifPresent(entry -> ledger.entries.put(entry.identityKey(), entry));
        }
        for (Entry entry : ledger.entries.values())
        {
            maxOrder = Math.max(maxOrder, entry.order());
        }
        ledger.nextOrder = maxOrder + 1L;
        return ledger;
    }

    /**
     * Writes every entry in map order, so insertion order survives a reload.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider)
    {
        tag.putInt("version", DATA_VERSION);
        ListTag list = new ListTag();
        for (Entry entry : entries.values())
        {
            list.add(entry.save());
        }
        tag.put("entries", list);
        return tag;
    }

    CompoundTag save(CompoundTag tag)
    {
        return save(tag, RegistryAccess.EMPTY);
    }

    Optional<Entry> add(Entry entry)
    {
        // Entry's constructor has already trimmed both strings, so whitespace-only keys arrive
        // empty and are rejected here.
        if (entry == null || entry.entryKey().isBlank() || entry.structureId().isBlank())
        {
            return Optional.empty();
        }
        // A duplicate identity returns the stored entry with its original order and leaves
        // nextOrder and the dirty flag untouched.
        Entry existing = entries.get(entry.identityKey());
        if (existing != null)
        {
            return Optional.of(existing);
        }

        // The counter advances before eviction, so assigned orders keep rising even while old
        // entries are being removed.
        Entry stored = entry.withOrder(nextOrder++);
        // Evicts from the front of the insertion order until there is room. At 8192 entries one
        // entry is removed, and the put brings the size back to 8192.
        while (entries.size() >= MAX_ENTRIES && !entries.isEmpty())
        {
            entries.remove(entries.keySet().iterator().next());
        }
        entries.put(stored.identityKey(), stored);
        setDirty();
        return Optional.of(stored);
    }

    List<Entry> entriesFor(LegacyVanillaStructureSelector.VillageKey villageKey)
    {
        if (villageKey == null || entries.isEmpty())
        {
            return List.of();
        }
        // A linear scan using VillageKey.equals. The result is unmodifiable and in insertion
        // order.
        return entries.values().stream()
                .filter(entry -> villageKey.equals(entry.villageKey()))
                .toList();
    }

    int size()
    {
        return entries.size();
    }

    /**
     * identityKey leaves out budgetCost and order, so re-adding the same placement with a
     * different cost counts as a duplicate.
     */
    record Entry(
            LegacyVanillaStructureSelector.VillageKey villageKey,
            String entryKey,
            String structureId,
            BlockPos origin,
            LegacyPlacementTransform transform,
            LegacyVanillaStructureSelector.VillageFootprint footprint,
            double budgetCost,
            long order
    )
    {
        Entry
        {
            // Nulls become empty strings and surrounding whitespace is trimmed, so add and load
            // see blank keys as empty.
            entryKey = entryKey == null ? "" : entryKey.trim();
            structureId = structureId == null ? "" : structureId.trim();
            origin = origin == null ? BlockPos.ZERO : origin.immutable();
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            // The default footprint is the single column at the already-normalized origin, so a
            // null origin yields a footprint from 0,0 to 0,0.
            footprint = footprint == null
                    ? new LegacyVanillaStructureSelector.VillageFootprint(origin.getX(), origin.getZ(), origin.getX(), origin.getZ())
                    : footprint;
            // Negative costs and orders are raised to zero.
            budgetCost = Math.max(0.0D, budgetCost);
            order = Math.max(0L, order);
        }

        static Entry create(
                LegacyVanillaStructureSelector.VillageKey villageKey,
                String entryKey,
                String structureId,
                BlockPos origin,
                LegacyPlacementTransform transform,
                LegacyVanillaStructureSelector.VillageFootprint footprint,
                double budgetCost
        )
        {
            // Order 0 is a placeholder; add replaces it with the ledger's counter through
            // withOrder.
            return new Entry(villageKey, entryKey, structureId, origin, transform, footprint, budgetCost, 0L);
        }

        Entry withOrder(long order)
        {
            return new Entry(villageKey, entryKey, structureId, origin, transform, footprint, budgetCost, order);
        }

        String identityKey()
        {
            // Example: for entryKey house, structureId rc:hut, origin 10,64,-5, transform NONE and
            // footprint 8,-12 to 14,2, the key ends in |house|rc:hut|10,64,-5|NONE|8,-12,14,2. The
            // village part comes before it and is empty for a null village key.
            return villageKeyKey(villageKey) + "|"
                    + entryKey + "|"
                    + structureId + "|"
                    + origin.getX() + "," + origin.getY() + "," + origin.getZ() + "|"
                    + transform.name() + "|"
                    + footprint.minX() + "," + footprint.minZ() + "," + footprint.maxX() + "," + footprint.maxZ();
        }

        CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            // A null village key is written as an empty compound, which loadVillageKey rejects, so
            // such an entry is not restored by load.
            tag.put("village", saveVillageKey(villageKey));
            tag.putString("entryKey", entryKey);
            tag.putString("structureId", structureId);
            tag.put("origin", saveBlockPos(origin));
            tag.putString("transform", transform.name());
            tag.put("footprint", saveFootprint(footprint));
            tag.putDouble("budgetCost", budgetCost);
            tag.putLong("order", order);
            return tag;
        }

        static Optional<Entry> load(CompoundTag tag)
        {
            // The five structural fields must be present with the right tag type. transform,
            // budgetCost and order may be absent and fall back to NONE, 0 and 0.
            if (!LegacyNbtCompat.contains(tag, "village", Tag.TAG_COMPOUND)
                    || !LegacyNbtCompat.contains(tag, "entryKey", Tag.TAG_STRING)
                    || !LegacyNbtCompat.contains(tag, "structureId", Tag.TAG_STRING)
                    || !LegacyNbtCompat.contains(tag, "origin", Tag.TAG_COMPOUND)
                    || !LegacyNbtCompat.contains(tag, "footprint", Tag.TAG_COMPOUND))
            {
                return Optional.empty();
            }
            LegacyVanillaStructureSelector.VillageKey villageKey = loadVillageKey(tag.getCompoundOrEmpty("village")).orElse(null);
            LegacyVanillaStructureSelector.VillageFootprint footprint = loadFootprint(tag.getCompoundOrEmpty("footprint"))
                    .orElse(null);
            // Checks for blanks on the raw stored strings; the constructor trims them afterwards.
            if (villageKey == null || footprint == null || tag.getStringOr("entryKey", "").isBlank() || tag.getStringOr("structureId", "").isBlank())
            {
                return Optional.empty();
            }
            return Optional.of(new Entry(
                    villageKey,
                    tag.getStringOr("entryKey", ""),
                    tag.getStringOr("structureId", ""),
                    loadBlockPos(tag.getCompoundOrEmpty("origin")),
                    loadTransform(tag.getStringOr("transform", "")),
                    footprint,
                    tag.getDoubleOr("budgetCost", 0.0D),
                    tag.getLongOr("order", 0L)
            ));
        }
    }

    /**
     * Joins the dimension and both corners so that equal village boxes give equal key prefixes;
     * null gives an empty prefix.
     */
    private static String villageKeyKey(LegacyVanillaStructureSelector.VillageKey key)
    {
        if (key == null)
        {
            return "";
        }
        return key.dimension() + "|"
                + key.minX() + "," + key.minY() + "," + key.minZ() + ","
                + key.maxX() + "," + key.maxY() + "," + key.maxZ();
    }

    private static CompoundTag saveVillageKey(LegacyVanillaStructureSelector.VillageKey key)
    {
        CompoundTag tag = new CompoundTag();
        if (key == null)
        {
            return tag;
        }
        tag.putString("dimension", key.dimension());
        tag.putInt("minX", key.minX());
        tag.putInt("minY", key.minY());
        tag.putInt("minZ", key.minZ());
        tag.putInt("maxX", key.maxX());
        tag.putInt("maxY", key.maxY());
        tag.putInt("maxZ", key.maxZ());
        return tag;
    }

    private static Optional<LegacyVanillaStructureSelector.VillageKey> loadVillageKey(CompoundTag tag)
    {
        // Any numeric tag type is accepted. One missing field makes the whole key unreadable, and
        // Entry.load then drops the entry.
        if (!LegacyNbtCompat.contains(tag, "dimension", Tag.TAG_STRING)
                || !LegacyNbtCompat.contains(tag, "minX", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "minY", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "minZ", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "maxX", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "maxY", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "maxZ", Tag.TAG_ANY_NUMERIC))
        {
            return Optional.empty();
        }
        return Optional.of(new LegacyVanillaStructureSelector.VillageKey(
                tag.getStringOr("dimension", ""),
                tag.getIntOr("minX", 0),
                tag.getIntOr("minY", 0),
                tag.getIntOr("minZ", 0),
                tag.getIntOr("maxX", 0),
                tag.getIntOr("maxY", 0),
                tag.getIntOr("maxZ", 0)
        ));
    }

    private static CompoundTag saveFootprint(LegacyVanillaStructureSelector.VillageFootprint footprint)
    {
        CompoundTag tag = new CompoundTag();
        tag.putInt("minX", footprint.minX());
        tag.putInt("minZ", footprint.minZ());
        tag.putInt("maxX", footprint.maxX());
        tag.putInt("maxZ", footprint.maxZ());
        return tag;
    }

    private static Optional<LegacyVanillaStructureSelector.VillageFootprint> loadFootprint(CompoundTag tag)
    {
        // Any one missing corner value makes Entry.load drop the entry.
        if (!LegacyNbtCompat.contains(tag, "minX", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "minZ", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "maxX", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "maxZ", Tag.TAG_ANY_NUMERIC))
        {
            return Optional.empty();
        }
        return Optional.of(new LegacyVanillaStructureSelector.VillageFootprint(
                tag.getIntOr("minX", 0),
                tag.getIntOr("minZ", 0),
                tag.getIntOr("maxX", 0),
                tag.getIntOr("maxZ", 0)
        ));
    }

    private static CompoundTag saveBlockPos(BlockPos pos)
    {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    private static BlockPos loadBlockPos(CompoundTag tag)
    {
        // Missing coordinates read as 0, because Entry.load only checks that origin is a compound.
        return new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
    }

    private static LegacyPlacementTransform loadTransform(String value)
    {
        try
        {
            // valueOf needs the exact constant name, so unknown or differently cased names and
            // blanks fall back to NONE instead of discarding the entry.
            return value == null || value.isBlank() ? LegacyPlacementTransform.NONE : LegacyPlacementTransform.valueOf(value);
        }
        catch (IllegalArgumentException ignored)
        {
            return LegacyPlacementTransform.NONE;
        }
    }
}
