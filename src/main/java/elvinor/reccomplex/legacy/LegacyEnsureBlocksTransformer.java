/*
 * Reads "ensureBlocks" transformer rules out of a legacy structure's JSON and checks them against
 * the world. parse walks the JSON tree, can skip transformers whose environment does not match the
 * generation type, and compiles each rule's source and destination expressions into matchers.
 * Rules.evaluate visits the stored blocks that each supported rule's source matcher accepts and
 * samples the world block at that offset from the origin. It fails at the first position the
 * destination matcher rejects. Rules whose expressions could not be compiled are counted as
 * unsupported and skipped rather than enforced.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyEnsureBlocksTransformer {
    /**
     * Block ids accepted as tree support in addition to the dirt tag; bare names are matched after
     * a "minecraft:" prefix is added.
     */
    private static final Set<String> LEGACY_TREE_SUPPORT_BLOCK_IDS = Set.of(
            "minecraft:dirt",
            "minecraft:coarse_dirt",
            "minecraft:rooted_dirt",
            "minecraft:grass_block",
            "minecraft:podzol",
            "minecraft:mycelium",
            "minecraft:moss_block",
            "minecraft:mud",
            "minecraft:muddy_mangrove_roots",
            "minecraft:farmland"
    );

    private LegacyEnsureBlocksTransformer() {
    }

    public static Rules parse(LegacyStructure structure) {
        return parse(structure, "");
    }

    /**
     * A runtime failure while parsing, such as invalid JSON or a root that is not an object,
     * yields a single unsupported rule carrying the error text. Evaluation then passes with one
     * unsupported rule instead of throwing. A blank generation type disables environment
     * filtering.
     */
    public static Rules parse(LegacyStructure structure, String generationType) {
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            collectRules(root, rules, LegacyGenerationTypes.normalize(generationType));
            return new Rules(rules);
        } catch (RuntimeException e) {
            return new Rules(List.of(Rule.unsupported("", "",
                    "could not parse ensureBlocks transformers: " + e.getMessage())));
        }
    }

    public static boolean supportedSourceExpression(String expression) {
        return LegacySimpleBlockExpression.compileSource(expression).supported();
    }

    public static boolean supportedDestExpression(String expression) {
        return compileDestination(expression).supported();
    }

    /**
     * Recursion walks array elements and the members of objects that pass the filter, so rules can
     * be nested at any depth. The filter reads "data" from the "transformer" member when present,
     * otherwise from the object itself. An object filtered out is skipped together with everything
     * nested under it.
     */
    private static void collectRules(JsonElement element, List<Rule> rules, String generationType) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                collectRules(child, rules, generationType);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        JsonObject payload = getObject(object, "transformer");
        JsonObject searchRoot = payload == null ? object : payload;
        JsonObject data = getObject(searchRoot, "data");
        if (!generationType.isBlank() && data != null && !LegacyGenerationEnvironment.matches(
                getString(data, "environmentMatcher", ""),
                generationType
        )) {
            return;
        }
        // The type comparison ignores case and surrounding whitespace. A source problem is
        // reported in preference to a destination problem, and the rule is kept either way so it
        // counts as unsupported.
        if ("ensureblocks".equals(normalize(getString(object, "type", "")))) {
            JsonObject transformer = getObject(object, "transformer");
            String sourceExpression = getString(transformer, "sourceExpression", "");
            String destExpression = getString(transformer, "destExpression", "");
            LegacySimpleBlockExpression.SourceMatcher sourceMatcher =
                    LegacySimpleBlockExpression.compileSource(sourceExpression);
            DestinationMatcher destinationMatcher = compileDestination(destExpression);
            String unsupportedReason = "";
            if (!sourceMatcher.supported()) {
                unsupportedReason = "unsupported source expression '" + sourceExpression + "': " + sourceMatcher.unsupportedReason();
            } else if (!destinationMatcher.supported()) {
                unsupportedReason = "unsupported destination expression '" + destExpression + "': " + destinationMatcher.unsupportedReason();
            }
            rules.add(new Rule(sourceExpression, destExpression, sourceMatcher, destinationMatcher, unsupportedReason));
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            collectRules(entry.getValue(), rules, generationType);
        }
    }

    /**
     * Only a fixed set of spellings is recognized, compared after normalizeDestination. Operand
     * order matters, so "is:leaves|is:air|is:replaceable" is unsupported. "IS:AIR | is:leaves |
     * is:replaceable" normalizes to "is:air|is:leaves|is:replaceable" and is supported.
     */
    private static DestinationMatcher compileDestination(String expression) {
        String normalized = normalizeDestination(expression);
        return switch (normalized) {
            case "is:air|is:leaves|is:replaceable",
                    "is:air|is:leaves|replaceable",
                    "is.air|is.leaves|is.replaceable",
                    "is.air|is.leaves|replaceable" -> new AirLeavesReplaceableDestination(expression);
            case "sustains.trees",
                    "sustains:trees" -> new TreeSustainingDestination(expression);
            case "sustains.mushrooms",
                    "sustains:mushrooms" -> new MushroomSustainingDestination(expression);
            default -> DestinationMatcher.unsupported(expression, "destination subset is not implemented");
        };
    }

    private static String normalizeDestination(String expression) {
        // Unlike normalize, this also strips inner whitespace.
        return expression == null ? "" : expression.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Looks up the block's registry id so the explicit list also covers blocks outside the dirt
     * tag.
     */
    static boolean matchesLegacyTreeSupport(BlockState state) {
        return state.is(BlockTags.DIRT)
                || explicitLegacyTreeSupportBlockId(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }

    /**
     * E.g. " Podzol " becomes "minecraft:podzol", which is in the list; null or blank ids never
     * match.
     */
    static boolean explicitLegacyTreeSupportBlockId(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return false;
        }
        String normalized = blockId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return LEGACY_TREE_SUPPORT_BLOCK_IDS.contains(normalized);
    }

    /**
     * Returns null when the key is missing or holds a non-object, letting callers chain lookups
     * without checks.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key)
                : null;
    }

    /**
     * Any primitive is read as text, so a number or boolean becomes its string form; arrays,
     * objects and JSON null give the fallback.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString()
                : fallback;
    }

    /**
     * Supplies the current world state at an absolute position.
     */
    @FunctionalInterface
    public interface BlockStateSampler {
        BlockState blockState(BlockPos pos);
    }

    public record Rules(List<Rule> rules) {
        public Rules {
            rules = List.copyOf(rules);
        }

        /**
         * Checks rules in list order and stops at the first rejected position, whose check is
         * included in the count. For origin (10, 64, 10) and a stored block at offset (1, 0, 2),
         * the sampled position is (11, 64, 12). With no rules, or only unsupported ones, the
         * result passes with zero checked positions.
         */
        public Result evaluate(LegacyBlockCollection blockCollection, BlockPos origin, BlockStateSampler sampler) {
            int checked = 0;
            int unsupported = 0;
            for (Rule rule : rules) {
                if (!rule.supported()) {
                    unsupported++;
                    continue;
                }
                for (int i = 0; i < blockCollection.size(); i++) {
                    LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
                    int metadata = blockCollection.metadataAt(i);
                    if (!rule.sourceMatcher().matches(mapping.blockId(), metadata)) {
                        continue;
                    }
                    checked++;
                    BlockPos target = origin.offset(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i));
                    BlockState targetState = sampler.blockState(target);
                    if (!rule.destinationMatcher().matches(targetState)) {
                        return Result.rejected(
                                rules.size(),
                                unsupported,
                                checked,
                                rule.sourceExpression(),
                                rule.destExpression(),
                                target,
                                targetState
                        );
                    }
                }
            }
            return Result.passed(rules.size(), unsupported, checked);
        }
    }

    /**
     * A null or blank reason means supported; any text makes the rule skipped during evaluation.
     */
    public record Rule(
            String sourceExpression,
            String destExpression,
            LegacySimpleBlockExpression.SourceMatcher sourceMatcher,
            DestinationMatcher destinationMatcher,
            String unsupportedReason
    ) {
        public boolean supported() {
            return unsupportedReason == null || unsupportedReason.isBlank();
        }

        /**
         * Both matchers carry the same reason, so either side can report why the rule cannot be
         * used.
         */
        private static Rule unsupported(String sourceExpression, String destExpression, String reason) {
            return new Rule(
                    sourceExpression,
                    destExpression,
                    LegacySimpleBlockExpression.SourceMatcher.unsupported(sourceExpression, reason),
                    DestinationMatcher.unsupported(destExpression, reason),
                    reason
            );
        }
    }

    /**
     * On a pass the failure fields hold the empty string and BlockPos.ZERO. On a rejection
     * failedBlock is the string form of the sampled block, not its full state.
     */
    public record Result(
            boolean passes,
            int ruleCount,
            int unsupportedRules,
            int checkedPositions,
            String reason,
            BlockPos failedPos,
            String failedBlock
    ) {
        private static Result passed(int ruleCount, int unsupportedRules, int checkedPositions) {
            return new Result(true, ruleCount, unsupportedRules, checkedPositions, "", BlockPos.ZERO, "");
        }

        private static Result rejected(
                int ruleCount,
                int unsupportedRules,
                int checkedPositions,
                String sourceExpression,
                String destExpression,
                BlockPos failedPos,
                BlockState failedState
        ) {
            String reason = "ensureBlocks rejected target " + failedPos.toShortString()
                    + " for source '" + sourceExpression + "' against dest '" + destExpression + "'";
            return new Result(
                    false,
                    ruleCount,
                    unsupportedRules,
                    checkedPositions,
                    reason,
                    failedPos,
                    String.valueOf(failedState.getBlock())
            );
        }

        /**
         * A passing result is still not fully supported when some rules were skipped.
         */
        public boolean fullySupported() {
            return unsupportedRules == 0;
        }
    }

    interface DestinationMatcher {
        boolean matches(BlockState state);

        boolean supported();

        String expression();

        String unsupportedReason();

        static DestinationMatcher unsupported(String expression, String reason) {
            return new UnsupportedDestination(expression, reason);
        }
    }

    /**
     * Accepts air, anything tagged as leaves, or any state the game reports as replaceable.
     */
    private record AirLeavesReplaceableDestination(String expression) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            return state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced();
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    private record TreeSustainingDestination(String expression) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            return matchesLegacyTreeSupport(state);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    /**
     * Dirt-tagged blocks plus mycelium and podzol; unlike tree support, the explicit id list is
     * not consulted.
     */
    private record MushroomSustainingDestination(String expression) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            return state.is(BlockTags.DIRT)
                    || state.is(Blocks.MYCELIUM)
                    || state.is(Blocks.PODZOL);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    /**
     * Matches nothing; the unsupported reason is stored as a record component.
     */
    private record UnsupportedDestination(String expression, String unsupportedReason) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            return false;
        }

        @Override
        public boolean supported() {
            return false;
        }
    }
}
