/*
 * Decides whether a legacy structure may generate in a dimension by checking the configured
 * blacklist. A structure can bypass the blacklist only through an opt-in JSON flag, and only when
 * its source file lies under the user structure config folder. The generating dimension comes from
 * the context's level when one is available. Otherwise it comes from a thread-bound value that
 * inDimension sets around an action. PredictionRevision pairs the blacklist with a counter that
 * catalogChanged bumps, so callers can tell when earlier predictions are stale.
 */
package elvinor.reccomplex.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyStructure;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Canonical dimension-blacklist matching and opt-in override validation.
 */
public final class RCDimensionPolicy
{
    /**
     * Fallback read by actualDimension when the height accessor isn't a WorldGenLevel; it is null
     * on a thread outside inDimension.
     */
    private static final ThreadLocal<ResourceKey<Level>> GENERATION_DIMENSION = new ThreadLocal<>();
    private static final AtomicLong CATALOG_REVISION = new AtomicLong();

    private RCDimensionPolicy() {}

    /** Bumps the catalog revision. */
    public static void catalogChanged()
    {
        CATALOG_REVISION.incrementAndGet();
    }

    /** Tracks changes to the dimension blacklist and the catalog revision. */
    public static final class PredictionRevision
    {
        private List<String> blacklist = List.of();
        /**
         * Starts at -1, which the counter never holds because it begins at 0 and only increments,
         * so the first changed() call always reports true.
         */
        private long catalogRevision = -1L;

        public boolean changed()
        {
            return changed(RCConfig.dimensionBlacklist(), CATALOG_REVISION.get());
        }

        boolean changed(List<String> current, long revision)
        {
            if (catalogRevision == revision && blacklist.equals(current))
                return false;
            // Keeps a snapshot rather than the caller's list, so a later edit to the config list
            // still compares as a change.
            blacklist = List.copyOf(current);
            catalogRevision = revision;
            return true;
        }
    }

    public static boolean validDimensionId(String id)
    {
        // Accepts exactly one colon between a lowercase namespace and path, e.g.
        // "minecraft:the_nether" passes while "Minecraft:nether" and "nether" fail.
        return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
    }

    public static boolean allows(ResourceKey<Level> dimension, LegacyStructure structure)
    {
        return allows(RCConfig.dimensionBlacklist(), dimension, structure);
    }

    static boolean allows(List<String> blocked, ResourceKey<Level> dimension, LegacyStructure structure)
    {
        // An empty blacklist allows everything, even a null dimension. With entries present, a
        // null dimension is refused. A listed id such as "minecraft:the_end" is allowed only when
        // the structure opts out.
        if (blocked.isEmpty()) return true;
        return dimension != null
                && (!blocked.contains(dimension.identifier().toString()) || overrideEnabled(structure));
    }

    public static boolean overrideEnabled(LegacyStructure structure)
    {
        var config = FMLPaths.CONFIGDIR.get();
        return config != null
                && overrideEnabled(structure, config.resolve("reccomplex/structures"));
    }

    static boolean overrideEnabled(LegacyStructure structure, Path userRoot)
    {
        // Cheap reject before normalizing paths and parsing JSON.
        if (!structure.structureJson().contains("ignoreDimensionBlacklist")) return false;
        try
        {
            // Normalizing both paths first means a source like root/../other resolves outside the
            // root and is rejected.
            Path source = Path.of(structure.source()).toAbsolutePath().normalize();
            Path root = userRoot.toAbsolutePath().normalize();
            if (!source.startsWith(root)) return false;
            JsonObject json = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            JsonElement value = json.get("ignoreDimensionBlacklist");
            // Only a JSON boolean true counts, so "true" as a string or 1 leaves the blacklist in
            // force. Malformed JSON, a non-object root or a bad path throws, and the catch turns
            // that into false.
            return value != null && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    public static ResourceKey<Level> actualDimension(Structure.GenerationContext context)
    {
        if (context.heightAccessor() instanceof WorldGenLevel level)
            return level.getLevel().dimension();
        return GENERATION_DIMENSION.get();
    }

    /** Runs the action with the given generation dimension bound to the current thread. */
    public static <T> T inDimension(ResourceKey<Level> dimension, Supplier<T> action)
    {
        // The earlier binding is saved and restored in finally, so nested calls unwind correctly.
        // A null dimension clears the binding for the duration of the action.
        ResourceKey<Level> previous = GENERATION_DIMENSION.get();
        if (dimension == null)
            GENERATION_DIMENSION.remove();
        else
            GENERATION_DIMENSION.set(dimension);
        try
        {
            return action.get();
        }
        finally
        {
            if (previous == null)
                GENERATION_DIMENSION.remove();
            else
                GENERATION_DIMENSION.set(previous);
        }
    }
}
