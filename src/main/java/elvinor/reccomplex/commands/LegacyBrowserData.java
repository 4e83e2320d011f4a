/*
 * Builds the server's replies to client browser requests for four tabs: the structure list, the
 * schematic list, the requesting player's authoring state, and the balance settings. A request is
 * dispatched on its tab. The two list tabs filter and page ids through RecurrentComplexBrowser,
 * then load and analyse only the one chosen id into a Detail of text lines; for structures the
 * Detail also carries a Generation payload and a missing-block table. The authoring tab gathers
 * selection, clipboard, script-block and loot-container state keyed by the player's UUID. The
 * class holds no fields of its own: every reply is rebuilt from RCConfig and the shared managers
 * and libraries at call time, and numbers are sent as strings made by formatDouble or
 * Integer.toString.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyInventoryGenerator;
import elvinor.reccomplex.legacy.LegacyLootContainerAuthoring;
import elvinor.reccomplex.legacy.LegacyMissingBlockSummary;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySimpleGenerationRules;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureListAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Static-only helper. Each public call builds a complete BrowserResponseMessage, and the private
 * methods below only assemble parts of it.
 */
public final class LegacyBrowserData {
    private LegacyBrowserData() {}

    /**
     * Overload for callers with no player. An AUTHORING request sent through it always gets the
     * failure reply, because authoringResponse rejects a null player.
     */
    public static BrowserResponseMessage response(BrowserRequestMessage request) {
        return response(request, null);
    }

    /**
     * Exhaustive switch on the request tab. The structure and schematic branches turn
     * RuntimeExceptions into failure replies. The balance and authoring branches have no such
     * catch, so an exception there reaches the caller.
     */
    public static BrowserResponseMessage response(BrowserRequestMessage request, ServerPlayer player) {
        return switch (request.tab()) {
            case STRUCTURES -> structureResponse(request);
            case SCHEMATICS -> schematicResponse(request);
            case AUTHORING -> authoringResponse(request, player);
            case BALANCE -> balanceResponse(request);
        };
    }

    /**
     * Reports current RCConfig worldgen, sapling, decoration, vanilla and spacing settings
     * together with the queue's spacing-skip counters. It does not use the request's filter, page
     * or selection and ignores any paging.
     */
    private static BrowserResponseMessage balanceResponse(BrowserRequestMessage request) {
        // Only the spacing-skip total and the per-category map of these stats are read below. The
        // map is sent through its own toString.
        LegacyDeferredWorldgenPlacements.QueueStats queueStats = LegacyDeferredWorldgenPlacements.queueStats(null);
        // The Balance record is positional, so argument order must match its components exactly. A
        // swap between two same-typed strings would compile and show the wrong value. Doubles pass
        // through formatDouble, so a multiplier of 2.0 is sent as "2" and 1.25 as "1.250".
        BrowserResponseMessage.Balance balance = new BrowserResponseMessage.Balance(
                RCConfig.legacyWorldgenEnabled(),
                RCConfig.legacyWorldgenIncludeBundledStructures(),
                Integer.toString(RCConfig.legacyWorldgenRarity()),
                formatDouble(RCConfig.legacyWorldgenNaturalFrequencyMultiplier()),
                formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("decoration")),
                formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("frequent")),
                formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("adventure")),
                formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("rare")),
                formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("ultrarare")),
                RCConfig.legacySaplingsEnabled(),
                formatDouble(RCConfig.legacySaplingTriggerChance()),
                formatDouble(RCConfig.legacySaplingBaseWeight()),
                RCConfig.legacyDecorationsEnabled(),
                formatDouble(RCConfig.legacyDecorationTreeChunkChance()),
                formatDouble(RCConfig.legacyDecorationTreeBaseWeight()),
                formatDouble(RCConfig.legacyDecorationBigMushroomBaseWeight()),
                formatDouble(RCConfig.legacyDecorationCactusBaseWeight()),
                formatDouble(RCConfig.legacyDecorationDesertWellBaseWeight()),
                formatDouble(RCConfig.legacyDecorationFossilBaseWeight()),
                RCConfig.legacyVanillaEnabled(),
                formatDouble(RCConfig.legacyVanillaAttemptChance()),
                formatDouble(RCConfig.legacyVanillaBaseWeight()),
                formatDouble(RCConfig.legacyVanillaBudget()),
                RCConfig.legacyWorldgenSpacingEnabled(),
                Integer.toString(RCConfig.legacyWorldgenSpacingMinDistanceChunks()),
                RCConfig.legacyWorldgenSpacingIncludeDecoration(),
                Integer.toString(RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("decoration")),
                Integer.toString(RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("frequent")),
                Integer.toString(RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("adventure")),
                Integer.toString(RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("rare")),
                Integer.toString(RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("ultrarare")),
                Long.toString(queueStats.spacingSkipped()),
                queueStats.spacingSkippedByCategory().toString(),
                commonConfigPath()
        );
        // Fixed single page with zero total and no rows. Of the three Optionals, only the third
        // (the balance payload) is filled, and the filter is sent as an empty string.
        return new BrowserResponseMessage(
                request.tab(),
                "",
                1,
                1,
                0,
                List.of(),
                Optional.empty(),
                Optional.empty(),
                Optional.of(balance),
                true,
                "Balance settings loaded."
        );
    }

    /**
     * Needs a live player because every piece of authoring state is looked up by the player's UUID
     * or from the player's level.
     */
    private static BrowserResponseMessage authoringResponse(BrowserRequestMessage request, ServerPlayer player) {
        if (player == null) {
            // Checked before authoringState, which would otherwise dereference the null player.
            return failure(request, "Authoring state needs a player.");
        }
        BrowserResponseMessage.Authoring authoring = authoringState(player);
        // The status text depends only on whether both selection points form a complete selection.
        // The rest of the payload is sent either way.
        String status = authoring.complete()
                ? "Selection ready: " + authoring.selectionDescription() + "."
                : "Select pos1 and pos2 with selector items or /rc select.";
        // Echoes the request filter, which the balance reply does not. This constructor takes two
        // Optionals, and the second carries the authoring payload.
        return new BrowserResponseMessage(
                request.tab(),
                request.filter(),
                1,
                1,
                0,
                List.of(),
                Optional.empty(),
                Optional.of(authoring),
                true,
                status
        );
    }

    /**
     * Lists structure ids matching the filter, pages them, and loads a detail for one id on the
     * current page. Any RuntimeException from the library or the paging becomes a failure reply.
     */
    private static BrowserResponseMessage structureResponse(BrowserRequestMessage request) {
        try {
            // Read once so that the id list and the appended status note use the same setting,
            // even if the config changes during the call.
            boolean includeBundled = RCConfig.legacyWorldgenIncludeBundledStructures();
            List<String> filtered = RecurrentComplexBrowser.filter(
                    RecurrentComplexCommands.legacyStructureLibrary().availableBrowserIds(includeBundled),
                    request.filter()
            );
            // The Page supplies the clamped page number, page count, total and range text used
            // below. Rows are built only for the ids on this page.
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(filtered, request.page(), request.pageSize());
            List<BrowserResponseMessage.Row> rows = page.ids().stream()
                    .map(id -> new BrowserResponseMessage.Row(id, "RC structure"))
                    .toList();
            // Only one structure is loaded and analysed per request: the selected id if it is on
            // this page, otherwise the page's first id. An empty page gives no detail.
            Optional<BrowserResponseMessage.Detail> detail = selected(page.ids(), request.selectedId())
                    .map(LegacyBrowserData::structureDetail);
            // The leading space lets the note be appended straight after the sentence's full stop.
            // For example, "Loaded 1-10 matching structure(s). Bundled structures hidden by
            // Balance." when the setting is off.
            String bundledStatus = includeBundled ? "" : " Bundled structures hidden by Balance.";
            String status = page.empty()
                    ? "No structures match '" + request.filter() + "'." + bundledStatus
                    : "Loaded " + page.rangeText() + " matching structure(s)." + bundledStatus;
            return new BrowserResponseMessage(request.tab(), request.filter(), page.page(), page.pageCount(), page.total(), rows, detail, true, status);
        } catch (RuntimeException e) {
            // The exception message may be null, and the status then ends in "null".
            return failure(request, "Failed to load structure browser: " + e.getMessage());
        }
    }

    /**
     * Same flow as the structure tab, over the schematic library's names. The subtitle of each row
     * is taken from the file suffix, not from a fixed label.
     */
    private static BrowserResponseMessage schematicResponse(BrowserRequestMessage request) {
        try {
            List<String> filtered = RecurrentComplexBrowser.filter(RecurrentComplexCommands.schematicLibrary().availableNames(), request.filter());
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(filtered, request.page(), request.pageSize());
            // Each row's subtitle resolves its schematic path again, so building one page costs
            // one resolve per row plus the detail load.
            List<BrowserResponseMessage.Row> rows = page.ids().stream()
                    .map(id -> new BrowserResponseMessage.Row(id, schematicSubtitle(id)))
                    .toList();
            Optional<BrowserResponseMessage.Detail> detail = selected(page.ids(), request.selectedId())
                    .map(LegacyBrowserData::schematicDetail);
            String status = page.empty()
                    ? "No schematics match '" + request.filter() + "'."
                    : "Loaded " + page.rangeText() + " matching schematic(s).";
            return new BrowserResponseMessage(request.tab(), request.filter(), page.page(), page.pageCount(), page.total(), rows, detail, true, status);
        } catch (RuntimeException e) {
            return failure(request, "Failed to load schematic browser: " + e.getMessage());
        }
    }

    /**
     * Picks the detail target from the current page only. A selected id on another page is
     * ignored, and the first id on this page is used instead.
     */
    private static Optional<String> selected(List<String> pageIds, String selectedId) {
        if (selectedId != null && !selectedId.isBlank()) {
            for (String id : pageIds) {
                // Case-insensitive match that returns the page's own spelling. For example,
                // "TOWER" against ["hut", "tower"] yields "tower".
                if (id.equalsIgnoreCase(selectedId)) {
                    return Optional.of(id);
                }
            }
        }
        // Blank, null or unmatched selections fall through to here, and an empty page yields
        // Optional.empty.
        return pageIds.stream().findFirst();
    }

    /**
     * Loads one structure and builds both its text lines and the structured Generation and
     * MissingBlocks payloads. Every load or analysis error becomes a "Structure load failed"
     * Detail rather than failing the whole page reply.
     */
    private static BrowserResponseMessage.Detail structureDetail(String id) {
        // One report is shared by the load and the analysis, so the warning count below covers
        // both steps.
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = RecurrentComplexCommands.legacyStructureLibrary().load(id, report);
            // A missing id gives a plain Detail with no generation or missing-block payload.
            if (loaded.isEmpty()) {
                return new BrowserResponseMessage.Detail(
                        id,
                        "Unknown structure",
                        List.of("No loadable structure matched this id."),
                        false,
                        false
                );
            }
            LegacyStructure structure = loaded.get();
            // The analyzer resolves legacy block states through the shared resolver and records
            // conversion problems into the same report.
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(
                    structure,
                    RecurrentComplexCommands.legacyBlockStateResolver(),
                    report
            );
            LegacyMissingBlockSummary.Result missingBlocks = LegacyMissingBlockSummary.analyze(
                    structure,
                    RecurrentComplexCommands.missingBlockReplacements()
            );
            LegacyStructureMetadataEditor.Summary metadata = LegacyStructureMetadataEditor.summary(structure);
            LegacyStructureMetadataEditor.TransformerSummary transformers = LegacyStructureMetadataEditor.transformerSummary(structure);
            LegacyStructureMetadataEditor.TransformerDetails transformerDetails = LegacyStructureMetadataEditor.transformerDetails(structure);
            LegacyNaturalGenerationInfo natural = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo sapling = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decoration = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanilla = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // Counts only the report entries that shouldWarn accepts, not every entry.
            long compatibilityWarnings = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            String sourceKind = sourceKind(structure.source());
            // Both the requested id and the structure's own id are checked, so editability holds
            // if either names an editable config structure.
            boolean editable = RecurrentComplexCommands.isEditableConfigStructure(id)
                    || RecurrentComplexCommands.isEditableConfigStructure(structure.id());
            // Fixed line order; optional lines appear only when they have content. The Comment
            // line needs a non-blank comment, and the Scripts line needs at least one world script
            // or script block entity.
            List<String> lines = new ArrayList<>();
            lines.add("Source: " + sourceKind + (editable ? " (editable)" : " (read-only)"));
            lines.add("Size: " + analysis.width() + "x" + analysis.height() + "x" + analysis.length()
                    + " (" + analysis.volume() + " positions)");
            lines.add("Blocks: " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air, " + analysis.fallbackBlocks() + " fallback");
            lines.add("Data: " + analysis.blockEntities() + " block entities, " + analysis.entities() + " entities");
            lines.add("Modern NBT: " + LegacyModernStructureNbt.summary(structure));
            // An empty type list is shown as "none" rather than an empty string. generationDetail
            // uses the same rule.
            lines.add("Generation: " + (analysis.generationTypes().isEmpty() ? "none" : String.join(", ", analysis.generationTypes())));
            lines.add("Metadata: authors=" + blank(metadata.authors(), "unknown")
                    + ", rotatable=" + metadata.rotatable()
                    + ", mirrorable=" + metadata.mirrorable());
            if (!metadata.comment().isBlank()) {
                lines.add("Comment: " + metadata.comment());
            }
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0) {
                lines.add("Scripts: " + analysis.legacyScriptSummary());
            }
            lines.add("Transformers: " + transformers.describe());
            lines.add("Dependency: " + dependency.summary());
            lines.add("Missing blocks: " + (missingBlocks.empty() ? "none" : missingBlocks.summary()));
            lines.add("Compatibility warnings: " + compatibilityWarnings);
            // The same parsed generation infos also feed the structured payload, so its text and
            // the lines above come from one parse.
            BrowserResponseMessage.Generation generation = generationDetail(
                    sourceKind,
                    editable,
                    metadata,
                    analysis,
                    natural,
                    sapling,
                    decoration,
                    vanilla,
                    transformers,
                    transformerDetails,
                    dependency,
                    compatibilityWarnings
            );
            // This seven-argument form is the only one that attaches Generation and MissingBlocks,
            // and it is used only on success.
            return new BrowserResponseMessage.Detail(
                    id,
                    "Structure: " + structure.id(),
                    lines,
                    true,
                    false,
                    Optional.of(generation),
                    Optional.of(missingBlocks(missingBlocks))
            );
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            // The exception message becomes the only line. The two false flags match the "Unknown
            // structure" case.
            return new BrowserResponseMessage.Detail(id, "Structure load failed", List.of(e.getMessage()), false, false);
        }
    }

    /**
     * Schematic counterpart of structureDetail, with fewer lines. It has no generation or
     * missing-block payload, since those are read from structure metadata that this path does not
     * parse.
     */
    private static BrowserResponseMessage.Detail schematicDetail(String name) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            // The path is resolved separately from the load and is used only to name the format.
            // If it does not resolve, the Format line reads "unknown".
            Optional<Path> path = RecurrentComplexCommands.schematicLibrary().resolve(name);
            Optional<LegacyStructure> loaded = RecurrentComplexCommands.schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                return new BrowserResponseMessage.Detail(
                        name,
                        "Unknown schematic",
                        List.of("No schematic file matched this name."),
                        false,
                        false
                );
            }
            LegacyStructure structure = loaded.get();
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(
                    structure,
                    RecurrentComplexCommands.legacyBlockStateResolver(),
                    report
            );
            long compatibilityWarnings = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            List<String> lines = new ArrayList<>();
            lines.add("Format: " + path.map(LegacyBrowserData::schematicFormat).orElse("unknown"));
            lines.add("Size: " + analysis.width() + "x" + analysis.height() + "x" + analysis.length()
                    + " (" + analysis.volume() + " positions)");
            lines.add("Blocks: " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air, " + analysis.fallbackBlocks() + " fallback");
            lines.add("Data: " + analysis.blockEntities() + " block entities, " + analysis.entities() + " entities");
            lines.add("Modern NBT: " + LegacyModernStructureNbt.summary(structure));
            lines.add("Compatibility warnings: " + compatibilityWarnings);
            // Success differs from structures here: both flags are true.
            return new BrowserResponseMessage.Detail(name, "Schematic: " + name, lines, true, true);
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            return new BrowserResponseMessage.Detail(name, "Schematic load failed", List.of(e.getMessage()), false, false);
        }
    }

    /**
     * Converts the summary into network rows, keeping only the first 16 entries that result.top
     * returns.
     */
    private static BrowserResponseMessage.MissingBlocks missingBlocks(LegacyMissingBlockSummary.Result result) {
        return new BrowserResponseMessage.MissingBlocks(
                result.summary(),
                result.top(16).stream()
                        .map(row -> new BrowserResponseMessage.MissingBlockRow(
                                row.key(),
                                row.id(),
                                row.metadata(),
                                row.count(),
                                row.replacement()
                        ))
                        .toList()
        );
    }

    /**
     * Row subtitle for a schematic name. An unresolved name falls back to the generic "schematic".
     */
    private static String schematicSubtitle(String name) {
        return RecurrentComplexCommands.schematicLibrary().resolve(name)
                .map(LegacyBrowserData::schematicFormat)
                .orElse("schematic");
    }

    /**
     * Classifies by file-name suffix only, after lower-casing. For example, "Tower.SCHEM" gives
     * "Sponge .schem". Any other suffix gives "schematic".
     */
    private static String schematicFormat(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(".schem")) {
            return "Sponge .schem";
        }
        if (name.endsWith(".schematic")) {
            return "legacy .schematic";
        }
        if (name.endsWith(".nbt")) {
            return "Create/vanilla .nbt";
        }
        return "schematic";
    }

    /**
     * Absolute, normalized path of the common config file, shown on the balance tab.
     */
    private static String commonConfigPath() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve("reccomplex-common.toml").toAbsolutePath().normalize().toString();
        } catch (RuntimeException e) {
            // Used when the FML config directory lookup throws. The displayed path is then
            // relative.
            return "config/reccomplex-common.toml";
        }
    }

    /**
     * Gathers everything the authoring tab shows for one player: selection points, selection,
     * clipboard, script-block target, loot-container target, loot generators and structure lists.
     * Both return branches fill the same Authoring record; they differ only in the selection
     * fields.
     */
    private static BrowserResponseMessage.Authoring authoringState(ServerPlayer player) {
        // The points and the finished selection are read separately, so the points can be shown
        // even when no complete selection exists.
        LegacySelectionManager.Points points = LegacyAuthoringTools.selectionManager().points(player.getUUID());
        Optional<LegacySelection> selection = LegacyAuthoringTools.selectionManager().selection(player.getUUID());
        Optional<LegacyClipboardManager.Clipboard> clipboard = RecurrentComplexCommands.clipboardManager().get(player.getUUID());
        // The script and loot targets always resolve to a position through targetOrDefault. That
        // is why both branches send them as Optional.of.
        BlockPos scriptPos = LegacyScriptBlockAuthoring.targetOrDefault(player);
        ScriptSummary scriptSummary = ScriptSummary.of(player, scriptPos);
        BlockPos lootPos = LegacyLootContainerAuthoring.targetOrDefault(player);
        LegacyLootContainerAuthoring.Summary lootSummary = LegacyLootContainerAuthoring.summary(player.level(), lootPos);
        // Ids come straight from the library. Generator summaries include only ids whose load
        // succeeds, so the two lists sent below can differ in length.
        List<String> lootGeneratorIds = RecurrentComplexCommands.inventoryGeneratorLibrary().availableIds();
        List<BrowserResponseMessage.LootGeneratorSummary> lootGenerators = lootGeneratorSummaries(lootGeneratorIds);
        List<LegacyStructureListAuthoring.ListSummary> listSummaries = RecurrentComplexCommands.structureListAuthoring()
                .summaries(RecurrentComplexCommands.structureRoot());
        // The list ids are taken from the same summaries as the detailed lists, so the two stay in
        // the same order.
        List<String> structureListIds = listSummaries.stream().map(LegacyStructureListAuthoring.ListSummary::listId).toList();
        List<BrowserResponseMessage.StructureListSummary> structureLists = listSummaries.stream()
                .map(LegacyBrowserData::structureListSummary)
                .toList();
        // Volume cap sent to the client and used to test the current selection with
        // withinVolumeLimit.
        int maxVolume = 262_144;
        if (selection.isPresent()) {
            LegacySelection value = selection.get();
            // The clipboard is described by the selection it was copied from, or by the "Clipboard
            // empty" placeholder with zero dimensions.
            ClipboardSummary clipboardSummary = clipboard
                    .map(clip -> ClipboardSummary.of(clip.sourceSelection()))
                    .orElse(ClipboardSummary.empty());
            // Complete-selection branch: real dimensions, volume and the cap check from the
            // selection. All other fields are shared with the branch below.
            return new BrowserResponseMessage.Authoring(
                    points.first(),
                    points.second(),
                    true,
                    value.describe(),
                    value.width(),
                    value.height(),
                    value.length(),
                    value.volume(),
                    value.withinVolumeLimit(maxVolume),
                    clipboard.isPresent(),
                    clipboardSummary.description(),
                    clipboardSummary.width(),
                    clipboardSummary.height(),
                    clipboardSummary.length(),
                    clipboardSummary.volume(),
                    maxVolume,
                    Optional.of(scriptPos),
                    scriptSummary.description(),
                    scriptSummary.present(),
                    scriptSummary.spawnTriggerable(),
                    scriptSummary.redstoneTriggerable(),
                    scriptSummary.commands(),
                    scriptSummary.structureMode(),
                    scriptSummary.childId(),
                    scriptSummary.listId(),
                    scriptSummary.shiftX(),
                    scriptSummary.shiftY(),
                    scriptSummary.shiftZ(),
                    scriptSummary.front(),
                    scriptSummary.rotation(),
                    scriptSummary.mirror(),
                    structureListIds,
                    structureLists,
                    Optional.of(lootPos),
                    lootSummary.description(),
                    lootSummary.containerPresent(),
                    lootSummary.rcigKey(),
                    lootSummary.rcigMode(),
                    lootSummary.vanillaTable(),
                    lootSummary.vanillaSeed(),
                    lootGeneratorIds,
                    lootGenerators
            );
        }
        ClipboardSummary clipboardSummary = clipboard
                .map(clip -> ClipboardSummary.of(clip.sourceSelection()))
                .orElse(ClipboardSummary.empty());
        // Incomplete-selection branch: zero dimensions and a false cap check, while the raw points
        // are still passed on as they are.
        return new BrowserResponseMessage.Authoring(
                points.first(),
                points.second(),
                false,
                "Incomplete selection",
                0,
                0,
                0,
                0L,
                false,
                clipboard.isPresent(),
                clipboardSummary.description(),
                clipboardSummary.width(),
                clipboardSummary.height(),
                clipboardSummary.length(),
                clipboardSummary.volume(),
                maxVolume,
                Optional.of(scriptPos),
                scriptSummary.description(),
                scriptSummary.present(),
                scriptSummary.spawnTriggerable(),
                scriptSummary.redstoneTriggerable(),
                scriptSummary.commands(),
                scriptSummary.structureMode(),
                scriptSummary.childId(),
                scriptSummary.listId(),
                scriptSummary.shiftX(),
                scriptSummary.shiftY(),
                scriptSummary.shiftZ(),
                scriptSummary.front(),
                scriptSummary.rotation(),
                scriptSummary.mirror(),
                structureListIds,
                structureLists,
                Optional.of(lootPos),
                lootSummary.description(),
                lootSummary.containerPresent(),
                lootSummary.rcigKey(),
                lootSummary.rcigMode(),
                lootSummary.vanillaTable(),
                lootSummary.vanillaSeed(),
                lootGeneratorIds,
                lootGenerators
        );
    }

    /**
     * Loads each generator by id and keeps only those that load. An id that yields Optional.empty
     * is dropped without a message.
     */
    private static List<BrowserResponseMessage.LootGeneratorSummary> lootGeneratorSummaries(List<String> ids) {
        return ids.stream()
                .map(id -> RecurrentComplexCommands.inventoryGeneratorLibrary().load(id)
                        .map(LegacyBrowserData::lootGeneratorSummary))
                .flatMap(Optional::stream)
                .toList();
    }

    private static BrowserResponseMessage.StructureListSummary structureListSummary(LegacyStructureListAuthoring.ListSummary summary) {
        // Numbers become strings for the client: weight through formatDouble and shifts through
        // Integer.toString. Front is lower-cased with Locale.ROOT, so its spelling does not change
        // with the server locale.
        List<BrowserResponseMessage.StructureListMemberSummary> members = summary.members().stream()
                .map(member -> new BrowserResponseMessage.StructureListMemberSummary(
                        member.entryKey(),
                        member.generationInfoId(),
                        member.childId(),
                        formatDouble(member.weight()),
                        Integer.toString(member.shiftX()),
                        Integer.toString(member.shiftY()),
                        Integer.toString(member.shiftZ()),
                        member.front().toLowerCase(Locale.ROOT),
                        member.editable(),
                        member.sourceKind(),
                        member.dependencyExpression(),
                        member.dependencySupported(),
                        member.dependencyMatches(),
                        member.dependencyWarnings()
                ))
                .toList();
        return new BrowserResponseMessage.StructureListSummary(summary.listId(), members);
    }

    /**
     * Min and max item counts are sent as strings. Generators flagged with advanced legacy data
     * carry a warning that a GUI save writes a simplified RCIG. Otherwise the warning is empty.
     */
    private static BrowserResponseMessage.LootGeneratorSummary lootGeneratorSummary(LegacyInventoryGenerator generator) {
        List<BrowserResponseMessage.LootEntrySummary> entries = generator.entries().stream()
                .map(LegacyBrowserData::lootEntrySummary)
                .toList();
        String editWarning = generator.advancedLegacyData()
                ? "Legacy advanced data detected; GUI edits save a simplified RCIG."
                : "";
        return new BrowserResponseMessage.LootGeneratorSummary(
                generator.id(),
                Integer.toString(generator.minItems()),
                Integer.toString(generator.maxItems()),
                editWarning,
                entries
        );
    }

    /**
     * Builds the notes column from whichever of three conditions hold, joined with ", ". For
     * example, damage 3, count 2 and a legacy tag give "damage 3, base x2, legacy NBT omitted".
     * Damage 0, count 1 and no tag give "".
     */
    private static BrowserResponseMessage.LootEntrySummary lootEntrySummary(LegacyInventoryGenerator.Entry entry) {
        String notes = "";
        if (entry.damage() != 0) {
            notes = "damage " + entry.damage();
        }
        if (entry.count() != 1) {
            // Each append checks for a blank string to decide whether a separator is needed, so
            // the order of the checks fixes the order of the notes.
            notes = notes.isBlank() ? "base x" + entry.count() : notes + ", base x" + entry.count();
        }
        if (entry.hasLegacyTag()) {
            notes = notes.isBlank() ? "legacy NBT omitted" : notes + ", legacy NBT omitted";
        }
        return new BrowserResponseMessage.LootEntrySummary(
                entry.itemId(),
                Integer.toString(entry.min()),
                Integer.toString(entry.max()),
                formatDouble(entry.weight()),
                notes
        );
    }

    /**
     * Clipboard fields for the authoring payload, taken from a selection or from fixed empty
     * values.
     */
    private record ClipboardSummary(String description, int width, int height, int length, long volume) {
        private static ClipboardSummary of(LegacySelection selection) {
            return new ClipboardSummary(
                    selection.describe(),
                    selection.width(),
                    selection.height(),
                    selection.length(),
                    selection.volume()
            );
        }

        private static ClipboardSummary empty() {
            return new ClipboardSummary("Clipboard empty", 0, 0, 0, 0L);
        }
    }

    /**
     * Script-block fields for the authoring payload. Shift, rotation and command weights are kept
     * as strings because the client receives them that way.
     */
    private record ScriptSummary(
            String description,
            boolean present,
            boolean spawnTriggerable,
            boolean redstoneTriggerable,
            List<BrowserResponseMessage.ScriptCommandEntry> commands,
            String structureMode,
            String childId,
            String listId,
            String shiftX,
            String shiftY,
            String shiftZ,
            String front,
            String rotation,
            boolean mirror
    ) {
        /**
         * Reads the block entity at the target position. Only a LegacyScriptBlockEntity produces
         * real values; anything else gives the placeholder summary.
         */
        private static ScriptSummary of(ServerPlayer player, BlockPos pos) {
            BlockEntity entity = player.level().getBlockEntity(pos);
            if (entity instanceof LegacyScriptBlockEntity script) {
                LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.show(player.level(), pos);
                // A missing command spec list is treated as empty. Weights use Double.toString
                // rather than formatDouble, so a weight of 1 appears as "1.0".
                List<BrowserResponseMessage.ScriptCommandEntry> commands = LegacyScriptBlockAuthoring.commandSpecs(player.level(), pos)
                        .orElse(List.of())
                        .stream()
                        .map(command -> new BrowserResponseMessage.ScriptCommandEntry(command.command(), Double.toString(command.weight())))
                        .toList();
                LegacyScriptBlockAuthoring.StructureSpec structure = LegacyScriptBlockAuthoring.structureSpec(player.level(), pos).orElse(null);
                // Without a structure spec, mode is "none", ids are empty, shifts and rotation are
                // "0", front is "north" and mirror is false. With one, mode is "simple" or "list"
                // as simpleMode decides.
                return new ScriptSummary(
                        result.message(),
                        true,
                        script.spawnTriggerable(),
                        script.redstoneTriggerable(),
                        commands,
                        structure == null ? "none" : (structure.simpleMode() ? "simple" : "list"),
                        structure == null ? "" : structure.childId(),
                        structure == null ? "" : structure.listId(),
                        structure == null ? "0" : Integer.toString(structure.shift().getX()),
                        structure == null ? "0" : Integer.toString(structure.shift().getY()),
                        structure == null ? "0" : Integer.toString(structure.shift().getZ()),
                        structure == null ? "north" : structure.front(),
                        structure == null ? "0" : Integer.toString(structure.rotation()),
                        structure != null && structure.mirror()
                );
            }
            // Placeholder when no script block is present. Note that spawnTriggerable is true here
            // while redstoneTriggerable is false.
            return new ScriptSummary(
                    "No RC script marker at " + pos.toShortString() + ".",
                    false,
                    true,
                    false,
                    List.of(),
                    "none",
                    "",
                    "",
                    "0",
                    "0",
                    "0",
                    "north",
                    "0",
                    false
            );
        }
    }

    /**
     * Treats null and whitespace-only strings alike. For example, blank("  ", "unknown") returns
     * "unknown".
     */
    private static String blank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Labels where a structure came from by matching substrings of its source string. The checks
     * run in order, so a source containing both "/config/" and "assets/" counts as "config/user".
     */
    private static String sourceKind(String source) {
        String value = source == null ? "" : source;
        // Both separators are checked so that Windows-style and Unix-style paths are recognised.
        if (value.contains("/config/") || value.contains("\\config\\")) {
            return "config/user";
        }
        if (value.contains("assets/")) {
            return "bundled";
        }
        // Prefix tags such as "schematic:name" mark structures that came from the schematic
        // library or from a conversion.
        if (value.startsWith("schematic:") || value.startsWith("schematic-convert:")) {
            return "schematic";
        }
        // A null or blank source gives "unknown". Any other unmatched source gives "structure
        // file".
        return value.isBlank() ? "unknown" : "structure file";
    }

    /**
     * Builds the structured generation panel: summaries per generation type, a one-line readiness
     * string, the edit-form state, and a capped warning list.
     */
    private static BrowserResponseMessage.Generation generationDetail(
            String sourceKind,
            boolean editable,
            LegacyStructureMetadataEditor.Summary metadata,
            LegacyStructureAnalyzer.Analysis analysis,
            LegacyNaturalGenerationInfo natural,
            LegacySaplingGenerationInfo sapling,
            LegacyDecorationGenerationInfo decoration,
            LegacyVanillaGenerationInfo vanilla,
            LegacyStructureMetadataEditor.TransformerSummary transformers,
            LegacyStructureMetadataEditor.TransformerDetails transformerDetails,
            LegacyDependencyExpression.Evaluation dependency,
            long compatibilityWarnings
    ) {
        boolean dependencyMatches = dependency.matches();
        // Natural generation counts as ready only if it is present, its placement is supported,
        // its weight is positive, at least one of the three vanilla dimensions has a positive
        // weight, and the dependency matches.
        boolean naturalReady = natural.naturalGenerationPresent()
                && natural.placementSupported()
                && natural.generationWeight() > 0.0D
                && (natural.dimensionWeight("minecraft:overworld") > 0.0D
                || natural.dimensionWeight("minecraft:the_nether") > 0.0D
                || natural.dimensionWeight("minecraft:the_end") > 0.0D)
                && dependencyMatches;
        boolean saplingReady = sapling.saplingGenerationPresent()
                && sapling.supported()
                && sapling.generationWeight() > 0.0D
                && dependencyMatches;
        // Decoration readiness checks both the decoration type support and the placement support,
        // but has no weight check, unlike natural and sapling.
        boolean decorationReady = decoration.decorationGenerationPresent()
                && decoration.supported()
                && decoration.placementInfo().placementSupported()
                && dependencyMatches;
        // Village readiness is the only one that also depends on a global config switch. Turning
        // off vanilla generation therefore reports false even for a valid structure.
        boolean villageReady = RCConfig.legacyVanillaEnabled()
                && vanilla.vanillaGenerationPresent()
                && vanilla.supported()
                && dependencyMatches;
        // Warnings are taken only from generation types that are present, at most 3 natural and 2
        // from each other type, so the list has at most 9 entries. Non-natural warnings are
        // prefixed with their type.
        List<String> warnings = new ArrayList<>();
        if (natural.naturalGenerationPresent()) {
            warnings.addAll(natural.warnings().stream().limit(3).toList());
        }
        if (sapling.saplingGenerationPresent()) {
            warnings.addAll(sapling.warnings().stream().limit(2).map(warning -> "sapling: " + warning).toList());
        }
        if (decoration.decorationGenerationPresent()) {
            warnings.addAll(decoration.warnings().stream().limit(2).map(warning -> "decoration: " + warning).toList());
        }
        if (vanilla.vanillaGenerationPresent()) {
            warnings.addAll(vanilla.warnings().stream().limit(2).map(warning -> "village: " + warning).toList());
        }
        // The readiness string reads, for example, "ready: natural=true, sapling=false,
        // decoration=false, village=false, dependency=true, compatibilityWarnings=2".
        return new BrowserResponseMessage.Generation(
                editable,
                sourceKind,
                metadata.authors(),
                metadata.comment(),
                metadata.weblink(),
                metadata.generationInfoCount(),
                analysis.generationTypes().isEmpty() ? "none" : String.join(", ", analysis.generationTypes()),
                naturalSummary(natural),
                saplingSummary(sapling),
                decorationSummary(decoration),
                villageSummary(vanilla),
                transformers.describe(),
                metadata.rotatable(),
                metadata.mirrorable(),
                metadata.blocking(),
                "ready: natural=" + naturalReady
                        + ", sapling=" + saplingReady
                        + ", decoration=" + decorationReady
                        + ", village=" + villageReady
                        + ", dependency=" + dependencyMatches
                        + ", compatibilityWarnings=" + compatibilityWarnings,
                generationEditState(natural, sapling, decoration, vanilla, transformers, transformerDetails, dependency),
                warnings
        );
    }

    /**
     * Initial values for the client's edit form. Where a generation type is absent, defaults are
     * used: weight 1, baseline 0, village cap 1. For example, an absent natural info shows
     * category "decoration" unless the info reports a non-blank one.
     */
    private static BrowserResponseMessage.GenerationEditState generationEditState(
            LegacyNaturalGenerationInfo natural,
            LegacySaplingGenerationInfo sapling,
            LegacyDecorationGenerationInfo decoration,
            LegacyVanillaGenerationInfo vanilla,
            LegacyStructureMetadataEditor.TransformerSummary transformers,
            LegacyStructureMetadataEditor.TransformerDetails transformerDetails,
            LegacyDependencyExpression.Evaluation dependency
    ) {
        BlockPos saplingShift = sapling.spawnShift();
        BlockPos decorationShift = decoration.spawnShift();
        BlockPos villageShift = vanilla.spawnShift();
        // The village cap is rounded to a long, floored at 0 and cast to int. For example,
        // maxBaseLimit 2.6 gives "3" and -1.0 gives "0". Dimension rule summaries are prefixed
        // with their preset, using "overworld" when the preset is blank.
        return new BrowserResponseMessage.GenerationEditState(
                blank(natural.generationCategory(), "decoration"),
                formatDouble(natural.naturalGenerationPresent() ? natural.generationWeight() : 1.0D),
                Integer.toString(natural.naturalGenerationPresent() ? natural.baseline() : 0),
                naturalDimensionPreset(natural),
                formatDouble(sapling.saplingGenerationPresent() ? sapling.generationWeight() : 1.0D),
                saplingType(sapling),
                saplingPattern(sapling),
                Integer.toString(saplingShift.getX()),
                Integer.toString(saplingShift.getY()),
                Integer.toString(saplingShift.getZ()),
                formatDouble(decoration.decorationGenerationPresent() ? decoration.generationWeight() : 1.0D),
                decorationType(decoration),
                Integer.toString(decorationShift.getX()),
                Integer.toString(decorationShift.getY()),
                Integer.toString(decorationShift.getZ()),
                villageBiomePreset(vanilla.biomeExpression()),
                vanilla.front().getName().toLowerCase(Locale.ROOT),
                formatDouble(vanilla.vanillaGenerationPresent() ? vanilla.generationWeight() : 1.0D),
                Integer.toString((int) Math.max(0L, Math.round(vanilla.vanillaGenerationPresent() ? vanilla.maxBaseLimit() : 1.0D))),
                Integer.toString(villageShift.getX()),
                Integer.toString(villageShift.getY()),
                Integer.toString(villageShift.getZ()),
                transformers.blend(),
                transformers.naturalAir(),
                transformers.preserveAir(),
                transformers.ruins(),
                transformers.ruinsSummary(),
                transformerDetails.blendDistance(),
                transformerDetails.blendRandomization(),
                transformerDetails.blendSource(),
                transformerDetails.blendDest(),
                transformerDetails.naturalAirDistance(),
                transformerDetails.naturalAirRandomization(),
                transformerDetails.naturalAirSource(),
                transformerDetails.naturalAirDest(),
                transformerDetails.preserveAirSource(),
                transformerDetails.preserveAirDest(),
                transformerDetails.ruinsDirection(),
                transformerDetails.ruinsMinDecay(),
                transformerDetails.ruinsMaxDecay(),
                transformerDetails.ruinsChaos(),
                transformerDetails.ruinsDensity(),
                transformerDetails.ruinsGravity(),
                transformerDetails.ruinsErosion(),
                transformerDetails.ruinsVines(),
                transformerDetails.ruinsCobwebs(),
                dependency.expression(),
                dependency.summary(),
                biomeRulesSummary(natural.biomeWeights()),
                "preset=" + blank(natural.dimensionWeightsPreset(), "overworld")
                        + ", " + dimensionRulesSummary(natural.dimensionWeights()),
                biomeRulesSummary(decoration.biomeWeights()),
                "preset=" + blank(decoration.dimensionWeightsPreset(), "overworld")
                        + ", " + dimensionRulesSummary(decoration.dimensionWeights()),
                vanilla.biomeExpression()
        );
    }

    /**
     * One-line natural summary. The placer shows the preset when one is set, otherwise the
     * placement kind's lower-cased name.
     */
    private static String naturalSummary(LegacyNaturalGenerationInfo info) {
        if (!info.naturalGenerationPresent()) {
            return "none";
        }
        String placer = info.placerPreset().isBlank() ? info.placementKind().name().toLowerCase() : info.placerPreset();
        return "category=" + info.generationCategory()
                + ", weight=" + formatDouble(info.generationWeight())
                + ", placer=" + placer
                + ", baseline=" + info.baseline()
                + ", dims ow/nether/end=" + formatDouble(info.dimensionWeight("minecraft:overworld"))
                + "/" + formatDouble(info.dimensionWeight("minecraft:the_nether"))
                + "/" + formatDouble(info.dimensionWeight("minecraft:the_end"));
    }

    /**
     * Sapling summary with weight, complexity and the shift written as "x y z".
     */
    private static String saplingSummary(LegacySaplingGenerationInfo info) {
        if (!info.saplingGenerationPresent()) {
            return "none";
        }
        return "weight=" + formatDouble(info.generationWeight())
                + ", complexity=" + info.complexity()
                + ", shift=" + pos(info.spawnShift());
    }

    /**
     * A null decoration type shows as "unsupported" rather than failing.
     */
    private static String decorationSummary(LegacyDecorationGenerationInfo info) {
        if (!info.decorationGenerationPresent()) {
            return "none";
        }
        return "type=" + (info.type() == null ? "unsupported" : info.type().name().toLowerCase())
                + ", weight=" + formatDouble(info.generationWeight())
                + ", shift=" + pos(info.spawnShift())
                + ", overworld=" + info.overworldAllowed();
    }

    /**
     * The cap is shown as a min..max range through formatDouble. For example, 1.0 and 2.5 give
     * "1..2.500".
     */
    private static String villageSummary(LegacyVanillaGenerationInfo info) {
        if (!info.vanillaGenerationPresent()) {
            return "none";
        }
        return "weight=" + formatDouble(info.generationWeight())
                + ", front=" + info.front().getName()
                + ", shift=" + pos(info.spawnShift())
                + ", biome=" + blank(info.biomeExpression(), "any")
                + ", cap=" + formatDouble(info.minBaseLimit()) + ".." + formatDouble(info.maxBaseLimit());
    }

    /**
     * Describes at most the first three biome rules and appends ", ..." when more exist. An empty
     * list means no restriction and shows "any".
     */
    private static String biomeRulesSummary(List<LegacyNaturalGenerationInfo.BiomeWeight> weights) {
        if (weights.isEmpty()) {
            return "any";
        }
        String summary = weights.stream()
                .limit(3)
                .map(rule -> {
                    String label = LegacySimpleGenerationRules.describeBiomeExpression(rule.expression());
                    // Zero or negative weights read as "block", weights within 1e-6 of 1 read as
                    // "allow", and others show their value. For example, weights 0, 1.0 and 2.5
                    // give "block A, allow B, weight C=2.500".
                    if (rule.weight() <= 0.0D) {
                        return "block " + label;
                    }
                    if (Math.abs(rule.weight() - 1.0D) < 1.0E-6D) {
                        return "allow " + label;
                    }
                    return "weight " + label + "=" + formatDouble(rule.weight());
                })
                .collect(Collectors.joining(", "));
        return weights.size() > 3 ? summary + ", ..." : summary;
    }

    /**
     * Same three-rule format as biomeRulesSummary, with labels from the dimension expression
     * instead of the biome expression.
     */
    private static String dimensionRulesSummary(List<LegacyNaturalGenerationInfo.DimensionWeight> weights) {
        if (weights.isEmpty()) {
            return "any";
        }
        String summary = weights.stream()
                .limit(3)
                .map(rule -> {
                    String label = LegacySimpleGenerationRules.describeDimensionExpression(rule.expression());
                    if (rule.weight() <= 0.0D) {
                        return "block " + label;
                    }
                    if (Math.abs(rule.weight() - 1.0D) < 1.0E-6D) {
                        return "allow " + label;
                    }
                    return "weight " + label + "=" + formatDouble(rule.weight());
                })
                .collect(Collectors.joining(", "));
        return weights.size() > 3 ? summary + ", ..." : summary;
    }

    /**
     * Returns a stored preset if it is one of the four known names. Otherwise it derives one from
     * the three vanilla dimension weights.
     */
    private static String naturalDimensionPreset(LegacyNaturalGenerationInfo info) {
        String preset = info.dimensionWeightsPreset();
        if (List.of("overworld", "nether", "end", "all").contains(preset)) {
            return preset;
        }
        double overworld = info.dimensionWeight("minecraft:overworld");
        double nether = info.dimensionWeight("minecraft:the_nether");
        double end = info.dimensionWeight("minecraft:the_end");
        // For example, overworld 1, nether 1 and end 0 fit none of the three tests and fall
        // through to "overworld". So does a case with all three weights at zero.
        if (overworld > 0.0D && nether > 0.0D && end > 0.0D) {
            return "all";
        }
        if (nether > 0.0D && overworld <= 0.0D && end <= 0.0D) {
            return "nether";
        }
        if (end > 0.0D && overworld <= 0.0D && nether <= 0.0D) {
            return "end";
        }
        return "overworld";
    }

    /**
     * Uses the first slot's sapling type and falls back to "oak" when the pattern has no slots.
     */
    private static String saplingType(LegacySaplingGenerationInfo info) {
        return info.pattern().slots().stream()
                .findFirst()
                .map(slot -> slot.saplingType().name().toLowerCase(Locale.ROOT))
                .orElse("oak");
    }

    /**
     * Four or more slots count as "2x2". Any smaller count, zero included, counts as "single".
     */
    private static String saplingPattern(LegacySaplingGenerationInfo info) {
        return info.pattern().slots().size() >= 4 ? "2x2" : "single";
    }

    /**
     * A missing or unsupported decoration type is shown in the form as "tree".
     */
    private static String decorationType(LegacyDecorationGenerationInfo info) {
        return info.type() == null || !info.type().supported()
                ? "tree"
                : info.type().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Maps a biome expression to a form preset only on an exact match after trimming. Matching is
     * case-sensitive, so "$plains" gives "any". Null or unknown expressions also give "any".
     */
    private static String villageBiomePreset(String biomeExpression) {
        String value = biomeExpression == null ? "" : biomeExpression.trim();
        return switch (value) {
            case "$PLAINS" -> "plains";
            case "type=desert" -> "desert";
            case "$SAVANNA" -> "savanna";
            case "type=taiga" -> "taiga";
            case "$SNOWY" -> "snowy";
            default -> "any";
        };
    }

    /**
     * Space-separated coordinates, for example "0 -1 2".
     */
    private static String pos(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * Values within 1e-6 of a whole number print as integers. For example, 3.0000001 gives "3" and
     * -2.0 gives "-2". Any other value prints with three decimals under Locale.ROOT, so the
     * decimal point is always ".", for example 0.25 gives "0.250".
     */
    private static String formatDouble(double value) {
        if (Math.abs(value - Math.rint(value)) < 1.0E-6D) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Failure reply that keeps the requested page number but reports one page, zero total and no
     * rows or detail. The false flag together with the status text carries the error to the
     * client.
     */
    private static BrowserResponseMessage failure(BrowserRequestMessage request, String status) {
        return new BrowserResponseMessage(request.tab(), request.filter(), request.page(), 1, 0, List.of(), Optional.empty(), false, status);
    }
}
