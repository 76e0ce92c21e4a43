// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.plugin;

/** Providers of services (such as an economy) registered by plug-ins; the highest priority wins. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    void unregisterAll(Plugin plugin);

    /** The provider of the highest priority (the first registered among equals), or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
