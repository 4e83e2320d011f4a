package elvinor.reccomplex.legacy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-global cache of deserialized {@link LegacyBlockCollection}s, one entry per
 * {@code (source, id)}. Each entry is stamped with {@link LegacyStructureLibrary#indexEpoch()} and
 * re-read when the epoch no longer matches.
 */
public final class LegacyBlockCollectionCache {
    private static final ConcurrentMap<Key, Entry> CACHE = new ConcurrentHashMap<>();

    private LegacyBlockCollectionCache() {
    }

    /**
     * A hit requires the stored epoch to equal the current one, and a stale entry is read again
     * and overwritten. Get and put are separate steps, so two threads can both read the same
     * structure; whichever put runs last is kept.
     */
    public static LegacyBlockCollection read(LegacyStructure structure) throws LegacyStructureLoadException {
        long epoch = LegacyStructureLibrary.indexEpoch();
        Key key = new Key(structure.source(), structure.id());
        Entry cached = CACHE.get(key);
        if (cached != null && cached.epoch() == epoch) {
            return cached.collection();
        }

        // If the read throws, nothing is cached, so a failing structure is read again on every
        // call.
        LegacyBlockCollection collection = LegacyBlockCollectionReader.read(structure.worldData());
        CACHE.put(key, new Entry(epoch, collection));
        return collection;
    }

    public static void invalidateAll() {
        CACHE.clear();
    }

    public static int sizeForTests() {
        return CACHE.size();
    }

    private record Key(String source, String id) {
    }

    private record Entry(long epoch, LegacyBlockCollection collection) {
    }
}
