// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource
{
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);
}
