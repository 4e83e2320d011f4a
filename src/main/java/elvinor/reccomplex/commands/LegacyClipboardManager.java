package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructure;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One clipboard per player, keyed by UUID. A new copy replaces the previous one.
 */
public final class LegacyClipboardManager {
    private final Map<UUID, Clipboard> clipboards = new ConcurrentHashMap<>();

    public void put(UUID playerId, Clipboard clipboard) {
        clipboards.put(playerId, clipboard);
    }

    public Optional<Clipboard> get(UUID playerId) {
        return Optional.ofNullable(clipboards.get(playerId));
    }

    /**
     * The captured structure and the selection it was copied from.
     */
    public record Clipboard(LegacyStructure structure, LegacySelection sourceSelection) {
    }
}
