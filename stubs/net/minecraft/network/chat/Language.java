// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The en_us language table: every assets/<namespace>/lang/en_us.json on the class path. */
final class Language
{
    private static Map<String, String> table;

    private Language()
    {
    }

    static String format(String key, Object[] args)
    {
        String pattern = table().get(key);
        if (pattern == null)
        {
            return key;
        }
        try
        {
            // String.format accepts the full java.util.Formatter syntax, such as %d, while the
            // host's translated text accepts only %s, %n$s and %% and shows the raw pattern
            // otherwise.
            return String.format(pattern, args);
        }
        catch (java.util.IllegalFormatException e)
        {
            return pattern;
        }
    }

    private static synchronized Map<String, String> table()
    {
        if (table == null)
        {
            table = new HashMap<>();
            for (String namespace : new String[] {"minecraft", "reccomplex"})
            {
                try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json"))
                {
                    if (in != null)
                    {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
                catch (java.io.IOException e)
                {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
        return table;
    }
}
