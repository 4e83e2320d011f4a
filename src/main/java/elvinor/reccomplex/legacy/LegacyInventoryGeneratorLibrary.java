/*
 * Builds and caches a lookup of legacy inventory-generator definitions, which are JSON files
 * ending in .rcig. Bundled jar contents are scanned first: the mod's own file, then any extra
 * contents. Loose directories follow: build output, source resources, then the config folder. Only
 * files sitting directly in a root or under active/ are read. Each parsed generator is stored
 * under several lowercased aliases, and the first file to claim an alias keeps it. The index is
 * rebuilt when the shared epoch moves past the one it was built at. Load failures are warned about
 * once per source, through a set shared by all instances.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;

public final class LegacyInventoryGeneratorLibrary {
    private static final String STRUCTURE_ROOT = "structures";
    private static final String ASSET_ROOT = "assets/reccomplex/structures";
    private static final String ACTIVE_PREFIX = "active/";
    private static final String ACTIVE_INVENTORY_PREFIX = "active/inventory/";
    private static final String EXTENSION = ".rcig";
    /**
     * Static and shared by every instance, so a broken file is warned about only once per session.
     * Entries are only removed by clearLoadFailuresForTests.
     */
    private static final Set<String> LOGGED_LOAD_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Any key outside these sets marks the generator as holding advanced legacy data. The entry is
     * still loaded.
     */
    private static final Set<String> SUPPORTED_ROOT_KEYS = Set.of("version", "inventoryGeneratorID", "minItems", "maxItems", "items", "contents");
    private static final Set<String> SUPPORTED_ENTRY_KEYS = Set.of("item", "weight", "min", "max", "genMin", "genMax");
    private static final Set<String> SUPPORTED_ITEM_KEYS = Set.of("id", "damage", "count", "tag", "tagBase64");

    /** Bumped by invalidate(), so every instance rescans, each placer's own library too. */
    private static volatile long indexEpoch;

    /**
     * Scanned after the mod's own jar, so aliases from the mod file win over these.
     */
    private final List<JarContents> extraBundledContents;
    /**
     * Built lazily on first lookup and replaced with an immutable copy; null or an older epoch means
     * the next lookup rescans everything.
     */
    private Map<String, LegacyInventoryGenerator> cachedIndex;
    private long cachedIndexEpoch;

    /**
     * With no extra contents, only the mod's own jar and the loose roots are scanned.
     */
    public LegacyInventoryGeneratorLibrary() {
        this(List.of());
    }

    LegacyInventoryGeneratorLibrary(List<JarContents> extraBundledContents) {
        this.extraBundledContents = List.copyOf(extraBundledContents);
    }

    /**
     * The requested id goes through the same normalization as the stored aliases. For example, "
     * Active\Inventory\Chest.RCIG " becomes "active/inventory/chest". The result is empty when no
     * alias matches.
     */
    public Optional<LegacyInventoryGenerator> load(String requestedId) {
        return Optional.ofNullable(index().get(normalizeId(requestedId)));
    }

    /**
     * One generator is stored under up to four aliases, so the ids are deduplicated before
     * sorting.
     */
    public List<String> availableIds() {
        return index().values().stream()
                .map(LegacyInventoryGenerator::id)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Only moves the epoch. Each instance notices the change and rescans on its next lookup.
     */
    public void invalidate() {
        indexEpoch++;
    }

    private Map<String, LegacyInventoryGenerator> index() {
        // The epoch is read before scanning and stored with the result. An invalidate() that lands
        // during the scan therefore leaves the cache stale and forces another rescan.
        long epoch = indexEpoch;
        if (cachedIndex != null && cachedIndexEpoch == epoch) return cachedIndex;

        Map<String, LegacyInventoryGenerator> entries = new LinkedHashMap<>();

        for (JarContents contents : bundledContents()) {
            scanContentRoot(entries, contents);
        }

        for (Path root : roots()) {
            // Roots that do not exist, such as build folders outside a development setup, are
            // skipped without a warning.
            if (!Files.exists(root)) continue;

            // If a walk fails partway, entries already added from this root stay in the map and
            // later roots are still scanned.
            try (Stream<Path> stream = Files.walk(root)) {
                stream
                        .filter(Files::isRegularFile)
                        .filter(path -> isActiveOrLooseResourcePath(root, path))
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                        .sorted(Comparator.comparing(path -> normalizeSeparators(root.relativize(path)), String.CASE_INSENSITIVE_ORDER))
                        .forEach(path -> addEntry(entries, root, path));
            } catch (IOException | UncheckedIOException e) {
                RecurrentComplex.LOGGER.warn("Failed to scan legacy RC inventory-generator root {}", root, e);
            }
        }

        // Insertion order only mattered for first-wins while building, so an unordered immutable
        // copy is enough to serve lookups.
        cachedIndex = Map.copyOf(entries);
        cachedIndexEpoch = epoch;
        return cachedIndex;
    }

    private static boolean isActiveOrLooseResourcePath(Path root, Path path) {
        return isActiveOrLooseResourcePath(normalizeSeparators(root.relativize(path)));
    }

    private static boolean isActiveOrLooseResourcePath(String relative) {
        // "chest.rcig" and "active/inventory/chest.rcig" pass, while "disabled/chest.rcig" is
        // rejected. The "active/" check is case-sensitive.
        return !relative.contains("/") || relative.startsWith(ACTIVE_PREFIX);
    }

    private static void addEntry(Map<String, LegacyInventoryGenerator> entries, Path root, Path path) {
        String relative = normalizeSeparators(root.relativize(path));
        addEntry(entries, relative, path.toString(), fileId(relative), () -> load(path, fileId(relative)));
    }

    private static void addEntry(Map<String, LegacyInventoryGenerator> entries, String relative, String source, String fileId, ThrowingGeneratorSupplier supplier) {
        // Trimming by length works even when the extension's case differs. For
        // "active/inventory/Loot.rcig", noExtension is "active/inventory/Loot", and both displayId
        // and fileId are "Loot".
        String noExtension = relative.substring(0, relative.length() - EXTENSION.length());
        String displayId = noExtension.startsWith(ACTIVE_INVENTORY_PREFIX)
                ? noExtension.substring(ACTIVE_INVENTORY_PREFIX.length())
                : noExtension;

        // A parse or read error drops only this file and the scan continues. The aliases are added
        // only after a successful load.
        try {
            LegacyInventoryGenerator generator = supplier.get();

            // Aliases are added from most to least specific: full path, path without
            // active/inventory/, file name, then the id declared inside the file.
            putAlias(entries, noExtension, generator);
            putAlias(entries, displayId, generator);
            putAlias(entries, fileId, generator);
            putAlias(entries, generator.id(), generator);
        } catch (IOException | RuntimeException e) {
            logLoadFailure(source, e);
        }
    }

    /**
     * The first failure for a source is a warning. Repeats are logged at debug level only.
     */
    private static void logLoadFailure(String source, Exception exception) {
        if (rememberLoadFailure(source)) {
            RecurrentComplex.LOGGER.warn("Failed to load legacy RC inventory generator {}: {}. This file will be skipped; repeated failures for this file are suppressed this session.", source, exception.toString());
            RecurrentComplex.LOGGER.debug("Legacy RC inventory generator failure details for {}", source, exception);
        } else {
            RecurrentComplex.LOGGER.debug("Skipped previously failed legacy RC inventory generator {}: {}", source, exception.toString());
        }
    }

    /**
     * Absolute, normalized path strings are recorded, so two relative spellings of one file count
     * as the same source.
     */
    static boolean rememberLoadFailure(Path path) {
        return rememberLoadFailure(path.toAbsolutePath().normalize().toString());
    }

    private static boolean rememberLoadFailure(String source) {
        return LOGGED_LOAD_FAILURES.add(source);
    }

    static void clearLoadFailuresForTests() {
        LOGGED_LOAD_FAILURES.clear();
    }

    static LegacyInventoryGenerator load(Path path, String fallbackId) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            return load(path.toString(), fallbackId, reader);
        }
    }

    static LegacyInventoryGenerator load(String source, String fallbackId, InputStream stream) throws IOException {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return load(source, fallbackId, reader);
        }
    }

    /**
     * getAsJsonObject throws when the top-level JSON is not an object, and the caller's catch
     * turns that into a skipped file.
     */
    private static LegacyInventoryGenerator load(String source, String fallbackId, Reader reader) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

        // A missing version is treated as version 1, which enables the genMin/genMax keys below.
        int version = getInt(json, "version", 1);
        String id = getString(json, "inventoryGeneratorID", fallbackId);

        LegacyInventoryGenerator.Builder builder = LegacyInventoryGenerator.builder(id)
                .itemCountRange(getInt(json, "minItems", 4), getInt(json, "maxItems", 8));
        if (hasUnsupportedKeys(json, SUPPORTED_ROOT_KEYS)) {
            builder.advancedLegacyData(true);
        }

        // "items" is preferred over "contents". If neither holds an array, the generator has no
        // entries.
        JsonArray entries = json.has("items") && json.get("items").isJsonArray()
                ? json.getAsJsonArray("items")
                : json.has("contents") && json.get("contents").isJsonArray()
                ? json.getAsJsonArray("contents")
                : new JsonArray();

        for (JsonElement element : entries) {
            if (element.isJsonObject()) {
                addLootEntry(builder, element.getAsJsonObject(), version);
            } else {
                // Non-object elements are skipped, but they still mark the generator as advanced.
                builder.advancedLegacyData(true);
            }
        }

        return builder.build();
    }

    private static void addLootEntry(LegacyInventoryGenerator.Builder builder, JsonObject entry, int version) {
        if (hasUnsupportedKeys(entry, SUPPORTED_ENTRY_KEYS)) {
            builder.advancedLegacyData(true);
        }

        JsonObject item = entry.getAsJsonObject("item");
        // An entry without an item object adds nothing. Any unsupported entry keys have already
        // flagged the generator.
        if (item == null) return;
        if (hasUnsupportedKeys(item, SUPPORTED_ITEM_KEYS)) {
            builder.advancedLegacyData(true);
        }

        String itemId = getString(item, "id", "");
        // A blank or missing item id drops the entry.
        if (itemId.isBlank()) return;

        double weight = getDouble(entry, "weight", 0.0D);
        // Version 1 prefers the gen* keys. For {"genMin":2,"min":5}, version 1 yields 2 and
        // version 2 yields 5.
        int min = version == 1 && entry.has("genMin") ? getInt(entry, "genMin", 1) : getInt(entry, "min", 1);
        int max = version == 1 && entry.has("genMax") ? getInt(entry, "genMax", 1) : getInt(entry, "max", 1);
        int damage = getInt(item, "damage", 0);
        int count = getInt(item, "count", 1);
        // Raw tag data is not interpreted here. It is only flagged and passed on to the builder.
        boolean hasLegacyTag = item.has("tag") || item.has("tagBase64");
        if (hasLegacyTag) {
            builder.advancedLegacyData(true);
        }

        builder.addEntry(itemId, damage, count, min, max, weight, hasLegacyTag);
    }

    /**
     * The first two roots are relative to the working directory, and the config root comes from
     * the loader.
     */
    private List<Path> roots() {
        List<Path> roots = new ArrayList<>();

        roots.add(Path.of("build", "resources", "main", "assets", "reccomplex", STRUCTURE_ROOT));
        roots.add(Path.of("src", "main", "resources", "assets", "reccomplex", STRUCTURE_ROOT));
        roots.add(FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve(STRUCTURE_ROOT));

        return roots.stream().distinct().toList();
    }

    private List<JarContents> bundledContents() {
        List<JarContents> contents = new ArrayList<>();
        try {
            IModFileInfo fileInfo = ModList.get().getModFileById("reccomplex");
            if (fileInfo != null) {
                contents.add(fileInfo.getFile().getContents());
            }
        } catch (RuntimeException ignored) {
            // Without a mod list, only the extra bundled contents are scanned.
        }
        contents.addAll(extraBundledContents);
        // Duplicate contents are scanned only once.
        return contents.stream().distinct().toList();
    }

    private static void scanContentRoot(Map<String, LegacyInventoryGenerator> entries, JarContents contents) {
        record ContentEntry(String relative, String entryName, String source) {
        }

        // Matches are collected first and then sorted, so alias precedence does not depend on the
        // order of the visit.
        List<ContentEntry> contentEntries = new ArrayList<>();
        try {
            contents.visitContent(ASSET_ROOT, (entryName, resource) -> {
                String relative = stripRoot(ASSET_ROOT, entryName);
                // stripRoot returns "" for the root itself or for paths outside it.
                if (relative.isEmpty()) return;
                if (!isActiveOrLooseResourcePath(relative)) return;
                if (!relative.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) return;
                // The source string has the form "<jar path>!/assets/reccomplex/structures/...".
                // It is used in log messages and as the failure key.
                contentEntries.add(new ContentEntry(relative, entryName, contents.getPrimaryPath() + "!/" + entryName));
            });
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Failed to scan legacy RC inventory-generator root {}", contents.getPrimaryPath(), e);
            return;
        }

        contentEntries.sort(Comparator.comparing(ContentEntry::relative, String.CASE_INSENSITIVE_ORDER));
        for (ContentEntry entry : contentEntries) {
            addEntry(entries, entry.relative(), entry.source(), fileId(entry.relative()), () -> {
                // Each file is opened only when its supplier runs. A null stream is turned into an
                // IOException that addEntry logs.
                try (InputStream stream = contents.openFile(entry.entryName())) {
                    if (stream == null) {
                        throw new IOException(entry.source() + " could not be opened");
                    }
                    return load(entry.source(), fileId(entry.relative()), stream);
                }
            });
        }
    }

    private static void putAlias(Map<String, LegacyInventoryGenerator> entries, String alias, LegacyInventoryGenerator generator) {
        // putIfAbsent means an id declared inside a later file cannot take over an alias that an
        // earlier file already holds.
        entries.putIfAbsent(normalizeId(alias), generator);
    }

    private static String normalizeId(String id) {
        // Trims, turns backslashes into slashes, strips a case-insensitive .rcig and lowercases.
        // For example, "A\B.Rcig" becomes "a/b".
        String normalized = id.trim().replace('\\', '/');
        if (normalized.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
            normalized = normalized.substring(0, normalized.length() - EXTENSION.length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private static String normalizeSeparators(Path path) {
        return path.toString().replace('\\', '/');
    }

    private static String normalizeSeparators(String path) {
        return path.replace('\\', '/');
    }

    /**
     * With the root "assets/reccomplex/structures", the entry
     * "assets/reccomplex/structures/active/x.rcig" yields "active/x.rcig".
     */
    private static String stripRoot(String rootPrefix, String path) {
        String normalizedRoot = normalizeSeparators(rootPrefix);
        if (!normalizedRoot.endsWith("/")) normalizedRoot = normalizedRoot + "/";

        String normalizedPath = normalizeSeparators(path);
        return normalizedPath.startsWith(normalizedRoot) ? normalizedPath.substring(normalizedRoot.length()) : "";
    }

    /**
     * Keeps the case of the name. For example, "active/inventory/Chest.rcig" gives "Chest". The
     * caller guarantees the extension is present.
     */
    private static String fileId(String relative) {
        String fileName = relative.substring(relative.lastIndexOf('/') + 1);
        return fileName.substring(0, fileName.length() - EXTENSION.length());
    }

    /**
     * Lets jar and file loaders both throw IOException into the catch in addEntry.
     */
    @FunctionalInterface
    private interface ThrowingGeneratorSupplier {
        LegacyInventoryGenerator get() throws IOException;
    }

    /**
     * A non-primitive value falls back to the default. A primitive of the wrong kind, such as
     * "abc" for an int, throws, and the whole file fails.
     */
    private static String getString(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback;
    }

    private static double getDouble(JsonObject json, String key, double fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsDouble() : fallback;
    }

    private static boolean hasUnsupportedKeys(JsonObject json, Set<String> supportedKeys) {
        for (String key : json.keySet()) {
            if (!supportedKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

}
