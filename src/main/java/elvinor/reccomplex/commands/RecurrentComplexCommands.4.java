package elvinor.reccomplex.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;

/**
 * Builds the Brigadier literal trees for this mod's subcommands. Every executing handler receives
 * the command source and the parsed argument values.
 */
public final class RecurrentComplexCommands {

    /**
     * The labels match the literals in the "preset" subtree, but those literals are spelled out
     * separately in transformCommand. Renaming a label does not rename the command, so both must
     * be changed together.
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

}
