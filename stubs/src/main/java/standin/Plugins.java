// Stand-in for the server's API: the stand-in server's plug-ins, their commands, permissions and event handlers.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class Plugins implements PluginManager {
    private static final String FOLIA_MARKER = "io/papermc/paper/threadedregions/RegionizedServer.class";

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled) { }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) { this.server = server; }

    // ---- loading

    @SuppressWarnings("unchecked")
    void load(Path source) throws Exception {
        String yml;
        if (Files.isDirectory(source)) {
            yml = Files.readString(source.resolve("plugin.yml"), StandardCharsets.UTF_8);
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                var entry = jar.getEntry("plugin.yml");
                if (entry == null) throw new IllegalArgumentException(source + " has no plugin.yml");
                yml = new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Map<String, Object> desc = new Yaml(new SafeConstructor(new LoaderOptions())).load(yml);
        String name = String.valueOf(desc.get("name"));
        List<URL> urls = new ArrayList<>(List.of(source.toUri().toURL()));
        if (server.folia) {
            String marker = String.valueOf(StandInServer.class.getResource("/folia-marker/" + FOLIA_MARKER));
            urls.add(new URL(marker.substring(0, marker.length() - FOLIA_MARKER.length())));
        }
        PluginLoader loader = new PluginLoader(urls.toArray(URL[]::new), server, name);
        JavaPlugin plugin = Class.forName(String.valueOf(desc.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        Map<String, Object> cmds = desc.get("commands") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        cmds.forEach((cmd, raw) -> {
            Map<String, Object> c = raw instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            PluginCommand command = new PluginCommand(cmd, c.get("usage") == null ? "" : String.valueOf(c.get("usage")), plugin);
            loader.commands.put(cmd.toLowerCase(Locale.ROOT), command);
            commands.put(cmd.toLowerCase(Locale.ROOT), command);
            Object aliases = c.get("aliases");
            for (Object a : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), command);
            }
        });
        if (desc.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, raw) -> {
                Object d = raw instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(perm), d == null ? "op" : String.valueOf(d).toLowerCase(Locale.ROOT));
            });
        }
        // Insertion order sets the enable order, and depend and softdepend are not read, unlike
        // Bukkit, which orders plug-ins by them.
        plugins.put(name, plugin);
        server.out.accept("[server] loaded " + name + " " + desc.get("version") + (server.folia ? " (folia)" : ""));
    }

    /** A declared permission uses its plugin.yml default; an undeclared one is for operators only. */
    boolean permitted(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Any other default, including "notop" or "!op", falls to the operator rule here,
            // whereas Bukkit grants those to non-operators only.
            default -> op;
        };
    }

    // ---- enabling and disabling (on the main thread)

    void enableAll() { List.copyOf(plugins.values()).forEach(this::enable); }

    void disableAll() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
    }

    void enable(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugins.putIfAbsent(plugin.getName(), plugin);
        server.checkMain("enabling a plug-in");
        plugin.getLogger().info("Enabling " + plugin.getName());
        setEnabled(plugin, true);
        try {
            if (plugin instanceof JavaPlugin java) java.onEnable();
        } catch (Throwable e) {
            Out.log(server.out, Level.SEVERE, plugin.getName(), "Error while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    private static void setEnabled(Plugin plugin, boolean enabled) {
        if (plugin instanceof StandInPlugin p) p.enabled = enabled;
        else ((PluginLoader) plugin.getClass().getClassLoader()).enabled = enabled;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.checkMain("disabling a plug-in");
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        setEnabled(plugin, false);
        try {
            if (plugin instanceof JavaPlugin java) java.onDisable();
        } catch (Throwable e) {
            Out.log(server.out, Level.SEVERE, plugin.getName(), "Error while disabling " + plugin.getName(), e);
        }
        handlers.removeIf(h -> h.plugin == plugin);
        server.worlds.values().forEach(w -> w.removeTickets(plugin));
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Closes the plug-ins' class loaders, once the server has stopped. */
    void close() {
        for (Plugin p : List.copyOf(plugins.values())) {
            if (p.getClass().getClassLoader() instanceof PluginLoader loader) {
                try {
                    loader.close();
                } catch (java.io.IOException ignored) {
                    // nothing left to release
                }
            }
        }
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException for a
        // disabled plug-in.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " registered a listener while disabled");
        // Only public methods are scanned, so a non-public handler is skipped, unlike Bukkit,
        // which also scans the listener class's declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
        }
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    /** Calls the handlers of the event's type and its supertypes, LOWEST to MONITOR, on the calling thread. */
    <T extends Event> T call(T event) {
        // No thread check: Bukkit throws IllegalStateException for a synchronous event called off
        // the main thread, while this runs it anyway.
        List<Handler> todo = new ArrayList<>(handlers);
        todo.sort(Comparator.comparing(Handler::priority));
        for (Handler h : todo) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Out.log(server.out, Level.SEVERE, h.plugin.getName(),
                        "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
