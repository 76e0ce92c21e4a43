// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Registrations in order; the highest priority wins, the first registered among equals. */
final class Services implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Paper's services manager, this fires no ServiceRegisterEvent here, and
        // unregistering fires no ServiceUnregisterEvent.
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        registrations.removeIf(registration -> registration.getService() == service
                && registration.getProvider() == provider);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getService() == service
                    && (best == null || registration.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) registration;
            }
        }
        return best;
    }
}
