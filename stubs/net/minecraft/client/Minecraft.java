// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The client side of the stand-in host. It draws nothing; player and level are set by the host
 * (in one process they are the server's player and level), and screens are sized as a 1920x1080
 * window at GUI scale 2.
 */
public class Minecraft
{
    private static final Minecraft INSTANCE = new Minecraft();
    private static final int GUI_WIDTH = 960;
    private static final int GUI_HEIGHT = 540;
    public final Options options = new Options();
    public final Font font = new Font();
    public Player player;
    public Level level;
    public Screen screen;

    private Minecraft()
    {
    }

    /** Whether a Ctrl key is held; the launcher sets it for the input line it runs. */
    public boolean controlDown;

    public boolean hasControlDown()
    {
        return controlDown;
    }

    public static Minecraft getInstance()
    {
        return INSTANCE;
    }

    /** Shows the screen (null closes the current one); a new screen is initialised at the GUI size. */
    public void setScreen(Screen screen)
    {
        this.screen = screen;
        if (screen != null)
        {
            screen.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
