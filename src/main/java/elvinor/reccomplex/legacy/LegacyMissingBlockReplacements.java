/*
 * Stores user rules that map a legacy block id, optionally narrowed to one metadata value, to a
 * modern blockstate string, and parses both sides of a rule. File-backed instances read a JSON
 * object lazily on first use. `set` and `clear` rewrite the whole file after changing the map;
 * in-memory instances never read or write disk. `ruleFor` prefers an exact-metadata rule over an
 * all-metadata one, and `resolve` turns the chosen rule into a block state while recording either
 * the replacement or its failure in a conversion report. Public instance methods synchronize on
 * the instance, which guards the shared `rules` map and the `loaded` flag.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.loading.FMLPaths;

public final class LegacyMissingBlockReplacements
{
    /**
     * HTML escaping is off so characters such as '=' in blockstate strings stay readable in the
     * saved file instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private static final String FILE_NAME = "missing-block-replacements.json";

    private final Path path;
    /**
     * When false, `reload` reads nothing and `save` writes nothing.
     */
    private final boolean fileBacked;
    /**
     * Keys are normalized `RuleKey`s, so differently written ids such as "Bed" and "minecraft:bed"
     * share one entry.
     */
    private final Map<RuleKey, String> rules = new LinkedHashMap<>();
    /**
     * Set once a load has been attempted, whether or not it succeeded, so later calls do not read
     * the file again.
     */
    private boolean loaded;

    public LegacyMissingBlockReplacements(Path path)
    {
        this(path, true);
    }

    private LegacyMissingBlockReplacements(Path path, boolean fileBacked)
    {
        this.path = path;
        this.fileBacked = fileBacked;
    }

    /**
     * The instance is created on the first call through the holder class and uses the "reccomplex"
     * folder in the config directory.
     */
    public static LegacyMissingBlockReplacements global()
    {
        return GlobalHolder.INSTANCE;
    }

    public static LegacyMissingBlockReplacements empty()
    {
        return inMemory(Map.of());
    }

    /**
     * Keys are parsed, so an invalid key throws; two keys that normalize to the same `RuleKey`
     * keep the later value. Values are only trimmed, and a null value becomes "". An invalid value
     * surfaces later, when `resolve` reports it.
     */
    public static LegacyMissingBlockReplacements inMemory(Map<String, String> sourceRules)
    {
        LegacyMissingBlockReplacements replacements = new LegacyMissingBlockReplacements(Path.of(FILE_NAME), false);
        sourceRules.forEach((key, value) -> {
            RuleKey parsed = parseRuleKey(key);
            replacements.rules.put(parsed, value == null ? "" : value.trim());
        });
        replacements.loaded = true;
        return replacements;
    }

    public Path path()
    {
        return path;
    }

    public synchronized void reload() throws IOException
    {
        // The map is cleared and `loaded` set first, so a missing file or a non-file-backed
        // instance ends with an empty rule set.
        rules.clear();
        loaded = true;
        if (!fileBacked || !Files.isRegularFile(path))
            return;
        try (Reader reader = Files.newBufferedReader(path))
        {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            // An empty file parses to null, which also yields no rules.
            if (root == null || root.isJsonNull())
                return;
            if (!root.isJsonObject())
                throw new IOException("missing block replacement file must be a JSON object");
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet())
            {
                // Any JSON primitive passes this check; `getAsString` turns numbers and booleans
                // into text.
                if (!entry.getValue().isJsonPrimitive())
                    throw new IOException("replacement for '" + entry.getKey() + "' must be a string");
                // Keys are validated here, so one bad key fails the load, but values are stored
                // without checking that the block exists.
                rules.put(parseRuleKey(entry.getKey()), entry.getValue().getAsString().trim());
            }
        }
        catch (JsonParseException | IllegalArgumentException e)
        {
            throw new IOException("failed to load missing block replacement rules: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the sorted `rules()` view, so the file lists ids alphabetically with the all-metadata
     * rule before metadata-specific ones. The whole file is replaced each time.
     */
    public synchronized void save() throws IOException
    {
        if (!fileBacked)
            return;
        Files.createDirectories(path.getParent());
        JsonObject root = new JsonObject();
        rules().forEach(rule -> root.addProperty(rule.key(), rule.replacement()));
        try (Writer writer = Files.newBufferedWriter(path))
        {
            GSON.toJson(root, writer);
        }
    }

    /**
     * Both arguments are validated before loading, and the stored value is the canonical state
     * string. If `save` fails, the new rule stays in memory.
     */
    public synchronized SetResult set(String key, String replacement) throws IOException
    {
        RuleKey parsedKey = parseRuleKey(key);
        ParsedReplacement parsedReplacement = parseReplacementState(replacement);
        ensureLoaded();
        rules.put(parsedKey, parsedReplacement.canonical());
        loaded = true;
        save();
        return new SetResult(parsedKey.asString(), parsedReplacement.canonical());
    }

    /**
     * The file is rewritten only when a rule was actually removed.
     */
    public synchronized boolean clear(String key) throws IOException
    {
        RuleKey parsed = parseRuleKey(key);
        ensureLoaded();
        boolean removed = rules.remove(parsed) != null;
        if (removed)
            save();
        return removed;
    }

    /**
     * Sorted by id, then metadata with -1 first; for example minecraft:bed, minecraft:bed@0,
     * minecraft:bed@8.
     */
    public synchronized List<Rule> rules()
    {
        ensureLoadedUnchecked();
        return rules.entrySet().stream()
                .map(entry -> new Rule(entry.getKey().asString(), entry.getKey().id(), entry.getKey().metadata(), entry.getValue()))
                .sorted(Comparator
                        .comparing(Rule::id)
                        .thenComparingInt(rule -> rule.metadata() < 0 ? -1 : rule.metadata()))
                .toList();
    }

    /**
     * Looks up a configured replacement rule for a legacy missing block. Exact
     * metadata rules win over all-metadata rules.
     */
    public synchronized Optional<Rule> ruleFor(String legacyBlockId, int metadata)
    {
        ensureLoadedUnchecked();
        RuleKey specific;
        try
        {
            // Unparsable ids and metadata outside -1..15 make the constructor throw. The lookup
            // then yields empty instead of propagating, so metadata 16 simply finds no rule.
            specific = new RuleKey(normalizeLegacyId(legacyBlockId), metadata);
        }
        catch (IllegalArgumentException e)
        {
            return Optional.empty();
        }

        // Same id with metadata -1, the key under which all-metadata rules are stored.
        RuleKey broad = new RuleKey(specific.id(), -1);
        String replacement = rules.get(specific);
        if (replacement != null)
            return Optional.of(new Rule(specific.asString(), specific.id(), specific.metadata(), replacement));
        replacement = rules.get(broad);
        if (replacement != null)
            return Optional.of(new Rule(broad.asString(), broad.id(), broad.metadata(), replacement));
        return Optional.empty();
    }

    /**
     * The stored replacement is parsed on every call because a stored value may be invalid. A
     * parse failure is recorded in the report and results in empty rather than throwing.
     */
    public synchronized Optional<LegacyBlockStateResolver.ResolvedBlockState> resolve(String legacyBlockId, int metadata, LegacyConversionReport report)
    {
        Optional<Rule> rule = ruleFor(legacyBlockId, metadata);
        if (rule.isEmpty())
            return Optional.empty();
        try
        {
            ParsedReplacement parsed = parseReplacementState(rule.get().replacement());
            report.recordBlockReplacement(legacyBlockId, metadata, parsed.canonical());
            return Optional.of(LegacyBlockStateResolver.ResolvedBlockState.fallback(parsed.state()));
        }
        catch (IllegalArgumentException e)
        {
            report.recordInvalidBlockReplacement(legacyBlockId, metadata, rule.get().replacement(), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * A failed load is logged and `loaded` stays true, so it is not retried on every call; the map
     * keeps whatever `reload` had put in it.
     */
    private void ensureLoaded()
    {
        if (loaded)
            return;
        try
        {
            reload();
        }
        catch (IOException e)
        {
            loaded = true;
            RecurrentComplex.LOGGER.warn("Failed to load missing block replacement rules from {}", path, e);
        }
    }

    private void ensureLoadedUnchecked()
    {
        ensureLoaded();
    }

    /**
     * Parses {@code minecraft:bed} or {@code minecraft:bed@8}. Metadata-free
     * keys match every legacy metadata value for the same block id.
     */
    public static RuleKey parseRuleKey(String key)
    {
        // The text is trimmed and lowercased, and the last '@' splits off the metadata. For
        // example, " Minecraft:Bed@8 " gives minecraft:bed with 8, and "bed" gives minecraft:bed
        // with -1.
        String clean = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank())
            throw new IllegalArgumentException("missing block id must not be blank");

        int metadata = -1;
        int metadataSeparator = clean.lastIndexOf('@');
        if (metadataSeparator >= 0)
        {
            String metadataText = clean.substring(metadataSeparator + 1).trim();
            clean = clean.substring(0, metadataSeparator).trim();
            if (metadataText.isBlank())
                throw new IllegalArgumentException("metadata-specific rule must include a metadata value");
            try
            {
                metadata = Integer.parseInt(metadataText);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("metadata value must be an integer");
            }
            if (metadata < 0 || metadata > 15)
                throw new IllegalArgumentException("legacy metadata must be between 0 and 15");
        }
        return new RuleKey(normalizeLegacyId(clean), metadata);
    }

    /**
     * Parses an id with an optional bracketed property list into a state and its canonical string.
     * For example, "oak_stairs[facing=east]" gives the default oak stairs state with facing set to
     * east, and a canonical string listing every property sorted by name. The id is lowercased but
     * property names and values are not.
     */
    public static ParsedReplacement parseReplacementState(String replacement)
    {
        String clean = replacement == null ? "" : replacement.trim();
        if (clean.isBlank())
            throw new IllegalArgumentException("replacement blockstate must not be blank");

        String id = clean;
        String propertiesText = "";
        // Only the first '[' splits id from properties, and the whole text must end with ']'.
        int bracket = clean.indexOf('[');
        if (bracket >= 0)
        {
            if (!clean.endsWith("]"))
                throw new IllegalArgumentException("blockstate properties must end with ']'");
            id = clean.substring(0, bracket).trim();
            propertiesText = clean.substring(bracket + 1, clean.length() - 1).trim();
        }

        String normalizedId = normalizeReplacementId(id);
        Identifier location = Identifier.tryParse(normalizedId);
        // An id that is not a valid identifier or not in the block registry is rejected.
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location))
            throw new IllegalArgumentException("unknown modern block '" + normalizedId + "'");

        Block replacementBlock = BuiltInRegistries.BLOCK.getValue(location);
        if (replacementBlock == null)
            throw new IllegalArgumentException("unknown modern block '" + normalizedId + "'");
        BlockState state = replacementBlock.defaultBlockState();
        if (!propertiesText.isBlank())
        {
            // An empty item, as in "a=b,,c=d", fails the part check below. A property assigned
            // twice keeps the later value.
            for (String assignment : propertiesText.split(","))
            {
                String[] parts = assignment.trim().split("=", 2);
                if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank())
                    throw new IllegalArgumentException("invalid blockstate property '" + assignment + "'");
                String propertyName = parts[0].trim();
                // Property names are compared exactly, so a case mismatch fails as "does not
                // exist".
                Optional<Property<?>> property = state.getProperties().stream()
                        .filter(candidate -> candidate.getName().equals(propertyName))
                        .findFirst();
                if (property.isEmpty())
                    throw new IllegalArgumentException("property '" + propertyName + "' does not exist on " + normalizedId);
                Optional<BlockState> updated = withPropertyValue(state, property.get(), parts[1].trim());
                if (updated.isEmpty())
                    throw new IllegalArgumentException("property '" + propertyName + "' has unsupported value '" + parts[1].trim() + "'");
                state = updated.get();
            }
        }
        return new ParsedReplacement(state, stateString(normalizedId, state));
    }

    /**
     * Adds the "minecraft:" namespace when none is given, then rejects anything
     * `Identifier.tryParse` cannot read.
     */
    private static String normalizeLegacyId(String id)
    {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank())
            throw new IllegalArgumentException("missing block id must not be blank");
        if (!clean.contains(":"))
            clean = "minecraft:" + clean;
        Identifier location = Identifier.tryParse(clean);
        if (location == null)
            throw new IllegalArgumentException("invalid missing block id '" + id + "'");
        return location.toString();
    }

    /**
     * Does not validate; a blank id becomes "minecraft:", which then fails the registry lookup in
     * `parseReplacementState`.
     */
    private static String normalizeReplacementId(String id)
    {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!clean.contains(":"))
            clean = "minecraft:" + clean;
        return clean;
    }

    /**
     * A block without properties yields the bare id, for example "minecraft:stone"; otherwise
     * "id[name=value,...]" sorted by property name.
     */
    private static String stateString(String id, BlockState state)
    {
        List<String> values = new ArrayList<>();
        state.getProperties().stream()
                .sorted(Comparator.comparing(Property::getName))
                .forEach(property -> values.add(property.getName() + "=" + propertyValueName(state, property)));
        return values.isEmpty() ? id : id + "[" + String.join(",", values) + "]";
    }

    /**
     * Passes the wildcard property to a generic helper so `getValue` and `setValue` see one type
     * parameter.
     */
    private static Optional<BlockState> withPropertyValue(BlockState state, Property<?> property, String value)
    {
        return withTypedPropertyValue(state, property, value);
    }

    private static <T extends Comparable<T>> Optional<BlockState> withTypedPropertyValue(BlockState state, Property<T> property, String value)
    {
        return property.getValue(value).map(propertyValue -> state.setValue(property, propertyValue));
    }

    /**
     * Same wildcard-capture step, for reading a value's name.
     */
    private static String propertyValueName(BlockState state, Property<?> property)
    {
        return propertyValueNameTyped(state, property);
    }

    private static <T extends Comparable<T>> String propertyValueNameTyped(BlockState state, Property<T> property)
    {
        return property.getName(state.getValue(property));
    }

    private static Path defaultPath()
    {
        return FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve(FILE_NAME);
    }

    /**
     * The holder idiom makes the JVM create `INSTANCE` once, when this class is first used, and
     * makes that first creation thread-safe.
     */
    private static final class GlobalHolder
    {
        private static final LegacyMissingBlockReplacements INSTANCE = new LegacyMissingBlockReplacements(defaultPath(), true);
    }

    /**
     * A metadata of -1 marks a rule that applies to every metadata value.
     */
    public record Rule(String key, String id, int metadata, String replacement)
    {
        public boolean metadataSpecific()
        {
            return metadata >= 0;
        }
    }

    public record SetResult(String key, String replacement)
    {
    }

    public record ParsedReplacement(BlockState state, String canonical)
    {
    }

    public record RuleKey(String id, int metadata)
    {
        /**
         * The id is normalized here too, so directly constructed keys compare equal to parsed
         * ones. The -1 wildcard is accepted even though the message names only 0–15.
         */
        public RuleKey
        {
            id = normalizeLegacyId(id);
            if (metadata < -1 || metadata > 15)
                throw new IllegalArgumentException("legacy metadata must be between 0 and 15");
        }

        public String asString()
        {
            return metadata < 0 ? id : id + "@" + metadata;
        }
    }
}
