package elvinor.reccomplex.client;

import elvinor.reccomplex.network.BrowserActionMessage;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;

public final class RCStructureBrowserScreen extends Screen {
    private BrowserRequestMessage.Tab tab = BrowserRequestMessage.Tab.STRUCTURES;
    private String filter = "";
    private int page = 1;
    private String selectedId = "";

    /**
     * Starts with an empty structures response, so detail and authoring lookups have an object to
     * read before the first server reply.
     */
    private BrowserResponseMessage response = emptyResponse(BrowserRequestMessage.Tab.STRUCTURES);

    private String status = "Loading RC browser...";
    private boolean statusSuccess = true;

    private GenerationEditorPage generationEditorPage = GenerationEditorPage.NATURAL;

    private String generationCategory = "decoration";
    private String naturalWeight = "1";
    private String naturalBaseline = "0";
    private String naturalDimension = "overworld";

    private String saplingType = "oak";
    private String saplingPattern = "single";
    private String saplingWeight = "1";

    private String decorationType = "tree";
    private String decorationWeight = "1";

    private String transformPage = "summary";
    private String transformBlendDistance = "4";
    private String transformBlendRandomization = "6";
    private String transformBlendSource = "reccomplex:naturalFloor & #0";
    private String transformBlendDest = "is:replaceable | is:foliage";
    private String transformNaturalAirDistance = "4";
    private String transformNaturalAirRandomization = "10";
    private String transformNaturalAirSource = "reccomplex:negativeSpace & #1";
    private String transformNaturalAirDest = "";
    private String transformPreserveAirSource = "air";
    private String transformPreserveAirDest = "";
    private String transformRuinsDirection = "down";
    private String transformRuinsField = "min_decay";
    private String transformRuinsValue = "0";
    private String transformRuinsGravity = "true";

    private String shiftX = "0";
    private String shiftY = "0";
    private String shiftZ = "0";

    private String villageBiome = "any";
    private String villageFront = "north";
    private String villageWeight = "1";
    private String villageCap = "1";
    private String villageShiftX = "0";
    private String villageShiftY = "0";
    private String villageShiftZ = "0";

    private String expressionMode = "dependency";
    private String dependencyExpression = "";
    private String villageBiomeExpression = "any";

    private String missingBlockKey = "";
    private String missingReplacement = "minecraft:calcite";
    /**
     * Index into the current missing-block rows. acceptResponse keeps it within range whenever
     * rows exist.
     */
    private int missingBlockIndex;
    private String selectionPos1X = "0";
    private String selectionPos1Y = "64";
    private String selectionPos1Z = "0";
    private String selectionPos2X = "0";
    private String selectionPos2Y = "64";
    private String selectionPos2Z = "0";
    private String copyStructureId = "";
    private String metadataAuthors = "";
    private String metadataComment = "";
    private String metadataWeblink = "";

    private String scriptTargetX = "0";
    private String scriptTargetY = "64";
    private String scriptTargetZ = "0";

    private String balanceNaturalRarity = "1";
    private String balanceNaturalMultiplier = "1";
    private String balanceNaturalCategory = "decoration";
    private String balanceNaturalCategoryMultiplier = "1";
    private String balanceSaplingTrigger = "1";
    private String balanceSaplingWeight = "0.2";
    private String balanceDecorationType = "tree";
    private String balanceDecorationTreeChunkChance = "0.1";
    private String balanceDecorationWeight = "0.03";
    private String balanceVillageAttemptChance = "0.35";
    private String balanceVillageWeight = "10";
    private String balanceVillageBudget = "8";
    private String balanceSpacingDistance = "8";
    private String balanceSpacingCategory = "frequent";
    private String balanceSpacingCategoryDistance = "-1";

    private List<String> rulesExampleLines() {
        return switch (expressionMode) {
            // Natural and decoration share biome and dimension examples. Village has biomes only,
            // and any other mode shows the dependency syntax.
            case "natural", "decoration" -> List.of("Biome: forest, plains, #minecraft:is_forest", "Dim: overworld, nether, end, all");
            case "village" -> List.of("Biome: any, plains, desert, #minecraft:is_forest");
            default -> List.of("Dependency: mod id, !, &, |");
        };
    }

    private static String compactTransformerSummary(BrowserResponseMessage.GenerationEditState state) {
        List<String> active = new ArrayList<>();
        if (state.transformBlend()) active.add("Blend");
        if (state.transformNaturalAir()) active.add("NatAir");
        if (state.transformPreserveAir()) active.add("KeepAir");
        if (state.transformRuins()) active.add("Ruins");
        // With no transformer enabled the summary is "none" rather than an empty string.
        return active.isEmpty() ? "none" : String.join(", ", active);
    }

    private static String compactRuleSummary(String biomeSummary, String dimensionSummary) {
        return "biome " + compactRulePart(biomeSummary) + ", dim " + compactDimensionSummary(dimensionSummary);
    }

    private static String compactRulePart(String summary) {
        String clean = blank(summary, "any").trim();
        // "allow forest" shortens to "forest". Block rules keep their "block " prefix so they stay
        // distinguishable from allow rules.
        if (clean.startsWith("allow ")) return clean.substring("allow ".length());
        if (clean.startsWith("block ")) return "block " + clean.substring("block ".length());
        return clean;
    }

    private static String compactDimensionSummary(String summary) {
        String clean = compactRulePart(summary);
        // Examples: "preset=overworld, any" gives "overworld", "preset=nether, minecraft:x" gives
        // "nether + minecraft:x", and "preset=end" gives "end". The "allow " prefix is already
        // stripped by compactRulePart.
        if (clean.startsWith("preset=")) {
            int comma = clean.indexOf(',');
            String preset = comma >= 0 ? clean.substring("preset=".length(), comma).trim() : clean.substring("preset=".length()).trim();
            String rules = comma >= 0 ? clean.substring(comma + 1).trim() : "";
            return "any".equals(rules) || rules.isBlank() ? preset : preset + " + " + rules;
        }
        return clean;
    }

    private static String compactDependencySummary(String summary) {
        String clean = blank(summary, "dependency: none (matches)").trim();
        // The "none" summary is matched ignoring case and shortened to "Dependency: none".
        if (clean.equalsIgnoreCase("dependency: none (matches)")) {
            return "Dependency: none";
        }
        // Only the lowercase prefix is recognised. It is re-emitted capitalised, e.g. "dependency:
        // a & b" gives "Dependency: a & b".
        if (clean.startsWith("dependency: ")) {
            return "Dependency: " + clean.substring("dependency: ".length());
        }
        return clean;
    }

    private static String biomeRuleTooltip(String kind) {
        return kind + " biome rule. Use aliases like forest/desert, biome ids like minecraft:plains, tags like #minecraft:is_forest, or old RC expressions.";
    }

    private static String dimensionRuleTooltip(String kind) {
        return kind + " dimension rule. Use overworld, nether, end, all, explicit dimension ids, or old RC expressions.";
    }

    private Optional<PageMessage> generationPageMessage(BrowserResponseMessage.Generation generation) {
        BrowserResponseMessage.GenerationEditState state = generation.editState();
        // Validation errors win over the unapplied-values hint: or() only evaluates the dirty
        // check when no action is invalid.
        return switch (generationEditorPage) {
            case NATURAL -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_NATURAL_CATEGORY,
                            BrowserActionMessage.Action.STRUCTURE_NATURAL_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_NATURAL_BASELINE,
                            BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION)
                    .or(() -> generationNaturalDirty(state) ? Optional.of(PageMessage.info("Typed Nat values are unapplied. Press the matching button.")) : Optional.empty());
            case TRIGGER -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_SAPLING_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_DECORATION_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_GEN_SHIFT)
                    .or(() -> generationTriggerDirty(state) ? Optional.of(PageMessage.info("Typed Trig values are unapplied. Press preset, weight, or shift.")) : Optional.empty());
            case EXPRESSION -> generationRulesPageMessage(state);
            case TRANSFORM -> generationTransformDirty(state) ? Optional.of(PageMessage.info("Typed Xform values are unapplied. Press matching button.")) : Optional.empty();
            case VILLAGE -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_VILLAGE_WEIGHT,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_CAP,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_SHIFT,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME,
                            BrowserActionMessage.Action.STRUCTURE_VILLAGE_FRONT)
                    .or(() -> generationVillageDirty(state) ? Optional.of(PageMessage.info("Typed Village values are unapplied. Press the matching button.")) : Optional.empty());
            case METADATA -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_COPY_TO_CONFIG)
                    .or(() -> metadataDirty(generation) ? Optional.of(PageMessage.info("Typed Meta values are unapplied. Press Authors, Comment, or Weblink.")) : Optional.empty());
            // The fix page is only validated while a missing-block row exists. With no rows it
            // shows no message.
            case FIX -> hasSelectedMissingBlockRow() ? firstInvalid(BrowserActionMessage.Action.MISSING_REPLACEMENT_SET,
                            BrowserActionMessage.Action.MISSING_REPLACEMENT_APPLY,
                            BrowserActionMessage.Action.MISSING_REPLACEMENT_CLEAR)
                    : Optional.empty();
        };
    }

    private boolean hasSelectedMissingBlockRow() {
        return response.detail()
                .flatMap(BrowserResponseMessage.Detail::missingBlocks)
                .map(missing -> !missing.rows().isEmpty())
                .orElse(false);
    }

    private Optional<PageMessage> generationRulesPageMessage(BrowserResponseMessage.GenerationEditState state) {
        // Unknown modes fall back to the dependency check, matching the default branch of
        // rulesExampleLines.
        Optional<PageMessage> invalid = switch (expressionMode) {
            case "natural" -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_BIOME_DENY,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_NATURAL_DIMENSION_BLOCK);
            case "decoration" -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_BIOME_DENY,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_ALLOW,
                    BrowserActionMessage.Action.STRUCTURE_DECORATION_DIMENSION_BLOCK);
            case "village" -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_VILLAGE_BIOME_RULE);
            default -> firstInvalid(BrowserActionMessage.Action.STRUCTURE_DEPENDENCY_EXPRESSION);
        };
        return invalid.or(() -> generationExpressionDirty(state) ? Optional.of(PageMessage.info("Typed Rules values are unapplied. Press the matching button.")) : Optional.empty());
    }

    /**
     * Arguments are checked in order and only the first failure is reported, so argument order
     * sets priority. With no actions the result is empty.
     */
    private Optional<PageMessage> firstInvalid(BrowserActionMessage.Action... actions) {
        for (BrowserActionMessage.Action action : actions) {
            Optional<String> validation = validationForAction(action);
            if (validation.isPresent()) {
                return Optional.of(PageMessage.error(validation.get()));
            }
        }
        return Optional.empty();
    }

    private boolean generationNaturalDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(generationCategory, state.naturalCategory())
                || differs(naturalWeight, state.naturalWeight())
                || differs(naturalBaseline, state.naturalBaseline())
                || differs(naturalDimension, state.naturalDimension());
    }

    private boolean generationTriggerDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(saplingType, state.saplingType())
                || differs(saplingPattern, state.saplingPattern())
                || differs(saplingWeight, state.saplingWeight())
                || differs(decorationType, state.decorationType())
                || differs(decorationWeight, state.decorationWeight())
                || differs(shiftX, sharedTriggerShift(state.saplingShiftX(), state.decorationShiftX(), shiftX))
                || differs(shiftY, sharedTriggerShift(state.saplingShiftY(), state.decorationShiftY(), shiftY))
                || differs(shiftZ, sharedTriggerShift(state.saplingShiftZ(), state.decorationShiftZ(), shiftZ));
    }

    private boolean generationVillageDirty(BrowserResponseMessage.GenerationEditState state) {
        return differs(villageBiome, state.villageBiome())
                || differs(villageFront, state.villageFront())
                || differs(villageWeight, state.villageWeight())
                || differs(villageCap, state.villageCap())
                || differs(villageShiftX, state.villageShiftX())
                || differs(villageShiftY, state.villageShiftY())
                || differs(villageShiftZ, state.villageShiftZ());
    }

    private boolean generationExpressionDirty(BrowserResponseMessage.GenerationEditState state) {
        // Natural and decoration rule modes never report unapplied values. Only their invalid
        // state is shown.
        return switch (expressionMode) {
            case "dependency" -> differs(dependencyExpression, state.dependencyExpression());
            case "village" -> differsVillageBiomeExpression(villageBiomeExpression, state.villageBiomeExpression());
            default -> false;
        };
    }

    /**
     * Same as differs, but "any" rather than "" is the fallback given to blank on both sides.
     */
    private static boolean differsVillageBiomeExpression(String left, String right) {
        return !blank(left, "any").trim().equals(blank(right, "any").trim());
    }

    private boolean metadataDirty(BrowserResponseMessage.Generation generation) {
        return differs(metadataAuthors, generation.authors())
                || differs(metadataComment, generation.comment())
                || differs(metadataWeblink, generation.weblink());
    }

    private boolean generationTransformDirty(BrowserResponseMessage.GenerationEditState state) {
        // Only fields of the open transform subpage are compared. "summary" and any other page
        // never count as dirty.
        return switch (transformPage) {
            case "blend" -> differs(transformBlendDistance, state.transformBlendDistance())
                    || differs(transformBlendRandomization, state.transformBlendRandomization())
                    || differs(transformBlendSource, state.transformBlendSource())
                    || differs(transformBlendDest, state.transformBlendDest());
            case "air" -> differs(transformNaturalAirDistance, state.transformNaturalAirDistance())
                    || differs(transformNaturalAirRandomization, state.transformNaturalAirRandomization())
                    || differs(transformNaturalAirSource, state.transformNaturalAirSource())
                    || differs(transformNaturalAirDest, state.transformNaturalAirDest())
                    || differs(transformPreserveAirSource, state.transformPreserveAirSource())
                    || differs(transformPreserveAirDest, state.transformPreserveAirDest());
            case "ruins" -> differs(transformRuinsDirection, state.transformRuinsDirection())
                    || differs(transformRuinsGravity, state.transformRuinsGravity())
                    || differs(transformRuinsValue, currentRuinsDetailValue(state, transformRuinsField));
            default -> false;
        };
    }

    /**
     * A missing pos1 or pos2 contributes false, so an unset corner never marks the selection
     * dirty.
     */
    private boolean authorSelectionDirty() {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            return false;
        }
        BrowserResponseMessage.Authoring authoring = state.get();
        return authoring.pos1()
                .map(pos -> differs(selectionPos1X, Integer.toString(pos.getX()))
                        || differs(selectionPos1Y, Integer.toString(pos.getY()))
                        || differs(selectionPos1Z, Integer.toString(pos.getZ())))
                .orElse(false)
                || authoring.pos2()
                .map(pos -> differs(selectionPos2X, Integer.toString(pos.getX()))
                        || differs(selectionPos2Y, Integer.toString(pos.getY()))
                        || differs(selectionPos2Z, Integer.toString(pos.getZ())))
                .orElse(false);
    }

    /**
     * Without a script target nothing is dirty, whatever the typed coordinates say.
     */
    private boolean authorScriptDirty() {
        Optional<BrowserResponseMessage.Authoring> state = response.authoring();
        if (state.isEmpty()) {
            return false;
        }
        return state.get().scriptTarget()
                .map(pos -> differs(scriptTargetX, Integer.toString(pos.getX()))
                        || differs(scriptTargetY, Integer.toString(pos.getY()))
                        || differs(scriptTargetZ, Integer.toString(pos.getZ())))
                .orElse(false);
    }

    /**
     * Both sides are trimmed before comparing, so " 1 " and "1" do not count as a change.
     */
    private static boolean differs(String left, String right) {
        return !blank(left, "").trim().equals(blank(right, "").trim());
    }

    public void acceptResponse(BrowserResponseMessage message) {
        // Captured before selectedId is overwritten, so the comparison below can tell a new
        // selection from a refresh.
        String previousSelected = selectedId;
        response = message;
        tab = message.tab();
        filter = message.filter();
        page = message.page();
        // With no detail the selection becomes "", so a later detail for any id counts as a
        // change.
        selectedId = message.detail().map(BrowserResponseMessage.Detail::id).orElse("");
        // Runs after selectedId is updated, so it sees the new selection.
        syncConvertIdWithSelectedSchematic();
        // Typed copy id and missing-block choice are cleared only when the selected entry changes.
        // A refresh of the same entry keeps what the user typed.
        if (!selectedId.equals(previousSelected)) {
            copyStructureId = "";
            missingBlockKey = "";
            missingBlockIndex = 0;
        }
        message.detail().flatMap(BrowserResponseMessage.Detail::generation).ifPresent(generation -> {
            // Every response carrying generation detail overwrites the metadata fields.
            // metadataDirty can therefore only report edits made since the last response.
            metadataAuthors = generation.authors();
            metadataComment = generation.comment();
            metadataWeblink = generation.weblink();
            // This is reached with a blank id right after a selection change, so a new entry gets
            // the default id and a refreshed entry keeps the typed one.
            if (copyStructureId.isBlank()) {
                copyStructureId = defaultCopyId(selectedId);
            }
            syncGenerationEditState(generation.editState());
        });
        message.detail()
                .flatMap(BrowserResponseMessage.Detail::missingBlocks)
                .ifPresent(missingBlocks -> {
                    List<BrowserResponseMessage.MissingBlockRow> rows = missingBlocks.rows();
                    // With no rows both the key and the index are reset, so a later non-empty list
                    // starts at row 0.
                    if (rows.isEmpty()) {
                        missingBlockKey = "";
                        missingBlockIndex = 0;
                        return;
                    }
                    int selectedIndex = -1;
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).key().equals(missingBlockKey)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    // Keep the row whose key matches the previous selection. If that key is gone,
                    // clamp the old index to the last row, e.g. index 5 with 3 rows becomes 2.
                    // rows is non-empty here, so size - 1 is at least 0.
                    missingBlockIndex = selectedIndex >= 0 ? selectedIndex : Math.min(missingBlockIndex, rows.size() - 1);
                    selectedMissingBlockRow(rows).ifPresent(row -> {
                        missingBlockKey = row.key();
                        // A blank replacement in the row keeps whatever replacement was last
                        // typed.
                        if (!row.replacement().isBlank()) {
                            missingReplacement = row.replacement();
                        }
                    });
                });
        // Status is assigned after all field syncs and just before rebuildScreen, so the rebuilt
        // screen shows this response's status.
        message.authoring().ifPresent(this::syncSelectionFields);
        message.balance().ifPresent(this::syncBalanceFields);
        status = message.status();
        statusSuccess = message.success();
        rebuildScreen();
    }

    private void syncBalanceFields(BrowserResponseMessage.Balance balance) {
        // The current value is passed to blank as the fallback for each server value.
        balanceNaturalRarity = blank(balance.naturalRarity(), balanceNaturalRarity);
        balanceNaturalMultiplier = blank(balance.naturalMultiplier(), balanceNaturalMultiplier);
        // The category multiplier, decoration weight and spacing category distance are looked up
        // by the locally chosen category or type, not copied from a single balance field.
        balanceNaturalCategoryMultiplier = currentBalanceCategoryMultiplier(balanceNaturalCategory);
        balanceSaplingTrigger = blank(balance.saplingTrigger(), balanceSaplingTrigger);
        balanceSaplingWeight = blank(balance.saplingWeight(), balanceSaplingWeight);
        balanceDecorationTreeChunkChance = blank(balance.decorationTreeChunkChance(), balanceDecorationTreeChunkChance);
        balanceDecorationWeight = currentBalanceDecorationWeight(balanceDecorationType);
        balanceVillageAttemptChance = blank(balance.villageAttemptChance(), balanceVillageAttemptChance);
        balanceVillageWeight = blank(balance.villageWeight(), balanceVillageWeight);
        balanceVillageBudget = blank(balance.villageBudget(), balanceVillageBudget);
        balanceSpacingDistance = blank(balance.spacingDistance(), balanceSpacingDistance);
        balanceSpacingCategoryDistance = currentBalanceSpacingCategoryDistance(balanceSpacingCategory);
    }

    /**
     * Message shown on a generation page. Errors use a red tone and info hints use a blue tone.
     */
    private record PageMessage(String text, int color) {
        static PageMessage error(String text) {
            return new PageMessage(text, 0xFF9090);
        }

        static PageMessage info(String text) {
            return new PageMessage(text, 0xB8D8FF);
        }
    }
}
