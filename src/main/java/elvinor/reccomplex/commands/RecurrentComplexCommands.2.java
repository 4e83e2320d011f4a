package elvinor.reccomplex.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocateJobs;
import elvinor.reccomplex.worldgen.RCStructureFootprintIndex;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Builds the Brigadier command trees for Recurrent Complex. Each builder returns an unregistered
 * node, which the caller attaches under its own root. Permission levels are set per node with
 * RCPermissions.requires, so a subtree without one inherits only whatever its parent demands.
 */
public final class RecurrentComplexCommands
{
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
     */
    enum GenerationPreset
    {SURFACE("surface"), UNDERGROUND("underground"), NETHER_SURFACE("nether_surface");

        private final String label;

        GenerationPreset(String label)
        {
            this.label = label;
        }
    }

}
