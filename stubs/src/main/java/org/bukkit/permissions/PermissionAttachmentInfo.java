// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.permissions;

/** One effective permission of a Permissible and its value. */
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
