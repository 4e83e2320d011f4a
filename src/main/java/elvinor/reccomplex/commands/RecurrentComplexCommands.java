package elvinor.reccomplex.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Builds the single "rc" command tree for Brigadier. All members are static, so the map below
 * lives as long as the class is loaded and is shared by every command source.
 */
public final class RecurrentComplexCommands
{
    private static final int MAX_CHAT_REPORT_ENTRIES = 8;
    /**
     * These choice lists come from List.of, so they are immutable and hold no nulls. Changing one
     * at run time throws UnsupportedOperationException, and each iterates in the order written.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare",
            "ultrarare");
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well",
            "fossil");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga",
            "snowy");
    /**
     * Bare names, namespaced ids and the "#"-prefixed tag sit side by side as written. Nothing
     * here turns one form into another.
     */
    private static final List<String> SIMPLE_BIOME_RULES = List.of("plains", "forest", "desert", "snowy",
            "ocean", "river", "savanna", "taiga", "jungle", "swamp", "badlands", "#minecraft:is_forest",
            "minecraft:plains");
    /**
     * Each dimension appears twice, once by its short name and once by its namespaced id.
     */
    private static final List<String> SIMPLE_DIMENSION_RULES = List.of("overworld", "nether", "end", "all",
            "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    /**
     * The four horizontal directions, clockwise from north.
     */
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    /**
     * Holds the same four names as TRANSFORMER_EDIT_TYPES plus "all_supported". That extra name is
     * only a clear target and has no entry in TRANSFORMER_EDIT_FIELDS.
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
}
