package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacySelection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * The two selection points of each player, keyed by UUID. Either point may be set alone; a
 * selection exists once both are.
 */
public final class LegacySelectionManager {
    private final Map<UUID, Points> points = new ConcurrentHashMap<>();

    /**
     * point is 1 or 2; callers check it first. Positions are stored immutable.
     */
    public void setPoint(UUID playerId, int point, BlockPos pos) {
        Optional<BlockPos> value = Optional.of(pos.immutable());
        points.compute(playerId, (id, current) -> {
            Points existing = current == null ? Points.EMPTY : current;
            return point == 1 ? new Points(value, existing.second()) : new Points(existing.first(), value);
        });
    }

    /**
     * Sets both points to the selection's corners, in its own order.
     */
    public void setSelection(UUID playerId, LegacySelection selection) {
        points.put(playerId, new Points(Optional.of(selection.first().immutable()), Optional.of(selection.second().immutable())));
    }

    public Points points(UUID playerId) {
        return points.getOrDefault(playerId, Points.EMPTY);
    }

    public Optional<LegacySelection> selection(UUID playerId) {
        Points current = points(playerId);
        if (current.first().isEmpty() || current.second().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new LegacySelection(current.first().get(), current.second().get()));
    }

    public void clear(UUID playerId) {
        points.remove(playerId);
    }

    public record Points(Optional<BlockPos> first, Optional<BlockPos> second) {
        static final Points EMPTY = new Points(Optional.empty(), Optional.empty());
    }
}
