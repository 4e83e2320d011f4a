/*
 * Holds a legacy script marker's id, its script tag and three trigger flags. importLegacy fills
 * them from a legacy tag, and loadAdditional and saveAdditional persist them. onNeighborChanged
 * tracks redstone edges and schedules a block tick when power rises. The block's tick then calls
 * executeScheduledRedstoneTrigger, which rebuilds a legacy-shaped tag with
 * legacyRuntimeBlockEntity, passes it to LegacyRuntimeScriptExecutor and logs each report entry.
 * supportedScriptCount parses the same rebuilt tag.
 */
package elvinor.reccomplex.block;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyRuntimeScriptExecutor;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyWorldScriptParser;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class LegacyScriptBlockEntity extends BlockEntity
{
    /**
     * Starting values match the fallbacks in loadAdditional: a spawn script id, an empty script,
     * spawn-triggerable, and not redstone-triggerable.
     */
    private String legacyBlockEntityId = "reccomplex:spawn_script";
    private CompoundTag script = new CompoundTag();
    private boolean spawnTriggerable = true;
    private boolean redstoneTriggerable;
    /**
     * Last seen power state, kept so that only an unpowered-to-powered transition schedules a run.
     */
    private boolean redstoneTriggered;

    public LegacyScriptBlockEntity(BlockPos pos, BlockState state)
    {
        super(RCBlocks.LEGACY_SCRIPT.get(), pos, state);
    }

    public void importLegacy(CompoundTag legacy)
    {
        // Trigger flags are read from the whole incoming tag, before the script is narrowed to its
        // nested compound.
        LegacyWorldScriptParser.TriggerSettings triggerSettings = LegacyWorldScriptParser.triggerSettings(legacy);
        // A captured tag's legacyBlockEntityId comes first; a missing or non-string id falls back to
        // the spawn script id.
        this.legacyBlockEntityId = legacy.getStringOr("legacyBlockEntityId", LegacyNbtCompat.contains(legacy, "id", Tag.TAG_STRING) ? legacy.getStringOr("id", "") : "reccomplex:spawn_script");
        // If the tag has a nested script compound, only that compound is kept; otherwise the whole
        // legacy tag becomes the script. Both branches copy, so later edits to the caller's tag
        // don't reach this entity.
        this.script = LegacyNbtCompat.contains(legacy, "script", Tag.TAG_COMPOUND) ? legacy.getCompoundOrEmpty("script").copy() : legacy.copy();
        this.spawnTriggerable = triggerSettings.spawnTriggerable();
        this.redstoneTriggerable = triggerSettings.redstoneTriggerable();
        this.redstoneTriggered = triggerSettings.redstoneTriggered();
        // Marks the entity dirty so the imported data is saved.
        setChanged();
    }

    public void onNeighborChanged(ServerLevel level, int delayTicks)
    {
        if (!redstoneTriggerable)
        {
            return;
        }

        // A signal reaching the block above counts as well as one at the block itself.
        boolean powered = level.hasNeighborSignal(worldPosition) || level.hasNeighborSignal(worldPosition.above());
        // Example: going from unpowered to powered sets the flag and schedules one tick. More
        // updates while still powered do nothing. Losing power clears the flag so the next rising
        // edge can fire again.
        if (powered && !redstoneTriggered)
        {
            redstoneTriggered = true;
            setChanged();
            level.scheduleTick(worldPosition, getBlockState().getBlock(), delayTicks);
        }
        else if (!powered && redstoneTriggered)
        {
            redstoneTriggered = false;
            setChanged();
        }
    }

    public void executeScheduledRedstoneTrigger(ServerLevel level)
    {
        // Guards ticks that arrive while the entity is not redstone-triggerable.
        if (!redstoneTriggerable)
        {
            return;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        // Each run gets a fresh report and a freshly rebuilt tag, so the stored script tag itself
        // is never handed to the executor.
        LegacyStructurePlacer.PlacementResult result = LegacyRuntimeScriptExecutor.execute(level, worldPosition, legacyRuntimeBlockEntity(), report, true);
        report.entries().forEach(entry -> {
            // Entries the report classifies as warnings go to the warn level and the rest go to
            // debug.
            if (LegacyConversionReport.shouldWarn(entry))
            {
                RecurrentComplex.LOGGER.warn("Legacy redstone script conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
            else
            {
                RecurrentComplex.LOGGER.debug("Legacy redstone script conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
        RecurrentComplex.LOGGER.info("Executed legacy RC redstone script block at {} ({} blocks, {} air, {} report entries)",
                worldPosition.toShortString(), result.blocksPlaced(), result.airBlocksPlaced(), report.entries().size());
    }

    public boolean redstoneTriggerable()
    {
        return redstoneTriggerable;
    }

    public boolean spawnTriggerable()
    {
        return spawnTriggerable;
    }

    public boolean redstoneTriggered()
    {
        return redstoneTriggered;
    }

    public String legacyBlockEntityId()
    {
        return legacyBlockEntityId;
    }

    public int supportedScriptCount()
    {
        // Parses the same tag shape that executeScheduledRedstoneTrigger passes to the executor.
        return LegacyWorldScriptParser.parse(legacyRuntimeBlockEntity()).size();
    }

    public CompoundTag legacyRuntimeBlockEntity()
    {
        // Rebuilds a tag in legacy tile-entity shape, with the id under id rather than
        // legacyBlockEntityId. The coordinates are fixed at 0; executeScheduledRedstoneTrigger
        // passes the real position separately.
        CompoundTag legacy = new CompoundTag();
        legacy.putString("id", legacyBlockEntityId);
        // Copied so callers that modify the returned tag don't change this entity.
        legacy.put("script", script.copy());
        legacy.putBoolean("spawnTriggerable", spawnTriggerable);
        legacy.putBoolean("redstoneTriggerable", redstoneTriggerable);
        legacy.putBoolean("redstoneTriggered", redstoneTriggered);
        legacy.putInt("x", 0);
        legacy.putInt("y", 0);
        legacy.putInt("z", 0);
        return legacy;
    }

    @Override
    protected void loadAdditional(ValueInput tag)
    {
        super.loadAdditional(tag);
        // Missing keys fall back to the same values a new entity starts with, so a tag lacking a
        // key loads like a fresh entity.
        legacyBlockEntityId = tag.getStringOr("legacyBlockEntityId", "reccomplex:spawn_script");
        // An absent script gives an empty compound.
        script = tag.read("script", CompoundTag.CODEC).map(CompoundTag::copy).orElseGet(CompoundTag::new);
        spawnTriggerable = tag.getBooleanOr("spawnTriggerable", true);
        redstoneTriggerable = tag.getBooleanOr("redstoneTriggerable", false);
        redstoneTriggered = tag.getBooleanOr("redstoneTriggered", false);
    }

    @Override
    protected void saveAdditional(ValueOutput tag)
    {
        super.saveAdditional(tag);
        tag.putString("legacyBlockEntityId", legacyBlockEntityId);
        // Keys here must match those read in loadAdditional; keep the two in step when adding a
        // field.
        tag.store("script", CompoundTag.CODEC, script.copy());
        tag.putBoolean("spawnTriggerable", spawnTriggerable);
        tag.putBoolean("redstoneTriggerable", redstoneTriggerable);
        tag.putBoolean("redstoneTriggered", redstoneTriggered);
    }
}
