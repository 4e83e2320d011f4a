/*
 * Collects conversion problems without duplicates and keeps them in first-recorded order. Each
 * typed recorder builds a details string, often prefixed with "metadata=N; ", and passes it to
 * record, which ignores null and any entry equal to one already kept. Record equality compares
 * kind, id and details together. The static helpers decide which entries deserve a warning: block
 * replacements and reserved generic markers stay quiet.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LegacyConversionReport {
    /**
     * Holds the kept entries in order; the set beside it exists only to detect repeats, and both
     * grow together in record.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final Set<Entry> uniqueEntries = new LinkedHashSet<>();

    public void recordMissingBlock(String blockId, int metadata, String details) {
        record(new Entry(Kind.MISSING_BLOCK, blockId, "metadata=" + metadata + "; " + details));
    }

    public void recordBlockReplacement(String blockId, int metadata, String replacement) {
        record(new Entry(Kind.BLOCK_REPLACEMENT, blockId, "metadata=" + metadata + "; using replacement " + replacement));
    }

    public void recordInvalidBlockReplacement(String blockId, int metadata, String configuredReplacement, String details) {
        record(new Entry(Kind.INVALID_BLOCK_REPLACEMENT, blockId,
                "metadata=" + metadata +
                        "; configured replacement '" + configuredReplacement + "' is invalid: " + details +
                        "; using minecraft:air"));
    }

    public void recordUnresolvedBlockState(String blockId, int metadata, String details) {
        record(new Entry(Kind.UNRESOLVED_BLOCK_STATE, blockId, "metadata=" + metadata + "; " + details));
    }

    public void recordMissingItem(String itemId, String details) {
        record(new Entry(Kind.MISSING_ITEM, itemId, details));
    }

    public void recordMissingEntity(String entityId, String details) {
        record(new Entry(Kind.MISSING_ENTITY, entityId, details));
    }

    public void recordInternalMarker(String markerId, int metadata, String details) {
        record(new Entry(Kind.INTERNAL_MARKER, markerId, "metadata=" + metadata + "; " + details));
    }

    public void recordUnresolvedNbt(String owner, String details) {
        record(new Entry(Kind.UNRESOLVED_NBT, owner, details));
    }

    /**
     * Recording the same missing block with identical metadata and details twice keeps one entry,
     * while a different metadata value produces a second entry.
     */
    public void record(Entry entry) {
        if (entry == null) {
            return;
        }
        if (uniqueEntries.add(entry)) {
            entries.add(entry);
        }
    }

    public void recordAll(List<Entry> records) {
        if (records == null) {
            return;
        }
        records.forEach(this::record);
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    /**
     * A read-only view, so later recordings show up in a list obtained earlier.
     */
    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Matching ignores case, so an INTERNAL_MARKER with id "RecComplex:Generic_Solid" and details
     * containing "Reserved generic_space metadata" is quiet; the phrase and the id need not name
     * the same block.
     */
    public static boolean isQuietReservedInternalMarker(Entry entry) {
        if (entry == null || entry.kind() != Kind.INTERNAL_MARKER) {
            return false;
        }
        String details = entry.details() != null ? entry.details().toLowerCase(Locale.ROOT) : "";
        if (!details.contains("reserved generic_solid metadata") && !details.contains("reserved generic_space metadata")) {
            return false;
        }
        String id = entry.id() != null ? entry.id().toLowerCase(Locale.ROOT) : "";
        return id.equals("reccomplex:naturalfloor")
                || id.equals("naturalfloor")
                || id.equals("reccomplex:generic_solid")
                || id.equals("generic_solid")
                || id.equals("reccomplex:negativespace")
                || id.equals("negativespace")
                || id.equals("reccomplex:generic_space")
                || id.equals("generic_space");
    }

    /**
     * Null entries, block replacements and quiet reserved markers never warn; every other kind
     * does.
     */
    public static boolean shouldWarn(Entry entry) {
        return entry != null && entry.kind() != Kind.BLOCK_REPLACEMENT && !isQuietReservedInternalMarker(entry);
    }

    /**
     * Counts entries after duplicates have been dropped.
     */
    public long count(Kind kind) {
        return entries.stream().filter(entry -> entry.kind() == kind).count();
    }

    public enum Kind {
        MISSING_BLOCK,
        BLOCK_REPLACEMENT,
        INVALID_BLOCK_REPLACEMENT,
        UNRESOLVED_BLOCK_STATE,
        MISSING_ITEM,
        MISSING_ENTITY,
        INTERNAL_MARKER,
        UNRESOLVED_NBT
    }

    public record Entry(Kind kind, String id, String details) {
    }
}
