// Stand-in for the LuckPerms plug-in, written for this project's tests and console. It serves the
// real LuckPerms API (net.luckperms:api from Maven Central).
package standin.plugins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.platform.PlayerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "LuckPerms". While enabled it offers a LuckPerms instance through
 * LuckPermsProvider and the ServicesManager. Only what the plug-in calls works:
 * getPlayerAdapter(Player.class), whose getMetaData(player).getMetaValue(key) reads the meta set
 * from the console. Every other API method throws UnsupportedOperationException.
 */
public class LuckPermsPlugin extends JavaPlugin {

    private final Map<UUID, Map<String, String>> meta = new ConcurrentHashMap<>();
    private LuckPerms api;

    public LuckPermsPlugin() {
    }

    @Override
    public void onEnable() {
        api = proxy(LuckPerms.class, (method, args) -> {
            if (method.getName().equals("getPlayerAdapter") && args.length == 1) {
                if (!Player.class.equals(args[0])) {
                    throw new IllegalArgumentException("Player class " + args[0] + " is not supported here");
                }
                return playerAdapter();
            }
            throw unsupported(method);
        });
        callProvider("register", api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        if (api == null) {
            return;
        }
        getServer().getServicesManager().unregister(LuckPerms.class, api);
        callProvider("unregister", null);
        api = null;
    }

    /** Sets a meta value for the player (keys are case-insensitive); a null value removes it. */
    public void setMeta(UUID uuid, String key, String value) {
        String normalizedKey = key.toLowerCase(Locale.ROOT);
        if (value == null) {
            Map<String, String> values = meta.get(uuid);
            if (values != null) {
                values.remove(normalizedKey);
            }
            return;
        }
        meta.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>()).put(normalizedKey, value);
    }

    private PlayerAdapter<?> playerAdapter() {
        return proxy(PlayerAdapter.class, (method, args) -> {
            if (method.getName().equals("getMetaData") && args.length == 1) {
                return metaData(uuidOf(args[0]));
            }
            throw unsupported(method);
        });
    }

    private CachedMetaData metaData(UUID uuid) {
        return proxy(CachedMetaData.class, (method, args) -> {
            if (method.getName().equals("getMetaValue") && args.length == 1) {
                String key = Objects.requireNonNull((String) args[0], "key");
                // The value comes only from what setMeta stored under this player's UUID, read
                // afresh on every call. Real LuckPerms instead works out meta from the user's own
                // nodes and the groups they inherit, so here no group meta is ever seen.
                return meta.getOrDefault(uuid, Map.of()).get(key.toLowerCase(Locale.ROOT));
            }
            throw unsupported(method);
        });
    }

    private static UUID uuidOf(Object player) {
        return ((Player) Objects.requireNonNull(player, "player")).getUniqueId();
    }

    /** Calls LuckPermsProvider's package-private static register(LuckPerms) or unregister(). */
    private static void callProvider(String name, LuckPerms instance) {
        try {
            Method method = instance == null
                    ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            if (instance == null) {
                method.invoke(null);
            } else {
                method.invoke(null, instance);
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("LuckPermsProvider." + name + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call LuckPermsProvider." + name, e);
        }
    }

    private interface Answer {
        Object answer(Method method, Object[] args);
    }

    /** A proxy of the API interface whose methods are answered by {@code answer}. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "LuckPerms stand-in " + type.getSimpleName();
                };
            }
            return answer.answer(method, args == null ? new Object[0] : args);
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static UnsupportedOperationException unsupported(Method method) {
        return new UnsupportedOperationException("Not part of the LuckPerms stand-in: "
                + method.getDeclaringClass().getSimpleName() + "." + method.getName());
    }
}
