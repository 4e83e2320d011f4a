// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The level and the parameters a loot table is rolled with. */
public final class LootParams
{
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params)
    {
        this.level = level;
        this.params = params;
    }

    public ServerLevel getLevel()
    {
        return level;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParam<T> param)
    {
        T value = (T) params.get(param);
        if (value == null)
        {
            throw new IllegalStateException("Missing " + param);
        }
        return value;
    }

    public static final class Builder
    {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level)
        {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value)
        {
            params.put(param, value);
            return this;
        }

        public LootParams create(LootContextParamSet set)
        {
            // Only missing required parameters are rejected here; the game's builder also throws
            // when a given parameter lies outside the set's allowed ones, which this stub accepts.
            for (LootContextParam<?> required : set.getRequired())
            {
                if (!params.containsKey(required))
                {
                    throw new IllegalArgumentException("Missing required parameters: " + required);
                }
            }
            return new LootParams(level, Map.copyOf(params));
        }
    }
}
