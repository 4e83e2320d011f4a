// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Text, or a translation key resolved through the host's language table, plus appended siblings. */
public class MutableComponent implements Component
{
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args)
    {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling)
    {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling)
    {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString()
    {
        StringBuilder builder = new StringBuilder();
        if (text != null)
        {
            builder.append(text);
        }
        else
        {
            Object[] resolved = new Object[args.length];
            for (int i = 0; i < args.length; i++)
            {
                resolved[i] = args[i] instanceof Component component ? component.getString() : args[i];
            }
            builder.append(Language.format(key, resolved));
        }
        siblings.forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
