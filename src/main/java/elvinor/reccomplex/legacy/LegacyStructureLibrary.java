/*
 * Indexes .rcst structure files from the mod's own contents, development resource folders, the
 * config directory and extra roots, and loads them by id. Each root is scanned into entries stored
 * under several lowercased aliases, and the first root to claim an alias keeps it, so the order in
 * roots() sets precedence, with bundled roots ahead of user roots. The index is built lazily and
 * cached per instance, and a global epoch bumped by invalidateAllIndexes makes every instance
 * rebuild on its next lookup. Loads first try the id as a direct file path, then the index, and a
 * separate user-only map serves callers that exclude bundled structures.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;

public final class LegacyStructureLibrary {
    private static final String STRUCTURE_ROOT = "structures";
    private static final String ASSET_ROOT = "assets/reccomplex/structures";
    private static final String ACTIVE_PREFIX = "active/";
    private static final String ACTIVE_STRUCTURES_PREFIX = "active/structures/";
    private static final String EXTENSION = ".rcst";
    /**
     * Global generation counter shared by all instances; an instance's cache is valid only while
     * its cachedIndexEpoch equals this value.
     */
    private static volatile long indexEpoch;

    private final ZipLegacyStructureLoader loader;
    private final List<Path> extraRoots;
    private final List<JarContents> extraBundledContents;
    /**
     * Starts at -1 so it can never match the counter, which starts at 0, before the first build.
     */
    private volatile long cachedIndexEpoch = -1L;
    private volatile StructureIndex cachedIndex;

    public LegacyStructureLibrary(ZipLegacyStructureLoader loader) {
        this(loader, List.of());
    }

    public LegacyStructureLibrary(ZipLegacyStructureLoader loader, List<Path> extraRoots) {
        this(loader, extraRoots, List.of());
    }

    /**
     * The lists are copied, so later changes by the caller do not affect the roots this instance
     * scans.
     */
    LegacyStructureLibrary(ZipLegacyStructureLoader loader, List<Path> extraRoots, List<JarContents> extraBundledContents) {
        this.loader = loader;
        this.extraRoots = List.copyOf(extraRoots);
        this.extraBundledContents = List.copyOf(extraBundledContents);
    }

    /**
     * Lists every display id from all roots.
     */
    public List<String> availableIds() {
        return displayIds(index().all());
    }

    public List<String> availableBrowserIds(boolean includeBundledStructures) {
        return displayIds(sourceFilteredIndex(includeBundledStructures));
    }

    public List<String> availableWorldgenIds(boolean includeBundledStructures) {
        return displayIds(sourceFilteredIndex(includeBundledStructures));
    }

    /**
     * distinct is needed because each entry sits under up to three alias keys. Separate files can
     * also share a display id, for example "active/oak.rcst" and "oak.rcst" both show as "oak",
     * and they collapse into one name.
     */
    private static List<String> displayIds(Map<String, StructureEntry> entries) {
        return entries.values().stream()
                .map(StructureEntry::displayId)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * An id that names an existing file, relative to the working directory, bypasses the index
     * entirely. Otherwise the normalized id is looked up, and an unknown id gives an empty
     * Optional while loader errors propagate.
     */
    public Optional<LegacyStructure> load(String requestedId, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
        Optional<Path> directPath = directPath(requestedId);
        if (directPath.isPresent()) {
            return Optional.of(loader.load(directPath.get(), report));
        }

        StructureEntry entry = index().all().get(normalizeId(requestedId));
        if (entry == null) {
            return Optional.empty();
        }
        return Optional.of(entry.load(loader, report));
    }

    /**
     * Direct file paths bypass the bundled filter; only index lookups are restricted to user roots
     * when includeBundledStructures is false.
     */
    public Optional<LegacyStructure> loadWorldgenDefault(String requestedId, LegacyConversionReport report, boolean includeBundledStructures) throws IOException, LegacyStructureLoadException {
        Optional<Path> directPath = directPath(requestedId);
        if (directPath.isPresent()) {
            return Optional.of(loader.load(directPath.get(), report));
        }
        StructureEntry entry = sourceFilteredIndex(includeBundledStructures).get(normalizeId(requestedId));
        if (entry == null) {
            return Optional.empty();
        }
        return Optional.of(entry.load(loader, report));
    }

    /**
     * Also clears LegacyBlockCollectionCache, so cached block data is dropped together with the
     * indexes.
     */
    public static void invalidateAllIndexes() {
        indexEpoch++;
        LegacyBlockCollectionCache.invalidateAll();
    }

    static long indexEpoch() {
        return indexEpoch;
    }

    private Map<String, StructureEntry> sourceFilteredIndex(boolean includeBundledStructures) {
        StructureIndex index = index();
        return includeBundledStructures ? index.all() : index.userOnly();
    }

    /**
     * Double-checked caching: the fast path reads without locking, and the lock path re-reads both
     * values so only one thread rebuilds. The epoch is captured before loadIndex runs, so an
     * invalidation during scanning leaves a stale epoch stored and forces another rebuild on the
     * next call.
     */
    private StructureIndex index() {
        long epoch = indexEpoch;
        StructureIndex cached = cachedIndex;
        if (cached != null && cachedIndexEpoch == epoch) {
            return cached;
        }
        synchronized (this) {
            cached = cachedIndex;
            epoch = indexEpoch;
            if (cached != null && cachedIndexEpoch == epoch) {
                return cached;
            }
            cached = loadIndex();
            cachedIndex = cached;
            cachedIndexEpoch = epoch;
            return cached;
        }
    }

    /**
     * A root whose scan throws is logged and skipped, and the remaining roots are still indexed.
     * Both maps are frozen with Map.copyOf, so the cached index cannot change after it is built.
     */
    private StructureIndex loadIndex() {
        Map<String, StructureEntry> entries = new LinkedHashMap<>();
        Map<String, StructureEntry> userEntries = new LinkedHashMap<>();
        for (StructureRoot root : roots()) {
            try {
                root.scan().forEach(entry -> {
                    addEntry(entries, entry.relative(), entry.handle());
                    if (root.source() == StructureSource.USER) {
                        addEntry(userEntries, entry.relative(), entry.handle());
                    }
                });
            } catch (IOException e) {
                RecurrentComplex.LOGGER.warn("Failed to scan legacy RC structure root {}", root.description(), e);
            } catch (RuntimeException e) {
                RecurrentComplex.LOGGER.warn("Failed to scan legacy RC structure root {}", root.description(), e);
            }
        }
        return new StructureIndex(Map.copyOf(entries), Map.copyOf(userEntries));
    }

    private static boolean isActiveOrLooseStructurePath(Path root, Path path) {
        return isActiveOrLooseStructurePath(normalizeSeparators(root.relativize(path)));
    }

    /**
     * Accepts files directly at the root or anywhere under active/. "oak.rcst" and
     * "active/trees/oak.rcst" pass, while "inactive/oak.rcst" does not.
     */
    private static boolean isActiveOrLooseStructurePath(String relative) {
        return !relative.contains("/") || relative.startsWith(ACTIVE_PREFIX);
    }

    /**
     * Expects relative to end with the extension, which both scanners guarantee.
     * "active/structures/trees/Oak.rcst" gives noExtension "active/structures/trees/Oak", display
     * id "trees/Oak" and file id "Oak". The aliases stored are "active/structures/trees/oak",
     * "trees/oak" and "oak".
     */
    private static void addEntry(Map<String, StructureEntry> entries, String relative, StructureHandle handle) {
        String noExtension = relative.substring(0, relative.length() - EXTENSION.length());
        String displayId = displayId(noExtension);
        StructureEntry entry = new StructureEntry(displayId, handle);
        putAlias(entries, noExtension, entry);
        putAlias(entries, displayId, entry);
        putAlias(entries, fileId(relative), entry);
    }

    /**
     * The longer prefix is tested first, because "active/" would also match "active/structures/"
     * and leave a "structures/" prefix behind.
     */
    private static String displayId(String noExtension) {
        if (noExtension.startsWith(ACTIVE_STRUCTURES_PREFIX)) {
            return noExtension.substring(ACTIVE_STRUCTURES_PREFIX.length());
        }
        if (noExtension.startsWith(ACTIVE_PREFIX)) {
            return noExtension.substring(ACTIVE_PREFIX.length());
        }
        return noExtension;
    }

    /**
     * putIfAbsent keeps the first entry for an alias, so earlier roots and earlier-sorted files
     * win.
     */
    private static void putAlias(Map<String, StructureEntry> entries, String alias, StructureEntry entry) {
        entries.putIfAbsent(normalizeId(alias), entry);
    }

    /**
     * Order is precedence: mod contents, extra bundled contents, build/resources and
     * src/main/resources relative to the working directory, the config folder, then extra roots. A
     * failing mod-list or config lookup only drops that root.
     */
    private List<StructureRoot> roots() {
        List<StructureRoot> roots = new ArrayList<>();
        try {
            IModFileInfo fileInfo = ModList.get().getModFileById("reccomplex");
            if (fileInfo != null) {
                addContentRoot(roots, fileInfo.getFile().getContents(), "reccomplex mod contents", StructureSource.BUNDLED);
            }
        } catch (RuntimeException ignored) {
            // Mod list unavailable; skip the bundled mod contents.
        }
        extraBundledContents.forEach(contents -> addContentRoot(roots, contents, "test bundled contents", StructureSource.BUNDLED));
        addRoot(roots, Path.of("build", "resources", "main", "assets", "reccomplex", STRUCTURE_ROOT), StructureSource.BUNDLED);
        addRoot(roots, Path.of("src", "main", "resources", "assets", "reccomplex", STRUCTURE_ROOT), StructureSource.BUNDLED);
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null) {
                addRoot(roots, configDir.resolve("reccomplex").resolve(STRUCTURE_ROOT), StructureSource.USER);
            }
        } catch (RuntimeException ignored) {
            // Config directory unavailable; skip the user root.
        }
        extraRoots.forEach(root -> addRoot(roots, root, StructureSource.USER));
        return roots;
    }

    private static void addRoot(List<StructureRoot> roots, Path path, StructureSource source) {
        if (path == null) {
            return;
        }
        // A directory path already present, compared with equals, is not added twice.
        if (roots.stream().noneMatch(root -> root instanceof DirectoryStructureRoot directory && directory.path().equals(path))) {
            roots.add(new DirectoryStructureRoot(path, source));
        }
    }

    private static void addContentRoot(List<StructureRoot> roots, JarContents contents, String description, StructureSource source) {
        if (contents == null) {
            return;
        }
        // Contents are compared by identity, so the same JarContents object is scanned once.
        if (roots.stream().noneMatch(root -> root instanceof ContentStructureRoot content && content.contents() == contents)) {
            roots.add(new ContentStructureRoot(contents, ASSET_ROOT, description, source));
        }
    }

    /**
     * Tries the id as given, then with .rcst appended. A string that is not a valid path throws a
     * RuntimeException, which is caught so the caller falls back to the index.
     */
    private static Optional<Path> directPath(String requestedId) {
        try {
            Path path = Path.of(requestedId);
            if (Files.isRegularFile(path)) {
                return Optional.of(path);
            }
            Path rcstPath = Path.of(requestedId + EXTENSION);
            if (Files.isRegularFile(rcstPath)) {
                return Optional.of(rcstPath);
            }
        } catch (RuntimeException ignored) {
            // Not a usable file path; fall back to the index lookup.
        }
        return Optional.empty();
    }

    /**
     * Lowercases, so index lookups are case-insensitive: " Trees\Oak.RCST" gives "trees/oak".
     * Unlike normalizeExportId it neither validates segments nor strips leading slashes.
     */
    private static String normalizeId(String id) {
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
     * Returns "" for entries outside the root or for the root itself, and the scanner skips those.
     * Root "assets/reccomplex/structures" with "assets/reccomplex/structures/active/oak.rcst"
     * gives "active/oak.rcst".
     */
    private static String stripRoot(String rootPrefix, String path) {
        String normalizedRoot = normalizeSeparators(rootPrefix);
        if (!normalizedRoot.endsWith("/")) {
            normalizedRoot += "/";
        }
        String normalizedPath = normalizeSeparators(path);
        return normalizedPath.startsWith(normalizedRoot) ? normalizedPath.substring(normalizedRoot.length()) : "";
    }

    /**
     * "active/trees/Oak.rcst" gives "Oak"; case is kept here and lowered later by putAlias.
     */
    private static String fileId(String relative) {
        String fileName = relative.substring(relative.lastIndexOf('/') + 1);
        return fileName.substring(0, fileName.length() - EXTENSION.length());
    }

    /**
     * Decides whether a root's entries also go into the user-only map.
     */
    private enum StructureSource {
        BUNDLED,
        USER
    }

    private interface StructureRoot {
        StructureSource source();

        String description();

        List<ScannedStructureEntry> scan() throws IOException;
    }

    private record DirectoryStructureRoot(Path path, StructureSource source) implements StructureRoot {
        @Override
        public String description() {
            return path.toString();
        }

        @Override
        public List<ScannedStructureEntry> scan() throws IOException {
            // A missing directory is not an error, and most development and config roots may not
            // exist.
            if (!Files.exists(path)) {
                return List.of();
            }
            // The stream from Files.walk holds open directory handles, so it is closed by
            // try-with-resources. Sorting by relative path makes alias precedence within a root
            // independent of filesystem order.
            try (Stream<Path> stream = Files.walk(path)) {
                return stream.filter(Files::isRegularFile)
                        .filter(file -> isActiveOrLooseStructurePath(path, file))
                        .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                        .sorted(Comparator.comparing(
                                file -> normalizeSeparators(path.relativize(file)),
                                String.CASE_INSENSITIVE_ORDER
                        ))
                        .map(file -> new ScannedStructureEntry(
                                normalizeSeparators(path.relativize(file)),
                                new PathStructureHandle(file)
                        ))
                        .toList();
            }
        }
    }

    private record ContentStructureRoot(JarContents contents, String rootPrefix, String description, StructureSource source) implements StructureRoot {
        @Override
        public List<ScannedStructureEntry> scan() {
            List<ScannedStructureEntry> entries = new ArrayList<>();
            contents.visitContent(rootPrefix, (entryName, resource) -> {
                String relative = stripRoot(rootPrefix, entryName);
                if (relative.isEmpty()) {
                    return;
                }
                if (!isActiveOrLooseStructurePath(relative)) {
                    return;
                }
                if (!relative.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
                    return;
                }
                entries.add(new ScannedStructureEntry(
                        relative,
                        new ContentStructureHandle(contents, entryName, fileId(relative), description + "!/" + entryName)
                ));
            });
            // Sorted for the same deterministic alias precedence as directory roots.
            entries.sort(Comparator.comparing(ScannedStructureEntry::relative, String.CASE_INSENSITIVE_ORDER));
            return entries;
        }
    }

    private interface StructureHandle {
        LegacyStructure load(ZipLegacyStructureLoader loader, LegacyConversionReport report) throws IOException, LegacyStructureLoadException;
    }

    private record PathStructureHandle(Path path) implements StructureHandle {
        @Override
        public LegacyStructure load(ZipLegacyStructureLoader loader, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
            return loader.load(path, report);
        }
    }

    private record ContentStructureHandle(JarContents contents, String entryName, String fallbackId, String sourceName) implements StructureHandle {
        @Override
        public LegacyStructure load(ZipLegacyStructureLoader loader, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
            // openFile returning null is turned into NoSuchFileException; the stream is closed
            // once the loader returns.
            try (InputStream stream = contents.openFile(entryName)) {
                if (stream == null) {
                    throw new NoSuchFileException(sourceName);
                }
                return loader.load(sourceName, fallbackId, stream);
            }
        }
    }

    private record ScannedStructureEntry(String relative, StructureHandle handle) {
    }

    /**
     * Both maps are keyed by normalized aliases; userOnly holds only entries from USER roots.
     */
    private record StructureIndex(Map<String, StructureEntry> all, Map<String, StructureEntry> userOnly) {
    }

    private record StructureEntry(String displayId, StructureHandle handle) {
        LegacyStructure load(ZipLegacyStructureLoader loader, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
            return handle.load(loader, report);
        }
    }
}
