// Stand-in for Bukkit's FileConfiguration: a YAML file read with SnakeYAML, dotted paths.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<?, ?> root;

    /**
     * Bukkit's FileConfiguration is abstract and filled by load(); here the constructor reads the
     * file.
     */
    public FileConfiguration(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<?, ?> loaded = new Yaml().load(reader);
            this.root = loaded != null ? loaded : Map.of();
        }
    }

    public String getString(String path, String def) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return def;
            node = map.get(key);
        }
        return node != null ? String.valueOf(node) : def;
    }
}
