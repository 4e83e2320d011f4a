package elvinor.reccomplex.commands;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGeneratorStructureIndex;
import elvinor.reccomplex.legacy.LegacyLootAuthoring;
import elvinor.reccomplex.legacy.LegacyLootContainerAuthoring;
import elvinor.reccomplex.legacy.LegacyMissingBlockReplacements;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocator;
import elvinor.reccomplex.worldgen.RCStructureFootprintIndex;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static handlers and suggestion providers for the rc command tree. Handlers return 1 on success
 * and 0 on failure, and report their outcome to the command source.
 */
public final class RecurrentComplexCommands
{
    private static final List<String> GENERATION_CATEGORIES = List.of(
        "decoration",
        "frequent",
        "adventure",
        "rare",
        "ultrarare"
    );
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    /**
     * Bare names, a biome tag and a namespaced biome id are mixed here, so suggestions show each
     * accepted form.
     */
    private static final List<String> SIMPLE_BIOME_RULES = List.of(
        "plains", "forest", "desert", "snowy", "ocean", "river", "savanna", "taiga", "jungle", "swamp", "badlands",
        "#minecraft:is_forest", "minecraft:plains"
    );
    /**
     * Offered only as the value token of "rc struclist front".
     */
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");

    /**
     * getPlayerOrException throws for non-player sources, so script block edits need a player. The
     * player's UUID is passed through to the authoring call.
     */
    public static int scriptStructureTransform(CommandSourceStack source, BlockPos pos, int rotation, boolean flip) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.transformStructure(source.getLevel(), player.getUUID(), pos, rotation, flip);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptTrigger(CommandSourceStack source, BlockPos pos, LegacyScriptBlockAuthoring.Trigger trigger, boolean enabled) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setTrigger(source.getLevel(), player.getUUID(), pos, trigger, enabled);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptClearMarker(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearMarker(source.getLevel(), player.getUUID(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Read-only, so there is no catch here, unlike the commands that change generator files.
     */
    public static int lootList(CommandSourceStack source, String filter)
    {
        LegacyLootAuthoring.Result result = LegacyLootAuthoring.list(inventoryGeneratorLibrary(), filter);
        sendLootResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int lootShow(CommandSourceStack source, String id)
    {
        LegacyLootAuthoring.Result result = LegacyLootAuthoring.show(inventoryGeneratorLibrary(), id);
        sendLootResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Commands that change generator files catch I/O and runtime errors. A failed write then shows
     * up as a chat failure and a result of 0, not as an uncaught command exception.
     */
    public static int lootCreate(CommandSourceStack source, String id)
    {
        try
        {
            LegacyLootAuthoring.Result result = LegacyLootAuthoring.create(inventoryGeneratorLibrary(), id);
            sendLootResult(source, result);
            return result.success() ? 1 : 0;
        }
        catch (IOException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to create RC inventory generator: " + e.getMessage()));
            return 0;
        }
    }

    public static int lootDelete(CommandSourceStack source, String id)
    {
        try
        {
            LegacyLootAuthoring.Result result = LegacyLootAuthoring.delete(inventoryGeneratorLibrary(), id);
            sendLootResult(source, result);
            return result.success() ? 1 : 0;
        }
        catch (IOException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to delete RC inventory generator: " + e.getMessage()));
            return 0;
        }
    }

    public static int lootSetRange(CommandSourceStack source, String id, int minItems, int maxItems)
    {
        try
        {
            LegacyLootAuthoring.Result result = LegacyLootAuthoring.setRange(inventoryGeneratorLibrary(), id, minItems, maxItems);
            sendLootResult(source, result);
            return result.success() ? 1 : 0;
        }
        catch (IOException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to update RC inventory generator: " + e.getMessage()));
            return 0;
        }
    }

    public static int lootEntryAdd(CommandSourceStack source, String id, String item, int min, int max, double weight)
    {
        try
        {
            LegacyLootAuthoring.Result result = LegacyLootAuthoring.addEntry(inventoryGeneratorLibrary(), id, item, min, max, weight);
            sendLootResult(source, result);
            return result.success() ? 1 : 0;
        }
        catch (IOException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to add RC inventory generator entry: " + e.getMessage()));
            return 0;
        }
    }

    public static int lootEntryUpdate(CommandSourceStack source, String id, int index, String item, int min, int max, double weight)
    {
        try
        {
            LegacyLootAuthoring.Result result = LegacyLootAuthoring.updateEntry(inventoryGeneratorLibrary(), id, index, item, min, max, weight);
            sendLootResult(source, result);
            return result.success() ? 1 : 0;
        }
        catch (IOException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to update RC inventory generator entry: " + e.getMessage()));
            return 0;
        }
    }

    public static int lootEntryRemove(CommandSourceStack source, String id, int index)
    {
        try
        {
            LegacyLootAuthoring.Result result = LegacyLootAuthoring.removeEntry(inventoryGeneratorLibrary(), id, index);
            sendLootResult(source, result);
            return result.success() ? 1 : 0;
        }
        catch (IOException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to remove RC inventory generator entry: " + e.getMessage()));
            return 0;
        }
    }

    public static int lootContainerShow(CommandSourceStack source, BlockPos pos)
    {
        LegacyLootContainerAuthoring.Result result = LegacyLootContainerAuthoring.show(source.getLevel(), pos);
        sendLootResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * The mode text is parsed before the call. The existence predicate lets setRcig reject ids
     * whose generator cannot be loaded.
     */
    public static int lootContainerRcig(CommandSourceStack source, BlockPos pos, String id, String mode) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyLootContainerAuthoring.Result result = LegacyLootContainerAuthoring.setRcig(source.getLevel(), player.getUUID(), pos, id,
            LegacyLootContainerAuthoring.MarkerMode.parse(mode), RecurrentComplexCommands::legacyInventoryGeneratorExists);
        sendLootResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int lootContainerVanilla(CommandSourceStack source, BlockPos pos, String lootTable, OptionalLong seed) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyLootContainerAuthoring.Result result = LegacyLootContainerAuthoring.setVanilla(source.getLevel(), player.getUUID(), pos, lootTable, seed);
        sendLootResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int lootContainerClear(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyLootContainerAuthoring.Result result = LegacyLootContainerAuthoring.clear(source.getLevel(), player.getUUID(), pos);
        sendLootResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Success messages are sent with broadcast set to false, so they go only to the command
     * source.
     */
    private static void sendScriptResult(CommandSourceStack source, LegacyScriptBlockAuthoring.Result result)
    {
        if (result.success())
        {
            source.sendSuccess(() -> Component.literal(result.message()), false);
        }
        else
        {
            source.sendFailure(Component.literal(result.message()));
        }
    }

    private static void sendLootResult(CommandSourceStack source, LegacyLootAuthoring.Result result)
    {
        if (result.success())
        {
            source.sendSuccess(() -> Component.literal(result.message()), false);
        }
        else
        {
            source.sendFailure(Component.literal(result.message()));
        }
    }

    /**
     * This overload matches the loot authoring one but takes the container result type.
     */
    private static void sendLootResult(CommandSourceStack source, LegacyLootContainerAuthoring.Result result)
    {
        if (result.success())
        {
            source.sendSuccess(() -> Component.literal(result.message()), false);
        }
        else
        {
            source.sendFailure(Component.literal(result.message()));
        }
    }

    /**
     * Any load failure, whether an I/O error, a load exception or a runtime error, counts as "does
     * not exist". The conversion report is created just for this call and then discarded.
     */
    private static boolean legacyStructureExists(String id)
    {
        try
        {
            return legacyStructureLibrary().load(id, new LegacyConversionReport()).isPresent();
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * A structure list with no entries is reported as missing, the same as an unknown id.
     */
    private static boolean legacyStructureListExists(String id)
    {
        try
        {
            return !new LegacyGeneratorStructureIndex(legacyStructureLibrary()).structureListEntries(id).isEmpty();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Passed to setRcig as the existence check, so a generator that cannot be loaded is treated as
     * absent.
     */
    private static boolean legacyInventoryGeneratorExists(String id)
    {
        try
        {
            return inventoryGeneratorLibrary().load(id).isPresent();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Each of the three lines is sent only if at least one of the counters in its condition is
     * positive, so a plain placement adds no extra chat lines.
     */
    private static void sendPlacementDetails(CommandSourceStack source, LegacyStructurePlacer.PlacementResult placement)
    {
        if (placement.placeholdersPreserved() > 0 || placement.airCleared() > 0 || placement.naturalBlocksFilled() > 0 || placement.internalMarkersSkipped() > 0)
        {
            source.sendSuccess(() -> Component.literal("Placement semantics: preserved " + placement.placeholdersPreserved()
                + " placeholder/void spaces, cleared " + placement.airCleared()
                + " placeholder spaces, filled " + placement.naturalBlocksFilled()
                + " natural blocks, skipped " + placement.internalMarkersSkipped()
                + " internal action markers."), false);
        }
        if (placement.ruinedBlocksSkipped() > 0 || placement.ruinsFallingBlocks() > 0 || placement.ruinsErodedBlocks() > 0
            || placement.ruinsDecorationsPlaced() > 0 || placement.ruinsAttachmentsRemoved() > 0)
        {
            source.sendSuccess(() -> Component.literal("Ruins transformer: skipped " + placement.ruinedBlocksSkipped()
                + " decayed blocks, marked " + placement.ruinsFallingBlocks()
                + " falling blocks, landed " + placement.ruinsFallenBlocks()
                + ", failed to land " + placement.ruinsFallSkipped()
                + ", eroded " + placement.ruinsErodedBlocks()
                + " blocks, placed " + placement.ruinsDecorationsPlaced()
                + " vine/cobweb decorations, removed " + placement.ruinsAttachmentsRemoved()
                + " unsupported attachments."), false);
        }
        if (placement.blockEntitiesApplied() > 0 || placement.blockEntitiesSkipped() > 0 || placement.entitiesPlaced() > 0 || placement.entitiesSkipped() > 0
            || placement.corruptedEntitiesSkipped() > 0)
        {
            source.sendSuccess(() -> Component.literal("Applied " + placement.blockEntitiesApplied() + " legacy block entities; skipped "
                + placement.blockEntitiesSkipped() + " block entities; placed " + placement.entitiesPlaced() + " entities, skipped "
                + placement.entitiesSkipped() + " missing entities and " + placement.corruptedEntitiesSkipped() + " corrupted entities."), false);
        }
    }

    /**
     * Records the placed structure's bounds in the footprint index so later lookups can find it.
     * Nothing is recorded when the placement put nothing into the world.
     */
    private static void recordRcFootprint(CommandSourceStack source, LegacyStructure structure, BlockPos origin, LegacyPlacementSettings settings,
        String kind, LegacyStructurePlacer.PlacementResult placement)
    {
        if (!hasRecordableFootprint(placement))
        {
            return;
        }
        // Width, height and length come from re-reading the structure's world data, not from the
        // placement result. Failures are only logged, so a recording problem never fails a
        // placement that already happened.
        try
        {
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            RCStructureFootprintIndex.record(source.getLevel(), structure.id(), origin, settings.transform(), kind,
                blockCollection.width(), blockCollection.height(), blockCollection.length());
        }
        catch (LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Could not record RC structure footprint for '{}'", structure.id(), e);
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.warn("Unexpected RC footprint recording failure for '{}'", structure.id(), e);
        }
    }

    /**
     * A null placement never records a footprint. Otherwise anything placed counts, including
     * placements that only filled natural blocks or only spawned entities.
     */
    private static boolean hasRecordableFootprint(LegacyStructurePlacer.PlacementResult placement)
    {
        return placement != null && placement.blocksPlaced()
            + placement.naturalBlocksFilled()
            + placement.blockEntitiesApplied()
            + placement.entitiesPlaced() > 0;
    }

    /**
     * Sends nothing when the report is empty. Otherwise it sends one summary line with per-kind
     * counts, then up to 8 notes in chat. Every note is written to the log, at warn or debug
     * depending on shouldWarn.
     */
    private static void sendReport(CommandSourceStack source, LegacyConversionReport report)
    {
        if (!report.hasEntries())
        {
            return;
        }

        source.sendSuccess(() -> Component.literal("Legacy conversion report: "
            + report.entries().size()
            + " unique notes. Missing blocks: "
            + report.count(LegacyConversionReport.Kind.MISSING_BLOCK)
            + ", replacements: "
            + report.count(LegacyConversionReport.Kind.BLOCK_REPLACEMENT)
            + ", bad replacements: "
            + report.count(LegacyConversionReport.Kind.INVALID_BLOCK_REPLACEMENT)
            + ", unresolved blockstates: "
            + report.count(LegacyConversionReport.Kind.UNRESOLVED_BLOCK_STATE)
            + ", missing items: "
            + report.count(LegacyConversionReport.Kind.MISSING_ITEM)
            + ", skipped entities: "
            + report.count(LegacyConversionReport.Kind.MISSING_ENTITY)
            + ", internal markers: "
            + report.count(LegacyConversionReport.Kind.INTERNAL_MARKER)
            + ", unresolved NBT: "
            + report.count(LegacyConversionReport.Kind.UNRESOLVED_NBT)
            + "."), false);

        // Chat is capped at 8 notes so a large conversion does not flood it. The remainder are
        // only in the log.
        report.entries().stream().limit(8).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.kind() + " " + entry.id() + ": " + entry.details()), false));
        if (report.entries().size() > 8)
        {
            source.sendSuccess(() -> Component.literal("Additional conversion notes were logged; showing first 8 in chat."), false);
        }

        report.entries().forEach(entry -> {
            if (LegacyConversionReport.shouldWarn(entry))
            {
                RecurrentComplex.LOGGER.warn("Legacy conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
            else
            {
                RecurrentComplex.LOGGER.debug("Legacy conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
    }

    private static CompletableFuture<Suggestions> suggestLegacyStructures(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(legacyStructureLibrary().availableIds(), builder);
    }

    private static CompletableFuture<Suggestions> suggestStructureLists(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(structureListAuthoring().listIds(), builder);
    }

    /**
     * Suggests for a greedy tail of the form "<list> <child> [front]". Each branch offsets the
     * builder to where the current token starts, so a suggestion replaces only that token and not
     * the whole tail. Once the user has typed past the token that can take suggestions, nothing is
     * offered.
     */
    private static CompletableFuture<Suggestions> suggestStructureListMutationTail(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        String remaining = builder.getRemaining();
        // With no whitespace yet, the user is still typing the list id. An empty tail also lands
        // here.
        int firstSpace = whitespaceAtOrAfter(remaining, 0);
        if (firstSpace < 0)
        {
            return SharedSuggestionProvider.suggest(structureListAuthoring().listIds(), builder);
        }

        // Runs of spaces between tokens are skipped. If the tail ends in spaces, childStart equals
        // the tail length and the child token is empty.
        int childStart = skipWhitespace(remaining, firstSpace);
        // A result of -1 means the child token is the last one, so it is still being typed and
        // gets structure id suggestions.
        int childEnd = whitespaceAtOrAfter(remaining, childStart);
        if (childEnd < 0)
        {
            return SharedSuggestionProvider.suggest(legacyStructureLibrary().availableIds(), builder.createOffset(builder.getStart() + childStart));
        }

        int valueStart = skipWhitespace(remaining, childEnd);
        // The whole command line is checked, case-insensitively with Locale.ROOT, because the tail
        // alone cannot tell which struclist subcommand it belongs to. Only lines starting exactly
        // "rc struclist front " get a third token suggested from VILLAGE_FRONTS.
        String inputLower = context.getInput().toLowerCase(Locale.ROOT);
        if (inputLower.startsWith("rc struclist front ")
            && whitespaceAtOrAfter(remaining, valueStart) < 0)
        {
            return SharedSuggestionProvider.suggest(VILLAGE_FRONTS, builder.createOffset(builder.getStart() + valueStart));
        }

        return Suggestions.empty();
    }

    /**
     * Returns the index of the first whitespace at or after start, or -1 if there is none. A
     * negative start is clamped to 0. For example, "abc def" from 0 gives 3, and "abc" gives -1.
     */
    private static int whitespaceAtOrAfter(String value, int start)
    {
        for (int i = Math.max(0, start); i < value.length(); i++)
        {
            if (Character.isWhitespace(value.charAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first non-whitespace index at or after start, or value.length() when only
     * whitespace remains. For example, "list  child" from 4 gives 6.
     */
    private static int skipWhitespace(String value, int start)
    {
        int index = Math.max(0, start);
        while (index < value.length() && Character.isWhitespace(value.charAt(index)))
        {
            index++;
        }
        return index;
    }

    private static CompletableFuture<Suggestions> suggestMissingReplacementKeys(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(missingBlockReplacements().rules().stream().map(LegacyMissingBlockReplacements.Rule::key).toList(), builder);
    }

    private static CompletableFuture<Suggestions> suggestNaturalStructures(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(RCNaturalStructureLocator.suggestableNaturalIds(), builder);
    }

    private static CompletableFuture<Suggestions> suggestSchematics(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(schematicLibrary().availableNames(), builder);
    }

    private static CompletableFuture<Suggestions> suggestInventoryGenerators(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(inventoryGeneratorLibrary().availableIds(), builder);
    }

    private record ParsedPlaceLegacyTail(String id, BlockPos target, boolean explicitTarget, LegacyPlacementSettings settings)
    {
    }

    private record ParsedGenerateTail(String id, Optional<BlockPos> anchor, OptionalInt fixedY, Optional<LegacyPlacementTransform> transform)
    {
    }

    private record ParsedLocateTail(String id, int radius, RCNaturalStructureLocator.MatchMode mode, String error)
    {
        static ParsedLocateTail valid(String id, int radius, RCNaturalStructureLocator.MatchMode mode)
        {
            return new ParsedLocateTail(id, radius, mode, "");
        }

        /**
         * The id, radius and mode are placeholders. Only the error is meaningful when valid() is
         * false.
         */
        static ParsedLocateTail invalid(String error)
        {
            return new ParsedLocateTail("", 100, RCNaturalStructureLocator.MatchMode.EXACT, error);
        }

        boolean valid()
        {
            return error == null || error.isBlank();
        }
    }

    private record ParsedSampleTail(String id, int radius, RCNaturalStructureLocator.MatchMode mode, boolean detail, String error)
    {
        static ParsedSampleTail valid(String id, int radius, RCNaturalStructureLocator.MatchMode mode, boolean detail)
        {
            return new ParsedSampleTail(id, radius, mode, detail, "");
        }

        /**
         * As with ParsedLocateTail, only the error carries meaning for an invalid result.
         */
        static ParsedSampleTail invalid(String error)
        {
            return new ParsedSampleTail("", 100, RCNaturalStructureLocator.MatchMode.EXACT, false, error);
        }

        boolean valid()
        {
            return error == null || error.isBlank();
        }
    }

    private record ParsedSurveyTail(
        String id,
        int radius,
        int centers,
        int spacing,
        RCNaturalStructureLocator.MatchMode mode,
        boolean detail,
        String error
    )
    {
        static ParsedSurveyTail valid(String id, int radius, int centers, int spacing, RCNaturalStructureLocator.MatchMode mode, boolean detail)
        {
            return new ParsedSurveyTail(id, radius, centers, spacing, mode, detail, "");
        }

        /**
         * Placeholder values for a failed parse: an empty id, radius 100, 3 centers, and the
         * default spacing for that radius with EXACT matching. Callers should check valid() before
         * using them.
         */
        static ParsedSurveyTail invalid(String error)
        {
            int radius = 100;
            return new ParsedSurveyTail("", radius, 3, RCNaturalStructureLocator.defaultSurveySpacing(radius), RCNaturalStructureLocator.MatchMode.EXACT, false, error);
        }

        /**
         * A null or blank error means success, which is why valid() passes an empty error.
         */
        boolean valid()
        {
            return error == null || error.isBlank();
        }
    }

    private static CompletableFuture<Suggestions> suggestGenerationCategories(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(GENERATION_CATEGORIES, builder);
    }

    private static CompletableFuture<Suggestions> suggestSaplingTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(SAPLING_TYPES, builder);
    }

    private static CompletableFuture<Suggestions> suggestSaplingPatterns(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(SAPLING_PATTERNS, builder);
    }

    private static CompletableFuture<Suggestions> suggestDecorationTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(DECORATION_TYPES, builder);
    }

    private static CompletableFuture<Suggestions> suggestVillageBiomes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(VILLAGE_BIOME_PRESETS, builder);
    }

    private static CompletableFuture<Suggestions> suggestSimpleBiomeRules(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.suggest(SIMPLE_BIOME_RULES, builder);
    }
}
