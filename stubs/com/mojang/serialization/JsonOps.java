// Stand-in for the host (DataFixerUpper), not served by any registry here: only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** DynamicOps over Gson trees. */
public final class JsonOps implements DynamicOps<JsonElement>
{
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps()
    {
    }

    @Override
    public JsonElement empty()
    {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value)
    {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createNumeric(Number value)
    {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value)
    {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values)
    {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values)
    {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input)
    {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                ? DataResult.success(input.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input)
    {
        // Only a JSON number succeeds here, while DataFixerUpper's JsonOps also reads a JSON
        // boolean as 1 or 0.
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()
                ? DataResult.success(input.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input)
    {
        // Only a JSON boolean succeeds here, while DataFixerUpper's JsonOps also reads a JSON
        // number as a boolean.
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isBoolean()
                ? DataResult.success(input.getAsBoolean())
                : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input)
    {
        return input != null && input.isJsonArray()
                ? DataResult.success(StreamSupport.stream(input.getAsJsonArray().spliterator(), false))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMapValues(JsonElement input)
    {
        if (input == null || !input.isJsonObject())
        {
            return DataResult.error(() -> "Not a JSON object: " + input);
        }
        Map<String, JsonElement> values = new LinkedHashMap<>();
        input.getAsJsonObject().entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return DataResult.success(values);
    }

    @Override
    public String toString()
    {
        return "JSON";
    }
}
