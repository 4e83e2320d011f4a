/*
 * Creates, lists, shows, edits and deletes RC inventory generator files (".rcig") in the config
 * folder reccomplex/structures/active, with an "inventory" subfolder there as a second place to
 * look for existing files. Reads go through a LegacyInventoryGeneratorLibrary. Each edit
 * normalizes the id, finds the file on disk, rebuilds an immutable generator with the change,
 * writes it back as JSON and then calls library.invalidate() so later lookups see the new file.
 * Errors the user can correct come back as a Result with a message. A bad id throws
 * IllegalArgumentException and file access can throw IOException.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Operations for listing, showing and editing RC inventory generator files in the config directory.
 */
public final class LegacyLootAuthoring {
    /**
     * One shared instance; pretty printing keeps the written files readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * pathFor adds this suffix and normalizeId strips it ignoring case, so "chest", "chest.rcig"
     * and "chest.RCIG" all name the same file.
     */
    private static final String EXTENSION = ".rcig";

    private LegacyLootAuthoring() {
    }

    /**
     * New files are only written here; the legacy "inventory" subfolder is only searched for files
     * that already exist.
     */
    public static Path userInventoryRoot() {
        return userActiveRoot();
    }

    private static Path userActiveRoot() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("reccomplex")
                .resolve("structures")
                .resolve("active");
    }

    /**
     * Files found here can be edited and deleted in place, but create never writes into this
     * folder.
     */
    private static Path legacyUserInventoryRoot() {
        return userActiveRoot().resolve("inventory");
    }


    /**
     * A null or blank filter lists every id the library has. Otherwise the match is a
     * case-insensitive substring test on the trimmed filter: " Chest " becomes "chest" and matches
     * "dungeon_chest". An empty result is a failure, even when the library holds no generators at
     * all.
     */
    public static Result list(LegacyInventoryGeneratorLibrary library, String filter) {
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        List<String> ids = library.availableIds().stream()
                .filter(id -> needle.isBlank() || id.toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        if (ids.isEmpty()) {
            return Result.fail("No RC inventory generators match '" + filter + "'.");
        }
        return Result.ok("RC inventory generators (" + ids.size() + "): " + String.join(", ", ids));
    }

    /**
     * The lookup is left entirely to the library; the text comes from summary.
     */
    public static Result show(LegacyInventoryGeneratorLibrary library, String id) {
        Optional<LegacyInventoryGenerator> generator = library.load(id);
        if (generator.isEmpty()) {
            return Result.fail("No RC inventory generator matched '" + id + "'.");
        }
        return Result.ok(summary(generator.get()));
    }

    /**
     * The duplicate check asks the library, so any id it already knows blocks creation, not just
     * files in the config folder. The new generator has no entries and the builder's default item
     * range. It is written under the active root.
     */
    public static Result create(LegacyInventoryGeneratorLibrary library, String id) throws IOException {
        String normalized = normalizeId(id);
        if (library.load(normalized).isPresent()) {
            return Result.fail("Inventory generator '" + normalized + "' already exists.");
        }

        LegacyInventoryGenerator generator = LegacyInventoryGenerator.builder(normalized).build();
        save(generator);
        library.invalidate();

        return Result.ok("Created editable RC inventory generator '" + normalized + "'.");
    }


    /**
     * Deletes only a file that editablePath finds. When both the active file and the legacy file
     * exist, only the active one is removed by this call.
     */
    public static Result delete(LegacyInventoryGeneratorLibrary library, String id) throws IOException {
        String normalized = normalizeId(id);
        Optional<Path> path = editablePath(normalized);
        if (path.isEmpty()) {
            return Result.fail("Only editable config inventory generators can be deleted: " + normalized);
        }

        Files.delete(path.get());
        library.invalidate();
        return Result.ok("Deleted editable RC inventory generator '" + normalized + "'.");
    }

    /**
     * The editable check runs before the value check, so a missing file is reported first. Zero is
     * accepted here, unlike entry counts. Reversed bounds are swapped, so (5, 2) is stored as 2-5.
     */
    public static Result setRange(LegacyInventoryGeneratorLibrary library, String id, int min, int max) throws IOException {
        EditableGenerator editable = editable(id).orElse(null);
        if (editable == null) {
            return Result.fail("Only editable config inventory generators can be changed: " + id);
        }
        if (min < 0 || max < 0) {
            return Result.fail("Loot item range must be non-negative.");
        }

        LegacyInventoryGenerator generator = editable.generator();
        // Entries and advanced legacy data are carried over unchanged; only the range is replaced.
        LegacyInventoryGenerator edited = rebuild(generator, Math.min(min, max), Math.max(min, max), generator.entries());
        save(edited, editable.path());
        library.invalidate();
        return Result.ok("Updated '" + edited.id() + "' range to " + edited.minItems() + "-" + edited.maxItems() + ".");
    }

    /**
     * Appends an entry at the end, so it gets the next 1-based index shown by summary.
     */
    public static Result addEntry(LegacyInventoryGeneratorLibrary library, String id, String itemId, int min, int max, double weight) throws IOException {
        EditableGenerator editable = editable(id).orElse(null);
        if (editable == null) {
            return Result.fail("Only editable config inventory generators can be changed: " + id);
        }
        Optional<String> invalid = validateEntry(itemId, min, max, weight);
        if (invalid.isPresent()) {
            return Result.fail(invalid.get());
        }

        LegacyInventoryGenerator generator = editable.generator();
        List<LegacyInventoryGenerator.Entry> entries = new ArrayList<>(generator.entries());
        // New entries always use damage 0, count 1 and no legacy tag. min/max are stored in
        // ascending order.
        entries.add(new LegacyInventoryGenerator.Entry(itemId.trim(), 0, 1, Math.min(min, max), Math.max(min, max), weight, false));
        save(rebuild(generator, generator.minItems(), generator.maxItems(), entries), editable.path());
        library.invalidate();
        return Result.ok("Added loot entry to '" + generator.id() + "'.");
    }

    /**
     * The index is 1-based, matching the numbering in summary. It is checked before the entry
     * fields, so an out-of-range index is reported even when the fields are also invalid.
     */
    public static Result updateEntry(LegacyInventoryGeneratorLibrary library, String id, int index, String itemId, int min, int max, double weight) throws IOException {
        EditableGenerator editable = editable(id).orElse(null);
        if (editable == null) {
            return Result.fail("Only editable config inventory generators can be changed: " + id);
        }

        LegacyInventoryGenerator generator = editable.generator();
        if (index < 1 || index > generator.entries().size()) {
            return Result.fail("Entry index out of range: " + index);
        }
        Optional<String> invalid = validateEntry(itemId, min, max, weight);
        if (invalid.isPresent()) {
            return Result.fail(invalid.get());
        }

        List<LegacyInventoryGenerator.Entry> entries = new ArrayList<>(generator.entries());
        // Replacing an entry resets damage, count and the legacy tag to 0, 1 and false, whatever
        // the old entry had.
        entries.set(index - 1, new LegacyInventoryGenerator.Entry(itemId.trim(), 0, 1, Math.min(min, max), Math.max(min, max), weight, false));
        save(rebuild(generator, generator.minItems(), generator.maxItems(), entries), editable.path());
        library.invalidate();
        return Result.ok("Updated loot entry " + index + " in '" + generator.id() + "'.");
    }

    /**
     * The index is 1-based. Later entries move down by one, so index 3 becomes index 2 after
     * removing index 1.
     */
    public static Result removeEntry(LegacyInventoryGeneratorLibrary library, String id, int index) throws IOException {
        EditableGenerator editable = editable(id).orElse(null);
        if (editable == null) {
            return Result.fail("Only editable config inventory generators can be changed: " + id);
        }

        LegacyInventoryGenerator generator = editable.generator();
        if (index < 1 || index > generator.entries().size()) {
            return Result.fail("Entry index out of range: " + index);
        }

        List<LegacyInventoryGenerator.Entry> entries = new ArrayList<>(generator.entries());
        entries.remove(index - 1);
        save(rebuild(generator, generator.minItems(), generator.maxItems(), entries), editable.path());
        library.invalidate();
        return Result.ok("Removed loot entry " + index + " from '" + generator.id() + "'.");
    }

    public static String summary(LegacyInventoryGenerator generator) {
        StringBuilder builder = new StringBuilder();
        builder.append(generator.id()).append(": ").append(generator.minItems()).append("-").append(generator.maxItems())
                .append(" items, ").append(generator.entries().size()).append(" entries");
        for (int i = 0; i < Math.min(generator.entries().size(), 8); i++) {
            LegacyInventoryGenerator.Entry entry = generator.entries().get(i);
            builder.append("\n").append(i + 1).append(". ").append(entry.itemId())
                    .append(" x").append(Math.min(entry.min(), entry.max())).append("-").append(Math.max(entry.min(), entry.max()))
                    .append(" weight ").append(trimDouble(entry.weight()));
        }
        if (generator.entries().size() > 8) {
            builder.append("\n... ").append(generator.entries().size() - 8).append(" more");
        }
        return builder.toString();
    }

    /**
     * Trims the id, turns backslashes into slashes and strips the extension. It rejects a blank
     * result and any leading or doubled slash, "." or ".." segment, so the id cannot climb out of
     * the config folders. For example, " dungeons\chest.RCIG " becomes "dungeons/chest" and "../x"
     * throws. Case is kept.
     */
    public static String normalizeId(String id) {
        String normalized = id == null ? "" : id.trim().replace('\\', '/');
        if (normalized.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
            normalized = normalized.substring(0, normalized.length() - EXTENSION.length());
        }
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Inventory generator id must not be blank.");
        }
        for (String part : normalized.split("/")) {
            if (part.isBlank() || ".".equals(part) || "..".equals(part)) {
                throw new IllegalArgumentException("Unsafe inventory generator id: " + id);
            }
        }
        return normalized;
    }

    /**
     * Reads the file straight from disk, not from the library's cache, so edits always start from
     * what is currently saved.
     */
    private static Optional<EditableGenerator> editable(String id) throws IOException {
        String normalized = normalizeId(id);
        Optional<Path> path = editablePath(normalized);
        if (path.isEmpty()) {
            return Optional.empty();
        }
        // The generator id passed to load is the last path segment: "dungeons/chest" loads as
        // "chest".
        return Optional.of(new EditableGenerator(LegacyInventoryGeneratorLibrary.load(path.get(), fileId(normalized)), path.get()));
    }

    /**
     * Keeps the id and advanced legacy data and replaces the range and entries. Each entry is
     * re-added with all of its fields, including the legacy tag flag.
     */
    private static LegacyInventoryGenerator rebuild(LegacyInventoryGenerator generator, int min, int max, List<LegacyInventoryGenerator.Entry> entries) {
        LegacyInventoryGenerator.Builder builder = LegacyInventoryGenerator.builder(generator.id())
                .itemCountRange(min, max)
                .advancedLegacyData(generator.advancedLegacyData());
        for (LegacyInventoryGenerator.Entry entry : entries) {
            builder.addEntry(entry.itemId(), entry.damage(), entry.count(), entry.min(), entry.max(), entry.weight(), entry.hasLegacyTag());
        }
        return builder.build();
    }

    /**
     * Used only by create; the path is derived from the id under the active root.
     */
    private static void save(LegacyInventoryGenerator generator) throws IOException {
        save(generator, pathFor(generator.id()));
    }

    private static void save(LegacyInventoryGenerator generator, Path path) throws IOException {
        // Creates parent folders so that nested ids like "dungeons/chest" work. newBufferedWriter
        // with no options truncates an existing file and writes UTF-8.
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(toJson(generator), writer);
        }
    }

    private static JsonObject toJson(LegacyInventoryGenerator generator) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 2);
        root.addProperty("inventoryGeneratorID", generator.id());
        root.addProperty("minItems", generator.minItems());
        root.addProperty("maxItems", generator.maxItems());
        JsonArray entries = new JsonArray();
        for (LegacyInventoryGenerator.Entry entry : generator.entries()) {
            JsonObject jsonEntry = new JsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.itemId());
            item.addProperty("damage", entry.damage());
            item.addProperty("count", entry.count());
            jsonEntry.add("item", item);
            jsonEntry.addProperty("min", entry.min());
            jsonEntry.addProperty("max", entry.max());
            jsonEntry.addProperty("weight", entry.weight());
            entries.add(jsonEntry);
        }
        root.add("items", entries);
        return root;
    }

    /**
     * Checks run in order and the first failure's message is returned. An id must parse as a
     * namespaced identifier. Both counts must be at least 1. The weight must be finite and above
     * zero, so NaN, infinity, 0 and negative values are rejected.
     */
    private static Optional<String> validateEntry(String itemId, int min, int max, double weight) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.of("Loot item id must not be blank.");
        }
        if (Identifier.tryParse(itemId.trim()) == null) {
            return Optional.of("Loot item id must be a valid namespaced id.");
        }
        if (min < 1 || max < 1) {
            return Optional.of("Loot entry min/max must be at least 1.");
        }
        if (!Double.isFinite(weight) || weight <= 0.0D) {
            return Optional.of("Loot entry weight must be positive.");
        }
        return Optional.empty();
    }

    /**
     * normalizeId runs again here, so a raw id still passes the path checks. normalize() removes
     * redundant path elements.
     */
    private static Path pathFor(String id) {
        return userActiveRoot().resolve(normalizeId(id) + EXTENSION).normalize();
    }

    private static Path legacyPathFor(String id) {
        return legacyUserInventoryRoot().resolve(normalizeId(id) + EXTENSION).normalize();
    }

    /**
     * The active location wins over the legacy one. Only regular files count, so a folder with a
     * matching name is ignored.
     */
    private static Optional<Path> editablePath(String id) {
        Path active = pathFor(id);
        if (Files.isRegularFile(active)) {
            return Optional.of(active);
        }
        Path legacyInventory = legacyPathFor(id);
        if (Files.isRegularFile(legacyInventory)) {
            return Optional.of(legacyInventory);
        }
        return Optional.empty();
    }

    /**
     * Takes the text after the last slash: "dungeons/chest" gives "chest", and an id with no slash
     * is returned unchanged.
     */
    private static String fileId(String id) {
        int slash = id.lastIndexOf('/');
        return slash >= 0 ? id.substring(slash + 1) : id;
    }

    /**
     * Whole numbers print without a decimal part (3.0 becomes "3") and fractions print in full
     * (2.5 stays "2.5"). Values beyond the long range fail the comparison and use Double.toString.
     */
    private static String trimDouble(double value) {
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    public record Result(boolean success, String message) {
        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result fail(String message) {
            return new Result(false, message);
        }
    }


    /**
     * Ties a generator to the file it was read from, so saves go back to the same place, whether
     * that is the active or the legacy folder.
     */
    private record EditableGenerator(LegacyInventoryGenerator generator, Path path) {
    }
}
