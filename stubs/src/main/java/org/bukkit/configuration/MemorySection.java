// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** A section kept in memory: an ordered map of keys to values and sub-sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section of a Configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        // The parent is cast to MemorySection and neither parent nor path is checked for null.
        // Bukkit accepts any ConfigurationSection parent and rejects a null parent or path with
        // IllegalArgumentException.
        MemorySection parentSection = (MemorySection) parent;
        this.root = parentSection.root;
        this.fullPath = parentSection.fullPath.isEmpty() ? path : parentSection.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                for (String sub : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        // No defaults are consulted, so a missing path always gives null here and the other
        // getters give their plain defaults. Bukkit falls back to the root configuration's default
        // values at this point.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // Paths always split on a fixed '.', whereas Bukkit takes the separator from the root
        // configuration's options, where it is '.' only by default.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                return def;
            }
            section = (MemorySection) next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            parent = (MemorySection) getConfigurationSection(path.substring(0, dot));
            if (parent == null || parent.root != root) {
                parent = (MemorySection) createSection(path.substring(0, dot));
            }
        }
        MemorySection section = new MemorySection(parent, path.substring(dot + 1));
        parent.map.put(path.substring(dot + 1), section);
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object item : listOrEmpty(path)) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object item : listOrEmpty(path)) {
            if (item instanceof Number number) {
                result.add(number.intValue());
            } else if (item instanceof Character character) {
                result.add((int) character);
            } else if (item instanceof String text) {
                try {
                    result.add(Integer.valueOf(text.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            }
        }
        return result;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> result = new ArrayList<>();
        for (Object item : listOrEmpty(path)) {
            if (item instanceof Number number) {
                result.add(number.doubleValue());
            } else if (item instanceof Character character) {
                result.add((double) character);
            } else if (item instanceof String text) {
                try {
                    result.add(Double.valueOf(text.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object item : listOrEmpty(path)) {
            if (item instanceof Map<?, ?> entry) {
                result.add(entry);
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack stack ? stack : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        // The stub prints the section's values after its path. Bukkit's MemorySection prints the
        // path and the simple class name of its root instead.
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + map + "]";
    }

    private List<?> listOrEmpty(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }
}
