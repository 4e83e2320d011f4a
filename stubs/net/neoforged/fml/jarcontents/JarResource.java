// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;

public interface JarResource
{
    InputStream open() throws IOException;
}
