/*
 * Handles browser network messages from a player on the server. Requests are answered with a
 * freshly built browser response. Actions are dispatched through one large switch to the
 * statically imported RecurrentComplexCommands helpers and the legacy authoring stores. Most
 * action cases check a permission level with require, set a readable status, parse the message's
 * extra text with the small parsers at the bottom, and yield the helper's integer result.
 * handleAction then treats a positive result as success, sends a BrowserStatusMessage, and may
 * send one refreshed browser response chosen by action kind. The parsers split fields on pipes
 * within a line and put a target, weight or header on its own line, throwing
 * IllegalArgumentException on bad input.
 */
package elvinor.reccomplex.commands;

import static elvinor.reccomplex.commands.RecurrentComplexCommands.*;

import elvinor.reccomplex.item.RCAuthoringToolGifts;
import elvinor.reccomplex.legacy.LegacyLootContainerAuthoring;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserStatusMessage;
import elvinor.reccomplex.network.RCNetwork;

import java.util.OptionalLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only entry points that the network layer calls for browser request and action messages;
 * nothing here keeps per-instance state, and per-player targets live in the legacy authoring
 * classes, keyed by player UUID.
 */
public final class LegacyBrowserNetworkHandler {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private LegacyBrowserNetworkHandler() {
    }

    /**
     * Answers a browser page request by letting LegacyBrowserData build the response for this
     * player and sending it straight back through RCNetwork; no permission check is made here.
     */
    public static void handleRequest(BrowserRequestMessage message, ServerPlayer player) {
        // A message with no player attached is ignored: there is nobody to answer, and nothing is
        // sent.
        if (player == null) {
            return;
        }
        RCNetwork.sendBrowserResponse(player, LegacyBrowserData.response(message, player));
    }

    /**
     * Runs one browser action for a player and always reports back with a status message, unless
     * the player is null. The switch yields the helper's result, where a value above zero means
     * success. Any exception thrown by parsing or by a helper is caught and reported as a failure
     * instead of propagating to the network thread. A refresh may follow, depending on the action.
     */
    public static void handleAction(BrowserActionMessage message, ServerPlayer player) {
        if (player == null) {
            return;
        }

        // One command source built from the player is shared by every helper call, so chat
        // feedback and failures from those helpers go to this player as if they had typed the
        // command.
        CommandSourceStack source = player.createCommandSourceStack();
        // The result starts at 0 so that an exception leaves the action counted as failed. The
        // status starts empty so that a later blank check can tell "no case set a message" apart
        // from a case-specific one.
        int result = 0;
        String status = "";
        boolean success = false;
        // Covers both payload parsing and the helper call. A malformed extra, such as a missing
        // pipe or a non-numeric weight, ends up in the single catch below rather than in per-case
        // handling.
        try {
            // Each case follows one shape: an optional require gate that yields 0 when it refuses,
            // then a status assignment, then a yield of the helper's count. The status is set
            // before the helper runs, so a helper that returns 0 still leaves that specific status
            // text in place, paired with success=false.
            result = switch (message.action()) {
                // Sends the refreshed response right here and yields 1. REFRESH appears in neither
                // refresh list further down, so the player gets exactly one response for it.
                case REFRESH -> {
                    sendRefresh(player, message);
                    status = "Refreshed browser.";
                    yield 1;
                }
                // Previews need level 2. The placement origin and the rotate, mirror and raw flags
                // come from the message through origin and placementSettings.
                case STRUCTURE_PREVIEW -> {
                    if (!require(player, 2, "preview structures")) {
                        yield 0;
                    }
                    status = "Preview requested for " + message.id() + ".";
                    yield previewPlaceAt(source, message.id(), origin(message, player), placementSettings(message));
                }
                // Check, audit and random lookups call no require here and only send their output
                // to chat through the shared source.
                case STRUCTURE_CHECK -> {
                    status = "Check sent to chat for " + message.id() + ".";
                    yield checkLegacy(source, message.id());
                }
                case STRUCTURE_AUDIT -> {
                    status = "Audit sent to chat for " + message.id() + ".";
                    yield auditLegacyOne(source, message.id());
                }
                case RANDOM_STRUCTURE -> {
                    status = "Random structure sent to chat.";
                    yield randomStructure(source, message.filter());
                }
                // Works like a structure preview but targets a schematic id; it uses the same
                // origin and placement settings helpers.
                case SCHEMATIC_PREVIEW -> {
                    if (!require(player, 2, "preview schematics")) {
                        yield 0;
                    }
                    status = "Preview requested for schematic " + message.id() + ".";
                    yield previewSchematicAt(source, message.id(), origin(message, player), placementSettings(message));
                }
                // Conversion needs level 4 and passes extra through unparsed as the conversion
                // argument. After success, a refresh on the structures tab is sent further down.
                case SCHEMATIC_CONVERT -> {
                    if (!require(player, 4, "convert schematics")) {
                        yield 0;
                    }
                    status = "Conversion requested for schematic " + message.id() + ".";
                    yield convertSchematic(source, message.id(), message.extra());
                }
                case MISSING_REPLACEMENT_SET -> {
                    if (!require(player, 4, "edit missing block replacements")) {
                        yield 0;
                    }
                    // The limit of 2 splits only at the first pipe, so "key|a|b" gives key "key"
                    // and replacement "a|b". Neither part is trimmed. A null extra throws
                    // NullPointerException here, which the catch reports as a failure.
                    String[] parts = message.extra().split("\\|", 2);
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Missing replacement action needs key|replacement");
                    }
                    status = "Setting missing block replacement " + parts[0] + ".";
                    yield missingSet(source, parts[0], parts[1]);
                }
                case MISSING_REPLACEMENT_APPLY -> {
                    if (!require(player, 4, "apply missing block fixes")) {
                        yield 0;
                    }
                    // The payload format is the same key|replacement as above, while message.id()
                    // names the structure the fix is applied to.
                    String[] parts = message.extra().split("\\|", 2);
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Missing apply action needs key|replacement");
                    }
                    status = "Applying missing block fix to " + message.id() + ".";
                    yield missingApply(source, message.id(), parts[0], parts[1]);
                }
                case MISSING_REPLACEMENT_CLEAR -> {
                    if (!require(player, 4, "edit missing block replacements")) {
                        yield 0;
                    }
                    // Clearing needs only the key, so the whole extra string is passed as it is,
                    // without a split.
                    status = "Clearing missing block replacement " + message.extra() + ".";
                    yield missingClear(source, message.extra());
                }
                // Confirm, cancel and undo act on the player's pending preview or last operation
                // through the source. They take no payload and count as authoring actions for the
                // refresh further down.
                case CONFIRM -> {
                    if (!require(player, 2, "confirm previews")) {
                        yield 0;
                    }
                    status = "Confirm requested.";
                    yield RecurrentComplexCommands.confirmPreview(source);
                }
                case CANCEL -> {
                    if (!require(player, 2, "cancel previews")) {
                        yield 0;
                    }
                    status = "Cancel requested.";
                    yield RecurrentComplexCommands.cancelPreview(source);
                }
                case UNDO -> {
                    if (!require(player, 2, "undo RC operations")) {
                        yield 0;
                    }
                    status = "Undo requested.";
                    yield RecurrentComplexCommands.undoLatest(source);
                }
                // message.id() carries the setting name and extra its raw value. Parsing is left
                // to worldgenBalanceSet. This action refreshes afterwards even when it fails, so
                // the browser shows the value actually stored.
                case BALANCE_UPDATE -> {
                    if (!require(player, 4, "edit RC worldgen balance")) {
                        yield 0;
                    }
                    status = "Updating balance setting " + message.id() + ".";
                    yield RecurrentComplexCommands.worldgenBalanceSet(source, message.id(), message.extra());
                }
                // Validation only reports to chat. It still appears in the selected-structure
                // refresh list, so a successful run redraws the structure detail view.
                case STRUCTURE_GEN_VALIDATE -> {
                    status = "Generation validation sent to chat for " + message.id() + ".";
                    yield generationValidate(source, message.id());
                }
                case STRUCTURE_GEN_CLEAR -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    status = "Clearing generation metadata for " + message.id() + ".";
                    yield generationClear(source, message.id());
                }
                // The three category-style presets share one helper and differ only in the
                // GenerationPreset constant. A blank or null extra falls back to the "decoration"
                // category through defaulted.
                case STRUCTURE_GEN_PRESET_SURFACE -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    status = "Applying surface generation preset to " + message.id() + ".";
                    yield generationPreset(source, message.id(), defaulted(message.extra(), "decoration"), GenerationPreset.SURFACE);
                }
                case STRUCTURE_GEN_PRESET_UNDERGROUND -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    status = "Applying underground generation preset to " + message.id() + ".";
                    yield generationPreset(source, message.id(), defaulted(message.extra(), "decoration"), GenerationPreset.UNDERGROUND);
                }
                case STRUCTURE_GEN_PRESET_NETHER_SURFACE -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    status = "Applying Nether surface generation preset to " + message.id() + ".";
                    yield generationPreset(source, message.id(), defaulted(message.extra(), "decoration"), GenerationPreset.NETHER_SURFACE);
                }
                case STRUCTURE_GEN_PRESET_SAPLING -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    // A limit of -1 keeps empty trailing fields. "birch|" gives ["birch", ""], so
                    // the pattern falls back to "single". An empty extra gives [""], so the
                    // sapling is "oak". A null extra throws, because split is called directly.
                    String[] parts = message.extra().split("\\|", -1);
                    String sapling = parts.length > 0 ? defaulted(parts[0], "oak") : "oak";
                    String pattern = parts.length > 1 ? defaulted(parts[1], "single") : "single";
                    status = "Applying sapling generation preset to " + message.id() + ".";
                    yield RecurrentComplexCommands.generationSaplingPreset(source, message.id(), sapling, pattern);
                }
                case STRUCTURE_GEN_PRESET_DECORATION -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    status = "Applying decoration generation preset to " + message.id() + ".";
                    // The decoration preset passes its own default kind, "tree", when extra is
                    // blank.
                    yield RecurrentComplexCommands.generationDecorationPreset(source, message.id(), defaulted(message.extra(), "tree"));
                }
                case STRUCTURE_GEN_SHIFT -> {
                    if (!require(player, 4, "edit generation metadata")) {
                        yield 0;
                    }
                    // The shift must be exactly three pipe-separated integers such as "0|-2|0".
                    // Unlike the selection deltas, the values are not clamped.
                    int[] shift = parseShift(message.extra());
                    status = "Updating generation spawn shift for " + message.id() + ".";
                    yield generationShift(source, message.id(), shift[0], shift[1], shift[2]);
                }
                case STRUCTURE_NATURAL_CATEGORY -> {
                    if (!require(player, 4, "edit natural generation metadata")) {
                        yield 0;
                    }
                    status = "Updating natural generation category for " + message.id() + ".";
                    yield generationNaturalCategory(source, message.id(), defaulted(message.extra(), "decoration"));
                }
                case STRUCTURE_NATURAL_WEIGHT -> {
                    if (!require(player, 4, "edit natural generation metadata")) {
                        yield 0;
                    }
                    status = "Updating natural generation weight for " + message.id() + ".";
                    // Weights must parse as finite, non-negative doubles. "-1" or "NaN" throws
                    // before the helper runs, and the catch below reports that message.
                    yield RecurrentComplexCommands.generationNaturalWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Natural weight"));
                }
                case STRUCTURE_NATURAL_BASELINE -> {
                    if (!require(player, 4, "edit natural generation metadata")) {
                        yield 0;
                    }
                    status = "Updating natural generation baseline for " + message.id() + ".";
                    // The baseline accepts any integer, negative ones included; only non-integers
                    // are refused.
                    yield RecurrentComplexCommands.generationNaturalBaseline(source, message.id(), parseRequiredInt(message.extra(), "Natural baseline"));
                }
                case STRUCTURE_NATURAL_DIMENSION -> {
                    if (!require(player, 4, "edit natural generation metadata")) {
                        yield 0;
                    }
                    status = "Updating natural generation dimension preset for " + message.id() + ".";
                    // A blank extra selects the "overworld" dimension preset; any other text is
                    // trimmed and passed on.
                    yield RecurrentComplexCommands.generationNaturalDimension(source, message.id(), defaulted(message.extra(), "overworld"));
                }
                case STRUCTURE_SAPLING_WEIGHT -> {
                    if (!require(player, 4, "edit sapling generation metadata")) {
                        yield 0;
                    }
                    status = "Updating sapling generation weight for " + message.id() + ".";
                    yield generationSaplingWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Sapling weight"));
                }
                case STRUCTURE_DECORATION_WEIGHT -> {
                    if (!require(player, 4, "edit decoration generation metadata")) {
                        yield 0;
                    }
                    status = "Updating decoration generation weight for " + message.id() + ".";
                    yield generationDecorationWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Decoration weight"));
                }
                // A read-only report sent to chat; no permission is required here.
                case STRUCTURE_EXPR_SHOW -> {
                    status = "Generation expression details sent to chat for " + message.id() + ".";
                    yield generationExpressionShow(source, message.id());
                }
                // The expression text is passed through raw, neither trimmed nor checked for
                // blank, so an empty extra reaches the helper as an empty expression.
                case STRUCTURE_DEPENDENCY_EXPRESSION -> {
                    if (!require(player, 4, "edit generation dependency expression")) {
                        yield 0;
                    }
                    status = "Updating dependency expression for " + message.id() + ".";
                    yield generationDependencyExpression(source, message.id(), message.extra());
                }
                case STRUCTURE_NATURAL_BIOME_CLEAR -> {
                    if (!require(player, 4, "edit natural biome expressions")) {
                        yield 0;
                    }
                    status = "Clearing natural biome rules for " + message.id() + ".";
                    yield generationNaturalBiomeClear(source, message.id());
                }
                case STRUCTURE_NATURAL_BIOME_ALLOW -> {
                    if (!require(player, 4, "edit natural biome expressions")) {
                        yield 0;
                    }
                    status = "Adding natural biome allow rule for " + message.id() + ".";
                    // Allow and deny rules need a non-blank rule, which requiredText trims before
                    // passing on.
                    yield generationNaturalBiomeAllowRule(source, message.id(), requiredText(message.extra(), "Natural biome rule"));
                }
                case STRUCTURE_NATURAL_BIOME_DENY -> {
                    if (!require(player, 4, "edit natural biome expressions")) {
                        yield 0;
                    }
                    status = "Adding natural biome block rule for " + message.id() + ".";
                    yield generationNaturalBiomeBlockRule(source, message.id(), requiredText(message.extra(), "Natural biome rule"));
                }
                case STRUCTURE_NATURAL_BIOME_WEIGHT -> {
                    if (!require(player, 4, "edit natural biome expressions")) {
                        yield 0;
                    }
                    // The extra must be "weight", a newline, then the expression. For example
                    // "2.5\nbiome(plains)" gives weight 2.5 and expression "biome(plains)".
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Natural biome");
                    status = "Adding natural biome weighted rule for " + message.id() + ".";
                    yield generationNaturalBiomeWeight(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_NATURAL_DIMENSION_CLEAR -> {
                    if (!require(player, 4, "edit natural dimension expressions")) {
                        yield 0;
                    }
                    status = "Clearing natural dimension rules for " + message.id() + ".";
                    // Clearing rules takes no payload; only the structure id is used.
                    yield generationNaturalDimensionClear(source, message.id());
                }
                case STRUCTURE_NATURAL_DIMENSION_ALLOW -> {
                    if (!require(player, 4, "edit natural dimension expressions")) {
                        yield 0;
                    }
                    status = "Adding natural dimension allow rule for " + message.id() + ".";
                    yield generationNaturalDimensionAllowRule(source, message.id(), requiredText(message.extra(), "Natural dimension rule"));
                }
                case STRUCTURE_NATURAL_DIMENSION_BLOCK -> {
                    if (!require(player, 4, "edit natural dimension expressions")) {
                        yield 0;
                    }
                    status = "Adding natural dimension block rule for " + message.id() + ".";
                    yield generationNaturalDimensionBlockRule(source, message.id(), requiredText(message.extra(), "Natural dimension rule"));
                }
                case STRUCTURE_NATURAL_DIMENSION_ADD -> {
                    if (!require(player, 4, "edit natural dimension expressions")) {
                        yield 0;
                    }
                    // The dimension "add" rule uses the same weight-newline-expression payload as
                    // the weighted biome rules.
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Natural dimension");
                    status = "Adding natural dimension rule for " + message.id() + ".";
                    yield generationNaturalDimensionAdd(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_DECORATION_BIOME_CLEAR -> {
                    if (!require(player, 4, "edit decoration biome expressions")) {
                        yield 0;
                    }
                    status = "Clearing decoration biome rules for " + message.id() + ".";
                    yield generationDecorationBiomeClear(source, message.id());
                }
                case STRUCTURE_DECORATION_BIOME_ALLOW -> {
                    if (!require(player, 4, "edit decoration biome expressions")) {
                        yield 0;
                    }
                    status = "Adding decoration biome allow rule for " + message.id() + ".";
                    yield generationDecorationBiomeAllowRule(source, message.id(), requiredText(message.extra(), "Decoration biome rule"));
                }
                case STRUCTURE_DECORATION_BIOME_DENY -> {
                    if (!require(player, 4, "edit decoration biome expressions")) {
                        yield 0;
                    }
                    status = "Adding decoration biome block rule for " + message.id() + ".";
                    yield generationDecorationBiomeBlockRule(source, message.id(), requiredText(message.extra(), "Decoration biome rule"));
                }
                case STRUCTURE_DECORATION_BIOME_WEIGHT -> {
                    if (!require(player, 4, "edit decoration biome expressions")) {
                        yield 0;
                    }
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Decoration biome");
                    status = "Adding decoration biome weighted rule for " + message.id() + ".";
                    yield generationDecorationBiomeWeight(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_DECORATION_DIMENSION -> {
                    if (!require(player, 4, "edit decoration dimension expressions")) {
                        yield 0;
                    }
                    status = "Updating decoration dimension preset for " + message.id() + ".";
                    // The decoration dimension preset has its own default of "overworld", just
                    // like the natural one.
                    yield generationDecorationDimensionPreset(source, message.id(), defaulted(message.extra(), "overworld"));
                }
                case STRUCTURE_DECORATION_DIMENSION_CLEAR -> {
                    if (!require(player, 4, "edit decoration dimension expressions")) {
                        yield 0;
                    }
                    status = "Clearing decoration dimension rules for " + message.id() + ".";
                    yield generationDecorationDimensionClear(source, message.id());
                }
                case STRUCTURE_DECORATION_DIMENSION_ALLOW -> {
                    if (!require(player, 4, "edit decoration dimension expressions")) {
                        yield 0;
                    }
                    status = "Adding decoration dimension allow rule for " + message.id() + ".";
                    yield generationDecorationDimensionAllowRule(source, message.id(), requiredText(message.extra(), "Decoration dimension rule"));
                }
                case STRUCTURE_DECORATION_DIMENSION_BLOCK -> {
                    if (!require(player, 4, "edit decoration dimension expressions")) {
                        yield 0;
                    }
                    status = "Adding decoration dimension block rule for " + message.id() + ".";
                    yield generationDecorationDimensionBlockRule(source, message.id(), requiredText(message.extra(), "Decoration dimension rule"));
                }
                case STRUCTURE_DECORATION_DIMENSION_ADD -> {
                    if (!require(player, 4, "edit decoration dimension expressions")) {
                        yield 0;
                    }
                    WeightedExpression weighted = parseWeightedExpression(message.extra(), "Decoration dimension");
                    status = "Adding decoration dimension rule for " + message.id() + ".";
                    yield generationDecorationDimensionAdd(source, message.id(), weighted.expression(), weighted.weight());
                }
                case STRUCTURE_VILLAGE_BIOME_EXPRESSION -> {
                    if (!require(player, 4, "edit village biome expression")) {
                        yield 0;
                    }
                    status = "Updating custom village biome expression for " + message.id() + ".";
                    // The village biome expression and rule are passed raw as well, like the
                    // dependency expression, with no blank check.
                    yield generationVillageBiomeExpression(source, message.id(), message.extra());
                }
                case STRUCTURE_VILLAGE_BIOME_RULE -> {
                    if (!require(player, 4, "edit village biome rule")) {
                        yield 0;
                    }
                    status = "Updating village biome rule for " + message.id() + ".";
                    yield generationVillageBiomeRule(source, message.id(), message.extra());
                }
                case STRUCTURE_GEN_PRESET_VILLAGE -> {
                    if (!require(player, 4, "edit village generation metadata")) {
                        yield 0;
                    }
                    status = "Applying village generation preset to " + message.id() + ".";
                    yield generationVillagePreset(source, message.id(), defaulted(message.extra(), "any"));
                }
                case STRUCTURE_VILLAGE_FRONT -> {
                    if (!require(player, 4, "edit village generation metadata")) {
                        yield 0;
                    }
                    status = "Updating village front for " + message.id() + ".";
                    // The front direction defaults to "north" when extra is blank; the value is
                    // not checked against a direction list here.
                    yield generationVillageFront(source, message.id(), defaulted(message.extra(), "north"));
                }
                case STRUCTURE_VILLAGE_SHIFT -> {
                    if (!require(player, 4, "edit village generation metadata")) {
                        yield 0;
                    }
                    int[] shift = parseShift(message.extra());
                    status = "Updating village spawn shift for " + message.id() + ".";
                    yield generationVillageShift(source, message.id(), shift[0], shift[1], shift[2]);
                }
                case STRUCTURE_VILLAGE_WEIGHT -> {
                    if (!require(player, 4, "edit village generation metadata")) {
                        yield 0;
                    }
                    status = "Updating village generation weight for " + message.id() + ".";
                    yield generationVillageWeight(source, message.id(), parseRequiredNonNegativeDouble(message.extra(), "Village weight"));
                }
                case STRUCTURE_VILLAGE_CAP -> {
                    if (!require(player, 4, "edit village generation metadata")) {
                        yield 0;
                    }
                    status = "Updating village per-village cap for " + message.id() + ".";
                    // The cap must be a non-negative integer. Zero is accepted, while a negative
                    // value throws.
                    yield generationVillageCap(source, message.id(), parseRequiredNonNegativeInt(message.extra(), "Village cap"));
                }
                case STRUCTURE_VILLAGE_BIOME -> {
                    if (!require(player, 4, "edit village generation metadata")) {
                        yield 0;
                    }
                    status = "Updating village biome preset for " + message.id() + ".";
                    // A blank extra selects the "any" biome preset.
                    yield generationVillageBiome(source, message.id(), defaulted(message.extra(), "any"));
                }
                // A read-only transformer report sent to chat; no require gate is used.
                case STRUCTURE_TRANSFORM_SHOW -> {
                    status = "Transformer details sent to chat for " + message.id() + ".";
                    yield transformerShow(source, message.id());
                }
                case STRUCTURE_TRANSFORM_PRESET_BLEND -> {
                    if (!require(player, 4, "edit transformer metadata")) {
                        yield 0;
                    }
                    status = "Applying blend transformer preset to " + message.id() + ".";
                    // Presets other than RUINS take no strength argument, so an empty string is
                    // passed as the fourth parameter.
                    yield transformerPreset(source, message.id(), TransformerPreset.BLEND, "");
                }
                case STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR -> {
                    if (!require(player, 4, "edit transformer metadata")) {
                        yield 0;
                    }
                    status = "Applying natural-air transformer preset to " + message.id() + ".";
                    yield transformerPreset(source, message.id(), TransformerPreset.NATURAL_AIR, "");
                }
                case STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR -> {
                    if (!require(player, 4, "edit transformer metadata")) {
                        yield 0;
                    }
                    status = "Applying preserve-air transformer preset to " + message.id() + ".";
                    yield transformerPreset(source, message.id(), TransformerPreset.PRESERVE_AIR, "");
                }
                case STRUCTURE_TRANSFORM_PRESET_RUINS -> {
                    if (!require(player, 4, "edit transformer metadata")) {
                        yield 0;
                    }
                    status = "Applying ruins transformer preset to " + message.id() + ".";
                    // Only the ruins preset reads extra, as a strength level defaulting to
                    // "medium".
                    yield transformerPreset(source, message.id(), TransformerPreset.RUINS, defaulted(message.extra(), "medium"));
                }
                case STRUCTURE_TRANSFORM_CLEAR -> {
                    if (!require(player, 4, "edit transformer metadata")) {
                        yield 0;
                    }
                    status = "Clearing supported transformer metadata for " + message.id() + ".";
                    // The clear scope defaults to "all_supported" when extra is blank.
                    yield transformerClear(source, message.id(), defaulted(message.extra(), "all_supported"));
                }
                case STRUCTURE_TRANSFORM_EDIT -> {
                    if (!require(player, 4, "edit transformer metadata")) {
                        yield 0;
                    }
                    // The payload is "type|field" on the first line and the value on the rest. The
                    // status line below is built from the parsed parts, so it is only set once
                    // parsing has succeeded.
                    TransformerEdit edit = parseTransformerEdit(message.extra());
                    status = "Updating " + edit.type() + " transformer " + edit.field() + " for " + message.id() + ".";
                    yield transformerEdit(source, message.id(), edit.type(), edit.field(), edit.value());
                }
                case STRUCTURE_FLAG_ROTATABLE -> {
                    if (!require(player, 4, "edit structure metadata")) {
                        yield 0;
                    }
                    // Boolean.parseBoolean yields true only for "true", ignoring case. Anything
                    // else, including a null or blank extra, sets the flag to false.
                    boolean value = Boolean.parseBoolean(message.extra());
                    status = "Setting rotatable=" + value + " for " + message.id() + ".";
                    // metadataEdit receives a description for its own reporting and a lambda that
                    // changes the parsed structure root. The flag name is fixed per case, while
                    // the value was captured above.
                    yield metadataEdit(source, message.id(), "set rotatable to " + value, root -> LegacyStructureMetadataEditor.setFlag(root, "rotatable", value));
                }
                case STRUCTURE_FLAG_MIRRORABLE -> {
                    if (!require(player, 4, "edit structure metadata")) {
                        yield 0;
                    }
                    boolean value = Boolean.parseBoolean(message.extra());
                    status = "Setting mirrorable=" + value + " for " + message.id() + ".";
                    yield metadataEdit(source, message.id(), "set mirrorable to " + value, root -> LegacyStructureMetadataEditor.setFlag(root, "mirrorable", value));
                }
                case STRUCTURE_FLAG_BLOCKING -> {
                    if (!require(player, 4, "edit structure metadata")) {
                        yield 0;
                    }
                    boolean value = Boolean.parseBoolean(message.extra());
                    status = "Setting blocking=" + value + " for " + message.id() + ".";
                    yield metadataEdit(source, message.id(), "set blocking to " + value, root -> LegacyStructureMetadataEditor.setFlag(root, "blocking", value));
                }
                // extra names the new editable config structure. On success, a refresh jumps the
                // browser to the structures tab using that name.
                case STRUCTURE_COPY_TO_CONFIG -> {
                    if (!require(player, 4, "copy RC structures")) {
                        yield 0;
                    }
                    status = "Copying " + message.id() + " to editable config structure " + message.extra() + ".";
                    yield copyStructureToConfig(source, message.id(), message.extra());
                }
                case STRUCTURE_METADATA_AUTHORS -> {
                    if (!require(player, 4, "edit structure metadata")) {
                        yield 0;
                    }
                    status = "Updating authors for " + message.id() + ".";
                    // The authors text is stored as given; an empty extra is passed on unchanged
                    // to setMetadataField.
                    yield metadataEdit(source, message.id(), "set authors to '" + message.extra() + "'", root -> LegacyStructureMetadataEditor.setMetadataField(root, "authors", message.extra()));
                }
                case STRUCTURE_METADATA_COMMENT -> {
                    if (!require(player, 4, "edit structure metadata")) {
                        yield 0;
                    }
                    status = "Updating comment for " + message.id() + ".";
                    yield metadataEdit(source, message.id(), "set comment", root -> LegacyStructureMetadataEditor.setMetadataField(root, "comment", message.extra()));
                }
                case STRUCTURE_METADATA_WEBLINK -> {
                    if (!require(player, 4, "edit structure metadata")) {
                        yield 0;
                    }
                    status = "Updating weblink for " + message.id() + ".";
                    yield metadataEdit(source, message.id(), "set weblink to '" + message.extra() + "'", root -> LegacyStructureMetadataEditor.setMetadataField(root, "weblink", message.extra()));
                }
                case AUTHOR_GIVE_TOOL -> {
                    if (!require(player, 2, "use RC authoring tools")) {
                        yield 0;
                    }
                    // An unknown key becomes an IllegalArgumentException. The catch reports it
                    // with the offending key in the failure text.
                    RCAuthoringToolGifts.Tool tool = RCAuthoringToolGifts.byKey(message.extra())
                            .orElseThrow(() -> new IllegalArgumentException("Unknown RC authoring tool: " + message.extra()));
                    status = "Gave " + tool.displayName() + ".";
                    // The tool is handed over directly rather than through a command helper, so
                    // the player object is passed instead of the source.
                    yield giveAuthoringTool(player, tool);
                }
                case AUTHOR_COPY -> {
                    if (!require(player, 2, "copy RC selections")) {
                        yield 0;
                    }
                    status = "Copying current selection.";
                    yield copySelection(source);
                }
                case AUTHOR_PASTE_PREVIEW -> {
                    if (!require(player, 2, "preview clipboard pastes")) {
                        yield 0;
                    }
                    status = "Previewing clipboard paste.";
                    // The paste preview uses the same origin and placement rules as structure
                    // previews, so rotate, mirror, raw and an explicit origin all apply.
                    yield previewClipboard(source, origin(message, player), placementSettings(message));
                }
                case AUTHOR_EXPORT_RCST -> {
                    if (!require(player, 4, "export RC structures")) {
                        yield 0;
                    }
                    status = "Exporting current selection to RC structure.";
                    // Both exports need level 4 and a non-blank, trimmed name, which becomes the
                    // id of the written file.
                    yield exportLegacy(source, requiredText(message.extra(), "RC structure id"));
                }
                case AUTHOR_EXPORT_SCHEM -> {
                    if (!require(player, 4, "export RC schematics")) {
                        yield 0;
                    }
                    status = "Exporting current selection to schematic.";
                    yield exportSchematic(source, requiredText(message.extra(), "Schematic name"));
                }
                case AUTHOR_SELECTION_CLEAR -> {
                    if (!require(player, 2, "clear RC selections")) {
                        yield 0;
                    }
                    status = "Clearing current selection.";
                    yield clearSelection(source);
                }
                case AUTHOR_SELECTION_EXPAND -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    // Deltas are clamped to 0..64 per axis. "100|-5|3" becomes 64, 0, 3, so a
                    // shrink or expand never goes negative or exceeds 64 in one step.
                    int[] delta = parseTriplet(message.extra(), 0, 64);
                    status = "Expanding current selection.";
                    yield editSelection(source, "expanded", selection -> selection.expanded(delta[0], delta[1], delta[2]));
                }
                case AUTHOR_SELECTION_SHRINK -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    int[] delta = parseTriplet(message.extra(), 0, 64);
                    status = "Shrinking current selection.";
                    yield editSelection(source, "shrunk", selection -> selection.shrunk(delta[0], delta[1], delta[2]));
                }
                case AUTHOR_SELECTION_MOVE -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    // Moves allow negative offsets and are clamped to -256..256 per axis, so
                    // "-300|0|10" becomes -256, 0, 10.
                    int[] delta = parseTriplet(message.extra(), -256, 256);
                    status = "Moving current selection.";
                    yield editSelection(source, "moved", selection -> selection.moved(delta[0], delta[1], delta[2]));
                }
                case AUTHOR_SELECTION_SET_POS1 -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    // Explicit positions are clamped to ±30,000,000 on every axis, the same bound
                    // parseBlockPos uses.
                    int[] pos = parseTriplet(message.extra(), -30000000, 30000000);
                    status = "Setting selection pos1.";
                    yield setSelectionPoint(source, 1, new net.minecraft.core.BlockPos(pos[0], pos[1], pos[2]));
                }
                case AUTHOR_SELECTION_SET_POS2 -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    int[] pos = parseTriplet(message.extra(), -30000000, 30000000);
                    status = "Setting selection pos2.";
                    yield setSelectionPoint(source, 2, new net.minecraft.core.BlockPos(pos[0], pos[1], pos[2]));
                }
                case AUTHOR_SELECTION_HERE_POS1 -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    status = "Setting selection pos1 to player position.";
                    // "Here" uses the player's block position, with no payload needed.
                    yield setSelectionPoint(source, 1, player.blockPosition());
                }
                case AUTHOR_SELECTION_HERE_POS2 -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    status = "Setting selection pos2 to player position.";
                    yield setSelectionPoint(source, 2, player.blockPosition());
                }
                case AUTHOR_SELECTION_LOOK_POS1 -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    status = "Setting selection pos1 from look ray.";
                    // The look range must be a finite, non-negative number. setSelectionLookPoint
                    // picks the point along the player's view.
                    yield setSelectionLookPoint(source, 1, parseRequiredNonNegativeDouble(message.extra(), "Look range"));
                }
                case AUTHOR_SELECTION_LOOK_POS2 -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    status = "Setting selection pos2 from look ray.";
                    yield setSelectionLookPoint(source, 2, parseRequiredNonNegativeDouble(message.extra(), "Look range"));
                }
                case AUTHOR_SELECTION_RESIZE -> {
                    if (!require(player, 2, "edit RC selections")) {
                        yield 0;
                    }
                    // The payload must be exactly "face|amount", for example "up|3". The face is
                    // passed untrimmed, while the amount is trimmed and parsed, and a bad integer
                    // throws.
                    String[] parts = message.extra().split("\\|", -1);
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Selection resize must be face|amount");
                    }
                    status = "Resizing current selection.";
                    yield resizeSelection(source, parts[0], Integer.parseInt(parts[1].trim()));
                }
                // The four marker actions paint over the current selection through the source and
                // take no payload.
                case AUTHOR_MARK_NEGATIVE_SPACE -> {
                    if (!require(player, 2, "paint RC marker blocks")) {
                        yield 0;
                    }
                    status = "Painting negative-space markers.";
                    yield markNegativeSpace(source);
                }
                case AUTHOR_MARK_NATURAL_AIR -> {
                    if (!require(player, 2, "paint RC marker blocks")) {
                        yield 0;
                    }
                    status = "Painting natural-air markers.";
                    yield markNaturalAir(source);
                }
                case AUTHOR_MARK_NATURAL_FLOOR -> {
                    if (!require(player, 2, "paint RC marker blocks")) {
                        yield 0;
                    }
                    status = "Painting natural-floor markers.";
                    yield markNaturalFloor(source);
                }
                case AUTHOR_MARK_SMART -> {
                    if (!require(player, 2, "paint RC marker blocks")) {
                        yield 0;
                    }
                    status = "Smart-marking current selection.";
                    yield markSmartDefault(source);
                }
                case AUTHOR_SCRIPT_TARGET_SET -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    // Script targets are stored per player UUID. Later script actions whose extra
                    // has no target line use this stored value through targetOrDefault.
                    net.minecraft.core.BlockPos target = parseBlockPos(message.extra());
                    LegacyScriptBlockAuthoring.setTarget(player.getUUID(), target);
                    status = "Script marker target set to " + target.toShortString() + ".";
                    yield 1;
                }
                case AUTHOR_SCRIPT_TARGET_HERE -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    net.minecraft.core.BlockPos target = player.blockPosition();
                    LegacyScriptBlockAuthoring.setTarget(player.getUUID(), target);
                    status = "Script marker target set to your position.";
                    yield 1;
                }
                case AUTHOR_SCRIPT_TARGET_LOOK -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    double range = parseRequiredNonNegativeDouble(message.extra(), "Script look range");
                    // The target is derived from the eye position at partial tick 1.0, the look
                    // vector and the parsed range.
                    net.minecraft.core.BlockPos target = LegacyAuthoringTools.floatingSelectionPosition(player.getEyePosition(1.0F), player.getLookAngle(), range);
                    LegacyScriptBlockAuthoring.setTarget(player.getUUID(), target);
                    status = "Script marker target set from look ray to " + target.toShortString() + ".";
                    yield 1;
                }
                case AUTHOR_SCRIPT_SHOW -> {
                    status = "Script marker summary sent to chat.";
                    // Showing scripts needs no permission here. The target is either the first
                    // line of extra or the stored or default target.
                    yield scriptShow(source, scriptTarget(message, player));
                }
                case AUTHOR_SCRIPT_COMMAND_SET -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Setting command script marker.";
                    // The command text is the part after the optional target line. It must be
                    // non-blank and is trimmed.
                    yield scriptCommandSet(source, scriptTarget(message, player), requiredText(scriptPayload(message), "Command script command"));
                }
                case AUTHOR_SCRIPT_COMMAND_ADD -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    // scriptTarget splits off the first line whenever a newline is present, so a
                    // weighted entry must carry it. "1|64|1\n2.0\nsay hi" targets (1,64,1) with
                    // weight 2.0. A bare "2.0\nsay hi" would treat "2.0" as a position and fail.
                    WeightedExpression weighted = parseWeightedExpression(scriptPayload(message), "Command script");
                    status = "Adding weighted command script entry.";
                    yield scriptCommandAdd(source, scriptTarget(message, player), weighted.weight(), weighted.expression());
                }
                case AUTHOR_SCRIPT_COMMAND_UPDATE -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    // The same rule applies with an index first: "x|y|z\nindex\nweight\ncommand".
                    // The command part may itself contain further newlines.
                    IndexedWeightedExpression weighted = parseIndexedWeightedExpression(scriptPayload(message), "Command script");
                    status = "Updating weighted command script entry.";
                    yield scriptCommandUpdate(source, scriptTarget(message, player), weighted.index(), weighted.weight(), weighted.expression());
                }
                case AUTHOR_SCRIPT_COMMAND_REMOVE -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    // The index only has to be an integer; range checks are left to
                    // scriptCommandRemove.
                    int index = parseRequiredInt(scriptPayload(message), "Command index");
                    status = "Removing weighted command script entry.";
                    yield scriptCommandRemove(source, scriptTarget(message, player), index);
                }
                case AUTHOR_SCRIPT_COMMAND_CLEAR -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Clearing command script entries.";
                    yield scriptCommandClear(source, scriptTarget(message, player));
                }
                case AUTHOR_SCRIPT_STRUCTURE_SET -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Setting structure spawner marker.";
                    yield scriptStructureSet(source, scriptTarget(message, player), requiredText(scriptPayload(message), "Child structure id"));
                }
                case AUTHOR_SCRIPT_STRUCTURE_LIST_SET -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Setting structure-list spawner marker.";
                    yield scriptStructureListSet(source, scriptTarget(message, player), requiredText(scriptPayload(message), "Structure list id"));
                }
                case AUTHOR_SCRIPT_STRUCTURE_LIST_CLEAR -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Clearing structure-list spawner mode.";
                    yield scriptStructureListClear(source, scriptTarget(message, player));
                }
                case AUTHOR_SCRIPT_STRUCTURE_SHIFT -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    // The structure spawner shift reuses parseShift, so the payload is x|y|z with
                    // no clamping.
                    int[] shift = parseShift(scriptPayload(message));
                    status = "Updating structure spawner shift.";
                    yield scriptStructureShift(source, scriptTarget(message, player), shift[0], shift[1], shift[2]);
                }
                case AUTHOR_SCRIPT_STRUCTURE_FRONT -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Updating structure spawner front.";
                    // The front defaults to "north" when the payload is blank.
                    yield scriptStructureFront(source, scriptTarget(message, player), defaulted(scriptPayload(message), "north"));
                }
                case AUTHOR_SCRIPT_STRUCTURE_TRANSFORM -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    // The payload is "rotation|mirror", such as "1|true". Any integer rotation
                    // passes this parser.
                    ScriptTransform transform = parseScriptTransform(scriptPayload(message));
                    status = "Updating structure spawner transform.";
                    yield scriptStructureTransform(source, scriptTarget(message, player), transform.rotation(), transform.mirror());
                }
                case AUTHOR_SCRIPT_TRIGGER_SPAWN -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Updating script spawn trigger flag.";
                    // The trigger state is true only for the payload "true", ignoring case; any
                    // other text clears the flag.
                    yield scriptTrigger(source, scriptTarget(message, player), elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring.Trigger.SPAWN, Boolean.parseBoolean(scriptPayload(message)));
                }
                case AUTHOR_SCRIPT_TRIGGER_REDSTONE -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Updating script redstone trigger flag.";
                    yield scriptTrigger(source, scriptTarget(message, player), elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring.Trigger.REDSTONE, Boolean.parseBoolean(scriptPayload(message)));
                }
                case AUTHOR_SCRIPT_CLEAR_MARKER -> {
                    if (!require(player, 2, "edit RC script markers")) {
                        yield 0;
                    }
                    status = "Clearing script marker.";
                    yield scriptClearMarker(source, scriptTarget(message, player));
                }
                case AUTHOR_STRUCTURE_LIST_ENTRY_ADD -> {
                    if (!require(player, 4, "edit RC structure-list membership")) {
                        yield 0;
                    }
                    // Exactly seven pipe fields are needed: list|child|weight|x|y|z|front. For
                    // example "l|c|1.0|0|0|0|north". The shifts are integers and the weight is
                    // non-negative.
                    String[] parts = splitPipe(message.extra(), 7, "Structure-list add payload");
                    status = "Adding weighted structure-list member.";
                    yield structureListAdd(source, requiredText(parts[0], "Structure list id"), requiredText(parts[1], "Child structure id"), parseRequiredNonNegativeDouble(parts[2], "Structure-list weight"), parseRequiredInt(parts[3], "Structure-list shift X"), parseRequiredInt(parts[4], "Structure-list shift Y"), parseRequiredInt(parts[5], "Structure-list shift Z"), requiredText(parts[6], "Structure-list front"));
                }
                case AUTHOR_STRUCTURE_LIST_ENTRY_UPDATE -> {
                    if (!require(player, 4, "edit RC structure-list membership")) {
                        yield 0;
                    }
                    // An update addresses an existing entry by its key and then repeats the
                    // weight, shift and front fields, six in all.
                    String[] parts = splitPipe(message.extra(), 6, "Structure-list update payload");
                    status = "Updating weighted structure-list member.";
                    yield structureListUpdateEntry(source, requiredText(parts[0], "Structure-list entry key"), parseRequiredNonNegativeDouble(parts[1], "Structure-list weight"), parseRequiredInt(parts[2], "Structure-list shift X"), parseRequiredInt(parts[3], "Structure-list shift Y"), parseRequiredInt(parts[4], "Structure-list shift Z"), requiredText(parts[5], "Structure-list front"));
                }
                case AUTHOR_STRUCTURE_LIST_ENTRY_REMOVE -> {
                    if (!require(player, 4, "edit RC structure-list membership")) {
                        yield 0;
                    }
                    status = "Removing weighted structure-list member.";
                    // Removal needs only the entry key, taken from the whole trimmed extra.
                    yield structureListRemoveEntry(source, requiredText(message.extra(), "Structure-list entry key"));
                }
                case AUTHOR_LOOT_TARGET_SET -> {
                    if (!require(player, 2, "edit RC loot containers")) {
                        yield 0;
                    }
                    // Loot container targets are stored per player UUID, in the same way as script
                    // targets.
                    net.minecraft.core.BlockPos target = parseBlockPos(message.extra());
                    LegacyLootContainerAuthoring.setTarget(player.getUUID(), target);
                    status = "Loot container target set to " + target.toShortString() + ".";
                    yield 1;
                }
                case AUTHOR_LOOT_TARGET_HERE -> {
                    if (!require(player, 2, "edit RC loot containers")) {
                        yield 0;
                    }
                    net.minecraft.core.BlockPos target = player.blockPosition();
                    LegacyLootContainerAuthoring.setTarget(player.getUUID(), target);
                    status = "Loot container target set to your position.";
                    yield 1;
                }
                case AUTHOR_LOOT_TARGET_LOOK -> {
                    if (!require(player, 2, "edit RC loot containers")) {
                        yield 0;
                    }
                    double range = parseRequiredNonNegativeDouble(message.extra(), "Loot look range");
                    net.minecraft.core.BlockPos target = LegacyAuthoringTools.floatingSelectionPosition(player.getEyePosition(1.0F), player.getLookAngle(), range);
                    LegacyLootContainerAuthoring.setTarget(player.getUUID(), target);
                    status = "Loot container target set from look ray to " + target.toShortString() + ".";
                    yield 1;
                }
                case AUTHOR_LOOT_CONTAINER_SHOW -> {
                    status = "Loot container summary sent to chat.";
                    // The loot summary needs no permission here and uses the optional target line
                    // from extra.
                    yield lootContainerShow(source, lootTarget(message, player));
                }
                case AUTHOR_LOOT_CONTAINER_RCIG -> {
                    if (!require(player, 2, "edit RC loot containers")) {
                        yield 0;
                    }
                    // The payload after the optional target line is "generatorId|mode". A blank
                    // mode defaults to "multi", so "g|" picks multi.
                    String[] parts = splitPipe(lootPayload(message), 2, "RC loot marker payload");
                    status = "Assigning RC inventory generator to container.";
                    yield lootContainerRcig(source, lootTarget(message, player), requiredText(parts[0], "Inventory generator id"), defaulted(parts[1], "multi"));
                }
                case AUTHOR_LOOT_CONTAINER_VANILLA -> {
                    if (!require(player, 2, "edit RC loot containers")) {
                        yield 0;
                    }
                    String[] parts = splitPipe(lootPayload(message), 2, "Vanilla loot-table payload");
                    status = "Assigning vanilla loot table to container.";
                    // The seed field may be blank or "." to mean no seed, giving an empty
                    // OptionalLong. Any other value must parse as a long.
                    yield lootContainerVanilla(source, lootTarget(message, player), requiredText(parts[0], "Vanilla loot table id"), parseOptionalLong(parts[1], "Loot table seed"));
                }
                case AUTHOR_LOOT_CONTAINER_CLEAR -> {
                    if (!require(player, 2, "edit RC loot containers")) {
                        yield 0;
                    }
                    status = "Clearing container loot assignment.";
                    // Clearing takes only the target; lootPayload is not consulted.
                    yield lootContainerClear(source, lootTarget(message, player));
                }
                case AUTHOR_LOOT_GENERATOR_CREATE -> {
                    if (!require(player, 4, "edit RC inventory generators")) {
                        yield 0;
                    }
                    status = "Creating RC inventory generator.";
                    yield lootCreate(source, requiredText(message.extra(), "Inventory generator id"));
                }
                case AUTHOR_LOOT_GENERATOR_DELETE -> {
                    if (!require(player, 4, "edit RC inventory generators")) {
                        yield 0;
                    }
                    status = "Deleting RC inventory generator.";
                    yield lootDelete(source, requiredText(message.extra(), "Inventory generator id"));
                }
                case AUTHOR_LOOT_GENERATOR_RANGE -> {
                    if (!require(player, 4, "edit RC inventory generators")) {
                        yield 0;
                    }
                    String[] parts = splitPipe(message.extra(), 3, "Inventory generator range payload");
                    status = "Updating RC inventory generator range.";
                    // "id|min|max" with both counts non-negative, for example "g|1|4". The order
                    // of min and max is not checked here.
                    yield lootSetRange(source, requiredText(parts[0], "Inventory generator id"), parseRequiredNonNegativeInt(parts[1], "Loot min items"), parseRequiredNonNegativeInt(parts[2], "Loot max items"));
                }
                case AUTHOR_LOOT_ENTRY_ADD -> {
                    if (!require(player, 4, "edit RC inventory generators")) {
                        yield 0;
                    }
                    // An add needs five fields: id|item|min|max|weight.
                    LootEntryPayload entry = parseLootEntryPayload(message.extra(), false);
                    status = "Adding RC inventory generator entry.";
                    yield lootEntryAdd(source, entry.id(), entry.item(), entry.min(), entry.max(), entry.weight());
                }
                case AUTHOR_LOOT_ENTRY_UPDATE -> {
                    if (!require(player, 4, "edit RC inventory generators")) {
                        yield 0;
                    }
                    LootEntryPayload entry = parseLootEntryPayload(message.extra(), true);
                    status = "Updating RC inventory generator entry.";
                    // An update inserts the entry index as the second field:
                    // id|index|item|min|max|weight.
                    yield lootEntryUpdate(source, entry.id(), entry.index(), entry.item(), entry.min(), entry.max(), entry.weight());
                }
                case AUTHOR_LOOT_ENTRY_REMOVE -> {
                    if (!require(player, 4, "edit RC inventory generators")) {
                        yield 0;
                    }
                    String[] parts = splitPipe(message.extra(), 2, "Inventory generator remove payload");
                    status = "Removing RC inventory generator entry.";
                    // "id|index" removes one entry; the index must parse as an integer.
                    yield lootEntryRemove(source, requiredText(parts[0], "Inventory generator id"), parseRequiredInt(parts[1], "Loot entry index"));
                }
            };
            // Any positive count from a helper counts as success. A require refusal, which yields
            // 0, does not.
            success = result > 0;
        } catch (Exception e) {
            // Any exception ends the action: the reason goes to chat as a failure and also into
            // the status line. An exception without a message prints as "null".
            source.sendFailure(Component.literal("RC browser action failed: " + e.getMessage()));
            status = "Action failed: " + e.getMessage();
        }
        // Only a case that never set a status lands here, which is a require refusal. That
        // produces "Action did not complete; see chat.", matching the permission message that
        // require sent.
        if (status.isBlank()) {
            status = success ? "Action completed." : "Action did not complete; see chat.";
        }
        // The status is sent before any refresh response, so the client learns the outcome first.
        RCNetwork.sendBrowserStatus(player, new BrowserStatusMessage(success, status));
        // After a copy or a conversion, the refresh is rebuilt for the structures tab from the
        // original message's extra, transform, origin and page size fields, so the browser lands
        // on the newly created entry rather than on the old view.
        if (message.action() == BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG && success) {
            sendRefresh(player, new BrowserActionMessage(
                    BrowserActionMessage.Action.REFRESH,
                    BrowserRequestMessage.Tab.STRUCTURES,
                    message.extra(),
                    "",
                    message.rotate(),
                    message.mirror(),
                    message.raw(),
                    message.explicitOrigin(),
                    message.origin(),
                    message.extra(),
                    1,
                    message.pageSize()));
        } else if (message.action() == BrowserActionMessage.Action.SCHEMATIC_CONVERT && success) {
            sendRefresh(player, new BrowserActionMessage(
                    BrowserActionMessage.Action.REFRESH,
                    BrowserRequestMessage.Tab.STRUCTURES,
                    message.extra(),
                    "",
                    message.rotate(),
                    message.mirror(),
                    message.raw(),
                    message.explicitOrigin(),
                    message.origin(),
                    message.extra(),
                    1,
                    message.pageSize()));
        } else if (refreshesSelectedStructure(message.action()) && success) {
            // Structure edits refresh the current view only on success. A failed edit leaves the
            // client's view as it is.
            sendRefresh(player, message);
        } else if (message.action() == BrowserActionMessage.Action.BALANCE_UPDATE) {
            // Balance updates refresh whatever the result.
            sendRefresh(player, message);
        } else if (refreshesAuthoring(message.action())) {
            // Authoring actions also refresh whatever the result, so selections, targets and loot
            // panels show the state after a partial or refused change.
            sendRefresh(player, message);
        }
    }

    /**
     * Copies the tab, filter, page, id and page size from the action into a request and answers it
     * as handleRequest would. The rebuilt view therefore matches the page the player was on.
     */
    private static void sendRefresh(ServerPlayer player, BrowserActionMessage message) {
        RCNetwork.sendBrowserResponse(player, LegacyBrowserData.response(new BrowserRequestMessage(
                message.tab(),
                message.filter(),
                message.page(),
                message.id(),
                message.pageSize()), player));
    }

    /**
     * Returns 0 for an empty tool stack and 1 otherwise, even when part of the stack had to be
     * dropped.
     */
    private static int giveAuthoringTool(ServerPlayer player, RCAuthoringToolGifts.Tool tool) {
        ItemStack stack = tool.stack();
        if (stack.isEmpty()) {
            return 0;
        }

        // Inventory.add shrinks the stack by what it stores, so whatever is left after a failed
        // add is dropped at the player rather than lost.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
        // Pushes the inventory change to the client's open container view.
        player.containerMenu.broadcastChanges();
        return 1;
    }

    /**
     * Returns whether the player holds the given permission level through RCPermissions. On
     * refusal it tells the player which level the action needs, and the caller yields 0.
     */
    private static boolean require(ServerPlayer player, int permissionLevel, String action) {
        if (RCPermissions.has(player, permissionLevel)) {
            return true;
        }
        player.sendSystemMessage(Component.literal("You need permission level " + permissionLevel + " to " + action + "."));
        return false;
    }

    /**
     * Uses the origin sent by the client when explicitOrigin is set. Otherwise it uses two blocks
     * ahead in the player's facing direction: facing north from (10,64,10) gives (10,64,8).
     */
    private static net.minecraft.core.BlockPos origin(BrowserActionMessage message, ServerPlayer player) {
        return message.explicitOrigin() ? message.origin() : player.blockPosition().relative(player.getDirection(), 2);
    }

    /**
     * The raw flag chooses between RAW and COMPATIBILITY placement. Rotate and mirror are combined
     * into one placement transform.
     */
    private static LegacyPlacementSettings placementSettings(BrowserActionMessage message) {
        LegacyPlacementSettings.Mode mode = message.raw() ? LegacyPlacementSettings.Mode.RAW : LegacyPlacementSettings.Mode.COMPATIBILITY;
        return new LegacyPlacementSettings(mode, elvinor.reccomplex.legacy.LegacyPlacementTransform.from(message.rotate(), message.mirror()));
    }

    /**
     * Lists the structure-detail actions whose success should redraw the selected structure. A new
     * action needs adding here to get that refresh.
     */
    private static boolean refreshesSelectedStructure(BrowserActionMessage.Action action) {
        return switch (action) {
            case MISSING_REPLACEMENT_SET,
                    MISSING_REPLACEMENT_APPLY,
                    MISSING_REPLACEMENT_CLEAR,
                    STRUCTURE_GEN_VALIDATE,
                    STRUCTURE_GEN_CLEAR,
                    STRUCTURE_GEN_PRESET_SURFACE,
                    STRUCTURE_GEN_PRESET_UNDERGROUND,
                    STRUCTURE_GEN_PRESET_NETHER_SURFACE,
                    STRUCTURE_GEN_PRESET_SAPLING,
                    STRUCTURE_GEN_PRESET_DECORATION,
                    STRUCTURE_GEN_SHIFT,
                    STRUCTURE_NATURAL_CATEGORY,
                    STRUCTURE_NATURAL_WEIGHT,
                    STRUCTURE_NATURAL_BASELINE,
                    STRUCTURE_NATURAL_DIMENSION,
                    STRUCTURE_SAPLING_WEIGHT,
                    STRUCTURE_DECORATION_WEIGHT,
                    STRUCTURE_EXPR_SHOW,
                    STRUCTURE_DEPENDENCY_EXPRESSION,
                    STRUCTURE_NATURAL_BIOME_CLEAR,
                    STRUCTURE_NATURAL_BIOME_ALLOW,
                    STRUCTURE_NATURAL_BIOME_DENY,
                    STRUCTURE_NATURAL_BIOME_WEIGHT,
                    STRUCTURE_NATURAL_DIMENSION_CLEAR,
                    STRUCTURE_NATURAL_DIMENSION_ALLOW,
                    STRUCTURE_NATURAL_DIMENSION_BLOCK,
                    STRUCTURE_NATURAL_DIMENSION_ADD,
                    STRUCTURE_DECORATION_BIOME_CLEAR,
                    STRUCTURE_DECORATION_BIOME_ALLOW,
                    STRUCTURE_DECORATION_BIOME_DENY,
                    STRUCTURE_DECORATION_BIOME_WEIGHT,
                    STRUCTURE_DECORATION_DIMENSION,
                    STRUCTURE_DECORATION_DIMENSION_CLEAR,
                    STRUCTURE_DECORATION_DIMENSION_ALLOW,
                    STRUCTURE_DECORATION_DIMENSION_BLOCK,
                    STRUCTURE_DECORATION_DIMENSION_ADD,
                    STRUCTURE_VILLAGE_BIOME_EXPRESSION,
                    STRUCTURE_VILLAGE_BIOME_RULE,
                    STRUCTURE_GEN_PRESET_VILLAGE,
                    STRUCTURE_VILLAGE_FRONT,
                    STRUCTURE_VILLAGE_SHIFT,
                    STRUCTURE_VILLAGE_WEIGHT,
                    STRUCTURE_VILLAGE_CAP,
                    STRUCTURE_VILLAGE_BIOME,
                    STRUCTURE_TRANSFORM_SHOW,
                    STRUCTURE_TRANSFORM_PRESET_BLEND,
                    STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR,
                    STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR,
                    STRUCTURE_TRANSFORM_PRESET_RUINS,
                    STRUCTURE_TRANSFORM_CLEAR,
                    STRUCTURE_TRANSFORM_EDIT,
                    STRUCTURE_FLAG_ROTATABLE,
                    STRUCTURE_FLAG_MIRRORABLE,
                    STRUCTURE_FLAG_BLOCKING,
                    STRUCTURE_METADATA_AUTHORS,
                    STRUCTURE_METADATA_COMMENT,
                    STRUCTURE_METADATA_WEBLINK -> true;
            // All other actions, such as previews, schematic actions and REFRESH, are not
            // refreshed through this path.
            default -> false;
        };
    }

    /**
     * A null or blank value gives the fallback; anything else comes back trimmed, so " tree "
     * becomes "tree".
     */
    private static String defaulted(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static WeightedExpression parseWeightedExpression(String extra, String field) {
        // The split is on LF only, with a limit of 2, so the expression keeps any later line
        // breaks. A CRLF leaves "\r" on the weight line, and requiredText trims it away before
        // parsing.
        String[] parts = extra == null ? new String[0] : extra.split("\\n", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException(field + " rule must be weight plus expression");
        }
        // The weight must be finite and non-negative, and the expression non-blank; both come back
        // trimmed.
        return new WeightedExpression(parseRequiredNonNegativeDouble(parts[0], field + " weight"), requiredText(parts[1], field + " expression"));
    }

    /**
     * A parsed weight and expression pair, shared by the biome, dimension and script command
     * actions.
     */
    private record WeightedExpression(double weight, String expression) {
    }

    private static IndexedWeightedExpression parseIndexedWeightedExpression(String extra, String field) {
        // Three LF-separated parts are needed: index, weight, command. With a limit of 3, any
        // further line breaks stay inside the command.
        String[] parts = extra == null ? new String[0] : extra.split("\\n", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException(field + " update must be index plus weight plus command");
        }
        return new IndexedWeightedExpression(parseRequiredInt(parts[0], field + " index"), parseRequiredNonNegativeDouble(parts[1], field + " weight"), requiredText(parts[2], field + " command"));
    }

    /**
     * Index, weight and text for updating one weighted script command entry.
     */
    private record IndexedWeightedExpression(int index, double weight, String expression) {
    }

    private static int[] parseShift(String extra) {
        // A limit of -1 keeps empty fields, so "1|2|" gives three parts and fails at
        // Integer.parseInt on the empty last one. That NumberFormatException reaches the action
        // catch.
        String[] parts = extra == null ? new String[0] : extra.split("\\|", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Generation shift must be x|y|z");
        }
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
    }

    private static int[] parseTriplet(String extra, int min, int max) {
        // Same x|y|z format as parseShift, but each value is clamped into [min, max] after
        // parsing.
        String[] parts = extra == null ? new String[0] : extra.split("\\|", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Expected x|y|z values");
        }
        return new int[]{
                clamp(Integer.parseInt(parts[0].trim()), min, max),
                clamp(Integer.parseInt(parts[1].trim()), min, max),
                clamp(Integer.parseInt(parts[2].trim()), min, max)
        };
    }

    private static int clamp(int value, int min, int max) {
        // Clamps into the inclusive range: clamp(100, 0, 64) is 64 and clamp(-5, 0, 64) is 0.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Lists the authoring-panel actions that refresh after running, whether or not they succeeded.
     * A new authoring action must be added here to update the panel.
     */
    private static boolean refreshesAuthoring(BrowserActionMessage.Action action) {
        return switch (action) {
            case CONFIRM,
                    CANCEL,
                    UNDO,
                    AUTHOR_COPY,
                    AUTHOR_PASTE_PREVIEW,
                    AUTHOR_EXPORT_RCST,
                    AUTHOR_EXPORT_SCHEM,
                    AUTHOR_SELECTION_CLEAR,
                    AUTHOR_SELECTION_EXPAND,
                    AUTHOR_SELECTION_SHRINK,
                    AUTHOR_SELECTION_MOVE,
                    AUTHOR_SELECTION_SET_POS1,
                    AUTHOR_SELECTION_SET_POS2,
                    AUTHOR_SELECTION_HERE_POS1,
                    AUTHOR_SELECTION_HERE_POS2,
                    AUTHOR_SELECTION_LOOK_POS1,
                    AUTHOR_SELECTION_LOOK_POS2,
                    AUTHOR_SELECTION_RESIZE,
                    AUTHOR_MARK_NEGATIVE_SPACE,
                    AUTHOR_MARK_NATURAL_AIR,
                    AUTHOR_MARK_NATURAL_FLOOR,
                    AUTHOR_MARK_SMART,
                    AUTHOR_SCRIPT_TARGET_SET,
                    AUTHOR_SCRIPT_TARGET_HERE,
                    AUTHOR_SCRIPT_TARGET_LOOK,
                    AUTHOR_SCRIPT_SHOW,
                    AUTHOR_SCRIPT_COMMAND_SET,
                    AUTHOR_SCRIPT_COMMAND_ADD,
                    AUTHOR_SCRIPT_COMMAND_UPDATE,
                    AUTHOR_SCRIPT_COMMAND_REMOVE,
                    AUTHOR_SCRIPT_COMMAND_CLEAR,
                    AUTHOR_SCRIPT_STRUCTURE_SET,
                    AUTHOR_SCRIPT_STRUCTURE_LIST_SET,
                    AUTHOR_SCRIPT_STRUCTURE_LIST_CLEAR,
                    AUTHOR_SCRIPT_STRUCTURE_SHIFT,
                    AUTHOR_SCRIPT_STRUCTURE_FRONT,
                    AUTHOR_SCRIPT_STRUCTURE_TRANSFORM,
                    AUTHOR_SCRIPT_TRIGGER_SPAWN,
                    AUTHOR_SCRIPT_TRIGGER_REDSTONE,
                    AUTHOR_SCRIPT_CLEAR_MARKER,
                    AUTHOR_STRUCTURE_LIST_ENTRY_ADD,
                    AUTHOR_STRUCTURE_LIST_ENTRY_UPDATE,
                    AUTHOR_STRUCTURE_LIST_ENTRY_REMOVE,
                    AUTHOR_LOOT_TARGET_SET,
                    AUTHOR_LOOT_TARGET_HERE,
                    AUTHOR_LOOT_TARGET_LOOK,
                    AUTHOR_LOOT_CONTAINER_SHOW,
                    AUTHOR_LOOT_CONTAINER_RCIG,
                    AUTHOR_LOOT_CONTAINER_VANILLA,
                    AUTHOR_LOOT_CONTAINER_CLEAR,
                    AUTHOR_LOOT_GENERATOR_CREATE,
                    AUTHOR_LOOT_GENERATOR_DELETE,
                    AUTHOR_LOOT_GENERATOR_RANGE,
                    AUTHOR_LOOT_ENTRY_ADD,
                    AUTHOR_LOOT_ENTRY_UPDATE,
                    AUTHOR_LOOT_ENTRY_REMOVE -> true;
            default -> false;
        };
    }

    private static net.minecraft.core.BlockPos scriptTarget(BrowserActionMessage message, ServerPlayer player) {
        // A newline marks an explicit target: everything before the first LF is parsed as x|y|z.
        // Without a newline, the stored or default script target for this player is used.
        String[] parts = message.extra() == null ? new String[0] : message.extra().split("\\n", 2);
        if (parts.length > 1) {
            return parseBlockPos(parts[0]);
        }
        return LegacyScriptBlockAuthoring.targetOrDefault(player);
    }

    private static String scriptPayload(BrowserActionMessage message) {
        // Returns the text after the first LF when a target line is present, otherwise the whole
        // extra, which may be null. This keeps it consistent with scriptTarget's split.
        String[] parts = message.extra() == null ? new String[0] : message.extra().split("\\n", 2);
        return parts.length > 1 ? parts[1] : message.extra();
    }

    private static net.minecraft.core.BlockPos lootTarget(BrowserActionMessage message, ServerPlayer player) {
        // Mirrors scriptTarget but falls back to the loot container target stored for this player.
        String[] parts = message.extra() == null ? new String[0] : message.extra().split("\\n", 2);
        if (parts.length > 1) {
            return parseBlockPos(parts[0]);
        }
        return LegacyLootContainerAuthoring.targetOrDefault(player);
    }

    private static String lootPayload(BrowserActionMessage message) {
        String[] parts = message.extra() == null ? new String[0] : message.extra().split("\\n", 2);
        // Takes the part after the optional target line, following the same rule as scriptPayload.
        String payload = parts.length > 1 ? parts[1] : message.extra();
        // A payload of exactly "." is turned into the empty string, so "." acts as an explicit
        // empty value.
        return ".".equals(payload) ? "" : payload;
    }

    /**
     * Splits on every pipe, keeping empty fields, and requires an exact field count. "a||c" with
     * an expected count of 3 passes with an empty middle field, which later checks may reject.
     */
    private static String[] splitPipe(String payload, int expected, String description) {
        String[] parts = payload == null ? new String[0] : payload.split("\\|", -1);
        if (parts.length != expected) {
            throw new IllegalArgumentException(description + " must have " + expected + " fields");
        }
        return parts;
    }

    private static java.util.OptionalLong parseOptionalLong(String value, String field) {
        // Null, blank or "." means no value, giving an empty OptionalLong rather than an error.
        if (value == null || value.isBlank() || ".".equals(value)) {
            return java.util.OptionalLong.empty();
        }
        try {
            // The value is trimmed before Long.parseLong. A parse failure is rethrown with the
            // field name, so the chat message says which field was wrong.
            return java.util.OptionalLong.of(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " must be a long integer");
        }
    }

    private static LootEntryPayload parseLootEntryPayload(String extra, boolean withIndex) {
        // The field count depends on whether an index is expected: 6 fields with an index, 5
        // without.
        String[] parts = splitPipe(extra, withIndex ? 6 : 5, "Inventory generator entry payload");
        // The offset shifts every field after the id by one when the index occupies the second
        // slot. For "g|2|minecraft:apple|1|3|0.5", the item is parts[2] and the weight parts[5].
        int offset = withIndex ? 1 : 0;
        int index = withIndex ? parseRequiredInt(parts[1], "Loot entry index") : 0;
        return new LootEntryPayload(
                requiredText(parts[0], "Inventory generator id"),
                index,
                requiredText(parts[offset + 1], "Loot item id"),
                parseRequiredInt(parts[offset + 2], "Loot min count"),
                parseRequiredInt(parts[offset + 3], "Loot max count"),
                parseRequiredNonNegativeDouble(parts[offset + 4], "Loot entry weight"));
    }

    /**
     * Parsed inventory generator entry. index is 0 when the payload carried none.
     */
    private record LootEntryPayload(String id, int index, String item, int min, int max, double weight) {
    }

    private static TransformerEdit parseTransformerEdit(String extra) {
        // \R matches any line break, including CRLF. With a limit of 2, the value keeps all later
        // lines.
        String[] lines = extra == null ? new String[0] : extra.split("\\R", 2);
        // A null extra yields no lines; a blank first line means the header is missing.
        if (lines.length == 0 || lines[0].isBlank()) {
            throw new IllegalArgumentException("Transformer edit payload is missing type and field");
        }
        // A limit of 2 lets the field name contain further pipes: "loot|a|b" gives type "loot" and
        // field "a|b".
        String[] header = lines[0].split("\\|", 2);
        if (header.length != 2) {
            throw new IllegalArgumentException("Transformer edit payload must be type|field followed by value");
        }
        // The value is taken untrimmed and defaults to "" when there is no second line, so an
        // empty value can be sent on purpose.
        return new TransformerEdit(requiredText(header[0], "Transformer type"), requiredText(header[1], "Transformer field"), lines.length > 1 ? lines[1] : "");
    }

    private static net.minecraft.core.BlockPos parseBlockPos(String text) {
        // Reuses parseTriplet with the ±30,000,000 bound, so any out-of-range coordinate is
        // clamped rather than refused.
        int[] pos = parseTriplet(text, -30_000_000, 30_000_000);
        return new net.minecraft.core.BlockPos(pos[0], pos[1], pos[2]);
    }

    private static ScriptTransform parseScriptTransform(String extra) {
        // Exactly two pipe fields: an integer rotation and a mirror flag, where anything but
        // "true" counts as false.
        String[] parts = extra == null ? new String[0] : extra.split("\\|", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Script transform must be rotation|mirror");
        }
        return new ScriptTransform(parseRequiredInt(parts[0], "Script rotation"), Boolean.parseBoolean(parts[1]));
    }

    /**
     * Rotation and mirror flag for a structure spawner script marker.
     */
    private record ScriptTransform(int rotation, boolean mirror) {
    }

    /**
     * Transformer type, field and raw value parsed from an edit payload.
     */
    private record TransformerEdit(String type, String field, String value) {
    }

    /**
     * Package-private so other classes in this package can share it. It refuses null or blank text
     * with a message naming the field and returns the text trimmed.
     */
    static String requiredText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    /**
     * Trims through requiredText first, so " 12 " parses as 12. Non-integers, including values
     * outside the int range, are reported as "must be an integer".
     */
    static int parseRequiredInt(String value, String field) {
        String text = requiredText(value, field);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " must be an integer");
        }
    }

    static int parseRequiredNonNegativeInt(String value, String field) {
        // Zero is accepted; only values below zero are refused.
        int parsed = parseRequiredInt(value, field);
        if (parsed < 0) {
            throw new IllegalArgumentException(field + " must be non-negative");
        }
        return parsed;
    }

    static double parseRequiredNonNegativeDouble(String value, String field) {
        String text = requiredText(value, field);
        try {
            double parsed = Double.parseDouble(text);
            // Double.parseDouble accepts "NaN" and "Infinity", so these are refused here
            // explicitly.
            if (!Double.isFinite(parsed)) {
                throw new IllegalArgumentException(field + " must be finite");
            }
            // "-0.0" passes, because -0.0 < 0.0 is false. These IllegalArgumentExceptions are not
            // NumberFormatExceptions, so they pass the catch below with their own messages.
            if (parsed < 0.0D) {
                throw new IllegalArgumentException(field + " must be non-negative");
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " must be a number");
        }
    }
}
