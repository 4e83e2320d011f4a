/*
 * Finds schematic files by name under one or more root folders and reads them through a schematic
 * reader. Names are relative, slash-separated paths without an extension. normalizeName turns user
 * input into that form or rejects it, and both resolve and exportPath build paths from its result.
 * Lookups try the roots in order and, within each root, the .schem, .schematic and .nbt extensions
 * in that order; listings merge all roots and hide extensions.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class LegacySchematicLibrary {
    public static final String SPONGE_EXTENSION = ".schem";
    public static final String LEGACY_EXTENSION = ".schematic";
    public static final String STRUCTURE_TEMPLATE_EXTENSION = ".nbt";

    private static final List<String> EXTENSIONS = List.of(SPONGE_EXTENSION, LEGACY_EXTENSION, STRUCTURE_TEMPLATE_EXTENSION);

    private final List<Path> roots;
    private final LegacySchematicReader reader;

    public LegacySchematicLibrary(Path root) {
        this(root, new LegacySchematicReader());
    }

    public LegacySchematicLibrary(Path root, LegacySchematicReader reader) {
        this(List.of(root), reader);
    }

    public LegacySchematicLibrary(List<Path> roots) {
        this(roots, new LegacySchematicReader());
    }

    /**
     * At least one root is required because root() and exportPath use the first one.
     */
    public LegacySchematicLibrary(List<Path> roots, LegacySchematicReader reader) {
        if (roots == null || roots.isEmpty()) {
            throw new IllegalArgumentException("Schematic library requires at least one root");
        }
        this.roots = List.copyOf(roots);
        this.reader = reader;
    }

    public Path root() {
        return roots.get(0);
    }

    public List<Path> roots() {
        return roots;
    }

    /**
     * A name found under several roots or with several extensions is listed once, in
     * case-insensitive order.
     */
    public List<String> availableNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Path root : roots) {
            names.addAll(availableNames(root));
        }
        return names.stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * A missing root contributes nothing. A scan failure is logged and also treated as empty, so
     * one bad root does not hide the others.
     */
    private static List<String> availableNames(Path root) {
        if (!Files.isDirectory(root)) {
            return List.of();
        }

        try (Stream<Path> stream = Files.walk(root)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(LegacySchematicLibrary::isSchematicFile)
                    .map(path -> displayName(root, path))
                    .distinct()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (IOException | UncheckedIOException e) {
            RecurrentComplex.LOGGER.warn("Failed to scan RC schematic root {}", root, e);
            return List.of();
        }
    }

    /**
     * Matches substrings without regard to case; a null or blank filter returns every name.
     */
    public List<String> filterNames(String filter) {
        String normalized = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return availableNames().stream()
                .filter(name -> normalized.isBlank() || name.toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
    }

    /**
     * Returns empty when no file matches, but a malformed name throws IllegalArgumentException
     * from normalizeName instead. The reader gets the normalized name, not the caller's text.
     */
    public Optional<LegacyStructure> load(String requestedName, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
        Optional<Path> path = resolve(requestedName);
        if (path.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(reader.read(path.get(), normalizeName(requestedName), report));
    }

    /**
     * The first existing file wins, so an earlier root shadows a later one and a .schem shadows a
     * .schematic of the same name.
     */
    public Optional<Path> resolve(String requestedName) {
        String name = normalizeName(requestedName);
        for (Path root : roots) {
            Path base = resolveNormalized(root, name);
            for (String extension : EXTENSIONS) {
                // The extension is appended to the last segment, so root/ruins/tower becomes
                // root/ruins/tower.schem.
                Path candidate = base.resolveSibling(base.getFileName() + extension);
                if (Files.isRegularFile(candidate)) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Exports always go to the first root as a Sponge .schem file, whether or not that file
     * already exists.
     */
    public Path exportPath(String requestedName) {
        String name = normalizeName(requestedName);
        Path base = resolveNormalized(root(), name);
        return base.resolveSibling(base.getFileName() + SPONGE_EXTENSION).normalize();
    }

    /**
     * For example, " /ruins\Tower.SCHEM " becomes "ruins/Tower". Only one known extension is
     * stripped, matched without regard to case. Because split drops trailing empty pieces,
     * "ruins/" is accepted as "ruins".
     */
    public static String normalizeName(String requestedName) {
        String name = requestedName == null ? "" : requestedName.trim().replace('\\', '/');
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(LEGACY_EXTENSION)) {
            name = name.substring(0, name.length() - LEGACY_EXTENSION.length());
        } else if (lower.endsWith(SPONGE_EXTENSION)) {
            name = name.substring(0, name.length() - SPONGE_EXTENSION.length());
        } else if (lower.endsWith(STRUCTURE_TEMPLATE_EXTENSION)) {
            name = name.substring(0, name.length() - STRUCTURE_TEMPLATE_EXTENSION.length());
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.isBlank()) {
            throw new IllegalArgumentException("Schematic name must not be blank");
        }

        String[] segments = name.split("/");
        for (String segment : segments) {
            // Rejecting empty, '.' and '..' segments keeps the joined path from stepping above the
            // root through '..', and a doubled slash such as "a//b" fails here.
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("Schematic name must not contain blank, '.', or '..' path segments");
            }
            if (!segment.matches("[A-Za-z0-9._-]+")) {
                throw new IllegalArgumentException("Schematic name segment '" + segment + "' contains unsupported characters");
            }
        }
        return String.join("/", segments);
    }

    private static Path resolveNormalized(Path root, String normalizedName) {
        Path path = root;
        for (String segment : normalizedName.split("/")) {
            path = path.resolve(segment);
        }
        return path.normalize();
    }

    private static boolean isSchematicFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    /**
     * Strips the first matching extension without regard to case and uses forward slashes, so
     * listed names have the form normalizeName produces.
     */
    private static String displayName(Path root, Path path) {
        String relative = root.relativize(path).toString().replace('\\', '/');
        String lower = relative.toLowerCase(Locale.ROOT);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return relative.substring(0, relative.length() - extension.length());
            }
        }
        return relative;
    }
}
