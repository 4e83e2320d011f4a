/*
 * Keeps each player's two selection points in one static manager keyed by player UUID. After every
 * public change, the player's raw point pair is sent to their client. Public methods take a
 * ServerPlayer and delegate to package-private overloads that take a manager and a UUID, so the
 * same logic runs without a live player. Status texts describe either the complete inclusive
 * cuboid or which points are still unset. A helper finds the block a fixed distance along a look
 * vector.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.network.SelectionSyncMessage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class LegacyAuthoringTools {
    /**
     * Checked through RCPermissions, where level 2 maps to Commands.LEVEL_GAMEMASTERS.
     */
    public static final int SELECTION_PERMISSION_LEVEL = 2;
    public static final double FLOATING_SELECTOR_RANGE = 128;
    private static final LegacySelectionManager SELECTIONS = new LegacySelectionManager();

    private LegacyAuthoringTools() {
    }

    static LegacySelectionManager selectionManager() {
        return SELECTIONS;
    }

    public static boolean canEditSelection(ServerPlayer player) {
        return RCPermissions.has(player, SELECTION_PERMISSION_LEVEL);
    }

    public static SelectionUpdate setSelectionPoint(ServerPlayer player, int point, BlockPos pos) {
        // The update is computed before the sync, so both the returned status and the sent message
        // reflect the new point.
        SelectionUpdate update = setSelectionPoint(SELECTIONS, player.getUUID(), point, pos);
        syncSelection(player);
        return update;
    }

    static SelectionUpdate setSelectionPoint(LegacySelectionManager manager, UUID playerId, int point, BlockPos pos) {
        // Any value other than 1 or 2 throws before the manager is touched, so a bad index never
        // leaves a partial change.
        if (point != 1 && point != 2) {
            throw new IllegalArgumentException("Selection point must be 1 or 2");
        }
        manager.setPoint(playerId, point, pos);
        // complete becomes true once the manager can resolve both points into a selection. The
        // status text is built from the same state.
        return new SelectionUpdate(point, pos, selectionStatus(manager, playerId), manager.selection(playerId).isPresent());
    }

    public static Component selectionStatus(ServerPlayer player) {
        return selectionStatus(SELECTIONS, player.getUUID());
    }

    static Component selectionStatus(LegacySelectionManager manager, UUID playerId) {
        LegacySelectionManager.Points points = manager.points(playerId);
        Optional<LegacySelection> selection = manager.selection(playerId);
        // A complete selection wins. Otherwise each point prints as its short coordinates or
        // "unset", e.g. "pos1=1, 64, 2, pos2=unset".
        if (selection.isPresent()) {
            return Component.literal("Current RC selection: " + selection.get().describe() + " inclusive cuboid between pos1 and pos2.");
        }
        String point1 = points.first().map(Vec3i::toShortString).orElse("unset");
        String point2 = points.second().map(Vec3i::toShortString).orElse("unset");
        return Component.literal("Current RC selection is incomplete: pos1=" + point1 + ", pos2=" + point2 + ".");
    }

    public static void setSelection(ServerPlayer player, LegacySelection selection) {
        SELECTIONS.setSelection(player.getUUID(), selection);
        syncSelection(player);
    }

    public static void clearSelection(ServerPlayer player) {
        SELECTIONS.clear(player.getUUID());
        syncSelection(player);
    }

    public static SelectionSyncMessage selectionSyncMessage(ServerPlayer player) {
        return selectionSyncMessage(SELECTIONS, player.getUUID());
    }

    static SelectionSyncMessage selectionSyncMessage(LegacySelectionManager manager, UUID playerId) {
        LegacySelectionManager.Points points = manager.points(playerId);
        // The message carries the two raw optional points rather than the resolved selection, so a
        // half-set selection still reaches the client.
        return new SelectionSyncMessage(points.first(), points.second());
    }

    public static void syncSelection(ServerPlayer player) {
        RCNetwork.sendSelection(player, selectionSyncMessage(player));
    }

    public static BlockPos floatingSelectionPosition(Vec3 eye, Vec3 look, double range) {
        // A zero-length look vector gives Vec3.ZERO, which makes the result the block containing
        // the eye. For example, eye (0.5, 64.5, 0.5), look (1, 0, 0) and range 128 give (128.5,
        // 64.5, 0.5), which is block 128, 64, 0.
        Vec3 direction = look.lengthSqr() > 0 ? look.normalize() : Vec3.ZERO;
        return BlockPos.containing(eye.add(direction.scale(range)));
    }

    public record SelectionUpdate(int point, BlockPos pos, Component status, boolean complete) {
        public Component setMessage() {
            return Component.literal("Selection position " + point + " set to " + pos.toShortString() + ".");
        }
    }
}
