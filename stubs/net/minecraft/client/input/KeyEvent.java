// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.input;

/** A key press sent to a screen: the key code (e.g. 257 for Enter), scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers)
{
}
