/*
 * Holds a fixed, ordered catalogue of help topics for the /rc command, each pairing a short id and
 * display title with ready-made text lines. The catalogue is built once, when the class is first
 * initialised, by createTopics, which fills a LinkedHashMap through add and then freezes it. After
 * that, topics() hands out every entry in insertion order and topic(id) looks up a single entry by
 * its id. No state changes after initialisation, so callers can read the catalogue repeatedly
 * without any required call order.
 */
package elvinor.reccomplex.commands;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A static-only holder: it keeps package-private visibility and a private constructor, so the only
 * way in is through the two static accessors.
 */
final class RecurrentComplexHelp {

    /**
     * Filled during class initialisation, so createTopics and add must not read TOPICS themselves;
     * they only touch the local map they are passed. The stored map is unmodifiable and keeps the
     * insertion order set up in createTopics.
     */
    private static final Map<String, HelpTopic> TOPICS = createTopics();

    /**
     * Private and empty so the class can never be instantiated; every member is static.
     */
    private RecurrentComplexHelp() {
    }

    /**
     * Returns all seven topics in the order they were added: basics, library, place, authoring,
     * worldgen, diagnostics, config.
     */
    static List<HelpTopic> topics() {
        // List.copyOf produces an unmodifiable list, so a caller that tries to add, remove or
        // reorder topics gets an UnsupportedOperationException instead of changing what later
        // callers see. A fresh list is built on each call, so the cost grows with the topic count
        // rather than being cached.
        return List.copyOf(TOPICS.values());
    }

    /**
     * Matches ids exactly and case-sensitively, so "Basics" finds nothing while "basics" finds the
     * first topic. Unknown ids give an empty Optional instead of null.
     */
    static Optional<HelpTopic> topic(String id) {
        // LinkedHashMap accepts null keys, so topic(null) also returns an empty Optional rather
        // than throwing; a missing id and a null id look the same to the caller.
        return Optional.ofNullable(TOPICS.get(id));
    }

    /**
     * Builds the whole catalogue in one pass and is called only from the TOPICS initialiser, so it
     * runs once per class load.
     */
    private static Map<String, HelpTopic> createTopics() {
        // A LinkedHashMap is used so that iteration follows the order of the add calls below; a
        // HashMap here would scramble the order topics() returns.
        Map<String, HelpTopic> topics = new LinkedHashMap<>();

        // Each add call below registers one topic. If two calls used the same id, the later title
        // and lines would replace the earlier ones while the entry kept the earlier position in
        // the order.
        add(topics, "basics", "Basics", List.of(
                "/rc test - confirm the mod command bridge is loaded.",
                "/rc status - show version, structure count, config folder, and main toggles.",
                "/rc list [filter] - find bundled or exported structure ids.",
                "/rc reload - reload structure and generation catalogs after adding files."));

        // The "library" topic gathers lines about browsing, copying, checking and auditing
        // structures and schematics; its order is the order the help text is shown.
        add(topics, "library", "Library And Audit", List.of(
                "/rc list page 1 - browse the current structure library.",
                "/rc list filter village page 1 - search with paging.",
                "/rc gui - open the first modern RC browser screen for structures and schematics.",
                "/rc info <id> - show a human-friendly summary and next commands.",
                "/rc copy <sourceId> <newId> - make an editable config copy of a bundled/template structure.",
                "/rc random [filter] - pick a random structure id without placing it.",
                "/rc last - show the last structure picked by /rc info or /rc random.",
                "/rc schem list [filter] - browse .schem, .schematic, and .nbt files under config/reccomplex/schematics and instance schematics/.",
                "/rc schem preview <name> - preview a schematic import through the normal confirm/undo flow.",
                "/rc schem convert <name> <id> - convert a schematic into a persistent .rcst structure.",
                "/rc check <id> - inspect one structure's size, markers, scripts, and compatibility summary.",
                "/rc audit one <id> - audit one structure for conversion warnings.",
                "/rc audit - audit all loadable structures and log a detailed summary.",
                "/rc missing one <id> - list missing block ids in one structure and any replacement rules.",
                "/rc missing dump [filter] - write a full missing-block report under config/reccomplex/reports.",
                "/rc missing set <oldBlockId[@meta]> <modernBlockState> - globally replace a missing block instead of air."
        ));

        // The "place" topic covers the preview, confirm, cancel and undo flow plus direct
        // placement. Its last line is a plain note with no command prefix, so a renderer cannot
        // assume every line starts with "/rc".
        add(topics, "place", "Placement", List.of(
                "/rc preview place <id> - show a bounding preview without placing blocks.",
                "/rc gui - browse structures and launch previews with transform controls.",
                "/rc confirm - run the pending previewed placement or paste.",
                "/rc cancel - clear the pending preview without changing the world.",
                "/rc undo - restore the latest command-placed or command-marked world edit.",
                "/rc undo show and /rc undo clear - inspect or clear your in-memory undo history.",
                "/rc place <id> - place a structure two blocks in front of you using compatibility mode.",
                "/rc place <id> raw - debug direct block copy without RC placement semantics.",
                "/rc place <id> rotate <0-3> [mirror] - test root transforms.",
                "/rc place <id> at <x y z> [rotate <0-3>] [mirror] - place at an exact position.",
                "Compatibility mode converts old metadata, applies supported transformers, and safely degrades missing content."
        ));

        // The "authoring" topic is by far the longest list, mixing command lines with workflow
        // notes and GUI descriptions. Any paging or truncation in whatever displays it has to cope
        // with lists of this size.
        add(topics, "authoring", "Authoring", List.of(
                "Selection is the inclusive cuboid between pos1 and pos2.",
                "/rc gui opens the browser, preview launcher, generation panel, and Auth tab.",
                "Bundled structures are read-only templates; use /rc copy or GUI Meta -> Make edit before changing metadata.",
                "GUI Meta edits authors, comment, and weblink on editable config structures.",
                "The GUI Auth tab is split into Select, Clipboard, Markers, Script, and Loot pages for precise corners, export/paste, marker painting, script markers, and container loot.",
                "/rc select pos1 and /rc select pos2 use your current block position, or pass coordinates.",
                "/rc select look pos1 [range] and /rc select look pos2 [range] select along your look ray, including air targets.",
                "/rc select resize <face> <amount> grows or shrinks one cuboid face at a time.",
                "Block Selector: use sets pos1; crouch-use sets pos2.",
                "Floating Block Selector: selects along your look ray; Ctrl-scroll changes air selection range.",
                "/rc undo restores the latest place, paste, confirm, or marker-paint command in the same dimension.",
                "/rc export <id> writes config/reccomplex/structures/active/<id>.rcst.",
                "/rc schem export <name> writes the current selection as a Sponge .schem interchange file.",
                "/rc schem preview <name> then /rc confirm imports a schematic with the same preview/undo safety as structures.",
                "/rc schem convert <name> <id> turns an interchange schematic into a normal RC .rcst structure.",
                "/rc preview paste then /rc confirm lets you safely inspect a clipboard paste before committing it.",
                "/rc transform show <id> summarizes terrain blend, natural-air, preserve-air, and ruins metadata.",
                "/rc transform preset blend|natural_air|preserve_air|ruins <id> adds practical RC transformer presets to exported structures.",
                "/rc transform edit <id> <type> <field> <value> tunes supported transformer details on editable structures.",
                "Transformer detail examples: blend distance 6, natural_air randomization 0.35, ruins max_decay 0.7, ruins gravity true.",
                "GUI Gen -> Xform has Summary, Blend, Air, and Ruins pages for the same supported transformer details.",
                "/rc script command list|add|update|remove|clear edits weighted command marker entries.",
                "/rc script struc set <x y z> <childId> creates an undoable simple one-child structure spawner marker.",
                "/rc script struc list set <x y z> <listId> creates a marker reference to an RC weighted structure list.",
                "/rc script struc list clear <x y z> returns a spawner marker to simple child mode.",
                "/rc struclist list|show discovers weighted child pools; list membership is stored inside each child .rcst.",
                "/rc struclist add|weight|shift|front|remove authors editable child memberships (permission level 4).",
                "Named pools exclude child members whose dependencyExpression is unmatched; set it with /rc gen expr dependency <childId> <expression>.",
                "/rc script trigger spawn|redstone <x y z> <true|false> toggles marker trigger behavior.",
                "/rc gui Auth -> Script has Target, Cmd, Spawn, Pool, and Xform pages for marker and weighted-pool authoring.",
                "/rc loot container rcig <x y z> <id> [multi|single|component] assigns an RC inventory generator marker to a container.",
                "/rc loot container vanilla <x y z> <lootTable> [seed] assigns a normal vanilla/datapack loot table to a container.",
                "/rc loot create <id>, set range, and entry add|update|remove edit simple .rcig generators.",
                "/rc gui Auth -> Loot has Container and Generator pages for the same loot-authoring workflow.",
                "/rc gen natural category|weight|baseline|dimension edits individual natural-generation fields.",
                "/rc gen sapling weight and /rc gen decoration weight tune trigger generation entries without replacing their presets.",
                "/rc gen rules show <id> summarizes simple biome/dimension allow and block rules.",
                "/rc gen rules natural biome allow|block <id> <plains|forest|#tag|biome_id> covers common targeting without expression syntax.",
                "In the GUI Rules page, type simple names like forest or overworld; raw $FOREST-style expressions still work but are not required.",
                "/rc gen expr dependency <id> <expression> gates generation catalogs by loaded mods; manual placement still works.",
                "Supported dependency syntax: blank, mod ids, mod:<id>, $<id>, !, &, |, and parentheses.",
                "GUI text fields are explicit-apply fields: type a value, then press the matching button. Invalid values are rejected before metadata changes.",
                "First worldgen workflow: select corners, /rc export TestExport, use /rc gui or /rc gen preset surface TestExport frequent, validate, reload, then /rc worldgen inspect TestExport.",
                "Tree workflow: export a tree, /rc gen preset sapling TestTree oak single, adjust the anchor with /rc gen shift if needed, then /rc reload.",
                "Decoration workflow: export a small decorator, /rc gen preset decoration tree TestDecor, then inspect with /rc decoration catalog or /rc decoration probe.",
                "Village workflow: copy/export an editable piece, /rc gen preset village MyPiece plains, set front/shift/weight/cap, validate, reload, then /rc vanilla inspect MyPiece."
        ));

        // The "worldgen" topic lists the worldgen, locate and generate commands plus notes on the
        // GUI Gen pages; several lines list more than one command, for example the status and
        // cancel pairs.
        add(topics, "worldgen", "Worldgen", List.of(
                "/rc worldgen status - show natural Overworld/Nether bridge config, native locate mode, and planner timing counters.",
                "/locate structure reccomplex:natural_structure - ask vanilla to predict the nearest RC natural structure in unexplored terrain.",
                "/rc locate <id> [family] [radius <chunks>] - tick-sliced exact or numbered-family predictive locate for one RC natural target.",
                "/rc locate status and /rc locate cancel - inspect or stop your active predictive locate search.",
                "/rc generate <id> [at <x z>] [y <y>] [rotate <0-3>] [mirror] - preview one natural structure using old-style centered X/Z anchoring; /rc confirm queues it.",
                "/rc generate preview <id> [at <x z>] [y <y>] [rotate <0-3>] [mirror] - explicit spelling for the same generate preview flow.",
                "/rc worldgen rates <id> - show static pre-terrain selector odds and biome/dimension weights for one RC natural structure.",
                "/rc worldgen sample <id> [family] [detail] [radius <chunks>] - tick-sliced rarity diagnostic scan that separates aggregate selection from terrain rejection.",
                "/rc worldgen sample status and /rc worldgen sample cancel - inspect or stop your active diagnostic sample.",
                "/rc worldgen survey <id> [family] [detail] [radius <chunks>] [centers <count>] [spacing <chunks>] - run several sample scans across the current world seed and aggregate the rarity evidence.",
                "/rc worldgen survey status and /rc worldgen survey cancel - inspect or stop your active diagnostic survey.",
                "/rc worldgen stats - show live in-memory natural generation counters since server start.",
                "/rc worldgen balance - show the main frequency and bridge-weight knobs in plain language.",
                "/rc gui Balance - edit easy global controls: natural rarity/multipliers, saplings, decorations, and villages.",
                "/rc worldgen catalog - summarize supported natural structures.",
                "/rc worldgen inspect <id> - explain whether one structure is eligible.",
                "/rc gen show <id> and /rc gen validate <id> explain generation metadata for one structure.",
                "/rc gui Gen pages split editing into Nat, Trig, Village, Rules, Xform, Meta, and Fix.",
                "Nat edits natural category, weight, baseline, dimension, presets, clear, validate, and flags.",
                "Trig edits sapling/decoration presets, weights, and trigger shift.",
                "Rules edits simple natural/decoration biome and dimension allow/block lists plus village biome rules.",
                "Rules examples: biome forest, plains, #minecraft:is_forest; dimension overworld, nether, end, all.",
                "Fix lists missing legacy block ids and lets you set global replacements such as quark:limestone -> calcite.",
                "/rc gen expr ... remains the advanced/raw expression path for power users.",
                "/rc gen preset surface, sapling, decoration, and village write conservative editable-structure presets.",
                "/rc gen village front|shift|weight|cap|biome tunes one editable village-piece entry.",
                "/rc gen rules natural|decoration biome|dimension allow|block|clear edits the friendly rule layer.",
                "Dependency-false structures are skipped by generation catalogs only; /rc list, /rc info, /rc check, and /rc place still work.",
                "/rc sapling status, /rc decoration status, and /rc vanilla status show the other bridges.",
                "Worldgen uses a deferred server-thread compatibility bridge; fast-flight decoration catch-up can be skipped for runtime stability."
        ));

        // The "diagnostics" topic holds inspection commands. Its dump line also appears in the
        // library topic, which is allowed because topics are independent lists.
        add(topics, "diagnostics", "Diagnostics", List.of(
                "/rc worldgen queue - inspect deferred, planned, active, and ledger work.",
                "/rc worldgen recent - show recent queued, placed, skipped, planned, and resumed events.",
                "/rc whatisthis and /rc here - identify recorded RC structure footprints at your current position.",
                "/rc whatisthis at <x y z> - identify recorded RC structure footprints at an exact position.",
                "/rc decoration probe - inspect tree/decoration eligibility at your position.",
                "/rc vanilla probe - inspect nearby village bridge eligibility.",
                "/rc script show <x y z> - summarize one command or structure-spawner script marker.",
                "/rc loot container show <x y z> - summarize RC or vanilla loot data on one container.",
                "/rc scriptblocks nearby [radius] - find preserved RC script/action blocks.",
                "/rc missing filter <text> - summarize top missing block ids across matching structures.",
                "/rc missing dump [filter] - write a detailed report for large structure-pack audits."
        ));

        // The "config" topic describes configuration keys and example commands in plain sentences.
        // These strings are help text only: nothing here reads or writes the config they mention.
        add(topics, "config", "Config", List.of(
                "Forge config file: config/reccomplex-common.toml.",
                "/rc worldgen balance - quick summary of the main frequency controls and editable command hints.",
                "/rc gui Balance - friendly in-game editor for global RC frequency and bridge weights.",
                "Natural structures: worldgen.rarity controls global natural frequency; higher values make RC structures rarer, and 1 is the default RC rate.",
                "Natural multiplier: worldgen.balance.naturalFrequencyMultiplier uses 0=off, 0.5=half, 1=normal, 2=twice, up to 16.",
                "Natural category multipliers under worldgen.balance let you tune decoration/frequent/adventure/rare/ultrarare separately.",
                "Bundled structures: worldgen.includeBundledStructures controls default RC worldgen catalogs and GUI Structs visibility; explicit manual/command ids still work.",
                "Optional spacing: worldgen.spacing can prevent RC natural structures from starting too close together; it is disabled by default.",
                "Natural safety knobs: worldgen.minSpawnDistance, maxSurfaceDelta, and compatSurfaceFootprint control distance from spawn and surface-placement rough-terrain rejection.",
                "Transformer details are per-structure metadata, not global config: use GUI Gen -> Xform or /rc transform edit.",
                "Saplings: saplings.triggerChance controls whether a sapling growth event can use RC; baseWeight controls how often RC wins against vanilla.",
                "Decorations: decorations.treeChunkChance gates RC tree chunks; tree/mushroom/cactus/desert well/fossil base weights control how often RC decorators win inside eligible chunks.",
                "Villages: villages.attemptChance softly gates eligible village chunks; baseWeight controls how often RC village pieces win when attempted; budget is the safety cap for accepted RC village-piece cost.",
                "Older legacy* config sections are migrated automatically at startup.",
                "Command examples: /rc worldgen balance set bundled false, /rc worldgen balance set natural multiplier 0.5, /rc worldgen balance set natural rarity 2, /rc worldgen balance set decorations treeChance 0.1.",
                "Per-structure frequency lives in .rcst metadata: use /rc gen show <id>, /rc gen natural weight <id> <value>, or the GUI Gen pages.",
                "Queue, ledger, and freeze-diagnostic settings are stability controls, not spawn-rate controls."
        ));

        // The local map is copied into a new LinkedHashMap, which keeps the insertion order, and
        // only that copy is wrapped as unmodifiable. The original builder map is dropped when this
        // method returns, so no mutable reference to the stored entries remains anywhere.
        return Collections.unmodifiableMap(new LinkedHashMap<>(topics));
    }

    /**
     * Small helper that keeps each topic's id and its map key identical, so a lookup by key always
     * returns a HelpTopic whose id() equals that key.
     */
    private static void add(Map<String, HelpTopic> topics, String id, String title, List<String> lines) {
        // Replaces any earlier entry with the same id without a warning; with the distinct ids
        // used above, every call adds a new entry.
        topics.put(id, new HelpTopic(id, title, lines));
    }

    /**
     * Immutable carrier for one topic. It has no compact constructor, so the lines list is stored
     * exactly as passed with no defensive copy or null check; here every list comes from List.of,
     * which is already unmodifiable and rejects null elements.
     */
    record HelpTopic(String id, String title, List<String> lines) {
    }
}
