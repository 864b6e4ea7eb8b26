// Stand-in for NeoForge's ModConfigSpec: values defined in sections, kept in a TOML file through
// NightConfig.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Here the spec reads, corrects and saves its own file when registered, which NeoForge leaves to
 * its config loading.
 */
public class ModConfigSpec
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values)
    {
        this.values = values;
    }

    // A value missing, of the wrong type or out of range takes its default, and the file is then
    // saved; a missing file is so written whole.
    public void load(Path file)
    {
        boolean existed = Files.exists(file);
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .onFileNotFound(FileNotFoundAction.READ_NOTHING).preserveInsertionOrder().sync().build())
        {
            config.load();
            boolean corrected = false;
            for (ConfigValue<?> value : values)
            {
                Object read = config.get(value.path);
                if (!value.valid.test(read))
                {
                    if (existed)
                    {
                        LOGGER.warn("Config {}: {} is invalid, reset to {}", String.join(".", value.path), read, value.defaultValue);
                    }
                    config.set(value.path, value.defaultValue);
                    corrected = true;
                }
                config.setComment(value.path, value.comment);
                value.read(config);
            }
            if (corrected)
            {
                Files.createDirectories(file.toAbsolutePath().getParent());
                config.save();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder
    {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name)
        {
            // A comment given before push stays for the next value here, where NeoForge attaches
            // it to the section. A dotted name is kept as one key, not split.
            section.add(name);
            return this;
        }

        public Builder pop()
        {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines)
        {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue)
        {
            return define(name, defaultValue, v -> defaultValue.getClass().isInstance(v));
        }

        public ConfigValue<Integer> defineInRange(String name, int defaultValue, int min, int max)
        {
            return define(name, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        private <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> valid)
        {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            ConfigValue<T> value = new ConfigValue<>(path, defaultValue, comment, valid);
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build()
        {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T>
    {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> valid;
        private T value;

        private ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> valid)
        {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.valid = valid;
        }

        private void read(CommentedConfig config)
        {
            value = config.get(path);
        }

        public T get()
        {
            // Before load this returns null, while NeoForge throws IllegalStateException for a
            // config that is not loaded.
            return value;
        }
    }
}
