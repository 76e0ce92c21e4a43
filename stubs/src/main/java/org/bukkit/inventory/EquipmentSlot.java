// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
