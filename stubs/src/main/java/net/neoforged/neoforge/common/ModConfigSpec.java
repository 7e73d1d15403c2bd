// Stand-in for the host (net.neoforged.neoforge.common): the members the mods call; not the real library.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.neoforged.fml.config.IConfigSpec;
import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

/**
 * A config built from a Builder: values under dotted paths with defaults and checks, loaded from a
 * TOML file. Until it loads, each value answers its default.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void load(Path file) {
        try {
            if (Files.exists(file)) {
                TomlParseResult toml = Toml.parse(file);
                for (ConfigValue<?> value : values)
                    value.read(toml.get(value.path));
            } else {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, write());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Can't load config " + file, e);
        }
        loaded = true;
    }

    @Override
    public void unload() {
        loaded = false;
        for (ConfigValue<?> value : values)
            value.set(null);
    }

    /** The values as TOML: each under its table, with its comment, in the order defined. */
    private String write() {
        StringBuilder out = new StringBuilder();
        List<String> table = List.of();
        for (ConfigValue<?> value : values) {
            List<String> parent = value.path.subList(0, value.path.size() - 1);
            if (!parent.equals(table)) {
                table = parent;
                out.append("\n[").append(String.join(".", table)).append("]\n");
            }
            for (String line : value.comment)
                out.append("# ").append(line).append('\n');
            out.append(value.path.get(value.path.size() - 1)).append(" = ").append(toToml(value.defaultValue)).append('\n');
        }
        return out.toString();
    }

    private static String toToml(Object value) {
        if (value instanceof String text)
            return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (value instanceof Enum<?> constant)
            return '"' + constant.name() + '"';
        if (value instanceof List<?> list)
            return list.stream().map(ModConfigSpec::toToml).toList().toString();
        return String.valueOf(value);
    }

    /** Collects the values; push and pop open and close the table the next ones go into. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = Arrays.asList(lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            // Any pending comment is dropped here, whereas NeoForge's builder keeps a comment
            // given before push as the comment of that table.
            comment = List.of();
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, value -> value != null && defaultValue.getClass().isInstance(value));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(key(name), defaultValue, validator));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            // No range line is added to the comment here, whereas NeoForge writes the allowed
            // range into the file's comment.
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(key);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = List.of();
            values.add(value);
            return value;
        }
    }

    /** One value: its default until the file sets it or set is called. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        List<String> comment = List.of();
        private T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public T get() {
            // Before the file loads, this answers the default, whereas NeoForge throws an
            // IllegalStateException when a value is read before its config is loaded.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Sets the value; null puts back the default. */
        public void set(T value) {
            this.value = value == null ? defaultValue : value;
        }

        /** Takes the value read from the file; a missing or invalid one leaves the default. */
        @SuppressWarnings("unchecked")
        void read(Object raw) {
            Object converted = convert(raw);
            // A missing or invalid entry falls back to the default only in memory, and the file
            // keeps it, whereas NeoForge corrects the entry and saves the file.
            value = converted != null && validator.test(converted) ? (T) converted : defaultValue;
        }

        Object convert(Object raw) {
            return raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, value -> value instanceof Boolean);
        }

        public void set(boolean value) {
            super.set(value);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, value -> value instanceof Integer number && number >= min && number <= max);
        }

        public void set(int value) {
            super.set(value);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Long number && number == number.intValue() ? number.intValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, value -> value instanceof Double number && number >= min && number <= max);
        }

        public void set(double value) {
            super.set(value);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number ? number.doubleValue() : null;
        }
    }
}
