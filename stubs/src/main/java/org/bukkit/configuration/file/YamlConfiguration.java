// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML (SnakeYAML). Item stacks are written as maps with "==:
 * org.bukkit.inventory.ItemStack" (type, amount, meta) and read back as ItemStack.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    @Override
    public String saveToString() {
        // Comments and headers from the loaded text are not kept, so saving drops them. Paper's
        // YamlConfiguration keeps them with its default options and writes them back.
        String dump = yaml().dump(toPlain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill(this, map);
    }

    /** The file's values; an empty configuration when it is missing (other failures are logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException exception) {
            logger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    private static Logger logger() {
        return Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("Bukkit");
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toPlain(section.get(key, null)));
            }
            return map;
        }
        if (value instanceof ItemStack stack) {
            return stack.serialize();
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(item -> copy.add(toPlain(item)));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), toPlain(item)));
            return copy;
        }
        return value;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey("==")) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, fromPlain(entry.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map) {
            // Only ItemStack is rebuilt from a map with an "==" key, and any other such map stays
            // a plain map. Bukkit deserializes every registered ConfigurationSerializable class
            // this way.
            if (ITEM_STACK.equals(map.get("=="))) {
                return ItemStack.deserialize((Map<String, Object>) map);
            }
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, fromPlain(item)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(item -> copy.add(fromPlain(item)));
            return copy;
        }
        return value;
    }
}
