// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.resources;

/** A namespaced id such as minecraft:stone; the namespace defaults to minecraft. */
public final class Identifier implements Comparable<Identifier>
{
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path)
    {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path)
    {
        if (!validNamespace(namespace) || !validPath(path))
        {
            // The stub throws IllegalArgumentException with one message for both parts, while the
            // host throws its own identifier exception, which is not an IllegalArgumentException,
            // with separate messages for a bad namespace and a bad path.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace or path of location: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path)
    {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static Identifier parse(String text)
    {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(colon == 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(String text)
    {
        try
        {
            return text == null ? null : parse(text);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private static boolean validNamespace(String namespace)
    {
        return namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    private static boolean validPath(String path)
    {
        return path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getPath()
    {
        return path;
    }

    public Identifier withPath(String newPath)
    {
        return fromNamespaceAndPath(namespace, newPath);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode()
    {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(Identifier o)
    {
        int byPath = path.compareTo(o.path);
        return byPath != 0 ? byPath : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }
}
