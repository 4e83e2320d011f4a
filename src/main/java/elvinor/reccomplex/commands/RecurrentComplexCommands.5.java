package elvinor.reccomplex.commands;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RecurrentComplexCommands
{
    /**
     * These names feed only the tab suggestions for the balance category arguments. A name missing
     * from the list can still be typed.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    /**
     * These names only feed the suggestions for the decoration weight type. Any word is still
     * accepted.
     */
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");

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

}
