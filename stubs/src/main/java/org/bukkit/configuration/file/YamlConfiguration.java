// Stand-in for the server's API (Bukkit/Paper): a YAML configuration backed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends MemorySection {
    private final Options options = new Options();

    public static final class Options {
        private List<String> header = List.of();

        public Options setHeader(List<String> header) {
            this.header = header == null ? List.of() : List.copyOf(header);
            return this;
        }
    }

    public Options options() { return options; }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {
            // an unreadable stream gives an empty configuration
        }
        return yaml;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            // Default LoaderOptions cap aliases and input size, which Bukkit raises to the
            // maximum, so large or alias-heavy files can fail here.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map.");
        values.clear();
        // Comments in the text are dropped and the header is not read back, while Bukkit keeps
        // both by default.
        if (root != null) fill((Map<?, ?>) root);
    }

    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        StringBuilder out = new StringBuilder();
        for (String line : options.header) out.append("# ").append(line).append('\n');
        if (!options.header.isEmpty()) out.append('\n');
        if (!values.isEmpty()) out.append(new Yaml(o).dump(toPlain()));
        return out.toString();
    }
}
