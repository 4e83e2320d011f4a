// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/** Entries are created and put into their registry when the host posts the RegisterEvent for it. */
public class DeferredRegister<T>
{
    /**
     * No name is checked for a duplicate here, whereas NeoForge's DeferredRegister throws as soon
     * as a name is registered a second time.
     */
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean attached;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace)
    {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    @SuppressWarnings("unchecked")
    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace)
    {
        return new DeferredRegister<>((ResourceKey<? extends Registry<T>>) registry.key(), namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace)
    {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Blocks createBlocks(String namespace)
    {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace)
    {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory)
    {
        return register(name, id -> factory.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<Identifier, ? extends I> factory)
    {
        return add(new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name)), factory);
    }

    protected <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Function<Identifier, ? extends I> factory)
    {
        if (attached)
        {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after it was attached to the bus");
        }
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    public void register(IEventBus bus)
    {
        // A second call adds a second listener here, so each entry's factory would run and
        // register once per call; NeoForge instead throws when a register is attached to a bus a
        // second time.
        attached = true;
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event)
    {
        if (!event.getRegistryKey().equals(registryKey))
        {
            return;
        }
        Registry<T> registry = (Registry<T>) event.getRegistry();
        for (Entry<T, ?> entry : entries)
        {
            entry.create(registry);
        }
    }

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Function<Identifier, ? extends I> factory)
    {
        void create(Registry<T> registry)
        {
            I value = factory.apply(holder.getId());
            registry.register(holder.getId(), value);
            holder.bind(value);
        }
    }

    public static class Blocks extends DeferredRegister<Block>
    {
        protected Blocks(String namespace)
        {
            super(Registries.BLOCK, namespace);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory, UnaryOperator<BlockBehaviour.Properties> properties)
        {
            return add(new DeferredBlock<>(Identifier.fromNamespaceAndPath(namespace(), name)), id -> factory.apply(properties.apply(BlockBehaviour.Properties.of())));
        }
    }

    public static class Items extends DeferredRegister<Item>
    {
        protected Items(String namespace)
        {
            super(Registries.ITEM, namespace);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory)
        {
            return add(new DeferredItem<>(Identifier.fromNamespaceAndPath(namespace(), name)), id -> factory.apply(new Item.Properties()));
        }

        public DeferredItem<Item> registerSimpleItem(String name)
        {
            return registerItem(name, Item::new);
        }

        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block)
        {
            return registerItem(block.getId().getPath(), properties -> new BlockItem(block.get(), properties));
        }
    }

    protected String namespace()
    {
        return namespace;
    }

}
