/*
 * Maps integer permission levels onto vanilla permission checks. These are used for both command
 * sources and players, and as a predicate for command requires clauses.
 */
package elvinor.reccomplex.commands;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;

public final class RCPermissions {
    private RCPermissions() {
    }

    public static Predicate<CommandSourceStack> requires(int level) {
        // The level is fixed when the predicate is made, but each source is checked when the
        // predicate runs.
        return source -> has(source, level);
    }

    public static boolean has(CommandSourceStack source, int level) {
        return check(level).check(source.permissions());
    }

    public static boolean has(ServerPlayer player, int level) {
        return check(level).check(player.permissions());
    }

    public static PermissionSet set(int level) {
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(level));
    }

    private static PermissionCheck check(int level) {
        // Levels 0 to 3 map one-to-one. Every other value, including 4, negatives and anything
        // above 4, falls through to the owner check.
        return switch (level) {
            case 0 -> Commands.LEVEL_ALL;
            case 1 -> Commands.LEVEL_MODERATORS;
            case 2 -> Commands.LEVEL_GAMEMASTERS;
            case 3 -> Commands.LEVEL_ADMINS;
            default -> Commands.LEVEL_OWNERS;
        };
    }
}
