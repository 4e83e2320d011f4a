package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class RecurrentComplexCommands {
    /**
     * These lists are both the accepted values and the text shown in error messages; list order is
     * display order.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");

    /**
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

}
