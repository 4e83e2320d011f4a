// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour
{
    protected final Properties properties;

    protected BlockBehaviour(Properties properties)
    {
        this.properties = properties;
    }

    public Properties properties()
    {
        return properties;
    }

    /** What a block is made of, as far as the mod's placement rules ask. */
    public static class Properties
    {
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean ignitedByLava;
        boolean noLootTable;
        MapColor mapColor = MapColor.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of()
        {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance)
        {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength)
        {
            return strength(strength, strength);
        }

        public Properties requiresCorrectToolForDrops()
        {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties mapColor(MapColor mapColor)
        {
            this.mapColor = mapColor;
            return this;
        }

        public Properties noLootTable()
        {
            this.noLootTable = true;
            return this;
        }

        public Properties noOcclusion()
        {
            this.canOcclude = false;
            return this;
        }

        public Properties noTerrainParticles()
        {
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction)
        {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties noCollision()
        {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties air()
        {
            this.isAir = true;
            return this;
        }

        public Properties replaceable()
        {
            this.replaceable = true;
            return this;
        }

        public Properties liquid()
        {
            this.liquid = true;
            return this;
        }

        public Properties ignitedByLava()
        {
            this.ignitedByLava = true;
            return this;
        }
    }
}
