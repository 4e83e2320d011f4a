/*
 * Places a legacy structure through a base placer and then runs the world scripts embedded in it.
 * Holder scripts stamp extra world data, structure-generator and maze-generator scripts choose
 * child structures, and command scripts run last. Children are either placed at once by a
 * depth-first recursion or returned as planned children for the caller to place later. All
 * randomness comes from a seed built from the world seed, structure id and origin; each child gets
 * its own seed drawn from its parent's random. Recursion is limited to three generations of
 * children, and a counter caps children at 256 per top-level call.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * Wraps another placer: the wrapped placer writes the blocks, and this class adds script handling
 * around each placement it delegates.
 */
public final class LegacyScriptedStructurePlacer implements LegacyStructurePlacer {
    /**
     * Depth is 0 for the root, and a structure at depth 3 plans no children, so at most three
     * generations sit below the root; holder and command scripts still run at every depth.
     */
    private static final int MAX_SCRIPT_DEPTH = 3;
    /**
     * One Budget is created per top-level call and passed by reference through the whole
     * recursion, so all descendants of one root share these 256 child slots.
     */
    private static final int MAX_CHILD_STRUCTURES_PER_ROOT = 256;

    /**
     * Writes the blocks of the root, of every child and of every holder script's world data.
     */
    private final LegacyStructurePlacer basePlacer;
    /**
     * Loads child structures by id for structure-list, simple-mode and maze scripts.
     */
    private final LegacyStructureLibrary library;
    /**
     * Built once from the library in the constructor; supplies structure-list entries and maze
     * components by id.
     */
    private final LegacyGeneratorStructureIndex generatorIndex;

    public LegacyScriptedStructurePlacer(LegacyBlockStateResolver blockStateResolver,
                                         LegacyStructureLibrary library) {
        // Uses a SimpleLegacyStructurePlacer over the given resolver as the base placer.
        this(new SimpleLegacyStructurePlacer(blockStateResolver), library);
    }

    public LegacyScriptedStructurePlacer(LegacyStructurePlacer basePlacer,
                                         LegacyStructureLibrary library) {
        this.basePlacer = basePlacer;
        this.library = library;
        this.generatorIndex = new LegacyGeneratorStructureIndex(library);
    }

    @Override
    public PlacementResult place(LegacyStructure structure,
                                 LegacyPlacementTarget target,
                                 BlockPos origin,
                                 LegacyPlacementSettings settings,
                                 LegacyConversionReport report) {
        // Entry point for immediate placement: the seed is derived from the world, id and origin,
        // recursion starts at depth 0 with a fresh budget and no variables.
        return placeRecursive(structure, target, origin, settings, report, stableSeed(target, structure.id(), origin), 0, new Budget(MAX_CHILD_STRUCTURES_PER_ROOT), Set.of());
    }

    public DeferredExpansion placeRootAndPlanChildren(LegacyStructure structure,
                                                      LegacyPlacementTarget target,
                                                      BlockPos origin,
                                                      LegacyPlacementSettings settings,
                                                      LegacyConversionReport report,
                                                      long seed,
                                                      int depth,
                                                      Set<String> variables) {
        // Root blocks are placed before any script runs, so holder and command scripts act on
        // blocks that are already there.
        PlacementResult result = this.basePlacer.place(structure, target, origin, settings, report);
        var expansion = this.planChildrenAfterPlacedRoot(structure, target, origin, settings, report, seed, depth, variables);
        // The returned result merges the root's base placement with the holder placements; the
        // children are only planned and left for the caller to place.
        return new DeferredExpansion(result.plus(expansion.rootResult()), expansion.children());
    }

    /**
     * Resolves post-root behavior against a structure that has already been placed. Holder and
     * command scripts and the planned children work in the structure's own frame, as in place().
     */
    public DeferredExpansion planChildrenAfterPlacedRoot(LegacyStructure structure,
                                                         LegacyPlacementTarget target,
                                                         BlockPos origin,
                                                         LegacyPlacementSettings settings,
                                                         LegacyConversionReport report,
                                                         long seed,
                                                         int depth,
                                                         Set<String> variables) {
        // From here on the target is in the structure's own frame and the settings carry no
        // transform; otherwise a rotated root would have its transform applied twice to holder
        // data.
        target = ownFrame(structure, target, origin, settings, report);
        settings = settings.withTransform(LegacyPlacementTransform.NONE);
        // A null set counts as empty, and the copy keeps the caller's set from changing under the
        // scripts.
        var safeVariables = variables == null ? Set.<String>of() : Set.copyOf(variables);
        var result = this.applyHolderScripts(structure, target, origin, settings, report, safeVariables, TriggerMode.SPAWN);
        List<PlannedChild> children = List.of();
        // Same depth rule as runScriptsRecursive: at depth 3 or more no children are planned, but
        // holder and command scripts still run.
        if (depth < MAX_SCRIPT_DEPTH) {
            // The random is seeded with the plain seed, just as runScriptsRecursive seeds it for
            // child selection. The budget here is a fresh one per call, not one shared across a
            // deferred tree.
            children = this.childPlacements(structure, target, origin, report, RandomSource.create(seed), new Budget(MAX_CHILD_STRUCTURES_PER_ROOT), TriggerMode.SPAWN)
                    .stream().map(ChildPlacement::planned).toList();
        }
        // Command scripts run after the children are planned but before anyone places them. XOR
        // with a fixed constant gives the command runner a random stream separate from the one
        // used for child selection; false means spawn, not redstone, triggering.
        LegacyCommandScriptRunner.apply(structure, target, origin, report, RandomSource.create(seed ^ 0xC04D5C11A11CE5L), safeVariables, false);
        return new DeferredExpansion(result, children);
    }

    /** Stable seed helper for callers scheduling deferred expansion. */
    public static long stablePlacementSeed(LegacyPlacementTarget target, String structureId, BlockPos origin) {
        // Exposes the same seed place() uses, so a deferred placement of a root can reproduce the
        // seed an immediate placement would have used.
        return stableSeed(target, structureId, origin);
    }

    private PlacementResult placeRecursive(LegacyStructure structure,
                                           LegacyPlacementTarget target,
                                           BlockPos origin,
                                           LegacyPlacementSettings settings,
                                           LegacyConversionReport report,
                                           long seed,
                                           int depth,
                                           Budget budget,
                                           Set<String> variables) {
        // The base structure goes first so holder, child and command scripts act on blocks already
        // placed. They work in the structure's own frame: a rotated or mirrored structure hands them
        // a target mapped through its transform, and settings without it.
        PlacementResult result = this.basePlacer.place(structure, target, origin, settings, report);
        target = ownFrame(structure, target, origin, settings, report);
        settings = settings.withTransform(LegacyPlacementTransform.NONE);
        // Depth is passed on unchanged; runScriptsRecursive decides whether this structure may
        // still expand.
        result = result.plus(this.runScriptsRecursive(structure, target, origin, settings, report, seed, depth, budget, variables, TriggerMode.SPAWN));
        return result;
    }

    /**
     * Runs a structure's scripts without placing its base blocks, for a structure that already
     * stands in the world. A redstone trigger runs every script, while spawn mode runs only
     * spawn-triggerable ones; recursion starts at depth 0 with a fresh budget and no variables.
     */
    public PlacementResult runScriptsOnly(LegacyStructure structure,
                                          LegacyPlacementTarget target,
                                          BlockPos origin,
                                          LegacyPlacementSettings settings,
                                          LegacyConversionReport report,
                                          long seed,
                                          boolean redstoneTrigger) {
        target = ownFrame(structure, target, origin, settings, report);
        settings = settings.withTransform(LegacyPlacementTransform.NONE);
        return this.runScriptsRecursive(structure, target, origin, settings, report, seed, 0, new Budget(MAX_CHILD_STRUCTURES_PER_ROOT), Set.of(), redstoneTrigger ? TriggerMode.REDSTONE : TriggerMode.SPAWN);
    }

    /**
     * Order per structure is holder scripts, then each child placed fully (its own blocks and
     * scripts) in depth-first order, then this structure's command scripts. A child's commands
     * therefore run before its parent's.
     */
    private PlacementResult runScriptsRecursive(LegacyStructure structure,
                                                LegacyPlacementTarget target,
                                                BlockPos origin,
                                                LegacyPlacementSettings settings,
                                                LegacyConversionReport report,
                                                long seed,
                                                int depth,
                                                Budget budget,
                                                Set<String> variables,
                                                TriggerMode triggerMode) {
        PlacementResult result = this.applyHolderScripts(structure, target, origin, settings, report, variables, triggerMode);
        // At the depth limit or with no budget left, children are skipped, but command scripts
        // still run with the same seed and trigger mode as in the normal path.
        if (depth >= MAX_SCRIPT_DEPTH || budget.exhausted()) {
            LegacyCommandScriptRunner.apply(structure, target, origin, report, RandomSource.create(seed ^ 0xC04D5C11A11CE5L), variables, triggerMode == TriggerMode.REDSTONE);
            return result;
        }

        // Child structure/list/maze placements are fully resolved before command scripts run.
        for (var child : this.childPlacements(structure, target, origin, report, RandomSource.create(seed), budget, triggerMode)) {
            // A child with no rotation or mirror shares the parent's target. Otherwise its target
            // maps coordinates through the child's transform inside its own footprint, which
            // starts at the child origin and spans its untransformed width and length.
            var childTarget = child.transform().isIdentity() ? target
                    : new LegacyTransformedPlacementTarget(target, child.origin(), child.width(), child.length(), child.transform());
            // Going through placeRecursive places the child's blocks before its scripts. All
            // siblings already took their budget slots during planning, so grandchildren only
            // compete for what those siblings left.
            PlacementResult childResult = placeRecursive(
                    child.structure(),
                    childTarget,
                    child.origin(),
                    settings,
                    report,
                    child.seed(),
                    depth + 1,
                    budget,
                    child.variables()
            );
            result = result.plus(childResult);
        }
        LegacyCommandScriptRunner.apply(structure, target, origin, report, RandomSource.create(seed ^ 0xC04D5C11A11CE5L), variables, triggerMode == TriggerMode.REDSTONE);
        return result;
    }

    /**
     * Places the world data of each holder script that may run in this trigger mode, whose
     * environment matcher accepts the current variables, and whose world data is not empty.
     * Results are summed into one PlacementResult.
     */
    private PlacementResult applyHolderScripts(LegacyStructure structure,
                                               LegacyPlacementTarget target,
                                               BlockPos origin,
                                               LegacyPlacementSettings settings,
                                               LegacyConversionReport report,
                                               Set<String> variables,
                                               TriggerMode triggerMode) {
        // Starting value for the running sum; each holder's base placement is added to it.
        PlacementResult result = PlacementResult.notImplemented();
        // Scripts are parsed from the structure on every call; childPlacements parses them again
        // separately.
        for (var script : LegacyWorldScriptParser.parse(structure)) {
            if (!(script instanceof LegacyWorldScriptParser.HolderScript holder)) {
                continue;
            }
            if (!shouldRun(script, triggerMode) || !LegacyWorldScriptEnvironment.matches(holder.environmentMatcher(), variables) || holder.worldData().isEmpty()) {
                continue;
            }
            // Holder data is wrapped in a synthetic structure: same source, id with "#holder"
            // appended, and an empty JSON object as its structure JSON.
            var holderStructure = new LegacyStructure(structure.source(), structure.id() + "#holder", "{}", holder.worldData());
            // Example: origin (100,64,100), localPos (2,0,3) and holder origin (-1,1,0) give
            // (101,65,103).
            BlockPos holderOrigin = origin.offset(holder.localPos()).offset(holder.origin());
            result = result.plus(this.basePlacer.place(holderStructure, target, holderOrigin, settings, report));
            // Set after the holder's world data, so at the holder's own position the self block
            // wins over anything that data placed there.
            this.placeHolderSelfBlock(holder, target, origin, report);
        }
        return result;
    }

    /**
     * Writes the holder script's own block back at its local position. A blank block id means
     * nothing is written.
     */
    private void placeHolderSelfBlock(LegacyWorldScriptParser.HolderScript holder,
                                      LegacyPlacementTarget target,
                                      BlockPos origin,
                                      LegacyConversionReport report) {
        if (holder.selfBlockId().isBlank()) {
            return;
        }
        // Resolution uses a new VanillaLegacyBlockStateResolver with no extra data, not the
        // resolver given to the base placer.
        var resolved = new elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver().resolve(
                holder.selfBlockId(), holder.selfMetadata(), Optional.empty(), report);
        target.setBlock(origin.offset(holder.localPos()), resolved.state());
    }

    /**
     * Collects the children of every runnable structure and maze script in the order the scripts
     * are parsed. All scripts draw from one shared random, so script order affects every later
     * choice; other script kinds are ignored here.
     */
    private List<ChildPlacement> childPlacements(LegacyStructure structure,
                                                 LegacyPlacementTarget target,
                                                 BlockPos origin,
                                                 LegacyConversionReport report,
                                                 RandomSource random,
                                                 Budget budget,
                                                 TriggerMode triggerMode) {
        List<ChildPlacement> children = new ArrayList<>();
        for (var script : LegacyWorldScriptParser.parse(structure)) {
            if (!shouldRun(script, triggerMode)) {
                continue;
            }
            if (script instanceof LegacyWorldScriptParser.StructureScript structureScript) {
                this.addStructureScriptChild(structureScript, target, origin, report, random, budget, children);
            } else if (script instanceof LegacyWorldScriptParser.MazeScript mazeScript) {
                this.addMazeScriptChildren(mazeScript, target, origin, report, random, budget, children);
            }
        }
        return children;
    }

    private static boolean shouldRun(LegacyWorldScriptParser.Script script, TriggerMode triggerMode) {
        // Redstone triggering runs every script; spawn triggering runs only scripts flagged
        // spawn-triggerable.
        return triggerMode == TriggerMode.REDSTONE || script.spawnTriggerable();
    }

    /**
     * Adds at most one child for a structure-generator script. Budget, missing names, empty lists,
     * failed loads and unreadable sizes each end it without a child, and most of these cases
     * record a reason in the report.
     */
    private void addStructureScriptChild(LegacyWorldScriptParser.StructureScript script,
                                         LegacyPlacementTarget target,
                                         BlockPos origin,
                                         LegacyConversionReport report,
                                         RandomSource random,
                                         Budget budget,
                                         List<ChildPlacement> children) {
        // Checked early so that no child is loaded once the budget is gone.
        if (budget.exhausted()) {
            return;
        }
        String childId;
        BlockPos extraShift = BlockPos.ZERO;
        String generationInfoId = "";
        LegacyGeneratorStructureIndex.StructureListEntry selectedEntry = null;
        if (script.simpleMode()) {
            if (script.structureNames().isEmpty()) {
                report.recordUnresolvedNbt(script.blockEntityId(), "legacy strucGen simple mode has no child structures");
                return;
            }
            // Simple mode picks uniformly among the listed names; list mode below uses weights.
            childId = script.structureNames().get(random.nextInt(script.structureNames().size()));
        } else {
            // The unfiltered entries are only used to tell "list has nothing supported" apart from
            // "nothing matched" in the report.
            var discoveredEntries = this.generatorIndex.structureListEntries(script.structureListId());
            // The entries actually eligible for selection, as the index filters them with the
            // script's front.
            var entries = this.generatorIndex.structureListEntries(script.structureListId(), script.front());
            if (entries.isEmpty()) {
                if (discoveredEntries.isEmpty()) {
                    report.recordUnresolvedNbt(script.blockEntityId(), "legacy strucGen list '" + script.structureListId() + "' has no supported child structures");
                } else {
                    report.recordUnresolvedNbt(script.blockEntityId(), noEligibleStructureListMessage(script.structureListId(), discoveredEntries));
                }
                return;
            }
            // Weighted pick; the entry supplies the child id, an extra shift and the generation
            // info id.
            var entry = selectWeightedStructureList(entries, random);
            selectedEntry = entry;
            childId = entry.structureId();
            extraShift = new BlockPos(entry.shiftX(), entry.shiftY(), entry.shiftZ());
            generationInfoId = entry.generationInfoId();
        }

        // Effectively final copies so the lambda below can capture them.
        BlockPos selectedShift = extraShift;
        String selectedGenerationInfoId = generationInfoId;
        var entry = selectedEntry;
        this.loadChild(childId, report).ifPresent(child -> {
            BlockPos scriptPos = origin.offset(script.localPos());
            // Example: origin (0,64,0), localPos (5,0,5), structureShift (0,1,0) and entry shift
            // (2,0,0) give a child origin of (7,65,5).
            BlockPos childOrigin = scriptPos.offset(script.structureShift()).offset(selectedShift);
            var size = structureSize(child, report);
            var traits = LegacyStructureTraits.parse(child);
            // The transform is chosen before the size and budget checks, so the random draws it
            // makes happen even if the child is then dropped.
            var transform = structureScriptTransform(script, entry, traits, random);
            // A budget slot is used only when the size could be read; the child's seed is drawn
            // only for an accepted child.
            if (size.isPresent() && budget.tryUse()) {
                children.add(new ChildPlacement(child, childOrigin, random.nextLong(), selectedGenerationInfoId,
                        Set.of(), transform, size.get().width(), size.get().height(), size.get().length(), size.get().blocks()));
            }
        });
    }

    /**
     * Fills a maze's room grid with components. It shuffles the rooms as anchor candidates, plans
     * open edges with a random spanning tree, and for each free anchor picks a weighted component
     * orientation that fits and, where possible, matches the planned doors.
     */
    private void addMazeScriptChildren(LegacyWorldScriptParser.MazeScript script,
                                       LegacyPlacementTarget target,
                                       BlockPos origin,
                                       LegacyConversionReport report,
                                       RandomSource random,
                                       Budget budget,
                                       List<ChildPlacement> children) {
        // Each component is expanded into one entry per allowed rotation and mirror.
        List<OrientedMazeComponent> components = orientedComponents(this.generatorIndex.mazeComponents(script.mazeId()));
        if (components.isEmpty()) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy mazeGen '" + script.mazeId() + "' has no supported maze component structures");
            return;
        }

        // Area order matters: subtractive areas remove rooms added by earlier areas.
        Set<LegacyGeneratorStructureIndex.Room> rooms = compileRooms(script.roomAreas());
        if (rooms.isEmpty()) {
            report.recordUnresolvedNbt(script.blockEntityId(), "legacy mazeGen '" + script.mazeId() + "' has no rooms to populate");
            return;
        }
        List<LegacyGeneratorStructureIndex.Room> anchors = new ArrayList<>(rooms);
        // A java.util.Random seeded from the source keeps the shuffle repeatable for a given seed.
        // The shuffled order decides which rooms become anchors, where an anchor is the room a
        // component's local (0,0,0) lands on.
        Collections.shuffle(anchors, new Random(random.nextLong()));
        // Planned before any component is chosen; an edge in this set means the two rooms should
        // be joined by an opening.
        Set<MazeEdge> openEdges = spanningTree(rooms, random);
        Set<LegacyGeneratorStructureIndex.Room> occupied = new LinkedHashSet<>();
        // The structure shift is added once here; each child's origin is then computed from room
        // coordinates relative to this point.
        BlockPos scriptPos = origin.offset(script.localPos()).offset(script.structureShift());
        for (var anchor : anchors) {
            if (budget.exhausted()) {
                return;
            }
            // Rooms already covered by an earlier multi-room component cannot anchor another one.
            if (occupied.contains(anchor)) {
                continue;
            }
            // First choice: orientations that lie wholly inside free rooms and whose fixed open
            // and closed sides match the planned edges.
            var fitting = components.stream()
                    .filter(candidate -> fits(candidate, anchor, rooms, occupied))
                    .filter(candidate -> satisfiesPlannedSides(candidate, anchor, rooms, openEdges))
                    .toList();
            if (fitting.isEmpty()) {
                // Fallback that ignores the planned sides, so the anchor is still filled when no
                // orientation fits the plan.
                fitting = components.stream().filter(candidate -> fits(candidate, anchor, rooms, occupied)).toList();
                if (fitting.isEmpty()) {
                    continue;
                }
            }
            // Orientation weights were split per transform, so a component with more orientations
            // is not favoured overall.
            var component = selectWeightedMazeComponent(fitting, random);
            var child = this.loadChild(component.component().structureId(), report);
            if (child.isEmpty()) {
                continue;
            }
            // Uses the oriented spans and the child's transformed size to centre the child in its
            // rooms.
            BlockPos childOrigin = mazeChildOrigin(scriptPos, anchor, component, child.get(), script, report);
            // Side variables follow the planned open/closed edges around this component.
            Set<String> variables = sideVariables(component, child.get(), anchor, rooms, openEdges, random);
            // The same size check as structure scripts: a child with unreadable world data is
            // skipped without using the budget.
            var childSize = structureSize(child.get(), report);
            if (childSize.isEmpty()) {
                continue;
            }
            // Failing here means the shared budget is empty, so the rest of the maze is abandoned
            // rather than skipped room by room.
            if (!budget.tryUse()) {
                return;
            }
            // Component rooms are local offsets from the anchor; marking them keeps later anchors
            // from overlapping this child.
            component.rooms().forEach(room -> occupied.add(new LegacyGeneratorStructureIndex.Room(anchor.x() + room.x(), anchor.y() + room.y(), anchor.z() + room.z())));
            children.add(new ChildPlacement(child.get(), childOrigin, random.nextLong(), component.component().generationInfoId(), variables,
                    component.transform(), childSize.get().width(), childSize.get().height(), childSize.get().length(), childSize.get().blocks()));
        }
    }

    /**
     * Each component appears once per candidate transform, with its weight divided by the number
     * of candidates. Example: weight 4 with four rotations gives four entries of weight 1.
     */
    private static List<OrientedMazeComponent> orientedComponents(List<LegacyGeneratorStructureIndex.MazeComponent> components) {
        List<OrientedMazeComponent> oriented = new ArrayList<>();
        for (var component : components) {
            var transforms = LegacyPlacementTransform.candidates(component.rotatable(), component.mirrorable());
            for (int i = 0; i < transforms.length; i++) {
                var transform = transforms[i];
                oriented.add(OrientedMazeComponent.create(component, transform, Math.max(1, transforms.length)));
            }
        }
        return oriented;
    }

    /**
     * Simple-mode scripts may fix rotation and mirror themselves; list-mode scripts derive them
     * from facing.
     */
    private static LegacyPlacementTransform structureScriptTransform(LegacyWorldScriptParser.StructureScript script,
                                                                     LegacyGeneratorStructureIndex.StructureListEntry entry,
                                                                     LegacyStructureTraits traits,
                                                                     RandomSource random) {
        if (script.simpleMode()) {
            return simpleStructureTransform(script, traits, random);
        }
        return listStructureTransform(script, entry, traits, random);
    }

    private static LegacyPlacementTransform simpleStructureTransform(LegacyWorldScriptParser.StructureScript script,
                                                                     LegacyStructureTraits traits,
                                                                     RandomSource random) {
        // Rotation is a quarter-turn count 0 to 3. The script's value is used when present,
        // otherwise a random one; a structure that is not rotatable always gets 0 and draws
        // nothing.
        int rotation = traits.rotatable()
                ? (script.structureRotation() != null ? script.structureRotation() : random.nextInt(4))
                : 0;
        // Short-circuiting means no random boolean is drawn when the structure cannot mirror or
        // the script fixes the mirror.
        boolean mirror = traits.mirrorable() && (script.structureMirror() != null ? script.structureMirror() : random.nextBoolean());
        return LegacyPlacementTransform.from(rotation, mirror);
    }

    private static LegacyPlacementTransform listStructureTransform(LegacyWorldScriptParser.StructureScript script,
                                                                   LegacyGeneratorStructureIndex.StructureListEntry entry,
                                                                   LegacyStructureTraits traits,
                                                                   RandomSource random) {
        // An unparseable or vertical front counts as absent and leads to the fully random branch
        // below.
        var requestedFront = horizontalDirection(script.front());
        if (requestedFront.isPresent() && entry != null) {
            // Mirroring is only drawn when rotation is also allowed, because the rotation count
            // computed next takes the mirror into account.
            boolean mirror = traits.rotatable() && traits.mirrorable() && random.nextBoolean();
            var entryFront = horizontalDirection(entry.front());
            // If the entry's front cannot be parsed, or no rotation reaches the requested front,
            // the rotation falls back to 0 while the mirror choice stays.
            int rotation = traits.rotatable() && entryFront.isPresent()
                    ? neededClockwiseRotations(entryFront.get(), requestedFront.get(), mirror).orElse(0)
                    : 0;
            return LegacyPlacementTransform.from(rotation, mirror);
        }

        // Without a requested front or a selected entry, both choices are random within the
        // structure's traits.
        boolean mirror = traits.mirrorable() && random.nextBoolean();
        int rotation = traits.rotatable() ? random.nextInt(4) : 0;
        return LegacyPlacementTransform.from(rotation, mirror);
    }

    /**
     * Counts clockwise quarter turns taking source to destination; vertical directions give empty.
     * When mirrored, an X-axis source gets two extra turns and a Z-axis source gets none.
     * Examples: EAST to SOUTH is 1, or (2-1+2) mod 4 = 3 when mirrored; WEST to NORTH is
     * floorMod(-3,4) = 1.
     */
    static java.util.Optional<Integer> neededClockwiseRotations(Direction source, Direction destination, boolean mirrorX) {
        if (source.getAxis() == Direction.Axis.Y || destination.getAxis() == Direction.Axis.Y) {
            return java.util.Optional.empty();
        }
        if (source == destination) {
            return java.util.Optional.of(mirrorX && source.getAxis() == Direction.Axis.X ? 2 : 0);
        }
        int sourceIndex = horizontalIndex(source);
        int destinationIndex = horizontalIndex(destination);
        if (sourceIndex < 0 || destinationIndex < 0) {
            return java.util.Optional.empty();
        }
        int mirrorRotations = mirrorX && source.getAxis() == Direction.Axis.X ? 2 : 0;
        return java.util.Optional.of(Math.floorMod(destinationIndex - sourceIndex + mirrorRotations, 4));
    }

    /**
     * Horizontal directions numbered clockwise from north, so a difference of indices is a count
     * of clockwise turns; vertical directions give -1.
     */
    private static int horizontalIndex(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            case DOWN, UP -> -1;
        };
    }

    private static java.util.Optional<Direction> horizontalDirection(String value) {
        // Matching is trimmed and case-insensitive; null, blank, vertical or unknown names give
        // empty.
        return switch (value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "north" -> java.util.Optional.of(Direction.NORTH);
            case "east" -> java.util.Optional.of(Direction.EAST);
            case "south" -> java.util.Optional.of(Direction.SOUTH);
            case "west" -> java.util.Optional.of(Direction.WEST);
            default -> java.util.Optional.empty();
        };
    }

    /**
     * Expands room areas in order into a set of room coordinates, with inclusive bounds. Additive
     * areas add rooms and other areas remove them. Example: an additive 2x1x2 area gives 4 rooms,
     * and a later subtractive area over (1,0,1) leaves 3. An area with min above max contributes
     * nothing, and insertion order is kept for the spanning tree.
     */
    static Set<LegacyGeneratorStructureIndex.Room> compileRooms(List<LegacyWorldScriptParser.RoomArea> areas) {
        Set<LegacyGeneratorStructureIndex.Room> rooms = new LinkedHashSet<>();
        for (var area : areas) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    for (int x = area.minX(); x <= area.maxX(); x++) {
                        var room = new LegacyGeneratorStructureIndex.Room(x, y, z);
                        if (area.additive()) {
                            rooms.add(room);
                        } else {
                            rooms.remove(room);
                        }
                    }
                }
            }
        }
        return rooms;
    }

    /**
     * True only when every room of the oriented component, shifted by the anchor, is a maze room
     * and not yet occupied.
     */
    private static boolean fits(OrientedMazeComponent component,
                                LegacyGeneratorStructureIndex.Room anchor,
                                Set<LegacyGeneratorStructureIndex.Room> rooms,
                                Set<LegacyGeneratorStructureIndex.Room> occupied) {
        for (var room : component.rooms()) {
            var target = new LegacyGeneratorStructureIndex.Room(anchor.x() + room.x(), anchor.y() + room.y(), anchor.z() + room.z());
            if (!rooms.contains(target) || occupied.contains(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a random spanning forest by depth-first search over horizontal neighbours only, so
     * rooms on different y levels are never linked. Each unvisited room starts a new tree, and
     * every other room gets exactly one edge to the room that discovered it. A connected set of n
     * rooms therefore gets n-1 open edges.
     */
    private static Set<MazeEdge> spanningTree(Set<LegacyGeneratorStructureIndex.Room> rooms, RandomSource random) {
        Set<MazeEdge> edges = new LinkedHashSet<>();
        // A room leaves this set when it is first discovered, which prevents cycles and duplicate
        // edges.
        Set<LegacyGeneratorStructureIndex.Room> remaining = new LinkedHashSet<>(rooms);
        while (!remaining.isEmpty()) {
            var start = remaining.iterator().next();
            remaining.remove(start);
            List<LegacyGeneratorStructureIndex.Room> stack = new ArrayList<>();
            stack.add(start);
            while (!stack.isEmpty()) {
                var room = stack.remove(stack.size() - 1);
                List<LegacyGeneratorStructureIndex.Room> neighbors = horizontalNeighbors(room).stream()
                        .filter(rooms::contains)
                        .filter(remaining::contains)
                        .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
                // Shuffled with a Random seeded from the source, so the tree shape is repeatable
                // for a given seed.
                Collections.shuffle(neighbors, new Random(random.nextLong()));
                for (var neighbor : neighbors) {
                    if (remaining.remove(neighbor)) {
                        edges.add(MazeEdge.between(room, neighbor));
                        stack.add(neighbor);
                    }
                }
            }
        }
        return edges;
    }

    /**
     * One neighbour per MazeSide, offset by its dx and dz on the same y level.
     */
    private static List<LegacyGeneratorStructureIndex.Room> horizontalNeighbors(LegacyGeneratorStructureIndex.Room room) {
        List<LegacyGeneratorStructureIndex.Room> neighbors = new ArrayList<>(4);
        for (var side : LegacyGeneratorStructureIndex.MazeSide.values()) {
            neighbors.add(new LegacyGeneratorStructureIndex.Room(room.x() + side.dx(), room.y(), room.z() + side.dz()));
        }
        return neighbors;
    }

    /**
     * True when every side of the oriented component can take the open or closed state the plan
     * gives that side.
     */
    private static boolean satisfiesPlannedSides(OrientedMazeComponent component,
                                                 LegacyGeneratorStructureIndex.Room anchor,
                                                 Set<LegacyGeneratorStructureIndex.Room> rooms,
                                                 Set<MazeEdge> openEdges) {
        for (var side : LegacyGeneratorStructureIndex.MazeSide.values()) {
            // Transformed side s correlates with the source definition at inverseSide(s).
            boolean plannedOpen = plannedOpen(component, anchor, rooms, openEdges, side);
            if (!canSatisfy(component, side, plannedOpen)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the variable set a maze child is placed with. For each side the oriented component
     * can close by variable, that side's variable must be true when the plan keeps the side closed
     * and false when it is open. The child's variable domain then chooses the full set under those
     * constraints.
     */
    private static Set<String> sideVariables(OrientedMazeComponent component,
                                             LegacyStructure child,
                                             LegacyGeneratorStructureIndex.Room anchor,
                                             Set<LegacyGeneratorStructureIndex.Room> rooms,
                                             Set<MazeEdge> openEdges,
                                             RandomSource random) {
        Set<String> requiredTrue = new java.util.HashSet<>();
        Set<String> requiredFalse = new java.util.HashSet<>();
        for (var side : LegacyGeneratorStructureIndex.MazeSide.values()) {
            // Sides are in world orientation, while the component lists its sides untransformed,
            // so each side is mapped back before lookup.
            var sourceSide = component.transform().inverseSide(side);
            if (component.component().variableClosedSides().contains(sourceSide)) {
                if (plannedOpen(component, anchor, rooms, openEdges, side)) {
                    requiredFalse.add(sourceSide.variableName());
                } else {
                    requiredTrue.add(sourceSide.variableName());
                }
            }
        }
        return LegacyVariableDomain.parse(child.structureJson()).choose(requiredTrue, requiredFalse, random);
    }

    /**
     * A variable side fits either state; an always-open side fits only open; any other side counts
     * as fixed closed and fits only closed.
     */
    private static boolean canSatisfy(OrientedMazeComponent component,
                                      LegacyGeneratorStructureIndex.MazeSide side,
                                      boolean open) {
        var sourceSide = component.transform().inverseSide(side);
        if (component.component().variableClosedSides().contains(sourceSide)) {
            return true;
        }
        if (component.component().alwaysOpenSides().contains(sourceSide)) {
            return open;
        }
        return !open;
    }

    /**
     * A side counts as open if any of the component's rooms has an open planned edge leading out
     * through it. Neighbours inside the component itself, and positions that are not maze rooms,
     * are ignored, so one opening among several boundary rooms is enough.
     */
    private static boolean plannedOpen(OrientedMazeComponent component,
                                       LegacyGeneratorStructureIndex.Room anchor,
                                       Set<LegacyGeneratorStructureIndex.Room> rooms,
                                       Set<MazeEdge> openEdges,
                                       LegacyGeneratorStructureIndex.MazeSide side) {
        for (var local : component.rooms()) {
            var room = new LegacyGeneratorStructureIndex.Room(anchor.x() + local.x(), anchor.y() + local.y(), anchor.z() + local.z());
            var neighbor = new LegacyGeneratorStructureIndex.Room(room.x() + side.dx(), room.y(), room.z() + side.dz());
            var localNeighbor = new LegacyGeneratorStructureIndex.Room(local.x() + side.dx(), local.y(), local.z() + side.dz());
            if (component.rooms().contains(localNeighbor) || !rooms.contains(neighbor)) {
                continue;
            }
            if (openEdges.contains(MazeEdge.between(room, neighbor))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centres the child inside the block area of its rooms; the spans and the width and length are
     * already in the transformed orientation. Example: spanX 2 and roomSizeX 8 give 16, a
     * transformed width of 12 adds (16-12)/2 = 2, and anchor x 3 gives 24+2 = 26 from the script
     * position. Integer division truncates, so an oversized child gets a small negative offset.
     */
    private static BlockPos mazeChildOrigin(BlockPos scriptPos,
                                            LegacyGeneratorStructureIndex.Room anchor,
                                            OrientedMazeComponent component,
                                            LegacyStructure child,
                                            LegacyWorldScriptParser.MazeScript script,
                                            LegacyConversionReport report) {
        try {
            LegacyBlockCollection childBlocks = LegacyBlockCollectionReader.read(child.worldData());
            int expectedX = component.spanX() * script.roomSizeX();
            int expectedY = component.spanY() * script.roomSizeY();
            int expectedZ = component.spanZ() * script.roomSizeZ();
            int childWidth = component.transform().outputWidth(childBlocks.width(), childBlocks.length());
            int childLength = component.transform().outputLength(childBlocks.width(), childBlocks.length());
            // Centers the child within the rooms spanned by the component.
            return scriptPos.offset(
                    anchor.x() * script.roomSizeX() + (expectedX - childWidth) / 2,
                    anchor.y() * script.roomSizeY() + (expectedY - childBlocks.height()) / 2,
                    anchor.z() * script.roomSizeZ() + (expectedZ - childLength) / 2);
        } catch (LegacyStructureLoadException e) {
            report.recordUnresolvedNbt(child.id(), "could not read child maze structure size for centering: " + e.getMessage());
            // If the size cannot be read, the child sits at the corner of its anchor room,
            // uncentred, and the failure is recorded.
            return scriptPos.offset(anchor.x() * script.roomSizeX(), anchor.y() * script.roomSizeY(), anchor.z() * script.roomSizeZ());
        }
    }

    /**
     * Loads a child by id. Both a missing structure and any exception from the library are
     * recorded in the report and come back as empty, so callers only have to check for presence.
     */
    private java.util.Optional<LegacyStructure> loadChild(String childId, LegacyConversionReport report) {
        try {
            var child = this.library.load(childId, report);
            if (child.isEmpty()) {
                report.recordUnresolvedNbt(childId, "legacy generator child structure was not found");
            }
            return child;
        } catch (Exception e) {
            report.recordUnresolvedNbt(childId, "failed to load legacy generator child structure: " + e.getMessage());
            return java.util.Optional.empty();
        }
    }

    /**
     * Builds the report message for a list with entries but none eligible. At most 8 entries are
     * described, each with its dependency expression (or "none") and whether it was unsupported or
     * just unmatched. Example: 10 entries give 8 descriptions plus "... 2 more".
     */
    static String noEligibleStructureListMessage(String listId, List<LegacyGeneratorStructureIndex.StructureListEntry> entries) {
        int limit = Math.min(entries.size(), 8);
        List<String> descriptions = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            var entry = entries.get(i);
            var dependency = entry.dependency();
            var expression = dependency.expression().isBlank() ? "none" : "'" + dependency.expression() + "'";
            var reason = dependency.supported() ? "unmatched" : "unsupported";
            descriptions.add(entry.libraryId() + " (" + expression + ", " + reason + ")");
        }
        if (entries.size() > limit) {
            descriptions.add("... " + (entries.size() - limit) + " more");
        }
        return "legacy strucGen list '" + listId
                + "' has no dependency-eligible child structures; excluded "
                + String.join(", ", descriptions);
    }

    /** The target mapped through the placement's transform around origin and the structure's footprint. */
    private static LegacyPlacementTarget ownFrame(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                                  LegacyPlacementSettings settings, LegacyConversionReport report) {
        // An identity transform needs no size and keeps the target unchanged. If the size cannot
        // be read, the untransformed target is used as well, with the failure recorded by
        // structureSize.
        var size = settings.transform().isIdentity() ? Optional.<StructureSize>empty() : structureSize(structure, report);
        return size.isEmpty() ? target
                : new LegacyTransformedPlacementTarget(target, origin, size.get().width(), size.get().length(), settings.transform());
    }

    /**
     * Reads the world data to get its dimensions and block count, and records a read failure in
     * the report.
     */
    private static java.util.Optional<StructureSize> structureSize(LegacyStructure structure, LegacyConversionReport report) {
        try {
            LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(structure.worldData());
            return java.util.Optional.of(new StructureSize(blocks.width(), blocks.height(), blocks.length(), blocks.size()));
        } catch (LegacyStructureLoadException e) {
            report.recordUnresolvedNbt(structure.id(), "could not read child structure size for transform: " + e.getMessage());
            return java.util.Optional.empty();
        }
    }

    /**
     * Lets one selection routine serve both structure-list entries and maze components.
     */
    private interface Weighted { double weight(); }

    private record WeightedStructureListEntry(LegacyGeneratorStructureIndex.StructureListEntry entry) implements Weighted {
        @Override public double weight() { return this.entry.weight(); }
    }

    private record WeightedMazeComponent(OrientedMazeComponent component) implements Weighted {
        @Override public double weight() { return this.component.weight(); }
    }

    /**
     * Roulette selection: negative weights count as 0, and if all weights are 0 the pick is
     * uniform. Example: weights 1 and 3 with nextDouble 0.5 give a cursor of 2, which stays above
     * 0 after the first entry and drops to -2 after the second, so the second is chosen. The list
     * must not be empty; both callers check that first.
     */
    private static <T extends Weighted> T selectWeightedEntry(List<T> entries, RandomSource random) {
        double totalWeight = entries.stream().mapToDouble(weighted -> Math.max(0.0, weighted.weight())).sum();
        if (totalWeight <= 0.0) {
            return entries.get(random.nextInt(entries.size()));
        }
        double cursor = random.nextDouble() * totalWeight;
        for (var entry : entries) {
            cursor -= Math.max(0.0, entry.weight());
            if (cursor <= 0.0) {
                return entry;
            }
        }
        // Reached only when rounding leaves the cursor just above zero after the last entry.
        return entries.get(entries.size() - 1);
    }

    private static LegacyGeneratorStructureIndex.StructureListEntry selectWeightedStructureList(List<LegacyGeneratorStructureIndex.StructureListEntry> entries, RandomSource random) {
        return selectWeightedEntry(entries.stream().map(WeightedStructureListEntry::new).toList(), random).entry();
    }

    private static OrientedMazeComponent selectWeightedMazeComponent(List<OrientedMazeComponent> entries, RandomSource random) {
        return selectWeightedEntry(entries.stream().map(WeightedMazeComponent::new).toList(), random).component();
    }

    /** Mixes the world seed, structure id and origin into a deterministic seed. */
    private static long stableSeed(LegacyPlacementTarget target, String structureId, BlockPos origin) {
        // Each input is multiplied by a large constant and XORed in. The same world seed, id and
        // origin always give the same seed, so repeating a placement repeats its random choices.
        long seed = target.level().getSeed();
        seed ^= structureId.hashCode() * -7046029254386353131L;
        seed ^= origin.asLong() * -4658895280553007687L;
        return seed;
    }

    /**
     * SPAWN runs only spawn-triggerable scripts; REDSTONE runs all of them.
     */
    private enum TriggerMode { SPAWN, REDSTONE }

    /**
     * Mutable child counter shared by reference across one placement tree. exhausted only reads
     * it, while tryUse takes one slot and reports whether one was left.
     */
    private static final class Budget {
        private int remaining;
        private Budget(int remaining) { this.remaining = remaining; }
        private boolean exhausted() { return this.remaining <= 0; }
        private boolean tryUse() {
            if (this.remaining <= 0) {
                return false;
            }
            this.remaining--;
            return true;
        }
    }

    /**
     * A maze component in one orientation: rooms and X/Z spans are in transformed local
     * coordinates, and weight is the component's weight divided among its orientations.
     */
    private record OrientedMazeComponent(LegacyGeneratorStructureIndex.MazeComponent component,
                                         LegacyPlacementTransform transform,
                                         Set<LegacyGeneratorStructureIndex.Room> rooms,
                                         int spanX,
                                         int spanY,
                                         int spanZ,
                                         double weight) {
        /**
         * Copied into an unmodifiable set; iteration order is not kept, and none of the code that
         * iterates it depends on order.
         */
        private OrientedMazeComponent { rooms = Set.copyOf(rooms); }

        private static OrientedMazeComponent create(LegacyGeneratorStructureIndex.MazeComponent component,
                                                    LegacyPlacementTransform transform,
                                                    int split) {
            Set<LegacyGeneratorStructureIndex.Room> rooms = new LinkedHashSet<>();
            for (var room : component.rooms()) {
                // Each room is mapped through the transform within the component's untransformed X
                // and Z span.
                BlockPos transformed = transform.local(new BlockPos(room.x(), room.y(), room.z()), component.spanX(), component.spanZ());
                rooms.add(new LegacyGeneratorStructureIndex.Room(transformed.getX(), transformed.getY(), transformed.getZ()));
            }
            return new OrientedMazeComponent(component, transform, rooms, transform.outputWidth(component.spanX(), component.spanZ()),
                    component.spanY(), transform.outputLength(component.spanX(), component.spanZ()), component.weight() / split);
        }
    }

    /**
     * Internal form of a chosen child, used both for immediate recursion and, through planned(),
     * for deferred placement.
     */
    private record ChildPlacement(LegacyStructure structure,
                                  BlockPos origin,
                                  long seed,
                                  String generationInfoId,
                                  Set<String> variables,
                                  LegacyPlacementTransform transform,
                                  int width,
                                  int height,
                                  int length,
                                  int estimatedBlocks) {
        /**
         * Variables are copied, a null transform becomes NONE, and a negative block count is
         * clamped to 0.
         */
        private ChildPlacement {
            variables = Set.copyOf(variables);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            estimatedBlocks = Math.max(0, estimatedBlocks);
        }

        private PlannedChild planned() {
            return new PlannedChild(this.structure, this.origin, this.seed, this.generationInfoId, this.variables,
                    this.transform, this.width, this.height, this.length, this.estimatedBlocks);
        }
    }

    /**
     * Public description of a child for deferred placement: what to place, where, with which seed,
     * variables and transform, plus its size and estimated block count.
     */
    public record PlannedChild(LegacyStructure structure,
                               BlockPos origin,
                               long seed,
                               String generationInfoId,
                               Set<String> variables,
                               LegacyPlacementTransform transform,
                               int width,
                               int height,
                               int length,
                               int estimatedBlocks) {
        public PlannedChild {
            // A null generation info id is normalised to an empty string, in addition to the same
            // normalisation ChildPlacement does.
            generationInfoId = generationInfoId == null ? "" : generationInfoId;
            variables = Set.copyOf(variables);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            estimatedBlocks = Math.max(0, estimatedBlocks);
        }
    }

    /**
     * Untransformed dimensions of a structure's world data and its block count, used as the
     * estimate for planned children.
     */
    private record StructureSize(int width, int height, int length, int blocks) {}

    /**
     * Undirected edge between two rooms: between() orders the ends, so (a,b) and (b,a) are equal
     * and set lookups work whichever way round they are built.
     */
    private record MazeEdge(LegacyGeneratorStructureIndex.Room first, LegacyGeneratorStructureIndex.Room second) {
        private static MazeEdge between(LegacyGeneratorStructureIndex.Room first, LegacyGeneratorStructureIndex.Room second) {
            return compare(first, second) <= 0 ? new MazeEdge(first, second) : new MazeEdge(second, first);
        }

        /**
         * Lexicographic by x, then y, then z. Example: (1,0,5) sorts before (2,0,0), so that pair
         * is always stored in that order.
         */
        private static int compare(LegacyGeneratorStructureIndex.Room left, LegacyGeneratorStructureIndex.Room right) {
            int x = Integer.compare(left.x(), right.x());
            if (x != 0) {
                return x;
            }
            int y = Integer.compare(left.y(), right.y());
            if (y != 0) {
                return y;
            }
            return Integer.compare(left.z(), right.z());
        }
    }

    /**
     * Result of deferred expansion: what was placed for the root, and the children left for the
     * caller to place.
     */
    public record DeferredExpansion(PlacementResult rootResult, List<PlannedChild> children) {
        /**
         * The children list is copied into an unmodifiable list.
         */
        public DeferredExpansion { children = List.copyOf(children); }
    }
}
