// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public InvalidConfigurationException(String msg) {
        super(msg);
    }
}
