// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.permissions;

import java.util.Set;

/**
 * hasPermission: an explicitly set permission wins, then the default of a permission registered in
 * a plugin.yml (true, false, op, not op); an unregistered permission is granted to ops only.
 */
public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);

    /** Every permission set on this holder or granted by a registered default. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
