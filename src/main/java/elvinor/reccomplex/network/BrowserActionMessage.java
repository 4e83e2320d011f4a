/*
 * Carries one browser command as a custom network payload, together with the tab, identifiers,
 * placement options and paging state it applies to. The compact constructor gives every reference
 * field a non-null value and bounds rotate, page and pageSize. decode builds its result through
 * that same constructor, so a message read from a buffer obeys the same limits as one built
 * locally. encode and decode write and read the fields in one fixed order, and STREAM_CODEC pairs
 * them, so the two must change together.
 */
package elvinor.reccomplex.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The component order fixes the canonical constructor's parameter order, which decode relies on by
 * position. mirror, raw and explicitOrigin pass through the constructor unchanged.
 */
public record BrowserActionMessage(
        Action action,
        BrowserRequestMessage.Tab tab,
        String id,
        String extra,
        int rotate,
        boolean mirror,
        boolean raw,
        boolean explicitOrigin,
        BlockPos origin,
        String filter,
        int page,
        int pageSize
) implements CustomPacketPayload {
    /**
     * Shared by every instance through type(), so all browser action payloads go out under the one
     * id.
     */
    public static final CustomPacketPayload.Type<BrowserActionMessage> TYPE = RCNetwork.payloadType("browser_action");
    /**
     * ofMember pairs encode, which takes the message and then the buffer, with decode, which takes
     * only the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrowserActionMessage> STREAM_CODEC = StreamCodec.ofMember(BrowserActionMessage::encode, BrowserActionMessage::decode);
    /**
     * Page size the 11-argument constructor supplies when the caller gives none.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Upper bound applied in the compact constructor; a request for 250 rows becomes 100.
     */
    private static final int MAX_PAGE_SIZE = 100;

    public BrowserActionMessage(
            Action action,
            BrowserRequestMessage.Tab tab,
            String id,
            String extra,
            int rotate,
            boolean mirror,
            boolean raw,
            boolean explicitOrigin,
            BlockPos origin,
            String filter,
            int page
    ) {
        // Delegates to the canonical constructor, so the default of 20 still goes through the same
        // clamping as any other value.
        this(action, tab, id, extra, rotate, mirror, raw, explicitOrigin, origin, filter, page, DEFAULT_PAGE_SIZE);
    }

    public BrowserActionMessage {
        // A null action falls back to REFRESH and a null tab to STRUCTURES, so writeEnum in encode
        // never receives null.
        action = action == null ? Action.REFRESH : action;
        tab = tab == null ? BrowserRequestMessage.Tab.STRUCTURES : tab;
        id = clean(id);
        extra = clean(extra);
        // floorMod keeps the quarter-turn count in 0..3 even for negative input: -1 becomes 3 and
        // 5 becomes 1, where % would leave -1 as -1.
        rotate = Math.floorMod(rotate, 4);
        // After this line origin is never null, so writeBlockPos always has a position to write;
        // explicitOrigin is not tied to this default and is carried as given.
        origin = origin == null ? BlockPos.ZERO : origin;
        filter = clean(filter);
        // Pages count from 1, so 0 or any negative page becomes 1; no upper bound is applied.
        page = Math.max(1, page);
        // pageSize is clamped into 1..100: 0 becomes 1, 250 becomes 100, and 40 stays 40.
        pageSize = Math.max(1, Math.min(pageSize, MAX_PAGE_SIZE));
    }

    @Override
    public CustomPacketPayload.Type<BrowserActionMessage> type() {
        return TYPE;
    }

    /**
     * writeEnum stores each enum by its ordinal, so reordering or inserting constants in Action or
     * Tab changes what a sent number means to the receiving side.
     */
    static void encode(BrowserActionMessage message, FriendlyByteBuf buffer) {
        buffer.writeEnum(message.action());
        buffer.writeEnum(message.tab());
        buffer.writeUtf(message.id());
        buffer.writeUtf(message.extra());
        buffer.writeVarInt(message.rotate());
        buffer.writeBoolean(message.mirror());
        buffer.writeBoolean(message.raw());
        buffer.writeBoolean(message.explicitOrigin());
        buffer.writeBlockPos(message.origin());
        buffer.writeUtf(message.filter());
        buffer.writeVarInt(message.page());
        buffer.writeVarInt(message.pageSize());
    }

    /**
     * Fields are read in exactly the order encode wrote them and passed by position to the
     * canonical constructor, so read values are normalized again; a page read as 0 becomes 1.
     */
    static BrowserActionMessage decode(FriendlyByteBuf buffer) {
        return new BrowserActionMessage(
                buffer.readEnum(Action.class),
                buffer.readEnum(BrowserRequestMessage.Tab.class),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBlockPos(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    /**
     * Turns null into an empty string and strips surrounding whitespace, so writeUtf always
     * receives a value; a filter of "  oak " is sent as "oak".
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Each constant is sent as its ordinal, so the position of every constant is part of the wire
     * format.
     */
    public enum Action {
        REFRESH,
        STRUCTURE_PREVIEW,
        STRUCTURE_CHECK,
        STRUCTURE_AUDIT,
        RANDOM_STRUCTURE,
        SCHEMATIC_PREVIEW,
        SCHEMATIC_CONVERT,
        CONFIRM,
        CANCEL,
        UNDO,
        STRUCTURE_GEN_VALIDATE,
        STRUCTURE_GEN_CLEAR,
        STRUCTURE_GEN_PRESET_SURFACE,
        STRUCTURE_GEN_PRESET_UNDERGROUND,
        STRUCTURE_GEN_PRESET_NETHER_SURFACE,
        STRUCTURE_GEN_PRESET_SAPLING,
        STRUCTURE_GEN_PRESET_DECORATION,
        STRUCTURE_GEN_SHIFT,
        STRUCTURE_NATURAL_CATEGORY,
        STRUCTURE_NATURAL_WEIGHT,
        STRUCTURE_NATURAL_BASELINE,
        STRUCTURE_NATURAL_DIMENSION,
        STRUCTURE_SAPLING_WEIGHT,
        STRUCTURE_DECORATION_WEIGHT,
        STRUCTURE_EXPR_SHOW,
        STRUCTURE_DEPENDENCY_EXPRESSION,
        STRUCTURE_NATURAL_BIOME_CLEAR,
        STRUCTURE_NATURAL_BIOME_ALLOW,
        STRUCTURE_NATURAL_BIOME_DENY,
        STRUCTURE_NATURAL_BIOME_WEIGHT,
        STRUCTURE_NATURAL_DIMENSION_CLEAR,
        STRUCTURE_NATURAL_DIMENSION_ALLOW,
        STRUCTURE_NATURAL_DIMENSION_BLOCK,
        STRUCTURE_NATURAL_DIMENSION_ADD,
        STRUCTURE_DECORATION_BIOME_CLEAR,
        STRUCTURE_DECORATION_BIOME_ALLOW,
        STRUCTURE_DECORATION_BIOME_DENY,
        STRUCTURE_DECORATION_BIOME_WEIGHT,
        STRUCTURE_DECORATION_DIMENSION,
        STRUCTURE_DECORATION_DIMENSION_CLEAR,
        STRUCTURE_DECORATION_DIMENSION_ALLOW,
        STRUCTURE_DECORATION_DIMENSION_BLOCK,
        STRUCTURE_DECORATION_DIMENSION_ADD,
        STRUCTURE_VILLAGE_BIOME_EXPRESSION,
        STRUCTURE_VILLAGE_BIOME_RULE,
        STRUCTURE_GEN_PRESET_VILLAGE,
        STRUCTURE_VILLAGE_FRONT,
        STRUCTURE_VILLAGE_SHIFT,
        STRUCTURE_VILLAGE_WEIGHT,
        STRUCTURE_VILLAGE_CAP,
        STRUCTURE_VILLAGE_BIOME,
        STRUCTURE_TRANSFORM_SHOW,
        STRUCTURE_TRANSFORM_PRESET_BLEND,
        STRUCTURE_TRANSFORM_PRESET_NATURAL_AIR,
        STRUCTURE_TRANSFORM_PRESET_PRESERVE_AIR,
        STRUCTURE_TRANSFORM_PRESET_RUINS,
        STRUCTURE_TRANSFORM_CLEAR,
        STRUCTURE_TRANSFORM_EDIT,
        STRUCTURE_FLAG_ROTATABLE,
        STRUCTURE_FLAG_MIRRORABLE,
        STRUCTURE_FLAG_BLOCKING,
        STRUCTURE_COPY_TO_CONFIG,
        STRUCTURE_METADATA_AUTHORS,
        STRUCTURE_METADATA_COMMENT,
        STRUCTURE_METADATA_WEBLINK,
        AUTHOR_GIVE_TOOL,
        AUTHOR_COPY,
        AUTHOR_PASTE_PREVIEW,
        AUTHOR_EXPORT_RCST,
        AUTHOR_EXPORT_SCHEM,
        AUTHOR_SELECTION_CLEAR,
        AUTHOR_SELECTION_EXPAND,
        AUTHOR_SELECTION_SHRINK,
        AUTHOR_SELECTION_MOVE,
        AUTHOR_SELECTION_SET_POS1,
        AUTHOR_SELECTION_SET_POS2,
        AUTHOR_SELECTION_HERE_POS1,
        AUTHOR_SELECTION_HERE_POS2,
        AUTHOR_SELECTION_LOOK_POS1,
        AUTHOR_SELECTION_LOOK_POS2,
        AUTHOR_SELECTION_RESIZE,
        AUTHOR_MARK_NEGATIVE_SPACE,
        AUTHOR_MARK_NATURAL_AIR,
        AUTHOR_MARK_NATURAL_FLOOR,
        AUTHOR_MARK_SMART,
        AUTHOR_SCRIPT_TARGET_SET,
        AUTHOR_SCRIPT_TARGET_HERE,
        AUTHOR_SCRIPT_TARGET_LOOK,
        AUTHOR_SCRIPT_SHOW,
        AUTHOR_SCRIPT_COMMAND_SET,
        AUTHOR_SCRIPT_COMMAND_ADD,
        AUTHOR_SCRIPT_COMMAND_UPDATE,
        AUTHOR_SCRIPT_COMMAND_REMOVE,
        AUTHOR_SCRIPT_COMMAND_CLEAR,
        AUTHOR_SCRIPT_STRUCTURE_SET,
        AUTHOR_SCRIPT_STRUCTURE_LIST_SET,
        AUTHOR_SCRIPT_STRUCTURE_LIST_CLEAR,
        AUTHOR_SCRIPT_STRUCTURE_SHIFT,
        AUTHOR_SCRIPT_STRUCTURE_FRONT,
        AUTHOR_SCRIPT_STRUCTURE_TRANSFORM,
        AUTHOR_SCRIPT_TRIGGER_SPAWN,
        AUTHOR_SCRIPT_TRIGGER_REDSTONE,
        AUTHOR_SCRIPT_CLEAR_MARKER,
        AUTHOR_STRUCTURE_LIST_ENTRY_ADD,
        AUTHOR_STRUCTURE_LIST_ENTRY_UPDATE,
        AUTHOR_STRUCTURE_LIST_ENTRY_REMOVE,
        AUTHOR_LOOT_TARGET_SET,
        AUTHOR_LOOT_TARGET_HERE,
        AUTHOR_LOOT_TARGET_LOOK,
        AUTHOR_LOOT_CONTAINER_SHOW,
        AUTHOR_LOOT_CONTAINER_RCIG,
        AUTHOR_LOOT_CONTAINER_VANILLA,
        AUTHOR_LOOT_CONTAINER_CLEAR,
        AUTHOR_LOOT_GENERATOR_CREATE,
        AUTHOR_LOOT_GENERATOR_DELETE,
        AUTHOR_LOOT_GENERATOR_RANGE,
        AUTHOR_LOOT_ENTRY_ADD,
        AUTHOR_LOOT_ENTRY_UPDATE,
        AUTHOR_LOOT_ENTRY_REMOVE,
        MISSING_REPLACEMENT_SET,
        MISSING_REPLACEMENT_APPLY,
        MISSING_REPLACEMENT_CLEAR,
        BALANCE_UPDATE
    }
}
