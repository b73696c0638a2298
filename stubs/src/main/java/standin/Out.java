// Stand-in for the server's API: how the stand-in server prints things.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class Out {
    private Out() {}

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Two decimals at most, trailing zeros dropped but one kept: 64.0, 70.1, -33.5, 120.25. */
    static String num(double d) {
        String s = String.format(Locale.ROOT, "%.2f", Math.abs(d) < 0.005 ? 0.0 : d);
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    static String pos(Location at) {
        return at.getWorld().getName() + " " + num(at.getX()) + " " + num(at.getY()) + " " + num(at.getZ());
    }

    static String item(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        String name = meta == null || meta.displayName() == null ? "" : " \"" + plain(meta.displayName()) + "\"";
        return it.getType() + " x" + it.getAmount() + name;
    }

    static void log(Consumer<String> out, Level level, String who, String message, Throwable thrown) {
        out.accept("[" + level.getName() + "] " + (who == null ? "" : "[" + who + "] ") + message);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            trace.toString().lines().forEach(out);
        }
    }

    /** A fresh logger per plug-in and server run whose records print as "[LEVEL] [name] message". */
    static Logger logger(String name, Consumer<String> out) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (isLoggable(r)) log(out, r.getLevel(), name, new SimpleFormatter().formatMessage(r), r.getThrown());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }
}
