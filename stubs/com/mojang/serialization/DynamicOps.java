// Stand-in for the host (DataFixerUpper), not served by any registry here: only the members this mod calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Builds and reads one kind of serialized tree (JSON, NBT): strings, numbers, booleans, lists and string-keyed maps. */
public interface DynamicOps<T>
{
    T empty();

    T createString(String value);

    /** The number's own width is kept where the format has one (an Integer stays an int). */
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /** Entries in the order given. */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMapValues(T input);
}
