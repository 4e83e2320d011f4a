/*
 * Adds, edits and removes a structure's membership in named structure lists by rewriting the
 * "generationInfos" array in that child structure's JSON metadata. Reads go through a generator
 * index built over the library. Each change first finds an index entry, then opens the child's
 * metadata through the metadata editor. It checks that the stored wrapper still matches what the
 * index reported, writes the change, and then calls the library's invalidateAllIndexes. Entries
 * are chosen either by list id plus child id, which must match exactly one membership, or by the
 * entry key carried in a member summary.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public final class LegacyStructureListAuthoring {
    /**
     * Written into the "type" field of each new wrapper, and compared ignoring case when an
     * existing wrapper is checked before an update or a removal.
     */
    private static final String TYPE = "structureList";

    private final LegacyStructureLibrary library;
    private final LegacyGeneratorStructureIndex index;
    private final LegacyStructureMetadataEditor metadataEditor;

    public LegacyStructureListAuthoring(LegacyStructureLibrary library) {
        this(library, new LegacyStructureMetadataEditor());
    }

    public LegacyStructureListAuthoring(LegacyStructureLibrary library, LegacyStructureMetadataEditor metadataEditor) {
        this.library = library;
        // The index is built over the same library passed in here, and every list-id and entry
        // lookup in this class goes through it.
        this.index = new LegacyGeneratorStructureIndex(library);
        this.metadataEditor = metadataEditor;
    }

    public List<String> listIds() {
        return index.structureListIds();
    }

    /**
     * Builds one ListSummary per list id, mapping each index entry through the static summary
     * helper. It then sorts by list id ignoring case and returns an unmodifiable copy. The
     * structure root only affects each member's editable flag.
     */
    public List<ListSummary> summaries(Path structureRoot) {
        List<ListSummary> summaries = new ArrayList<>();
        for (String listId : index.structureListIds())
            summaries.add(new ListSummary(listId, index.structureListEntries(listId).stream()
                    .map(entry -> summary(structureRoot, entry)).toList()));
        summaries.sort(Comparator.comparing(ListSummary::listId, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(summaries);
    }

    /**
     * Compares trimmed, lower-cased ids, so " Towers " finds "towers". Every call rebuilds all
     * summaries, and the result is empty when no list matches.
     */
    public Optional<ListSummary> summary(Path structureRoot, String listId) {
        String normalized = normalize(listId);
        return summaries(structureRoot).stream().filter(summary -> normalize(summary.listId()).equals(normalized)).findFirst();
    }

    public MutationResult add(Path structureRoot, String listId, String childId, double weight,
                              int shiftX, int shiftY, int shiftZ, String front)
            throws IOException, LegacyStructureLoadException {
        // All validation runs before any metadata is opened, so a bad list id, an unloadable child
        // or a bad weight or front leaves every file untouched.
        String checkedListId = validateListId(listId);
        String checkedChildId = requireLoadedChild(childId);
        Membership membership = validateMembership(weight, shiftX, shiftY, shiftZ, front);
        List<LegacyGeneratorStructureIndex.StructureListEntry> existing = matching(checkedListId, checkedChildId);
        // Any existing membership of this child in this list blocks the add, so this path never
        // creates a second membership for the same child/list pair.
        if (!existing.isEmpty())
            throw duplicateMutation(checkedListId, checkedChildId, existing.size(), "add");
        LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor.editable(structureRoot, checkedChildId);
        // The id is generated outside the edit lambda so that the same value is written into the
        // file and returned in the result.
        String generationInfoId = newGenerationInfoId();
        metadataEditor.edit(editable, root -> {
            // Creates the array if it is absent, so a structure with no memberships yet gets its
            // first one here.
            JsonArray generationInfos = generationInfos(root);
            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("type", TYPE);
            JsonObject generationInfo = new JsonObject();
            generationInfo.addProperty("id", generationInfoId);
            generationInfo.addProperty("listID", checkedListId);
            writeMembership(generationInfo, membership);
            wrapper.add("generationInfo", generationInfo);
            generationInfos.add(wrapper);
            return root;
        });
        // Called only after the edit call has returned without throwing.
        LegacyStructureLibrary.invalidateAllIndexes();
        return new MutationResult(checkedListId, checkedChildId, generationInfoId,
                "Added '" + checkedChildId + "' to structure list '" + checkedListId + "'.");
    }

    public MutationResult setWeight(Path structureRoot, String listId, String childId, double weight)
            throws IOException, LegacyStructureLoadException {
        // This check runs before the entry lookup, so a bad weight fails before any index scan.
        // validateMembership repeats it later. For example, 0.0 and NaN are both rejected here.
        if (!Double.isFinite(weight) || weight <= 0.0)
            throw new IllegalArgumentException("Structure-list weight must be positive and finite.");
        LegacyGeneratorStructureIndex.StructureListEntry entry = uniqueEntry(listId, childId, "change weight for");
        // Keeps the entry's current shift and front, so only the weight changes.
        return updateByEntryKey(structureRoot, entry.entryKey(), weight, entry.shiftX(), entry.shiftY(), entry.shiftZ(), entry.front());
    }

    public MutationResult setShift(Path structureRoot, String listId, String childId,
                                   int shiftX, int shiftY, int shiftZ)
            throws IOException, LegacyStructureLoadException {
        LegacyGeneratorStructureIndex.StructureListEntry entry = uniqueEntry(listId, childId, "change shift for");
        // Keeps the current weight and front. Shift values are not range-checked anywhere.
        return updateByEntryKey(structureRoot, entry.entryKey(), entry.weight(), shiftX, shiftY, shiftZ, entry.front());
    }

    public MutationResult setFront(Path structureRoot, String listId, String childId, String front)
            throws IOException, LegacyStructureLoadException {
        LegacyGeneratorStructureIndex.StructureListEntry entry = uniqueEntry(listId, childId, "change front for");
        // The front is passed raw. validateMembership later trims and upper-cases it, so " east "
        // is stored as "EAST", and anything outside the four directions is rejected.
        return updateByEntryKey(structureRoot, entry.entryKey(), entry.weight(), entry.shiftX(), entry.shiftY(), entry.shiftZ(), front);
    }

    /**
     * Takes a key from a MemberSummary, resolves it against the current index, and re-checks the
     * stored wrapper inside the edit. It then overwrites only the weight, position and front keys
     * of that generationInfo, leaving any other keys in it as they were.
     */
    public MutationResult updateByEntryKey(Path structureRoot, String entryKey, double weight,
                                           int shiftX, int shiftY, int shiftZ, String front)
            throws IOException, LegacyStructureLoadException {
        // Validation comes before the lookup, so invalid values fail even when the key is stale.
        Membership membership = validateMembership(weight, shiftX, shiftY, shiftZ, front);
        LegacyGeneratorStructureIndex.StructureListEntry entry = entryByKey(entryKey);
        LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor.editable(structureRoot, entry.libraryId());
        metadataEditor.edit(editable, root -> {
            // The returned object belongs to the root tree, so writing into it changes the
            // document the editor saves.
            JsonObject generationInfo = requireCurrentEntry(root, entry);
            writeMembership(generationInfo, membership);
            return root;
        });
        LegacyStructureLibrary.invalidateAllIndexes();
        return new MutationResult(entry.listId(), entry.libraryId(), entry.generationInfoId(),
                "Updated '" + entry.libraryId() + "' in structure list '" + entry.listId() + "'.");
    }

    public MutationResult remove(Path structureRoot, String listId, String childId)
            throws IOException, LegacyStructureLoadException {
        // Resolves list and child to exactly one entry, then removes by that entry's key.
        LegacyGeneratorStructureIndex.StructureListEntry entry = uniqueEntry(listId, childId, "remove");
        return removeByEntryKey(structureRoot, entry.entryKey());
    }

    public MutationResult removeByEntryKey(Path structureRoot, String entryKey)
            throws IOException, LegacyStructureLoadException {
        // Removal goes by the array position recorded in the index entry.
        LegacyGeneratorStructureIndex.StructureListEntry entry = entryByKey(entryKey);
        LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor.editable(structureRoot, entry.libraryId());
        metadataEditor.edit(editable, root -> {
            JsonArray generationInfos = generationInfos(root);
            // Without this check, an array that had shifted since indexing would lose a different
            // element at the same position. The check throws before anything is removed.
            requireCurrentEntry(root, entry);
            generationInfos.remove(entry.generationInfoIndex());
            return root;
        });
        LegacyStructureLibrary.invalidateAllIndexes();
        return new MutationResult(entry.listId(), entry.libraryId(), entry.generationInfoId(),
                "Removed '" + entry.libraryId() + "' from structure list '" + entry.listId() + "'.");
    }

    /**
     * The child id is only normalized here, not loaded. No match gives a "not a member" error, and
     * more than one match gives the duplicate error naming the action. As a result, every
     * list/child mutation touches exactly one membership.
     */
    private LegacyGeneratorStructureIndex.StructureListEntry uniqueEntry(String listId, String childId, String action) {
        String checkedListId = validateListId(listId);
        String checkedChildId = LegacyStructureExporter.normalizeExportId(childId);
        List<LegacyGeneratorStructureIndex.StructureListEntry> matching = matching(checkedListId, checkedChildId);
        if (matching.isEmpty())
            throw new IllegalArgumentException("Structure '" + checkedChildId + "' is not a member of list '" + checkedListId + "'.");
        if (matching.size() > 1)
            throw duplicateMutation(checkedListId, checkedChildId, matching.size(), action);
        return matching.get(0);
    }

    private List<LegacyGeneratorStructureIndex.StructureListEntry> matching(String listId, String childId) {
        // A child matches when either its library id or its structure id equals the given id after
        // trimming and lower-casing.
        String normalizedChild = normalize(childId);
        return index.structureListEntries(listId).stream()
                .filter(entry -> normalize(entry.libraryId()).equals(normalizedChild)
                        || normalize(entry.structureId()).equals(normalizedChild))
                .toList();
    }

    private LegacyGeneratorStructureIndex.StructureListEntry entryByKey(String entryKey) {
        if (entryKey == null || entryKey.isBlank())
            throw new IllegalArgumentException("Structure-list entry key must not be blank.");
        // Scans every entry of every list in index order and takes the first exact, case-sensitive
        // key match.
        return index.structureListIds().stream().flatMap(listId -> index.structureListEntries(listId).stream())
                .filter(entry -> entry.entryKey().equals(entryKey))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Structure-list entry no longer exists; refresh the browser."));
    }

    /**
     * Loads the child with a fresh conversion report and returns the normalized id. Both an empty
     * load and a load failure become IllegalArgumentException, so callers see one exception type
     * for a bad child.
     */
    private String requireLoadedChild(String childId) {
        String normalized = LegacyStructureExporter.normalizeExportId(childId);
        try {
            if (library.load(normalized, new LegacyConversionReport()).isEmpty())
                throw new IllegalArgumentException("No loaded child structure matched '" + normalized + "'.");
            return normalized;
        } catch (IOException | LegacyStructureLoadException exception) {
            throw new IllegalArgumentException("Could not load child structure '" + normalized + "': "
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Confirms that the array element at the recorded index is still the same membership. The
     * index must be in range, the element must be an object, and the type must equal
     * "structureList" ignoring case. The element must also hold a generationInfo object whose
     * listID matches ignoring case and spacing and whose id matches exactly. Any failure throws
     * the stale-entry error.
     */
    private static JsonObject requireCurrentEntry(
            JsonObject root, LegacyGeneratorStructureIndex.StructureListEntry expected) {
        JsonArray generationInfos = generationInfos(root);
        int index = expected.generationInfoIndex();
        if (index < 0 || index >= generationInfos.size())
            throw staleEntry();
        JsonElement element = generationInfos.get(index);
        if (!element.isJsonObject())
            throw staleEntry();
        JsonObject wrapper = element.getAsJsonObject();
        JsonObject generationInfo = object(wrapper, "generationInfo");
        if (!TYPE.equalsIgnoreCase(string(wrapper, "type", ""))
                || generationInfo == null
                || !normalize(string(generationInfo, "listID", "")).equals(normalize(expected.listId()))
                || !string(generationInfo, "id", "").equals(expected.generationInfoId()))
            throw staleEntry();
        return generationInfo;
    }

    private static IllegalArgumentException staleEntry() {
        return new IllegalArgumentException("Structure-list entry changed since it was displayed; refresh and try again.");
    }

    private static IllegalArgumentException duplicateMutation(
            String listId, String childId, int count, String action) {
        return new IllegalArgumentException("Cannot " + action + " child '" + childId + "' in list '" + listId
                + "': the imported metadata contains " + count
                + " memberships for that child/list pair. Use the Pool editor to select a specific entry.");
    }

    /**
     * Returns the existing array when "generationInfos" is one. Otherwise a new empty array is put
     * under that key, replacing any non-array value. With an empty array, requireCurrentEntry then
     * fails its range check.
     */
    private static JsonArray generationInfos(JsonObject root) {
        JsonElement element = root.get("generationInfos");
        if (element != null && element.isJsonArray())
            return element.getAsJsonArray();
        JsonArray created = new JsonArray();
        root.add("generationInfos", created);
        return created;
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        // Null when the key is missing or does not hold an object.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key, String fallback) {
        JsonElement element = parent.get(key);
        // Falls back when the key is missing or not a primitive. Numbers and booleans come back in
        // their string form.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * The shift values are stored under the positionX, positionY and positionZ keys. addProperty
     * replaces a key that is already present, so updates overwrite in place.
     */
    private static void writeMembership(JsonObject generationInfo, Membership membership) {
        generationInfo.addProperty("weight", membership.weight());
        generationInfo.addProperty("positionX", membership.shiftX());
        generationInfo.addProperty("positionY", membership.shiftY());
        generationInfo.addProperty("positionZ", membership.shiftZ());
        generationInfo.addProperty("front", membership.front());
    }

    private static Membership validateMembership(
            double weight, int shiftX, int shiftY, int shiftZ, String front) {
        if (!Double.isFinite(weight) || weight <= 0.0)
            throw new IllegalArgumentException("Structure-list weight must be positive and finite.");
        // A null front becomes "", which then fails the check below. Trimming and upper-casing
        // with Locale.ROOT make "  west" valid.
        String normalizedFront = front == null ? "" : front.trim().toUpperCase(Locale.ROOT);
        if (!List.of("NORTH", "EAST", "SOUTH", "WEST").contains(normalizedFront))
            throw new IllegalArgumentException("Structure-list front must be north, east, south, or west.");
        return new Membership(weight, shiftX, shiftY, shiftZ, normalizedFront);
    }

    public static String validateListId(String listId) {
        // Trims the id and turns backslashes into slashes before checking, so "dungeon\\rooms" is
        // returned as "dungeon/rooms".
        String normalized = listId == null ? "" : listId.trim().replace('\\', '/');
        if (normalized.isBlank())
            throw new IllegalArgumentException("Structure-list id must not be blank.");
        // Allows only letters, digits, dot, underscore, hyphen and slash. It rejects empty
        // segments ("a//b") and a leading or trailing slash.
        if (!normalized.matches("[A-Za-z0-9._/-]+") || normalized.contains("//")
                || normalized.startsWith("/") || normalized.endsWith("/"))
            throw new IllegalArgumentException("Structure-list id contains unsupported characters: " + listId);
        // Only whole "." or ".." segments are rejected, so "a/../b" fails while "a/.b" passes.
        for (String part : normalized.split("/")) {
            if (part.equals(".") || part.equals(".."))
                throw new IllegalArgumentException("Structure-list id must not contain '.' or '..' path segments.");
        }
        return normalized;
    }

    private static String newGenerationInfoId() {
        // Prefixes "structureList_" to the first 8 hex characters of a random UUID with its dashes
        // removed.
        return "structureList_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    private static String normalize(String value) {
        // Null becomes "", so a null id never throws during a comparison.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static MemberSummary summary(Path structureRoot, LegacyGeneratorStructureIndex.StructureListEntry entry) {
        boolean editable;
        try {
            // A member counts as editable only when the exporter finds an existing export file for
            // it under the root. An id that the exporter rejects with IllegalArgumentException is
            // treated as not editable.
            editable = LegacyStructureExporter.existingExportPath(structureRoot, entry.libraryId()).isPresent();
        } catch (IllegalArgumentException ignored) {
            editable = false;
        }
        return new MemberSummary(entry.entryKey(), entry.generationInfoId(), entry.libraryId(), entry.weight(),
                entry.shiftX(), entry.shiftY(), entry.shiftZ(), entry.front(),
                editable, editable ? "config" : "bundled/read-only",
                entry.dependency().expression(), entry.dependency().supported(), entry.dependency().matches(),
                entry.dependency().warnings());
    }

    /**
     * Totals are recomputed on each call. For example, members weighing 2 and 3 with only the
     * second eligible give totalWeight 5, eligibleWeight 3 and eligibleMemberCount 1.
     */
    public record ListSummary(String listId, List<MemberSummary> members) {
        /**
         * The copy makes the member list unmodifiable after construction.
         */
        public ListSummary { members = List.copyOf(members); }
        public double totalWeight() { return members.stream().mapToDouble(MemberSummary::weight).sum(); }
        public int eligibleMemberCount() { return (int) members.stream().filter(MemberSummary::dependencyEligible).count(); }
        public double eligibleWeight() { return members.stream().filter(MemberSummary::dependencyEligible).mapToDouble(MemberSummary::weight).sum(); }
    }

    public record MemberSummary(
            String entryKey, String generationInfoId, String childId, double weight,
            int shiftX, int shiftY, int shiftZ, String front,
            boolean editable, String sourceKind,
            String dependencyExpression, boolean dependencySupported, boolean dependencyMatches,
            List<String> dependencyWarnings) {
        public MemberSummary {
            // A null expression becomes "" and any other is trimmed. Null warnings become an empty
            // list.
            dependencyExpression = dependencyExpression == null ? "" : dependencyExpression.trim();
            dependencyWarnings = dependencyWarnings == null ? List.of() : List.copyOf(dependencyWarnings);
        }

        /**
         * A member counts only when its dependency is both supported and matching.
         */
        public boolean dependencyEligible() {
            return dependencySupported && dependencyMatches;
        }
    }
    public record MutationResult(String listId, String childId, String generationInfoId, String message) {
    }

    /**
     * Holds values that have already passed validateMembership, with the front upper-cased.
     */
    private record Membership(double weight, int shiftX, int shiftY, int shiftZ, String front) {
    }
}
