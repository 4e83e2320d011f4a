// Stand-in for the host (the game client and server): the start of the mod. Reads standard input
// line by line and prints what each line gives; the first argument is the game directory (run/).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher
{
    private Launcher()
    {
    }

    public static void main(String[] args) throws IOException
    {
        StandInHost host = StandInHost.start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Stand-in host ready: type rc commands (or /command) as player Dev; end of input stops.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.trim().equals("stop"))
            {
                break;
            }
            String printed = host.run(line);
            if (!printed.isEmpty())
            {
                System.out.println(printed);
            }
        }
        String printed = host.stop();
        if (!printed.isEmpty())
        {
            System.out.println(printed);
        }
    }
}
