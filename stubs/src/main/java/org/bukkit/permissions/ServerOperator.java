// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.permissions;

public interface ServerOperator {
    void setOp(boolean value);
}
