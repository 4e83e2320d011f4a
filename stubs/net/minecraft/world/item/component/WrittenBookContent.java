// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** A signed book: title, author, generation and pages (kept as plain text in the stand-in). */
public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved)
{
    public static final Codec<WrittenBookContent> CODEC = Codec.of(WrittenBookContent::encode, WrittenBookContent::decode, "WrittenBookContent");

    private static <T> T encode(DynamicOps<T> ops, WrittenBookContent book)
    {
        Map<String, T> map = new LinkedHashMap<>();
        map.put("title", ops.createMap(Map.of("raw", ops.createString(book.title().raw()))));
        map.put("author", ops.createString(book.author()));
        if (book.generation() != 0)
        {
            map.put("generation", ops.createNumeric(book.generation()));
        }
        // Pages are written as plain text and read back as literal text, so styling and filtered
        // versions are lost, whereas the game stores each page as a text component with an
        // optional filtered one.
        map.put("pages", ops.createList(book.pages().stream().map(page -> ops.createString(page.raw().getString()))));
        if (book.resolved())
        {
            map.put("resolved", ops.createBoolean(true));
        }
        return ops.createMap(map);
    }

    private static <T> DataResult<WrittenBookContent> decode(DynamicOps<T> ops, T input)
    {
        return ops.getMapValues(input).flatMap(map ->
        {
            T title = map.get("title");
            String rawTitle = title == null ? "" : ops.getMapValues(title).result()
                    .map(values -> values.get("raw"))
                    .flatMap(raw -> raw == null ? java.util.Optional.empty() : ops.getStringValue(raw).result())
                    .orElse(ops.getStringValue(title).result().orElse(""));
            String author = map.containsKey("author") ? ops.getStringValue(map.get("author")).result().orElse("") : "";
            int generation = map.containsKey("generation") ? ops.getNumberValue(map.get("generation")).result().map(Number::intValue).orElse(0) : 0;
            List<Filterable<Component>> pages = new ArrayList<>();
            if (map.containsKey("pages"))
            {
                ops.getStream(map.get("pages")).result().ifPresent(stream -> stream.forEach(page ->
                        pages.add(Filterable.passThrough(Component.literal(ops.getStringValue(page).result().orElse(""))))));
            }
            boolean resolved = map.containsKey("resolved") && ops.getBooleanValue(map.get("resolved")).result().orElse(false);
            return DataResult.success(new WrittenBookContent(Filterable.passThrough(rawTitle), author, generation, List.copyOf(pages), resolved));
        });
    }
}
