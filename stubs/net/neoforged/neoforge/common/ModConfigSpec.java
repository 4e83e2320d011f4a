// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
// Backed by a NightConfig toml file: load() reads it, fills in missing or invalid values with
// their defaults, writes it back; save() writes the current values.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class ModConfigSpec
{
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values)
    {
        this.values = values;
    }

    public boolean isLoaded()
    {
        return file != null;
    }

    /** Called by the stand-in host's config loading. */
    public void load(Path path)
    {
        CommentedFileConfig config = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        config.load();
        for (ConfigValue<?> value : values)
        {
            Object raw = config.get(value.path);
            if (!value.accepts(raw))
            {
                config.set(value.path, value.defaultValue);
            }
            if (value.comment != null)
            {
                // Writes only the given comment; the game's builder also appends a range note to
                // values made with defineInRange, which this stub leaves out.
                config.setComment(value.path, " " + value.comment);
            }
        }
        this.file = config;
        config.save();
    }

    public void save()
    {
        if (file != null)
        {
            file.save();
        }
    }

    public static class ConfigValue<T>
    {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator)
        {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        boolean accepts(Object raw)
        {
            return raw != null && validator.test(raw);
        }

        @SuppressWarnings("unchecked")
        public T get()
        {
            if (spec == null || spec.file == null)
            {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            Object raw = spec.file.get(path);
            return accepts(raw) ? convert(raw) : defaultValue;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw)
        {
            return (T) raw;
        }

        public T getDefault()
        {
            return defaultValue;
        }

        public void set(T value)
        {
            if (spec == null || spec.file == null)
            {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            spec.file.set(path, value);
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean>
    {
        BooleanValue(List<String> path, Boolean defaultValue, String comment)
        {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean);
        }
    }

    public static final class IntValue extends ConfigValue<Integer>
    {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max)
        {
            super(path, defaultValue, comment, raw -> raw instanceof Number number && number.longValue() == number.doubleValue()
                    && number.longValue() >= min && number.longValue() <= max);
        }

        @Override
        Integer convert(Object raw)
        {
            return ((Number) raw).intValue();
        }
    }

    public static final class DoubleValue extends ConfigValue<Double>
    {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max)
        {
            super(path, defaultValue, comment, raw -> raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw)
        {
            return ((Number) raw).doubleValue();
        }
    }

    public static final class Builder
    {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name)
        {
            section.add(name);
            return this;
        }

        public Builder pop()
        {
            // On an empty path this throws IndexOutOfBoundsException, where the game's builder
            // throws IllegalArgumentException.
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String comment)
        {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue)
        {
            return add(new BooleanValue(path(name), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max)
        {
            return add(new IntValue(path(name), defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max)
        {
            return add(new DoubleValue(path(name), defaultValue, takeComment(), min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator)
        {
            return add(new ConfigValue<>(path(name), defaultValue, takeComment(),
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build()
        {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value)
        {
            values.add(value);
            return value;
        }

        private List<String> path(String name)
        {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment()
        {
            String taken = comment;
            comment = null;
            return taken;
        }
    }
}
