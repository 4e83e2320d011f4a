package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;

/**
 * Writes a legacy structure into a placement target at an origin. Implementations differ in what
 * they add around the block passes (scripts, phases), not in the counts they report.
 */
public interface LegacyStructurePlacer {
    PlacementResult place(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                          LegacyPlacementSettings settings, LegacyConversionReport report);

    /**
     * Counts of what one placement did. entitiesSkipped counts entities whose type is missing;
     * corrupted ones are counted apart. The ruins counts stay zero when no ruins transformer ran.
     */
    record PlacementResult(int blocksPlaced,
                           int airBlocksPlaced,
                           int missingBlocksReplaced,
                           int blocksSkipped,
                           int blockEntitiesApplied,
                           int blockEntitiesSkipped,
                           int entitiesPlaced,
                           int entitiesSkipped,
                           int corruptedEntitiesSkipped,
                           int placeholdersPreserved,
                           int airCleared,
                           int naturalBlocksFilled,
                           int internalMarkersSkipped,
                           int ruinedBlocksSkipped,
                           int ruinsFallingBlocks,
                           int ruinsFallenBlocks,
                           int ruinsFallSkipped,
                           int ruinsErodedBlocks,
                           int ruinsDecorationsPlaced,
                           int ruinsAttachmentsRemoved) {
        /**
         * All counts zero: what a placement that wrote nothing reports, and the start value when
         * results are summed with plus.
         */
        public static PlacementResult notImplemented() {
            return new PlacementResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        /**
         * Adds every count of other to this one, for a root and the children or holders placed
         * with it.
         */
        public PlacementResult plus(PlacementResult other) {
            return new PlacementResult(
                    blocksPlaced + other.blocksPlaced,
                    airBlocksPlaced + other.airBlocksPlaced,
                    missingBlocksReplaced + other.missingBlocksReplaced,
                    blocksSkipped + other.blocksSkipped,
                    blockEntitiesApplied + other.blockEntitiesApplied,
                    blockEntitiesSkipped + other.blockEntitiesSkipped,
                    entitiesPlaced + other.entitiesPlaced,
                    entitiesSkipped + other.entitiesSkipped,
                    corruptedEntitiesSkipped + other.corruptedEntitiesSkipped,
                    placeholdersPreserved + other.placeholdersPreserved,
                    airCleared + other.airCleared,
                    naturalBlocksFilled + other.naturalBlocksFilled,
                    internalMarkersSkipped + other.internalMarkersSkipped,
                    ruinedBlocksSkipped + other.ruinedBlocksSkipped,
                    ruinsFallingBlocks + other.ruinsFallingBlocks,
                    ruinsFallenBlocks + other.ruinsFallenBlocks,
                    ruinsFallSkipped + other.ruinsFallSkipped,
                    ruinsErodedBlocks + other.ruinsErodedBlocks,
                    ruinsDecorationsPlaced + other.ruinsDecorationsPlaced,
                    ruinsAttachmentsRemoved + other.ruinsAttachmentsRemoved);
        }
    }
}
