/*
 * Runs keybind actions received from a client on the server. Each action requires permission level
 * 2. When allowed, it calls the same RecurrentComplexCommands method as the matching command,
 * using a command source built from the player. When denied, the player gets a chat line naming
 * the required level.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.network.KeybindActionMessage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RCKeybindNetworkHandler {
    private RCKeybindNetworkHandler() {
    }

    public static void handleAction(KeybindActionMessage message, ServerPlayer player) {
        // A null player is ignored, so nothing runs and no message is sent.
        if (player == null) {
            return;
        }
        // The source is built from the player, so the command logic sees that player's
        // permissions, level and position.
        CommandSourceStack source = player.createCommandSourceStack();
        switch (message.action()) {
            case CONFIRM -> {
                if (require(player, 2, "confirm previews")) {
                    RecurrentComplexCommands.confirmPreview(source);
                }
            }
            case CANCEL -> {
                if (require(player, 2, "cancel previews")) {
                    RecurrentComplexCommands.cancelPreview(source);
                }
            }
            case UNDO -> {
                if (require(player, 2, "undo RC operations")) {
                    RecurrentComplexCommands.undoLatest(source);
                }
            }
        }
    }

    /**
     * Sends the denial text itself, so callers only branch on the result, e.g. "You need
     * permission level 2 to undo RC operations."
     */
    private static boolean require(ServerPlayer player, int permissionLevel, String action) {
        if (RCPermissions.has(player, permissionLevel)) {
            return true;
        }
        player.sendSystemMessage(Component.literal("You need permission level " + permissionLevel + " to " + action + "."));
        return false;
    }
}
