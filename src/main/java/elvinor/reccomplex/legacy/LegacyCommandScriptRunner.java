/*
 * Runs the command scripts stored in a legacy structure after placement. Each parsed command
 * script runs only if the trigger mode allows it and its environment matcher accepts the
 * variables; one weighted entry is then chosen, rewritten for modern syntax and dispatched at the
 * script's world position with suppressed output. Missing server, disabled command blocks and
 * command failures are written to the report under the script's block entity id instead of being
 * thrown.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.commands.RCPermissions;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

final class LegacyCommandScriptRunner {
    private LegacyCommandScriptRunner() {
    }

    static void apply(
            LegacyStructure structure,
            LegacyPlacementTarget target,
            BlockPos origin,
            LegacyConversionReport report,
            RandomSource random,
            Set<String> variables,
            boolean redstoneTrigger
    ) {
        // With a redstone trigger every command script qualifies; otherwise only those marked
        // spawnTriggerable run.
        for (LegacyWorldScriptParser.Script script : LegacyWorldScriptParser.parse(structure)) {
            if (script instanceof LegacyWorldScriptParser.CommandScript commandScript
                    && (redstoneTrigger || script.spawnTriggerable())
                    && LegacyWorldScriptEnvironment.matches(commandScript.environmentMatcher(), variables)) {
                execute(commandScript, target, origin, report, random);
            }
        }
    }

    private static void execute(
            LegacyWorldScriptParser.CommandScript script,
            LegacyPlacementTarget target,
            BlockPos origin,
            LegacyConversionReport report,
            RandomSource random
    ) {
        // A script with no entries does nothing, which also keeps selectWeighted from indexing an
        // empty list.
        if (script.entries().isEmpty()) {
            return;
        }
        LegacyWorldScriptParser.CommandEntry entry = selectWeighted(script.entries(), random);
        String command = modernizeCommand(entry.command());
        if (command.isBlank()) {
            return;
        }

        // Without a server there is no command dispatcher to run the command.
        MinecraftServer server = target.level().getServer();
        if (server == null) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy command script has no server command dispatcher; skipped");
            return;
        }
        if (!target.level().isCommandBlockEnabled()) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy command script skipped because command blocks are disabled");
            return;
        }

        // The script's local position is offset from the structure origin and then mapped to world
        // space by the target, which may transform it.
        BlockPos commandPos = target.worldPosition(origin.offset(script.localPos()));
        // The source sits at the block centre, has no chat output target and uses the permission
        // set built by RCPermissions.set(2), so the command cannot report back to players.
        CommandSourceStack source = new CommandSourceStack(
                CommandSource.NULL,
                Vec3.atCenterOf(commandPos),
                Vec2.ZERO,
                target.level(),
                RCPermissions.set(2),
                "@",
                Component.literal("@"),
                server,
                null
        ).withSuppressedOutput();
        // Runtime failures from parsing or executing are logged and reported so one bad script
        // does not stop placement.
        try {
            server.getCommands().performPrefixedCommand(source, command);
            RecurrentComplex.LOGGER.debug("Executed legacy RC command script at {}: {}", commandPos.toShortString(), command);
        } catch (RuntimeException e) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy command script failed at " + commandPos.toShortString() + ": " + e.getMessage());
            RecurrentComplex.LOGGER.warn("Failed legacy RC command script at {}: {}", commandPos.toShortString(), command, e);
        }
    }

    /**
     * Negative weights count as zero; for weights 1 and 3 the total is 4, and a draw of 0.5 gives
     * cursor 2, which drops to 1 and then to -2, so the second entry wins. If every weight is
     * zero, an entry is picked uniformly.
     */
    private static LegacyWorldScriptParser.CommandEntry selectWeighted(List<LegacyWorldScriptParser.CommandEntry> entries, RandomSource random) {
        double totalWeight = entries.stream().mapToDouble(entry -> Math.max(0.0, entry.effectiveWeight())).sum();
        if (totalWeight <= 0.0) {
            return entries.get(random.nextInt(entries.size()));
        }

        double cursor = random.nextDouble() * totalWeight;
        for (LegacyWorldScriptParser.CommandEntry entry : entries) {
            cursor -= Math.max(0.0, entry.effectiveWeight());
            if (cursor <= 0.0) {
                return entry;
            }
        }
        // Covers a cursor still slightly above zero after the loop, for example from
        // floating-point rounding.
        return entries.get(entries.size() - 1);
    }

    /**
     * Trims, drops one leading slash and returns "" for blank input; for summon, the split is
     * capped at three parts so everything after the entity id stays untouched, and only the id is
     * normalized, so "/Summon Pig ~ ~1 ~" becomes "summon " plus the normalized id plus " ~ ~1 ~".
     */
    static String modernizeCommand(String command) {
        String trimmed = command != null ? command.trim() : "";
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        if (trimmed.isBlank()) {
            return "";
        }
        String[] parts = trimmed.split("\\s+", 3);
        if (parts.length >= 2 && "summon".equals(parts[0].toLowerCase(Locale.ROOT))) {
            String modernEntityId = DirectLegacyEntityResolver.normalizeEntityId(parts[1]);
            return parts.length == 2
                    ? "summon " + modernEntityId
                    : "summon " + modernEntityId + " " + parts[2];
        }
        return trimmed;
    }
}
