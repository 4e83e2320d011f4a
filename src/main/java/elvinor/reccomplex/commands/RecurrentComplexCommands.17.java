package elvinor.reccomplex.commands;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyBlockStateResolver;
import elvinor.reccomplex.legacy.LegacyInventoryGeneratorLibrary;
import elvinor.reccomplex.legacy.LegacyMissingBlockApplier;
import elvinor.reccomplex.legacy.LegacyMissingBlockReplacements;
import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureCopyService;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureListAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.LegacyUndoManager;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import elvinor.reccomplex.worldgen.LegacyDecorationStructureSelector;
import elvinor.reccomplex.worldgen.LegacyNaturalStructureSelector;
import elvinor.reccomplex.worldgen.LegacySaplingGenerator;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class RecurrentComplexCommands {
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    /**
     * These accept both the short presets and namespaced vanilla dimension ids.
     */
    private static final List<String> SIMPLE_DIMENSION_RULES = List.of("overworld", "nether", "end", "all", "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    /**
     * Clear targets are the edit types plus "all_supported", which has no editable fields of its
     * own.
     */
    private static final List<String> TRANSFORMER_CLEAR_TARGETS = List.of("blend", "natural_air", "preserve_air", "ruins", "all_supported");
    private static final List<String> TRANSFORMER_EDIT_TYPES = List.of("blend", "natural_air", "preserve_air", "ruins");

    private static CompletableFuture<Suggestions> suggestSimpleDimensionRules(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(SIMPLE_DIMENSION_RULES, builder);
    }

    private static CompletableFuture<Suggestions> suggestVillageFronts(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(VILLAGE_FRONTS, builder);
    }

    private static CompletableFuture<Suggestions> suggestRuinsStrengths(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(RUINS_STRENGTHS, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerClearTargets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(TRANSFORMER_CLEAR_TARGETS, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerEditTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(TRANSFORMER_EDIT_TYPES, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerEditFields(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        String type;
        // While the "type" argument has not been parsed yet, getString throws
        // IllegalArgumentException. The blank type then finds no entry and no fields are
        // suggested.
        try {
            type = normalizeOption(StringArgumentType.getString(context, "type"), "");
        } catch (IllegalArgumentException ex) {
            type = "";
        }
        return SharedSuggestionProvider.suggest(TRANSFORMER_EDIT_FIELDS.getOrDefault(type, List.of()), builder);
    }

    private static CompletableFuture<Suggestions> suggestDimensionPresets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(DIMENSION_PRESETS, builder);
    }

    /**
     * An empty canary list allows every structure. Otherwise a configured entry may name either
     * the id the user asked for or the id that was actually loaded, and both sides are compared in
     * normalized form.
     */
    private static boolean configuredWorldgenAllows(String requestedId, String loadedId) {
        List<String> configured = RCConfig.legacyWorldgenCanaryStructures();
        if (configured.isEmpty()) {
            return true;
        }
        String requested = normalizeStructureId(requestedId);
        String loaded = normalizeStructureId(loadedId);
        return configured.stream()
                .map(RecurrentComplexCommands::normalizeStructureId)
                .anyMatch(id -> id.equals(requested) || id.equals(loaded));
    }

    /**
     * Reduces a path or file name to a lowercase basename without the .rcst suffix, so
     * "Ruins\\Tower.RCST" becomes "tower". Lowercasing here uses the default locale, unlike the
     * option normalizers below.
     */
    private static String normalizeStructureId(String id) {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase();
        if (normalized.endsWith(".rcst")) {
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        }
        int slash = normalized.lastIndexOf('/');
        String basename = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        // A trailing slash leaves an empty basename, so "pack/" is returned whole rather than as
        // an empty id.
        return basename.isBlank() ? normalized : basename;
    }

    /**
     * Strips only the directory part, so "a/b.rcst" shows as "b.rcst". The extension stays, unlike
     * in normalizeStructureId.
     */
    private static String displayId(String id) {
        int slash = id.lastIndexOf('/');
        return slash >= 0 ? id.substring(slash + 1) : id;
    }

    /**
     * A null or blank category means "decoration". Any value outside GENERATION_CATEGORIES gives
     * empty, so callers can reject it.
     */
    private static Optional<String> normalizeSupportedGenerationCategory(String category) {
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            normalized = "decoration";
        }
        return GENERATION_CATEGORIES.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * A blank value means "any". Unknown biome presets give empty.
     */
    private static Optional<String> normalizeSupportedVillageBiome(String biomePreset) {
        String normalized = biomePreset == null || biomePreset.isBlank() ? "any" : biomePreset.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_BIOME_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * A blank value means "overworld". Unknown presets give empty.
     */
    private static Optional<String> normalizeSupportedDimensionPreset(String dimensionPreset) {
        String normalized = dimensionPreset == null || dimensionPreset.isBlank() ? "overworld" : dimensionPreset.trim().toLowerCase(Locale.ROOT);
        return DIMENSION_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Unlike the other presets, a front has no default, so a blank value gives empty.
     */
    private static Optional<String> normalizeSupportedVillageFront(String front) {
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_FRONTS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Only a non-blank option is trimmed and lowercased. The fallback is returned exactly as
     * passed.
     */
    private static String normalizeOption(String option, String fallback) {
        String normalized = option == null ? "" : option.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? fallback : normalized;
    }

    enum GenerationPreset {
        SURFACE("surface"),
        UNDERGROUND("underground"),
        NETHER_SURFACE("nether_surface");

        private final String label;

        GenerationPreset(String label) {
            this.label = label;
        }
    }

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
     * Clears the structure library index together with the natural, sapling, decoration and
     * vanilla selector catalogs, so none of them keeps entries from before a reload.
     */
    static void invalidateLegacyCatalogs() {
        LegacyStructureLibrary.invalidateAllIndexes();
        LegacyNaturalStructureSelector.invalidateAllCatalogs();
        LegacySaplingGenerator.invalidateCatalog();
        LegacyDecorationStructureSelector.invalidateAllCatalogs();
        LegacyVanillaStructureSelector.invalidateAllCatalogs();
    }

    static LegacyStructureLibrary legacyStructureLibrary() {
        return LegacyStructureLibraryHolder.INSTANCE;
    }

    static LegacyBlockStateResolver legacyBlockStateResolver() {
        return LegacyBlockStateResolverHolder.INSTANCE;
    }

    static LegacyMissingBlockReplacements missingBlockReplacements() {
        return LegacyMissingBlockReplacementsHolder.INSTANCE;
    }

    private static LegacyMissingBlockApplier missingBlockApplier() {
        return LegacyMissingBlockApplierHolder.INSTANCE;
    }

    private static LegacyStructureCompatibilityAuditor legacyStructureAuditor() {
        return LegacyStructureCompatibilityAuditorHolder.INSTANCE;
    }

    private static LegacyStructurePlacer legacyStructurePlacer() {
        return LegacyStructurePlacerHolder.INSTANCE;
    }

    private static LegacySelectionManager selectionManager() {
        return LegacyAuthoringTools.selectionManager();
    }

    private static LegacyStructureExporter legacyStructureExporter() {
        return LegacyStructureExporterHolder.INSTANCE;
    }

    static LegacySchematicLibrary schematicLibrary() {
        return LegacySchematicLibraryHolder.INSTANCE;
    }

    static LegacyInventoryGeneratorLibrary inventoryGeneratorLibrary() {
        return LegacyInventoryGeneratorLibraryHolder.INSTANCE;
    }

    private static LegacySchematicWriter schematicWriter() {
        return LegacySchematicWriterHolder.INSTANCE;
    }

    private static LegacyStructureMetadataEditor metadataEditor() {
        return LegacyStructureMetadataEditorHolder.INSTANCE;
    }

    static LegacyStructureListAuthoring structureListAuthoring() {
        return LegacyStructureListAuthoringHolder.INSTANCE;
    }

    private static LegacyStructureCopyService structureCopyService() {
        return LegacyStructureCopyServiceHolder.INSTANCE;
    }

    static LegacyClipboardManager clipboardManager() {
        return LegacyClipboardManagerHolder.INSTANCE;
    }

    private static LegacyOperationPreviewManager operationPreviewManager() {
        return LegacyOperationPreviewManager.INSTANCE;
    }

    private static LegacyUndoManager undoManager() {
        return LegacyUndoManager.INSTANCE;
    }

    /**
     * A null or empty entry is dropped, so undo never restores a no-op. The count is read after
     * the push and includes the new entry. The player must be non-null for getUUID.
     */
    private static void pushUndo(CommandSourceStack source, ServerPlayer player, LegacyUndoManager.Entry entry) {
        if (entry == null || entry.isEmpty()) {
            return;
        }
        undoManager().push(player.getUUID(), entry);
        int count = undoManager().size(player.getUUID());
        source.sendSuccess(() -> Component.literal("Undo saved: /rc undo restores '" + entry.label() + "' (" + count + "/10)."), false);
    }

    static Path structureRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve("structures");
    }

    /**
     * If the loader's config path is unavailable, whether it throws or returns null, this falls
     * back to a path relative to the working directory.
     */
    private static Path schematicRoot() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null) {
                return configDir.resolve("reccomplex").resolve("schematics");
            }
        } catch (RuntimeException ignored) {
        }
        return Path.of("config", "reccomplex", "schematics");
    }

    /**
     * This is the game directory's "schematics" folder, separate from the config folder, with the
     * same relative fallback.
     */
    private static Path createSchematicRoot() {
        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            if (gameDir != null) {
                return gameDir.resolve("schematics");
            }
        } catch (RuntimeException ignored) {
        }
        return Path.of("schematics");
    }

    /**
     * The config root always comes first and the game-dir root second. The schematic library
     * receives both, in this order.
     */
    private static List<Path> schematicRoots() {
        return List.of(schematicRoot(), createSchematicRoot());
    }

    private static String schematicRootsText() {
        return schematicRoots().stream()
                .map(path -> path.toAbsolutePath().normalize().toString())
                .collect(Collectors.joining(" and "));
    }

    /**
     * These text helpers only feed chat messages and never throw. A failure yields a fixed
     * relative path string instead.
     */
    private static String safeStructureRootText() {
        try {
            return structureRoot().toString();
        } catch (RuntimeException ignored) {
            return "config/reccomplex/structures";
        }
    }

    private static String safeSchematicRootsText() {
        try {
            return schematicRootsText();
        } catch (RuntimeException ignored) {
            return "config/reccomplex/schematics and schematics";
        }
    }

    /**
     * Returns an absolute normalized path when the config dir resolves, and a relative literal
     * otherwise.
     */
    private static String safeCommonConfigText() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir == null) {
                return "config/reccomplex-common.toml";
            }
            return configDir.resolve("reccomplex-common.toml").toAbsolutePath().normalize().toString();
        } catch (RuntimeException ignored) {
            return "config/reccomplex-common.toml";
        }
    }

    /**
     * Each holder is a nested class whose INSTANCE is built on its first access. The JVM's class
     * initialization runs it once, even under concurrent access.
     */
    private static final class LegacyStructureLibraryHolder {
        private static final LegacyStructureLibrary INSTANCE = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    }

    private static final class LegacyBlockStateResolverHolder {
        private static final LegacyBlockStateResolver INSTANCE = new VanillaLegacyBlockStateResolver();
    }

    private static final class LegacyMissingBlockReplacementsHolder {
        private static final LegacyMissingBlockReplacements INSTANCE = LegacyMissingBlockReplacements.global();
    }

    private static final class LegacyMissingBlockApplierHolder {
        private static final LegacyMissingBlockApplier INSTANCE = new LegacyMissingBlockApplier();
    }

    private static final class LegacyStructureCompatibilityAuditorHolder {
        private static final LegacyStructureCompatibilityAuditor INSTANCE = new LegacyStructureCompatibilityAuditor();
    }

    /**
     * Building the placer first initializes the resolver and library holders. The placer therefore
     * shares the same library that invalidateLegacyCatalogs clears.
     */
    private static final class LegacyStructurePlacerHolder {
        private static final LegacyStructurePlacer INSTANCE = new LegacyScriptedStructurePlacer(
                legacyBlockStateResolver(),
                legacyStructureLibrary()
        );
    }

    private static final class LegacyStructureExporterHolder {
        private static final LegacyStructureExporter INSTANCE = new LegacyStructureExporter();
    }

    private static final class LegacySchematicLibraryHolder {
        private static final LegacySchematicLibrary INSTANCE = new LegacySchematicLibrary(schematicRoots());
    }

    private static final class LegacyInventoryGeneratorLibraryHolder {
        private static final LegacyInventoryGeneratorLibrary INSTANCE = new LegacyInventoryGeneratorLibrary();
    }

    private static final class LegacySchematicWriterHolder {
        private static final LegacySchematicWriter INSTANCE = new LegacySchematicWriter();
    }

    private static final class LegacyStructureMetadataEditorHolder {
        private static final LegacyStructureMetadataEditor INSTANCE = new LegacyStructureMetadataEditor();
    }

    /**
     * The list authoring tool and the copy service reuse the shared library, so structures they
     * write appear in the index other commands use.
     */
    private static final class LegacyStructureListAuthoringHolder {
        private static final LegacyStructureListAuthoring INSTANCE = new LegacyStructureListAuthoring(legacyStructureLibrary(), metadataEditor());
    }

    private static final class LegacyStructureCopyServiceHolder {
        private static final LegacyStructureCopyService INSTANCE = new LegacyStructureCopyService(
                legacyStructureLibrary(),
                new LegacyStructureWriter()
        );
    }

    private static final class LegacyClipboardManagerHolder {
        private static final LegacyClipboardManager INSTANCE = new LegacyClipboardManager();
    }
}
