// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

/** Names one kind of saved data: its storage id, how to make a fresh one, and how to read and write it. */
public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor, Codec<T> codec)
{
}
