// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;

/** Display name, lore and flags of a stack; ItemStack.getItemMeta gives a copy. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
