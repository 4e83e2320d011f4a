package elvinor.reccomplex.legacy;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Lets the tag-based saved data classes keep their load(CompoundTag) and save(CompoundTag) pair:
 * the host stores saved data through a codec, and this builds that codec over the whole tag.
 */
public final class LegacySavedDataCompat {
    private LegacySavedDataCompat() {
    }

    /**
     * The id is the host's storage name. A fresh instance comes from constructor; stored data is
     * read with load and written with save.
     */
    public static <T extends SavedData> SavedDataType<T> type(String id, Supplier<T> constructor,
                                                             Function<CompoundTag, T> load,
                                                             Function<T, CompoundTag> save) {
        return new SavedDataType<>(id, constructor, CompoundTag.CODEC.xmap(load, save));
    }
}
