// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The files of a mod; in the stand-in host a folder (the built classes and resources). */
public interface JarContents
{
    Path getPrimaryPath();

    /** Opens an entry by its path relative to the root, or returns null when there is none. */
    InputStream openFile(String relativePath) throws IOException;

    /** Visits every file under the folder, in path order, with its path relative to the root. */
    void visitContent(String startingFolder, JarResourceVisitor visitor);

    static JarContents ofFolder(Path root)
    {
        return new JarContents()
        {
            @Override
            public Path getPrimaryPath()
            {
                return root;
            }

            @Override
            public InputStream openFile(String relativePath) throws IOException
            {
                Path file = root.resolve(relativePath);
                return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
            }

            @Override
            public void visitContent(String startingFolder, JarResourceVisitor visitor)
            {
                Path start = root.resolve(startingFolder);
                if (!Files.isDirectory(start))
                {
                    return;
                }
                try (Stream<Path> files = Files.walk(start))
                {
                    files.filter(Files::isRegularFile).sorted().forEach(file -> visitor.visit(
                            root.relativize(file).toString().replace(java.io.File.separatorChar, '/'),
                            () -> Files.newInputStream(file)));
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
