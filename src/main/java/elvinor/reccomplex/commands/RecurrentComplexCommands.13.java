package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureCopyService;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureListAuthoring;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RecurrentComplexCommands {

    /**
     * Exists instead of Supplier because authoring calls throw the checked IOException and
     * LegacyStructureLoadException.
     */
    @FunctionalInterface
    private interface StructureListMutation {
        LegacyStructureListAuthoring.MutationResult run() throws IOException, LegacyStructureLoadException;
    }

    private record ParsedPlaceLegacyTail(String id, BlockPos target, boolean explicitTarget,
            LegacyPlacementSettings settings) {}

    /**
     * Iterates the enum rather than the map so output order follows declaration order. Zero or
     * absent kinds are omitted, and the result is "{}" when nothing is counted, e.g. a map with
     * one kind at 2 gives "{KIND=2}".
     */
    private static String formatKindCounts(Map<LegacyConversionReport.Kind, Integer> counts) {
        List<String> parts = new ArrayList<>();
        for (LegacyConversionReport.Kind kind : LegacyConversionReport.Kind.values()) {
            int count = counts.getOrDefault(kind, 0);
            if (count > 0) parts.add(kind.name() + "=" + count);
        }
        return parts.isEmpty() ? "{}" : "{" + String.join(", ", parts) + "}";
    }

    private static String formatCounts(List<LegacyStructureCompatibilityAuditor.Count> counts) {
        // An empty count list is shown as "none" rather than an empty string.
        if (counts.isEmpty()) return "none";
        return counts.stream()
                .map(LegacyStructureCompatibilityAuditor.Count::toString)
                .collect(Collectors.joining(", "));
    }

    static int structureListList(CommandSourceStack source, String filter) {
        // A null or blank filter becomes an empty needle that matches every list. Locale.ROOT
        // keeps the case folding independent of the server locale.
        String needle = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        List<LegacyStructureListAuthoring.ListSummary> lists = structureListAuthoring().summaries(structureRoot())
                .stream()
                .filter(summary -> needle.isBlank() || summary.listId().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        if (lists.isEmpty()) {
            // The failure text echoes the raw filter the user typed, not the lowered needle.
            source.sendFailure(Component.literal(needle.isBlank()
                    ? "No legacy structure lists were discovered. Add the first child with /rc struclist add <listId> <childId>."
                    : "No legacy structure lists match '" + filter + "'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Legacy structure lists (" + lists.size()
                + "; memberships live inside child .rcst files):"), false);
        // Only the first 8 lists are printed; the remainder is summarised as a count.
        lists.stream().limit(8L).forEach(summary -> source.sendSuccess(() -> Component.literal("- "
                + summary.listId() + ": " + summary.members().size() + " member(s), total weight "
                + formatDouble(summary.totalWeight()) + "; eligible here " + summary.eligibleMemberCount()
                + ", eligible weight " + formatDouble(summary.eligibleWeight())), false));
        if (lists.size() > 8) {
            source.sendSuccess(() -> Component.literal("... " + (lists.size() - 8) + " more"), false);
        }
        // The command result is the total number of matching lists, not the number printed.
        return lists.size();
    }

    static int structureListShow(CommandSourceStack source, String listId) {
        try {
            LegacyStructureListAuthoring.ListSummary summary = structureListAuthoring()
                    .summary(structureRoot(), listId)
                    .orElse(null);
            if (summary == null) {
                source.sendFailure(Component.literal("Unknown structure list '" + listId
                        + "'. Lists are created by adding their first child; try /rc struclist list."));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("Structure list '" + summary.listId() + "': "
                    + summary.members().size() + " member(s), total weight "
                    + formatDouble(summary.totalWeight()) + "; eligible here "
                    + summary.eligibleMemberCount() + ", eligible weight "
                    + formatDouble(summary.eligibleWeight())
                    + ". Membership is stored in each child .rcst."), false);
            for (LegacyStructureListAuthoring.MemberSummary member : summary.members()) {
                source.sendSuccess(() -> Component.literal("- " + member.childId()
                        + " weight " + formatDouble(member.weight())
                        + " shift " + member.shiftX() + " " + member.shiftY() + " " + member.shiftZ()
                        + " front " + member.front().toLowerCase(Locale.ROOT)
                        + " [" + member.sourceKind() + ", "
                        + structureListDependencyStatus(member) + ", entry " + member.entryKey() + "]"), false);
            }
            return summary.members().size();
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to inspect structure list '" + listId + "': "
                    + e.getMessage()));
            return 0;
        }
    }

    private static String structureListDependencyStatus(LegacyStructureListAuthoring.MemberSummary member) {
        // A blank expression counts as eligible without consulting the support or match flags.
        if (member.dependencyExpression().isBlank()) return "dependency none: eligible";
        // Unsupported expressions are reported as excluded before dependencyMatches is read, so
        // the match flag is ignored for them.
        if (!member.dependencySupported()) {
            return "dependency '" + member.dependencyExpression() + "': excluded (unsupported"
                    + (member.dependencyWarnings().isEmpty()
                    ? "" : ": " + String.join("; ", member.dependencyWarnings())) + ")";
        }
        return "dependency '" + member.dependencyExpression() + "': "
                + (member.dependencyMatches() ? "eligible" : "excluded (unmatched)");
    }

    static int structureListAdd(CommandSourceStack source, String listId, String childId) {
        // Defaults for a new membership are weight 1.0, zero shift on all axes and front "north".
        return structureListAdd(source, listId, childId, 1.0, 0, 0, 0, "north");
    }

    private static int structureListAddTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 2, "/rc struclist add <listId> <childId>");
        if (parts == null) return 0;
        return structureListAdd(context.getSource(), parts[0], parts[1]);
    }

    private static int structureListWeightTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 3, "/rc struclist weight <listId> <childId> <weight>");
        if (parts == null) return 0;
        try {
            // The command splits the tail itself, so number parsing happens here rather than in
            // brigadier.
            return structureListWeight(context.getSource(), parts[0], parts[1], Double.parseDouble(parts[2]));
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("Structure-list weight must be a number."));
            return 0;
        }
    }

    private static int structureListShiftTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 5,
                "/rc struclist shift <listId> <childId> <x> <y> <z>");
        if (parts == null) return 0;
        try {
            int x = Integer.parseInt(parts[2]);
            int y = Integer.parseInt(parts[3]);
            int z = Integer.parseInt(parts[4]);
            // Each shift is bounded to -256..256 inclusive; the message is reported through the
            // IllegalArgumentException handler below.
            if (x < -256 || x > 256 || y < -256 || y > 256 || z < -256 || z > 256) {
                throw new IllegalArgumentException("Structure-list shifts must be between -256 and 256.");
            }
            return structureListShift(context.getSource(), parts[0], parts[1], x, y, z);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("Structure-list shifts must be integers."));
            return 0;
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    private static int structureListFrontTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 3,
                "/rc struclist front <listId> <childId> <north|east|south|west>");
        if (parts == null) return 0;
        return structureListFront(context.getSource(), parts[0], parts[1], parts[2]);
    }

    private static int structureListRemoveTail(CommandContext<CommandSourceStack> context) {
        String[] parts = structureListTail(context, 2, "/rc struclist remove <listId> <childId>");
        if (parts == null) return 0;
        return structureListRemove(context.getSource(), parts[0], parts[1]);
    }

    // Splits the "tail" argument on whitespace; reports usage and returns null on a wrong count.
    private static String[] structureListTail(CommandContext<CommandSourceStack> context, int expected,
                                              String usage) {
        // Trimming first matters because a leading space would make split produce an empty first
        // token and miscount the arguments.
        String value = StringArgumentType.getString(context, "tail").trim();
        // "".split(...) returns one empty element rather than none, so an empty tail is mapped to
        // a zero-length array explicitly.
        String[] parts = value.isEmpty() ? new String[0] : value.split("\\s+");
        if (parts.length != expected) {
            context.getSource().sendFailure(Component.literal("Usage: " + usage));
            return null;
        }
        return parts;
    }

    static int structureListAdd(CommandSourceStack source, String listId, String childId,
                                 double weight, int shiftX, int shiftY, int shiftZ, String front) {
        return structureListMutation(source, () -> structureListAuthoring().add(structureRoot(),
                listId, childId, weight, shiftX, shiftY, shiftZ, front));
    }

    static int structureListWeight(CommandSourceStack source, String listId, String childId,
                                    double weight) {
        return structureListMutation(source, () -> structureListAuthoring().setWeight(structureRoot(),
                listId, childId, weight));
    }

    static int structureListShift(CommandSourceStack source, String listId, String childId,
                                   int x, int y, int z) {
        return structureListMutation(source, () -> structureListAuthoring().setShift(structureRoot(),
                listId, childId, x, y, z));
    }

    static int structureListFront(CommandSourceStack source, String listId, String childId,
                                   String front) {
        return structureListMutation(source, () -> structureListAuthoring().setFront(structureRoot(),
                listId, childId, front));
    }

    static int structureListRemove(CommandSourceStack source, String listId, String childId) {
        return structureListMutation(source,
                () -> structureListAuthoring().remove(structureRoot(), listId, childId));
    }

    static int structureListUpdateEntry(CommandSourceStack source, String entryKey, double weight,
                                         int x, int y, int z, String front) {
        return structureListMutation(source, () -> structureListAuthoring().updateByEntryKey(
                structureRoot(), entryKey, weight, x, y, z, front));
    }

    static int structureListRemoveEntry(CommandSourceStack source, String entryKey) {
        return structureListMutation(source,
                () -> structureListAuthoring().removeByEntryKey(structureRoot(), entryKey));
    }

    private static int structureListMutation(CommandSourceStack source, StructureListMutation mutation) {
        try {
            LegacyStructureListAuthoring.MutationResult result = mutation.run();
            // Catalogs are invalidated only after the mutation returned without throwing. That is
            // what makes the "active immediately" message true, and a failed edit leaves the
            // caches untouched.
            invalidateLegacyCatalogs();
            // The result message is broadcast to admins (true); the follow-up hint goes only to
            // the sender.
            source.sendSuccess(() -> Component.literal(result.message()), true);
            source.sendSuccess(() -> Component.literal(
                    "List changes are active immediately; /rc reload is not required."), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Structure-list edit failed: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Structure-list edit failed: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to edit legacy structure list", e);
            return 0;
        }
    }

    private static int metadataShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.literal("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructureMetadataEditor.Summary summary = LegacyStructureMetadataEditor.summary(loaded.get());
            source.sendSuccess(() -> Component.literal("Legacy RC metadata for '" + loaded.get().id()
                    + "': " + summary.describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Source: " + loaded.get().source()
                    + (isEditableConfigStructure(id)
                    ? " (editable config structure)" : " (read-only here unless exported to config)")), false);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to inspect metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    static int metadataEdit(CommandSourceStack source, String id, String action,
                             UnaryOperator<JsonObject> edit) {
        try {
            LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor()
                    .editable(structureRoot(), id);
            LegacyStructureMetadataEditor.EditResult result = metadataEditor().edit(editable, edit);
            // Invalidated after the edit result is obtained so later lookups read the updated
            // file.
            invalidateLegacyCatalogs();
            source.sendSuccess(() -> Component.literal("Updated legacy RC metadata for '"
                    + result.exportId() + "': " + action + "."), true);
            source.sendSuccess(() -> Component.literal("Now: " + result.summary().describe() + "."), false);
            source.sendSuccess(() -> Component.literal("Wrote " + result.path().toAbsolutePath().normalize()
                    + "."), false);
            RecurrentComplex.LOGGER.info("Updated legacy RC metadata for '{}' at {}: {}",
                    result.exportId(), result.path().toAbsolutePath().normalize(), action);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to update metadata for '" + id + "': "
                    + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to update metadata for '" + id + "': "
                    + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to update legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    static int copyStructureToConfig(CommandSourceStack source, String sourceId, String newId) {
        try {
            LegacyStructureCopyService.Result result = structureCopyService()
                    .copyToConfig(structureRoot(), sourceId, newId);
            // Invalidated before reporting so /rc info on the new id, suggested below, finds the
            // copy.
            invalidateLegacyCatalogs();
            source.sendSuccess(() -> Component.literal("Copied RC structure '" + sourceId
                    + "' to editable config structure '" + result.targetId() + "'."), true);
            source.sendSuccess(() -> Component.literal("Wrote " + result.path().toAbsolutePath().normalize()
                    + ". Try /rc info " + result.targetId() + " or /rc gui."), false);
            RecurrentComplex.LOGGER.info("Copied RC structure '{}' to editable config structure '{}' at {}",
                    sourceId, result.targetId(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Failed to copy RC structure: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.sendFailure(Component.literal("Failed to copy RC structure '" + sourceId + "': "
                    + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to copy legacy RC structure '{}' to '{}'", sourceId, newId, e);
            return 0;
        }
    }

    /**
     * Splits at the last space so the source id may itself contain spaces and only the final token
     * becomes the new id. For example "foo bar baz" copies "foo bar" to "baz". Both pieces are
     * trimmed again, so "a   b" still yields "a" and "b".
     */
    static int copyStructureToConfig(CommandSourceStack source, String sourceAndNewId) {
        String args = sourceAndNewId == null ? "" : sourceAndNewId.trim();
        int split = args.lastIndexOf(' ');
        // split > 0 rejects an empty source id and split < length - 1 rejects an empty new id.
        // After the trim, a single token or an empty string has no usable space and falls through
        // to the usage message.
        if (split > 0 && split < args.length() - 1) {
            return copyStructureToConfig(source, args.substring(0, split).trim(), args.substring(split + 1).trim());
        }
        source.sendFailure(Component.literal("Usage: /rc copy <sourceId> <newId>"));
        return 0;
    }

    /**
     * Any RuntimeException while resolving the export path reads as "not editable", so callers
     * label the structure read-only instead of failing.
     */
    static boolean isEditableConfigStructure(String id) {
        try {
            return LegacyStructureExporter.existingExportPath(structureRoot(), id).isPresent();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static BlockPos currentPlayerBlockPos(CommandSourceStack source) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the sender is not a player.
        return source.getPlayerOrException().blockPosition();
    }

    static int setSelectionPoint(CommandSourceStack source, int point, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LegacyAuthoringTools.SelectionUpdate update = LegacyAuthoringTools.setSelectionPoint(player, point, pos);
        source.sendSuccess(update::setMessage, false);
        source.sendSuccess(update::status, false);
        return 1;
    }

    static int setSelectionLookPoint(CommandSourceStack source, int point, double range) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Math.min and Math.max propagate NaN, so non-finite ranges are replaced with 2.0 before
        // clamping. The clamp keeps the range within 0..40, e.g. 100 becomes 40 and -5 becomes 0.
        if (!Double.isFinite(range)) range = 2.0;
        range = Math.max(0.0, Math.min(40.0, range));
        BlockPos pos = LegacyAuthoringTools.floatingSelectionPosition(
                player.getEyePosition(1.0F), player.getLookAngle(), range);
        return setSelectionPoint(source, point, pos);
    }

    private static int showSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Syncs the player's selection before reading it so the manager lookup sees the current
        // state.
        LegacyAuthoringTools.syncSelection(player);
        Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
        // The status line is sent either way; only the return value (1 or 0) tells whether a
        // complete selection exists.
        if (selection.isPresent()) {
            source.sendSuccess(() -> LegacyAuthoringTools.selectionStatus(player), false);
            return 1;
        }
        source.sendSuccess(() -> LegacyAuthoringTools.selectionStatus(player), false);
        return 0;
    }

    static int clearSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        LegacyAuthoringTools.clearSelection(player);
        source.sendSuccess(() -> Component.literal("Current RC selection cleared."), false);
        return 1;
    }

    static int editSelection(CommandSourceStack source, String action,
                              UnaryOperator<LegacySelection> edit)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
        // Both selection points must be set; a partial selection reads as empty here.
        if (selection.isEmpty()) {
            source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
            return 0;
        }
        try {
            // The stored selection is replaced only if the edit returns normally. An
            // IllegalArgumentException from the edit leaves setSelection uncalled.
            LegacySelection edited = edit.apply(selection.get());
            LegacyAuthoringTools.setSelection(player, edited);
            source.sendSuccess(() -> Component.literal("Selection " + action + ": " + edited.describe()
                    + (edited.withinVolumeLimit(262144L)
                    ? "." : " (above export/copy limit).")), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Selection could not be " + action + ": " + e.getMessage()));
            return 0;
        }
    }

    static int resizeSelection(CommandSourceStack source, String face, int amount) throws CommandSyntaxException {
        Direction direction = parseSelectionFace(face);
        if (direction == null) {
            source.sendFailure(Component.literal("Unknown selection face '" + face
                    + "'. Use west, east, down, up, north, or south."));
            return 0;
        }
        // The action text is built before the edit runs, so it appears in both the success and the
        // failure message.
        return editSelection(source, "resized " + direction.getName() + " by " + amount,
                selection -> selection.resized(direction, amount));
    }

    private static Direction parseSelectionFace(String face) {
        // A null face is treated as "" and falls to the default, returning null. Matching is
        // case-insensitive.
        return switch (face == null ? "" : face.toLowerCase(Locale.ROOT)) {
            case "west" -> Direction.WEST;
            case "east" -> Direction.EAST;
            case "down" -> Direction.DOWN;
            case "up" -> Direction.UP;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            default -> null;
        };
    }

    static int copySelection(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            Optional<LegacySelection> selection = selectionManager().selection(player.getUUID());
            if (selection.isEmpty()) {
                source.sendFailure(Component.literal("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            // Oversized selections are rejected before capture so no world blocks are read for
            // them.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.sendFailure(Component.literal("Selection volume " + selection.get().volume()
                        + " exceeds the copy limit of 262144 blocks."));
                return 0;
            }
            // The capture is taken from the sender's current level using the stored selection
            // bounds. The selection is kept alongside the structure in the clipboard entry.
            LegacyStructure clipboard = LegacyStructureExporter.capture(source.getLevel(), selection.get(), "Clipboard");
            clipboardManager().put(player.getUUID(),
                    new LegacyClipboardManager.Clipboard(clipboard, selection.get()));
            source.sendSuccess(() -> Component.literal("Copied RC selection to clipboard: "
                    + selection.get().describe() + "."), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Failed to copy RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to copy RC selection for {}", source.getTextName(), e);
            return 0;
        }
    }

    private static int listSchematics(CommandSourceStack source, String filter) {
        try {
            List<String> matches = schematicLibrary().filterNames(filter);
            if (matches.isEmpty()) {
                source.sendFailure(Component.literal("No RC schematics found"
                        + (filter == null || filter.isBlank() ? "" : " matching '" + filter + "'")
                        + " under " + schematicRootsText() + "."));
                return 0;
            }
            // Only the first page of matches is shown, while the return value is the total match
            // count.
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, 1);
            source.sendSuccess(() -> Component.literal("RC schematics"
                    + (filter == null || filter.isBlank() ? "" : " matching '" + filter + "'")
                    + ": " + matches.size() + " file(s); showing " + page.rangeText() + ": "
                    + String.join(", ", page.ids())), false);
            source.sendSuccess(() -> Component.literal(
                    "Try /rc schem preview <name>, /rc schem convert <name> <id>, or /rc schem export <name>."), false);
            return matches.size();
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Failed to list RC schematics: " + e.getMessage()));
            return 0;
        }
    }

    private static int previewSchematicTail(CommandSourceStack source, String tail, String commandName)
            throws CommandSyntaxException {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, commandName);
        // A null result means parsePlaceLegacyTail has already sent the failure message.
        if (parsed == null) return 0;
        ServerPlayer player = source.getPlayerOrException();
        // Without an explicit target, preview two blocks ahead of the player.
        BlockPos origin = parsed.explicitTarget()
                ? parsed.target() : player.blockPosition().relative(player.getDirection(), 2);
        return previewSchematicAt(source, parsed.id(), origin, parsed.settings());
    }
}
