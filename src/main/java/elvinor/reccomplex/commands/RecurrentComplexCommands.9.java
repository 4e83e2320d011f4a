package elvinor.reccomplex.commands;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacySimpleGenerationRules;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Command handlers that inspect legacy Recurrent Complex structure metadata and report it to the
 * command source as chat lines. Each handler loads through legacyStructureLibrary(). Its int
 * return is the command result, where 0 means the lookup failed or the structure is not usable for
 * the checked mode.
 */
public final class RecurrentComplexCommands
{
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

}
