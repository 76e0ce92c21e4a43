// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** The meta of an item stack; player heads get the SkullMeta kind. */
public class ItemMetaImpl implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public static ItemMetaImpl forType(Material type) {
        // Only PLAYER_HEAD gets SkullMeta here, unlike the real server, which also gives SkullMeta
        // to the other skull and head materials.
        return type == Material.PLAYER_HEAD ? new Skull() : new ItemMetaImpl();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemMetaImpl other && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore) && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", flags=" + flags + "}";
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "ItemMeta");
        map.put("meta-type", this instanceof Skull ? "SKULL" : "UNSPECIFIC");
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (!flags.isEmpty()) {
            map.put("ItemFlags", flags.stream().map(Enum::name).toList());
        }
        return map;
    }

    public static ItemMetaImpl deserialize(Material type, Map<?, ?> map) {
        ItemMetaImpl meta = forType(type);
        if (map.get("display-name") != null) {
            meta.displayName = String.valueOf(map.get("display-name"));
        }
        if (map.get("lore") instanceof List<?> lines) {
            meta.setLore(lines.stream().map(String::valueOf).toList());
        }
        if (map.get("ItemFlags") instanceof List<?> names) {
            names.forEach(name -> meta.flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        if (meta instanceof Skull skull && map.get("skull-owner") != null) {
            skull.owner = UUID.fromString(String.valueOf(map.get("skull-owner")));
        }
        return meta;
    }

    /** A player head's meta: the owning player by UUID. */
    static final class Skull extends ItemMetaImpl implements SkullMeta {
        private UUID owner;

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner == null ? null : Bukkit.getOfflinePlayer(owner);
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof Skull other && Objects.equals(owner, other.owner);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Objects.hashCode(owner);
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (owner != null) {
                map.put("skull-owner", owner.toString());
            }
            return map;
        }
    }
}
