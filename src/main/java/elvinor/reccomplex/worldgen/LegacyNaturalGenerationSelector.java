/*
 * Decides whether a world chunk gets a natural structure generation attempt, and picks a column
 * for it. shouldAttemptChunk samples the biome at the chunk centre's surface height and finds its
 * weight through the generation info's biome expressions. It then turns the category, rarity and
 * multipliers into a chance and compares that with a random draw seeded from the world seed and
 * chunk coordinates, so a given world and chunk give the same answer each time. Biome expressions
 * are read by a small recursive-descent parser with |, &, ! and parentheses, whose tokens are
 * checked against biome tags, ids and key-path substrings.
 */
package elvinor.reccomplex.worldgen;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LegacyNaturalGenerationSelector
{
    /**
     * XOR masks mixed into a seed before a RandomSource is built, so the selection draw and the
     * position draw come from different streams even when built from related seeds.
     */
    private static final long SELECTION_SEED = 0x52435f4e41545552L;
    private static final long POSITION_SEED = 0x7a169a99b80aL;
    /**
     * Each entry is evaluated as a whole expression by matchingDiagnosticBiomeTokens to list which
     * special tokens a biome satisfies. Both "$DEAD" and "$WASTELAND" appear, and they share one
     * branch in matchesBiomeToken.
     */
    private static final List<String> DIAGNOSTIC_BIOME_TOKENS = List.of(
            "$OVERWORLD", "$NETHER", "$END", "$WATER", "$OCEAN", "$RIVER", "$BEACH",
            "$PLAINS", "$FOREST", "$SWAMP", "$MOUNTAIN", "$HILLS", "$JUNGLE",
            "$SAVANNA", "$MESA", "$MUSHROOM", "$SANDY", "$HOT", "$COLD",
            "$WET", "$DRY", "$LUSH", "$SPARSE", "$DENSE", "$SNOWY", "$WASTELAND",
            "$THEMED_TREES", "$BIRCH_TREES", "$SUPER_BIRCH_TREES", "$ROOFED_TREES",
            "$MEGA_TAIGA_TREES", "$MEGA_TAIGA_SPRUCE_TREES", "$SPOOKY", "$DEAD"
    );

    private LegacyNaturalGenerationSelector()
    {
    }

    /**
     * Checks run in order: biome weight, generation weight, category chance. Only the sign of the
     * two weights matters here, and neither one scales the chance. For example, category "rare"
     * with rarity 2 gives 0.0006 / 2 = 0.0003, so the chunk passes only if its seeded nextDouble
     * falls below 0.0003.
     */
    public static boolean shouldAttemptChunk(WorldGenLevel level, int chunkX, int chunkZ, LegacyNaturalGenerationInfo generationInfo, int rarity)
    {
        double biomeWeight = biomeWeight(level.getBiome(naturalBiomeSamplePos(level, chunkX, chunkZ)), generationInfo);
        if (biomeWeight <= 0)
            return false;

        if (generationInfo.generationWeight() <= 0)
            return false;

        double chance = canaryCategoryAttemptChance(generationInfo.generationCategory(), rarity);
        if (chance <= 0)
            return false;

        // The draw depends only on the world seed and chunk coordinates. The same chunk gets the
        // same decision regardless of generation order.
        RandomSource random = RandomSource.create(chunkSeed(level.getSeed() ^ SELECTION_SEED, chunkX, chunkZ));
        return random.nextDouble() < Math.min(1, chance);
    }

    public static double canaryCategoryAttemptChance(String category, int rarity)
    {
        return canaryCategoryAttemptChance(category, rarity, 1, 1);
    }

    /**
     * Negative multipliers count as 0, and a rarity below 1 counts as 1, which avoids dividing by
     * zero. Example: "frequent", rarity 4, both multipliers 1 gives 0.04 * 1 * 1 / 4 = 0.01.
     */
    public static double canaryCategoryAttemptChance(String category, int rarity, double naturalMultiplier, double categoryMultiplier)
    {
        return categorySpawnChance(category) * Math.max(0, naturalMultiplier) * Math.max(0, categoryMultiplier) / Math.max(1, rarity);
    }

    public static double categoryAttemptChance(String category, double totalWeight, int rarity)
    {
        return categoryAttemptChance(category, totalWeight, rarity, 1, 1);
    }

    /**
     * Like the canary variant, but also scaled down when the category's total weight is under its
     * minimum cap. Example: "adventure", total weight 5, rarity 1 gives 0.003 * (5 / 20) =
     * 0.00075. A total weight of 0 or less yields 0 at once.
     */
    public static double categoryAttemptChance(String category, double totalWeight, int rarity, double naturalMultiplier, double categoryMultiplier)
    {
        if (totalWeight <= 0)
            return 0;

        return categorySpawnChance(category) * amountMultiplier(category, totalWeight) * Math.max(0, naturalMultiplier) * Math.max(0, categoryMultiplier) / Math.max(1, rarity);
    }

    /**
     * Each axis adds 8 plus a value from 0 to 15. For chunkX 2 the x runs from 40 to 55, so the
     * point can land in the next chunk over. Y is set to 0.
     */
    public static BlockPos randomSurfacePos(int chunkX, int chunkZ, long seed)
    {
        RandomSource random = RandomSource.create(seed ^ POSITION_SEED);
        return new BlockPos(chunkX * 16 + random.nextInt(16) + 8, 0, chunkZ * 16 + random.nextInt(16) + 8);
    }

    /**
     * Samples the chunk's centre column at the world-generation surface heightmap, then clamps
     * that height into the level's build range.
     */
    static BlockPos naturalBiomeSamplePos(WorldGenLevel level, int chunkX, int chunkZ)
    {
        int x = chunkX * 16 + 8;
        int z = chunkZ * 16 + 8;
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        return naturalBiomeSamplePosAt(x, z, surfaceY, level.getMinY(), level.getMinY() + level.getHeight());
    }

    static BlockPos naturalBiomeSamplePos(WorldGenLevel level, BlockPos xzPos)
    {
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, xzPos.getX(), xzPos.getZ());
        return naturalBiomeSamplePosAt(xzPos.getX(), xzPos.getZ(), surfaceY, level.getMinY(), level.getMinY() + level.getHeight());
    }

    /**
     * Clamps the surface height to [minBuildHeight, maxBuildHeight - 1]. With min -64 and max 320,
     * a surface of 400 becomes 319 and -100 becomes -64. If max is not above min, maxY falls back
     * to min, so y equals min.
     */
    static BlockPos naturalBiomeSamplePosAt(int x, int z, int surfaceY, int minBuildHeight, int maxBuildHeight)
    {
        int maxY = Math.max(minBuildHeight, maxBuildHeight - 1);
        int y = Math.max(minBuildHeight, Math.min(maxY, surfaceY));
        return new BlockPos(x, y, z);
    }

    /**
     * Linear mix of the chunk coordinates into the seed. The int coordinates are widened to long
     * before multiplying, and overflow wraps as in ordinary Java long arithmetic.
     */
    public static long chunkSeed(long seed, int chunkX, int chunkZ)
    {
        return chunkX * 341873128712L + chunkZ * 132897987541L + seed;
    }

    /**
     * An empty weight list means the structure is unrestricted and gets weight 1. A non-empty list
     * with no matching expression yields 0, which makes shouldAttemptChunk reject the chunk.
     */
    public static double biomeWeight(Holder<Biome> biome, LegacyNaturalGenerationInfo generationInfo)
    {
        if (generationInfo.biomeWeights().isEmpty())
            return 1;

        // The first matching expression decides the weight
        for (LegacyNaturalGenerationInfo.BiomeWeight weight : generationInfo.biomeWeights())
        {
            if (matchesBiomeExpression(biome, weight.expression()))
                return weight.weight();
        }
        return 0;
    }

    /**
     * A null or blank expression matches every biome. Otherwise the lower-cased key path is handed
     * to the parser for the substring-based tokens.
     */
    static boolean matchesBiomeExpression(Holder<Biome> biome, String expression)
    {
        String normalized = expression == null ? "" : expression.trim();
        return normalized.isEmpty() || new BiomeExpressionParser(normalized, biome, biomeKeyPath(biome)).parse();
    }

    /**
     * Evaluates an expression with only a path and no biome holder. Tag checks, id checks and
     * $water all come out false here, because each guards against a null biome. Only path-based
     * tokens can match.
     */
    static boolean matchesBiomePathExpression(String biomePath, String expression)
    {
        String normalized = expression == null ? "" : expression.trim();
        Optional<String> path = Optional.ofNullable(biomePath).map(value -> value.toLowerCase(Locale.ROOT));
        return normalized.isEmpty() || new BiomeExpressionParser(normalized, null, path).parse();
    }

    static List<String> matchingDiagnosticBiomeTokens(Holder<Biome> biome)
    {
        return DIAGNOSTIC_BIOME_TOKENS.stream()
                .filter(token -> matchesBiomeExpression(biome, token))
                .collect(Collectors.toList());
    }

    /**
     * A null holder is not water. Otherwise the biome must carry the ocean, deep-ocean or river
     * tag.
     */
    public static boolean isWaterBiome(Holder<Biome> biome)
    {
        if (biome == null)
            return false;

        return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_RIVER);
    }

    /**
     * Keeps only the path of the registry key, without the namespace, in lower case. For
     * "minecraft:dark_forest" this gives "dark_forest". It is empty when the holder has no key.
     */
    private static Optional<String> biomeKeyPath(Holder<Biome> biome)
    {
        return biome.unwrapKey()
                .map(ResourceKey::identifier)
                .map(location -> location.getPath().toLowerCase(Locale.ROOT));
    }

    /**
     * The category is trimmed and lower-cased first, so " Rare " maps to 0.0006. Null and unknown
     * categories fall to 0.01, the same as "decoration".
     */
    public static double categorySpawnChance(String category)
    {
        return switch (normalize(category))
        {
            case "frequent" -> 0.04;
            case "adventure" -> 0.003;
            case "rare" -> 0.0006;
            case "ultrarare" -> 0.00015;
            case "decoration" -> 0.01;
            default -> 0.01;
        };
    }

    /**
     * The total structure weight at which a category's amount multiplier reaches its full value:
     * 10 for "frequent", 20 for every other category.
     */
    public static double categoryStructureMinCap(String category)
    {
        return "frequent".equals(normalize(category)) ? 10 : 20;
    }

    /**
     * The ratio is capped at 1. A "rare" total of 30 gives min(30 / 20, 1) = 1, and a "frequent"
     * total of 5 gives 0.5.
     */
    private static double amountMultiplier(String category, double totalWeight)
    {
        return Math.min(totalWeight / categoryStructureMinCap(category), 1);
    }

    private static String normalize(String value)
    {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Prefixes are checked in order: "type=", "id=", "#", then the $-names, and finally a bare
     * namespaced id. The token is lower-cased first, so "$OCEAN" and "$ocean" are the same.
     */
    private static boolean matchesBiomeToken(Holder<Biome> biome, Optional<String> path, String token)
    {
        String normalized = normalize(token);
        if (normalized.startsWith("type="))
        {
            String type = normalized.substring("type=".length());
            return switch (type)
                    {
                        case "ocean" -> hasTag(biome, BiomeTags.IS_OCEAN) || hasTag(biome, BiomeTags.IS_DEEP_OCEAN);
                        case "river" -> hasTag(biome, BiomeTags.IS_RIVER);
                        case "forest" -> hasTag(biome, BiomeTags.IS_FOREST) || hasTag(biome, BiomeTags.IS_TAIGA);
                        case "badlands", "mesa" -> hasTag(biome, BiomeTags.IS_BADLANDS);
                        case "savanna" -> hasTag(biome, BiomeTags.IS_SAVANNA);
                        case "jungle" -> hasTag(biome, BiomeTags.IS_JUNGLE);
                        case "mountain", "hills" -> hasTag(biome, BiomeTags.IS_MOUNTAIN) || hasTag(biome, BiomeTags.IS_HILL);
                        // An unlisted type becomes a path substring test, so "type=desert" matches
                        // any key path containing "desert".
                        default -> path.map(value -> value.contains(type)).orElse(false);
                    };
        }
        if (normalized.startsWith("id="))
            return matchesBiomeId(biome, normalized.substring("id=".length()));
        if (normalized.startsWith("#"))
            return matchesBiomeTag(biome, normalized.substring(1));

        return switch (normalized)
                {
                    case "" -> true;
                    // With no key path, both the nether and end tests are false, so an unkeyed
                    // biome counts as overworld.
                    case "$overworld" -> !isNetherBiomePath(path) && !isEndBiomePath(path);
                    case "$nether" -> isNetherBiomePath(path);
                    case "$end" -> isEndBiomePath(path);
                    case "$water" -> isWaterBiome(biome);
                    case "$ocean" -> hasTag(biome, BiomeTags.IS_OCEAN) || hasTag(biome, BiomeTags.IS_DEEP_OCEAN);
                    case "$river" -> hasTag(biome, BiomeTags.IS_RIVER);
                    case "$beach" -> hasTag(biome, BiomeTags.IS_BEACH);
                    case "$plains" -> path.map(value -> value.contains("plains") || value.contains("meadow")).orElse(false);
                    case "$forest" -> hasTag(biome, BiomeTags.IS_FOREST) || hasTag(biome, BiomeTags.IS_TAIGA);
                    case "$swamp" -> path.map(value -> value.contains("swamp") || value.contains("mangrove")).orElse(false);
                    case "$mountain" -> hasTag(biome, BiomeTags.IS_MOUNTAIN);
                    case "$hills" -> hasTag(biome, BiomeTags.IS_HILL) || hasTag(biome, BiomeTags.IS_MOUNTAIN);
                    case "$jungle" -> hasTag(biome, BiomeTags.IS_JUNGLE);
                    case "$savanna" -> hasTag(biome, BiomeTags.IS_SAVANNA);
                    case "$mesa" -> hasTag(biome, BiomeTags.IS_BADLANDS);
                    case "$mushroom" -> path.map(value -> value.contains("mushroom")).orElse(false);
                    case "$sandy" -> path.map(value -> value.contains("desert") || value.contains("beach")).orElse(false)
                            || hasTag(biome, BiomeTags.IS_BADLANDS);
                    case "$hot" -> hasTag(biome, BiomeTags.IS_BADLANDS)
                            || hasTag(biome, BiomeTags.IS_SAVANNA)
                            || path.map(value -> value.contains("desert") || value.contains("jungle")).orElse(false);
                    case "$cold" -> path.map(value -> value.contains("snow")
                            || value.contains("frozen")
                            || value.contains("ice")
                            || value.contains("cold")
                            || value.contains("grove")
                            || value.contains("taiga")).orElse(false);
                    case "$wet" -> hasTag(biome, BiomeTags.IS_JUNGLE)
                            || path.map(value -> value.contains("swamp") || value.contains("mangrove")).orElse(false);
                    case "$dry" -> hasTag(biome, BiomeTags.IS_BADLANDS)
                            || hasTag(biome, BiomeTags.IS_SAVANNA)
                            || path.map(value -> value.contains("desert")).orElse(false);
                    case "$lush" -> hasTag(biome, BiomeTags.IS_JUNGLE)
                            || path.map(value -> value.contains("lush") || value.contains("mangrove")).orElse(false);
                    case "$sparse" -> hasTag(biome, BiomeTags.IS_SAVANNA)
                            || path.map(value -> value.contains("plains")).orElse(false);
                    case "$dense" -> hasTag(biome, BiomeTags.IS_JUNGLE)
                            || path.map(value -> value.contains("dark_forest")).orElse(false);
                    case "$snowy" -> path.map(value -> value.contains("snow")
                            || value.contains("frozen")
                            || value.contains("ice")
                            || value.contains("grove")).orElse(false);
                    case "$themed_trees" -> legacyThemedTrees(path);
                    case "$birch_trees" -> legacyBirchTrees(path);
                    case "$super_birch_trees" -> legacySuperBirchTrees(path);
                    case "$roofed_trees" -> legacyRoofedTrees(path);
                    case "$mega_taiga_trees" -> legacyMegaTaigaTrees(path);
                    case "$mega_taiga_spruce_trees" -> legacyMegaTaigaSpruceTrees(path);
                    case "$spooky" -> path.map(value -> value.contains("dark_forest") || value.contains("swamp")).orElse(false);
                    case "$dead", "$wasteland" -> hasTag(biome, BiomeTags.IS_BADLANDS)
                            || path.map(value -> value.contains("desert")).orElse(false);
                    // A bare id matches only when it carries a namespace: "minecraft:plains" is
                    // compared as an id, while a plain "plains" falls through to false.
                    default -> normalized.contains(":") && matchesBiomeId(biome, normalized);
                };
    }

    /**
     * An id without a namespace gets "minecraft:" prepended, so "id=plains" is compared against
     * "minecraft:plains". The comparison is exact string equality on the full identifier.
     */
    private static boolean matchesBiomeId(Holder<Biome> biome, String id)
    {
        String normalized = normalize(id);
        if (!normalized.contains(":"))
            normalized = "minecraft:" + normalized;

        String match = normalized;
        return biome != null && biome.unwrapKey()
                .map(ResourceKey::identifier)
                .map(Identifier::toString)
                .map(value -> value.equals(match))
                .orElse(false);
    }

    private static boolean matchesBiomeTag(Holder<Biome> biome, String tag)
    {
        // An unparseable tag name yields null from tryParse and so counts as no match, without
        // throwing.
        Identifier location = Identifier.tryParse(normalize(tag));
        return location != null && hasTag(biome, TagKey.create(Registries.BIOME, location));
    }

    private static boolean hasTag(Holder<Biome> biome, TagKey<Biome> tag)
    {
        return biome != null && biome.is(tag);
    }

    private static boolean isNetherBiomePath(Optional<String> path)
    {
        return path.map(value -> value.contains("nether")
                || value.contains("crimson")
                || value.contains("warped")
                || value.contains("basalt")
                || value.contains("soul_sand_valley")).orElse(false);
    }

    private static boolean isEndBiomePath(Optional<String> path)
    {
        // Pure substring test, so any key path containing "end" counts.
        return path.map(value -> value.contains("end") || value.contains("the_void")).orElse(false);
    }

    /**
     * True when any one of the five tree-group checks matches the path.
     */
    static boolean legacyThemedTrees(Optional<String> biomePath)
    {
        return legacyBirchTrees(biomePath)
                || legacySuperBirchTrees(biomePath)
                || legacyRoofedTrees(biomePath)
                || legacyMegaTaigaTrees(biomePath)
                || legacyMegaTaigaSpruceTrees(biomePath);
    }

    static boolean legacyBirchTrees(Optional<String> biomePath)
    {
        return biomePath.map(value -> value.contains("birch")).orElse(false);
    }

    static boolean legacySuperBirchTrees(Optional<String> biomePath)
    {
        return biomePath.map(value -> value.contains("old_growth_birch") || value.contains("mutated_birch")).orElse(false);
    }

    static boolean legacyRoofedTrees(Optional<String> biomePath)
    {
        return biomePath.map(value -> value.contains("dark_forest") || value.contains("roofed_forest")).orElse(false);
    }

    static boolean legacyMegaTaigaTrees(Optional<String> biomePath)
    {
        return biomePath.map(value -> value.contains("old_growth_pine_taiga")
                || value.contains("old_growth_spruce_taiga")
                || value.contains("mega_taiga")
                || value.contains("redwood_taiga")).orElse(false);
    }

    static boolean legacyMegaTaigaSpruceTrees(Optional<String> biomePath)
    {
        return biomePath.map(value -> value.contains("old_growth_spruce_taiga")
                || value.contains("mega_spruce")
                || value.contains("mutated_redwood_taiga")).orElse(false);
    }

    /**
     * Grammar, from loosest to tightest: or := and ('|' and)*, and := unary ('&' unary)*, unary :=
     * '!' unary | primary, primary := '(' or ')' | token. Each parser owns a cursor into its
     * expression and is used for a single parse call.
     */
    private static final class BiomeExpressionParser
    {
        private final String expression;
        private final Holder<Biome> biome;
        private final Optional<String> biomePath;
        private int index;

        private BiomeExpressionParser(String expression, Holder<Biome> biome, Optional<String> biomePath)
        {
            this.expression = expression;
            this.biome = biome;
            this.biomePath = biomePath;
        }

        /**
         * The whole input must be consumed. For "a b" the first token stops at the space, parseOr
         * returns, and leftover text makes the result false whatever "a" matched.
         */
        private boolean parse()
        {
            boolean result = parseOr();
            skipWhitespace();
            return index >= expression.length() && result;
        }

        private boolean parseOr()
        {
            boolean result = parseAnd();
            while (true)
            {
                skipWhitespace();
                if (!consume('|'))
                    return result;
                // The parseAnd call comes before the ||, so the right operand is always parsed.
                // Short-circuiting would leave its text unread and break the cursor for whatever
                // follows.
                result = parseAnd() || result;
            }
        }

        private boolean parseAnd()
        {
            boolean result = parseUnary();
            while (true)
            {
                skipWhitespace();
                if (!consume('&'))
                    return result;
                // The same ordering holds for &: the right operand must be parsed even when the
                // left side is already false.
                result = parseUnary() && result;
            }
        }

        private boolean parseUnary()
        {
            skipWhitespace();
            // Negation recurses, so "!!x" equals "x", and '!' binds tighter than & and |.
            if (consume('!'))
                return !parseUnary();
            return parsePrimary();
        }

        private boolean parsePrimary()
        {
            skipWhitespace();
            if (consume('('))
            {
                boolean result = parseOr();
                skipWhitespace();
                // A missing ')' is tolerated: consume simply returns false, and the group's value
                // stands.
                consume(')');
                return result;
            }
            String token = readToken();
            // An empty token, as in "a &" or "| b", evaluates to false. This differs from a wholly
            // empty expression, which matches every biome.
            return !token.isBlank() && matchesBiomeToken(biome, biomePath, token);
        }

        private String readToken()
        {
            skipWhitespace();
            int start = index;
            while (index < expression.length())
            {
                char c = expression.charAt(index);
                // Only whitespace and the operator and paren characters end a token. ':', '=', '#'
                // and '$' stay part of it, so "id=minecraft:plains" is read as one token.
                if (Character.isWhitespace(c) || c == '|' || c == '&' || c == ')' || c == '(' || c == '!')
                    break;
                index++;
            }
            return expression.substring(start, index);
        }

        private boolean consume(char c)
        {
            // Advances the cursor only on a match. Callers use the return value to decide whether
            // an operator or paren was present.
            if (index < expression.length() && expression.charAt(index) == c)
            {
                index++;
                return true;
            }
            return false;
        }

        private void skipWhitespace()
        {
            while (index < expression.length() && Character.isWhitespace(expression.charAt(index)))
            {
                index++;
            }
        }
    }
}
