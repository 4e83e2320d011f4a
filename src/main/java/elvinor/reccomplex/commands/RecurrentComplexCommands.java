package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyBlockStateResolver;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyGeneratorStructureIndex;
import elvinor.reccomplex.legacy.LegacyInventoryGeneratorLibrary;
import elvinor.reccomplex.legacy.LegacyLootAuthoring;
import elvinor.reccomplex.legacy.LegacyLootContainerAuthoring;
import elvinor.reccomplex.legacy.LegacyMissingBlockApplier;
import elvinor.reccomplex.legacy.LegacyMissingBlockReplacements;
import elvinor.reccomplex.legacy.LegacyMissingBlockSummary;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacySchematicReader;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySimpleGenerationRules;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureCopyService;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureListAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureTraits;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.LegacyUndoManager;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyDecorationStructureSelector;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalStructureSelector;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerator;
import elvinor.reccomplex.worldgen.LegacySaplingStructureSelector;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;
import elvinor.reccomplex.worldgen.RCDimensionPolicy;
import elvinor.reccomplex.worldgen.RCExplicitNaturalGenerator;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocateJobs;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocator;
import elvinor.reccomplex.worldgen.RCNaturalStructurePlanner;
import elvinor.reccomplex.worldgen.RCNaturalStructureRates;
import elvinor.reccomplex.worldgen.RCNaturalStructureStats;
import elvinor.reccomplex.worldgen.RCStructureFootprintIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Builds the single "rc" command tree for Brigadier. All members are static, so the map below
 * lives as long as the class is loaded and is shared by every command source.
 *
 * Builds the Brigadier command trees for Recurrent Complex. Each builder returns an unregistered
 * node, which the caller attaches under its own root. Permission levels are set per node with
 * RCPermissions.requires, so a subtree without one inherits only whatever its parent demands.
 *
 * Builds the Brigadier subtrees for the structure generation commands. Each method returns a new,
 * unregistered builder, so a subtree can be attached under more than one parent. Suggestion
 * providers only offer completions; they never reject input, so every handler must cope with ids
 * and names that do not exist.
 *
 * Builds the Brigadier literal trees for this mod's subcommands. Every executing handler receives
 * the command source and the parsed argument values.
 *
 * Brigadier-style handlers for the /rc worldgen sample, survey, stats and balance subcommands.
 * Each returns 1 on success and 0 after sending a failure message to the source.
 *
 * Chat-facing report handlers for the legacy worldgen, sapling, decoration and village bridges.
 * Every handler sends with the broadcast flag false, so only the caller sees the output. Most
 * return at least 1, so an empty catalog or queue still gives a nonzero command result.
 *
 * Command handlers that inspect legacy Recurrent Complex structure metadata and report it to the
 * command source as chat lines. Each handler loads through legacyStructureLibrary(). Its int
 * return is the command result, where 0 means the lookup failed or the structure is not usable for
 * the checked mode.
 *
 * These are command handlers for legacy RC structures. Each returns 0 on failure and a positive
 * value on success: 1 for single-structure commands, and a count for listing and reloading.
 *
 * Command handlers for the /rc tree. Each returns a Brigadier result count: 0 signals failure, and
 * every success path returns at least 1.
 *
 * Static handlers and suggestion providers for the rc command tree. Handlers return 1 on success
 * and 0 on failure, and report their outcome to the command source.
 */
public final class RecurrentComplexCommands
{
    private static final int MAX_CHAT_REPORT_ENTRIES = 8;
    /**
     * These choice lists come from List.of, so they are immutable and hold no nulls. Changing one
     * at run time throws UnsupportedOperationException, and each iterates in the order written.
     *
     * These names feed only the tab suggestions for the balance category arguments. A name missing
     * from the list can still be typed.
     *
     * Valid category names for natural.category.* and spacing.category.* keys. The list order is
     * also the order shown in the error message.
     *
     * These lists are both the accepted values and the text shown in error messages; list order is
     * display order.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare",
            "ultrarare");
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    /**
     * These names only feed the suggestions for the decoration weight type. Any word is still
     * accepted.
     */
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well",
            "fossil");
    /**
     * These lists serve both as the accepted values and as the text of the "Supported ..." failure
     * messages, so their order is the order users see.
     */
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga",
            "snowy");
    /**
     * Bare names, namespaced ids and the "#"-prefixed tag sit side by side as written. Nothing
     * here turns one form into another.
     *
     * Bare names, a biome tag and a namespaced biome id are mixed here, so suggestions show each
     * accepted form.
     */
    private static final List<String> SIMPLE_BIOME_RULES = List.of("plains", "forest", "desert", "snowy",
            "ocean", "river", "savanna", "taiga", "jungle", "swamp", "badlands", "#minecraft:is_forest",
            "minecraft:plains");
    /**
     * Each dimension appears twice, once by its short name and once by its namespaced id.
     *
     * These accept both the short presets and namespaced vanilla dimension ids.
     */
    private static final List<String> SIMPLE_DIMENSION_RULES = List.of("overworld", "nether", "end", "all",
            "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    /**
     * The four horizontal directions, clockwise from north.
     *
     * Offered only as the value token of "rc struclist front".
     */
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    /**
     * Holds the same four names as TRANSFORMER_EDIT_TYPES plus "all_supported". That extra name is
     * only a clear target and has no entry in TRANSFORMER_EDIT_FIELDS.
     *
     * "all_supported" is valid only as a clear target; it is not an editable transformer type.
     *
     * Clear targets are the edit types plus "all_supported", which has no editable fields of its
     * own.
     */
    private static final List<String> TRANSFORMER_CLEAR_TARGETS = List.of("blend", "natural_air", "preserve_air",
            "ruins", "all_supported");
    /**
     * Must list exactly the keys of TRANSFORMER_EDIT_FIELDS. It gives those keys a fixed order,
     * which Map.of iteration does not.
     */
    private static final List<String> TRANSFORMER_EDIT_TYPES = List.of("blend", "natural_air", "preserve_air", "ruins");
    /**
     * Map.of throws IllegalArgumentException on a duplicate key while the class initializes, and
     * get returns null for any type not listed here. "blend" and "natural_air" take the same four
     * fields, while "preserve_air" has no distance or randomization.
     */
    private static final Map<String, List<String>> TRANSFORMER_EDIT_FIELDS = Map.of("blend",
            List.of("distance", "randomization", "source", "dest"), "natural_air",
            List.of("distance", "randomization", "source", "dest"), "preserve_air", List.of("source", "dest"), "ruins",
            List.of("direction", "min_decay", "max_decay", "chaos", "density", "gravity", "erosion", "vines", "cobwebs"));
    /**
     * Ordered as axis pairs with the negative side first: west/east for x, down/up for y,
     * north/south for z. The resize "face" argument is a plain word, so this list only feeds tab
     * completion. Any other word still parses and is passed to resizeSelection.
     */
    private static final List<String> SELECTION_FACES = List.of("west", "east", "down", "up", "north", "south");
    /**
     * Keyed by player UUID and static, so entries outlive a single command call. ConcurrentHashMap
     * can be read and written from several threads without outside locking. It rejects null keys
     * and values, so an entry cannot be stored without both a UUID and a name.
     *
     * Maps each player's UUID to the id they last opened. Non-player sources are never stored.
     * Nothing in this class removes entries.
     */
    private static final Map<UUID, String> LAST_BROWSED_STRUCTURE = new ConcurrentHashMap<>();

    /**
     * Not instantiable; the class is used only through register.
     */
    private RecurrentComplexCommands()
    {
    }

    /**
     * Several branches share one handler. "status" and "doctor" both run status, "gui" and "gui
     * browser" both open the browser, and "whatisthis"/"here", "metadata"/"meta" and
     * "schem"/"schematic" are each built by the same method. Bare "rc" runs root. Changing one
     * alias without its partner makes them drift apart.
     */
    public static void register(RegisterCommandsEvent event)
    {
        // Permission checks sit on individual nodes. "select", "copy", "confirm", "cancel" and
        // "mark" need level 2, and "copy" with an argument also needs level 4. So a level-2 source
        // can run bare "copy" but not "copy <sourceAndNewId>". Nodes without requires are open to
        // any source that can reach "rc".
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("rc")
                                  .executes(context -> root(context.getSource()))
                                  .then(helpCommand())
                                  .then(Commands.literal("status")
                                                .executes(context -> status(context.getSource())))
                                  .then(Commands.literal("doctor")
                                                .executes(context -> status(context.getSource())))
                                  .then(Commands.literal("gui")
                                                .executes(context -> openBrowserGui(context.getSource()))
                                                .then(Commands.literal("browser")
                                                              .executes(context -> openBrowserGui(context.getSource()))))
                                  .then(Commands.literal("test")
                                                .executes(context -> test(context.getSource())))
                                  .then(listCommand("list"))
                                  .then(infoCommand())
                                  .then(randomCommand())
                                  .then(Commands.literal("last")
                                                .executes(context -> lastBrowsed(context.getSource())))
                                  .then(whatIsThisCommand("whatisthis"))
                                  .then(whatIsThisCommand("here"))
                                  .then(locateCommand())
                                  .then(generateCommand())
                                  .then(genCommand())
                                  .then(transformCommand())
                                  .then(checkCommand("check"))
                                  .then(auditCommand("audit"))
                                  .then(missingCommand())
                                  .then(lootCommand())
                                  .then(Commands.literal("worldgen")
                                                .then(Commands.literal("status")
                                                              .executes(context -> worldgenStatus(context.getSource())))
                                                .then(Commands.literal("stats")
                                                              .executes(context -> worldgenStats(context.getSource())))
                                                .then(worldgenBalanceCommand())
                                                .then(Commands.literal("recent")
                                                              .executes(context -> worldgenRecent(context.getSource())))
                                                .then(Commands.literal("queue")
                                                              .executes(context -> worldgenQueue(context.getSource())))
                                                .then(Commands.literal("catalog")
                                                              .executes(context -> worldgenCatalog(context.getSource())))
                                                .then(Commands.literal("rates")
                                                              .then(Commands.argument("id", StringArgumentType.greedyString())
                                                                            .suggests(RecurrentComplexCommands::suggestNaturalStructures)
                                                                            .executes(context -> worldgenRates(context.getSource(), StringArgumentType.getString(context, "id")))))
                                                .then(Commands.literal("sample")
                                                              .then(Commands.literal("status")
                                                                            .executes(context -> worldgenSampleStatus(context.getSource())))
                                                              .then(Commands.literal("cancel")
                                                                            .executes(context -> worldgenSampleCancel(context.getSource())))
                                                              .then(Commands.argument("tail", StringArgumentType.greedyString())
                                                                            .suggests(RecurrentComplexCommands::suggestNaturalStructures)
                                                                            .executes(context -> worldgenSampleTail(context.getSource(), StringArgumentType.getString(context, "tail"))))
                                                )
                                                .then(Commands.literal("survey")
                                                              .then(Commands.literal("status")
                                                                            .executes(context -> worldgenSurveyStatus(context.getSource())))
                                                              .then(Commands.literal("cancel")
                                                                            .executes(context -> worldgenSurveyCancel(context.getSource())))
                                                              .then(Commands.argument("tail", StringArgumentType.greedyString())
                                                                            .suggests(RecurrentComplexCommands::suggestNaturalStructures)
                                                                            .executes(context -> worldgenSurveyTail(context.getSource(), StringArgumentType.getString(context, "tail"))))
                                                )
                                                .then(Commands.literal("inspect")
                                                              .then(Commands.argument("id", StringArgumentType.greedyString())
                                                                            .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                                            .executes(context -> worldgenInspect(context.getSource(), StringArgumentType.getString(context, "id")))))
                                  )
                                  .then(Commands.literal("sapling")
                                                .then(Commands.literal("status")
                                                              .executes(context -> saplingStatus(context.getSource())))
                                                .then(Commands.literal("catalog")
                                                              .executes(context -> saplingCatalog(context.getSource())))
                                  )
                                  .then(Commands.literal("decoration")
                                                .then(Commands.literal("status")
                                                              .executes(context -> decorationStatus(context.getSource())))
                                                .then(Commands.literal("catalog")
                                                              .executes(context -> decorationCatalog(context.getSource())))
                                                .then(Commands.literal("probe")
                                                              .executes(context -> decorationProbe(context.getSource(), currentPlayerBlockPos(context.getSource())))
                                                              .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                                            .executes(context -> decorationProbe(context.getSource(), BlockPosArgument.getBlockPos(context, "pos")))))
                                  )
                                  .then(Commands.literal("vanilla")
                                                .then(Commands.literal("status")
                                                              .executes(context -> vanillaStatus(context.getSource())))
                                                .then(Commands.literal("catalog")
                                                              .executes(context -> vanillaCatalog(context.getSource())))
                                                .then(Commands.literal("inspect")
                                                              .then(Commands.argument("id", StringArgumentType.greedyString())
                                                                            .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                                            .executes(context -> vanillaInspect(context.getSource(), StringArgumentType.getString(context, "id")))))
                                                .then(Commands.literal("probe")
                                                              .executes(context -> vanillaProbe(context.getSource(), currentPlayerBlockPos(context.getSource())))
                                                              .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                                            .executes(context -> vanillaProbe(context.getSource(), BlockPosArgument.getBlockPos(context, "pos")))))
                                  )
                                  .then(reloadCommand("reload"))
                                  .then(Commands.literal("scriptblocks")
                                                .then(Commands.literal("nearby")
                                                              .executes(context -> nearbyScriptBlocks(context.getSource(), 16))
                                                              .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                                                            .executes(context -> nearbyScriptBlocks(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))))
                                  )
                                  .then(scriptCommand())
                                  .then(structureListCommand())
                                  .then(metadataCommand("metadata"))
                                  .then(metadataCommand("meta"))
                                  .then(Commands.literal("select")
                                                .requires(RCPermissions.requires(2))
                                                .then(Commands.literal("pos1")
                                                              .executes(context -> setSelectionPoint(context.getSource(), 1, currentPlayerBlockPos(context.getSource())))
                                                              .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                                            .executes(context -> setSelectionPoint(context.getSource(), 1, BlockPosArgument.getBlockPos(context, "pos")))))
                                                .then(Commands.literal("pos2")
                                                              .executes(context -> setSelectionPoint(context.getSource(), 2, currentPlayerBlockPos(context.getSource())))
                                                              .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                                            .executes(context -> setSelectionPoint(context.getSource(), 2, BlockPosArgument.getBlockPos(context, "pos")))))
                                                .then(Commands.literal("show")
                                                              .executes(context -> showSelection(context.getSource())))
                                                .then(Commands.literal("clear")
                                                              .executes(context -> clearSelection(context.getSource())))
                                                .then(Commands.literal("look")
                                                              .then(Commands.literal("pos1")
                                                                            .executes(context -> setSelectionLookPoint(context.getSource(), 1, 2.0))
                                                                            .then(Commands.argument("range", DoubleArgumentType.doubleArg(0.0, 40.0))
                                                                                          .executes(context -> setSelectionLookPoint(context.getSource(), 1, argumentOrDefault(context, "range", 0.0)))))
                                                              .then(Commands.literal("pos2")
                                                                            .executes(context -> setSelectionLookPoint(context.getSource(), 2, 2.0))
                                                                            .then(Commands.argument("range", DoubleArgumentType.doubleArg(0.0, 40.0))
                                                                                          .executes(context -> setSelectionLookPoint(context.getSource(), 2, argumentOrDefault(context, "range", 0.0))))))
                                                .then(Commands.literal("expand")
                                                              .then(Commands.argument("x", IntegerArgumentType.integer(0, 64))
                                                                            .executes(context -> editSelection(context.getSource(), "expanded", selection -> selection.expanded(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "x"))))
                                                                            .then(Commands.argument("y", IntegerArgumentType.integer(0, 64))
                                                                                          .then(Commands.argument("z", IntegerArgumentType.integer(0, 64))
                                                                                                        .executes(context -> editSelection(context.getSource(), "expanded", selection -> selection.expanded(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z")))))))
                                                )
                                                .then(Commands.literal("shrink")
                                                              .then(Commands.argument("x", IntegerArgumentType.integer(0, 64))
                                                                            .executes(context -> editSelection(context.getSource(), "shrunk", selection -> selection.shrunk(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "x"))))
                                                                            .then(Commands.argument("y", IntegerArgumentType.integer(0, 64))
                                                                                          .then(Commands.argument("z", IntegerArgumentType.integer(0, 64))
                                                                                                        .executes(context -> editSelection(context.getSource(), "shrunk", selection -> selection.shrunk(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z")))))))
                                                )
                                                .then(Commands.literal("move")
                                                              .then(Commands.argument("x", IntegerArgumentType.integer(-256, 256))
                                                                            .then(Commands.argument("y", IntegerArgumentType.integer(-256, 256))
                                                                                          .then(Commands.argument("z", IntegerArgumentType.integer(-256, 256))
                                                                                                        .executes(context -> editSelection(context.getSource(), "moved", selection -> selection.moved(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z"))))))))
                                                .then(Commands.literal("resize")
                                                              .then(Commands.argument("face", StringArgumentType.word())
                                                                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(SELECTION_FACES, builder))
                                                                            .then(Commands.argument("amount", IntegerArgumentType.integer(-256, 256))
                                                                                          .executes(context -> resizeSelection(context.getSource(), StringArgumentType.getString(context, "face"), IntegerArgumentType.getInteger(context, "amount"))))))
                                  )
                                  .then(Commands.literal("copy")
                                                .requires(RCPermissions.requires(2))
                                                .executes(context -> copySelection(context.getSource()))
                                                .then(Commands.argument("sourceAndNewId", StringArgumentType.greedyString())
                                                              .requires(RCPermissions.requires(4))
                                                              .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                              .executes(context -> copyStructureToConfig(context.getSource(), StringArgumentType.getString(context, "sourceAndNewId"))))
                                  )
                                  .then(pasteCommand())
                                  .then(schematicCommand("schem"))
                                  .then(schematicCommand("schematic"))
                                  .then(previewCommand())
                                  .then(Commands.literal("confirm")
                                                .requires(RCPermissions.requires(2))
                                                .executes(context -> confirmPreview(context.getSource())))
                                  .then(Commands.literal("cancel")
                                                .requires(RCPermissions.requires(2))
                                                .executes(context -> cancelPreview(context.getSource())))
                                  .then(undoCommand())
                                  .then(Commands.literal("mark")
                                                .requires(RCPermissions.requires(2))
                                                .then(Commands.literal("negative_space")
                                                              .executes(context -> markSelection(context.getSource(), "negative_space", genericSpaceState(0))))
                                                .then(Commands.literal("natural_air")
                                                              .executes(context -> markSelection(context.getSource(), "natural_air", genericSpaceState(1))))
                                                .then(Commands.literal("natural_floor")
                                                              .executes(context -> markSelection(context.getSource(), "natural_floor", genericSolidState(0))))
                                                .then(Commands.literal("barrier")
                                                              .executes(context -> markSelection(context.getSource(), "barrier", genericSolidState(1))))
                                                .then(Commands.literal("smart_floor")
                                                              .executes(context -> markSmartFloor(context.getSource(), 1))
                                                              .then(Commands.argument("expansion", IntegerArgumentType.integer(0, 2))
                                                                            .executes(context -> markSmartFloor(context.getSource(), IntegerArgumentType.getInteger(context, "expansion")))))
                                                .then(Commands.literal("smart_space")
                                                              .executes(context -> markSmartSpace(context.getSource(), 3, 3))
                                                              .then(Commands.argument("distance_to_floor", IntegerArgumentType.integer(1, 4))
                                                                            .executes(context -> markSmartSpace(context.getSource(), IntegerArgumentType.getInteger(context, "distance_to_floor"), 3))
                                                                            .then(Commands.argument("max_closed_sides", IntegerArgumentType.integer(3, 5))
                                                                                          .executes(context -> markSmartSpace(context.getSource(), IntegerArgumentType.getInteger(context, "distance_to_floor"), IntegerArgumentType.getInteger(context, "max_closed_sides"))))))
                                                .then(Commands.literal("smart")
                                                              .executes(context -> markSmart(context.getSource(), 1, 3, 3))
                                                              .then(Commands.argument("floor_expansion", IntegerArgumentType.integer(0, 2))
                                                                            .executes(context -> markSmart(context.getSource(), IntegerArgumentType.getInteger(context, "floor_expansion"), 3, 3))
                                                                            .then(Commands.argument("space_distance_to_floor", IntegerArgumentType.integer(1, 4))
                                                                                          .executes(context -> markSmart(context.getSource(), IntegerArgumentType.getInteger(context, "floor_expansion"), IntegerArgumentType.getInteger(context, "space_distance_to_floor"), 3))
                                                                                          .then(Commands.argument("space_max_closed_sides", IntegerArgumentType.integer(3, 5))
                                                                                                        .executes(context -> markSmart(context.getSource(), IntegerArgumentType.getInteger(context, "floor_expansion"), IntegerArgumentType.getInteger(context, "space_distance_to_floor"), IntegerArgumentType.getInteger(context, "space_max_closed_sides"))))))
                                                )
                                  )
                                  .then(exportCommand("export"))
                                  .then(placeCommand("place"))
        );
    }

    /**
     * Reads a double argument, or returns fallback when the context has no argument by that name.
     * Brigadier reports a missing name, and also a name bound to a non-double value, with
     * IllegalArgumentException, so both cases fall back silently. In the "look" branches "range"
     * is always present, so the 0.0 passed there is never returned.
     */
    private static double argumentOrDefault(CommandContext<CommandSourceStack> context, String name, double fallback)
    {
        try
        {
            // Bounds such as 0.0 to 40.0 for "range" are checked by the parser before this runs,
            // so no clamping happens here.
            return DoubleArgumentType.getDouble(context, name);
        }
        catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException is caught; any other exception still propagates to the
            // dispatcher.
            return fallback;
        }
    }

    /**
     * Same lookup for long arguments, with the same silent fallback when the name is missing or
     * bound to another type.
     */
    private static long longArgumentOrDefault(CommandContext<CommandSourceStack> context, String name, long fallback)
    {
        try
        {
            return LongArgumentType.getLong(context, name);
        }
        catch (IllegalArgumentException e)
        {
            return fallback;
        }
    }
    /* ----------------------------------------------------------------------
     * Command dispatcher sections
     * -------------------------------------------------------------------- */

    private static LiteralArgumentBuilder<CommandSourceStack> listCommand(String literal)
    {
        // Brigadier tries a literal child before an argument when the next word matches it.
        // Because of that, "page" and "filter" always take those branches, and a free query can
        // never start with either word. The filter defaults to an empty string and the page to 1.
        // The page argument has no bounds, so zero or negative values reach listLegacy unchanged.
        return net.minecraft.commands.Commands.<CommandSourceStack>literal(literal)
                .executes(context -> listLegacy(context.getSource(), "", 1))
                .then(net.minecraft.commands.Commands.literal("page")
                        .then(net.minecraft.commands.Commands.argument("page", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                                .executes(context -> listLegacy(context.getSource(), "", com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "page")))))
                .then(net.minecraft.commands.Commands.literal("filter")
                        .then(net.minecraft.commands.Commands.argument("filter", com.mojang.brigadier.arguments.StringArgumentType.string())
                                .executes(context -> listLegacy(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "filter"), 1))
                                .then(net.minecraft.commands.Commands.literal("page")
                                        .then(net.minecraft.commands.Commands.argument("page", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                                                .executes(context -> listLegacy(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "filter"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "page")))))))
                .then(net.minecraft.commands.Commands.argument("query", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .executes(context -> listLegacy(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "query"), 1)));
    }

    /**
     * The id is a greedy string, so it may contain spaces and must be the last token. This node
     * sets no permission requirement of its own.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> checkCommand(String literal)
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal(literal)
                .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> checkLegacy(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id"))));
    }

    /**
     * The id is greedy, as in checkCommand, and no permission is required here.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> infoCommand()
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal("info")
                .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> info(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id"))));
    }

    /**
     * A bare "random" passes an empty filter. The greedy filter takes the rest of the line, spaces
     * included.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> randomCommand()
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal("random")
                .executes(context -> randomStructure(context.getSource(), ""))
                .then(net.minecraft.commands.Commands.argument("filter", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .executes(context -> randomStructure(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "filter"))));
    }

    /**
     * Requires level 2. Without "at", the position comes from the source's exact coordinates.
     * BlockPos.containing floors each axis, so (-0.5, 64.9, 3.2) becomes (-1, 64, 3).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> whatIsThisCommand(String name)
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal(name)
                .requires(RCPermissions.requires(2))
                .executes(context -> whatIsThis(context.getSource(), BlockPos.containing(context.getSource().getPosition())))
                .then(net.minecraft.commands.Commands.literal("at")
                        .then(net.minecraft.commands.Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> whatIsThis(context.getSource(), BlockPosArgument.getBlockPos(context, "pos")))));
    }

    /**
     * Reports the structure footprints recorded at one block. It returns 0 when nothing is found,
     * 1 for a single hit, and otherwise the number of entries. The result can therefore count
     * overlapping footprints, not distinct structures.
     */
    private static int whatIsThis(CommandSourceStack source, BlockPos pos)
    {
        RCStructureFootprintIndex index = RCStructureFootprintIndex.getIfPresent(source.getLevel());
        // A level with no footprint index yet is treated the same as a block with no hits, rather
        // than as an error.
        List<RCStructureFootprintIndex.Entry> hits = index == null ? List.of() : index.entriesAt(pos);
        if (hits.isEmpty())
        {
            source.sendFailure(Component.literal("No recorded RC structure footprint at " + pos.toShortString() + "."));
            return 0;
        }
        // A single hit gets one compact line. Several hits get a summary line followed by one line
        // per entry.
        if (hits.size() == 1)
        {
            RCStructureFootprintIndex.Entry hit = hits.get(0);
            source.sendSuccess(() -> Component.literal("This is: " + hit.structureId() + " (" + footprintDetails(hit) + ")."), false);
            return 1;
        }
        // Overlapping footprints of the same structure give repeated ids. The summary lists each
        // id once, but the detail lines below still show every entry.
        String ids = hits.stream().map(RCStructureFootprintIndex.Entry::structureId).distinct().collect(Collectors.joining(", "));
        source.sendSuccess(() -> Component.literal("This is any, or all of: " + ids + "."), false);
        hits.forEach(hit -> source.sendSuccess(() -> Component.literal("- " + hit.structureId() + " (" + footprintDetails(hit) + ")."), false));
        return hits.size();
    }

    /**
     * Formats one entry as, for example, "source=rc-village, origin=10, 64, -5, transform=<name>,
     * bounds=0 60 -10 -> 15 70 5". The bounds print min corner, then max corner, separated by
     * spaces.
     */
    private static String footprintDetails(RCStructureFootprintIndex.Entry entry)
    {
        RCStructureFootprintIndex.Box box = entry.box();
        return "source=" + displayFootprintSource(entry.sourceType())
                + ", origin=" + entry.origin().toShortString()
                + ", transform=" + entry.transform().serializedName()
                + ", bounds=" + box.minX() + " " + box.minY() + " " + box.minZ() + " -> " + box.maxX() + " " + box.maxY() + " " + box.maxZ();
    }

    /**
     * Null or blank source types show as "unknown". The stored value "vanilla" is shown as
     * "rc-village". Any other value is printed as stored.
     */
    private static String displayFootprintSource(String sourceType)
    {
        if (sourceType == null || sourceType.isBlank())
        {
            return "unknown";
        }
        return "vanilla".equals(sourceType) ? "rc-village" : sourceType;
    }

    /**
     * Requires level 2. The literals "status" and "cancel" take priority over the greedy tail, so
     * a tail starting with either word cannot be located. Everything else goes to
     * locateNaturalStructureTail as one unparsed string.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> locateCommand()
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal("locate")
                .requires(RCPermissions.requires(2))
                .then(net.minecraft.commands.Commands.literal("status")
                        .executes(context -> RCNaturalStructureLocateJobs.status(context.getSource())))
                .then(net.minecraft.commands.Commands.literal("cancel")
                        .executes(context -> RCNaturalStructureLocateJobs.cancel(context.getSource())))
                .then(net.minecraft.commands.Commands.argument("tail", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestNaturalStructures)
                        .executes(context -> locateNaturalStructureTail(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "tail"))));
    }

    /**
     * Requires level 2. "preview" is matched as a literal before the greedy tail, so a tail
     * beginning with "preview" always runs the preview. Both paths hand the whole remaining line
     * to the handler.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> generateCommand()
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal("generate")
                .requires(RCPermissions.requires(2))
                .then(net.minecraft.commands.Commands.literal("preview")
                        .then(net.minecraft.commands.Commands.argument("tail", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> previewGenerateNaturalTail(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "tail")))))
                .then(net.minecraft.commands.Commands.argument("tail", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> generateNaturalTail(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "tail"))));
    }

    /**
     * The "gen" root sets no level. "clear", "preset" and "shift" each require 4, while "show" and
     * "validate" add no requirement at this level. The clear, shift and preset ids use word(), so
     * they cannot contain spaces. Show and validate use greedy ids, which can.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> genCommand()
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal("gen")
                .then(net.minecraft.commands.Commands.literal("clear")
                        .requires(RCPermissions.requires(4))
                        .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationClear(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id")))))
                .then(net.minecraft.commands.Commands.literal("show")
                        .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationShow(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id")))))
                .then(net.minecraft.commands.Commands.literal("validate")
                        .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationValidate(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id")))))
                .then(net.minecraft.commands.Commands.literal("preset")
                        .requires(RCPermissions.requires(4))
                        .then(generationPresetCommand("surface", GenerationPreset.SURFACE))
                        .then(generationPresetCommand("underground", GenerationPreset.UNDERGROUND))
                        .then(generationPresetCommand("nether_surface", GenerationPreset.NETHER_SURFACE))
                        .then(saplingPresetCommand())
                        .then(decorationPresetCommand())
                        .then(villagePresetCommand()))
                .then(naturalGenerationCommand())
                .then(saplingGenerationCommand())
                .then(decorationGenerationCommand())
                .then(villageGenerationCommand())
                .then(simpleRulesGenerationCommand())
                .then(expressionGenerationCommand())
                .then(net.minecraft.commands.Commands.literal("shift")
                        .requires(RCPermissions.requires(4))
                        .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(net.minecraft.commands.Commands.argument("x", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-256, 256))
                                        .then(net.minecraft.commands.Commands.argument("y", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-256, 256))
                                                .then(net.minecraft.commands.Commands.argument("z", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-256, 256))
                                                        .executes(context -> generationShift(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "x"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "y"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "z"))))))));
    }

    /**
     * Script-block authoring is addressed by block position. The single level-2 requirement on the
     * "script" root covers every subcommand built below.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scriptCommand()
    {
        LiteralArgumentBuilder<CommandSourceStack> show = net.minecraft.commands.Commands.<CommandSourceStack>literal("show")
                .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                        .executes(context -> scriptShow(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"))));

        // Indices must be at least 1 and weights at least 0, both enforced by the argument bounds.
        // The command text is greedy, so it must come last and may contain spaces.
        LiteralArgumentBuilder<CommandSourceStack> command = net.minecraft.commands.Commands.<CommandSourceStack>literal("command")
                .then(net.minecraft.commands.Commands.literal("list")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .executes(context -> scriptCommandList(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos")))))
                .then(net.minecraft.commands.Commands.literal("set")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("command", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                        .executes(context -> scriptCommandSet(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "command"))))))
                .then(net.minecraft.commands.Commands.literal("add")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("weight", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(0))
                                        .then(net.minecraft.commands.Commands.argument("command", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                .executes(context -> scriptCommandAdd(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), argumentOrDefault(context, "weight", 0), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "command")))))))
                .then(net.minecraft.commands.Commands.literal("update")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("index", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                        .then(net.minecraft.commands.Commands.argument("weight", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(0))
                                                .then(net.minecraft.commands.Commands.argument("command", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                                        .executes(context -> scriptCommandUpdate(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "index"), argumentOrDefault(context, "weight", 0), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "command"))))))))
                .then(net.minecraft.commands.Commands.literal("remove")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("index", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                        .executes(context -> scriptCommandRemove(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "index"))))))
                .then(net.minecraft.commands.Commands.literal("clear")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .executes(context -> scriptCommandClear(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos")))));

        // This node is attached under "struc", so the full path is "script struc list set|clear
        // <pos>".
        LiteralArgumentBuilder<CommandSourceStack> structureList = net.minecraft.commands.Commands.<CommandSourceStack>literal("list")
                .then(net.minecraft.commands.Commands.literal("set")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("listId", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                        .executes(context -> scriptStructureListSet(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "listId"))))))
                .then(net.minecraft.commands.Commands.literal("clear")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .executes(context -> scriptStructureListClear(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos")))));

        // As in "gen shift", each shift axis is limited to -256..256. Transform accepts a rotation
        // from 0 to 3 plus a mirror flag. The child id is greedy, so it must be the final
        // argument.
        LiteralArgumentBuilder<CommandSourceStack> structure = net.minecraft.commands.Commands.<CommandSourceStack>literal("struc")
                .then(net.minecraft.commands.Commands.literal("set")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("childId", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> scriptStructureSet(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "childId"))))))
                .then(net.minecraft.commands.Commands.literal("shift")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("shiftX", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-256, 256))
                                        .then(net.minecraft.commands.Commands.argument("shiftY", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-256, 256))
                                                .then(net.minecraft.commands.Commands.argument("shiftZ", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-256, 256))
                                                        .executes(context -> scriptStructureShift(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "shiftX"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "shiftY"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "shiftZ"))))))))
                .then(net.minecraft.commands.Commands.literal("front")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("front", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestVillageFronts)
                                        .executes(context -> scriptStructureFront(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "front"))))))
                .then(net.minecraft.commands.Commands.literal("transform")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("rotate0-3", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 3))
                                        .then(net.minecraft.commands.Commands.argument("mirror", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                                .executes(context -> scriptStructureTransform(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "rotate0-3"), com.mojang.brigadier.arguments.BoolArgumentType.getBool(context, "mirror")))))))
                .then(structureList);

        // Both triggers share one handler and differ only in the Trigger constant passed.
        // "enabled" turns that trigger on or off for the block at pos.
        LiteralArgumentBuilder<CommandSourceStack> trigger = net.minecraft.commands.Commands.<CommandSourceStack>literal("trigger")
                .then(net.minecraft.commands.Commands.literal("spawn")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("enabled", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                        .executes(context -> scriptTrigger(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), LegacyScriptBlockAuthoring.Trigger.SPAWN, com.mojang.brigadier.arguments.BoolArgumentType.getBool(context, "enabled"))))))
                .then(net.minecraft.commands.Commands.literal("redstone")
                        .then(net.minecraft.commands.Commands.argument("pos", net.minecraft.commands.arguments.coordinates.BlockPosArgument.blockPos())
                                .then(net.minecraft.commands.Commands.argument("enabled", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                        .executes(context -> scriptTrigger(context.getSource(), net.minecraft.commands.arguments.coordinates.BlockPosArgument.getBlockPos(context, "pos"), LegacyScriptBlockAuthoring.Trigger.REDSTONE, com.mojang.brigadier.arguments.BoolArgumentType.getBool(context, "enabled"))))));

        // Subtrees are built as separate variables first so this root can attach them in one
        // chain, after the shared permission requirement.
        return net.minecraft.commands.Commands.<CommandSourceStack>literal("script")
                .requires(RCPermissions.requires(2))
                .then(show)
                .then(command)
                .then(structure)
                .then(trigger);
    }

    /**
     * "list" and "show" set no permission of their own. Every mutation goes through
     * structureListMutationCommand and so requires level 4.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> structureListCommand()
    {
        LiteralArgumentBuilder<CommandSourceStack> list = net.minecraft.commands.Commands.<CommandSourceStack>literal("list")
                .executes(context -> structureListList(context.getSource(), ""));
        // The call's return value is not needed because then() changes the "list" builder in
        // place. "list" with no filter passes an empty string.
        list.then(net.minecraft.commands.Commands.argument("filter", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                .suggests(RecurrentComplexCommands::suggestStructureLists)
                .executes(context -> structureListList(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "filter"))));

        LiteralArgumentBuilder<CommandSourceStack> show = net.minecraft.commands.Commands.<CommandSourceStack>literal("show");
        show.then(structureListIdArgument()
                .executes(context -> structureListShow(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "listId"))));

        LiteralArgumentBuilder<CommandSourceStack> add = structureListMutationCommand("add", RecurrentComplexCommands::structureListAddTail);
        LiteralArgumentBuilder<CommandSourceStack> weight = structureListMutationCommand("weight", RecurrentComplexCommands::structureListWeightTail);
        LiteralArgumentBuilder<CommandSourceStack> shift = structureListMutationCommand("shift", RecurrentComplexCommands::structureListShiftTail);
        LiteralArgumentBuilder<CommandSourceStack> front = structureListMutationCommand("front", RecurrentComplexCommands::structureListFrontTail);
        LiteralArgumentBuilder<CommandSourceStack> remove = structureListMutationCommand("remove", RecurrentComplexCommands::structureListRemoveTail);

        return net.minecraft.commands.Commands.<CommandSourceStack>literal("struclist")
                .then(list)
                .then(show)
                .then(add)
                .then(weight)
                .then(shift)
                .then(front)
                .then(remove);
    }

    /**
     * Every mutation subcommand takes one greedy "tail" that its handler parses itself. The
     * level-4 requirement is applied here, so any new mutation added through this helper gets it
     * too.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> structureListMutationCommand(String literal, Command<CommandSourceStack> command)
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal(literal)
                .requires(RCPermissions.requires(4))
                .then(net.minecraft.commands.Commands.argument("tail", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestStructureListMutationTail)
                        .executes(command));
    }

    /**
     * A greedy list id allows spaces, but then nothing can follow it on the command line.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> structureListIdArgument()
    {
        return net.minecraft.commands.Commands.argument("listId", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                .suggests(RecurrentComplexCommands::suggestStructureLists);
    }

    /**
     * If the category is omitted, it defaults to "decoration" for every preset that uses this
     * builder. The id is a single word, so the category can follow it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> generationPresetCommand(String literal, GenerationPreset preset)
    {
        return net.minecraft.commands.Commands.<CommandSourceStack>literal(literal)
                .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> generationPreset(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id"), "decoration", preset))
                        .then(net.minecraft.commands.Commands.argument("category", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestGenerationCategories)
                                .executes(context -> generationPreset(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "id"), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "category"), preset))));
    }

    /**
     * The generation presets that share generationPresetCommand. The sapling, decoration and
     * village presets are built separately and are not listed here.
     *
     * The label, not the enum name, appears in the edit description text.
     */
    enum GenerationPreset {
        SURFACE("surface"),
        UNDERGROUND("underground"),
        NETHER_SURFACE("nether_surface");

        private final String label;

        GenerationPreset(String label) {
            this.label = label;
        }
    }
    private static LiteralArgumentBuilder<CommandSourceStack> saplingPresetCommand()
    {
        // Stopping after sapling_type runs with the pattern "single". Supplying a pattern runs the
        // same handler with that word instead. Both ends of the chain are executable, so removing
        // either executes() makes that form of the command fail as incomplete.
        return Commands.literal("sapling")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.argument("sapling_type", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestSaplingTypes)
                                .executes(context -> generationSaplingPreset(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "sapling_type"), "single"))
                                .then(Commands.argument("pattern", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestSaplingPatterns)
                                        .executes(context -> generationSaplingPreset(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "sapling_type"), StringArgumentType.getString(context, "pattern"))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> decorationPresetCommand()
    {
        // The argument order here is decoration_type then id, the reverse of the sapling and
        // village presets. The handler still takes id first, so the getString lookups go by name,
        // not by position.
        return Commands.literal("decoration")
                .then(Commands.argument("decoration_type", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestDecorationTypes)
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationDecorationPreset(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "decoration_type")))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> villagePresetCommand()
    {
        // If the biome is left out, the handler receives "any". The same handler serves both
        // lengths of the command.
        return Commands.literal("village")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> generationVillagePreset(context.getSource(), StringArgumentType.getString(context, "id"), "any"))
                        .then(Commands.argument("biome", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestVillageBiomes)
                                .executes(context -> generationVillagePreset(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "biome")))));
    }

    /**
     * Every leaf takes a structure id as a single word followed by one setting. The shift offsets
     * are limited to -256..256 per axis, weights must be at least 0 with no upper bound, and the
     * cap must be at least 0. Brigadier rejects out-of-range values while parsing, before any
     * handler runs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> villageGenerationCommand()
    {
        // The permission check on this literal hides and blocks every child below it. Brigadier
        // drops the whole node for sources that fail RCPermissions.requires(4), so the individual
        // subcommands need no checks of their own.
        return Commands.literal("village").requires(RCPermissions.requires(4))
                .then(Commands.literal("front")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("front", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestVillageFronts)
                                        .executes(context -> generationVillageFront(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "front"))))))
                .then(Commands.literal("shift")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("x", IntegerArgumentType.integer(-256, 256))
                                        .then(Commands.argument("y", IntegerArgumentType.integer(-256, 256))
                                                .then(Commands.argument("z", IntegerArgumentType.integer(-256, 256))
                                                        .executes(context -> generationVillageShift(context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z"))))))))
                .then(Commands.literal("weight")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> generationVillageWeight(context.getSource(), StringArgumentType.getString(context, "id"), argumentOrDefault(context, "weight", 0.0D))))))
                .then(Commands.literal("cap")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("max_per_village", IntegerArgumentType.integer(0))
                                        .executes(context -> generationVillageCap(context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "max_per_village"))))))
                .then(Commands.literal("biome")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("biome", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestVillageBiomes)
                                        .executes(context -> generationVillageBiome(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "biome"))))));
    }

    /**
     * Baseline y is limited to -256..256 during parsing. Weight is a double of at least 0. The
     * category and dimension suggestions are hints only, so unknown names still reach the
     * handlers.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> naturalGenerationCommand()
    {
        return Commands.literal("natural").requires(RCPermissions.requires(4))
                .then(Commands.literal("category")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("category", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestGenerationCategories)
                                        .executes(context -> generationNaturalCategory(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "category"))))))
                .then(Commands.literal("weight")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> generationNaturalWeight(context.getSource(), StringArgumentType.getString(context, "id"), argumentOrDefault(context, "weight", 0.0D))))))
                .then(Commands.literal("baseline")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("y", IntegerArgumentType.integer(-256, 256))
                                        .executes(context -> generationNaturalBaseline(context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "y"))))))
                .then(Commands.literal("dimension")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("dimension", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestDimensionPresets)
                                        .executes(context -> generationNaturalDimension(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "dimension"))))));
    }

    /**
     * Weight is the only setting exposed for saplings. It is a double of at least 0 and has no
     * upper bound.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> saplingGenerationCommand()
    {
        return Commands.literal("sapling").requires(RCPermissions.requires(4))
                .then(Commands.literal("weight")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> generationSaplingWeight(context.getSource(), StringArgumentType.getString(context, "id"), argumentOrDefault(context, "weight", 0.0D))))));
    }

    /**
     * Weight is the only setting exposed here. It is a double of at least 0 and has no upper
     * bound.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> decorationGenerationCommand()
    {
        return Commands.literal("decoration").requires(RCPermissions.requires(4))
                .then(Commands.literal("weight")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> generationDecorationWeight(context.getSource(), StringArgumentType.getString(context, "id"), argumentOrDefault(context, "weight", 0.0D))))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> simpleRulesGenerationCommand()
    {
        // Only "show" is left without a permission check, so any source that reaches "rules" can
        // read rules. Every branch that changes rules carries requires(4). Here "id" is a
        // greedyString rather than a word because nothing follows it. That lets it hold characters
        // that word() rejects, such as ':' or spaces. The editing branches use word(), which
        // accepts only 0-9, A-Z, a-z, '_', '-', '.' and '+'.
        return Commands.literal("rules")
                .then(Commands.literal("show")
                        .then(Commands.argument("id", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationSimpleRulesShow(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(simpleRulesTargetCommand("natural", true))
                .then(simpleRulesTargetCommand("decoration", false))
                .then(Commands.literal("village").requires(RCPermissions.requires(4))
                        .then(Commands.literal("biome")
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.argument("rule", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestSimpleBiomeRules)
                                                .executes(context -> generationVillageBiomeRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule")))))));
    }

    /**
     * The flag is captured when the tree is built and decides which handler every leaf calls. The
     * literal name and the flag are independent, so the callers must pair "natural" with true and
     * "decoration" with false themselves.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> simpleRulesTargetCommand(String literal, boolean natural)
    {
        // The permission check is placed on the target literal, so both the biome and the
        // dimension rule branches below it are covered.
        return Commands.literal(literal).requires(RCPermissions.requires(4))
                .then(simpleBiomeRuleCommand(natural))
                .then(simpleDimensionRuleCommand(natural));
    }

    /**
     * The allow, block and clear leaves differ only in the handler they call. Here "clear" calls
     * the same generation*BiomeClear methods as the clear leaf in expressionBiomeCommand. The
     * rules form and the expression form therefore reach the same method when clearing.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> simpleBiomeRuleCommand(boolean natural)
    {
        return Commands.literal("biome")
                .then(Commands.literal("allow")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("rule", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestSimpleBiomeRules)
                                        .executes(context -> natural
                                                ? generationNaturalBiomeAllowRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))
                                                : generationDecorationBiomeAllowRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))))))
                .then(Commands.literal("block")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("rule", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestSimpleBiomeRules)
                                        .executes(context -> natural
                                                ? generationNaturalBiomeBlockRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))
                                                : generationDecorationBiomeBlockRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> natural
                                        ? generationNaturalBiomeClear(context.getSource(), StringArgumentType.getString(context, "id"))
                                        : generationDecorationBiomeClear(context.getSource(), StringArgumentType.getString(context, "id")))));
    }

    /**
     * This mirrors simpleBiomeRuleCommand but suggests dimension rules and dispatches to the
     * dimension handlers. The rule stays a greedyString, so it must remain the last argument of
     * each branch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> simpleDimensionRuleCommand(boolean natural)
    {
        return Commands.literal("dimension")
                .then(Commands.literal("allow")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("rule", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestSimpleDimensionRules)
                                        .executes(context -> natural
                                                ? generationNaturalDimensionAllowRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))
                                                : generationDecorationDimensionAllowRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))))))
                .then(Commands.literal("block")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("rule", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestSimpleDimensionRules)
                                        .executes(context -> natural
                                                ? generationNaturalDimensionBlockRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))
                                                : generationDecorationDimensionBlockRule(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "rule"))))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> natural
                                        ? generationNaturalDimensionClear(context.getSource(), StringArgumentType.getString(context, "id"))
                                        : generationDecorationDimensionClear(context.getSource(), StringArgumentType.getString(context, "id")))));
    }

    /**
     * As with "rules", only "show" has no permission check, and its id is greedy. Every other
     * branch requires(4) on its own literal or on the literal returned by the helper. The
     * dependency and village expressions are greedyStrings, so they may contain spaces, and they
     * must stay last.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionGenerationCommand()
    {
        return Commands.literal("expr")
                .then(Commands.literal("show")
                        .then(Commands.argument("id", StringArgumentType.greedyString()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationExpressionShow(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("dependency").requires(RCPermissions.requires(4))
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("expression", StringArgumentType.greedyString())
                                        .executes(context -> generationDependencyExpression(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"))))))
                .then(expressionNaturalCommand())
                .then(expressionDecorationCommand())
                .then(Commands.literal("village").requires(RCPermissions.requires(4))
                        .then(Commands.literal("biome")
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                .executes(context -> generationVillageBiomeExpression(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression")))))));
    }

    /**
     * The permission check sits on this literal, so the biome and dimension subtrees built by the
     * helpers do not repeat it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionNaturalCommand()
    {
        return Commands.literal("natural").requires(RCPermissions.requires(4))
                .then(expressionBiomeCommand("biome", true))
                .then(expressionDimensionCommand("dimension", true));
    }

    /**
     * The permission check sits on this literal, so the biome and dimension subtrees built by the
     * helpers do not repeat it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionDecorationCommand()
    {
        return Commands.literal("decoration").requires(RCPermissions.requires(4))
                .then(expressionBiomeCommand("biome", false))
                .then(expressionDimensionCommand("dimension", false));
    }

    /**
     * The weight argument comes before the expression because greedyString consumes the rest of
     * the input and must be the last argument. For example, "weight tower 2.5 <expr>" reads 2.5 as
     * the weight and everything after it as the expression. Swapping the two would leave nothing
     * for the weight to parse.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionBiomeCommand(String literal, boolean natural)
    {
        return Commands.literal(literal)
                .then(Commands.literal("clear")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> natural
                                        ? generationNaturalBiomeClear(context.getSource(), StringArgumentType.getString(context, "id"))
                                        : generationDecorationBiomeClear(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("allow")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("expression", StringArgumentType.greedyString())
                                        .executes(context -> natural
                                                ? generationNaturalBiomeAllow(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"))
                                                : generationDecorationBiomeAllow(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"))))))
                .then(Commands.literal("deny")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("expression", StringArgumentType.greedyString())
                                        .executes(context -> natural
                                                ? generationNaturalBiomeDeny(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"))
                                                : generationDecorationBiomeDeny(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"))))))
                .then(Commands.literal("weight")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0D))
                                        .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                .executes(context -> natural
                                                        ? generationNaturalBiomeWeight(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"), argumentOrDefault(context, "weight", 0.0D))
                                                        : generationDecorationBiomeWeight(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"), argumentOrDefault(context, "weight", 0.0D)))))));
    }

    /**
     * For natural generation, "preset" calls generationNaturalDimension, the same handler used by
     * "natural dimension" in naturalGenerationCommand. Decoration has its own preset handler. In
     * "add", the weight precedes the greedy expression for the same reason as in
     * expressionBiomeCommand.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionDimensionCommand(String literal, boolean natural)
    {
        return Commands.literal(literal)
                .then(Commands.literal("preset")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("preset", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestDimensionPresets)
                                        .executes(context -> natural
                                                ? generationNaturalDimension(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "preset"))
                                                : generationDecorationDimensionPreset(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "preset"))))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> natural
                                        ? generationNaturalDimensionClear(context.getSource(), StringArgumentType.getString(context, "id"))
                                        : generationDecorationDimensionClear(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0D))
                                        .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                .executes(context -> natural
                                                        ? generationNaturalDimensionAdd(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"), argumentOrDefault(context, "weight", 0.0D))
                                                        : generationDecorationDimensionAdd(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "expression"), argumentOrDefault(context, "weight", 0.0D)))))));
    }

    /**
     * The labels match the literals in the "preset" subtree, but those literals are spelled out
     * separately in transformCommand. Renaming a label does not rename the command, so both must
     * be changed together.
     *
     * The label is used only in success messages. For RUINS, the message uses the normalized
     * strength instead of this label.
     */
    enum TransformerPreset {
        BLEND("blend"),
        NATURAL_AIR("natural_air"),
        PRESERVE_AIR("preserve_air"),
        RUINS("ruins");

        private final String label;

        TransformerPreset(String label) {
            this.label = label;
        }
    }

    /**
     * Only "show" is open to every source; "preset", "clear" and "edit" each carry their own
     * RCPermissions.requires(4) gate. In Brigadier a gate on a node hides that node and every
     * child from sources that fail it. "show" takes a greedy id, so the id may contain spaces. The
     * other branches use word() ids because more arguments follow, and a greedy id would swallow
     * them. Only "ruins" takes a strength, defaulting to "medium" when omitted; the other presets
     * pass "".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> transformCommand() {
        return Commands.literal("transform")
                .then(Commands.literal("show").then(Commands.argument("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> transformerShow(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("preset")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.literal("blend")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> transformerPreset(context.getSource(), StringArgumentType.getString(context, "id"),
                                                TransformerPreset.BLEND, ""))))
                        .then(Commands.literal("natural_air")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> transformerPreset(context.getSource(), StringArgumentType.getString(context, "id"),
                                                TransformerPreset.NATURAL_AIR, ""))))
                        .then(Commands.literal("preserve_air")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> transformerPreset(context.getSource(), StringArgumentType.getString(context, "id"),
                                                TransformerPreset.PRESERVE_AIR, ""))))
                        .then(Commands.literal("ruins")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> transformerPreset(context.getSource(), StringArgumentType.getString(context, "id"),
                                                TransformerPreset.RUINS, "medium"))
                                        .then(Commands.argument("strength", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestRuinsStrengths)
                                                .executes(context -> transformerPreset(context.getSource(), StringArgumentType.getString(context, "id"),
                                                        TransformerPreset.RUINS, StringArgumentType.getString(context, "strength"))))))
                        )
                .then(Commands.literal("clear")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("target", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestTransformerClearTargets)
                                        .executes(context -> transformerClear(context.getSource(), StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "target"))))))
                .then(Commands.literal("edit")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestTransformerEditTypes)
                                        .then(Commands.argument("field", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestTransformerEditFields)
                                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                                        .executes(context -> transformerEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                                StringArgumentType.getString(context, "type"), StringArgumentType.getString(context, "field"),
                                                                StringArgumentType.getString(context, "value"))))))));
    }

    /**
     * The literal is a parameter so the same tree can be registered under more than one name. With
     * no subcommand, an empty filter is passed, described to the user as all loadable structures.
     * The filter text is echoed back in quotes inside the description.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> auditCommand(String literal) {
        return Commands.literal(literal)
                .executes(context -> auditLegacy(context.getSource(), "", "all loadable structures"))
                .then(Commands.literal("one")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> auditLegacyOne(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("filter")
                        .then(Commands.argument("filter", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> auditLegacy(context.getSource(), StringArgumentType.getString(context, "filter"),
                                        "filter '" + StringArgumentType.getString(context, "filter") + "'"))));
    }

    /**
     * "list", "one" and "filter" are open. "dump" needs level 2. "set", "apply", "clear" and
     * "reload" need level 4. A bare "dump" passes an empty filter. The rule and legacyId arguments
     * are greedy and last, so they may contain spaces.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> missingCommand() {
        return Commands.literal("missing")
                .then(Commands.literal("list")
                        .executes(context -> missingList(context.getSource())))
                .then(Commands.literal("one")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> missingOne(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("filter")
                        .then(Commands.argument("filter", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> missingFilter(context.getSource(), StringArgumentType.getString(context, "filter")))))
                .then(Commands.literal("dump")
                        .requires(RCPermissions.requires(2))
                        .executes(context -> missingDump(context.getSource(), ""))
                        .then(Commands.argument("filter", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> missingDump(context.getSource(), StringArgumentType.getString(context, "filter")))))
                .then(Commands.literal("set")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("rule", StringArgumentType.greedyString())
                                .executes(context -> missingSet(context.getSource(), StringArgumentType.getString(context, "rule")))))
                .then(Commands.literal("apply")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("rule", StringArgumentType.greedyString())
                                .executes(context -> missingApply(context.getSource(), StringArgumentType.getString(context, "rule")))))
                .then(Commands.literal("clear")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("legacyId", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestMissingReplacementKeys)
                                .executes(context -> missingClear(context.getSource(), StringArgumentType.getString(context, "legacyId")))))
                .then(Commands.literal("reload")
                        .requires(RCPermissions.requires(4))
                        .executes(context -> missingReload(context.getSource())));
    }

    /**
     * Builds the "entry", "set" and "container" subtrees separately and attaches them to "loot" at
     * the end. The gate on "entry" and "set" sits on the subtree root, so it covers every child.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> lootCommand() {
        // The parser checks min and max only against their own lower bound of 1. It does not
        // compare them to each other, so any ordering rule between them lies with lootEntryAdd and
        // lootEntryUpdate. Weight may be 0 but not negative. Index starts at 1.
        LiteralArgumentBuilder<CommandSourceStack> entry = Commands.literal("entry")
                .requires(RCPermissions.requires(4))
                .then(Commands.literal("add")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                .then(Commands.argument("item", IdentifierArgument.id())
                                        .then(Commands.argument("min", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("max", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0))
                                                                .executes(context -> lootEntryAdd(context.getSource(),
                                                                        StringArgumentType.getString(context, "id"),
                                                                        IdentifierArgument.getId(context, "item").toString(),
                                                                        IntegerArgumentType.getInteger(context, "min"),
                                                                        IntegerArgumentType.getInteger(context, "max"),
                                                                        argumentOrDefault(context, "weight", 0.0)))))))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                .then(Commands.argument("index", IntegerArgumentType.integer(1))
                                        .executes(context -> lootEntryRemove(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                IntegerArgumentType.getInteger(context, "index"))))))
                .then(Commands.literal("update")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                .then(Commands.argument("index", IntegerArgumentType.integer(1))
                                        .then(Commands.argument("item", IdentifierArgument.id())
                                                .then(Commands.argument("min", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("max", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0))
                                                                        .executes(context -> lootEntryUpdate(context.getSource(),
                                                                                StringArgumentType.getString(context, "id"),
                                                                                IntegerArgumentType.getInteger(context, "index"),
                                                                                IdentifierArgument.getId(context, "item").toString(),
                                                                                IntegerArgumentType.getInteger(context, "min"),
                                                                                IntegerArgumentType.getInteger(context, "max"),
                                                                                argumentOrDefault(context, "weight", 0.0))))))))));
        // Unlike "entry", the range bounds here accept 0. The parser enforces no relation between
        // min and max.
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set")
                .requires(RCPermissions.requires(4))
                .then(Commands.literal("range")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                .then(Commands.argument("min", IntegerArgumentType.integer(0))
                                        .then(Commands.argument("max", IntegerArgumentType.integer(0))
                                                .executes(context -> lootSetRange(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "min"),
                                                        IntegerArgumentType.getInteger(context, "max")))))));
        // "show" is open; "rcig", "vanilla" and "clear" are gated at level 2. The rcig mode
        // defaults to "multi" when omitted. The suggestions multi, single and component do not
        // restrict input, because word() accepts any single word. For "vanilla", an omitted seed
        // is passed as OptionalLong.empty() so it stays distinct from an explicit seed.
        LiteralArgumentBuilder<CommandSourceStack> container = Commands.literal("container")
                .then(Commands.literal("show")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> lootContainerShow(context.getSource(), BlockPosArgument.getBlockPos(context, "pos")))))
                .then(Commands.literal("rcig")
                        .requires(RCPermissions.requires(2))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                        .executes(context -> lootContainerRcig(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), StringArgumentType.getString(context, "id"), "multi"))
                                        .then(Commands.argument("mode", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("multi", "single", "component"), builder))
                                                .executes(context -> lootContainerRcig(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"),
                                                        StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "mode"))))))
                )
                .then(Commands.literal("vanilla")
                        .requires(RCPermissions.requires(2))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("lootTable", IdentifierArgument.id())
                                        .executes(context -> lootContainerVanilla(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), IdentifierArgument.getId(context, "lootTable").toString(), OptionalLong.empty()))
                                        .then(Commands.argument("seed", LongArgumentType.longArg())
                                                .executes(context -> lootContainerVanilla(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"),
                                                        IdentifierArgument.getId(context, "lootTable").toString(), OptionalLong.of(longArgumentOrDefault(context, "seed", 0))))))))
                .then(Commands.literal("clear")
                        .requires(RCPermissions.requires(2))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> lootContainerClear(context.getSource(), BlockPosArgument.getBlockPos(context, "pos")))));
        // "list" and "show" are open, while "create" and "delete" need level 4. "create" offers no
        // suggestions because its id names a generator that does not exist yet. An omitted list
        // filter is passed as "".
        return Commands.literal("loot")
                .then(Commands.literal("list")
                        .executes(context -> lootList(context.getSource(), ""))
                        .then(Commands.argument("filter", StringArgumentType.greedyString())
                                .executes(context -> lootList(context.getSource(), StringArgumentType.getString(context, "filter")))))
                .then(Commands.literal("show")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                .executes(context -> lootShow(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("create")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> lootCreate(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("delete")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestInventoryGenerators)
                                .executes(context -> lootDelete(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(set)
                .then(entry)
                .then(container);
    }

    /**
     * Help literals come from RecurrentComplexHelp.topics() at the moment this is called. A topic
     * added later gets no literal until the tree is rebuilt. A bare "help" passes an empty topic
     * id.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> helpCommand() {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("help")
                .executes(context -> help(context.getSource(), ""));
        // Each iteration has its own topic variable, so each lambda executes the help for its own
        // topic, not the last one.
        for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
            command.then(Commands.literal(topic.id())
                    .executes(context -> help(context.getSource(), topic.id())));
        }
        return command;
    }

    /**
     * The literal is a parameter so the same reload tree can be registered under several names,
     * all gated at level 2.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reloadCommand(String literal) {
        return Commands.literal(literal)
                .requires(RCPermissions.requires(2))
                .executes(context -> reloadLegacy(context.getSource()));
    }

    /**
     * The tail is "<id> [raw] [rotate <0-3>] [mirror] [at <x y z>]", read by
     * parsePlaceLegacyTail. Without "at" the structure goes two blocks in front of the player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> placeCommand(String literal) {
        return Commands.literal(literal)
                .requires(RCPermissions.requires(2))
                .then(Commands.argument("tail", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> {
                            ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(context.getSource(), StringArgumentType.getString(context, "tail"), literal);
                            if (parsed == null) {
                                return 0;
                            }
                            return parsed.explicitTarget()
                                    ? placeLegacyAt(context.getSource(), parsed.id(), parsed.target(), parsed.settings())
                                    : placeLegacy(context.getSource(), parsed.id(), parsed.settings());
                        }));
    }

    /**
     * "preview place <tail>" takes the place tail; "preview paste [pos]" stages the clipboard at
     * the player's position or the given one. Both wait for /rc confirm.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> previewCommand() {
        return Commands.literal("preview")
                .requires(RCPermissions.requires(2))
                .then(Commands.literal("place")
                        .then(Commands.argument("tail", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> previewPlaceTail(context.getSource(), StringArgumentType.getString(context, "tail")))))
                .then(Commands.literal("paste")
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.compatibility()))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), LegacyPlacementSettings.compatibility()))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> undoCommand() {
        return Commands.literal("undo")
                .requires(RCPermissions.requires(2))
                .executes(context -> undoLatest(context.getSource()))
                .then(Commands.literal("show")
                        .executes(context -> showUndo(context.getSource())))
                .then(Commands.literal("clear")
                        .executes(context -> clearUndo(context.getSource())));
    }

    /**
     * "list [filter]", "preview <name> [place options]", "convert <name> <id>" and
     * "export <name>". Converting writes a structure file, so it is gated at level 4 like export.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> schematicCommand(String literal) {
        return Commands.literal(literal)
                .then(Commands.literal("list")
                        .executes(context -> listSchematics(context.getSource(), ""))
                        .then(Commands.argument("filter", StringArgumentType.greedyString())
                                .executes(context -> listSchematics(context.getSource(), StringArgumentType.getString(context, "filter")))))
                .then(Commands.literal("preview")
                        .requires(RCPermissions.requires(2))
                        .then(Commands.argument("tail", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestSchematics)
                                .executes(context -> previewSchematicTail(context.getSource(), StringArgumentType.getString(context, "tail"), literal + " preview"))))
                .then(Commands.literal("convert")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("tail", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestSchematics)
                                .executes(context -> convertSchematicTail(context.getSource(), StringArgumentType.getString(context, "tail")))))
                .then(Commands.literal("export")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> exportSchematic(context.getSource(), StringArgumentType.getString(context, "name")))));
    }

    /**
     * The id is greedy, so it may contain spaces, and it must stay the last argument. This is
     * gated at level 4.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> exportCommand(String literal) {
        return Commands.literal(literal)
                .requires(RCPermissions.requires(4))
                .then(Commands.argument("id", StringArgumentType.greedyString())
                        .executes(context -> exportLegacy(context.getSource(), StringArgumentType.getString(context, "id"))));
    }

    /**
     * Builds two parallel subtrees with the same modes. The first uses the executing player's
     * block position and the second an explicit pos. A mode added to one must be added to the
     * other. The bare form uses compatibility settings. "mirror" alone is zero quarter turns with
     * mirroring, and quarter_turns is bounded to 0..3 by the parser. For example, "paste rotate 2
     * mirror" gives two quarter turns, 180 degrees, plus a mirror.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pasteCommand() {
        return Commands.literal("paste")
                .requires(RCPermissions.requires(2))
                .executes(context -> pasteClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.compatibility()))
                .then(Commands.literal("raw")
                        .executes(context -> pasteClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.raw())))
                .then(Commands.literal("mirror")
                        .executes(context -> pasteClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true))))
                .then(Commands.literal("rotate")
                        .then(Commands.argument("quarter_turns", IntegerArgumentType.integer(0, 3))
                                .executes(context -> pasteClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()),
                                        transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)))
                                .then(Commands.literal("mirror")
                                        .executes(context -> pasteClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()),
                                                transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true))))))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(context -> pasteClipboard(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), LegacyPlacementSettings.compatibility()))
                        .then(Commands.literal("raw")
                                .executes(context -> pasteClipboard(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), LegacyPlacementSettings.raw())))
                        .then(Commands.literal("mirror")
                                .executes(context -> pasteClipboard(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true))))
                        .then(Commands.literal("rotate")
                                .then(Commands.argument("quarter_turns", IntegerArgumentType.integer(0, 3))
                                        .executes(context -> pasteClipboard(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"),
                                                transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)))
                                        .then(Commands.literal("mirror")
                                                .executes(context -> pasteClipboard(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"),
                                                        transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))))));
    }

    /**
     * Builds the metadata subtree under the given literal. "show" has no requires() and is open to
     * any source that reaches this node. The "set" and "generation" branches go through
     * RCPermissions.requires(4), and Brigadier hides them from sources that fail it. Every edit
     * ends in metadataEdit with a message text and a function that changes the metadata root.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metadataCommand(String name)
    {
        return Commands.literal(name)
                .then(Commands.literal("show")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> metadataShow(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("set")
                        .requires(RCPermissions.requires(4))
                        .then(metadataStringSetter("authors", "authors"))
                        .then(metadataStringSetter("comment", "comment"))
                        .then(metadataStringSetter("weblink", "weblink"))
                        .then(metadataFlagSetter("rotatable", "rotatable"))
                        .then(metadataFlagSetter("mirrorable", "mirrorable"))
                        .then(metadataFlagSetter("blocking", "blocking")))
                .then(Commands.literal("generation")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                "cleared generation metadata", LegacyStructureMetadataEditor::clearGenerationInfos))))
                        .then(Commands.literal("natural_surface")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                "set natural surface generation category to decoration", root -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, "decoration")))
                                        .then(Commands.argument("category", StringArgumentType.word())
                                                .executes(context -> {
                                                    // The category is read from the context before the
                                                    // lambda is built, so the edit function captures
                                                    // only the plain string. A word() argument takes any
                                                    // unquoted word, and the category is passed on as it
                                                    // is.
                                                    String category = StringArgumentType.getString(context, "category");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                            "set natural surface generation category to " + category,
                                                            root -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, category));
                                                }))))
                        .then(Commands.literal("weight")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                .executes(context -> {
                                                    double value = argumentOrDefault(context, "value", 0.0);
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                            "set natural generation weight to " + value,
                                                            root -> LegacyStructureMetadataEditor.setNaturalGenerationWeight(root, value));
                                                }))))
                        .then(Commands.literal("category")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.argument("category", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestGenerationCategories)
                                                .executes(context -> {
                                                    String category = StringArgumentType.getString(context, "category");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                            "set natural generation category to " + category,
                                                            root -> LegacyStructureMetadataEditor.setNaturalGenerationCategory(root, category));
                                                }))))
                        .then(Commands.literal("baseline")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.argument("y", IntegerArgumentType.integer(-256, 256))
                                                .executes(context -> {
                                                    int baseline = IntegerArgumentType.getInteger(context, "y");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                            "set natural generation baseline to " + baseline,
                                                            root -> LegacyStructureMetadataEditor.setNaturalGenerationBaseline(root, baseline));
                                                }))))
                        .then(Commands.literal("biome")
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                        "cleared natural generation biome rules", LegacyStructureMetadataEditor::clearNaturalGenerationBiomes))))
                                .then(Commands.literal("allow")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                        .executes(context -> {
                                                            // The greedy expression keeps spaces and quotes as
                                                            // typed, for example "allow <id> plains & hills".
                                                            String expression = StringArgumentType.getString(context, "expression");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                                    "allowed biome expression '" + expression + "'",
                                                                    root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiome(root, expression));
                                                        }))))
                                .then(Commands.literal("deny")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                        .executes(context -> {
                                                            String expression = StringArgumentType.getString(context, "expression");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                                    "denied biome expression '" + expression + "'",
                                                                    root -> LegacyStructureMetadataEditor.denyNaturalGenerationBiome(root, expression));
                                                        }))))
                                .then(Commands.literal("weight")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                        .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                                .executes(context -> {
                                                                    // The weight comes before the expression in the
                                                                    // command because the greedy expression takes the
                                                                    // rest of the input, so it can only be the last
                                                                    // argument. An example is "weight <id> 2.5 plains
                                                                    // hills", which gives an expression of "plains
                                                                    // hills" and a weight of 2.5.
                                                                    String expression = StringArgumentType.getString(context, "expression");
                                                                    double value = argumentOrDefault(context, "value", 0.0);
                                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                                            "set biome expression '" + expression + "' weight to " + value,
                                                                            root -> LegacyStructureMetadataEditor.setNaturalGenerationBiomeWeight(root, expression, value));
                                                                }))))))
                        .then(Commands.literal("dimension")
                                .then(Commands.literal("preset")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.argument("preset", StringArgumentType.word())
                                                        .suggests(RecurrentComplexCommands::suggestDimensionPresets)
                                                        .executes(context -> {
                                                            String preset = StringArgumentType.getString(context, "preset");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                                    "set dimension preset to " + preset,
                                                                    root -> LegacyStructureMetadataEditor.setNaturalGenerationDimensionPreset(root, preset));
                                                        }))))
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                        "cleared natural generation dimension rules", LegacyStructureMetadataEditor::clearNaturalGenerationDimensions))))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.argument("weight", DoubleArgumentType.doubleArg(0.0, 1_000_000.0))
                                                        .then(Commands.argument("expression", StringArgumentType.greedyString())
                                                                .executes(context -> {
                                                                    // Weight goes before expression here for the same
                                                                    // reason as in biome weight: the greedy expression
                                                                    // has to be last. The parser rejects a weight
                                                                    // outside 0 to 1,000,000 before this code runs.
                                                                    String expression = StringArgumentType.getString(context, "expression");
                                                                    double weight = argumentOrDefault(context, "weight", 0.0);
                                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                                                            "added dimension expression '" + expression + "' with weight " + weight,
                                                                            root -> LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, expression, weight));
                                                                })))))));
    }

    /**
     * The command literal and the stored field name are separate parameters, so the word a user
     * types can differ from the field it writes. The greedy value allows spaces and therefore has
     * to be the last argument. The message quotes the value, so an empty or padded value stays
     * visible.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metadataStringSetter(String literal, String field)
    {
        return Commands.literal(literal)
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .executes(context -> {
                                    // The value can be empty-free text with spaces, for example
                                    // "set comment <id> A small tower", which stores "A small
                                    // tower".
                                    String value = StringArgumentType.getString(context, "value");
                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                            "set " + field + " to '" + value + "'",
                                            root -> LegacyStructureMetadataEditor.setMetadataField(root, field, value));
                                })));
    }

    /**
     * BoolArgumentType takes only true or false. Any other word fails to parse, and the edit does
     * not run.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metadataFlagSetter(String literal, String field)
    {
        return Commands.literal(literal)
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean value = BoolArgumentType.getBool(context, "value");
                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"),
                                            "set " + field + " to " + value,
                                            root -> LegacyStructureMetadataEditor.setFlag(root, field, value));
                                })));
    }

    /**
     * Running bare "balance" calls worldgenBalance. Every "set" leaf calls worldgenBalanceSet with
     * a dotted key and the value as a string. The range on each argument is the only bound applied
     * in this method.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> worldgenBalanceCommand()
    {
        return Commands.literal("balance")
                .executes(context -> worldgenBalance(context.getSource()))
                .then(Commands.literal("set")
                        .requires(RCPermissions.requires(4))
                        .then(Commands.literal("bundled")
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(context -> worldgenBalanceSet(context.getSource(), "bundled", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                        .then(Commands.literal("natural")
                                .then(Commands.literal("enabled")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "natural.enabled", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                                .then(Commands.literal("rarity")
                                        .then(Commands.argument("value", IntegerArgumentType.integer(1, 4096))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "natural.rarity", Integer.toString(IntegerArgumentType.getInteger(context, "value"))))))
                                .then(Commands.literal("multiplier")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 16.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "natural.multiplier", Double.toString(argumentOrDefault(context, "value", 0.0))))))
                                .then(Commands.literal("category")
                                        .then(Commands.argument("category", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(GENERATION_CATEGORIES, builder))
                                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 16.0))
                                                        .executes(context -> worldgenBalanceSet(context.getSource(), "natural.category." + StringArgumentType.getString(context, "category"),
                                                                Double.toString(argumentOrDefault(context, "value", 0.0))))))))
                        .then(Commands.literal("saplings")
                                .then(Commands.literal("enabled")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "saplings.enabled", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                                .then(Commands.literal("trigger")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "saplings.trigger", Double.toString(argumentOrDefault(context, "value", 0.0))))))
                                .then(Commands.literal("weight")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 100_000.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "saplings.weight", Double.toString(argumentOrDefault(context, "value", 0.0)))))))
                        .then(Commands.literal("decorations")
                                .then(Commands.literal("enabled")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "decorations.enabled", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                                .then(Commands.literal("treeChance")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "decorations.treeChunkChance", Double.toString(DoubleArgumentType.getDouble(context, "value"))))))
                                .then(Commands.literal("weight")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(DECORATION_TYPES, builder))
                                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 100_000.0))
                                                        .executes(context -> worldgenBalanceSet(context.getSource(), "decorations." + StringArgumentType.getString(context, "type"),
                                                                Double.toString(argumentOrDefault(context, "value", 0.0))))))))
                        .then(Commands.literal("villages")
                                .then(Commands.literal("enabled")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "villages.enabled", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                                .then(Commands.literal("weight")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 100_000.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "villages.weight", Double.toString(argumentOrDefault(context, "value", 0.0))))))
                                .then(Commands.literal("attempt")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "villages.attemptChance", Double.toString(DoubleArgumentType.getDouble(context, "value"))))))
                                .then(Commands.literal("budget")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 100_000.0))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "villages.budget", Double.toString(argumentOrDefault(context, "value", 0.0)))))))
                        .then(Commands.literal("spacing")
                                .then(Commands.literal("enabled")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "spacing.enabled", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                                .then(Commands.literal("distance")
                                        .then(Commands.argument("chunks", IntegerArgumentType.integer(0, 4096))
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "spacing.distance", Integer.toString(IntegerArgumentType.getInteger(context, "chunks"))))))
                                .then(Commands.literal("includeDecoration")
                                        .then(Commands.argument("value", BoolArgumentType.bool())
                                                .executes(context -> worldgenBalanceSet(context.getSource(), "spacing.includeDecoration", Boolean.toString(BoolArgumentType.getBool(context, "value"))))))
                                .then(Commands.literal("category")
                                        .then(Commands.argument("category", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(GENERATION_CATEGORIES, builder))
                                                .then(Commands.argument("chunks", IntegerArgumentType.integer(-1, 4096))
                                                        .executes(context -> worldgenBalanceSet(context.getSource(), "spacing.category." + StringArgumentType.getString(context, "category"),
                                                                Integer.toString(IntegerArgumentType.getInteger(context, "chunks")))))))));
    }

    /**
     * Returning 1 reports one successful result to Brigadier. The message is sent with broadcast
     * off, so it reaches only this source.
     */
    private static int root(CommandSourceStack source)
    {
        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts command bridge is loaded. Try /rc help or /rc status."), false);
        return 1;
    }

    /**
     * The quarter-turn count and the mirror flag go unchanged to LegacyPlacementTransform.from.
     * This method adds no range check of its own.
     */
    private static LegacyPlacementSettings transformedSettings(LegacyPlacementSettings.Mode mode, int quarterTurns,
                                                            boolean mirror)
    {
        return new LegacyPlacementSettings(mode, LegacyPlacementTransform.from(quarterTurns, mirror));
    }

    /**
     * Players get a preview and every other source has the generation queued. A source with no
     * entity, such as the server console, fails the instanceof test, so it takes the queued path.
     * Both paths get the same "/rc generate" label.
     */
    private static int generateNaturalTail(CommandSourceStack source, String tail) throws CommandSyntaxException
    {
        if (source.getEntity() instanceof ServerPlayer)
            return previewGenerateNaturalTail(source, tail, "/rc generate");

        return queueGenerateNaturalTail(source, tail, "/rc generate");
    }

    private record ParsedGenerateTail(
            String id,
            Optional<BlockPos> anchor,
            OptionalInt fixedY,
            Optional<LegacyPlacementTransform> transform
    ) {}

    private record ParsedLocateTail(
            String id,
            int radius,
            RCNaturalStructureLocator.MatchMode mode,
            String error
    ) {
        static ParsedLocateTail valid(String id, int radius, RCNaturalStructureLocator.MatchMode mode) {
            return new ParsedLocateTail(id, radius, mode, "");
        }

        /**
         * The id, radius and mode are placeholders. Only the error is meaningful when valid() is
         * false.
         */
        static ParsedLocateTail invalid(String error) {
            // The id, radius and mode here are placeholders that only keep the fields non-null.
            // Callers must check valid() before reading them.
            return new ParsedLocateTail("", 100, RCNaturalStructureLocator.MatchMode.EXACT, error);
        }

        boolean valid() {
            // A null or blank error counts as valid. valid(...) stores "" for this reason, so an
            // invalid result needs a non-blank message.
            return error == null || error.isBlank();
        }
    }

    private static int queueGenerateNaturalTail(CommandSourceStack source, String tail, String usageCommand) throws CommandSyntaxException {
        ParsedGenerateTail parsed = parseGenerateTail(source, tail, usageCommand);
        // null means the parser has already sent the error and usage text.
        if (parsed == null) {
            return 0;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(parsed.id(), report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + parsed.id() + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            // A single seed drives both the random transform and the plan, so a placement is fully
            // determined by this value.
            long seed = source.getLevel().getRandom().nextLong();
            // Without an explicit rotate/mirror, pick a transform from a stream derived from the placement seed.
            LegacyPlacementTransform transform = parsed.transform().orElseGet(() -> LegacyStructureTraits.parse(structure).randomTransform(
                    RandomSource.create(seed ^ 0x52435F47454E4CL)
            ));
            // With no "at", the anchor is the source's block column at Y 0.
            BlockPos anchor = parsed.anchor().orElseGet(() -> sourceAnchor(source));
            RCExplicitNaturalGenerator.PlannedGeneration planned = RCExplicitNaturalGenerator.plan(
                    source.getLevel(), structure, anchor, parsed.fixedY(), transform, seed, report
            );
            RCExplicitNaturalGenerator.QueueResult queued = RCExplicitNaturalGenerator.enqueue(source.getLevel(), planned);
            // The enqueue can refuse when the deferred queue or store is full. The report is still
            // sent so conversion notes are not lost.
            if (!queued.queued()) {
                source.sendFailure(Component.literal("Could not queue explicit RC generation for '" + structure.id()
                        + "' at " + planned.origin().toShortString() + "; the deferred placement queue/store is full."));
                sendReport(source, report);
                return 0;
            }
            // true so the queue message is also sent as command feedback to other operators.
            sendGenerateQueued(source, structure, planned, queued, true);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Queued explicit RC natural generation '{}' for {} at {} via {} transform={} anchor={} fixedY={}",
                    structure.id(), source.getTextName(), planned.origin().toShortString(), queued.pathLabel(),
                    planned.transform().serializedName(), planned.anchor().toShortString(), parsed.fixedY().isPresent() ? Integer.toString(parsed.fixedY().getAsInt()) : "<surface>");
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.sendFailure(Component.literal("Failed to load RC structure '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load explicit RC generation target '{}'", parsed.id(), e);
            return 0;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Cannot explicitly generate RC structure '" + parsed.id() + "': " + e.getMessage()));
            sendReport(source, report);
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to queue explicit RC generation for '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to queue explicit RC generation target '{}'", parsed.id(), e);
            return 0;
        }
    }

    private static int previewGenerateNaturalTail(CommandSourceStack source, String tail) throws CommandSyntaxException {
        return previewGenerateNaturalTail(source, tail, "/rc generate preview");
    }

    private static int previewGenerateNaturalTail(CommandSourceStack source, String tail, String usageCommand) throws CommandSyntaxException {
        ParsedGenerateTail parsed = parseGenerateTail(source, tail, usageCommand);
        if (parsed == null) {
            return 0;
        }

        // The preview is stored per player, so a non-player source fails here. This happens after
        // parsing, so syntax errors are reported first.
        ServerPlayer player = source.getPlayerOrException();
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(parsed.id(), report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + parsed.id() + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            long seed = source.getLevel().getRandom().nextLong();
            // The transform seed is derived the same way as in queueGenerateNaturalTail. With the
            // same seed, both paths pick the same transform.
            LegacyPlacementTransform transform = parsed.transform().orElseGet(() -> LegacyStructureTraits.parse(structure).randomTransform(
                    RandomSource.create(seed ^ 0x52435F47454E4CL)
            ));
            BlockPos anchor = parsed.anchor().orElseGet(() -> sourceAnchor(source));
            RCExplicitNaturalGenerator.PlannedGeneration planned = RCExplicitNaturalGenerator.plan(
                    source.getLevel(), structure, anchor, parsed.fixedY(), transform, seed, report
            );
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.createGenerate(
                    structure, source.getLevel().dimension().identifier().toString(), planned
            );
            // The preview is held until /rc confirm or /rc cancel, as the messages below tell the
            // player.
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing explicit RC natural generation: " + operation.describe() + "."), false);
            sendGeneratePlannedDetails(source, planned);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to queue it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.sendFailure(Component.literal("Failed to load RC structure '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load explicit RC generation preview target '{}'", parsed.id(), e);
            return 0;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Cannot preview explicit RC generation for '" + parsed.id() + "': " + e.getMessage()));
            sendReport(source, report);
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to preview explicit RC generation for '" + parsed.id() + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview explicit RC generation target '{}'", parsed.id(), e);
            return 0;
        }
    }

    /**
     * broadcast is passed straight to sendSuccess and controls whether other operators see the
     * feedback.
     */
    private static void sendGenerateQueued(
            CommandSourceStack source,
            LegacyStructure structure,
            RCExplicitNaturalGenerator.PlannedGeneration planned,
            RCExplicitNaturalGenerator.QueueResult queued,
            boolean broadcast
    ) {
        source.sendSuccess(() -> Component.literal("Queued explicit RC natural generation '"
                + structure.id() + "' via " + queued.pathLabel() + ": anchor=" + planned.anchor().getX()
                + " " + planned.anchor().getZ() + ", origin=" + planned.origin().toShortString()
                + ", transform=" + planned.transform().serializedName()
                + ", chunks=" + planned.chunkSpanText()
                + ", bounds=" + planned.boundsText()
                + "."), broadcast);
        sendGeneratePlannedDetails(source, planned);
    }

    private static void sendGeneratePlannedDetails(CommandSourceStack source, RCExplicitNaturalGenerator.PlannedGeneration planned) {
        if (planned.fixedHeight()) {
            // orElseThrow relies on fixedHeight() being true only when fixedY is present.
            source.sendSuccess(() -> Component.literal("Fixed lower Y " + planned.fixedY().orElseThrow()
                    + " was used; surface/conformity placement was bypassed like old /#gen y."), false);
        } else if (planned.surfacePlacement() != null && planned.surfacePlacement().surfaceAdjusted()) {
            source.sendSuccess(() -> Component.literal("Surface placer: "
                    + planned.surfacePlacement().footprintPositions() + " footprint columns, sampled Y "
                    + planned.surfacePlacement().minSurfaceY() + ".." + planned.surfacePlacement().maxSurfaceY()
                    + ", baseline " + planned.surfacePlacement().baseline() + "."), false);
        }
    }

    private static ParsedGenerateTail parseGenerateTail(CommandSourceStack source, String tail, String usageCommand) throws CommandSyntaxException {
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        if (id.isBlank()) {
            return invalidGenerateTail(source, "Missing structure id.", usageCommand);
        }

        BlockPos anchor = null;
        OptionalInt fixedY = OptionalInt.empty();
        Integer quarterTurns = null;
        boolean mirror = false;

        // Options may come in any order and may repeat. A later at, y or rotate overrides an
        // earlier one, and mirror can only be switched on.
        while (true) {
            skipWhitespace(reader);
            if (!reader.canRead()) {
                // The transform stays empty only when neither rotate nor mirror was given, which
                // lets the caller pick a random one. "mirror" alone gives 0 quarter turns,
                // mirrored.
                Optional<LegacyPlacementTransform> transform = quarterTurns == null && !mirror
                        ? Optional.empty()
                        : Optional.of(LegacyPlacementTransform.from(quarterTurns == null ? 0 : quarterTurns, mirror));
                return new ParsedGenerateTail(id, Optional.ofNullable(anchor), fixedY, transform);
            }
            // Option names are matched case-insensitively; the id keeps its case.
            String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
            switch (option) {
                case "at" -> {
                    skipWhitespace(reader);
                    // Relative "~" coordinates resolve against the source position. Malformed
                    // input throws CommandSyntaxException to the caller.
                    Coordinates coordinates = ColumnPosArgument.columnPos().parse(reader);
                    BlockPos parsed = coordinates.getBlockPos(source);
                    // Only the column is kept. Y is fixed at 0 because height comes from the plan,
                    // either the surface or the y option.
                    anchor = new BlockPos(parsed.getX(), 0, parsed.getZ());
                }
                case "y" -> {
                    skipWhitespace(reader);
                    String y = readWhitespaceToken(reader);
                    if (y.isBlank()) {
                        return invalidGenerateTail(source, "Missing y value.", usageCommand);
                    }
                    try {
                        fixedY = OptionalInt.of(parseYCoordinate(source, y));
                    } catch (IllegalArgumentException e) {
                        return invalidGenerateTail(source, e.getMessage(), usageCommand);
                    }
                }
                case "rotate" -> {
                    skipWhitespace(reader);
                    if (!reader.canRead()) {
                        return invalidGenerateTail(source, "Missing rotation quarter turns.", usageCommand);
                    }
                    // A non-integer here throws CommandSyntaxException out of this method instead
                    // of printing the usage line.
                    int parsedTurns = reader.readInt();
                    if (parsedTurns < 0 || parsedTurns > 3) {
                        return invalidGenerateTail(source, "Rotation quarter turns must be between 0 and 3.", usageCommand);
                    }
                    quarterTurns = parsedTurns;
                }
                case "mirror" -> mirror = true;
                default -> {
                    return invalidGenerateTail(source, "Unknown generate option '" + option + "'.", usageCommand);
                }
            }
        }
    }

    /**
     * Reads "<id> [raw] [rotate <0-3>] [mirror] [at <x y z>]" with the options in any order, as
     * parseGenerateTail does. Without "at" the target is the source position and explicitTarget
     * is false. A bad tail sends the usage line and returns null.
     */
    private static ParsedPlaceLegacyTail parsePlaceLegacyTail(CommandSourceStack source, String tail, String commandName) throws CommandSyntaxException {
        String usage = " Usage: /rc " + commandName + " <id> [raw] [rotate <0-3>] [mirror] [at <x y z>].";
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        if (id.isBlank()) {
            source.sendFailure(Component.literal("Missing structure id." + usage));
            return null;
        }
        BlockPos target = null;
        boolean raw = false;
        int quarterTurns = 0;
        boolean mirror = false;
        while (true) {
            skipWhitespace(reader);
            if (!reader.canRead()) {
                LegacyPlacementSettings.Mode mode = raw ? LegacyPlacementSettings.Mode.RAW : LegacyPlacementSettings.Mode.COMPATIBILITY;
                return new ParsedPlaceLegacyTail(id, target == null ? BlockPos.containing(source.getPosition()) : target,
                        target != null, transformedSettings(mode, quarterTurns, mirror));
            }
            String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
            switch (option) {
                case "raw" -> raw = true;
                case "mirror" -> mirror = true;
                case "rotate" -> {
                    skipWhitespace(reader);
                    if (!reader.canRead()) {
                        source.sendFailure(Component.literal("Missing rotation quarter turns." + usage));
                        return null;
                    }
                    quarterTurns = reader.readInt();
                    if (quarterTurns < 0 || quarterTurns > 3) {
                        source.sendFailure(Component.literal("Rotation quarter turns must be between 0 and 3." + usage));
                        return null;
                    }
                }
                case "at" -> {
                    skipWhitespace(reader);
                    target = BlockPosArgument.blockPos().parse(reader).getBlockPos(source);
                }
                default -> {
                    source.sendFailure(Component.literal("Unknown place option '" + option + "'." + usage));
                    return null;
                }
            }
        }
    }

    private static void skipWhitespace(StringReader reader) {
        while (reader.canRead() && Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
    }

    // Reads up to the next whitespace; "" at the end of the input.
    private static String readWhitespaceToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    // Accepts an absolute y, "~" or "~<offset>" relative to the source position.
    private static int parseYCoordinate(CommandSourceStack source, String token) {
        double base = source.getPosition().y;
        // Results are floored, not truncated. With the source at y 64.3, "~-2.5" gives floor(61.8)
        // = 61, and "-0.5" gives -1.
        try {
            // A bare "~" is handled first because parsing the empty remainder would fail.
            if ("~".equals(token)) {
                return (int) Math.floor(base);
            }
            if (token.startsWith("~")) {
                return (int) Math.floor(base + Double.parseDouble(token.substring(1)));
            }
            return (int) Math.floor(Double.parseDouble(token));
        } catch (NumberFormatException e) {
            // This is rethrown as IllegalArgumentException so parseGenerateTail can show the
            // message with the usage line.
            throw new IllegalArgumentException("Invalid y value '" + token + "'.");
        }
    }

    /**
     * This always returns null after sending the failure. Callers treat null as "already reported"
     * and return 0.
     */
    private static ParsedGenerateTail invalidGenerateTail(CommandSourceStack source, String detail, String usageCommand) {
        source.sendFailure(Component.literal(detail + " Usage: " + usageCommand + " <id> [at <x z>] [y <y>] [rotate <0-3>] [mirror]."));
        return null;
    }

    private static BlockPos sourceAnchor(CommandSourceStack source) {
        BlockPos pos = BlockPos.containing(source.getPosition());
        return new BlockPos(pos.getX(), 0, pos.getZ());
    }

    private static int test(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts 0.7.0.0 is running."), false);
        RecurrentComplex.LOGGER.info("/rc test executed by {}", source.getTextName());
        return 1;
    }

    private static int help(CommandSourceStack source, String topicId) {
        if (topicId != null && !topicId.isBlank()) {
            Optional<RecurrentComplexHelp.HelpTopic> maybeTopic = RecurrentComplexHelp.topic(topicId);
            if (maybeTopic.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC help topic '" + topicId + "'. Try /rc help."));
                return 0;
            }

            RecurrentComplexHelp.HelpTopic topic = maybeTopic.get();
            source.sendSuccess(() -> Component.literal("RC Help: " + topic.title()), false);
            for (String line : topic.lines()) {
                source.sendSuccess(() -> Component.literal("- " + line), false);
            }
            // At least 1 is returned, so a topic with no lines still counts as success.
            return Math.max(1, topic.lines().size());
        }

        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts help. Topics:"), false);
        for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
            source.sendSuccess(() -> Component.literal("- /rc help " + topic.id() + " - " + topic.title()), false);
        }
        source.sendSuccess(() -> Component.literal("Useful first commands: /rc status, /rc list, /rc check SmallFortRuins, /rc place SmallFortRuins."), false);
        // This returns the number of topics, which is 0 when none are registered.
        return RecurrentComplexHelp.topics().size();
    }

    private static int status(CommandSourceStack source) {
        int structureCount;
        try {
            structureCount = legacyStructureLibrary().availableIds().size();
        } catch (RuntimeException e) {
            // -1 means the count could not be taken. The message below prints "unavailable" for
            // any negative value.
            structureCount = -1;
            RecurrentComplex.LOGGER.debug("Could not count legacy RC structures for /rc status", e);
        }
        int schematicCount;
        try {
            schematicCount = schematicLibrary().availableNames().size();
        } catch (RuntimeException e) {
            schematicCount = -1;
            RecurrentComplex.LOGGER.debug("Could not count RC schematics for /rc status", e);
        }
        // These are copies into effectively final locals so the lambdas below can capture them.
        int count = structureCount;
        int schems = schematicCount;
        source.sendSuccess(() -> Component.literal("Recurrent Complex Volts 0.7.0.0 status: "
                + (count >= 0 ? count + " discoverable structure id(s)" : "structure catalog unavailable")
                + ", schematics=" + (schems >= 0 ? schems : "unavailable")
                + ", user structures=" + safeStructureRootText()), false);
        source.sendSuccess(() -> Component.literal("Compatibility pipeline: .rcst structures, including new exports, use /rc list, /rc check, /rc audit, /rc place, /rc export, and /rc reload."), false);
        source.sendSuccess(() -> Component.literal("Schematic interchange: use /rc schem list, /rc schem preview, /rc schem convert, and /rc schem export. Roots=" + safeSchematicRootsText()), false);
        source.sendSuccess(() -> Component.literal("Generation bridges: natural=" + RCConfig.legacyWorldgenEnabled()
                + ", nativeLocate=" + RCConfig.legacyWorldgenNativeNaturalStructure()
                + ", saplings=" + RCConfig.legacySaplingsEnabled()
                + ", decorations=" + RCConfig.legacyDecorationsEnabled()
                + ", villages=" + RCConfig.legacyVanillaEnabled()), false);
        source.sendSuccess(() -> Component.literal("Next diagnostics: /rc help, /rc worldgen status, /rc worldgen queue, /rc audit one SmallFortRuins."), false);
        // The result is never below 1, so status succeeds even when the catalog is empty or
        // unavailable.
        return Math.max(1, structureCount);
    }

    private static int openBrowserGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        RCNetwork.sendOpenBrowser(player);
        source.sendSuccess(() -> Component.literal("Opening Recurrent Complex browser."), false);
        return 1;
    }

    private static int locateNaturalStructure(CommandSourceStack source, String id, int radius, RCNaturalStructureLocator.MatchMode mode) {
        return RCNaturalStructureLocateJobs.start(source, id, radius, mode);
    }

    private static int locateNaturalStructureTail(CommandSourceStack source, String tail) {
        ParsedLocateTail parsed = parseLocateTail(tail);
        if (!parsed.valid()) {
            source.sendFailure(Component.literal(parsed.error()));
            return 0;
        }
        return locateNaturalStructure(source, parsed.id(), parsed.radius(), parsed.mode());
    }

    private static ParsedLocateTail parseLocateTail(String tail) {
        // A null tail is handled like an empty one and gets the usage message.
        String trimmed = tail == null ? "" : tail.trim();
        if (trimmed.isBlank()) {
            return ParsedLocateTail.invalid("Usage: /rc locate <structureId> [family] [radius <chunks>].");
        }

        // The tail is already trimmed, so splitting never yields an empty first word.
        List<String> parts = new ArrayList<>(List.of(trimmed.split("\\s+")));
        int radius = 100;
        // A radius is recognised only when the last two words are "radius <n>" and at least one
        // word comes before them. So "radius 40" alone is taken as an id. "SmallFortRuins family
        // radius 40" gives radius 40, FAMILY mode and id "SmallFortRuins".
        if (parts.size() >= 3 && "radius".equalsIgnoreCase(parts.get(parts.size() - 2))) {
            String radiusText = parts.get(parts.size() - 1);
            try {
                radius = Integer.parseInt(radiusText);
            } catch (NumberFormatException e) {
                return ParsedLocateTail.invalid("RC locate radius must be a whole number of chunks.");
            }
            // Zero is accepted, and the limit is inclusive, so 0..256 chunks pass.
            if (radius < 0 || radius > 256) {
                return ParsedLocateTail.invalid("RC locate radius must be between 0 and 256 chunks.");
            }
            parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
        }

        RCNaturalStructureLocator.MatchMode mode = RCNaturalStructureLocator.MatchMode.EXACT;
        // "family" is checked only after the radius pair is removed, so it must come before
        // "radius <n>". In "X radius 40 family" the id becomes "X radius 40".
        if (!parts.isEmpty() && "family".equalsIgnoreCase(parts.get(parts.size() - 1))) {
            mode = RCNaturalStructureLocator.MatchMode.FAMILY;
            parts.remove(parts.size() - 1);
        }

        // Ids may contain spaces. Runs of whitespace inside the id are collapsed to single spaces
        // by the earlier split.
        String id = String.join(" ", parts).trim();
        if (id.isBlank()) {
            return ParsedLocateTail.invalid("Usage: /rc locate <structureId> [family] [radius <chunks>].");
        }
        return ParsedLocateTail.valid(id, radius, mode);
    }

    private static int worldgenStatus(CommandSourceStack source) {
        List<String> configuredStructures = RCConfig.legacyWorldgenCanaryStructures();
        RCNaturalStructurePlanner.DiagnosticsSnapshot planner = RCNaturalStructurePlanner.diagnostics();
        String freezeDiagnostics = RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()
                ? "enabled@" + RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs() + "ms"
                : "disabled (optional dev diagnostics)";
        source.sendSuccess(() -> Component.literal("RC natural generation: "
                + (RCConfig.legacyWorldgenEnabled() ? "enabled" : "disabled")
                + ", dimensions=overworld+nether natural"
                + ", includeBundledStructures=" + RCConfig.legacyWorldgenIncludeBundledStructures()
                + ", structures=" + (configuredStructures.isEmpty() ? "all permitted default natural structures" : configuredStructures)
                + ", rarity=" + RCConfig.legacyWorldgenRarity() + " (higher=rarer, 1=default RC rate)"
                + (RCConfig.legacyWorldgenRarity() == 24 ? " (old local config value; reset common config for new default 1)" : "")
                + ", naturalMultiplier=" + formatDouble(RCConfig.legacyWorldgenNaturalFrequencyMultiplier())
                + ", minSpawnDistance=" + RCConfig.legacyWorldgenMinSpawnDistance()
                + ", maxSurfaceDelta=" + RCConfig.legacyWorldgenMaxSurfaceDelta()
                + ", compatSurfaceFootprint=" + RCConfig.legacyWorldgenCompatSurfaceFootprint()
                + ", maxPendingPlacements=" + RCConfig.legacyWorldgenMaxPendingPlacements() + " (effective=" + LegacyDeferredWorldgenPlacements.planningQueueCapacity() + ")"
                + ", maxStoredPlacements=" + RCConfig.legacyWorldgenMaxStoredPlacements()
                + ", maxStoredActivePlacements=" + RCConfig.legacyWorldgenMaxStoredActivePlacements()
                + ", chunkComplements=" + RCConfig.legacyWorldgenChunkComplementsEnabled()
                + ", maxLedgerAdmissions=" + RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick()
                + ", maxComplementScanChunks=" + RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick()
                + ", maxConcurrentPlanning=" + RCConfig.legacyWorldgenMaxConcurrentPlanning()
                + ", nativeLocate=" + (RCConfig.legacyWorldgenNativeNaturalStructure()
                ? "/locate structure reccomplex:natural_structure"
                : "disabled; older placed-feature natural path active")
                + ", nativePlanner=calls " + planner.calls()
                + ", cheapRejects " + planner.cheapRejects()
                + ", terrainChecks " + planner.terrainChecks()
                + ", accepted " + planner.accepted()
                + ", avg " + planner.averageMicros() + "us"
                + ", max " + planner.maxMicros() + "us"
                + ", freezeDiagnostics=" + freezeDiagnostics), false);
        return 1;
    }

    private static int worldgenRates(CommandSourceStack source, String id) {
        RCNaturalStructureRates.RateReport report = RCNaturalStructureRates.report(
                source.getLevel(),
                BlockPos.containing(source.getPosition()),
                id
        );
        // When the report is not ok, only its message is shown and the command fails with 0.
        if (!report.ok()) {
            source.sendFailure(Component.literal(report.message()));
            return 0;
        }
        for (String line : report.lines()) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Parse result of a sample tail. A blank or null error marks it valid. An invalid result
     * carries placeholder defaults that callers must not use.
     */
    private record ParsedSampleTail(String id, int radius, RCNaturalStructureLocator.MatchMode mode, boolean detail, String error) {
        static ParsedSampleTail valid(String id, int radius, RCNaturalStructureLocator.MatchMode mode, boolean detail) {
            return new ParsedSampleTail(id, radius, mode, detail, "");
        }

        /**
         * As with ParsedLocateTail, only the error carries meaning for an invalid result.
         */
        static ParsedSampleTail invalid(String error) {
            // Placeholder fields only; the caller stops at valid() and reports error.
            return new ParsedSampleTail("", 100, RCNaturalStructureLocator.MatchMode.EXACT, false, error);
        }

        boolean valid() {
            return error == null || error.isBlank();
        }
    }

    /**
     * Parse result of a survey tail, with the same valid/invalid convention as ParsedSampleTail.
     */
    private record ParsedSurveyTail(String id, int radius, int centers, int spacing, RCNaturalStructureLocator.MatchMode mode, boolean detail, String error) {
        static ParsedSurveyTail valid(String id, int radius, int centers, int spacing, RCNaturalStructureLocator.MatchMode mode, boolean detail) {
            return new ParsedSurveyTail(id, radius, centers, spacing, mode, detail, "");
        }

        /**
         * Placeholder values for a failed parse: an empty id, radius 100, 3 centers, and the
         * default spacing for that radius with EXACT matching. Callers should check valid() before
         * using them.
         */
        static ParsedSurveyTail invalid(String error) {
            int radius = 100;
            // Keeps the placeholder spacing consistent with the placeholder radius, even though it
            // is never used.
            return new ParsedSurveyTail("", radius, 3, RCNaturalStructureLocator.defaultSurveySpacing(radius), RCNaturalStructureLocator.MatchMode.EXACT, false, error);
        }

        /**
         * A null or blank error means success, which is why valid() passes an empty error.
         */
        boolean valid() {
            return error == null || error.isBlank();
        }
    }

    private static int worldgenSampleTail(CommandSourceStack source, String tail) {
        ParsedSampleTail parsed = parseSampleTail(tail);
        // Nothing is started when parsing fails, so a bad tail never creates a job.
        if (!parsed.valid()) {
            source.sendFailure(Component.literal(parsed.error()));
            return 0;
        }
        return RCNaturalStructureLocateJobs.startSample(source, parsed.id(), parsed.radius(), parsed.mode(), parsed.detail());
    }

    private static ParsedSampleTail parseSampleTail(String tail) {
        String trimmed = tail == null ? "" : tail.trim();
        if (trimmed.isBlank()) {
            return ParsedSampleTail.invalid("Usage: /rc worldgen sample <structureId> [family] [detail] [radius <chunks>].");
        }

        // The tail is already trimmed and non-blank, so the split yields no empty leading token.
        List<String> parts = new ArrayList<>(List.of(trimmed.split("\\s+")));
        int radius = 100;
        boolean sawRadius = false;
        boolean sawFamily = false;
        boolean detail = false;
        RCNaturalStructureLocator.MatchMode mode = RCNaturalStructureLocator.MatchMode.EXACT;

        try {
            // Options are peeled off the end of the tail until none match; the rest is the structure id.
            boolean changed;
            do {
                changed = false;
                if (!parts.isEmpty() && "family".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (sawFamily) {
                        return ParsedSampleTail.invalid("RC worldgen sample family mode was specified more than once.");
                    }
                    mode = RCNaturalStructureLocator.MatchMode.FAMILY;
                    sawFamily = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (!parts.isEmpty() && "detail".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (detail) {
                        return ParsedSampleTail.invalid("RC worldgen sample detail mode was specified more than once.");
                    }
                    detail = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (parts.size() >= 2 && "radius".equalsIgnoreCase(parts.get(parts.size() - 2))) {
                    if (sawRadius) {
                        return ParsedSampleTail.invalid("RC worldgen sample radius was specified more than once.");
                    }
                    radius = parseWholeNumber(parts.get(parts.size() - 1), "RC worldgen sample radius");
                    // Bounds are inclusive, so 0 and 256 are accepted. Integer.parseInt accepts a
                    // sign, so "-1" parses and is rejected here.
                    if (radius < 0 || radius > 256) {
                        return ParsedSampleTail.invalid("RC worldgen sample radius must be between 0 and 256 chunks.");
                    }
                    sawRadius = true;
                    // Copies the prefix rather than keeping a subList view, because later passes
                    // remove from the list again.
                    parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                    changed = true;
                }
            } while (changed);
        } catch (IllegalArgumentException e) {
            return ParsedSampleTail.invalid(e.getMessage());
        }

        // Multiple spaces inside the id collapse to single spaces. "my  ruin radius 8" gives id
        // "my ruin".
        String id = String.join(" ", parts).trim();
        // Reached when the tail held only options, e.g. "family detail".
        if (id.isBlank()) {
            return ParsedSampleTail.invalid("Usage: /rc worldgen sample <structureId> [family] [detail] [radius <chunks>].");
        }

        return ParsedSampleTail.valid(id, radius, mode, detail);
    }

    private static int worldgenSampleStatus(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.sampleStatus(source);
    }

    private static int worldgenSampleCancel(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.sampleCancel(source);
    }

    private static int worldgenSurveyTail(CommandSourceStack source, String tail) {
        ParsedSurveyTail parsed = parseSurveyTail(tail);
        if (!parsed.valid()) {
            source.sendFailure(Component.literal(parsed.error()));
            return 0;
        }
        return RCNaturalStructureLocateJobs.startSurvey(source, parsed.id(), parsed.radius(), parsed.centers(), parsed.spacing(), parsed.mode(), parsed.detail());
    }

    private static ParsedSurveyTail parseSurveyTail(String tail) {
        String trimmed = tail == null ? "" : tail.trim();
        if (trimmed.isBlank()) {
            return ParsedSurveyTail.invalid("Usage: /rc worldgen survey <structureId> [family] [detail] [radius <chunks>] [centers <count>] [spacing <chunks>].");
        }

        List<String> parts = new ArrayList<>(List.of(trimmed.split("\\s+")));
        int radius = 100;
        int centers = 3;
        Integer spacing = null;
        boolean sawRadius = false;
        boolean sawCenters = false;
        boolean sawSpacing = false;
        boolean sawFamily = false;
        boolean detail = false;
        RCNaturalStructureLocator.MatchMode mode = RCNaturalStructureLocator.MatchMode.EXACT;
        try {
            boolean changed;
            // Options are peeled off the end in any order, each at most once. For "ruin spacing 40
            // radius 50 centers 5 family", family goes first, then centers 5, radius 50 and
            // spacing 40, leaving the id "ruin". A keyword not at the end stays part of the id. A
            // trailing id word "family" or "detail" is always read as the option.
            do {
                changed = false;
                if (!parts.isEmpty() && "family".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (sawFamily) {
                        return ParsedSurveyTail.invalid("RC worldgen survey family mode was specified more than once.");
                    }
                    mode = RCNaturalStructureLocator.MatchMode.FAMILY;
                    sawFamily = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (!parts.isEmpty() && "detail".equalsIgnoreCase(parts.get(parts.size() - 1))) {
                    if (detail) {
                        return ParsedSurveyTail.invalid("RC worldgen survey detail mode was specified more than once.");
                    }
                    detail = true;
                    parts.remove(parts.size() - 1);
                    changed = true;
                } else if (parts.size() >= 2) {
                    String keyword = parts.get(parts.size() - 2);
                    String value = parts.get(parts.size() - 1);
                    if ("radius".equalsIgnoreCase(keyword)) {
                        if (sawRadius) {
                            return ParsedSurveyTail.invalid("RC worldgen survey radius was specified more than once.");
                        }
                        radius = parseWholeNumber(value, "RC worldgen survey radius");
                        if (radius < 0 || radius > 256) {
                            return ParsedSurveyTail.invalid("RC worldgen survey radius must be between 0 and 256 chunks.");
                        }
                        sawRadius = true;
                        parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                        changed = true;
                    } else if ("centers".equalsIgnoreCase(keyword)) {
                        if (sawCenters) {
                            return ParsedSurveyTail.invalid("RC worldgen survey centers was specified more than once.");
                        }
                        centers = parseWholeNumber(value, "RC worldgen survey centers");
                        // Inclusive range; zero centers would leave nothing to survey.
                        if (centers < 1 || centers > 25) {
                            return ParsedSurveyTail.invalid("RC worldgen survey centers must be between 1 and 25.");
                        }
                        sawCenters = true;
                        parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                        changed = true;
                    } else if ("spacing".equalsIgnoreCase(keyword)) {
                        if (sawSpacing) {
                            return ParsedSurveyTail.invalid("RC worldgen survey spacing was specified more than once.");
                        }
                        // Spacing is not range-checked here. Its minimum depends on the final
                        // radius, which may be given before or after spacing in the tail.
                        spacing = parseWholeNumber(value, "RC worldgen survey spacing");
                        sawSpacing = true;
                        parts = new ArrayList<>(parts.subList(0, parts.size() - 2));
                        changed = true;
                    }
                }
            } while (changed);
        } catch (IllegalArgumentException e) {
            return ParsedSurveyTail.invalid(e.getMessage());
        }

        String id = String.join(" ", parts).trim();
        if (id.isBlank()) {
            return ParsedSurveyTail.invalid("Usage: /rc worldgen survey <structureId> [family] [detail] [radius <chunks>] [centers <count>] [spacing <chunks>].");
        }

        // Runs only after the loop, so the radius is settled. An explicit spacing of 0 is kept and
        // is still subject to the minimum check below.
        int effectiveSpacing = spacing == null ? RCNaturalStructureLocator.defaultSurveySpacing(radius) : spacing;
        int minimumSpacing = RCNaturalStructureLocator.minSurveySpacing(radius);
        // The default spacing goes through the same check, so it is rejected if it falls below the
        // minimum for this radius.
        if (effectiveSpacing < minimumSpacing) {
            return ParsedSurveyTail.invalid("RC worldgen survey spacing must be at least " + minimumSpacing
                    + " chunk(s) for radius " + radius + " to avoid overlapping survey windows.");
        }

        return ParsedSurveyTail.valid(id, radius, centers, effectiveSpacing, mode, detail);
    }

    /**
     * Rethrows as a plain IllegalArgumentException carrying the label. The parse loops catch that
     * type and turn its message into the user-facing error. Values outside int range also fail
     * here.
     */
    private static int parseWholeNumber(String text, String label) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be a whole number.");
        }
    }

    private static int worldgenSurveyStatus(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.surveyStatus(source);
    }

    private static int worldgenSurveyCancel(CommandSourceStack source) {
        return RCNaturalStructureLocateJobs.surveyCancel(source);
    }

    /**
     * Always returns 1; an empty snapshot is reported as a normal message, not a failure.
     */
    private static int worldgenStats(CommandSourceStack source) {
        RCNaturalStructureStats.Snapshot snapshot = RCNaturalStructureStats.snapshot();
        if (snapshot.empty()) {
            source.sendSuccess(() -> Component.literal("RC natural live stats: no natural generation counters yet in this server session."), false);
            return 1;
        }

        // Each line lists at most the first eight entries in the order the snapshot provides.
        source.sendSuccess(() -> Component.literal("RC natural live stats by category: " + liveStatsEntries(snapshot.categories(), 8) + "."), false);
        source.sendSuccess(() -> Component.literal("RC natural live stats by structure: " + liveStatsEntries(snapshot.structures(), 8) + "."), false);
        return 1;
    }

    /**
     * A non-positive limit still shows one entry. An empty list yields an empty string.
     */
    private static String liveStatsEntries(List<RCNaturalStructureStats.Entry> entries, int limit) {
        return entries.stream()
                .limit(Math.max(1, limit))
                .map(entry -> entry.key()
                        + " selected=" + entry.counters().aggregateSelected()
                        + " terrainRejected=" + entry.counters().terrainRejected()
                        + " accepted=" + entry.counters().accepted()
                        + " placed=" + entry.counters().placed()
                        + " spacingSkipped=" + entry.counters().spacingSkipped())
                .collect(Collectors.joining("; "));
    }

    private static int worldgenBalance(CommandSourceStack source) {
        List<String> configuredStructures = RCConfig.legacyWorldgenCanaryStructures();
        source.sendSuccess(() -> Component.literal("RC balance summary. Edit in /rc gui Balance or with /rc worldgen balance set ...; config=" + safeCommonConfigText()), false);
        source.sendSuccess(() -> Component.literal("Worldgen sources: includeBundledStructures=" + RCConfig.legacyWorldgenIncludeBundledStructures() + " (default catalogs only; explicit allowedStructureIds can still name bundled structures)."), false);
        source.sendSuccess(() -> Component.literal("Natural structures: enabled=" + RCConfig.legacyWorldgenEnabled()
                + ", rarity=" + RCConfig.legacyWorldgenRarity() + " (higher = rarer, 1 = default RC rate)"
                + ", multiplier=" + formatDouble(RCConfig.legacyWorldgenNaturalFrequencyMultiplier()) + " (0 disables, 0.5 half, 2 twice)"
                + ", minSpawnDistance=" + RCConfig.legacyWorldgenMinSpawnDistance()
                + ", maxSurfaceDelta=" + RCConfig.legacyWorldgenMaxSurfaceDelta()
                + ", compatSurfaceFootprint=" + RCConfig.legacyWorldgenCompatSurfaceFootprint()
                + ", allowedStructureIds=" + (configuredStructures.isEmpty() ? "all permitted default natural structures" : configuredStructures)), false);
        source.sendSuccess(() -> Component.literal("Natural category multipliers: decoration=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("decoration"))
                + ", frequent=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("frequent"))
                + ", adventure=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("adventure"))
                + ", rare=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("rare"))
                + ", ultrarare=" + formatDouble(RCConfig.legacyWorldgenCategoryMultiplier("ultrarare"))
                + ". Effective chance = RC category chance * natural multiplier * category multiplier / rarity, capped at 1."), false);
        // Read once before building the message, so the spacing line shows one consistent snapshot
        // of skip counts.
        LegacyDeferredWorldgenPlacements.QueueStats stats = LegacyDeferredWorldgenPlacements.queueStats(source.getServer());
        source.sendSuccess(() -> Component.literal("Natural spacing: enabled=" + RCConfig.legacyWorldgenSpacingEnabled()
                + ", distanceChunks=" + RCConfig.legacyWorldgenSpacingMinDistanceChunks()
                + ", includeDecorationCategory=" + RCConfig.legacyWorldgenSpacingIncludeDecoration()
                + ", categoryOverrides={decoration=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("decoration")
                + ", frequent=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("frequent")
                + ", adventure=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("adventure")
                + ", rare=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("rare")
                + ", ultrarare=" + RCConfig.legacyWorldgenSpacingCategoryDistanceChunks("ultrarare") + "} (-1 inherits global)"
                + ", spacingSkips=" + stats.spacingSkipped() + " " + stats.spacingSkippedByCategory() + "."), false);
        source.sendSuccess(() -> Component.literal("Saplings: enabled=" + RCConfig.legacySaplingsEnabled()
                + ", triggerChance=" + formatDouble(RCConfig.legacySaplingTriggerChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacySaplingBaseWeight())
                + " (higher weight = RC saplings win more often)."), false);
        source.sendSuccess(() -> Component.literal("Decorations: enabled=" + RCConfig.legacyDecorationsEnabled()
                + ", treeChunkChance=" + formatDouble(RCConfig.legacyDecorationTreeChunkChance())
                + ", tree=" + formatDouble(RCConfig.legacyDecorationTreeBaseWeight())
                + ", bigMushroom=" + formatDouble(RCConfig.legacyDecorationBigMushroomBaseWeight())
                + ", cactus=" + formatDouble(RCConfig.legacyDecorationCactusBaseWeight())
                + ", desertWell=" + formatDouble(RCConfig.legacyDecorationDesertWellBaseWeight())
                + ", fossil=" + formatDouble(RCConfig.legacyDecorationFossilBaseWeight())
                + " (treeChunkChance gates tree chunks; higher weight = RC decorators win more often inside eligible chunks)."), false);
        source.sendSuccess(() -> Component.literal("Villages: enabled=" + RCConfig.legacyVanillaEnabled()
                + ", attemptChance=" + formatDouble(RCConfig.legacyVanillaAttemptChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                + ", budget=" + formatDouble(RCConfig.legacyVanillaBudget())
                + " (attemptChance softly gates eligible chunks; higher weight = RC village pieces win more often when attempted)."), false);
        source.sendSuccess(() -> Component.literal("Per-structure weights live in .rcst metadata: use /rc gen show <id>, /rc gen natural weight <id> <value>, or /rc gui Gen."), false);
        return 1;
    }

    /**
     * Validates and applies a single balance key. Every setter runs only after its value has
     * parsed and passed its range check, so a rejected value leaves the config unchanged. Keys are
     * matched case-insensitively, and a null key or value is treated as empty.
     */
    public static int worldgenBalanceSet(CommandSourceStack source, String key, String value) {
        try {
            // Locale.ROOT keeps lower-casing independent of the server's default locale. Under
            // some locales, such as Turkish, "I" would otherwise not map to "i".
            String normalizedKey = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
            String cleanValue = value == null ? "" : value.trim();
            // Exact keys are matched before the prefixed forms in default. "decorations.enabled"
            // and "decorations.treechance" therefore never reach the decorations.<type> branch.
            switch (normalizedKey) {
                case "bundled", "worldgen.bundled", "worldgen.includebundledstructures" ->
                        RCConfig.setLegacyWorldgenIncludeBundledStructures(parseBooleanStrict(cleanValue, "Bundled worldgen"));
                case "natural.enabled" -> RCConfig.setLegacyWorldgenEnabled(parseBooleanStrict(cleanValue, "Natural enabled"));
                case "natural.rarity" -> RCConfig.setLegacyWorldgenRarity(parseIntRange(cleanValue, 1, 4096, "Natural rarity"));
                case "natural.multiplier" ->
                        RCConfig.setLegacyWorldgenNaturalFrequencyMultiplier(parseDoubleRange(cleanValue, 0.0D, 16.0D, "Natural multiplier"));
                case "spacing.enabled" -> RCConfig.setLegacyWorldgenSpacingEnabled(parseBooleanStrict(cleanValue, "Spacing enabled"));
                case "spacing.distance" ->
                        RCConfig.setLegacyWorldgenSpacingMinDistanceChunks(parseIntRange(cleanValue, 0, 4096, "Spacing distance"));
                case "spacing.includedecoration" ->
                        RCConfig.setLegacyWorldgenSpacingIncludeDecoration(parseBooleanStrict(cleanValue, "Spacing includeDecoration"));
                case "saplings.enabled" -> RCConfig.setLegacySaplingsEnabled(parseBooleanStrict(cleanValue, "Saplings enabled"));
                case "saplings.trigger" ->
                        RCConfig.setLegacySaplingTriggerChance(parseDoubleRange(cleanValue, 0.0D, 1.0D, "Sapling trigger chance"));
                case "saplings.weight" ->
                        RCConfig.setLegacySaplingBaseWeight(parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Sapling base weight"));
                case "decorations.enabled" -> RCConfig.setLegacyDecorationsEnabled(parseBooleanStrict(cleanValue, "Decorations enabled"));
                case "decorations.treechance", "decorations.treechunkchance" ->
                        RCConfig.setLegacyDecorationTreeChunkChance(parseDoubleRange(cleanValue, 0.0D, 1.0D, "Tree chunk chance"));
                case "villages.enabled" -> RCConfig.setLegacyVanillaEnabled(parseBooleanStrict(cleanValue, "Villages enabled"));
                case "villages.attemptchance", "villages.attempt" ->
                        RCConfig.setLegacyVanillaAttemptChance(parseDoubleRange(cleanValue, 0.0D, 1.0D, "Village attempt chance"));
                case "villages.weight" ->
                        RCConfig.setLegacyVanillaBaseWeight(parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Village base weight"));
                case "villages.budget" ->
                        RCConfig.setLegacyVanillaBudget(parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Village budget"));
                default -> {
                    if (normalizedKey.startsWith("natural.category.")) {
                        // The category is taken from the lower-cased key and must match a list
                        // entry exactly.
                        String category = normalizedKey.substring("natural.category.".length());
                        if (!GENERATION_CATEGORIES.contains(category)) {
                            throw new IllegalArgumentException("Natural category must be one of " + String.join(", ", GENERATION_CATEGORIES));
                        }
                        RCConfig.setLegacyWorldgenCategoryMultiplier(category, parseDoubleRange(cleanValue, 0.0D, 16.0D, "Natural category multiplier"));
                    } else if (normalizedKey.startsWith("spacing.category.")) {
                        String category = normalizedKey.substring("spacing.category.".length());
                        if (!GENERATION_CATEGORIES.contains(category)) {
                            throw new IllegalArgumentException("Natural category must be one of " + String.join(", ", GENERATION_CATEGORIES));
                        }
                        // -1 is allowed and is shown by the balance summary as inheriting the
                        // global distance.
                        RCConfig.setLegacyWorldgenSpacingCategoryDistanceChunks(category, parseIntRange(cleanValue, -1, 4096, "Spacing category distance"));
                    } else if (normalizedKey.startsWith("decorations.")) {
                        String type = normalizedKey.substring("decorations.".length());
                        if (!DECORATION_TYPES.contains(type)) {
                            throw new IllegalArgumentException("Decoration type must be one of " + String.join(", ", DECORATION_TYPES));
                        }
                        RCConfig.setLegacyDecorationBaseWeight(type, parseDoubleRange(cleanValue, 0.0D, 100_000.0D, "Decoration base weight"));
                    } else {
                        // Echoes the key as typed, not the normalised form.
                        throw new IllegalArgumentException("Unknown balance setting '" + key + "'");
                    }
                }
            }
            // Passing true also broadcasts the change to other operators. The echoed value is the
            // trimmed text, not the parsed number.
            source.sendSuccess(() -> Component.literal("Updated RC balance setting " + normalizedKey + " = " + cleanValue + " and saved " + safeCommonConfigText() + "."), true);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Accepts only "true" or "false", in any case. Unlike Boolean.parseBoolean, any other text is
     * an error rather than false.
     */
    private static boolean parseBooleanStrict(String value, String label) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException(label + " must be true or false");
    }

    /**
     * Both bounds are inclusive. The range error below is an IllegalArgumentException, not a
     * NumberFormatException, so it passes through the catch unchanged.
     */
    private static int parseIntRange(String value, int min, int max, String label) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < min || parsed > max) {
                throw new IllegalArgumentException(label + " must be between " + min + " and " + max);
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be an integer");
        }
    }
    /**
     * Bounds are inclusive. NaN and infinities are rejected by the isFinite check, because NaN
     * fails both comparisons and would otherwise pass. Parse failures become
     * IllegalArgumentException carrying the label, so callers handle a single exception type.
     */
    private static double parseDoubleRange(String value, double min, double max, String label) {
        try {
            double parsed = Double.parseDouble(value);
            if (!Double.isFinite(parsed) || parsed < min || parsed > max) {
                throw new IllegalArgumentException(label + " must be between " + formatDouble(min) + " and " + formatDouble(max));
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(label + " must be a number");
        }
    }

    /**
     * Fetched once; every line below reads this same stats object. The suppliers are only
     * evaluated when a message is sent.
     */
    private static int worldgenQueue(CommandSourceStack source) {
        LegacyDeferredWorldgenPlacements.QueueStats stats = LegacyDeferredWorldgenPlacements.queueStats(source.getServer());
        source.sendSuccess(() -> Component.literal("RC deferred worldgen queue: " + stats.pendingTotal() + "/" + stats.maxPendingTotal()
                + " pending, ready=" + stats.ready() + ", waiting=" + stats.waiting() + ", unknown=" + stats.unknown()
                        + ", activePhased=" + stats.activePhased() + " (loaded=" + stats.activeLoaded() + ", waiting=" + stats.activeWaiting() + ")"
                        + ", oldestAgeTicks=" + stats.oldestAgeTicks() + ", decorationCap=" + stats.pendingDecorations()
                        + "/" + stats.maxPendingDecorations()), false);
        source.sendSuccess(() -> Component.literal("Planned store: " + stats.plannedTotal() + "/" + stats.maxPlannedTotal()
                + ", ready=" + stats.plannedReady()
                + ", waiting=" + stats.plannedWaiting()
                + ", unknown=" + stats.plannedUnknown()
                + ", oldestAgeTicks=" + stats.plannedOldestAgeTicks()
                + ", byType=" + stats.plannedByType()), false);
        source.sendSuccess(() -> Component.literal("Active store: " + stats.activeStoredTotal() + "/" + stats.maxActiveStoredTotal()
                + ", ready=" + stats.activeStoredReady()
                + ", waiting=" + stats.activeStoredWaiting()
                + ", unknown=" + stats.activeStoredUnknown()
                + ", oldestAgeTicks=" + stats.activeStoredOldestAgeTicks()
                + ", byType=" + stats.activeStoredByType()), false);
        source.sendSuccess(() -> Component.literal("Generation ledger: " + stats.ledgerEntries() + "/" + stats.maxLedgerEntries()
                + ", complementsEnabled=" + stats.chunkComplementsEnabled()
                + ", pendingAdmissions=" + stats.pendingLedgerAdmissions() + "/" + stats.maxPendingLedgerAdmissions()
                + ", admissionDrainLastTick=" + stats.lastLedgerAdmissionDrainCount()
                + ", readyChunks=" + stats.ledgerReadyChunks()
                + ", pendingChunks=" + stats.ledgerPendingChunks()
                + ", completedChunks=" + stats.ledgerCompletedChunks()
                + ", scanChunks=" + stats.lastLedgerComplementScanChunks() + "/" + stats.maxLedgerComplementScanChunksPerTick()
                + ", oldestAgeTicks=" + stats.ledgerOldestAgeTicks()
                + ", byType=" + stats.ledgerByType()), false);
        source.sendSuccess(() -> Component.literal("Pending by type: " + stats.pendingByType()
                + "; pressure events: global=" + stats.planningPressureSkipped() + ", decoration=" + stats.decorationPressureSkipped()
                + "; planned: parked=" + stats.plannedParked() + " (sweep=" + stats.plannedSweepParked()
                + ", shutdown=" + stats.plannedShutdownPersisted() + ")"
                + ", resumed=" + stats.plannedResumed() + ", capSkips=" + stats.plannedCapSkipped()
                + " " + stats.plannedCapSkippedByType() + ", evictions=" + stats.plannedPriorityEvictedByType()
                + ", pruned=" + stats.plannedPruned()
                + "; active persisted: planned=" + stats.activePlanned() + ", resumed=" + stats.activeResumed()
                + ", capSkips=" + stats.activeResumeCapSkipped() + ", failed=" + stats.activeResumeFailed()
                    + "; ledger: planned=" + stats.ledgerPlanned() + ", queued=" + stats.ledgerComplementQueued()
                    + ", placed=" + stats.ledgerComplementPlaced() + ", complete=" + stats.ledgerCompleted()
                    + ", capSkips=" + stats.ledgerCapSkipped()
                    + ", admissions=" + stats.ledgerAdmissionRequested() + ", admissionSkips=" + stats.ledgerAdmissionSkipped()
                + "; spacingSkips=" + stats.spacingSkipped() + " " + stats.spacingSkippedByCategory()
                + "; decoration stale skips=" + stats.decorationStaleSkipped()
                + "; activeWaitingEvents=" + stats.activeWaitingEvents()
                + "; activeFastLane: ticks=" + stats.activeFastLaneTicks() + ", ops=" + stats.activeFastLaneBlockOperations()
                + ", completions=" + stats.activeFastLaneCompletions()
                + "; complementFastLane: ticks=" + stats.complementFastLaneTicks() + ", ops=" + stats.complementFastLaneBlockOperations()
                + ", completions=" + stats.complementFastLaneCompletions()
                + "; unknownBounds: hydrated=" + stats.unknownBoundsHydrated()
                + ", parked=" + stats.unknownBoundsParked() + ", skipped=" + stats.unknownBoundsSkipped()), false);
        source.sendSuccess(() -> Component.literal("Worker planning: inFlight=" + stats.planningInFlight() + "/" + stats.maxPlanningInFlight()
                + ", tokenSkips=" + stats.planningInflightSkipped()
                + ", catalogWarmupSkips=" + stats.catalogWarmupSkipped()
                + "; chunkHints backlog=" + stats.touchedChunkHintBacklog()
                + ", recorded=" + stats.touchedChunkHintsRecorded()
                + ", drained=" + stats.touchedChunkHintsDrained()
                + ", overflow=" + stats.touchedChunkHintOverflow()
                + "; watchdog lastStallEpochMs=" + stats.watchdogLastStallEpochMillis()
                + ", dumps=" + stats.watchdogDumps()
                + ", lastSuppressedEpochMs=" + stats.watchdogLastSuppressedEpochMillis()
                + ", suppressed=" + stats.watchdogSuppressed()
                + ", lastPauseSuppressedEpochMs=" + stats.watchdogLastPauseSuppressedEpochMillis()
                + ", pauseSuppressed=" + stats.watchdogPauseSuppressed()
                + "; active cleanup: decorationStale=" + stats.activeDecorationStaleSkipped()
                + ", sweepInspected=" + stats.activeDecorationSweepInspections()
                + ", sweepSkipped=" + stats.activeDecorationSweepSkipped()
                + ", stopSkipped=" + stats.activeDecorationStopSkipped()
                + ", storedSkipped=" + stats.activeStoredDecorationStaleSkipped()
                + ", staleThresholdTicks=" + stats.activeDecorationStaleThresholdTicks()
                + ", longWaitWarnings=" + stats.activeLongWaitWarnings()), false);
        // One line per sample with no cap here, unlike the eight-entry limit in the recent,
        // sapling and decoration listings.
        stats.samples().forEach(sample -> source.sendSuccess(() -> Component.literal("- " + formatQueueSample(sample)), false));
        stats.plannedSamples().forEach(sample -> source.sendSuccess(() -> Component.literal("- planned " + formatQueueSample(sample)), false));
        stats.activeStoredSamples().forEach(sample -> source.sendSuccess(() -> Component.literal("- active stored " + formatQueueSample(sample)), false));
        stats.ledgerSamples().forEach(sample -> source.sendSuccess(() -> Component.literal("- ledger " + formatQueueSample(sample)), false));
        // The result is the sum of all tracked work, floored at 1. For example 3 pending + 2
        // planned + 0 active + 5 ledger + 1 admission gives 11, and an entirely empty system still
        // returns 1.
        return Math.max(1, stats.pendingTotal() + stats.plannedTotal() + stats.activeStoredTotal() + stats.ledgerEntries()
                + stats.pendingLedgerAdmissions());
    }

    /**
     * The summary counts every recent event, but only the first eight are listed below.
     */
    private static int worldgenRecent(CommandSourceStack source) {
        List<LegacyDeferredWorldgenPlacements.RecentPlacement> recent = LegacyDeferredWorldgenPlacements.recentPlacements();
        // The queue stats are used here only for the totals in the header line.
        LegacyDeferredWorldgenPlacements.QueueStats stats = LegacyDeferredWorldgenPlacements.queueStats(source.getServer());
        source.sendSuccess(() -> Component.literal("RC deferred worldgen: " + stats.pendingTotal()
                + " pending placement(s), " + stats.plannedTotal() + " planned/stored placement(s), "
                + stats.activeStoredTotal() + " active-stored placement(s), " + stats.ledgerEntries()
                + " ledger entry/entries, " + recent.size() + " recent event(s)."), false);
        recent.stream()
                .limit(8)
                .forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.status() + " "
                        + entry.structureId() + " in " + dimensionName(entry.dimension()) + " at "
                        + entry.origin().getX() + " " + entry.origin().getY() + " " + entry.origin().getZ()
                        + (entry.transform().equals("none") ? "" : " transform=" + entry.transform())), false));
        // The result counts all recent events, not just the eight shown, with a floor of 1.
        return Math.max(1, recent.size());
    }

    private static String formatQueueSample(LegacyDeferredWorldgenPlacements.QueueSample sample) {
        // Bounds may be null; the sample is then shown as "chunks=unknown" instead of failing.
        // Known bounds print as "chunks=minX..maxX,minZ..maxZ", e.g. "chunks=-2..1,3..4".
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = sample.chunkBounds();
        String boundsText = bounds == null ? "chunks=unknown" : "chunks=" + bounds.minChunkX() + ".." + bounds.maxChunkX()
                + "," + bounds.minChunkZ() + ".." + bounds.maxChunkZ();
        return sample.state() + " "
                + sample.generationType() + " "
                + sample.structureId() + " in " + dimensionName(sample.dimension()) + " at "
                + sample.origin().getX() + " " + sample.origin().getY() + " " + sample.origin().getZ()
                + (sample.transform().equals("none") ? "" : " transform=" + sample.transform())
                + ", age=" + sample.ageTicks() + "t"
                + ", blocks~" + sample.estimatedBlocks()
                + (sample.activeSteps() > 0 ? ", activeSteps=" + sample.activeSteps()
                        + ", lastProgressAge=" + sample.activeLastProgressAgeTicks() + "t"
                        + ", waitingAge=" + sample.activeWaitingAgeTicks() + "t"
                        + ", staleAge=" + sample.activeStaleAgeTicks() + "t"
                        : "")
                + ", " + boundsText;
    }

    /**
     * A null dimension prints as "<unknown>" so sample and event lines never fail on it.
     */
    private static String dimensionName(ResourceKey<Level> dimension) {
        return dimension == null ? "<unknown>" : dimension.identifier().toString();
    }

    /**
     * The selector is built fresh on every call from the current structure library. The catalog is
     * filtered by the configured canary structure list.
     */
    private static int worldgenCatalog(CommandSourceStack source) {
        LegacyNaturalStructureSelector selector = new LegacyNaturalStructureSelector(legacyStructureLibrary());
        LegacyNaturalStructureSelector.Catalog catalog = selector.catalog(RCConfig.legacyWorldgenCanaryStructures());
        List<LegacyNaturalStructureSelector.Entry> entries = catalog.entries();
        // TreeMap keeps the category keys sorted in the printed map.
        Map<String, Integer> byCategory = new TreeMap<>();
        int overworld = 0;
        int nether = 0;
        int end = 0;
        for (LegacyNaturalStructureSelector.Entry entry : entries) {
            String category = entry.generationInfo().generationCategory();
            // A missing or blank category is counted under "decoration".
            byCategory.merge(category == null || category.isBlank() ? "decoration" : category, 1, Integer::sum);
            // The dimension checks are independent, so one entry can count toward several
            // dimensions. Their sum can therefore exceed entries.size(). Only a strictly positive
            // weight counts.
            if (entry.generationInfo().dimensionWeight("minecraft:overworld") > 0.0D) overworld++;
            if (entry.generationInfo().dimensionWeight("minecraft:the_nether") > 0.0D) nether++;
            if (entry.generationInfo().dimensionWeight("minecraft:the_end") > 0.0D) end++;
        }
        // These effectively-final copies are needed because the supplier lambda cannot capture the
        // mutable loop counters.
        int overworldCount = overworld;
        int netherCount = nether;
        int endCount = end;
        source.sendSuccess(() -> Component.literal("RC natural generation catalog: " + entries.size()
                + " placement-compatible structure(s), categories=" + byCategory
                + ", dimensions={overworld=" + overworldCount + ", nether=" + netherCount + ", end=" + endCount + "}"
                + ", script-expanded parent(s)=" + catalog.scriptDriven()
                + ", unsupported placer(s)=" + catalog.unsupportedPlacement()
                + ", failed inspection(s)=" + catalog.failed()), false);
        return Math.max(1, entries.size());
    }

    /**
     * Reads the shared sapling catalog and the current config values. The result is the number of
     * supported structures, floored at 1.
     */
    private static int saplingStatus(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        source.sendSuccess(() -> Component.literal("RC sapling replacement: "
                + (RCConfig.legacySaplingsEnabled() ? "enabled" : "disabled")
                + ", triggerChance=" + RCConfig.legacySaplingTriggerChance()
                + ", baseWeight=" + RCConfig.legacySaplingBaseWeight()
                + ", supported structures=" + catalog.entries().size()
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()), false);
        return Math.max(1, catalog.entries().size());
    }

    private static int saplingCatalog(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacySaplingStructureSelector.Entry entry : catalog.entries()) {
            // The key joins a structure's distinct sapling types, lowercased and sorted, with "+".
            // For example slots of OAK, BIRCH and OAK give "birch+oak". A pattern with no slots is
            // counted as "unknown".
            String key = entry.generationInfo().pattern().slots().stream()
                    .map(LegacySaplingGenerationInfo.Slot::saplingType)
                    .map(type -> type.name().toLowerCase())
                    .distinct()
                    .sorted()
                    .reduce((left, right) -> left + "+" + right)
                    .orElse("unknown");
            byType.merge(key, 1, Integer::sum);
        }
        source.sendSuccess(() -> Component.literal("RC sapling replacement catalog: " + catalog.entries().size()
                + " supported structure(s), sapling types=" + byType
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()), false);
        // Only the first eight entries are listed. The note below is sent only when more exist.
        catalog.entries().stream().limit(8).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.structure().id()
                + " complexity=" + entry.generationInfo().complexity()
                + " weight=" + entry.generationInfo().generationWeight()
                + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                + (entry.traits().mirrorable() ? "+mirrorable" : "")), false));
        if (catalog.entries().size() > 8) {
            source.sendSuccess(() -> Component.literal("Showing first 8 sapling entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Shows the configured pending limit next to the effective queue capacity, and the catalog
     * next to the live decoration counters.
     */
    private static int decorationStatus(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector = new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        LegacyDeferredWorldgenPlacements.DecorationStats stats = LegacyDeferredWorldgenPlacements.decorationStats();
        source.sendSuccess(() -> Component.literal("RC decoration replacement: "
                + (RCConfig.legacyDecorationsEnabled() ? "enabled" : "disabled")
                + ", treeChunkChance=" + formatDouble(RCConfig.legacyDecorationTreeChunkChance())
                + ", treeBaseWeight=" + formatDouble(RCConfig.legacyDecorationTreeBaseWeight())
                + ", bigMushroomBaseWeight=" + formatDouble(RCConfig.legacyDecorationBigMushroomBaseWeight())
                + ", cactusBaseWeight=" + formatDouble(RCConfig.legacyDecorationCactusBaseWeight())
                + ", desertWellBaseWeight=" + formatDouble(RCConfig.legacyDecorationDesertWellBaseWeight())
                + ", fossilBaseWeight=" + formatDouble(RCConfig.legacyDecorationFossilBaseWeight())
                    + ", maxPendingPlacements=" + RCConfig.legacyDecorationMaxPendingPlacements()
                    + ", effectivePendingCap=" + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                    + ", verboseLogging=" + RCConfig.legacyDecorationVerboseLogging()
                + ", supported structures=" + catalog.entries().size()
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()
                + ", pendingDecorations=" + stats.pendingDecorations() + "/" + stats.maxPendingDecorations()
                + ", pendingTotal=" + stats.pendingTotal()
                + ", queued=" + stats.queued()
                + ", placed=" + stats.placed()
                + ", rejected=" + stats.rejected()
                + ", pressureSkipped=" + stats.pressureSkipped()
                + ", processSkipped=" + stats.skipped()
                + ", dropped=" + stats.dropped()
                + ", expired=" + stats.expired()
                + ", staleSkipped=" + stats.staleSkipped()), false);
        return Math.max(1, catalog.entries().size());
    }

    private static int decorationCatalog(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector = new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacyDecorationStructureSelector.Entry entry : catalog.entries()) {
            // An exhaustive switch expression over the enum with no default. A new DecorationType
            // constant will not compile until it is mapped here and in decorationTypeName.
            String key = switch (entry.generationInfo().type()) {
                case TREE -> "tree";
                case BIG_MUSHROOM -> "big_mushroom";
                case CACTUS -> "cactus";
                case DESERT_WELL -> "desert_well";
                case FOSSIL -> "fossil";
                case UNSUPPORTED -> "unsupported";
            };
            byType.merge(key, 1, Integer::sum);
        }
        source.sendSuccess(() -> Component.literal("RC decoration replacement catalog: " + catalog.entries().size()
                + " supported structure(s), types=" + byType
                + ", unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()), false);
        catalog.entries().stream().limit(8).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.structure().id()
                + " type=" + decorationTypeName(entry.generationInfo().type())
                + " weight=" + entry.generationInfo().generationWeight()
                + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                + (entry.traits().mirrorable() ? "+mirrorable" : "")), false));
        if (catalog.entries().size() > 8) {
            source.sendSuccess(() -> Component.literal("Showing first 8 decoration entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Probes the biome at pos in the caller's own level. The queue counts are read directly at
     * send time rather than from a stats object. Always returns 1.
     */
    private static int decorationProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        LegacyDecorationStructureSelector selector = new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Probe probe = selector.probe(level.getBiome(pos));
        source.sendSuccess(() -> Component.literal("RC decoration replacement probe at "
                + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + ": biome=" + probe.biome()
                + ", pendingDecorations=" + LegacyDeferredWorldgenPlacements.pendingDecorationCount()
                + "/" + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                + ", pendingTotal=" + LegacyDeferredWorldgenPlacements.pendingCount()), false);
        for (LegacyDecorationStructureSelector.TypeProbe type : probe.types()) {
            // Types with neither vanilla attempts nor eligible RC entries are skipped, which keeps
            // irrelevant types out of the output.
            if (type.vanillaAttempts() <= 0 && type.eligibleEntries() <= 0) continue;
            source.sendSuccess(() -> Component.literal("- " + decorationTypeName(type.type())
                    + ": vanillaAttempts=" + type.vanillaAttempts()
                    + ", eligible=" + type.eligibleEntries()
                    + ", totalWeight=" + formatDouble(type.totalWeight())
                    + ", baseWeight=" + formatDouble(type.baseWeight())
                    + (type.type() == LegacyDecorationGenerationInfo.DecorationType.TREE ? ", chunkChance=" + formatDouble(type.chunkChance()) : "")
                    + ", expectedRC=" + formatDouble(type.expectedReplacementAmount())), false);
            // The top-entries line is sent only when at least one entry is eligible.
            if (!type.topEntries().isEmpty()) {
                source.sendSuccess(() -> Component.literal("  top eligible: " + type.topEntries().stream()
                        .map(entry -> entry.structureId() + "=" + formatDouble(entry.weight()))
                        .collect(Collectors.joining(", "))), false);
            }
        }
        // The feature-hints line is sent only when the probe found at least one hint.
        if (!probe.featureHints().isEmpty()) {
            source.sendSuccess(() -> Component.literal("Feature hints: " + probe.featureHints()), false);
        }
        return 1;
    }

    private static String decorationTypeName(LegacyDecorationGenerationInfo.DecorationType type) {
        return switch (type) {
            case TREE -> "tree";
            case BIG_MUSHROOM -> "big_mushroom";
            case CACTUS -> "cactus";
            case DESERT_WELL -> "desert_well";
            case FOSSIL -> "fossil";
            case UNSUPPORTED -> "unsupported";
        };
    }

    /**
     * Builds a fresh village catalog per call and reports it with the current village bridge
     * config. The result is the number of supported entries, floored at 1.
     */
    private static int vanillaStatus(CommandSourceStack source) {
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        source.sendSuccess(() -> Component.literal("RC village-piece bridge: " + catalog.entries().size()
                + " supported village structure(s), unsupported=" + catalog.unsupported()
                + ", failed inspection(s)=" + catalog.failed()
                + ", enabled=" + RCConfig.legacyVanillaEnabled()
                + ", attemptChance=" + formatDouble(RCConfig.legacyVanillaAttemptChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                    + ", budget=" + formatDouble(RCConfig.legacyVanillaBudget())
                    + ", verboseLogging=" + RCConfig.legacyVanillaVerboseLogging()
                    + ". Bounded village-piece bridge queues through the performance-budgeted deferred placement path and honors classic per-village spawn limits; full jigsaw pool injection remains deferred."), false);
        return Math.max(1, catalog.entries().size());
    }
    /**
     * Lists village-piece entries from the legacy library catalog. Only the first 12 entries are
     * printed, with a note when more exist. Unsupported and failed entries appear only as totals.
     */
    private static int vanillaCatalog(CommandSourceStack source)
    {
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        source.sendSuccess(() -> Component.literal("RC village-piece catalog: " + catalog.entries().size() + " supported village structure(s), unsupported=" + catalog.unsupported() + ", failed inspection(s)=" + catalog.failed()), false);
        catalog.entries().stream().limit(12).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.structure().id()
                + " weight=" + formatDouble(entry.generationInfo().generationWeight())
                + " front=" + entry.generationInfo().front().getName()
                + " shift=" + shortPos(entry.generationInfo().spawnShift())
                + " biome='" + entry.generationInfo().biomeExpression() + "'"
                + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed") + (entry.traits().mirrorable() ? "+mirrorable" : "")), false));
        if (catalog.entries().size() > 12)
        {
            source.sendSuccess(() -> Component.literal("Showing first 12 village-piece entries."), false);
        }
        // Never returns 0, so an empty catalog still reports a result of 1. The result alone
        // cannot tell an empty catalog from one with a single entry.
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Reports what the village-piece selector would see at pos in the source's level. The
     * configured base weight feeds both the probe and the printed legacy weights.
     */
    private static int vanillaProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerLevel level = source.getLevel();
        LegacyVanillaStructureSelector.Probe probe = new LegacyVanillaStructureSelector(legacyStructureLibrary()).probe(level, pos, RCConfig.legacyVanillaBaseWeight());
        // biomeOnlyChance comes from the total eligible weight and the base weight alone. As the
        // message says, the nearby-village and per-village-limit checks come afterwards and can
        // still reject a piece.
        source.sendSuccess(() -> Component.literal("RC village-piece probe at " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + ": biome=" + probe.biome()
                + ", eligibleVillagePieces=" + probe.eligibleEntries().size()
                + ", totalWeight=" + formatDouble(probe.totalWeight())
                + ", attemptChance=" + formatDouble(RCConfig.legacyVanillaAttemptChance())
                + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                + ", biomeOnlyChance=" + formatDouble(LegacyVanillaStructureSelector.replacementChance(probe.totalWeight(), RCConfig.legacyVanillaBaseWeight()))
                + " before nearby-village and per-village-limit checks."), false);
        // Village details exist only when the probe found a nearby village. Without one nothing is
        // queued, and the else branch says so, so the biome numbers are not read as a spawn
        // chance.
        if (probe.village().isPresent())
        {
            LegacyVanillaStructureSelector.VillageProbe village = probe.village().get();
            source.sendSuccess(() -> Component.literal("Nearby village detected: modernPieces=" + village.modernPieceCount()
                    + ", classicSize=" + village.legacyVillageSize()
                    + ", remainingCandidates=" + village.availableEntries()
                    + ", totalRemainingLegacyWeight=" + village.totalLegacyWeight()
                    + ", currentChunkSelectionChance=" + formatDouble(village.selectionChance())
                    + ", budget=" + formatDouble(village.usedBudget()) + "/" + formatDouble(village.budgetLimit())
                    + ", confirmedPieces=" + village.confirmedPieces() + "."), false);
            // At most 8 limit entries are listed, and the note below covers the rest.
            village.limits().stream().limit(8).forEach(limit -> source.sendSuccess(() -> Component.literal("- " + limit.structureId() + " legacyWeight=" + limit.legacyWeight() + " used=" + limit.used() + "/" + limit.cap() + " remaining=" + limit.remaining()), false));
            if (village.limits().size() > 8)
            {
                source.sendSuccess(() -> Component.literal("Showing first 8 village limit entries."), false);
            }
        }
        else
        {
            source.sendSuccess(() -> Component.literal("Nearby village detected: no. The catalog values above are biome eligibility only; RC village pieces only queue when Minecraft reports an actual village piece nearby."), false);
        }
        probe.eligibleEntries().stream().limit(8).forEach(entry -> source.sendSuccess(() -> Component.literal("- " + entry.structure().id()
                + " weight=" + formatDouble(entry.generationInfo().generationWeight())
                + " legacyWeight=" + LegacyVanillaStructureSelector.legacyWeight(entry.generationInfo().generationWeight(), RCConfig.legacyVanillaBaseWeight())
                + " front=" + entry.generationInfo().front().getName()
                + " biome='" + entry.generationInfo().biomeExpression() + "'"), false));
        if (probe.eligibleEntries().size() > 8)
        {
            source.sendSuccess(() -> Component.literal("Showing first 8 eligible village-piece entries."), false);
        }
        // Same floor of 1 as vanillaCatalog, even when no entry is eligible here.
        return Math.max(1, probe.eligibleEntries().size());
    }

    /**
     * Parses the vanilla generation block of one structure. Returns 1 only when that block is
     * supported, so an existing structure without a usable village hook still yields 0.
     */
    private static int vanillaInspect(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> maybeStructure = legacyStructureLibrary().load(id, report);
            if (maybeStructure.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'."));
                return 0;
            }

            LegacyStructure structure = maybeStructure.get();
            LegacyVanillaGenerationInfo generationInfo = LegacyVanillaGenerationInfo.parse(structure);
            source.sendSuccess(() -> Component.literal("RC village-piece inspect '" + structure.id() + "': present=" + generationInfo.vanillaGenerationPresent()
                    + ", supported=" + generationInfo.supported()
                    + ", generationId=" + generationInfo.id()
                    + ", weight=" + formatDouble(generationInfo.generationWeight())
                    + ", front=" + generationInfo.front().getName()
                    + ", shift=" + shortPos(generationInfo.spawnShift())
                    + ", biome='" + generationInfo.biomeExpression() + "'."), false);
            source.sendSuccess(() -> Component.literal("Village limits: base=" + formatDouble(generationInfo.minBaseLimit()) + ".." + formatDouble(generationInfo.maxBaseLimit())
                    + ", scaled=" + formatDouble(generationInfo.minScaledLimit()) + ".." + formatDouble(generationInfo.maxScaledLimit()) + "."), false);
            if (!generationInfo.warnings().isEmpty())
            {
                // Only the first 4 warnings are shown.
                generationInfo.warnings().stream().limit(4).forEach(warning -> source.sendSuccess(() -> Component.literal("- " + warning), false));
            }
            // The conversion report is sent only after a successful load and parse. On the
            // unknown-id and exception paths it is never shown.
            sendReport(source, report);
            return generationInfo.supported() ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to inspect vanilla hook metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC vanilla hook '{}'", id, e);
            return 0;
        }
    }

    private static String formatDouble(double value)
    {
        // Locale.ROOT keeps the decimal separator a dot on any server locale. Values are rounded
        // to three places, so 0.5 prints "0.500" and 1.23456 prints "1.235".
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Describes up to 4 biome rules. An empty list means no restriction and prints "any", and more
     * than 4 rules end with ", ...".
     */
    private static String biomeRulesSummary(List<LegacyNaturalGenerationInfo.BiomeWeight> weights)
    {
        if (weights.isEmpty())
        {
            return "any";
        }
        String joined = weights.stream().limit(4).map(weight -> {
            String rule = LegacySimpleGenerationRules.describeBiomeExpression(weight.expression());
            // Any weight at or below zero is shown as a block rule, negative values included.
            if (weight.weight() <= 0.0)
            {
                return "block " + rule;
            }
            // Weights within 0.000001 of 1.0 count as a plain allow. So 0.9999995 prints "allow",
            // while 0.999 prints "weight ...=0.999".
            if (Math.abs(weight.weight() - 1.0) < 0.000001)
            {
                return "allow " + rule;
            }
            return "weight " + rule + "=" + formatDouble(weight.weight());
        }).collect(Collectors.joining(", "));
        return weights.size() > 4 ? joined + ", ..." : joined;
    }

    /**
     * Same wording rules as biomeRulesSummary, applied to dimension rules.
     */
    private static String dimensionRulesSummary(List<LegacyNaturalGenerationInfo.DimensionWeight> weights)
    {
        if (weights.isEmpty())
        {
            return "any";
        }
        String joined = weights.stream().limit(4).map(weight -> {
            String rule = LegacySimpleGenerationRules.describeDimensionExpression(weight.expression());
            if (weight.weight() <= 0.0)
            {
                return "block " + rule;
            }
            if (Math.abs(weight.weight() - 1.0) < 0.000001)
            {
                return "allow " + rule;
            }
            return "weight " + rule + "=" + formatDouble(weight.weight());
        }).collect(Collectors.joining(", "));
        return weights.size() > 4 ? joined + ", ..." : joined;
    }

    private static String shortPos(BlockPos pos)
    {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Lists the distinct sapling types of the pattern, lower-cased with Locale.ROOT and sorted.
     * Slots OAK, BIRCH, OAK give "birch+oak", and a pattern with no slots gives "none".
     */
    private static String saplingTypes(LegacySaplingGenerationInfo generationInfo)
    {
        if (generationInfo.pattern().slots().isEmpty())
        {
            return "none";
        }
        return generationInfo.pattern().slots().stream()
                .map(slot -> slot.saplingType().name().toLowerCase(Locale.ROOT))
                .distinct()
                .sorted()
                .collect(Collectors.joining("+"));
    }

    /**
     * Checks whether a structure can generate naturally in the dimension the command runs in.
     * Returns 1 only when every condition in eligible holds.
     */
    private static int worldgenInspect(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
            // Both the typed id and the id stored in the loaded structure are checked. The message
            // below names worldgen.allowedStructureIds as the list involved.
            boolean configured = configuredWorldgenAllows(id, structure.id());
            // Eligibility uses the weight for the source's own level. The three fixed dimension
            // weights below are only printed for comparison.
            double currentDimensionWeight = generationInfo.dimensionWeight(source.getLevel().dimension());
            double overworldWeight = generationInfo.dimensionWeight("minecraft:overworld");
            double netherWeight = generationInfo.dimensionWeight("minecraft:the_nether");
            double endWeight = generationInfo.dimensionWeight("minecraft:the_end");
            // All five conditions must hold. A zero generation weight, or a zero weight for this
            // dimension, makes the structure ineligible even when the metadata is present and
            // supported.
            boolean eligible = configured
                    && generationInfo.naturalGenerationPresent()
                    && generationInfo.placementSupported()
                    && generationInfo.generationWeight() > 0.0
                    && currentDimensionWeight > 0.0;
            source.sendSuccess(() -> Component.literal("RC worldgen inspect '" + structure.id() + "': "
                    + (eligible ? "eligible in current dimension " + source.getLevel().dimension().identifier() : "not currently eligible in current dimension " + source.getLevel().dimension().identifier()) + "."), false);
            // When no placer preset is named, the inline placement kind is printed instead.
            source.sendSuccess(() -> Component.literal("Natural metadata: present=" + generationInfo.naturalGenerationPresent()
                    + ", placer=" + (generationInfo.placerPreset().isBlank() ? generationInfo.placementKind().name().toLowerCase() : generationInfo.placerPreset())
                    + ", supported=" + generationInfo.placementSupported()
                    + ", category=" + generationInfo.generationCategory()
                    + ", weight=" + generationInfo.generationWeight()
                    + ", baseline=" + generationInfo.baseline()
                    + ", biomeRules=" + generationInfo.biomeWeights().size()
                    + ", dimensionWeights={overworld=" + formatDouble(overworldWeight)
                    + ", nether=" + formatDouble(netherWeight)
                    + ", end=" + formatDouble(endWeight)
                    + ", current=" + formatDouble(currentDimensionWeight) + "}"
                    + ", configured=" + configured + "."), false);
            if (!generationInfo.warnings().isEmpty())
            {
                generationInfo.warnings().stream().limit(4).forEach(warning -> source.sendSuccess(() -> Component.literal("- " + warning), false));
            }
            if (!configured)
            {
                source.sendSuccess(() -> Component.literal("Current worldgen.allowedStructureIds does not include this id; empty config means all permitted default natural structures."), false);
            }
            if (currentDimensionWeight <= 0.0)
            {
                source.sendSuccess(() -> Component.literal("This natural entry is not allowed in the current dimension by its legacy dimension matcher."), false);
            }
            sendReport(source, report);
            return eligible ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to inspect worldgen for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC worldgen '{}'", id, e);
            return 0;
        }
    }

    /**
     * Prints every generation mode the structure declares, plus dependency and flag data. Returns
     * 1 whenever the structure loads and parses, whether or not any mode is supported.
     */
    static int generationShow(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyStructureMetadataEditor.Summary metadata = LegacyStructureMetadataEditor.summary(structure);
            LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo saplingInfo = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // Runs only after every parser above has succeeded, so a structure whose metadata
            // throws during parsing is never remembered.
            rememberBrowsed(source, structure.id());

            source.sendSuccess(() -> Component.literal("RC generation metadata for '" + structure.id() + "': generationInfos=" + metadata.generationInfoCount()
                    + ", naturalPresent=" + generationInfo.naturalGenerationPresent()
                    + ", category=" + generationInfo.generationCategory()
                    + ", weight=" + formatDouble(generationInfo.generationWeight())
                    + ", baseline=" + generationInfo.baseline() + "."), false);
            // A blank preset is shown as the inline placement kind in angle brackets, to tell it
            // apart from a named preset.
            source.sendSuccess(() -> Component.literal("Placement: preset=" + (generationInfo.placerPreset().isBlank() ? "<inline/" + generationInfo.placementKind().name().toLowerCase(Locale.ROOT) + ">" : generationInfo.placerPreset())
                    + ", supported=" + generationInfo.placementSupported()
                    + ", source='" + blankFallback(generationInfo.sourceExpression(), "<default>") + "'"
                    + ", biomeRules=" + generationInfo.biomeWeights().size()
                    + ", dimensionPreset=" + blankFallback(generationInfo.dimensionWeightsPreset(), "overworld")
                    + ", dimensionRules=" + generationInfo.dimensionWeights().size()
                    + ", dimensions={overworld=" + formatDouble(generationInfo.dimensionWeight("minecraft:overworld"))
                    + ", nether=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_nether"))
                    + ", end=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_end")) + "}."), false);
            source.sendSuccess(() -> Component.literal("Simple rules: natural biome=" + biomeRulesSummary(generationInfo.biomeWeights())
                    + ", natural dimension=" + dimensionRulesSummary(generationInfo.dimensionWeights())
                    + "; decoration biome=" + biomeRulesSummary(decorationInfo.biomeWeights())
                    + ", decoration dimension=" + dimensionRulesSummary(decorationInfo.dimensionWeights()) + "."), false);
            source.sendSuccess(() -> Component.literal("Sapling: present=" + saplingInfo.saplingGenerationPresent()
                    + ", supported=" + saplingInfo.supported()
                    + ", weight=" + formatDouble(saplingInfo.generationWeight())
                    + ", complexity=" + saplingInfo.complexity()
                    + ", types=" + saplingTypes(saplingInfo)
                    + ", shift=" + shortPos(saplingInfo.spawnShift()) + "."), false);
            source.sendSuccess(() -> Component.literal("Decoration: present=" + decorationInfo.decorationGenerationPresent()
                    + ", supported=" + decorationInfo.supported()
                    + ", type=" + decorationTypeName(decorationInfo.type())
                    + ", weight=" + formatDouble(decorationInfo.generationWeight())
                    + ", overworldAllowed=" + decorationInfo.overworldAllowed()
                    + ", placerSupported=" + decorationInfo.placementInfo().placementSupported()
                    + ", shift=" + shortPos(decorationInfo.spawnShift()) + "."), false);
            source.sendSuccess(() -> Component.literal("Village: present=" + vanillaInfo.vanillaGenerationPresent()
                    + ", supported=" + vanillaInfo.supported()
                    + ", weight=" + formatDouble(vanillaInfo.generationWeight())
                    + ", front=" + vanillaInfo.front().getName()
                    + ", shift=" + shortPos(vanillaInfo.spawnShift())
                    + ", biome='" + blankFallback(vanillaInfo.biomeExpression(), "any") + "'"
                    + ", cap=" + formatDouble(vanillaInfo.minBaseLimit()) + ".." + formatDouble(vanillaInfo.maxBaseLimit()) + " base"
                    + ", scaled=" + formatDouble(vanillaInfo.minScaledLimit()) + ".." + formatDouble(vanillaInfo.maxScaledLimit()) + "."), false);
            // This line states that catalogs skip the structure when matches=false. The dependency
            // result is shown here but does not change this command's return value.
            source.sendSuccess(() -> Component.literal("Dependency: " + dependency.summary()
                    + "; generation catalogs skip this structure when matches=false."), false);
            // The editable check runs on both the typed id and the stored id, and either match
            // marks the source as editable config.
            source.sendSuccess(() -> Component.literal("Flags: rotatable=" + metadata.rotatable()
                    + ", mirrorable=" + metadata.mirrorable()
                    + ", blocking=" + metadata.blocking()
                    + "; source=" + structure.source() + (isEditableConfigStructure(id) || isEditableConfigStructure(structure.id()) ? " (editable config structure)." : " (read-only bundled/user-library source here).")), false);
            if (!generationInfo.warnings().isEmpty())
            {
                generationInfo.warnings().stream().limit(4).forEach(warning -> source.sendSuccess(() -> Component.literal("- " + warning), false));
            }
            // The filter ignores the warning itself. A mode's warnings are shown only when that
            // mode is present, and at most 2 per mode.
            saplingInfo.warnings().stream().filter(warning -> saplingInfo.saplingGenerationPresent()).limit(2).forEach(warning -> source.sendSuccess(() -> Component.literal("- sapling: " + warning), false));
            decorationInfo.warnings().stream().filter(warning -> decorationInfo.decorationGenerationPresent()).limit(2).forEach(warning -> source.sendSuccess(() -> Component.literal("- decoration: " + warning), false));
            vanillaInfo.warnings().stream().filter(warning -> vanillaInfo.vanillaGenerationPresent()).limit(2).forEach(warning -> source.sendSuccess(() -> Component.literal("- village: " + warning), false));
            // Dependency warnings are shown without a presence check, at most 2.
            dependency.warnings().stream().limit(2).forEach(warning -> source.sendSuccess(() -> Component.literal("- dependency: " + warning), false));
            source.sendSuccess(() -> Component.literal("Next: /rc gen validate " + structure.id() + ", /rc worldgen inspect " + structure.id()
                    + ", or for exports /rc gen preset surface|sapling|decoration|village " + structure.id() + "."), false);
            sendReport(source, report);
            return 1;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.sendFailure(Component.literal("Failed to show generation metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC generation metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * Loads the structure once and reports whether any generation bridge would accept it. It
     * returns 1 only when at least one bridge is ready, and 0 when the id is unknown, every bridge
     * fails its checks, or loading or parsing throws.
     */
    static int generationValidate(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo saplingInfo = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // The report is passed in here, so this call must stay before warningCount reads the
            // report's entries.
            LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);

            // Only report entries for which shouldWarn is true are counted. Entries from both load
            // and analyze are included because both write into the same report.
            long warningCount = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            // The typed id and the loaded structure's id can differ, so either one being an
            // editable config structure is enough.
            boolean editable = isEditableConfigStructure(id) || isEditableConfigStructure(structure.id());
            // The configured worldgen allow list only gates the natural bridge. Sapling,
            // decoration and village readiness ignore it.
            boolean configured = configuredWorldgenAllows(id, structure.id());
            boolean dependencySatisfied = dependency.matches();
            boolean positiveWeight = generationInfo.generationWeight() > 0.0d;
            // Only these three dimension ids are consulted. Any other dimension weight, however
            // high, leaves this false.
            boolean dimensionEligible = generationInfo.dimensionWeight("minecraft:overworld") > 0.0d
                    || generationInfo.dimensionWeight("minecraft:the_nether") > 0.0d
                    || generationInfo.dimensionWeight("minecraft:the_end") > 0.0d;
            // Natural generation needs every condition at once. A zero weight counts as not ready,
            // even though the weight commands accept zero.
            boolean naturalReady = generationInfo.naturalGenerationPresent()
                    && generationInfo.placementSupported()
                    && positiveWeight
                    && dimensionEligible
                    && configured
                    && dependencySatisfied;
            // The sapling bridge needs its config switch, sapling metadata, support and a positive
            // sapling weight, plus the shared dependency check.
            boolean saplingReady = RCConfig.legacySaplingsEnabled()
                    && saplingInfo.saplingGenerationPresent()
                    && saplingInfo.supported()
                    && saplingInfo.generationWeight() > 0.0d
                    && dependencySatisfied;
            // Decoration readiness is decided by its config switch, support, placement support and
            // the dependency check.
            boolean decorationReady = RCConfig.legacyDecorationsEnabled()
                    && decorationInfo.supported()
                    && decorationInfo.placementInfo().placementSupported()
                    && dependencySatisfied;
            // Village readiness is decided by its config switch, vanilla metadata presence,
            // support and the dependency check.
            boolean villageReady = RCConfig.legacyVanillaEnabled()
                    && vanillaInfo.vanillaGenerationPresent()
                    && vanillaInfo.supported()
                    && dependencySatisfied;
            // Ready when any one bridge passes. For example, a structure with no natural metadata
            // but a valid oak sapling entry is still reported ready.
            boolean ready = naturalReady || saplingReady || decorationReady || villageReady;

            // The false argument keeps these lines from being broadcast to other operators; only
            // the caller sees them.
            source.sendSuccess(() -> Component.literal("RC generation validation for '" + structure.id()
                    + "': " + (ready ? "ready for at least one current generation bridge" : "not ready yet") + "."), false);
            source.sendSuccess(() -> Component.literal("Checks: loadable=true"
                    + ", editable=" + editable
                    + ", naturalMetadata=" + generationInfo.naturalGenerationPresent()
                    + ", supportedPlacement=" + generationInfo.placementSupported()
                    + ", positiveWeight=" + positiveWeight
                    + ", dimensionEligible=" + dimensionEligible
                    + ", dependencySatisfied=" + dependencySatisfied
                    + ", configAllows=" + configured
                    + ", compatibilityWarnings=" + warningCount + "."), false);
            source.sendSuccess(() -> Component.literal("Bridge readiness: natural=" + naturalReady
                    + ", sapling=" + saplingReady
                    + " (enabled=" + RCConfig.legacySaplingsEnabled()
                    + ", present=" + saplingInfo.saplingGenerationPresent()
                    + ", supported=" + saplingInfo.supported()
                    + ", complexity=" + saplingInfo.complexity() + ")"
                    + ", decoration=" + decorationReady
                    + " (enabled=" + RCConfig.legacyDecorationsEnabled()
                    + ", present=" + decorationInfo.decorationGenerationPresent()
                    + ", supported=" + decorationInfo.supported()
                    + ", type=" + decorationTypeName(decorationInfo.type()) + ")"
                    + ", village=" + villageReady
                    + " (enabled=" + RCConfig.legacyVanillaEnabled()
                    + ", present=" + vanillaInfo.vanillaGenerationPresent()
                    + ", supported=" + vanillaInfo.supported()
                    + ", front=" + vanillaInfo.front().getName()
                    + ", cap=" + formatDouble(vanillaInfo.minBaseLimit()) + ".." + formatDouble(vanillaInfo.maxBaseLimit()) + ")."), false);
            source.sendSuccess(() -> Component.literal("Dimensions: overworld=" + formatDouble(generationInfo.dimensionWeight("minecraft:overworld"))
                    + ", nether=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_nether"))
                    + ", end=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_end"))
                    + "; placer=" + (generationInfo.placerPreset().isBlank()
                    ? generationInfo.placementKind().name().toLowerCase(Locale.ROOT)
                    : generationInfo.placerPreset())
                    + ", category=" + generationInfo.generationCategory()
                    + ", weight=" + formatDouble(generationInfo.generationWeight()) + "."), false);
            // Bundled structures get an export hint instead of preset commands, because the
            // presets only edit config copies.
            if (!generationInfo.naturalGenerationPresent()) {
                source.sendSuccess(() -> Component.literal(editable
                        ? "Next: /rc gen preset surface " + structure.id() + ", /rc gen preset sapling " + structure.id() + " oak, or /rc gen preset decoration tree " + structure.id() + ". For village pieces use /rc gen preset village " + structure.id() + " plains."
                        : "Next: export a config copy before applying /rc gen preset commands; bundled structures are read-only."), false);
            }
            // Only the first failing natural check gets a hint, in this order: placement, weight,
            // dimension, config, dependency. When natural metadata is absent and the dependency
            // holds, the reload hint below is also printed after the preset hint above.
            if (generationInfo.naturalGenerationPresent() && !generationInfo.placementSupported()) {
                source.sendSuccess(() -> Component.literal("Next: use a supported preset such as /rc gen preset surface "
                        + structure.id() + " on an exported config copy."), false);
            } else if (generationInfo.naturalGenerationPresent() && !positiveWeight) {
                source.sendSuccess(() -> Component.literal("Next: set a positive natural generation weight with /rc gen natural weight "
                        + structure.id() + " 1."), false);
            } else if (generationInfo.naturalGenerationPresent() && !dimensionEligible) {
                source.sendSuccess(() -> Component.literal("Next: choose an Overworld or Nether preset, for example /rc gen preset surface "
                        + structure.id() + " or /rc gen preset nether_surface " + structure.id() + "."), false);
            } else if (generationInfo.naturalGenerationPresent() && !configured) {
                // No command is suggested here; the allow list lives in config and must be edited
                // there.
                source.sendSuccess(() -> Component.literal("Current worldgen.allowedStructureIds does not include this id; empty config means all permitted default natural structures."), false);
            } else if (!dependencySatisfied) {
                source.sendSuccess(() -> Component.literal("Next: dependency expression is not satisfied for generation. Inspect or edit it with /rc gen expr show "
                        + structure.id() + " and /rc gen expr dependency " + structure.id() + " <expression>."), false);
            } else {
                source.sendSuccess(() -> Component.literal("Next: /rc reload, then inspect the matching bridge: /rc worldgen inspect "
                        + structure.id() + ", /rc sapling catalog, or /rc decoration catalog."), false);
            }
            // At most four natural warnings are echoed, so long warning lists do not flood chat.
            if (!generationInfo.warnings().isEmpty()) {
                generationInfo.warnings().stream()
                        .limit(4L)
                        .forEach(warning -> source.sendSuccess(() -> Component.literal("- " + warning), false));
            }
            // The filter predicate does not depend on the warning, so either all or none pass.
            // Warnings for a section without metadata are suppressed, and at most two are shown
            // per section.
            saplingInfo.warnings().stream()
                    .filter(warning -> saplingInfo.saplingGenerationPresent())
                    .limit(2L)
                    .forEach(warning -> source.sendSuccess(() -> Component.literal("- sapling: " + warning), false));
            decorationInfo.warnings().stream()
                    .filter(warning -> decorationInfo.decorationGenerationPresent())
                    .limit(2L)
                    .forEach(warning -> source.sendSuccess(() -> Component.literal("- decoration: " + warning), false));
            vanillaInfo.warnings().stream()
                    .filter(warning -> vanillaInfo.vanillaGenerationPresent())
                    .limit(2L)
                    .forEach(warning -> source.sendSuccess(() -> Component.literal("- village: " + warning), false));
            dependency.warnings().stream()
                    .limit(2L)
                    .forEach(warning -> source.sendSuccess(() -> Component.literal("- dependency: " + warning), false));
            sendReport(source, report);
            // Compatibility report lines are sent before this return whether or not the structure
            // is ready.
            return ready ? 1 : 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to validate generation metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to validate RC generation metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * An unsupported category is rejected before any metadata is touched.
     */
    static int generationPreset(CommandSourceStack source, String id, String category, GenerationPreset preset) {
        Optional<String> normalized = normalizeSupportedGenerationCategory(category);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown generation category '" + category
                    + "'. Supported categories: " + String.join(", ", GENERATION_CATEGORIES) + "."));
            return 0;
        }
        String normalizedCategory = normalized.get();
        return metadataEdit(source, id,
                "set " + preset.label + " generation preset category to " + normalizedCategory,
                root -> switch (preset) {
                    case SURFACE -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, normalizedCategory);
                    case UNDERGROUND -> LegacyStructureMetadataEditor.setNaturalUndergroundGeneration(root, normalizedCategory);
                    case NETHER_SURFACE -> LegacyStructureMetadataEditor.setNaturalNetherSurfaceGeneration(root, normalizedCategory);
                });
    }

    static int generationClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared generation metadata", LegacyStructureMetadataEditor::clearGenerationInfos);
    }

    static int generationSaplingPreset(CommandSourceStack source, String id, String saplingType, String pattern) {
        // A null type becomes an empty string, which is not in SAPLING_TYPES. Null therefore fails
        // validation, and the message shows the raw value as 'null'.
        String normalizedType = saplingType == null ? "" : saplingType.trim().toLowerCase(Locale.ROOT);
        // A null or blank pattern defaults to "single". Only a non-blank unknown pattern is
        // rejected.
        String normalizedPattern = pattern == null || pattern.isBlank()
                ? "single"
                : pattern.trim().toLowerCase(Locale.ROOT);
        if (!SAPLING_TYPES.contains(normalizedType)) {
            source.sendFailure(Component.literal("Unknown sapling type '" + saplingType
                    + "'. Supported saplings: " + String.join(", ", SAPLING_TYPES) + "."));
            return 0;
        }
        if (!SAPLING_PATTERNS.contains(normalizedPattern)) {
            // The message echoes the raw argument, not the trimmed and lowercased form that was
            // checked.
            source.sendFailure(Component.literal("Unknown sapling pattern '" + pattern
                    + "'. Supported patterns: " + String.join(", ", SAPLING_PATTERNS) + "."));
            return 0;
        }
        return metadataEdit(source, id,
                "set sapling generation preset to " + normalizedType + "/" + normalizedPattern,
                root -> LegacyStructureMetadataEditor.setSaplingGeneration(root, normalizedType, normalizedPattern));
    }

    static int generationDecorationPreset(CommandSourceStack source, String id, String decorationType) {
        // Same null handling as the sapling type: null becomes an empty string and is rejected.
        String normalizedType = decorationType == null ? "" : decorationType.trim().toLowerCase(Locale.ROOT);
        if (!DECORATION_TYPES.contains(normalizedType)) {
            source.sendFailure(Component.literal("Unknown decoration type '" + decorationType
                    + "'. Supported decorations: " + String.join(", ", DECORATION_TYPES) + "."));
            return 0;
        }
        return metadataEdit(source, id,
                "set decoration generation preset to " + normalizedType,
                root -> LegacyStructureMetadataEditor.setDecorationGeneration(root, normalizedType));
    }

    static int generationNaturalCategory(CommandSourceStack source, String id, String category) {
        Optional<String> normalized = normalizeSupportedGenerationCategory(category);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown generation category '" + category
                    + "'. Supported categories: " + String.join(", ", GENERATION_CATEGORIES) + "."));
            return 0;
        }
        // The Optional was checked non-empty above, so both get() calls are safe, including the
        // one that runs later inside the lambda.
        return metadataEdit(source, id,
                "set natural generation category to " + normalized.get(),
                root -> LegacyStructureMetadataEditor.setNaturalGenerationCategory(root, normalized.get()));
    }

    static int generationNaturalWeight(CommandSourceStack source, String id, double weight) {
        // Zero is accepted. It is stored as given, and validation then treats it as not positive.
        if (weight < 0) {
            source.sendFailure(Component.literal("Natural generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id,
                "set natural generation weight to " + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.setNaturalGenerationWeight(root, weight));
    }

    static int generationNaturalBaseline(CommandSourceStack source, String id, int baseline) {
        // No range check is made here, so any int baseline, including a negative one, is passed
        // on.
        return metadataEdit(source, id,
                "set natural generation baseline to " + baseline,
                root -> LegacyStructureMetadataEditor.setNaturalGenerationBaseline(root, baseline));
    }

    static int generationNaturalDimension(CommandSourceStack source, String id, String dimensionPreset) {
        Optional<String> normalized = normalizeSupportedDimensionPreset(dimensionPreset);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown dimension preset '" + dimensionPreset
                    + "'. Supported presets: " + String.join(", ", DIMENSION_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id,
                "set natural dimension preset to " + normalized.get(),
                root -> LegacyStructureMetadataEditor.setNaturalGenerationDimensionPreset(root, normalized.get()));
    }

    static int generationSaplingWeight(CommandSourceStack source, String id, double weight) {
        if (weight < 0) {
            source.sendFailure(Component.literal("Sapling generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id,
                "set sapling generation weight to " + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.setSaplingGenerationWeight(root, weight));
    }

    static int generationDecorationWeight(CommandSourceStack source, String id, double weight) {
        if (weight < 0) {
            source.sendFailure(Component.literal("Decoration generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id,
                "set decoration generation weight to " + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.setDecorationGenerationWeight(root, weight));
    }

    static int generationVillagePreset(CommandSourceStack source, String id, String biomePreset) {
        Optional<String> normalized = normalizeSupportedVillageBiome(biomePreset);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown village biome preset '" + biomePreset
                    + "'. Supported presets: " + String.join(", ", VILLAGE_BIOME_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id,
                "set village generation preset to " + normalized.get(),
                root -> LegacyStructureMetadataEditor.setVillageGeneration(root, normalized.get()));
    }

    static int generationVillageFront(CommandSourceStack source, String id, String front) {
        Optional<String> normalized = normalizeSupportedVillageFront(front);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown village front '" + front
                    + "'. Supported fronts: " + String.join(", ", VILLAGE_FRONTS) + "."));
            return 0;
        }
        return metadataEdit(source, id,
                "set village front to " + normalized.get(),
                root -> LegacyStructureMetadataEditor.setVillageFront(root, normalized.get()));
    }

    static int generationVillageShift(CommandSourceStack source, String id, int x, int y, int z) {
        // Shift values are passed on unchecked; negative offsets are allowed.
        return metadataEdit(source, id,
                "set village spawn shift to " + x + " " + y + " " + z,
                root -> LegacyStructureMetadataEditor.setVillageSpawnShift(root, x, y, z));
    }

    static int generationVillageWeight(CommandSourceStack source, String id, double weight) {
        if (weight < 0) {
            source.sendFailure(Component.literal("Village generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id,
                "set village generation weight to " + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.setVillageGenerationWeight(root, weight));
    }

    /**
     * A cap of zero is accepted; only negative values are refused.
     */
    static int generationVillageCap(CommandSourceStack source, String id, int maxPerVillage) {
        if (maxPerVillage < 0) {
            source.sendFailure(Component.literal("Village cap must not be negative."));
            return 0;
        }
        return metadataEdit(source, id,
                "set village cap to " + maxPerVillage,
                root -> LegacyStructureMetadataEditor.setVillageCap(root, maxPerVillage));
    }

    static int generationVillageBiome(CommandSourceStack source, String id, String biomePreset) {
        Optional<String> normalized = normalizeSupportedVillageBiome(biomePreset);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown village biome preset '" + biomePreset
                    + "'. Supported presets: " + String.join(", ", VILLAGE_BIOME_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id,
                "set village biome preset to " + normalized.get(),
                root -> LegacyStructureMetadataEditor.setVillageBiomePreset(root, normalized.get()));
    }

    static int generationShift(CommandSourceStack source, String id, int x, int y, int z) {
        return metadataEdit(source, id,
                "set sapling/decoration spawn shift to " + x + " " + y + " " + z,
                root -> LegacyStructureMetadataEditor.setFirstSaplingOrDecorationSpawnShift(root, x, y, z));
    }

    /**
     * A read-only report of dependency, biome and dimension rules. Unlike validation, it returns 1
     * after any successful load, even when the dependency does not match.
     */
    static int generationExpressionShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            LegacyNaturalGenerationInfo naturalInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);

            // The loaded id is recorded, not the typed one. This happens only after the load
            // succeeded.
            rememberBrowsed(source, structure.id());
            source.sendSuccess(() -> Component.literal("RC generation expressions for '" + structure.id() + "': "
                    + dependency.summary() + "."), false);
            // Up to four dependency warnings are shown here, against two in the validation output.
            dependency.warnings().stream()
                    .limit(4L)
                    .forEach(warning -> source.sendSuccess(() -> Component.literal("- dependency: " + warning), false));
            source.sendSuccess(() -> Component.literal("Natural biome rules: "
                    + biomeRulesSummary(naturalInfo.biomeWeights()) + "."), false);
            // A blank dimension preset is displayed as overworld. This affects only the text; no
            // value is written back.
            source.sendSuccess(() -> Component.literal("Natural dimension rules: preset="
                    + blankFallback(naturalInfo.dimensionWeightsPreset(), "overworld")
                    + ", " + dimensionRulesSummary(naturalInfo.dimensionWeights()) + "."), false);
            source.sendSuccess(() -> Component.literal("Decoration biome rules: "
                    + biomeRulesSummary(decorationInfo.biomeWeights()) + "."), false);
            source.sendSuccess(() -> Component.literal("Decoration dimension rules: preset="
                    + blankFallback(decorationInfo.dimensionWeightsPreset(), "overworld")
                    + ", " + dimensionRulesSummary(decorationInfo.dimensionWeights()) + "."), false);
            // A blank village biome expression is displayed as 'any'.
            source.sendSuccess(() -> Component.literal("Village biome expression: '"
                    + blankFallback(vanillaInfo.biomeExpression(), "any") + "'."), false);
            source.sendSuccess(() -> Component.literal("Supported dependency syntax: blank, mod:id, $id, bare mod ids, !, &, |, and parentheses."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to show generation expressions for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC generation expressions '{}'", id, e);
            return 0;
        }
    }

    /**
     * This loads the structure, parses its natural, decoration and village generation info, and
     * prints one line per rule group. Parse errors are RuntimeExceptions, caught below, so they
     * end as a failure message and a log entry with result 0.
     */
    static int generationSimpleRulesShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            // An empty Optional means the id is not known to the library. That is a user-facing
            // failure, not an exception.
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyNaturalGenerationInfo natural = LegacyNaturalGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decoration = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo village = LegacyVanillaGenerationInfo.parse(structure);
            // The browsed id is recorded as the structure reports it, which can differ from the
            // argument typed.
            rememberBrowsed(source, structure.id());
            source.sendSuccess(() -> Component.literal("RC simple generation rules for '" + structure.id() + "':"), false);
            source.sendSuccess(() -> Component.literal("Natural biome: " + biomeRulesSummary(natural.biomeWeights()) + "."), false);
            // A blank dimension preset is shown as "overworld".
            source.sendSuccess(() -> Component.literal("Natural dimension: preset=" + blankFallback(natural.dimensionWeightsPreset(), "overworld") + ", "
                    + dimensionRulesSummary(natural.dimensionWeights()) + "."), false);
            source.sendSuccess(() -> Component.literal("Decoration biome: " + biomeRulesSummary(decoration.biomeWeights()) + "."), false);
            source.sendSuccess(() -> Component.literal("Decoration dimension: preset=" + blankFallback(decoration.dimensionWeightsPreset(), "overworld") + ", "
                    + dimensionRulesSummary(decoration.dimensionWeights()) + "."), false);
            source.sendSuccess(() -> Component.literal("Village biome: " + LegacySimpleGenerationRules.describeBiomeExpression(village.biomeExpression()) + "."), false);
            source.sendSuccess(() -> Component.literal("Examples: /rc gen rules natural biome allow " + structure.id() + " forest, /rc gen rules natural biome block " + structure.id() + " ocean, /rc gen rules natural dimension allow " + structure.id() + " overworld."), false);
            source.sendSuccess(() -> Component.literal("Advanced raw expression editing is still available with /rc gen expr show " + structure.id() + "."), false);
            // Conversion notes gathered during load are sent last, after the rule summary.
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException exception) {
            source.sendFailure(Component.literal("Failed to show simple generation rules for '" + id + "': " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC simple generation rules '{}'", id, exception);
            return 0;
        }
    }

    static int generationDependencyExpression(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "set dependency expression to '" + expression + "'",
                root -> LegacyStructureMetadataEditor.setDependencyExpression(root, expression));
    }

    static int generationNaturalBiomeClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared natural biome rules", LegacyStructureMetadataEditor::clearNaturalGenerationBiomes);
    }

    static int generationNaturalBiomeAllow(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added natural biome allow rule '" + expression + "'",
                root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiome(root, expression));
    }

    static int generationNaturalBiomeAllowRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added natural biome allow rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiomeRule(root, rule));
    }

    static int generationNaturalBiomeDeny(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added natural biome deny rule '" + expression + "'",
                root -> LegacyStructureMetadataEditor.denyNaturalGenerationBiome(root, expression));
    }

    static int generationNaturalBiomeBlockRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added natural biome block rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.blockNaturalGenerationBiomeRule(root, rule));
    }

    /**
     * formatDouble affects only the message text. The editor receives the raw weight.
     */
    static int generationNaturalBiomeWeight(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added natural biome weight rule '" + expression + "'=" + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.setNaturalGenerationBiomeWeight(root, expression, weight));
    }

    static int generationNaturalDimensionClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared natural dimension rules", LegacyStructureMetadataEditor::clearNaturalGenerationDimensions);
    }

    static int generationNaturalDimensionAdd(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added natural dimension rule '" + expression + "'=" + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, expression, weight));
    }

    static int generationNaturalDimensionAllowRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added natural dimension allow rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.allowNaturalGenerationDimensionRule(root, rule));
    }

    static int generationNaturalDimensionBlockRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added natural dimension block rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.blockNaturalGenerationDimensionRule(root, rule));
    }

    static int generationDecorationBiomeClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared decoration biome rules", LegacyStructureMetadataEditor::clearDecorationGenerationBiomes);
    }

    static int generationDecorationBiomeAllow(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added decoration biome allow rule '" + expression + "'",
                root -> LegacyStructureMetadataEditor.allowDecorationGenerationBiome(root, expression));
    }

    static int generationDecorationBiomeAllowRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added decoration biome allow rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.allowDecorationGenerationBiomeRule(root, rule));
    }

    static int generationDecorationBiomeDeny(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added decoration biome deny rule '" + expression + "'",
                root -> LegacyStructureMetadataEditor.denyDecorationGenerationBiome(root, expression));
    }

    static int generationDecorationBiomeBlockRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added decoration biome block rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.blockDecorationGenerationBiomeRule(root, rule));
    }

    static int generationDecorationBiomeWeight(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added decoration biome weight rule '" + expression + "'=" + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.setDecorationGenerationBiomeWeight(root, expression, weight));
    }

    static int generationDecorationDimensionPreset(CommandSourceStack source, String id, String preset) {
        // The preset is validated before any edit is attempted. The normalized value, not the raw
        // argument, is both written and reported.
        Optional<String> normalized = normalizeSupportedDimensionPreset(preset);
        if (normalized.isEmpty()) {
            source.sendFailure(Component.literal("Unknown dimension preset '" + preset + "'. Supported presets: " + String.join(", ", DIMENSION_PRESETS) + "."));
            return 0;
        }

        return metadataEdit(source, id, "set decoration dimension preset to " + normalized.get(),
                root -> LegacyStructureMetadataEditor.setDecorationGenerationDimensionPreset(root, normalized.get()));
    }

    static int generationDecorationDimensionClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared decoration dimension rules", LegacyStructureMetadataEditor::clearDecorationGenerationDimensions);
    }

    static int generationDecorationDimensionAdd(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added decoration dimension rule '" + expression + "'=" + formatDouble(weight),
                root -> LegacyStructureMetadataEditor.addDecorationGenerationDimension(root, expression, weight));
    }

    static int generationDecorationDimensionAllowRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added decoration dimension allow rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.allowDecorationGenerationDimensionRule(root, rule));
    }

    static int generationDecorationDimensionBlockRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "added decoration dimension block rule '" + rule + "'",
                root -> LegacyStructureMetadataEditor.blockDecorationGenerationDimensionRule(root, rule));
    }

    static int generationVillageBiomeExpression(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "set village biome expression to '" + expression + "'",
                root -> LegacyStructureMetadataEditor.setVillageBiomeExpression(root, expression));
    }

    static int generationVillageBiomeRule(CommandSourceStack source, String id, String rule) {
        return metadataEdit(source, id, "set village biome rule to '" + rule + "'",
                root -> LegacyStructureMetadataEditor.setVillageBiomeRule(root, rule));
    }

    /**
     * This summarizes the transformer metadata of a structure and points to preset commands only
     * when the structure is editable. Otherwise it points to exporting a config copy.
     */
    static int transformerShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyStructureMetadataEditor.TransformerSummary summary = LegacyStructureMetadataEditor.transformerSummary(structure);
            rememberBrowsed(source, structure.id());
            // Editability is tested against both the id as typed and the id the loaded structure
            // reports. If either one matches an editable config structure, the edit hints are
            // shown.
            boolean editable = isEditableConfigStructure(id) || isEditableConfigStructure(structure.id());
            source.sendSuccess(() -> Component.literal("RC transformer metadata for '" + structure.id() + "': " + summary.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Source: " + structure.source() + (editable
                    ? " (editable config structure)."
                    : " (read-only here; export or convert a config copy before editing).")), false);
            source.sendSuccess(() -> Component.literal("Marker companion: Nat floor works with blend, Nat air with natural_air, and plain exported air can be preserved with preserve_air."), false);
            source.sendSuccess(() -> Component.literal(editable
                    ? "Next: /rc transform preset blend|natural_air|preserve_air|ruins " + structure.id()
                    : "Next: export a config copy, then use /rc transform preset commands."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException exception) {
            source.sendFailure(Component.literal("Failed to show transformer metadata for '" + id + "': " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC transformer metadata '{}'", id, exception);
            return 0;
        }
    }

    static int transformerPreset(CommandSourceStack source, String id, TransformerPreset preset, String option) {
        // The strength check runs on normalizeOption(option, "medium"), so the value tested and
        // the description below both use that normalized form. "medium" is the fallback passed in.
        if (preset == TransformerPreset.RUINS && !RUINS_STRENGTHS.contains(normalizeOption(option, "medium"))) {
            source.sendFailure(Component.literal("Unknown ruins strength '" + option + "'. Supported strengths: " + String.join(", ", RUINS_STRENGTHS) + "."));
            return 0;
        }

        // The RUINS description carries its strength, e.g. "set ruins heavy transformer preset".
        // The other presets use their label.
        String description = preset == TransformerPreset.RUINS
                ? "ruins " + normalizeOption(option, "medium")
                : preset.label;
        // This is a switch expression over the enum with no default branch, so every
        // TransformerPreset constant needs a case here. A new constant without a case stops the
        // class from compiling.
        return metadataEdit(source, id, "set " + description + " transformer preset", root -> switch (preset) {
            case BLEND -> LegacyStructureMetadataEditor.setBlendTransformer(root);
            case NATURAL_AIR -> LegacyStructureMetadataEditor.setNaturalAirTransformer(root);
            case PRESERVE_AIR -> LegacyStructureMetadataEditor.setPreserveAirTransformer(root);
            case RUINS -> LegacyStructureMetadataEditor.setRuinsTransformer(root, option);
        });
    }

    static int transformerClear(CommandSourceStack source, String id, String target) {
        // The fallback is "", which is not in TRANSFORMER_CLEAR_TARGETS, so a missing or blank
        // target falls into the failure branch.
        String normalized = normalizeOption(target, "");
        if (!TRANSFORMER_CLEAR_TARGETS.contains(normalized)) {
            source.sendFailure(Component.literal("Unknown transformer clear target '" + target + "'. Supported targets: " + String.join(", ", TRANSFORMER_CLEAR_TARGETS) + "."));
            return 0;
        }
        // The normalized target is both passed to the editor and echoed in the message.
        return metadataEdit(source, id, "cleared " + normalized + " transformer metadata",
                root -> LegacyStructureMetadataEditor.clearSupportedTransformers(root, normalized));
    }

    static int transformerEdit(CommandSourceStack source, String id, String type, String field, String value) {
        // Like the clear target, the type uses "" as its fallback, and "" is not among
        // TRANSFORMER_EDIT_TYPES.
        String normalizedType = normalizeOption(type, "");
        if (!TRANSFORMER_EDIT_TYPES.contains(normalizedType)) {
            source.sendFailure(Component.literal("Unknown transformer type '" + type + "'. Supported types: " + String.join(", ", TRANSFORMER_EDIT_TYPES) + "."));
            return 0;
        }

        // A type with no entry in the field map gets an empty list. Every field is then rejected
        // and the message lists no supported fields.
        List<String> fields = TRANSFORMER_EDIT_FIELDS.getOrDefault(normalizedType, List.of());
        String normalizedField = normalizeOption(field, "");
        if (!fields.contains(normalizedField)) {
            source.sendFailure(Component.literal("Unknown " + normalizedType + " transformer field '" + field + "'. Supported fields: " + String.join(", ", fields) + "."));
            return 0;
        }

        // The value is passed through as given. Only the type and field are normalized and checked
        // against the supported lists.
        return metadataEdit(source, id, "set " + normalizedType + " transformer " + normalizedField + " to '" + value + "'",
                root -> LegacyStructureMetadataEditor.setTransformerField(root, normalizedType, normalizedField, value));
    }

    private static int reloadLegacy(CommandSourceStack source) {
        invalidateLegacyCatalogs();
        int count = legacyStructureLibrary().availableIds().size();
        source.sendSuccess(() -> Component.literal("Reloaded legacy RC structure catalog caches. " + count + " structure id(s) are currently discoverable."), true);
        RecurrentComplex.LOGGER.info("Reloaded legacy RC structure catalog caches for {}", source.getTextName());
        // Math.max keeps the command result at 1 or more, so a reload counts as a success even
        // when no structure ids are discoverable. Otherwise the result is the number of ids, e.g.
        // 42 ids returns 42.
        return Math.max(1, count);
    }

    private static int listLegacy(CommandSourceStack source, String kind, int page) {
        // The browser's filter and paging decide the contents. The page argument is handed over as
        // given.
        List<String> filtered = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), kind);
        RecurrentComplexBrowser.Page browserPage = RecurrentComplexBrowser.page(filtered, page);
        if (browserPage.empty()) {
            source.sendFailure(Component.literal("No RC structures found for " + RecurrentComplexBrowser.normalizeFilterLabel(kind) + "."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("RC structures (" + RecurrentComplexBrowser.normalizeFilterLabel(kind) + "): page "
                + browserPage.page() + "/" + browserPage.pageCount()
                + " (" + browserPage.rangeText() + "): "
                + String.join(", ", browserPage.ids())), false);
        // The page in the suggested next command is clamped to pageCount, e.g. page 3 of 3 still
        // gives "page 3". The kind is trimmed so surrounding spaces do not leak into the hint.
        String nextCommand = kind == null || kind.isBlank()
                ? "/rc list page " + Math.min(browserPage.page() + 1, browserPage.pageCount())
                : "/rc list filter " + kind.trim() + " page " + Math.min(browserPage.page() + 1, browserPage.pageCount());
        // On the last page the hint switches from the next-page command to /rc random with the
        // same filter, because there is no further page to offer.
        source.sendSuccess(() -> Component.literal("Try /rc info <id>, /rc place <id>, or "
                + (browserPage.page() < browserPage.pageCount()
                ? nextCommand
                : "/rc random" + (kind == null || kind.isBlank() ? "" : " " + kind.trim())) + "."), false);
        // The result is the number of ids on the shown page. An empty page already returned 0
        // above.
        return browserPage.ids().size();
    }

    private static int info(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            // The analyzer receives the same report as the load, so its notes are counted in
            // compatibilityWarnings.
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);
            LegacyStructureMetadataEditor.Summary metadata = LegacyStructureMetadataEditor.summary(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // Only report entries that shouldWarn accepts are counted. The count is taken after
            // analyze, which writes into the same report, so analyzer entries are included.
            long warnings = report.entries().stream()
                    .filter(LegacyConversionReport::shouldWarn)
                    .count();

            rememberBrowsed(source, structure.id());
            source.sendSuccess(() -> Component.literal("RC structure info '" + structure.id() + "': "
                    + analysis.width() + "x" + analysis.height() + "x" + analysis.length()
                    + " (" + analysis.volume() + " positions, " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air), "
                    + "blockEntities=" + analysis.blockEntities()
                    + ", entities=" + analysis.entities()
                    + ", compatibilityWarnings=" + warnings + "."), false);
            source.sendSuccess(() -> Component.literal("Metadata: authors=" + blankFallback(metadata.authors(), "unknown")
                    + ", comment=" + blankFallback(metadata.comment(), "none")
                    + ", rotatable=" + metadata.rotatable()
                    + ", mirrorable=" + metadata.mirrorable()
                    + ", blocking=" + metadata.blocking()
                    + ", generationInfos=" + metadata.generationInfoCount()
                    + (analysis.generationTypes().isEmpty() ? "" : " " + analysis.generationTypes()) + "."), false);
            source.sendSuccess(() -> Component.literal("Modern NBT: " + LegacyModernStructureNbt.summary(structure) + "."), false);
            // A blank dependency expression is shown as "none (matches)" without printing
            // supported or matches.
            source.sendSuccess(() -> Component.literal("Dependency: " + (dependency.expression().isBlank()
                    ? "none (matches)"
                    : "'" + dependency.expression() + "', supported=" + dependency.supported() + ", matches=" + dependency.matches()) + "."), false);
            // At most the first two dependency warnings are echoed, which keeps the chat output
            // short.
            dependency.warnings().stream().limit(2).forEach(warning -> source.sendSuccess(() -> Component.literal("- dependency: " + warning), false));

            // The scripts line appears only when the analysis found world scripts or script block
            // entities. The generator note is added only when requiresLegacyGenerator is true.
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0) {
                source.sendSuccess(() -> Component.literal("Scripts: " + analysis.legacyScriptSummary()
                        + (analysis.requiresLegacyGenerator() ? "; supported bounded generator expansion is active." : ".")), false);
            }

            // The marker line is printed only when there is something to report.
            if (analysis.placeholderOperations() > 0 || analysis.internalMarkersSkipped() > 0) {
                source.sendSuccess(() -> Component.literal("Placement markers: " + analysis.placeholderOperations()
                        + " placeholder operation(s), " + analysis.internalMarkersSkipped() + " skipped action/internal marker(s)."), false);
            }
            source.sendSuccess(() -> Component.literal("Next: /rc check " + structure.id() + ", /rc audit one " + structure.id() + ", /rc place " + structure.id() + ", or /rc worldgen inspect " + structure.id() + "."), false);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException exception) {
            source.sendFailure(Component.literal("Failed to summarize RC structure '" + id + "': " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to summarize legacy RC structure '{}'", id, exception);
            return 0;
        }
    }

    /**
     * This picks one id uniformly from the filtered list and records it as browsed. The candidate
     * count is shown alongside it.
     */
    static int randomStructure(CommandSourceStack source, String kind) {
        List<String> candidates = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), kind);
        if (candidates.isEmpty()) {
            source.sendFailure(Component.literal("No RC structures found for " + RecurrentComplexBrowser.normalizeFilterLabel(kind) + "."));
            return 0;
        }

        // candidates is known to be non-empty here. ThreadLocalRandom.nextInt(bound) throws for a
        // bound of 0 and otherwise returns an index from 0 to size - 1.
        String selected = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        rememberBrowsed(source, selected);
        source.sendSuccess(() -> Component.literal("Random RC structure from " + RecurrentComplexBrowser.normalizeFilterLabel(kind) + ": " + selected + " (" + candidates.size() + " candidate(s))."), false);
        source.sendSuccess(() -> Component.literal("Try /rc info " + selected + ", /rc check " + selected + ", or /rc place " + selected + "."), false);
        return 1;
    }

    private record MissingStructureReport(String id, LegacyMissingBlockSummary.Result summary)
    {
    }

    /**
     * These interfaces exist so that lambdas can throw the checked IOException and
     * LegacyStructureLoadException, which standard functional interfaces do not allow.
     *
     * Exists instead of Supplier because authoring calls throw the checked IOException and
     * LegacyStructureLoadException.
     */
    @FunctionalInterface
    private interface StructureListMutation
    {
        LegacyStructureListAuthoring.MutationResult run() throws IOException, LegacyStructureLoadException;
    }

    /**
     * Lets each smart-mark variant share the selection checks, undo handling and reporting in
     * markSmartSelection.
     */
    @FunctionalInterface
    private interface SmartMarkerOperation
    {
        LegacySmartMarkerPainter.Counts apply(
            LegacySmartMarkerPainter.AreaAccess access,
            LegacySelection selection,
            LegacySmartMarkerPainter.MarkerPalette palette
        );
    }

    private static int lastBrowsed(CommandSourceStack source)
    {
        Optional<String> last = lastBrowsedId(source);
        if (last.isEmpty())
        {
            source.sendFailure(Component.literal("No last browsed RC structure for this player yet. Try /rc info <id> or /rc random."));
            return 0;
        }

        String id = last.get();
        source.sendSuccess(() -> Component.literal("Last browsed RC structure: " + id + "."), false);
        source.sendSuccess(() -> Component.literal("Try /rc info " + id + ", /rc check " + id + ", or /rc place " + id +
                "."), false);
        return 1;
    }

    /**
     * Only player sources are remembered, and the console or other entities are silently ignored.
     * Callers pass the resolved id from a successful load.
     */
    private static void rememberBrowsed(CommandSourceStack source, String id)
    {
        if (source.getEntity() instanceof ServerPlayer player)
            LAST_BROWSED_STRUCTURE.put(player.getUUID(), id);
    }

    /**
     * Non-player sources always get an empty result.
     */
    private static Optional<String> lastBrowsedId(CommandSourceStack source)
    {
        if (source.getEntity() instanceof ServerPlayer player)
            return Optional.ofNullable(LAST_BROWSED_STRUCTURE.get(player.getUUID()));
        return Optional.empty();
    }

    /**
     * Null, empty and whitespace-only values all return the fallback. "  " gives the fallback,
     * while " a" is returned unchanged.
     */
    private static String blankFallback(String value, String fallback)
    {
        return value != null && !value.isBlank() ? value : fallback;
    }

    private static int auditLegacy(CommandSourceStack source, String filter, String label)
    {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .audit(legacyStructureLibrary(), filter);

        // Failed structures alone still count as found, so that their failures get shown. Only
        // when both counts are zero is it treated as no match.
        if (result.structures() <= 0 && result.failedStructures() <= 0)
        {
            source.sendFailure(Component.literal("No legacy RC structures found for audit" +
                    (filter == null || filter.isBlank() ? "." : " matching '" + filter + "'.")));
            return 0;
        }

        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        // Returns at least 1 whenever something was audited. A run where 0 structures loaded and 3
        // failed still reports 1, not 0.
        return Math.max(1, result.structures());
    }

    static int auditLegacyOne(CommandSourceStack source, String id)
    {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .auditOne(legacyStructureLibrary(), id);

        // A result with no structures counts as failure. The first recorded failure gives the
        // reason, and with no failures the id is assumed unknown.
        if (result.structures() <= 0)
        {
            String reason = result.failures().isEmpty()
                    ? "structure id was not found"
                    : result.failures().get(0).reason();
            source.sendFailure(Component.literal("Failed to audit legacy RC structure '" + id + "': " + reason));
            return 0;
        }

        String label = "one '" + id + "'";
        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        return 1;
    }

    private static void sendAuditSummary(CommandSourceStack source, String label, LegacyStructureCompatibilityAuditor.Result result)
    {
        source.sendSuccess(() -> Component.literal("Legacy RC compatibility audit (" + label + "): " +
                result.structures() + " structure(s), failed=" + result.failedStructures() +
                ", actionable warning notes=" + result.warningReportCount() +
                ", quiet reserved placeholders=" + result.quietReservedReportCount() +
                ", supported RC action markers=" + result.rcActionMarkers() + "."), false);
        source.sendSuccess(() -> Component.literal("Legacy data inventory: " +
                result.blockPositions() + " block positions, " +
                result.blockEntities() + " block entities, " +
                result.entities() + " entities, " +
                result.itemStacks() + " item stack(s), " +
                result.inventoryGenerationMarkers() + " inventory generator marker(s), " +
                result.specialItemMarkers() + " book/artifact marker(s)."), false);
        source.sendSuccess(() -> Component.literal("Actionable warnings by kind: " +
                formatKindCounts(result.warningReportCounts())), false);

        // Chat shows the top 5 warning ids, while the log shows the top 12.
        List<LegacyStructureCompatibilityAuditor.Count> topWarnings = result.topWarningReportIds(5);
        if (!topWarnings.isEmpty())
            source.sendSuccess(() -> Component.literal("Top actionable warning ids: " + formatCounts(topWarnings)), false);

        if (result.failedStructures() > 0)
        {
            // Only the first 3 failures go to chat, while the log lists up to 12.
            source.sendSuccess(() -> Component.literal("Failed loads: " +
                    result.failures().stream().limit(3)
                            .map(failure -> failure.source() + " (" + failure.reason() + ")")
                            .collect(Collectors.joining(", "))), false);
        }
    }

    private static void logAuditSummary(String label, LegacyStructureCompatibilityAuditor.Result result)
    {
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}]: {} structure(s), {} failed, {} actionable warning notes, {} quiet reserved placeholders, {} supported RC action markers, {} block positions, {} block entities, {} entities, {} item stacks, {} inventory markers, {} special markers",
                label, result.structures(), result.failedStructures(), result.warningReportCount(), result.quietReservedReportCount(), result.rcActionMarkers(),
                result.blockPositions(), result.blockEntities(), result.entities(), result.itemStacks(),
                result.inventoryGenerationMarkers(), result.specialItemMarkers());
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] actionable warning counts by kind: {}",
                label, formatKindCounts(result.warningReportCounts()));
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] top actionable warning ids: {}",
                label, formatCounts(result.topWarningReportIds(12)));
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] top affected structures: {}",
                label, formatCounts(result.topAffectedStructures(12)));
        if (result.failedStructures() > 0)
        {
            RecurrentComplex.LOGGER.warn("Legacy RC compatibility audit [{}] failed structures: {}",
                    label, result.failures().stream().limit(12)
                            .map(failure -> failure.source() + " (" + failure.reason() + ")")
                            .collect(Collectors.joining(", ")));
        }
    }

    private static int missingList(CommandSourceStack source)
    {
        List<LegacyMissingBlockReplacements.Rule> rules = missingBlockReplacements().rules();
        source.sendSuccess(() -> Component.literal("RC missing block replacements: " +
                rules.size() + " rule(s). File: " + missingBlockReplacements().path().toAbsolutePath().normalize()), false);

        if (rules.isEmpty())
        {
            source.sendSuccess(() -> Component.literal("No replacements configured. Missing legacy blocks still become air."), false);
            source.sendSuccess(() -> Component.literal("Try /rc missing one <id>, then /rc missing set quark:limestone minecraft:calcite."), false);
            // An empty rule list still returns 1, so the command counts as successful. Otherwise
            // it returns the rule count.
            return 1;
        }

        rules.stream().limit(12).forEach(rule -> source.sendSuccess(() -> Component.literal(
                "- " + rule.key() + " -> " + rule.replacement()), false));
        if (rules.size() > 12)
            source.sendSuccess(() -> Component.literal("Showing first 12 replacement rule(s)."), false);
        return rules.size();
    }

    static int missingOne(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> structure = legacyStructureLibrary().load(id, report);
            if (structure.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure s = structure.get();
            // Records the id the library resolved, and only after a successful load.
            rememberBrowsed(source, s.id());
            LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(s, missingBlockReplacements());
            source.sendSuccess(() -> Component.literal("Missing block scan for '" + s.id() + "': " + summary.summary()), false);
            sendMissingRows(source, summary.rows(), 12);

            if (summary.empty())
                source.sendSuccess(() -> Component.literal("No missing block replacement rules are needed for this structure right now."), false);
            else
                source.sendSuccess(() -> Component.literal("Set one with /rc missing set <legacyId[@meta]> <modernBlockState>. Example: /rc missing set " +
                        summary.rows().get(0).key() + " minecraft:calcite"), false);
            // A structure with nothing missing still returns 1.
            return Math.max(1, summary.rows().size());
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException exception)
        {
            source.sendFailure(Component.literal("Failed to scan missing blocks for '" + id + "': " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to scan missing blocks for '{}'", id, exception);
            return 0;
        }
    }

    private static int missingFilter(CommandSourceStack source, String filter)
    {
        List<String> ids = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        if (ids.isEmpty())
        {
            source.sendFailure(Component.literal("No RC structures found for " +
                    RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }

        // Counts are summed per legacy key across all structures. If "x@2" appears 3 times in one
        // structure and 5 in another, its total is 8.
        Map<String, Long> totals = new TreeMap<>();
        int scanned = 0;
        int failed = 0;

        for (String id : ids)
        {
            try
            {
                // Each structure gets a fresh conversion report, which is then discarded.
                Optional<LegacyStructure> structure = legacyStructureLibrary().load(id, new LegacyConversionReport());
                if (structure.isEmpty())
                {
                    // A structure that cannot be loaded counts as failed, the same as one that
                    // throws.
                    failed++;
                    continue;
                }

                LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(structure.get(), missingBlockReplacements());
                for (LegacyMissingBlockSummary.Row row : summary.rows())
                    totals.merge(row.key(), row.count(), Long::sum);
                scanned++;
            }
            catch (IOException | LegacyStructureLoadException | RuntimeException exception)
            {
                // A failure is only counted here. Neither the message nor the stack trace is kept.
                failed++;
            }
        }

        // Builds rows the same way as aggregateMissingRows: each key is re-parsed, the current
        // rule is looked up, and unparsable keys are kept raw with metadata -1.
        List<LegacyMissingBlockSummary.Row> rows = totals.entrySet().stream()
                .map(entry -> {
                    try
                    {
                        LegacyMissingBlockReplacements.RuleKey parsed = LegacyMissingBlockReplacements.parseRuleKey(entry.getKey());
                        String replacement = missingBlockReplacements()
                                .ruleFor(parsed.id(), parsed.metadata())
                                .map(LegacyMissingBlockReplacements.Rule::replacement)
                                .orElse("");
                        return new LegacyMissingBlockSummary.Row(parsed.asString(), parsed.id(), parsed.metadata(), entry.getValue(), replacement);
                    }
                    catch (IllegalArgumentException ignored)
                    {
                        return new LegacyMissingBlockSummary.Row(entry.getKey(), entry.getKey(), -1, entry.getValue(), "");
                    }
                })
                .sorted((left, right) -> {
                    // Uses the same ordering as aggregateMissingRows: count descending, then key
                    // ascending.
                    int count = Long.compare(right.count(), left.count());
                    return count != 0 ? count : left.key().compareTo(right.key());
                })
                .toList();

        long totalBlocks = rows.stream().mapToLong(LegacyMissingBlockSummary.Row::count).sum();
        // These effectively final copies are needed because the lambda below cannot capture the
        // mutable counters.
        int scannedFinal = scanned;
        int failedFinal = failed;
        source.sendSuccess(() -> Component.literal("Missing block scan for " +
                RecurrentComplexBrowser.normalizeFilterLabel(filter) + ": " + scannedFinal + " structure(s), failed=" +
                failedFinal + ", " + totalBlocks + " missing block position(s) in " + rows.size() + " legacy state(s)."), false);
        sendMissingRows(source, rows, 12);
        // Returns at least 1 when structures matched, even if every one of them failed.
        return Math.max(1, scanned);
    }

    private static int missingDump(CommandSourceStack source, String filter)
    {
        List<String> ids = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        if (ids.isEmpty())
        {
            source.sendFailure(Component.literal("No RC structures found for " +
                    RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }

        Map<String, Long> totals = new TreeMap<>();
        List<MissingStructureReport> structures = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        int scanned = 0;

        for (String id : ids)
        {
            try
            {
                Optional<LegacyStructure> structure = legacyStructureLibrary().load(id, new LegacyConversionReport());
                if (structure.isEmpty())
                {
                    failures.add(id + " (not loadable)");
                    continue;
                }

                LegacyStructure s = structure.get();
                LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(s, missingBlockReplacements());
                for (LegacyMissingBlockSummary.Row row : summary.rows())
                    totals.merge(row.key(), row.count(), Long::sum);
                structures.add(new MissingStructureReport(s.id(), summary));
                scanned++;
            }
            catch (IOException | LegacyStructureLoadException | RuntimeException exception)
            {
                failures.add(id + " (" + exception.getMessage() + ")");
            }
        }

        List<LegacyMissingBlockSummary.Row> rows = aggregateMissingRows(totals);
        long totalBlocks = rows.stream().mapToLong(LegacyMissingBlockSummary.Row::count).sum();
        // The report is written only after every structure has been scanned. If the write fails,
        // the command returns 0 even though the scan finished.
        try
        {
            Path output = writeMissingDump(filter, ids.size(), scanned, failures, rows, totalBlocks, structures);
            int scannedFinal = scanned;
            int failedFinal = failures.size();
            source.sendSuccess(() -> Component.literal("Wrote missing block report for " +
                    RecurrentComplexBrowser.normalizeFilterLabel(filter) + ": " + scannedFinal + " structure(s), failed=" +
                    failedFinal + ", " + totalBlocks + " missing block position(s) in " + rows.size() + " legacy state(s)."), false);
            source.sendSuccess(() -> Component.literal(output.toAbsolutePath().normalize().toString()), false);
            return Math.max(1, scanned);
        }
        catch (IOException exception)
        {
            source.sendFailure(Component.literal("Failed to write missing block report: " + exception.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to write missing block report", exception);
            return 0;
        }
    }

    /**
     * Merges totals into display rows. Each key is re-parsed so that it prints in canonical form
     * and its replacement comes from the current rules, with "" when no rule matches. Keys that
     * cannot be parsed are kept raw, with metadata -1 and no replacement.
     */
    private static List<LegacyMissingBlockSummary.Row> aggregateMissingRows(Map<String, Long> totals)
    {
        return totals.entrySet().stream()
                .map(entry -> {
                    try
                    {
                        LegacyMissingBlockReplacements.RuleKey parsed = LegacyMissingBlockReplacements.parseRuleKey(entry.getKey());
                        String replacement = missingBlockReplacements()
                                .ruleFor(parsed.id(), parsed.metadata())
                                .map(LegacyMissingBlockReplacements.Rule::replacement)
                                .orElse("");
                        return new LegacyMissingBlockSummary.Row(parsed.asString(), parsed.id(), parsed.metadata(), entry.getValue(), replacement);
                    }
                    catch (IllegalArgumentException ignored)
                    {
                        return new LegacyMissingBlockSummary.Row(entry.getKey(), entry.getKey(), -1, entry.getValue(), "");
                    }
                })
                .sorted((left, right) -> {
                    // Orders rows by count, highest first, with ties broken by key ascending. For
                    // a:5, b:9 and c:5 the order is b, a, c.
                    int count = Long.compare(right.count(), left.count());
                    return count != 0 ? count : left.key().compareTo(right.key());
                })
                .toList();
    }

    private static Path writeMissingDump(
            String filter,
            int matched,
            int scanned,
            List<String> failures,
            List<LegacyMissingBlockSummary.Row> rows,
            long totalBlocks,
            List<MissingStructureReport> structures) throws IOException
    {
        // Reports go under the config directory in reccomplex/reports. createDirectories does
        // nothing if the directory already exists.
        Path reportDirectory = FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve("reports");
        Files.createDirectories(reportDirectory);

        // Timestamps have second resolution and no colons. Two dumps with the same filter in the
        // same second resolve to the same path, and Files.write then truncates and overwrites the
        // earlier file.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        // A null or blank filter is labelled "all" in the file name.
        String categoryLabel = sanitizeReportToken(filter == null || filter.isBlank() ? "all" : filter);
        Path output = reportDirectory.resolve("missing-blocks-" + categoryLabel + "-" + timestamp + ".txt");

        List<String> lines = new ArrayList<>();
        lines.add("Recurrent Complex Volts missing block report");
        lines.add("Generated: " + timestamp);
        lines.add("Filter: " + RecurrentComplexBrowser.normalizeFilterLabel(filter));
        lines.add("Matched structures: " + matched);
        lines.add("Scanned structures: " + scanned);
        lines.add("Failed structures: " + failures.size());
        lines.add("Missing block positions: " + totalBlocks);
        lines.add("Missing legacy states: " + rows.size());
        lines.add("Replacement rule file: " + missingBlockReplacements().path().toAbsolutePath().normalize());
        lines.add("");
        lines.add("Top missing states");
        if (rows.isEmpty())
        {
            lines.add("- none");
        }
        else
        {
            // The file lists every row, unlike the 12-row cap in chat.
            rows.forEach(row -> lines.add("- " + row.key() + ": " + row.count() + " position(s), replacement=" +
                    row.replacementLabel()));
        }
        lines.add("");
        lines.add("Per-structure missing states");
        for (MissingStructureReport structure : structures)
        {
            // Structures with no missing states are left out of this section but still count
            // toward "Scanned structures".
            if (structure.summary().empty())
                continue;
            lines.add(structure.id() + ": " + structure.summary().summary());
            structure.summary().rows().forEach(row -> lines.add("  - " + row.key() + ": " + row.count() +
                    " position(s), replacement=" + row.replacementLabel()));
        }
        if (!failures.isEmpty())
        {
            lines.add("");
            lines.add("Failed structures");
            failures.forEach(failure -> lines.add("- " + failure));
        }

        // Written as UTF-8, one list entry per line.
        Files.write(output, lines);
        return output;
    }

    /**
     * Builds a file-name token. " Village Houses/Big! " becomes "village houses/big!", then
     * "village_houses_big_", then "village_houses_big". Runs of disallowed characters collapse to
     * one underscore, and edge underscores are dropped. Because '/' and '\' are not in the allowed
     * set, no path separator survives. A result that is blank becomes "all", and anything longer
     * than 48 characters is cut to 48.
     */
    private static String sanitizeReportToken(String raw)
    {
        String normalized = raw == null ? "all" : raw.trim().toLowerCase(Locale.ROOT);
        String safe = normalized.replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
        if (safe.isBlank())
            safe = "all";
        return safe.length() <= 48 ? safe : safe.substring(0, 48);
    }

    static int missingSet(CommandSourceStack source, String key, String replacement)
    {
        try
        {
            LegacyMissingBlockReplacements.SetResult result = missingBlockReplacements().set(key, replacement);
            // Passing true lets the change be announced to other operators, unlike the read-only
            // output elsewhere.
            source.sendSuccess(() -> Component.literal("Set missing block replacement: " +
                    result.key() + " -> " + result.replacement() + "."), true);
            return 1;
        }
        catch (IOException | IllegalArgumentException exception)
        {
            source.sendFailure(Component.literal("Failed to set missing block replacement: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Splits at the first space only and trims the rest, so the replacement may itself contain
     * spaces. For example, "quark:limestone   minecraft:calcite" gives the key "quark:limestone"
     * and the replacement "minecraft:calcite". After the outer trim, input with no space gives -1
     * here and fails the usage check.
     */
    private static int missingSet(CommandSourceStack source, String rule)
    {
        String trimmed = rule == null ? "" : rule.trim();
        int split = trimmed.indexOf(' ');
        if (split <= 0 || split >= trimmed.length() - 1)
        {
            source.sendFailure(Component.literal("Usage: /rc missing set <legacyId[@metadata]> <modernBlockState>"));
            return 0;
        }
        return missingSet(source, trimmed.substring(0, split), trimmed.substring(split + 1).trim());
    }

    static int missingClear(CommandSourceStack source, String key)
    {
        try
        {
            boolean removed = missingBlockReplacements().clear(key);
            // Clearing a key that has no rule is reported as a failure and returns 0.
            if (!removed)
            {
                source.sendFailure(Component.literal("No missing block replacement rule exists for '" + key + "'."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Cleared missing block replacement for " + key + "."), true);
            return 1;
        }
        catch (IOException | IllegalArgumentException exception)
        {
            source.sendFailure(Component.literal("Failed to clear missing block replacement: " + exception.getMessage()));
            return 0;
        }
    }

    static int missingApply(CommandSourceStack source, String structureId, String key, String replacement)
    {
        try
        {
            LegacyMissingBlockApplier.Result result = missingBlockApplier().apply(structureRoot(), structureId, key, replacement);
            source.sendSuccess(() -> Component.literal("Applied missing block fix to '" + result.structureId() +
                    "': " + result.missingKey() + " -> " + result.replacement() +
                    " at " + result.replacedCount() + " position(s)."), true);
            source.sendSuccess(() -> Component.literal("Wrote " + result.path().toAbsolutePath().normalize() + "."), false);
            // Returns at least 1 even when no position was replaced.
            return Math.max(1, result.replacedCount());
        }
        catch (IOException | LegacyStructureLoadException | IllegalArgumentException exception)
        {
            source.sendFailure(Component.literal("Failed to apply missing block fix: " + exception.getMessage()));
            return 0;
        }
    }

    private static int missingApply(CommandSourceStack source, String args)
    {
        // The limit of 3 keeps any further whitespace inside the third part, so a block state with
        // spaces stays whole. Empty input splits to one blank part and fails the length check.
        String[] parts = (args == null ? "" : args.trim()).split("\\s+", 3);
        if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank())
        {
            source.sendFailure(Component.literal("Usage: /rc missing apply <structureId> <legacyId[@metadata]> <modernBlockState>"));
            return 0;
        }
        return missingApply(source, parts[0], parts[1], parts[2]);
    }

    private static int missingReload(CommandSourceStack source)
    {
        try
        {
            // The count is read after the reload, so it reflects the file's current contents.
            missingBlockReplacements().reload();
            int count = missingBlockReplacements().rules().size();
            source.sendSuccess(() -> Component.literal("Reloaded " + count + " missing block replacement rule(s) from " +
                    missingBlockReplacements().path().toAbsolutePath().normalize() + "."), true);
            return Math.max(1, count);
        }
        catch (IOException exception)
        {
            source.sendFailure(Component.literal("Failed to reload missing block replacements: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sends at most limit rows to chat and adds a note when more exist.
     */
    private static void sendMissingRows(CommandSourceStack source, List<LegacyMissingBlockSummary.Row> rows, int limit)
    {
        rows.stream().limit(limit).forEach(row -> source.sendSuccess(() -> Component.literal(
                "- " + row.key() + ": " + row.count() + " block(s), replacement=" + row.replacementLabel()), false));
        if (rows.size() > limit)
            source.sendSuccess(() -> Component.literal("Showing first " + limit + " missing legacy state(s)."), false);
    }

    /**
     * Parsed form of a place-style command tail. explicitTarget records whether the user gave a
     * position, so callers can tell a typed target from a default one.
     */
    private record ParsedPlaceLegacyTail(
            String id,
            BlockPos target,
            boolean explicitTarget,
            LegacyPlacementSettings settings
    ) {
    }

    /**
     * Iterates the enum rather than the map so output order follows declaration order. Zero or
     * absent kinds are omitted, and the result is "{}" when nothing is counted, e.g. a map with
     * one kind at 2 gives "{KIND=2}".
     */
    private static String formatKindCounts(Map<LegacyConversionReport.Kind, Integer> counts) {
        List<String> parts = new ArrayList<>();
        for (LegacyConversionReport.Kind kind : LegacyConversionReport.Kind.values()) {
            int count = counts.getOrDefault(kind, 0);
            if (count > 0) parts.add(kind.name() + "=" + count);
        }
        return parts.isEmpty() ? "{}" : "{" + String.join(", ", parts) + "}";
    }

    private static String formatCounts(List<LegacyStructureCompatibilityAuditor.Count> counts) {
        // An empty count list is shown as "none" rather than an empty string.
        if (counts.isEmpty()) return "none";
        return counts.stream()
                .map(LegacyStructureCompatibilityAuditor.Count::toString)
                .collect(Collectors.joining(", "));
    }

    static int structureListList(CommandSourceStack source, String filter) {
        // A null or blank filter becomes an empty needle that matches every list. Locale.ROOT
        // keeps the case folding independent of the server locale.
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        List<LegacyStructureListAuthoring.ListSummary> lists = structureListAuthoring().summaries(structureRoot())
                .stream()
                .filter(summary -> needle.isBlank() || summary.listId().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        if (lists.isEmpty()) {
            // The failure text echoes the raw filter the user typed, not the lowered needle.
            source.sendFailure(Component.literal(needle.isBlank()
                    ? "No legacy structure lists were discovered. Add the first child with /rc struclist add <listId> <childId>."
                    : "No legacy structure lists match '" + filter + "'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Legacy structure lists (" + lists.size()
                + "; memberships live inside child .rcst files):"), false);
        // Only the first 8 lists are printed; the remainder is summarised as a count.
        lists.stream().limit(8L).forEach(summary -> source.sendSuccess(() -> Component.literal("- "
                + summary.listId() + ": " + summary.members().size() + " member(s), total weight "
                + formatDouble(summary.totalWeight()) + "; eligible here " + summary.eligibleMemberCount()
                + ", eligible weight " + formatDouble(summary.eligibleWeight())), false));
        if (lists.size() > 8) {
            source.sendSuccess(() -> Component.literal("... " + (lists.size() - 8) + " more"), false);
        }
        // The command result is the total number of matching lists, not the number printed.
        return lists.size();
    }

    static int structureListShow(CommandSourceStack source, String listId) {
        try {
            LegacyStructureListAuthoring.ListSummary summary = structureListAuthoring()
                    .summary(structureRoot(), listId)
                    .orElse(null);
            if (summary == null) {
                source.sendFailure(Component.literal("Unknown structure list '" + listId
                        + "'. Lists are created by adding their first child; try /rc struclist list."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Structure list '" + summary.listId() + "': "
                    + summary.members().size() + " member(s), total weight "
                    + formatDouble(summary.totalWeight()) + "; eligible here "
                    + summary.eligibleMemberCount() + ", eligible weight "
                    + formatDouble(summary.eligibleWeight())
                    + ". Membership is stored in each child .rcst."), false);
            for (LegacyStructureListAuthoring.MemberSummary member : summary.members()) {
                source.sendSuccess(() -> Component.literal("- " + member.childId()
                        + " weight " + formatDouble(member.weight())
                        + " shift " + member.shiftX() + " " + member.shiftY() + " " + member.shiftZ()
                        + " front " + member.front().toLowerCase(Locale.ROOT)
                        + " [" + member.sourceKind() + ", "
                        + structureListDependencyStatus(member) + ", entry " + member.entryKey() + "]"), false);
            }
            return summary.members().size();
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to inspect structure list '" + listId + "': "
                    + e.getMessage()));
            return 0;
        }
    }

    private static String structureListDependencyStatus(LegacyStructureListAuthoring.MemberSummary member) {
        // A blank expression counts as eligible without consulting the support or match flags.
        if (member.dependencyExpression().isBlank()) return "dependency none: eligible";
        // Unsupported expressions are reported as excluded before dependencyMatches is read, so
        // the match flag is ignored for them.
        if (!member.dependencySupported()) {
            return "dependency '" + member.dependencyExpression() + "': excluded (unsupported"
                    + (member.dependencyWarnings().isEmpty()
                    ? "" : ": " + String.join("; ", member.dependencyWarnings())) + ")";
        }
        return "dependency '" + member.dependencyExpression() + "': "
                + (member.dependencyMatches() ? "eligible" : "excluded (unmatched)");
    }

    static int structureListAdd(CommandSourceStack source, String listId, String childId) {
        // Defaults for a new membership are weight 1.0, zero shift on all axes and front "north".
        return structureListAdd(source, listId, childId, 1.0, 0, 0, 0, "north");
    }

    private static int structureListAddTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 2, "/rc struclist add <listId> <childId>");
        if (parts == null) return 0;
        return structureListAdd(context.getSource(), parts[0], parts[1]);
    }

    private static int structureListWeightTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 3, "/rc struclist weight <listId> <childId> <weight>");
        if (parts == null) return 0;
        try {
            // The command splits the tail itself, so number parsing happens here rather than in
            // brigadier.
            return structureListWeight(context.getSource(), parts[0], parts[1], Double.parseDouble(parts[2]));
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("Structure-list weight must be a number."));
            return 0;
        }
    }

    private static int structureListShiftTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 5,
                "/rc struclist shift <listId> <childId> <x> <y> <z>");
        if (parts == null) return 0;
        try {
            int x = Integer.parseInt(parts[2]);
            int y = Integer.parseInt(parts[3]);
            int z = Integer.parseInt(parts[4]);
            // Each shift is bounded to -256..256 inclusive; the message is reported through the
            // IllegalArgumentException handler below.
            if (x < -256 || x > 256 || y < -256 || y > 256 || z < -256 || z > 256) {
                throw new IllegalArgumentException("Structure-list shifts must be between -256 and 256.");
            }
            return structureListShift(context.getSource(), parts[0], parts[1], x, y, z);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("Structure-list shifts must be integers."));
            return 0;
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    private static int structureListFrontTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 3,
                "/rc struclist front <listId> <childId> <north|east|south|west>");
        if (parts == null) return 0;
        return structureListFront(context.getSource(), parts[0], parts[1], parts[2]);
    }

    private static int structureListRemoveTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 2, "/rc struclist remove <listId> <childId>");
        if (parts == null) return 0;
        return structureListRemove(context.getSource(), parts[0], parts[1]);
    }

    // Splits the "tail" argument on whitespace; reports usage and returns null on a wrong count.
    private static String[] structureListTail(CommandContext<CommandSourceStack> context, int expected,
                                              String usage) {
        // Trimming first matters because a leading space would make split produce an empty first
        // token and miscount the arguments.
        String value = StringArgumentType.getString(context, "tail").trim();
        // "".split(...) returns one empty element rather than none, so an empty tail is mapped to
        // a zero-length array explicitly.
        String[] parts = value.isEmpty() ? new String[0] : value.split("\\s+");
        if (parts.length != expected) {
            context.getSource().sendFailure(Component.literal("Usage: " + usage));
            return null;
        }
        return parts;
    }

    static int structureListAdd(CommandSourceStack source, String listId, String childId,
                                 double weight, int shiftX, int shiftY, int shiftZ, String front) {
        return structureListMutation(source, () -> structureListAuthoring().add(structureRoot(),
                listId, childId, weight, shiftX, shiftY, shiftZ, front));
    }

    static int structureListWeight(CommandSourceStack source, String listId, String childId,
                                    double weight) {
        return structureListMutation(source, () -> structureListAuthoring().setWeight(structureRoot(),
                listId, childId, weight));
    }

    static int structureListShift(CommandSourceStack source, String listId, String childId,
                                   int x, int y, int z) {
        return structureListMutation(source, () -> structureListAuthoring().setShift(structureRoot(),
                listId, childId, x, y, z));
    }

    static int structureListFront(CommandSourceStack source, String listId, String childId,
                                   String front) {
        return structureListMutation(source, () -> structureListAuthoring().setFront(structureRoot(),
                listId, childId, front));
    }

    static int structureListRemove(CommandSourceStack source, String listId, String childId) {
        return structureListMutation(source,
                () -> structureListAuthoring().remove(structureRoot(), listId, childId));
    }

    static int structureListUpdateEntry(CommandSourceStack source, String entryKey, double weight,
                                         int x, int y, int z, String front) {
        return structureListMutation(source, () -> structureListAuthoring().updateByEntryKey(
                structureRoot(), entryKey, weight, x, y, z, front));
    }

    static int structureListRemoveEntry(CommandSourceStack source, String entryKey) {
        return structureListMutation(source,
                () -> structureListAuthoring().removeByEntryKey(structureRoot(), entryKey));
    }

    private static int structureListMutation(CommandSourceStack source, StructureListMutation mutation) {
        try {
            LegacyStructureListAuthoring.MutationResult result = mutation.run();
            // Catalogs are invalidated only after the mutation returned without throwing. That is
            // what makes the "active immediately" message true, and a failed edit leaves the
            // caches untouched.
            invalidateLegacyCatalogs();
            // The result message is broadcast to admins (true); the follow-up hint goes only to
            // the sender.
            source.sendSuccess(() -> Component.literal(result.message()), true);
            source.sendSuccess(() -> Component.literal(
                    "List changes are active immediately; /rc reload is not required."), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Structure-list edit failed: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Structure-list edit failed: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to edit legacy structure list", e);
            return 0;
        }
    }

    private static int metadataShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructureMetadataEditor.Summary summary = LegacyStructureMetadataEditor.summary(loaded.get());
            source.sendSuccess(() -> Component.literal("Legacy RC metadata for '" + loaded.get().id()
                    + "': " + summary.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Source: " + loaded.get().source()
                    + (isEditableConfigStructure(id)
                    ? " (editable config structure)" : " (read-only here unless exported to config)")), false);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to inspect metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    static int metadataEdit(CommandSourceStack source, String id, String action,
                             UnaryOperator<JsonObject> edit) {
        try {
            LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor()
                    .editable(structureRoot(), id);
            LegacyStructureMetadataEditor.EditResult result = metadataEditor().edit(editable, edit);
            // Invalidated after the edit result is obtained so later lookups read the updated
            // file.
            invalidateLegacyCatalogs();
            source.sendSuccess(() -> Component.literal("Updated legacy RC metadata for '"
                    + result.exportId() + "': " + action + "."), true);
            source.sendSuccess(() -> Component.literal("Now: " + result.summary().describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Wrote " + result.path().toAbsolutePath().normalize()
                    + "."), false);
            RecurrentComplex.LOGGER.info("Updated legacy RC metadata for '{}' at {}: {}",
                    result.exportId(), result.path().toAbsolutePath().normalize(), action);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to update metadata for '" + id + "': "
                    + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to update metadata for '" + id + "': "
                    + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to update legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    static int copyStructureToConfig(CommandSourceStack source, String sourceId, String newId) {
        try {
            LegacyStructureCopyService.Result result = structureCopyService()
                    .copyToConfig(structureRoot(), sourceId, newId);
            // Invalidated before reporting so /rc info on the new id, suggested below, finds the
            // copy.
            invalidateLegacyCatalogs();
            source.sendSuccess(() -> Component.literal("Copied RC structure '" + sourceId
                    + "' to editable config structure '" + result.targetId() + "'."), true);
            source.sendSuccess(() -> Component.literal("Wrote " + result.path().toAbsolutePath().normalize()
                    + ". Try /rc info " + result.targetId() + " or /rc gui."), false);
            RecurrentComplex.LOGGER.info("Copied RC structure '{}' to editable config structure '{}' at {}",
                    sourceId, result.targetId(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to copy RC structure: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to copy RC structure '" + sourceId + "': "
                    + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to copy legacy RC structure '{}' to '{}'", sourceId, newId, e);
            return 0;
        }
    }

    /**
     * Splits at the last space so the source id may itself contain spaces and only the final token
     * becomes the new id. For example "foo bar baz" copies "foo bar" to "baz". Both pieces are
     * trimmed again, so "a   b" still yields "a" and "b".
     */
    static int copyStructureToConfig(CommandSourceStack source, String sourceAndNewId) {
        String args = sourceAndNewId == null ? "" : sourceAndNewId.trim();
        int split = args.lastIndexOf(' ');
        // split > 0 rejects an empty source id and split < length - 1 rejects an empty new id.
        // After the trim, a single token or an empty string has no usable space and falls through
        // to the usage message.
        if (split > 0 && split < args.length() - 1) {
            return copyStructureToConfig(source, args.substring(0, split).trim(), args.substring(split + 1).trim());
        }
        source.sendFailure(Component.literal("Usage: /rc copy <sourceId> <newId>"));
        return 0;
    }

    /**
     * Any RuntimeException while resolving the export path reads as "not editable", so callers
     * label the structure read-only instead of failing.
     */
    static boolean isEditableConfigStructure(String id) {
        try {
            return LegacyStructureExporter.existingExportPath(structureRoot(), id).isPresent();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static BlockPos currentPlayerBlockPos(CommandSourceStack source) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the sender is not a player.
        return source.getPlayerOrException().blockPosition();
    }

    static int setSelectionPoint(CommandSourceStack source, int point, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LegacyAuthoringTools.SelectionUpdate update = LegacyAuthoringTools.setSelectionPoint(player, point, pos);
        source.sendSuccess(update::setMessage, false);
        source.sendSuccess(update::status, false);
        return 1;
    }

    static int setSelectionLookPoint(CommandSourceStack source, int point, double range) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Math.min and Math.max propagate NaN, so non-finite ranges are replaced with 2.0 before
        // clamping. The clamp keeps the range within 0..40, e.g. 100 becomes 40 and -5 becomes 0.
        if (!Double.isFinite(range)) range = 2.0;
        range = Math.max(0.0, Math.min(40.0, range));
        BlockPos pos = LegacyAuthoringTools.floatingSelectionPosition(
                player.getEyePosition(1.0F), player.getLookAngle(), range);
        return setSelectionPoint(source, point, pos);
    }

    private static int showSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Syncs the player's selection before reading it so the manager lookup sees the current
        // state.
        LegacyAuthoringTools.syncSelection(player);
        Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
        // The status line is sent either way; only the return value (1 or 0) tells whether a
        // complete selection exists.
        if (selection.isPresent()) {
            source.sendSuccess(() -> LegacyAuthoringTools.selectionStatus(player), false);
            return 1;
        }
        source.sendSuccess(() -> LegacyAuthoringTools.selectionStatus(player), false);
        return 0;
    }

    static int clearSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LegacyAuthoringTools.clearSelection(player);
        source.sendSuccess(() -> Component.literal("Current RC selection cleared."), false);
        return 1;
    }

    static int editSelection(CommandSourceStack source, String action,
                              UnaryOperator<LegacySelection> edit)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
        // Both selection points must be set; a partial selection reads as empty here.
        if (selection.isEmpty()) {
            source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
            return 0;
        }
        try {
            // The stored selection is replaced only if the edit returns normally. An
            // IllegalArgumentException from the edit leaves setSelection uncalled.
            LegacySelection edited = edit.apply(selection.get());
            LegacyAuthoringTools.setSelection(player, edited);
            source.sendSuccess(() -> Component.literal("Selection " + action + ": " + edited.describe()
                    + (edited.withinVolumeLimit(262144L)
                    ? "." : " (above export/copy limit).")), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Selection could not be " + action + ": " + e.getMessage()));
            return 0;
        }
    }

    static int resizeSelection(CommandSourceStack source, String face, int amount) throws CommandSyntaxException {
        Direction direction = parseSelectionFace(face);
        if (direction == null) {
            source.sendFailure(Component.literal("Unknown selection face '" + face
                    + "'. Use west, east, down, up, north, or south."));
            return 0;
        }
        // The action text is built before the edit runs, so it appears in both the success and the
        // failure message.
        return editSelection(source, "resized " + direction.getName() + " by " + amount,
                selection -> selection.resized(direction, amount));
    }

    private static Direction parseSelectionFace(String face) {
        // A null face is treated as "" and falls to the default, returning null. Matching is
        // case-insensitive.
        return switch (face == null ? "" : face.toLowerCase(Locale.ROOT)) {
            case "west" -> Direction.WEST;
            case "east" -> Direction.EAST;
            case "down" -> Direction.DOWN;
            case "up" -> Direction.UP;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            default -> null;
        };
    }

    static int copySelection(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty()) {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            // Oversized selections are rejected before capture so no world blocks are read for
            // them.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume()
                        + " exceeds the copy limit of 262144 blocks."));
                return 0;
            }
            // The capture is taken from the sender's current level using the stored selection
            // bounds. The selection is kept alongside the structure in the clipboard entry.
            LegacyStructure clipboard = LegacyStructureExporter.capture(source.getLevel(), selection.get(), "Clipboard");
            clipboardManager().put(player.getUUID(),
                    new LegacyClipboardManager.Clipboard(clipboard, selection.get()));
            source.sendSuccess(() -> Component.literal("Copied RC selection to clipboard: "
                    + selection.get().describe() + "."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to copy RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to copy RC selection for {}", source.getTextName(), e);
            return 0;
        }
    }

    private static int listSchematics(CommandSourceStack source, String filter) {
        try {
            List<String> matches = schematicLibrary().filterNames(filter);
            if (matches.isEmpty()) {
                source.sendFailure(Component.literal("No RC schematics found"
                        + (filter == null || filter.isBlank() ? "" : " matching '" + filter + "'")
                        + " under " + schematicRootsText() + "."));
                return 0;
            }
            // Only the first page of matches is shown, while the return value is the total match
            // count.
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, 1);
            source.sendSuccess(() -> Component.literal("RC schematics"
                    + (filter == null || filter.isBlank() ? "" : " matching '" + filter + "'")
                    + ": " + matches.size() + " file(s); showing " + page.rangeText() + ": "
                    + String.join(", ", page.ids())), false);
            source.sendSuccess(() -> Component.literal(
                    "Try /rc schem preview <name>, /rc schem convert <name> <id>, or /rc schem export <name>."), false);
            return matches.size();
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to list RC schematics: " + e.getMessage()));
            return 0;
        }
    }

    private static int previewSchematicTail(CommandSourceStack source, String tail, String commandName)
            throws CommandSyntaxException {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, commandName);
        // A null result means parsePlaceLegacyTail has already sent the failure message.
        if (parsed == null) return 0;
        ServerPlayer player = source.getPlayerOrException();
        // Without an explicit target, preview two blocks ahead of the player.
        BlockPos origin = parsed.explicitTarget()
                ? parsed.target() : player.blockPosition().relative(player.getDirection(), 2);
        return previewSchematicAt(source, parsed.id(), origin, parsed.settings());
    }

    /**
     * Stages a schematic as a pending PLACE operation for the player. Nothing is written to the
     * world until /rc confirm. getPlayerOrException throws for non-player sources, and that
     * exception is caught below.
     */
    static int previewSchematicAt(CommandSourceStack source, String name, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }

            // The current dimension id is stored with the operation so that confirmPreview can
            // refuse to apply it in a different dimension.
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PLACE, loaded.get(), source.getLevel().dimension().identifier().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing RC schematic import: " + operation.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to import it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | com.mojang.brigadier.exceptions.CommandSyntaxException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to preview RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * Accepts exactly two whitespace-separated tokens. For example, "  old_house   my_house "
     * yields name "old_house" and id "my_house". "old_house" alone, or "a b c", gets the usage
     * message.
     */
    static int convertSchematicTail(CommandSourceStack source, String tail) {
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String name = readWhitespaceToken(reader);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        skipWhitespace(reader);
        // After the final skipWhitespace, canRead() is true only if a third token follows, so
        // trailing arguments are rejected rather than ignored.
        if (name.isBlank() || id.isBlank() || reader.canRead()) {
            source.sendFailure(Component.literal("Usage: /rc schem convert <name> <id>"));
            return 0;
        }
        return convertSchematic(source, name, id);
    }

    /**
     * Loads a schematic and writes it as an RC structure under structureRoot(). No preview step
     * and no undo entry are involved.
     */
    static int convertSchematic(CommandSourceStack source, String name, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }

            // The normalized id is used for the display id, the default JSON and the file path, so
            // all three agree.
            String exportId = LegacyStructureExporter.normalizeExportId(id);
            LegacyStructure converted = new LegacyStructure(
                    "schematic-convert:" + name,
                    displayId(exportId),
                    LegacySchematicReader.defaultStructureJson(exportId, name),
                    loaded.get().worldData().copy()
            );
            Path path = LegacyStructureExporter.exportPath(structureRoot(), exportId);
            new LegacyStructureWriter().write(converted, path);
            // Runs after the write so that later /rc list, check and preview calls can see the new
            // structure.
            invalidateLegacyCatalogs();

            source.sendSuccess(() -> Component.literal("Converted schematic '" + name + "' to RC structure '" + exportId + "' at " + path.toAbsolutePath().normalize() + "."), true);
            source.sendSuccess(() -> Component.literal("Try /rc list " + exportId + ", /rc check " + exportId + ", or /rc preview place " + exportId + "."), false);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Converted RC schematic '{}' to structure '{}' for {} at {}", name, exportId, source.getTextName(), path.toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to convert RC schematic: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to convert RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to convert RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * Writes the player's selection as a Sponge schematic under schematicRoot(). It requires a
     * complete selection and pushes no undo entry.
     */
    static int exportSchematic(CommandSourceStack source, String name) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty()) {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            // 262144 is 64 × 64 × 64 blocks. The volume is checked here so oversized selections
            // fail with a clear message before any export work begins.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume() + " exceeds the schematic export limit of 262144 blocks."));
                return 0;
            }

            // The same 262144 limit is passed to the writer, so it must stay in step with the
            // check above.
            LegacySchematicWriter.Result result = schematicWriter().export(source.getLevel(), selection.get(), name, schematicRoot(), 262144);
            source.sendSuccess(() -> Component.literal("Exported Sponge schematic '" + result.exportName() + "' to " + result.path().toAbsolutePath().normalize()
                    + " (" + selection.get().describe() + ", " + result.blockEntities() + " block entities, "
                    + result.entities() + " entities)."), true);
            source.sendSuccess(() -> Component.literal("It is now available to /rc schem list and /rc schem preview as '" + result.exportName() + "'."), false);
            RecurrentComplex.LOGGER.info("Exported RC schematic '{}' for {} to {}", result.exportName(), source.getTextName(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to export RC schematic: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to export RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to export RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * A null result from parsePlaceLegacyTail means the tail was not usable, and this method
     * returns 0 without adding a message of its own.
     */
    private static int previewPlaceTail(CommandSourceStack source, String tail) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, "preview place");
        if (parsed == null) {
            return 0;
        }
        ServerPlayer player = source.getPlayerOrException();
        // Without an explicit target, preview two blocks in front of the player.
        BlockPos origin = parsed.explicitTarget() ? parsed.target() : player.blockPosition().relative(player.getDirection(), 2);
        return previewPlaceAt(source, parsed.id(), origin, parsed.settings());
    }

    /**
     * Stages a legacy structure as a pending PLACE operation. It mirrors previewSchematicAt but
     * loads from legacyStructureLibrary().
     */
    static int previewPlaceAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown legacy RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PLACE, loaded.get(), source.getLevel().dimension().identifier().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing RC placement: " + operation.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to place it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.sendFailure(Component.literal("Failed to preview legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview legacy RC structure '{}'", id, e);
            return 0;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to preview legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Stages the player's clipboard as a PASTE operation. Unlike the place previews, it creates no
     * conversion report.
     */
    static int previewClipboard(CommandSourceStack source, BlockPos origin, LegacyPlacementSettings settings) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyClipboardManager.Clipboard> clipboard = clipboardManager().get(player.getUUID());
            if (clipboard.isEmpty()) {
                source.sendFailure(Component.literal("No RC clipboard. Use /rc copy first."));
                return 0;
            }
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PASTE, clipboard.get().structure(), source.getLevel().dimension().identifier().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.sendSuccess(() -> Component.literal("Previewing RC clipboard paste: " + operation.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Use /rc confirm to paste it, or /rc cancel to clear the preview."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to preview RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC clipboard for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Applies the player's pending preview. GENERATE operations are queued for deferred placement.
     * PLACE and PASTE are placed immediately and pushed onto the undo stack.
     */
    static int confirmPreview(CommandSourceStack source) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyOperationPreviewManager.PendingOperation> pending = operationPreviewManager().get(player.getUUID());
            if (pending.isEmpty()) {
                source.sendFailure(Component.literal("No RC preview is pending. Use /rc preview place <id>, /rc preview paste, or /rc generate <id> first."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = pending.get();
            String currentDimension = source.getLevel().dimension().identifier().toString();
            // Coordinates are only meaningful in the dimension where the preview was made. The
            // preview stays pending, so the player can return there or cancel it.
            if (!operation.dimension().equals(currentDimension)) {
                source.sendFailure(Component.literal("RC preview belongs to " + operation.dimension() + "; return to that dimension or use /rc cancel."));
                // Re-sends the still-pending preview to the player after the refusal.
                operationPreviewManager().sync(player);
                return 0;
            }

            // Generation is only queued, never placed here, so no undo entry is captured on this
            // branch.
            if (operation.type() == LegacyOperationPreviewManager.Type.GENERATE) {
                RCExplicitNaturalGenerator.PlannedGeneration planned = operation.explicitGeneration();
                if (planned == null) {
                    source.sendFailure(Component.literal("The pending generate preview is missing its planned placement. Use /rc cancel and preview it again."));
                    operationPreviewManager().sync(player);
                    return 0;
                }
                RCExplicitNaturalGenerator.QueueResult queued =
                        RCExplicitNaturalGenerator.enqueue(source.getLevel(), planned);
                // On a full queue the preview is kept and only re-synced, so the player can
                // confirm again later.
                if (!queued.queued()) {
                    source.sendFailure(Component.literal("Could not queue explicit RC generation for '" + operation.structure().id() + "' at " + planned.origin().toShortString() + "; the deferred placement queue/store is full."));
                    operationPreviewManager().sync(player);
                    return 0;
                }
                // Cleared only after a successful enqueue. A failure earlier leaves the preview in
                // place.
                operationPreviewManager().clearAndSync(player);
                sendGenerateQueued(source, operation.structure(), planned, queued, true);
                RecurrentComplex.LOGGER.info("Confirmed explicit RC generation preview '{}' for {} at {} via {}",
                        operation.structure().id(), source.getTextName(), planned.origin().toShortString(), queued.pathLabel());
                return 1;
            }

            // Placement goes through the capture target so the undo entry built from it records
            // what the placement overwrote. That is why pushUndo has to follow place.
            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.getLevel());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(operation.structure(), target, operation.origin(), operation.settings(), report);
            pushUndo(source, player, target.entry("confirm " + operation.type().name().toLowerCase(Locale.ROOT) + " '" + operation.structure().id() + "' at " + operation.origin().toShortString()));
            // Only PLACE records a footprint. Clipboard pastes confirmed here do not.
            if (operation.type() == LegacyOperationPreviewManager.Type.PLACE) {
                recordRcFootprint(source, operation.structure(), operation.origin(), operation.settings(), "confirmed-preview", result);
            }
            operationPreviewManager().clearAndSync(player);
            source.sendSuccess(() -> Component.literal("Confirmed RC preview: " + operation.describe()
                    + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced() + " air, " + result.missingBlocksReplaced() + " fallback blocks)."), true);
            sendPlacementDetails(source, result);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Confirmed RC preview '{}' for {} with {} report entries", operation.structure().id(), source.getTextName(), report.entries().size());
            // Air counts toward the result. A structure that changes nothing still returns 1 so
            // Brigadier treats it as a success.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to confirm RC preview: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to confirm RC preview for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Sync runs whether or not anything was cleared, so the player's view is refreshed either way.
     */
    static int cancelPreview(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyOperationPreviewManager.PendingOperation> cleared = operationPreviewManager().clear(player.getUUID());
            operationPreviewManager().sync(player);
            if (cleared.isEmpty()) {
                source.sendFailure(Component.literal("No RC preview is pending."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Cancelled RC preview: " + cleared.get().describe() + "."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to cancel RC preview: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Restores the most recent undo entry for the player. The switch must cover every status,
     * because it supplies the method's return value.
     */
    static int undoLatest(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            LegacyUndoManager.RestoreResult result = undoManager().restoreLatest(source.getLevel(), player.getUUID());
            return switch (result.status()) {
                case EMPTY -> {
                    source.sendFailure(Component.literal("No RC undo history. Preview creation, selection edits, export, metadata, and worldgen are not undoable."));
                    yield 0;
                }
                case DIMENSION_MISMATCH -> {
                    source.sendFailure(Component.literal("Latest RC undo is '" + result.entry().label() + "' in " + result.entry().dimension() + ", but you are in " + result.currentDimension() + ". Return to that dimension or use /rc undo clear."));
                    yield 0;
                }
                case CHUNK_UNLOADED -> {
                    // firstUnloaded may be empty. BlockPos.ZERO only fills in the message and is
                    // not a real location.
                    BlockPos pos = result.firstUnloaded().orElse(BlockPos.ZERO);
                    source.sendFailure(Component.literal("Cannot undo '" + result.entry().label() + "' yet because chunk around " + pos.toShortString() + " is not loaded. Move near the edited area and try again."));
                    yield 0;
                }
                case RESTORED -> {
                    // Read after the restore, so the count excludes the entry just undone.
                    int remaining = undoManager().size(player.getUUID());
                    source.sendSuccess(() -> Component.literal("Undid RC operation '" + result.entry().label() + "': restored " + result.blocksRestored()
                            + " block(s), removed " + result.entitiesRemoved() + " spawned entity/entities"
                            + (result.entitiesMissing() > 0 ? " (" + result.entitiesMissing() + " already gone)" : "")
                            + ". Undo history: " + remaining + " entr" + (remaining == 1 ? "y" : "ies") + "."), true);
                    yield 1;
                }
            };
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to undo RC operation: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to undo RC operation for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Reports the latest entry and the stack size. An empty history is sent as a success message
     * but still returns 0.
     */
    private static int showUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyUndoManager.Entry> latest = undoManager().peek(player.getUUID());
            int count = undoManager().size(player.getUUID());
            if (latest.isEmpty()) {
                source.sendSuccess(() -> Component.literal("No RC undo history."), false);
                return 0;
            }
            LegacyUndoManager.Entry entry = latest.get();
            source.sendSuccess(() -> Component.literal("Latest RC undo: '" + entry.label() + "' in " + entry.dimension()
                    + " (" + entry.blocks().size() + " captured block(s), " + entry.spawnedEntities().size()
                    + " spawned entity/entities). Stack: " + count + "/10."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to show RC undo history: " + e.getMessage()));
            return 0;
        }
    }

    private static int clearUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Read before clear, because afterwards the size would be 0.
            int count = undoManager().size(player.getUUID());
            undoManager().clear(player.getUUID());
            source.sendSuccess(() -> Component.literal("Cleared " + count + " RC undo entr" + (count == 1 ? "y" : "ies") + "."), false);
            // Clearing an already empty history still returns 1.
            return Math.max(1, count);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to clear RC undo history: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Pastes the clipboard immediately without a preview. The paste is captured and pushed onto
     * the undo stack like a confirmed preview.
     */
    private static int pasteClipboard(CommandSourceStack source, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyClipboardManager.Clipboard> clipboard = clipboardManager().get(player.getUUID());
            if (clipboard.isEmpty()) {
                source.sendFailure(Component.literal("No RC clipboard. Use /rc copy first."));
                return 0;
            }

            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.getLevel());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(clipboard.get().structure(), target, origin, settings, report);
            pushUndo(source, player, target.entry("paste clipboard at " + origin.toShortString()));
            source.sendSuccess(() -> Component.literal("Pasted RC clipboard at " + origin.toShortString()
                    + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced() + " air, "
                    + result.blockEntitiesApplied() + " block entities, " + result.entitiesPlaced()
                    + " entities, mode=" + settings.describe() + ")."), true);
            sendReport(source, report);
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to paste RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to paste RC clipboard for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Fills every block of the selection with markerState. The limit is the same 262144 blocks as
     * export.
     */
    private static int markSelection(CommandSourceStack source, String markerName, BlockState markerState) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty()) {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume() + " exceeds the marker fill limit of 262144 blocks."));
                return 0;
            }

            ServerLevel level = source.getLevel();
            // The snapshot must be taken before the loop changes anything. Otherwise undo would
            // restore the marker blocks.
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(level, selection.get(), "mark " + markerName + " selection");
            int placed = 0;
            for (BlockPos pos : BlockPos.betweenClosed(selection.get().lower(), selection.get().upper())) {
                BlockState previous = level.getBlockState(pos);
                // Block.UPDATE_ALL means neighbour updates plus client sync. setBlock
                // returns false when the state is already there, so placed counts only real
                // changes.
                if (level.setBlock(pos, markerState, Block.UPDATE_ALL)) {
                    level.sendBlockUpdated(pos, previous, markerState, Block.UPDATE_ALL);
                    placed++;
                }
            }

            int total = placed;
            // A fill that changed nothing pushes no undo entry, so the stack does not fill with
            // no-op entries.
            if (placed > 0) {
                pushUndo(source, player, undoEntry);
            }
            source.sendSuccess(() -> Component.literal("Filled RC selection with " + markerName + " marker blocks: " + total + " block(s)."), true);
            // Returns 1 even when every block already held the marker.
            return Math.max(1, placed);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to fill RC marker blocks: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to fill RC marker blocks for {}", source.getTextName(), e);
            return 0;
        }
    }

    /**
     * Smart floor marking. floorExpansion is passed through unchanged to paintNaturalFloor.
     */
    private static int markSmartFloor(CommandSourceStack source, int floorExpansion) {
        return markSmartSelection(source, "smart_floor", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion));
    }

    private static int markSmartSpace(CommandSourceStack source, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart_space", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides));
    }

    /**
     * Runs the floor pass and then the space pass on the same area and palette, and combines their
     * results with plus.
     */
    private static int markSmart(CommandSourceStack source, int floorExpansion, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion)
                        .plus(LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides)));
    }

    /**
     * Uses the plain fill path, so it has the same volume limit and undo behaviour as
     * markSelection.
     */
    static int markNegativeSpace(CommandSourceStack source) {
        return markSelection(source, "negative_space", genericSpaceState(0));
    }
    /**
     * 1 << 18 = 262,144 blocks, for example a 64x64x64 selection. It is checked here and also
     * passed to the exporter.
     */
    private static final int MAX_EXPORT_VOLUME = 1 << 18;
    /**
     * Same value as the export limit but kept separate, so the two limits can be changed
     * independently.
     */
    private static final int MAX_SMART_MARKER_VOLUME = 1 << 18;

    static int markNaturalAir(CommandSourceStack source)
    {
        // Uses the same visible generic-space state that smartMarkerPalette passes as its second
        // entry.
        return markSelection(source, "natural_air", genericSpaceState(1));
    }

    static int markNaturalFloor(CommandSourceStack source)
    {
        // Uses the same generic-solid state that smartMarkerPalette passes as its third entry.
        return markSelection(source, "natural_floor", genericSolidState(0));
    }

    static int markSmartDefault(CommandSourceStack source)
    {
        return markSmart(source, 1, 3, 3);
    }

    /**
     * Shared body of the smart-mark commands. The steps are: resolve the caller's complete
     * selection, enforce MAX_SMART_MARKER_VOLUME, snapshot for undo, run the operation through
     * live level access, then report the three marker counts. Any exception is reported to the
     * caller and logged, and returns 0.
     */
    private static int markSmartSelection(CommandSourceStack source, String markerName, SmartMarkerOperation operation)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty())
            {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(MAX_SMART_MARKER_VOLUME))
            {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume()
                    + " exceeds the smart marker limit of " + MAX_SMART_MARKER_VOLUME + " blocks."));
                return 0;
            }

            ServerLevel level = source.getLevel();
            // The snapshot must be taken before the operation runs so it holds the blocks as they
            // were. It is built every time but pushed only when something changed.
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(
                level,
                selection.get(),
                "smart mark " + markerName + " selection"
            );
            LegacySmartMarkerPainter.Counts counts = operation.apply(levelAccess(level), selection.get(), smartMarkerPalette());
            // An unchanged selection adds no undo entry, so undo does not restore a run that did
            // nothing.
            if (counts.total() > 0)
            {
                pushUndo(source, player, undoEntry);
            }
            source.sendSuccess(() -> Component.literal("Smart-marked RC selection with " + markerName + ": "
                + counts.naturalFloor() + " natural_floor, "
                + counts.negativeSpace() + " negative_space, "
                + counts.naturalAir() + " natural_air marker block(s)."), true);
            // Success returns at least 1 even when no marker was placed, so a run that changed
            // nothing still counts as successful. 0 is returned only for the failure paths.
            return Math.max(1, counts.total());
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to smart-mark RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to smart-mark RC selection for {}", source.getTextName(), e);
            return 0;
        }
    }

    private static LegacySmartMarkerPainter.AreaAccess levelAccess(ServerLevel level)
    {
        return new LegacySmartMarkerPainter.AreaAccess()
        {
            @Override
            public BlockState getBlockState(BlockPos pos)
            {
                return level.getBlockState(pos);
            }

            @Override
            public boolean setBlock(BlockPos pos, BlockState state)
            {
                // Returns false without writing when the block already has the requested state, so
                // the painter's counts include only positions that actually changed. This is what
                // lets markSmartSelection skip the undo entry when nothing changed.
                BlockState previous = level.getBlockState(pos);
                if (previous.equals(state))
                {
                    return false;
                }
                // UPDATE_ALL is Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS. A write the level
                // refuses also returns false and is not counted.
                if (!level.setBlock(pos, state, Block.UPDATE_ALL))
                {
                    return false;
                }
                // Sent after a successful write so clients receive the change even when flags
                // alone would not redraw it.
                level.sendBlockUpdated(pos, previous, state, Block.UPDATE_ALL);
                return true;
            }
        };
    }

    /**
     * The argument order must match the MarkerPalette constructor: space type 0, space type 1,
     * then solid type 0.
     */
    private static LegacySmartMarkerPainter.MarkerPalette smartMarkerPalette()
    {
        return new LegacySmartMarkerPainter.MarkerPalette(
            genericSpaceState(0),
            genericSpaceState(1),
            genericSolidState(0)
        );
    }

    /**
     * Every generic-space marker built here has VISIBLE set to true, whatever its type.
     */
    private static BlockState genericSpaceState(int type)
    {
        return RCBlocks.GENERIC_SPACE.get().defaultBlockState()
            .setValue(LegacyGenericSpaceBlock.TYPE, type)
            .setValue(LegacyGenericSpaceBlock.VISIBLE, true);
    }

    private static BlockState genericSolidState(int type)
    {
        return RCBlocks.GENERIC_SOLID.get().defaultBlockState()
            .setValue(LegacyGenericSolidBlock.TYPE, type);
    }

    static int exportLegacy(CommandSourceStack source, String id)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            // Requires a complete selection, meaning both corners are set. Otherwise the command
            // fails with a hint.
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty())
            {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(MAX_EXPORT_VOLUME))
            {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume()
                    + " exceeds the export limit of " + MAX_EXPORT_VOLUME + " blocks."));
                return 0;
            }
            LegacyStructureExporter.Result result = legacyStructureExporter().export(
                source.getLevel(),
                selection.get(),
                id,
                structureRoot(),
                MAX_EXPORT_VOLUME
            );
            // Cached catalogs are dropped after a successful export, so the new id is visible to
            // /rc list and /rc place. The message at line 190 relies on this.
            invalidateLegacyCatalogs();

            source.sendSuccess(() -> Component.literal("Exported RC structure '" + result.structure().id()
                + "' to " + result.path().toAbsolutePath().normalize()
                + " (" + selection.get().describe()
                + ", " + result.blockEntities() + " block entities"
                + ", " + result.entities() + " entities)."), true);
            // Uses exportId, the name the catalogs list, rather than the structure's own id shown
            // above.
            source.sendSuccess(() -> Component.literal("It is now available to /rc list and /rc place as '"
                + result.exportId() + "'."), false);
            RecurrentComplex.LOGGER.info("Exported RC structure '{}' for {} to {}",
                result.structure().id(), source.getTextName(), result.path().toAbsolutePath().normalize());
            return 1;
        }
        catch (IllegalArgumentException e)
        {
            source.sendFailure(Component.literal("Failed to export RC structure: " + e.getMessage()));
            return 0;
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to export RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to export RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Dry run that loads and analyzes a structure without placing anything. Warnings from both
     * steps collect in one report, which is sent last. Only IO and load exceptions are caught
     * here; any other exception propagates to the command dispatcher.
     */
    static int checkLegacy(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);

            source.sendSuccess(() -> Component.literal("Legacy RC structure '" + structure.id() + "': "
                + analysis.width() + "x" + analysis.height() + "x" + analysis.length()
                + " (" + analysis.volume() + " positions"
                + ", " + analysis.solidBlocks() + " solid"
                + ", " + analysis.airBlocks() + " air"
                + ", " + analysis.fallbackBlocks() + " fallback blocks"
                + ", " + analysis.uniqueLegacyStates() + " unique legacy states)."), false);
            source.sendSuccess(() -> Component.literal("Legacy data: " + analysis.blockEntities() + " block entities and "
                + analysis.entities() + " entities. This is a dry run; nothing was placed."), false);
            source.sendSuccess(() -> Component.literal("Modern NBT: "
                + LegacyModernStructureNbt.summary(structure) + "."), false);
            // Optional lines like this one appear only when their counters are nonzero, to keep
            // chat output short.
            if (analysis.placeholderOperations() > 0 || analysis.internalMarkersSkipped() > 0)
            {
                source.sendSuccess(() -> Component.literal("Placement semantics: "
                    + analysis.placeholderOperations() + " RC placeholder/void operations (" + analysis.placeholdersPreserved()
                    + " preserve, " + analysis.airClearingPlaceholders() + " clear-to-air, " + analysis.naturalFillPlaceholders()
                    + " natural-fill, " + analysis.rawInternalAirBlocks() + " raw-air) and "
                    + analysis.internalMarkersSkipped() + " skipped internal action markers."), false);
            }
            if (!analysis.generationTypes().isEmpty())
            {
                source.sendSuccess(() -> Component.literal("Generation metadata: "
                    + String.join(", ", analysis.generationTypes()) + "."), false);
                if (analysis.generationTypes().contains("mazecomponent"))
                {
                    source.sendSuccess(() -> Component.literal("This is a legacy maze component; direct /rc place shows the raw child piece. Full maze shape comes from a parent mazeGen structure."), false);
                }
            }
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0)
            {
                source.sendSuccess(() -> Component.literal("Legacy scripts: "
                    + analysis.legacyScriptSummary()
                    + (analysis.requiresLegacyGenerator() ? ". Bounded legacy generator expansion is active for mazeGen and strucGen." : ".")), false);
            }
            if (analysis.ruinsTransformer())
            {
                source.sendSuccess(() -> Component.literal("Ruins transformer: "
                    + analysis.ruinsSummary()
                    + ". Decay and erosion subset is active"
                    + (analysis.ruinsGravity() ? "; gravity collapse is active." : ".")), false);
            }
            if (analysis.ensureBlocksRules() > 0 || analysis.replaceRules() > 0 || analysis.propertyReplaceRules() > 0)
            {
                source.sendSuccess(() -> Component.literal("Legacy transformers: "
                    + analysis.ensureBlocksRules() + " ensureBlocks rule(s) ("
                    + analysis.unsupportedEnsureBlocksRules() + " unsupported), "
                    + analysis.replaceRules() + " replace rule(s) ("
                    + analysis.unsupportedReplaceRules() + " unsupported), "
                    + analysis.propertyReplaceRules() + " propertyReplace rule(s) ("
                    + analysis.unsupportedPropertyReplaceRules() + " unsupported). Supported replace/propertyReplace rules are active in compatibility placement; ensureBlocks gates worldgen."), false);
            }
            // The report is sent even when it has no entries; sendReport decides what to show.
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Checked legacy RC structure '{}' for {} with {} report entries",
                structure.id(), source.getTextName(), report.entries().size());
            return 1;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            source.sendFailure(Component.literal("Failed to inspect legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    private static int placeLegacy(CommandSourceStack source, String id, LegacyPlacementSettings settings)
    {
        try
        {
            ServerPlayer player = source.getPlayerOrException();
            // Origin is two blocks ahead in the player's horizontal facing. For example, a player
            // at 10 64 10 facing north places at 10 64 8.
            BlockPos origin = player.blockPosition().relative(player.getDirection(), 2);
            return placeLegacyAt(source, id, origin, settings);
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to place legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to place legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Loads the structure and places it through an undo capture target, so each block written is
     * recorded for undo. After placement returns, the undo entry is pushed and the footprint is
     * recorded as "manual". An unknown id returns 0 before anything is written.
     */
    private static int placeLegacyAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            // A player is required because the undo history is kept per player.
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.getLevel());
            // Placement must write through the capture target rather than the level directly, or
            // the undo entry built on the next line would be missing those changes.
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(loaded.get(), target, origin, settings, report);
            // The undo label includes the id and origin, so each placement entry can be told
            // apart.
            pushUndo(source, player, target.entry("place '" + loaded.get().id() + "' at " + origin.toShortString()));
            recordRcFootprint(source, loaded.get(), origin, settings, "manual", result);
            source.sendSuccess(() -> Component.literal("Placed legacy RC structure '" + loaded.get().id()
                + "' at " + origin.getX() + " " + origin.getY() + " " + origin.getZ()
                + " (" + result.blocksPlaced() + " blocks"
                + ", " + result.airBlocksPlaced() + " air"
                + ", " + result.missingBlocksReplaced() + " fallback blocks"
                + ", mode=" + settings.describe() + ")."), true);
            if (result.placeholdersPreserved() > 0 || result.airCleared() > 0 || result.naturalBlocksFilled() > 0 || result.internalMarkersSkipped() > 0)
            {
                source.sendSuccess(() -> Component.literal("Placement semantics: preserved "
                    + result.placeholdersPreserved() + " placeholder/void spaces, cleared "
                    + result.airCleared() + " placeholder spaces, filled "
                    + result.naturalBlocksFilled() + " natural blocks, skipped "
                    + result.internalMarkersSkipped() + " internal action markers."), false);
            }
            if (result.ruinedBlocksSkipped() > 0
                || result.ruinsFallingBlocks() > 0
                || result.ruinsErodedBlocks() > 0
                || result.ruinsDecorationsPlaced() > 0
                || result.ruinsAttachmentsRemoved() > 0)
            {
                source.sendSuccess(() -> Component.literal("Ruins transformer: skipped "
                    + result.ruinedBlocksSkipped() + " decayed blocks, marked "
                    + result.ruinsFallingBlocks() + " falling blocks, landed "
                    + result.ruinsFallenBlocks() + ", failed to land "
                    + result.ruinsFallSkipped() + ", eroded "
                    + result.ruinsErodedBlocks() + " blocks, placed "
                    + result.ruinsDecorationsPlaced() + " vine/cobweb decorations, removed "
                    + result.ruinsAttachmentsRemoved() + " unsupported attachments."), false);
            }
            if (result.blockEntitiesApplied() > 0
                || result.blockEntitiesSkipped() > 0
                || result.entitiesPlaced() > 0
                || result.entitiesSkipped() > 0
                || result.corruptedEntitiesSkipped() > 0)
            {
                source.sendSuccess(() -> Component.literal("Applied " + result.blockEntitiesApplied()
                    + " legacy block entities; skipped " + result.blockEntitiesSkipped()
                    + " block entities; placed " + result.entitiesPlaced()
                    + " entities, skipped " + result.entitiesSkipped()
                    + " missing entities and " + result.corruptedEntitiesSkipped()
                    + " corrupted entities."), false);
            }
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Placed legacy RC structure '{}' for {} with {} report entries",
                loaded.get().id(), source.getTextName(), report.entries().size());
            // Counts solid and air placements. The result is at least 1 so a placement of zero
            // blocks still reports success.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            source.sendFailure(Component.literal("Failed to load legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load legacy RC structure '{}'", id, e);
            return 0;
        }
        catch (Exception e)
        {
            source.sendFailure(Component.literal("Failed to place legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to place legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Scans a cube of side 2 * radius + 1 around the source. For example, radius 8 checks 17^3 =
     * 4,913 positions. All matches are counted, but only the first 10 are described in chat.
     */
    private static int nearbyScriptBlocks(CommandSourceStack source, int radius)
    {
        ServerLevel level = source.getLevel();
        BlockPos center = BlockPos.containing(source.getPosition());
        int found = 0;
        List<String> examples = new ArrayList<>();
        // betweenClosed yields one reused mutable position. Only strings derived from it are kept,
        // never the position itself.
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-radius, -radius, -radius),
            center.offset(radius, radius, radius)
        ))
        {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof LegacyScriptBlockEntity script)
            {
                found++;
                if (examples.size() < 10)
                {
                    examples.add(pos.toShortString()
                        + " id=" + script.legacyBlockEntityId()
                        + ", scripts=" + script.supportedScriptCount()
                        + ", spawn=" + script.spawnTriggerable()
                        + ", redstone=" + script.redstoneTriggerable()
                        + ", triggered=" + script.redstoneTriggered());
                }
            }
        }

        // Effectively final copy, because the lambda below cannot capture the loop counter.
        int total = found;
        source.sendSuccess(() -> Component.literal("Modern RC script blocks within " + radius
            + " blocks of " + center.toShortString() + ": " + total + "."), false);
        examples.forEach(line -> source.sendSuccess(() -> Component.literal("- " + line), false));
        if (found > examples.size())
        {
            source.sendSuccess(() -> Component.literal("Additional script blocks omitted from chat; showing first "
                + examples.size() + "."), false);
        }
        // Returns at least 1, so finding no script blocks is still a successful command.
        return Math.max(1, found);
    }

    /**
     * Read-only, so any command source works, including a non-player.
     */
    public static int scriptShow(CommandSourceStack source, BlockPos pos)
    {
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.show(source.getLevel(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Mutating script commands need a player, whose UUID is passed to the authoring call. A
     * non-player source fails with CommandSyntaxException before anything is read. Each command
     * returns 1 on success and 0 otherwise, after sending the result to chat.
     */
    public static int scriptCommandSet(CommandSourceStack source, BlockPos pos, String command) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setCommand(source.getLevel(), player.getUUID(), pos, command);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandAdd(CommandSourceStack source, BlockPos pos, double weight, String command) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.addCommand(source.getLevel(), player.getUUID(), pos, weight, command);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandList(CommandSourceStack source, BlockPos pos)
    {
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.listCommands(source.getLevel(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandUpdate(CommandSourceStack source, BlockPos pos, int index, double weight, String command) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.updateCommand(source.getLevel(), player.getUUID(), pos, index, weight, command);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandRemove(CommandSourceStack source, BlockPos pos, int index) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.removeCommand(source.getLevel(), player.getUUID(), pos, index);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandClear(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearCommand(source.getLevel(), player.getUUID(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureSet(CommandSourceStack source, BlockPos pos, String childId) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        // The existence check is passed in, so the child id is validated against the legacy
        // structure library before it is stored.
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setStructure(
            source.getLevel(), player.getUUID(), pos, childId, RecurrentComplexCommands::legacyStructureExists
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureListSet(CommandSourceStack source, BlockPos pos, String listId) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        // List ids are validated the same way, against the structure-list lookup.
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setStructureList(
            source.getLevel(), player.getUUID(), pos, listId, RecurrentComplexCommands::legacyStructureListExists
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureListClear(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearStructureList(source.getLevel(), player.getUUID(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureShift(CommandSourceStack source, BlockPos pos, int x, int y, int z) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.shiftStructure(source.getLevel(), player.getUUID(), pos, x, y, z);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureFront(CommandSourceStack source, BlockPos pos, String front) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.frontStructure(source.getLevel(), player.getUUID(), pos, front);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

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

    private static CompletableFuture<Suggestions> suggestSimpleDimensionRules(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(SIMPLE_DIMENSION_RULES, builder);
    }

    private static CompletableFuture<Suggestions> suggestVillageFronts(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(VILLAGE_FRONTS, builder);
    }

    private static CompletableFuture<Suggestions> suggestRuinsStrengths(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(RUINS_STRENGTHS, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerClearTargets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(TRANSFORMER_CLEAR_TARGETS, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerEditTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(TRANSFORMER_EDIT_TYPES, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerEditFields(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String type;
        // While the "type" argument has not been parsed yet, getString throws
        // IllegalArgumentException. The blank type then finds no entry and no fields are
        // suggested.
        try {
            type = normalizeOption(StringArgumentType.getString(context, "type"), "");
        } catch (IllegalArgumentException ex) {
            type = "";
        }
        return SharedSuggestionProvider.suggest(TRANSFORMER_EDIT_FIELDS.getOrDefault(type, List.of()), builder);
    }

    private static CompletableFuture<Suggestions> suggestDimensionPresets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(DIMENSION_PRESETS, builder);
    }

    /**
     * An empty canary list allows every structure. Otherwise a configured entry may name either
     * the id the user asked for or the id that was actually loaded, and both sides are compared in
     * normalized form.
     */
    private static boolean configuredWorldgenAllows(String requestedId, String loadedId) {
        List<String> configured = RCConfig.legacyWorldgenCanaryStructures();
        if (configured.isEmpty()) {
            return true;
        }
        String requested = normalizeStructureId(requestedId);
        String loaded = normalizeStructureId(loadedId);
        return configured.stream()
                .map(RecurrentComplexCommands::normalizeStructureId)
                .anyMatch(id -> id.equals(requested) || id.equals(loaded));
    }

    /**
     * Reduces a path or file name to a lowercase basename without the .rcst suffix, so
     * "Ruins\\Tower.RCST" becomes "tower". Lowercasing here uses the default locale, unlike the
     * option normalizers below.
     */
    private static String normalizeStructureId(String id) {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase();
        if (normalized.endsWith(".rcst")) {
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        }
        int slash = normalized.lastIndexOf('/');
        String basename = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        // A trailing slash leaves an empty basename, so "pack/" is returned whole rather than as
        // an empty id.
        return basename.isBlank() ? normalized : basename;
    }

    /**
     * Strips only the directory part, so "a/b.rcst" shows as "b.rcst". The extension stays, unlike
     * in normalizeStructureId.
     */
    private static String displayId(String id) {
        int slash = id.lastIndexOf('/');
        return slash >= 0 ? id.substring(slash + 1) : id;
    }

    /**
     * A null or blank category means "decoration". Any value outside GENERATION_CATEGORIES gives
     * empty, so callers can reject it.
     */
    private static Optional<String> normalizeSupportedGenerationCategory(String category) {
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            normalized = "decoration";
        }
        return GENERATION_CATEGORIES.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * A blank value means "any". Unknown biome presets give empty.
     */
    private static Optional<String> normalizeSupportedVillageBiome(String biomePreset) {
        String normalized = biomePreset == null || biomePreset.isBlank() ? "any" : biomePreset.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_BIOME_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * A blank value means "overworld". Unknown presets give empty.
     */
    private static Optional<String> normalizeSupportedDimensionPreset(String dimensionPreset) {
        String normalized = dimensionPreset == null || dimensionPreset.isBlank() ? "overworld" : dimensionPreset.trim().toLowerCase(Locale.ROOT);
        return DIMENSION_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Unlike the other presets, a front has no default, so a blank value gives empty.
     */
    private static Optional<String> normalizeSupportedVillageFront(String front) {
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_FRONTS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Only a non-blank option is trimmed and lowercased. The fallback is returned exactly as
     * passed.
     */
    private static String normalizeOption(String option, String fallback) {
        String normalized = option == null ? "" : option.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * Clears the structure library index together with the natural, sapling, decoration and
     * vanilla selector catalogs and the inventory generator libraries, so none of them keeps
     * entries from before a reload, and bumps the catalog revision that drops cached natural
     * structure predictions.
     */
    static void invalidateLegacyCatalogs() {
        RCDimensionPolicy.catalogChanged();
        LegacyStructureLibrary.invalidateAllIndexes();
        inventoryGeneratorLibrary().invalidate();
        LegacyNaturalStructureSelector.invalidateAllCatalogs();
        LegacySaplingGenerator.invalidateCatalog();
        LegacyDecorationStructureSelector.invalidateAllCatalogs();
        LegacyVanillaStructureSelector.invalidateAllCatalogs();
    }

    static LegacyStructureLibrary legacyStructureLibrary() {
        return LegacyStructureLibraryHolder.INSTANCE;
    }

    static LegacyBlockStateResolver legacyBlockStateResolver() {
        return LegacyBlockStateResolverHolder.INSTANCE;
    }

    static LegacyMissingBlockReplacements missingBlockReplacements() {
        return LegacyMissingBlockReplacementsHolder.INSTANCE;
    }

    private static LegacyMissingBlockApplier missingBlockApplier() {
        return LegacyMissingBlockApplierHolder.INSTANCE;
    }

    private static LegacyStructureCompatibilityAuditor legacyStructureAuditor() {
        return LegacyStructureCompatibilityAuditorHolder.INSTANCE;
    }

    private static LegacyStructurePlacer legacyStructurePlacer() {
        return LegacyStructurePlacerHolder.INSTANCE;
    }

    private static LegacySelectionManager selectionManager() {
        return LegacyAuthoringTools.selectionManager();
    }

    private static LegacyStructureExporter legacyStructureExporter() {
        return LegacyStructureExporterHolder.INSTANCE;
    }

    static LegacySchematicLibrary schematicLibrary() {
        return LegacySchematicLibraryHolder.INSTANCE;
    }

    static LegacyInventoryGeneratorLibrary inventoryGeneratorLibrary() {
        return LegacyInventoryGeneratorLibraryHolder.INSTANCE;
    }

    private static LegacySchematicWriter schematicWriter() {
        return LegacySchematicWriterHolder.INSTANCE;
    }

    private static LegacyStructureMetadataEditor metadataEditor() {
        return LegacyStructureMetadataEditorHolder.INSTANCE;
    }

    static LegacyStructureListAuthoring structureListAuthoring() {
        return LegacyStructureListAuthoringHolder.INSTANCE;
    }

    private static LegacyStructureCopyService structureCopyService() {
        return LegacyStructureCopyServiceHolder.INSTANCE;
    }

    static LegacyClipboardManager clipboardManager() {
        return LegacyClipboardManagerHolder.INSTANCE;
    }

    private static LegacyOperationPreviewManager operationPreviewManager() {
        return LegacyOperationPreviewManager.INSTANCE;
    }

    private static LegacyUndoManager undoManager() {
        return LegacyUndoManager.INSTANCE;
    }

    /**
     * A null or empty entry is dropped, so undo never restores a no-op. The count is read after
     * the push and includes the new entry. The player must be non-null for getUUID.
     */
    private static void pushUndo(CommandSourceStack source, ServerPlayer player, LegacyUndoManager.Entry entry) {
        if (entry == null || entry.isEmpty()) {
            return;
        }
        undoManager().push(player.getUUID(), entry);
        int count = undoManager().size(player.getUUID());
        source.sendSuccess(() -> Component.literal("Undo saved: /rc undo restores '" + entry.label() + "' (" + count + "/10)."), false);
    }

    static Path structureRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve("structures");
    }

    /**
     * If the loader's config path is unavailable, whether it throws or returns null, this falls
     * back to a path relative to the working directory.
     */
    private static Path schematicRoot() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null) {
                return configDir.resolve("reccomplex").resolve("schematics");
            }
        } catch (RuntimeException ignored) {
        }
        return Path.of("config", "reccomplex", "schematics");
    }

    /**
     * This is the game directory's "schematics" folder, separate from the config folder, with the
     * same relative fallback.
     */
    private static Path createSchematicRoot() {
        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            if (gameDir != null) {
                return gameDir.resolve("schematics");
            }
        } catch (RuntimeException ignored) {
        }
        return Path.of("schematics");
    }

    /**
     * The config root always comes first and the game-dir root second. The schematic library
     * receives both, in this order.
     */
    private static List<Path> schematicRoots() {
        return List.of(schematicRoot(), createSchematicRoot());
    }

    private static String schematicRootsText() {
        return schematicRoots().stream()
                .map(path -> path.toAbsolutePath().normalize().toString())
                .collect(Collectors.joining(" and "));
    }

    /**
     * These text helpers only feed chat messages and never throw. A failure yields a fixed
     * relative path string instead.
     */
    private static String safeStructureRootText() {
        try {
            return structureRoot().toString();
        } catch (RuntimeException ignored) {
            return "config/reccomplex/structures";
        }
    }

    private static String safeSchematicRootsText() {
        try {
            return schematicRootsText();
        } catch (RuntimeException ignored) {
            return "config/reccomplex/schematics and schematics";
        }
    }

    /**
     * Returns an absolute normalized path when the config dir resolves, and a relative literal
     * otherwise.
     */
    private static String safeCommonConfigText() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir == null) {
                return "config/reccomplex-common.toml";
            }
            return configDir.resolve("reccomplex-common.toml").toAbsolutePath().normalize().toString();
        } catch (RuntimeException ignored) {
            return "config/reccomplex-common.toml";
        }
    }

    /**
     * Each holder is a nested class whose INSTANCE is built on its first access. The JVM's class
     * initialization runs it once, even under concurrent access.
     */
    private static final class LegacyStructureLibraryHolder {
        private static final LegacyStructureLibrary INSTANCE = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    }

    private static final class LegacyBlockStateResolverHolder {
        private static final LegacyBlockStateResolver INSTANCE = new VanillaLegacyBlockStateResolver();
    }

    private static final class LegacyMissingBlockReplacementsHolder {
        private static final LegacyMissingBlockReplacements INSTANCE = LegacyMissingBlockReplacements.global();
    }

    private static final class LegacyMissingBlockApplierHolder {
        private static final LegacyMissingBlockApplier INSTANCE = new LegacyMissingBlockApplier();
    }

    private static final class LegacyStructureCompatibilityAuditorHolder {
        private static final LegacyStructureCompatibilityAuditor INSTANCE = new LegacyStructureCompatibilityAuditor();
    }

    /**
     * Building the placer first initializes the resolver and library holders. The placer therefore
     * shares the same library that invalidateLegacyCatalogs clears.
     */
    private static final class LegacyStructurePlacerHolder {
        private static final LegacyStructurePlacer INSTANCE = new LegacyScriptedStructurePlacer(
                legacyBlockStateResolver(),
                legacyStructureLibrary()
        );
    }

    private static final class LegacyStructureExporterHolder {
        private static final LegacyStructureExporter INSTANCE = new LegacyStructureExporter();
    }

    private static final class LegacySchematicLibraryHolder {
        private static final LegacySchematicLibrary INSTANCE = new LegacySchematicLibrary(schematicRoots());
    }

    private static final class LegacyInventoryGeneratorLibraryHolder {
        private static final LegacyInventoryGeneratorLibrary INSTANCE = new LegacyInventoryGeneratorLibrary();
    }

    private static final class LegacySchematicWriterHolder {
        private static final LegacySchematicWriter INSTANCE = new LegacySchematicWriter();
    }

    private static final class LegacyStructureMetadataEditorHolder {
        private static final LegacyStructureMetadataEditor INSTANCE = new LegacyStructureMetadataEditor();
    }

    /**
     * The list authoring tool and the copy service reuse the shared library, so structures they
     * write appear in the index other commands use.
     */
    private static final class LegacyStructureListAuthoringHolder {
        private static final LegacyStructureListAuthoring INSTANCE = new LegacyStructureListAuthoring(legacyStructureLibrary(), metadataEditor());
    }

    private static final class LegacyStructureCopyServiceHolder {
        private static final LegacyStructureCopyService INSTANCE = new LegacyStructureCopyService(
                legacyStructureLibrary(),
                new LegacyStructureWriter()
        );
    }

    private static final class LegacyClipboardManagerHolder {
        private static final LegacyClipboardManager INSTANCE = new LegacyClipboardManager();
    }
}
