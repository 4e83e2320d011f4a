package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacySimpleGenerationRules;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * These are command handlers for legacy RC structures. Each returns 0 on failure and a positive
 * value on success: 1 for single-structure commands, and a count for listing and reloading.
 */
public final class RecurrentComplexCommands {
    /**
     * These lists serve both as the accepted values and as the text of the "Supported ..." failure
     * messages, so their order is the order users see.
     */
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");

    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");

    /**
     * "all_supported" is valid only as a clear target; it is not an editable transformer type.
     */
    private static final List<String> TRANSFORMER_CLEAR_TARGETS = List.of(
            "blend", "natural_air", "preserve_air", "ruins", "all_supported");

    private static final List<String> TRANSFORMER_EDIT_TYPES = List.of("blend", "natural_air", "preserve_air", "ruins");

    /**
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

}
