/*
 * Checks legacy structures for conversion problems by feeding their block mappings, tile-entity
 * inventories, entities and item stacks to the configured resolvers. Each entry point loads or
 * receives structures and passes them to auditStructure, which uses a fresh LegacyConversionReport
 * per structure. A shared Builder collects per-structure counts, report tallies by kind and by id,
 * and load failures, then freezes them into an immutable Result. Load errors for paths and library
 * ids become Failure records and resolver exceptions become report entries, while an IOException
 * from walking the root directory propagates. Result derives warning counts and top-N rankings
 * from the stored per-structure report entries.
 */
package elvinor.reccomplex.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Instances keep no per-run state: every public call creates its own Builder, so results from
 * separate calls never mix.
 */
public final class LegacyStructureCompatibilityAuditor {
    private final ZipLegacyStructureLoader loader;
    private final LegacyBlockStateResolver blockStateResolver;
    private final LegacyItemResolver itemResolver;
    private final LegacyEntityResolver entityResolver;
    /**
     * Built in the constructor rather than injected; auditItemStack uses it only to read legacy
     * item ids and to detect inventory-generation markers.
     */
    private final LegacyInventoryGenerationHandler inventoryGenerationHandler;

    /**
     * Wires the default loader and the vanilla or direct block, item and entity resolvers.
     */
    public LegacyStructureCompatibilityAuditor() {
        this(new ZipLegacyStructureLoader(), new VanillaLegacyBlockStateResolver(), new DirectLegacyItemResolver(),
                new DirectLegacyEntityResolver());
    }

    public LegacyStructureCompatibilityAuditor(ZipLegacyStructureLoader loader,
                                               LegacyBlockStateResolver blockStateResolver,
                                               LegacyItemResolver itemResolver,
                                               LegacyEntityResolver entityResolver) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.blockStateResolver = Objects.requireNonNull(blockStateResolver, "blockStateResolver");
        this.itemResolver = Objects.requireNonNull(itemResolver, "itemResolver");
        this.entityResolver = Objects.requireNonNull(entityResolver, "entityResolver");
        // The handler receives the same itemResolver instance that auditItemStack calls directly.
        this.inventoryGenerationHandler = new LegacyInventoryGenerationHandler(
                new LegacyInventoryGeneratorLibrary(), itemResolver);
    }

    /**
     * Keeps regular files whose name ends in .rcst in any letter case, so "Tower.RCST" qualifies.
     * Sorting makes result and failure order stable, and try-with-resources closes the directory
     * handles that Files.walk holds open.
     */
    public Result audit(Path root) throws IOException {
        Builder builder = new Builder();
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> paths = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rcst"))
                    .sorted()
                    .toList();
            for (Path path : paths) {
                auditPath(path, builder);
            }
        }
        return builder.build();
    }

    /**
     * A null or blank filter audits every id. Otherwise the match is a trimmed, case-insensitive
     * substring test, so " Tower " matches "ruins/TowerLarge".
     */
    public Result audit(LegacyStructureLibrary library, String filter) {
        String normalizedFilter = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        Builder builder = new Builder();
        for (String id : library.availableIds()) {
            if (!normalizedFilter.isBlank() && !id.toLowerCase(Locale.ROOT).contains(normalizedFilter)) {
                continue;
            }
            auditLibraryId(library, id, builder);
        }
        return builder.build();
    }

    /**
     * An unknown id yields a Result with zero structures and one failure.
     */
    public Result auditOne(LegacyStructureLibrary library, String id) {
        Builder builder = new Builder();
        auditLibraryId(library, id, builder);
        return builder.build();
    }

    /**
     * No catch here, so a RuntimeException raised while auditing the block entities or entities
     * reaches the caller instead of becoming a Failure.
     */
    public StructureResult audit(LegacyStructure structure) {
        Builder builder = new Builder();
        auditStructure(structure, builder);
        return builder.structureResults().isEmpty()
                ? new StructureResult(structure.id(), false, 0, 0, 0, 0, 0, 0, 0, List.of())
                : builder.structureResults().get(0);
    }

    /**
     * A RuntimeException on any structure aborts the whole batch, since auditStructure catches
     * only block-collection decode errors.
     */
    public Result auditStructures(List<LegacyStructure> structures) {
        Builder builder = new Builder();
        for (LegacyStructure structure : structures) {
            auditStructure(structure, builder);
        }
        return builder.build();
    }

    /**
     * The report passed to load is thrown away because auditStructure starts its own, so load-time
     * report entries do not appear in the result.
     */
    private void auditLibraryId(LegacyStructureLibrary library, String id, Builder builder) {
        try {
            Optional<LegacyStructure> structure = library.load(id, new LegacyConversionReport());
            if (structure.isEmpty()) {
                builder.failed(id, "structure id was not found");
                return;
            }
            auditStructure(structure.get(), builder);
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            builder.failed(id, safeMessage(e));
        }
    }

    /**
     * A null or blank exception message becomes "unknown load failure" in Builder.failed, whereas
     * library ids go through safeMessage and get the exception class name.
     */
    private void auditPath(Path path, Builder builder) {
        try {
            LegacyStructure structure = loader.load(path, new LegacyConversionReport());
            auditStructure(structure, builder);
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            builder.failed(path.toString(), e.getMessage());
        }
    }

    /**
     * If the block collection cannot be decoded, blockPositions stays 0 and the problem is
     * recorded as unresolved NBT. Block entities and entities are still audited, and the structure
     * still counts as loaded and succeeded.
     */
    private void auditStructure(LegacyStructure structure, Builder builder) {
        LegacyConversionReport report = new LegacyConversionReport();
        int blockPositions = 0;
        int blockEntities = 0, entities = 0, itemStacks = 0, inventoryMarkers = 0, specialMarkers = 0;
        int rcActionMarkers = 0;
        try {
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            blockPositions = blockCollection.size();
            rcActionMarkers += auditBlockCollection(blockCollection, report).rcActionMarkers();
        } catch (LegacyStructureLoadException e) {
            report.recordUnresolvedNbt(structure.id(),
                    "blockCollection could not be decoded during compatibility audit: " + e.getMessage());
        }
        BlockEntityAudit blockEntityAudit = auditBlockEntities(structure, report);
        blockEntities = blockEntityAudit.count();
        itemStacks += blockEntityAudit.itemStacks();
        inventoryMarkers += blockEntityAudit.inventoryMarkers();
        specialMarkers += blockEntityAudit.specialMarkers();
        EntityAudit entityAudit = auditEntities(structure, report);
        entities = entityAudit.count();
        itemStacks += entityAudit.itemStacks();
        inventoryMarkers += entityAudit.inventoryMarkers();
        specialMarkers += entityAudit.specialMarkers();
        // The StructureResult keeps its own copy of this structure's entries. record then adds the
        // same entries to the run-wide tallies by kind and by kind-plus-id.
        builder.succeeded(new StructureResult(structure.id(), true, blockPositions, blockEntities, entities, itemStacks,
                inventoryMarkers, specialMarkers, rcActionMarkers, report.entries()));
        builder.record(report);
    }

    /**
     * Walks every block position. Blocks claimed by the RC internal policy never reach the
     * resolver, and only those whose action is SKIP_INTERNAL count as action markers. The seen set
     * limits resolver calls to one per distinct (id, metadata, state) combination, so 500
     * positions of the same id and metadata with no state produce a single call.
     */
    private BlockCollectionAudit auditBlockCollection(LegacyBlockCollection blockCollection,
                                                      LegacyConversionReport report) {
        Set<BlockStateKey> seen = new LinkedHashSet<>();
        int rcActionMarkers = 0;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            Optional<LegacyRcInternalBlockPolicy.Decision> internalDecision = LegacyRcInternalBlockPolicy.decide(
                    mapping.blockId(), metadata, LegacyPlacementSettings.compatibility(), report, false);
            if (internalDecision.isPresent()) {
                if (internalDecision.get().action() == LegacyRcInternalBlockPolicy.Action.SKIP_INTERNAL) {
                    rcActionMarkers++;
                }
                continue;
            }
            // The state tag is compared through its string form. An absent state maps to the same
            // key every time, so stateless duplicates collapse together.
            BlockStateKey key = new BlockStateKey(mapping.blockId(), metadata,
                    mapping.state().map(CompoundTag::toString).orElse(""));
            if (!seen.add(key)) {
                continue;
            }
            // A throwing resolver becomes an unresolved-block-state entry, so one bad mapping does
            // not stop the remaining positions.
            try {
                blockStateResolver.resolve(mapping.blockId(), metadata, mapping.state(), report);
            } catch (RuntimeException e) {
                report.recordUnresolvedBlockState(mapping.blockId(), metadata,
                        "compatibility audit resolver failed safely: " + safeMessage(e));
            }
        }
        return new BlockCollectionAudit(rcActionMarkers);
    }

    /**
     * The returned count covers every tileEntities entry, including static and RC-internal ones,
     * which are skipped for inventory inspection. Only entries with an Items list are inspected.
     */
    private BlockEntityAudit auditBlockEntities(LegacyStructure structure, LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", net.minecraft.nbt.Tag.TAG_LIST)) {
            return new BlockEntityAudit(0, 0, 0, 0);
        }
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        int itemStacks = 0;
        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag blockEntity = tileEntities.getCompoundOrEmpty(i);
            String id = blockEntity.getStringOr("id", "");
            if (LegacyBlockEntityImporter.isStaticLegacyBlockEntityId(id)
                    || LegacyBlockEntityImporter.isRcInternalBlockEntityId(id)) continue;
            if (!LegacyNbtCompat.contains(blockEntity, "Items", net.minecraft.nbt.Tag.TAG_LIST)) continue;
            // The false flag means an empty compound in Items is not treated as an empty slot. It
            // goes through id lookup and counts as a stack.
            ItemAudit itemAudit = auditItemList(blockEntity.getListOrEmpty("Items"), report, false);
            itemStacks += itemAudit.itemStacks();
            inventoryMarkers += itemAudit.inventoryMarkers();
            specialMarkers += itemAudit.specialMarkers();
        }
        return new BlockEntityAudit(tileEntities.size(), itemStacks, inventoryMarkers, specialMarkers);
    }

    /**
     * Every entity is offered to the entity resolver. One with a blank id is recorded as missing
     * but is still scanned for items.
     */
    private EntityAudit auditEntities(LegacyStructure structure, LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(structure.worldData(), "entities", net.minecraft.nbt.Tag.TAG_LIST)) {
            return new EntityAudit(0, 0, 0, 0);
        }
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        int itemStacks = 0;
        ListTag entities = structure.worldData().getListOrEmpty("entities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompoundOrEmpty(i);
            String id = entity.getStringOr("id", "");
            if (id.isBlank()) {
                report.recordMissingEntity("<empty>", "legacy entity tag has no id; skipping entity");
            } else {
                try {
                    entityResolver.resolve(id, Optional.of(entity), report);
                } catch (RuntimeException e) {
                    report.recordMissingEntity(id, "compatibility audit resolver failed safely: " + safeMessage(e));
                }
            }
            // Item and DisplayTile hold a single stack compound, and each is audited like one
            // inventory slot.
            for (String key : List.of("Item", "DisplayTile")) {
                if (LegacyNbtCompat.contains(entity, key, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                    ItemAudit audit = auditItemStack(entity.getCompoundOrEmpty(key), report, false);
                    itemStacks += audit.itemStacks();
                    inventoryMarkers += audit.inventoryMarkers();
                    specialMarkers += audit.specialMarkers();
                }
            }
            // The true flag skips empty compounds in these lists, so an unfilled hand or armour
            // slot adds nothing. Only the list form of each key is examined.
            for (String key : List.of("HandItems", "ArmorItems", "Equipment")) {
                if (LegacyNbtCompat.contains(entity, key, net.minecraft.nbt.Tag.TAG_LIST)) {
                    ItemAudit audit = auditItemList(entity.getListOrEmpty(key), report, true);
                    itemStacks += audit.itemStacks();
                    inventoryMarkers += audit.inventoryMarkers();
                    specialMarkers += audit.specialMarkers();
                }
            }
        }
        return new EntityAudit(entities.size(), itemStacks, inventoryMarkers, specialMarkers);
    }

    private ItemAudit auditItemList(ListTag items, LegacyConversionReport report, boolean emptyCompoundsAreSlots) {
        int itemStacks = 0;
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        for (int i = 0; i < items.size(); i++) {
            ItemAudit audit = auditItemStack(items.getCompoundOrEmpty(i), report, emptyCompoundsAreSlots);
            itemStacks += audit.itemStacks();
            inventoryMarkers += audit.inventoryMarkers();
            specialMarkers += audit.specialMarkers();
        }
        return new ItemAudit(itemStacks, inventoryMarkers, specialMarkers);
    }

    /**
     * Items are classified in a fixed order, and the first match wins. An empty slot counts
     * (0,0,0). A missing id counts (1,0,0) and records a missing item. A generation marker counts
     * (1,1,0), and a special-generator id counts (1,0,1); neither calls the resolver. Anything
     * else is resolved and counts (1,0,0). Because markers are checked first, a marker whose id is
     * also a special item counts only as an inventory marker.
     */
    private ItemAudit auditItemStack(CompoundTag legacyItem, LegacyConversionReport report,
                                     boolean emptyCompoundIsSlot) {
        if (emptyCompoundIsSlot && legacyItem.isEmpty()) {
            return new ItemAudit(0, 0, 0);
        }
        Optional<String> legacyId = inventoryGenerationHandler.legacyItemId(legacyItem);
        if (legacyId.isEmpty()) {
            report.recordMissingItem("<empty>", "legacy item stack has no id; skipping item");
            return new ItemAudit(1, 0, 0);
        }
        if (inventoryGenerationHandler.isGenerationMarker(legacyItem)) {
            return new ItemAudit(1, 1, 0);
        }
        if (LegacySpecialItemGenerator.supports(legacyId.get())) {
            return new ItemAudit(1, 0, 1);
        }
        // Damage is read as a short whenever a numeric tag of any type is present, and defaults to
        // 0 otherwise.
        int damage = LegacyNbtCompat.contains(legacyItem, "Damage", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                ? legacyItem.getShortOr("Damage", (short) 0) : 0;
        Optional<CompoundTag> tag = LegacyNbtCompat.contains(legacyItem, "tag", net.minecraft.nbt.Tag.TAG_COMPOUND)
                ? Optional.of(legacyItem.getCompoundOrEmpty("tag")) : Optional.empty();
        try {
            itemResolver.resolve(legacyId.get(), damage, tag, report);
        } catch (RuntimeException e) {
            report.recordMissingItem(legacyId.get(), "compatibility audit resolver failed safely: "
                    + safeMessage(e));
        }
        return new ItemAudit(1, 0, 0);
    }

    /**
     * Falls back to the simple class name, so an exception with no message yields, for example,
     * "NullPointerException".
     */
    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Record equality on all three components drives the dedup set in auditBlockCollection.
     */
    private record BlockStateKey(String id, int metadata, String state) {
    }

    private record BlockEntityAudit(int count, int itemStacks, int inventoryMarkers, int specialMarkers) {
    }

    private record BlockCollectionAudit(int rcActionMarkers) {
    }

    private record EntityAudit(int count, int itemStacks, int inventoryMarkers, int specialMarkers) {
    }

    private record ItemAudit(int itemStacks, int inventoryMarkers, int specialMarkers) {
    }

    /**
     * structures counts only successful audits, and failedStructures equals the number of
     * failures. reportCounts and reportIds tally every entry, while the warning-based methods
     * below filter entries with shouldWarn.
     */
    public record Result(
            int structures,
            int failedStructures,
            int blockPositions,
            int blockEntities,
            int entities,
            int itemStacks,
            int inventoryGenerationMarkers,
            int specialItemMarkers,
            int rcActionMarkers,
            Map<LegacyConversionReport.Kind, Integer> reportCounts,
            Map<String, Integer> reportIds,
            List<StructureResult> structureResults,
            List<Failure> failures
    ) {
        /**
         * Copies make the record immutable. Map.copyOf and List.copyOf reject null collections and
         * null elements with NullPointerException.
         */
        public Result {
            reportCounts = Map.copyOf(reportCounts);
            reportIds = Map.copyOf(reportIds);
            structureResults = List.copyOf(structureResults);
            failures = List.copyOf(failures);
        }

        public int reportCount(LegacyConversionReport.Kind kind) {
            return reportCounts.getOrDefault(kind, 0);
        }

        /**
         * Recomputed from the stored entries on each call, so the totals can be lower than the sum
         * of reportCounts.
         */
        public int warningReportCount() {
            return (int) structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::shouldWarn)
                    .count();
        }

        public int quietReservedReportCount() {
            return (int) structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::isQuietReservedInternalMarker)
                    .count();
        }

        public Map<LegacyConversionReport.Kind, Integer> warningReportCounts() {
            Map<LegacyConversionReport.Kind, Integer> counts = new EnumMap<>(LegacyConversionReport.Kind.class);
            structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::shouldWarn)
                    .forEach(entry -> counts.merge(entry.kind(), 1, Integer::sum));
            return Map.copyOf(counts);
        }

        /**
         * Keys take the form "KIND id", so the same warning id in two structures counts 2 under
         * one key.
         */
        public List<Count> topWarningReportIds(int limit) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::shouldWarn)
                    .forEach(entry -> counts.merge(entry.kind() + " " + entry.id(), 1, Integer::sum));
            return top(counts, limit);
        }

        /**
         * Keyed by structure id with put, so if two results share an id, the later one's warning
         * count replaces the earlier one's. Structures without warnings are omitted.
         */
        public List<Count> topAffectedStructures(int limit) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (StructureResult result : structureResults) {
                int warnings = (int) result.reportEntries().stream()
                        .filter(LegacyConversionReport::shouldWarn)
                        .count();
                if (warnings > 0) {
                    counts.put(result.id(), warnings);
                }
            }
            return top(counts, limit);
        }

        public List<StructureResult> withReports() {
            return structureResults.stream()
                    .filter(result -> !result.reportEntries().isEmpty())
                    .toList();
        }
    }

    /**
     * Sorts by count descending, then key ascending. For {a=2, b=5, c=2} with limit 2, the result
     * is [b=5, a=2]. A negative limit is clamped to 0 and returns an empty list.
     */
    private static List<Count> top(Map<String, Integer> counts, int limit) {
        return counts.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed()
                        .thenComparing(Map.Entry::getKey))
                .limit(Math.max(0, limit))
                .map(entry -> new Count(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * toString renders as "key=count", for example "MISSING_ITEM foo=3".
     */
    public record Count(String key, int count) {
        @Override
        public String toString() {
            return key + "=" + count;
        }
    }

    public record Failure(String source, String reason) {
    }

    public record StructureResult(
            String id,
            boolean loaded,
            int blockPositions,
            int blockEntities,
            int entities,
            int itemStacks,
            int inventoryGenerationMarkers,
            int specialItemMarkers,
            int rcActionMarkers,
            List<LegacyConversionReport.Entry> reportEntries
    ) {
        public StructureResult {
            reportEntries = List.copyOf(reportEntries);
        }
    }

    /**
     * Mutable accumulator shared by the audit methods for a single call. build snapshots copies,
     * so later additions would not alter an already built Result.
     */
    private static final class Builder {
        private final List<StructureResult> structureResults = new ArrayList<>();
        private final List<Failure> failures = new ArrayList<>();
        private final Map<LegacyConversionReport.Kind, Integer> reportCounts = new EnumMap<>(LegacyConversionReport.Kind.class);
        private final Map<String, Integer> reportIds = new LinkedHashMap<>();
        private int structures;
        private int blockPositions;
        private int blockEntities;
        private int entities;
        private int itemStacks;
        private int inventoryGenerationMarkers;
        private int specialItemMarkers;
        private int rcActionMarkers;

        /**
         * Failures never pass through here, so structures counts successes only.
         */
        private void succeeded(StructureResult result) {
            structureResults.add(result);
            structures++;
            blockPositions += result.blockPositions();
            blockEntities += result.blockEntities();
            entities += result.entities();
            itemStacks += result.itemStacks();
            inventoryGenerationMarkers += result.inventoryGenerationMarkers();
            specialItemMarkers += result.specialItemMarkers();
            rcActionMarkers += result.rcActionMarkers();
        }

        private void failed(String source, String reason) {
            // Blank or null reasons are replaced so every Failure carries readable text.
            failures.add(new Failure(source, reason == null || reason.isBlank() ? "unknown load failure" : reason));
        }

        private void record(LegacyConversionReport report) {
            for (LegacyConversionReport.Entry entry : report.entries()) {
                reportCounts.merge(entry.kind(), 1, Integer::sum);
                reportIds.merge(entry.kind() + " " + entry.id(), 1, Integer::sum);
            }
        }

        /**
         * Returns the live list, which audit(LegacyStructure) reads to pick the single result.
         */
        private List<StructureResult> structureResults() {
            return structureResults;
        }

        private Result build() {
            return new Result(structures, failures.size(), blockPositions, blockEntities, entities, itemStacks,
                    inventoryGenerationMarkers, specialItemMarkers, rcActionMarkers, Map.copyOf(reportCounts),
                    Map.copyOf(reportIds), List.copyOf(structureResults), List.copyOf(failures));
        }
    }
}
