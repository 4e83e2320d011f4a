/*
 * Carries one page of the server's structure browser to the client as a custom payload, and
 * defines every nested record that page can hold. encode and decode walk the same tree in the same
 * order: the top-level fields, then the rows, then the optional detail, authoring and balance
 * blocks, each handed to a paired write and read helper that descends into nested records.
 * writeOptional, readOptional, writeList and readList supply the only framing, a flag or a count
 * before the data. Nothing on the wire names a field, so both sides must agree on component order.
 * Compact constructors replace nulls and copy lists, so decoded messages get the same
 * normalization as messages built on the server.
 */
package elvinor.reccomplex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The server's answer to a BrowserRequestMessage: one page of rows for a tab, the optional detail
 * of the selected row, and the optional authoring and balance snapshots, with a status line.
 */
public record BrowserResponseMessage(
        BrowserRequestMessage.Tab tab,
        String filter,
        int page,
        int pageCount,
        int total,
        List<Row> rows,
        Optional<Detail> detail,
        Optional<Authoring> authoring,
        Optional<Balance> balance,
        boolean success,
        String status
) implements CustomPacketPayload {
    /**
     * type() returns this one constant, so every instance reports the same payload type regardless
     * of its content.
     */
    public static final CustomPacketPayload.Type<BrowserResponseMessage> TYPE = RCNetwork.payloadType("browser_response");
    /**
     * ofMember takes an encoder in (value, buffer) order, which matches encode's signature. The
     * codec is typed on RegistryFriendlyByteBuf while the helpers take FriendlyByteBuf; this works
     * because the former extends the latter.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrowserResponseMessage> STREAM_CODEC = StreamCodec.ofMember(BrowserResponseMessage::encode, BrowserResponseMessage::decode);

    /**
     * For the list tabs, which carry neither an authoring nor a balance snapshot.
     */
    public BrowserResponseMessage(BrowserRequestMessage.Tab tab, String filter, int page, int pageCount, int total, List<Row> rows,
                                  Optional<Detail> detail, boolean success, String status) {
        // Delegates to the canonical constructor with empty authoring and balance, so the compact
        // constructor's clamping and copying still apply.
        this(tab, filter, page, pageCount, total, rows, detail, Optional.empty(), Optional.empty(), success, status);
    }

    /**
     * For the authoring tab, which carries no balance snapshot.
     */
    public BrowserResponseMessage(BrowserRequestMessage.Tab tab, String filter, int page, int pageCount, int total, List<Row> rows,
                                  Optional<Detail> detail, Optional<Authoring> authoring, boolean success, String status) {
        // The caller's authoring may itself be null; the compact constructor turns that into
        // Optional.empty() like any other null optional.
        this(tab, filter, page, pageCount, total, rows, detail, authoring, Optional.empty(), success, status);
    }

    /**
     * Null values become empty ones so encode never meets null. Pages start at 1, so page and
     * pageCount are at least 1 and total is at least 0.
     */
    public BrowserResponseMessage {
        // writeEnum cannot write a null constant, so a missing tab falls back to STRUCTURES rather
        // than failing at encode time.
        tab = tab == null ? BrowserRequestMessage.Tab.STRUCTURES : tab;
        filter = filter == null ? "" : filter;
        // For example, an empty result built with page 0, pageCount 0 and total -3 becomes page 1
        // of 1 with total 0. page is not clamped to pageCount, so page 5 of 2 stays as given. The
        // clamps also keep the three varints non-negative.
        page = Math.max(1, page);
        pageCount = Math.max(1, pageCount);
        total = Math.max(0, total);
        // List.copyOf makes rows immutable and detached from the caller's list. It throws
        // NullPointerException if any row in the list is null, so callers must not pass null
        // entries.
        rows = rows == null ? List.of() : List.copyOf(rows);
        // These three lines matter because writeOptional calls isPresent() on the value and would
        // fail on null.
        detail = detail == null ? Optional.empty() : detail;
        authoring = authoring == null ? Optional.empty() : authoring;
        balance = balance == null ? Optional.empty() : balance;
        // status is written with writeUtf, which needs a non-null string; the success flag next to
        // it carries the outcome and the text only explains it.
        status = status == null ? "" : status;
    }

    @Override
    public CustomPacketPayload.Type<BrowserResponseMessage> type() {
        return TYPE;
    }

    /**
     * The format is positional: every record is written component by component in declaration
     * order, and decode reads them back in the same order. Optionals are a presence flag followed
     * by the value; lists are a count followed by the entries.
     */
    static void encode(BrowserResponseMessage message, FriendlyByteBuf buffer) {
        // writeEnum sends the constant's ordinal as a varint, so client and server must declare
        // the Tab constants in the same order for the value to survive the trip.
        buffer.writeEnum(message.tab());
        // writeUtf prefixes the UTF-8 bytes with their length and rejects strings over its default
        // character limit, so very long filters or status texts fail to encode.
        buffer.writeUtf(message.filter());
        // Varints take one byte for values under 128; the constructor's clamping ensures no
        // negative page, count or total reaches this point.
        buffer.writeVarInt(message.page());
        buffer.writeVarInt(message.pageCount());
        buffer.writeVarInt(message.total());
        // Each row goes through writeRow after a count; decode reads the same count back through
        // readList.
        writeList(buffer, message.rows(), BrowserResponseMessage::writeRow);
        // The three optional blocks are written in this fixed order, and each costs only one false
        // byte when absent. List tabs therefore pay three bytes for authoring, balance and a
        // missing detail.
        writeOptional(buffer, message.detail(), BrowserResponseMessage::writeDetail);
        writeOptional(buffer, message.authoring(), BrowserResponseMessage::writeAuthoring);
        writeOptional(buffer, message.balance(), BrowserResponseMessage::writeBalance);
        // success and status come last, after every variable-length block, and decode must read
        // them last as well.
        buffer.writeBoolean(message.success());
        buffer.writeUtf(message.status());
    }

    /**
     * The decoded values pass through the canonical constructor, so the page clamps and list
     * copies run again on the client side.
     */
    static BrowserResponseMessage decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the reads happen in encode's order.
        return new BrowserResponseMessage(
                buffer.readEnum(BrowserRequestMessage.Tab.class),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readList(buffer, BrowserResponseMessage::readRow),
                readOptional(buffer, BrowserResponseMessage::readDetail),
                readOptional(buffer, BrowserResponseMessage::readAuthoring),
                readOptional(buffer, BrowserResponseMessage::readBalance),
                buffer.readBoolean(),
                buffer.readUtf()
        );
    }

    /**
     * Two strings, id then subtitle; readRow reads them in that order.
     */
    private static void writeRow(FriendlyByteBuf buffer, Row row) {
        buffer.writeUtf(row.id());
        buffer.writeUtf(row.subtitle());
    }

    /**
     * Java evaluates constructor arguments left to right, so the first readUtf becomes id and the
     * second becomes subtitle.
     */
    private static Row readRow(FriendlyByteBuf buffer) {
        return new Row(buffer.readUtf(), buffer.readUtf());
    }

    /**
     * Scalars come first, then the two nested optionals; generation must be written before
     * missingBlocks because readDetail reads it first.
     */
    private static void writeDetail(FriendlyByteBuf buffer, Detail detail) {
        buffer.writeUtf(detail.id());
        buffer.writeUtf(detail.title());
        // writeUtf returns the buffer, but as a BiConsumer the return value is ignored, so the
        // method reference fits writeList directly.
        writeList(buffer, detail.lines(), FriendlyByteBuf::writeUtf);
        buffer.writeBoolean(detail.loaded());
        buffer.writeBoolean(detail.convertible());
        writeOptional(buffer, detail.generation(), BrowserResponseMessage::writeGeneration);
        writeOptional(buffer, detail.missingBlocks(), BrowserResponseMessage::writeMissingBlocks);
    }

    /**
     * Goes through Detail's canonical constructor, which copies lines into an immutable list.
     */
    private static Detail readDetail(FriendlyByteBuf buffer) {
        return new Detail(
                buffer.readUtf(),
                buffer.readUtf(),
                readList(buffer, FriendlyByteBuf::readUtf),
                buffer.readBoolean(),
                buffer.readBoolean(),
                readOptional(buffer, BrowserResponseMessage::readGeneration),
                readOptional(buffer, BrowserResponseMessage::readMissingBlocks)
        );
    }

    /**
     * The summary string is written first, then the count-prefixed rows; readMissingBlocks mirrors
     * this order.
     */
    private static void writeMissingBlocks(FriendlyByteBuf buffer, MissingBlocks missingBlocks) {
        buffer.writeUtf(missingBlocks.summary());
        writeList(buffer, missingBlocks.rows(), BrowserResponseMessage::writeMissingBlockRow);
    }

    private static MissingBlocks readMissingBlocks(FriendlyByteBuf buffer) {
        return new MissingBlocks(buffer.readUtf(), readList(buffer, BrowserResponseMessage::readMissingBlockRow));
    }

    /**
     * Five fields in a fixed order: two strings, a varint, a fixed eight-byte long and a string.
     */
    private static void writeMissingBlockRow(FriendlyByteBuf buffer, MissingBlockRow row) {
        buffer.writeUtf(row.key());
        buffer.writeUtf(row.id());
        // metadata is written as a varint; a negative value would still round-trip but would take
        // the full five bytes.
        buffer.writeVarInt(row.metadata());
        // count is a long, unlike the varints around it, so readMissingBlockRow must use readLong
        // at this position.
        buffer.writeLong(row.count());
        buffer.writeUtf(row.replacement());
    }

    private static MissingBlockRow readMissingBlockRow(FriendlyByteBuf buffer) {
        return new MissingBlockRow(buffer.readUtf(), buffer.readUtf(), buffer.readVarInt(), buffer.readLong(), buffer.readUtf());
    }

    /**
     * Booleans, strings, a varint, a nested record and a list are interleaved. Changing the type
     * at any position, not just the order, shifts every read after it.
     */
    private static void writeGeneration(FriendlyByteBuf buffer, Generation generation) {
        buffer.writeBoolean(generation.editable());
        buffer.writeUtf(generation.sourceKind());
        buffer.writeUtf(generation.authors());
        buffer.writeUtf(generation.comment());
        buffer.writeUtf(generation.weblink());
        buffer.writeVarInt(generation.generationInfoCount());
        buffer.writeUtf(generation.generationTypes());
        buffer.writeUtf(generation.naturalSummary());
        buffer.writeUtf(generation.saplingSummary());
        buffer.writeUtf(generation.decorationSummary());
        buffer.writeUtf(generation.villageSummary());
        buffer.writeUtf(generation.transformers());
        buffer.writeBoolean(generation.rotatable());
        buffer.writeBoolean(generation.mirrorable());
        buffer.writeBoolean(generation.blocking());
        buffer.writeUtf(generation.readiness());
        // The edit state is written inline with no presence flag, so it must be non-null.
        // Generation's constructor normalizes only warnings and leaves editState as passed.
        writeGenerationEditState(buffer, generation.editState());
        writeList(buffer, generation.warnings(), FriendlyByteBuf::writeUtf);
    }

    /**
     * Argument order matches writeGeneration one for one: editable, four strings, the info count,
     * six strings, three flags, readiness, the edit state and the warnings.
     */
    private static Generation readGeneration(FriendlyByteBuf buffer) {
        return new Generation(
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(),
                readGenerationEditState(buffer),
                readList(buffer, FriendlyByteBuf::readUtf)
        );
    }

    /**
     * Fifty-three components in declaration order. The four transform flags are the only booleans,
     * and they sit between the village shifts and the ruins summary. Every other field is
     * preformatted text, including numbers.
     */
    private static void writeGenerationEditState(FriendlyByteBuf buffer, GenerationEditState state) {
        buffer.writeUtf(state.naturalCategory());
        buffer.writeUtf(state.naturalWeight());
        buffer.writeUtf(state.naturalBaseline());
        buffer.writeUtf(state.naturalDimension());
        buffer.writeUtf(state.saplingWeight());
        buffer.writeUtf(state.saplingType());
        buffer.writeUtf(state.saplingPattern());
        buffer.writeUtf(state.saplingShiftX());
        buffer.writeUtf(state.saplingShiftY());
        buffer.writeUtf(state.saplingShiftZ());
        buffer.writeUtf(state.decorationWeight());
        buffer.writeUtf(state.decorationType());
        buffer.writeUtf(state.decorationShiftX());
        buffer.writeUtf(state.decorationShiftY());
        buffer.writeUtf(state.decorationShiftZ());
        buffer.writeUtf(state.villageBiome());
        buffer.writeUtf(state.villageFront());
        buffer.writeUtf(state.villageWeight());
        buffer.writeUtf(state.villageCap());
        buffer.writeUtf(state.villageShiftX());
        buffer.writeUtf(state.villageShiftY());
        buffer.writeUtf(state.villageShiftZ());
        // These four booleans must keep their position; if one moved among the strings, the reader
        // would treat a one-byte flag as a string length.
        buffer.writeBoolean(state.transformBlend());
        buffer.writeBoolean(state.transformNaturalAir());
        buffer.writeBoolean(state.transformPreserveAir());
        buffer.writeBoolean(state.transformRuins());
        buffer.writeUtf(state.transformRuinsSummary());
        buffer.writeUtf(state.transformBlendDistance());
        buffer.writeUtf(state.transformBlendRandomization());
        buffer.writeUtf(state.transformBlendSource());
        buffer.writeUtf(state.transformBlendDest());
        buffer.writeUtf(state.transformNaturalAirDistance());
        buffer.writeUtf(state.transformNaturalAirRandomization());
        buffer.writeUtf(state.transformNaturalAirSource());
        buffer.writeUtf(state.transformNaturalAirDest());
        buffer.writeUtf(state.transformPreserveAirSource());
        buffer.writeUtf(state.transformPreserveAirDest());
        buffer.writeUtf(state.transformRuinsDirection());
        buffer.writeUtf(state.transformRuinsMinDecay());
        buffer.writeUtf(state.transformRuinsMaxDecay());
        buffer.writeUtf(state.transformRuinsChaos());
        buffer.writeUtf(state.transformRuinsDensity());
        buffer.writeUtf(state.transformRuinsGravity());
        buffer.writeUtf(state.transformRuinsErosion());
        buffer.writeUtf(state.transformRuinsVines());
        buffer.writeUtf(state.transformRuinsCobwebs());
        // The dependency expression and the summaries after it are plain strings; the client
        // receives them as already formatted text.
        buffer.writeUtf(state.dependencyExpression());
        buffer.writeUtf(state.dependencySummary());
        buffer.writeUtf(state.naturalBiomeSummary());
        buffer.writeUtf(state.naturalDimensionSummary());
        buffer.writeUtf(state.decorationBiomeSummary());
        buffer.writeUtf(state.decorationDimensionSummary());
        buffer.writeUtf(state.villageBiomeExpression());
    }

    /**
     * Reads twenty-two strings, four booleans, then twenty-seven strings, which matches the layout
     * in writeGenerationEditState.
     */
    private static GenerationEditState readGenerationEditState(FriendlyByteBuf buffer) {
        return new GenerationEditState(
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf()
        );
    }

    /**
     * Each optional position is a presence flag followed by writeBlockPos, which packs the
     * position into one long. Sizes are varints, volumes are longs and the limit is a varint.
     */
    private static void writeAuthoring(FriendlyByteBuf buffer, Authoring authoring) {
        writeOptional(buffer, authoring.pos1(), FriendlyByteBuf::writeBlockPos);
        writeOptional(buffer, authoring.pos2(), FriendlyByteBuf::writeBlockPos);
        buffer.writeBoolean(authoring.complete());
        buffer.writeUtf(authoring.selectionDescription());
        buffer.writeVarInt(authoring.selectionWidth());
        buffer.writeVarInt(authoring.selectionHeight());
        buffer.writeVarInt(authoring.selectionLength());
        // The volume is a long even though the dimensions are ints, since their product can exceed
        // the int range; readAuthoring reads it with readLong.
        buffer.writeLong(authoring.selectionVolume());
        buffer.writeBoolean(authoring.selectionWithinLimit());
        buffer.writeBoolean(authoring.clipboardPresent());
        buffer.writeUtf(authoring.clipboardDescription());
        buffer.writeVarInt(authoring.clipboardWidth());
        buffer.writeVarInt(authoring.clipboardHeight());
        buffer.writeVarInt(authoring.clipboardLength());
        buffer.writeLong(authoring.clipboardVolume());
        // maxVolume is written as a varint int, so readAuthoring must read it with readVarInt, not
        // readLong like the two volumes.
        buffer.writeVarInt(authoring.maxVolume());
        writeOptional(buffer, authoring.scriptTarget(), FriendlyByteBuf::writeBlockPos);
        buffer.writeUtf(authoring.scriptSummary());
        buffer.writeBoolean(authoring.scriptMarkerPresent());
        buffer.writeBoolean(authoring.scriptSpawnTriggerable());
        buffer.writeBoolean(authoring.scriptRedstoneTriggerable());
        // Each command entry is two strings after the list count, written by
        // writeScriptCommandEntry.
        writeList(buffer, authoring.scriptCommands(), BrowserResponseMessage::writeScriptCommandEntry);
        buffer.writeUtf(authoring.scriptStructureMode());
        buffer.writeUtf(authoring.scriptStructureChildId());
        buffer.writeUtf(authoring.scriptStructureListId());
        buffer.writeUtf(authoring.scriptStructureShiftX());
        buffer.writeUtf(authoring.scriptStructureShiftY());
        buffer.writeUtf(authoring.scriptStructureShiftZ());
        buffer.writeUtf(authoring.scriptStructureFront());
        buffer.writeUtf(authoring.scriptStructureRotation());
        buffer.writeBoolean(authoring.scriptStructureMirror());
        // The ids and the summaries are two independent count-prefixed lists; nothing here
        // requires them to have the same length or order.
        writeList(buffer, authoring.structureListIds(), FriendlyByteBuf::writeUtf);
        writeList(buffer, authoring.structureListSummaries(), BrowserResponseMessage::writeStructureListSummary);
        // The loot block starts with its own optional position, separate from scriptTarget above.
        writeOptional(buffer, authoring.lootTarget(), FriendlyByteBuf::writeBlockPos);
        buffer.writeUtf(authoring.lootSummary());
        buffer.writeBoolean(authoring.lootContainerPresent());
        buffer.writeUtf(authoring.lootRcigKey());
        buffer.writeUtf(authoring.lootRcigMode());
        buffer.writeUtf(authoring.lootVanillaTable());
        buffer.writeUtf(authoring.lootVanillaSeed());
        // As with structure lists, generator ids and generator summaries are sent as two separate
        // lists.
        writeList(buffer, authoring.lootGeneratorIds(), FriendlyByteBuf::writeUtf);
        writeList(buffer, authoring.lootGeneratorSummaries(), BrowserResponseMessage::writeLootGeneratorSummary);
    }

    /**
     * Argument order mirrors writeAuthoring exactly. Authoring's compact constructor then copies
     * the five lists into immutable ones.
     */
    private static Authoring readAuthoring(FriendlyByteBuf buffer) {
        return new Authoring(
                readOptional(buffer, FriendlyByteBuf::readBlockPos),
                readOptional(buffer, FriendlyByteBuf::readBlockPos),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readLong(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readLong(),
                buffer.readVarInt(),
                readOptional(buffer, FriendlyByteBuf::readBlockPos),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                readList(buffer, BrowserResponseMessage::readScriptCommandEntry),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                readList(buffer, FriendlyByteBuf::readUtf),
                readList(buffer, BrowserResponseMessage::readStructureListSummary),
                readOptional(buffer, FriendlyByteBuf::readBlockPos),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                readList(buffer, FriendlyByteBuf::readUtf),
                readList(buffer, BrowserResponseMessage::readLootGeneratorSummary)
        );
    }

    /**
     * The weight is sent as text, so the client shows it as the server formatted it.
     */
    private static void writeScriptCommandEntry(FriendlyByteBuf buffer, ScriptCommandEntry entry) {
        buffer.writeUtf(entry.command());
        buffer.writeUtf(entry.weight());
    }

    /**
     * The first string read becomes command and the second becomes weight, matching the write
     * order.
     */
    private static ScriptCommandEntry readScriptCommandEntry(FriendlyByteBuf buffer) {
        return new ScriptCommandEntry(buffer.readUtf(), buffer.readUtf());
    }

    /**
     * Each summary carries its own nested member list, so the stream holds one count per list
     * inside the outer count of lists.
     */
    private static void writeStructureListSummary(FriendlyByteBuf buffer, StructureListSummary summary) {
        buffer.writeUtf(summary.listId());
        writeList(buffer, summary.members(), BrowserResponseMessage::writeStructureListMemberSummary);
    }

    /**
     * The list id is read before the member list, in the same order writeStructureListSummary
     * used.
     */
    private static StructureListSummary readStructureListSummary(FriendlyByteBuf buffer) {
        return new StructureListSummary(buffer.readUtf(), readList(buffer, BrowserResponseMessage::readStructureListMemberSummary));
    }

    /**
     * Nine strings and flags, then the dependency fields, then a count-prefixed warning list; the
     * editable flag sits between front and sourceKind.
     */
    private static void writeStructureListMemberSummary(FriendlyByteBuf buffer, StructureListMemberSummary member) {
        buffer.writeUtf(member.entryKey());
        buffer.writeUtf(member.generationInfoId());
        buffer.writeUtf(member.childId());
        buffer.writeUtf(member.weight());
        buffer.writeUtf(member.shiftX());
        buffer.writeUtf(member.shiftY());
        buffer.writeUtf(member.shiftZ());
        buffer.writeUtf(member.front());
        buffer.writeBoolean(member.editable());
        buffer.writeUtf(member.sourceKind());
        buffer.writeUtf(member.dependencyExpression());
        // Both dependency flags travel separately; dependencyEligible on the client combines them.
        buffer.writeBoolean(member.dependencySupported());
        buffer.writeBoolean(member.dependencyMatches());
        writeList(buffer, member.dependencyWarnings(), FriendlyByteBuf::writeUtf);
    }

    /**
     * The constructor copies the decoded warning list, so the member the client holds is
     * immutable.
     */
    private static StructureListMemberSummary readStructureListMemberSummary(FriendlyByteBuf buffer) {
        return new StructureListMemberSummary(
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                readList(buffer, FriendlyByteBuf::readUtf)
        );
    }

    /**
     * Four strings, then the entries as a nested list; item counts are text here, not numbers.
     */
    private static void writeLootGeneratorSummary(FriendlyByteBuf buffer, LootGeneratorSummary summary) {
        buffer.writeUtf(summary.id());
        buffer.writeUtf(summary.minItems());
        buffer.writeUtf(summary.maxItems());
        buffer.writeUtf(summary.editWarning());
        writeList(buffer, summary.entries(), BrowserResponseMessage::writeLootEntrySummary);
    }

    /**
     * The entries list is read last, after the four strings, matching writeLootGeneratorSummary.
     */
    private static LootGeneratorSummary readLootGeneratorSummary(FriendlyByteBuf buffer) {
        return new LootGeneratorSummary(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(),
                readList(buffer, BrowserResponseMessage::readLootEntrySummary));
    }

    /**
     * Every field is a string, so the reader needs only five readUtf calls in the same order.
     */
    private static void writeLootEntrySummary(FriendlyByteBuf buffer, LootEntrySummary entry) {
        buffer.writeUtf(entry.itemId());
        buffer.writeUtf(entry.minCount());
        buffer.writeUtf(entry.maxCount());
        buffer.writeUtf(entry.weight());
        buffer.writeUtf(entry.notes());
    }

    /**
     * Arguments bind in order: itemId, minCount, maxCount, weight, notes.
     */
    private static LootEntrySummary readLootEntrySummary(FriendlyByteBuf buffer) {
        return new LootEntrySummary(buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf(), buffer.readUtf());
    }

    /**
     * Thirty-four components: the enable flags are booleans placed just before the group they
     * switch, and the settings are preformatted strings.
     */
    private static void writeBalance(FriendlyByteBuf buffer, Balance balance) {
        buffer.writeBoolean(balance.naturalEnabled());
        buffer.writeBoolean(balance.includeBundledStructures());
        buffer.writeUtf(balance.naturalRarity());
        buffer.writeUtf(balance.naturalMultiplier());
        buffer.writeUtf(balance.categoryDecoration());
        buffer.writeUtf(balance.categoryFrequent());
        buffer.writeUtf(balance.categoryAdventure());
        buffer.writeUtf(balance.categoryRare());
        buffer.writeUtf(balance.categoryUltrarare());
        buffer.writeBoolean(balance.saplingsEnabled());
        buffer.writeUtf(balance.saplingTrigger());
        buffer.writeUtf(balance.saplingWeight());
        buffer.writeBoolean(balance.decorationsEnabled());
        buffer.writeUtf(balance.decorationTreeChunkChance());
        buffer.writeUtf(balance.decorationTree());
        buffer.writeUtf(balance.decorationBigMushroom());
        buffer.writeUtf(balance.decorationCactus());
        buffer.writeUtf(balance.decorationDesertWell());
        buffer.writeUtf(balance.decorationFossil());
        buffer.writeBoolean(balance.villagesEnabled());
        buffer.writeUtf(balance.villageAttemptChance());
        buffer.writeUtf(balance.villageWeight());
        buffer.writeUtf(balance.villageBudget());
        // The spacing group holds two flags, spacingEnabled here and spacingIncludeDecoration
        // after the distance, so readBalance has two booleans within this group.
        buffer.writeBoolean(balance.spacingEnabled());
        buffer.writeUtf(balance.spacingDistance());
        buffer.writeBoolean(balance.spacingIncludeDecoration());
        buffer.writeUtf(balance.spacingDecoration());
        buffer.writeUtf(balance.spacingFrequent());
        buffer.writeUtf(balance.spacingAdventure());
        buffer.writeUtf(balance.spacingRare());
        buffer.writeUtf(balance.spacingUltrarare());
        buffer.writeUtf(balance.spacingSkips());
        buffer.writeUtf(balance.spacingSkipsByCategory());
        // configPath is the last field of the balance block and is read last.
        buffer.writeUtf(balance.configPath());
    }

    /**
     * The boolean positions must line up with writeBalance; a mismatch would read a string length
     * as a flag and corrupt the rest of the message.
     */
    private static Balance readBalance(FriendlyByteBuf buffer) {
        return new Balance(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readBoolean(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf()
        );
    }

    /**
     * Writes a false flag alone for an empty value, or a true flag followed by the value.
     */
    private static <T> void writeOptional(FriendlyByteBuf buffer, Optional<T> value, BiConsumer<FriendlyByteBuf, T> writer) {
        // The flag is written first in every case; an empty optional costs only this one byte.
        buffer.writeBoolean(value.isPresent());
        // The writer runs only for a present value, so it never receives null.
        value.ifPresent(present -> writer.accept(buffer, present));
    }

    /**
     * The flag decides whether reader runs at all. Optional.of throws if the reader returns null,
     * so a reader must always produce a value.
     */
    private static <T> Optional<T> readOptional(FriendlyByteBuf buffer, Function<FriendlyByteBuf, T> reader) {
        return buffer.readBoolean() ? Optional.of(reader.apply(buffer)) : Optional.empty();
    }

    /**
     * The count is written before the entries so the reader knows how many to read.
     */
    private static <T> void writeList(FriendlyByteBuf buffer, List<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        // The count is a varint taken from size(), so it is never negative.
        buffer.writeVarInt(values.size());
        for (T value : values) {
            writer.accept(buffer, value);
        }
    }

    private static <T> List<T> readList(FriendlyByteBuf buffer, Function<FriendlyByteBuf, T> reader) {
        // The count read here decides how many times the reader runs; it must equal the size that
        // writeList wrote.
        int count = buffer.readVarInt();
        // Pre-sizing to count avoids resizing while entries are added.
        ArrayList<T> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(reader.apply(buffer));
        }
        // The returned ArrayList is mutable, but every record that takes a list copies it with
        // List.copyOf, so the stored value is immutable.
        return values;
    }

    /**
     * One listed entry: its id and a short subtitle such as the schematic format.
     */
    public record Row(String id, String subtitle) {
    }

    /**
     * The selected entry. loaded is false when the entry could not be read, and convertible is
     * true only for a loaded schematic. Generation and missing-block data come only with a loaded
     * structure.
     */
    public record Detail(String id, String title, List<String> lines, boolean loaded, boolean convertible,
                         Optional<Generation> generation, Optional<MissingBlocks> missingBlocks) {
        /**
         * Builds a detail without generation or missing-block data, passing empty optionals to the
         * canonical constructor.
         */
        public Detail(String id, String title, List<String> lines, boolean loaded, boolean convertible) {
            this(id, title, lines, loaded, convertible, Optional.empty(), Optional.empty());
        }

        /**
         * Replaces null optionals and copies lines; id and title are left as given and must be
         * non-null before encoding.
         */
        public Detail {
            lines = lines == null ? List.of() : List.copyOf(lines);
            generation = generation == null ? Optional.empty() : generation;
            missingBlocks = missingBlocks == null ? Optional.empty() : missingBlocks;
        }
    }

    /**
     * A summary text and the rows it describes.
     */
    public record MissingBlocks(String summary, List<MissingBlockRow> rows) {
        /**
         * Copies rows, or uses an empty list for null, so writeList always has a list to size.
         */
        public MissingBlocks {
            rows = rows == null ? List.of() : List.copyOf(rows);
        }
    }

    /**
     * A missing block's key, id, metadata, occurrence count and replacement; count is a long and
     * metadata an int, which sets their wire types.
     */
    public record MissingBlockRow(String key, String id, int metadata, long count, String replacement) {
    }

    /**
     * Generation facts of a structure, as preformatted text for the generation editor.
     */
    public record Generation(
            boolean editable,
            String sourceKind,
            String authors,
            String comment,
            String weblink,
            int generationInfoCount,
            String generationTypes,
            String naturalSummary,
            String saplingSummary,
            String decorationSummary,
            String villageSummary,
            String transformers,
            boolean rotatable,
            boolean mirrorable,
            boolean blocking,
            String readiness,
            GenerationEditState editState,
            List<String> warnings
    ) {
        /**
         * Only warnings is normalized here. Strings and editState must already be non-null, or
         * writeGeneration fails.
         */
        public Generation {
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }
    }

    /**
     * The current values the generation editor's fields start from. Numbers are preformatted
     * strings, as the fields show them.
     */
    public record GenerationEditState(
            String naturalCategory,
            String naturalWeight,
            String naturalBaseline,
            String naturalDimension,
            String saplingWeight,
            String saplingType,
            String saplingPattern,
            String saplingShiftX,
            String saplingShiftY,
            String saplingShiftZ,
            String decorationWeight,
            String decorationType,
            String decorationShiftX,
            String decorationShiftY,
            String decorationShiftZ,
            String villageBiome,
            String villageFront,
            String villageWeight,
            String villageCap,
            String villageShiftX,
            String villageShiftY,
            String villageShiftZ,
            boolean transformBlend,
            boolean transformNaturalAir,
            boolean transformPreserveAir,
            boolean transformRuins,
            String transformRuinsSummary,
            String transformBlendDistance,
            String transformBlendRandomization,
            String transformBlendSource,
            String transformBlendDest,
            String transformNaturalAirDistance,
            String transformNaturalAirRandomization,
            String transformNaturalAirSource,
            String transformNaturalAirDest,
            String transformPreserveAirSource,
            String transformPreserveAirDest,
            String transformRuinsDirection,
            String transformRuinsMinDecay,
            String transformRuinsMaxDecay,
            String transformRuinsChaos,
            String transformRuinsDensity,
            String transformRuinsGravity,
            String transformRuinsErosion,
            String transformRuinsVines,
            String transformRuinsCobwebs,
            String dependencyExpression,
            String dependencySummary,
            String naturalBiomeSummary,
            String naturalDimensionSummary,
            String decorationBiomeSummary,
            String decorationDimensionSummary,
            String villageBiomeExpression
    ) {
    }

    /**
     * The player's authoring state: selection, clipboard, script marker, structure lists and loot
     * container. The positions are absent when unset.
     */
    public record Authoring(
            Optional<BlockPos> pos1,
            Optional<BlockPos> pos2,
            boolean complete,
            String selectionDescription,
            int selectionWidth,
            int selectionHeight,
            int selectionLength,
            long selectionVolume,
            boolean selectionWithinLimit,
            boolean clipboardPresent,
            String clipboardDescription,
            int clipboardWidth,
            int clipboardHeight,
            int clipboardLength,
            long clipboardVolume,
            int maxVolume,
            Optional<BlockPos> scriptTarget,
            String scriptSummary,
            boolean scriptMarkerPresent,
            boolean scriptSpawnTriggerable,
            boolean scriptRedstoneTriggerable,
            List<ScriptCommandEntry> scriptCommands,
            String scriptStructureMode,
            String scriptStructureChildId,
            String scriptStructureListId,
            String scriptStructureShiftX,
            String scriptStructureShiftY,
            String scriptStructureShiftZ,
            String scriptStructureFront,
            String scriptStructureRotation,
            boolean scriptStructureMirror,
            List<String> structureListIds,
            List<StructureListSummary> structureListSummaries,
            Optional<BlockPos> lootTarget,
            String lootSummary,
            boolean lootContainerPresent,
            String lootRcigKey,
            String lootRcigMode,
            String lootVanillaTable,
            String lootVanillaSeed,
            List<String> lootGeneratorIds,
            List<LootGeneratorSummary> lootGeneratorSummaries
    ) {
        // Null optionals become empty and lists become immutable copies. Strings are left as
        // passed, so a null string still fails in writeUtf.
        public Authoring {
            pos1 = pos1 == null ? Optional.empty() : pos1;
            pos2 = pos2 == null ? Optional.empty() : pos2;
            scriptTarget = scriptTarget == null ? Optional.empty() : scriptTarget;
            scriptCommands = scriptCommands == null ? List.of() : List.copyOf(scriptCommands);
            structureListIds = structureListIds == null ? List.of() : List.copyOf(structureListIds);
            structureListSummaries = structureListSummaries == null ? List.of() : List.copyOf(structureListSummaries);
            lootTarget = lootTarget == null ? Optional.empty() : lootTarget;
            lootGeneratorIds = lootGeneratorIds == null ? List.of() : List.copyOf(lootGeneratorIds);
            lootGeneratorSummaries = lootGeneratorSummaries == null ? List.of() : List.copyOf(lootGeneratorSummaries);
        }
    }

    /**
     * One script marker command with its weight as text.
     */
    public record ScriptCommandEntry(String command, String weight) {
    }

    /**
     * A list id and its members, sent as one nested, count-prefixed list per summary.
     */
    public record StructureListSummary(String listId, List<StructureListMemberSummary> members) {
        /**
         * Copying members keeps the summary immutable after decode.
         */
        public StructureListSummary {
            members = members == null ? List.of() : List.copyOf(members);
        }
    }

    /**
     * One member of a structure list. Weight and shifts are preformatted text.
     */
    public record StructureListMemberSummary(
            String entryKey,
            String generationInfoId,
            String childId,
            String weight,
            String shiftX,
            String shiftY,
            String shiftZ,
            String front,
            boolean editable,
            String sourceKind,
            String dependencyExpression,
            boolean dependencySupported,
            boolean dependencyMatches,
            List<String> dependencyWarnings
    ) {
        /**
         * Only the warning list is normalized; the strings must be non-null before encoding.
         */
        public StructureListMemberSummary {
            dependencyWarnings = dependencyWarnings == null ? List.of() : List.copyOf(dependencyWarnings);
        }

        /**
         * A member can be chosen only when its dependency is both supported and met.
         */
        public boolean dependencyEligible() {
            // For example, supported true with matches false gives false, and so does an
            // unsupported dependency even when matches is true.
            return dependencySupported && dependencyMatches;
        }
    }

    /**
     * A generator's id, item-count bounds and edit warning as text, with its entries as a nested
     * list.
     */
    public record LootGeneratorSummary(String id, String minItems, String maxItems, String editWarning, List<LootEntrySummary> entries) {
        /**
         * Null entries become an empty list, and other lists are copied, as in the other records.
         */
        public LootGeneratorSummary {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    /**
     * Five text fields, sent in declaration order by writeLootEntrySummary.
     */
    public record LootEntrySummary(String itemId, String minCount, String maxCount, String weight, String notes) {
    }

    /**
     * A snapshot of the balance settings. Numbers are preformatted strings, so the client shows
     * them exactly as the server formatted them.
     */
    public record Balance(
            boolean naturalEnabled,
            boolean includeBundledStructures,
            String naturalRarity,
            String naturalMultiplier,
            String categoryDecoration,
            String categoryFrequent,
            String categoryAdventure,
            String categoryRare,
            String categoryUltrarare,
            boolean saplingsEnabled,
            String saplingTrigger,
            String saplingWeight,
            boolean decorationsEnabled,
            String decorationTreeChunkChance,
            String decorationTree,
            String decorationBigMushroom,
            String decorationCactus,
            String decorationDesertWell,
            String decorationFossil,
            boolean villagesEnabled,
            String villageAttemptChance,
            String villageWeight,
            String villageBudget,
            boolean spacingEnabled,
            String spacingDistance,
            boolean spacingIncludeDecoration,
            String spacingDecoration,
            String spacingFrequent,
            String spacingAdventure,
            String spacingRare,
            String spacingUltrarare,
            String spacingSkips,
            String spacingSkipsByCategory,
            String configPath
    ) {
    }
}
