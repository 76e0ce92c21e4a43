// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Installed plug-ins, which are enabled, their event handlers and the plugin.yml permission defaults. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private int registrations;

    private record Handler(Plugin plugin, Object listener, Method method, EventPriority priority,
                           boolean ignoreCancelled, Class<?> eventType, int order) {
    }

    Plugins(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    /** A permission from a plugin.yml with its default: true, false, op or not op. */
    void addPermission(String name, String def) {
        permissionDefaults.put(name.toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT));
    }

    boolean isEnabledPlugin(Plugin plugin) {
        return enabled.contains(plugin);
    }

    void enable(Plugin plugin) {
        if (!enabled.add(plugin)) {
            return;
        }
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName(), throwable);
            disable(plugin);
        }
    }

    /** onDisable runs with the plug-in already disabled; then its tasks, services and handlers go. */
    void disable(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), throwable);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        // Names are compared exactly here, whereas Paper's plugin manager first replaces spaces in
        // the requested name with underscores.
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && isPluginEnabled(plugin);
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && enabled.contains(plugin);
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled(),
                    method.getParameterTypes()[0], registrations++));
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(Handler::priority).thenComparingInt(Handler::order));
        handlers.clear();
        handlers.addAll(sorted);
    }

    /** Asynchronous events only off the main thread, the others only on it (as Paper checks). */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handler handler : handlers) {
            // Here a handler receives any instance of its parameter type, subclasses included.
            // Paper files a handler in a single HandlerList, taken from the parameter class or its
            // nearest superclass with a static getHandlerList, and fails when there is none. An
            // event subclass with its own HandlerList therefore never reaches it there.
            if (!handler.eventType.isInstance(event) || !enabled.contains(handler.plugin)
                    || handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** An explicitly set value, else the registered default, else granted to ops only. */
    boolean hasPermission(boolean op, Map<String, Boolean> explicit, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Boolean set = explicit.get(key);
        if (set != null) {
            return set;
        }
        String def = permissionDefaults.get(key);
        return def == null ? op : grants(def, op);
    }

    Set<PermissionAttachmentInfo> effectivePermissions(Permissible who, boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> values = new LinkedHashMap<>();
        permissionDefaults.forEach((name, def) -> {
            if (grants(def, op)) {
                values.put(name, true);
            }
        });
        values.putAll(explicit);
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        values.forEach((name, value) -> result.add(new PermissionAttachmentInfo(who, name, value)));
        return result;
    }

    private static boolean grants(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator", "notoperator", "!operator" -> !op;
            // Any other text counts as op here. Paper rejects a plugin.yml default that it cannot
            // match to a PermissionDefault.
            default -> op;
        };
    }
}
