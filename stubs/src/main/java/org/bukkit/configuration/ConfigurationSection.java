// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Values under dotted paths ("a.b.c"). The getters with a default return that default when the
 * value is missing or of another type.
 */
public interface ConfigurationSection {
    /** Keys in order; deep includes the paths below, relative to this section. */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the value; missing sections on the way are created. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<?> getList(String path);

    /** Strings, numbers, booleans and characters of the list as text; an empty list when missing. */
    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Double> getDoubleList(String path);

    List<Map<?, ?>> getMapList(String path);

    ItemStack getItemStack(String path);

    ConfigurationSection getConfigurationSection(String path);
}
