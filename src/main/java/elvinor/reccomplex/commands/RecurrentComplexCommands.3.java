package elvinor.reccomplex.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Builds the Brigadier subtrees for the structure generation commands. Each method returns a new,
 * unregistered builder, so a subtree can be attached under more than one parent. Suggestion
 * providers only offer completions; they never reject input, so every handler must cope with ids
 * and names that do not exist.
 */
public final class RecurrentComplexCommands
{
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

}
