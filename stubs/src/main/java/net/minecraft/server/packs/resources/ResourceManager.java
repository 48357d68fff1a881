// Stand-in for the host's ResourceManager, written for this project.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Server data: data/<namespace>/... from the classpath, then from each data pack folder, later ones winning. */
public final class ResourceManager {
    private final Path datapacks;

    public ResourceManager(Path datapacks) {
        this.datapacks = datapacks;
    }

    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        classpath("data", ".json").forEach((path, url) -> add(result, path, url, directory, filter));
        // Only folders in the data pack directory are read, in file name order and with no
        // pack.mcmeta needed; Minecraft also loads zipped packs and orders them by the world's
        // enabled pack list.
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> packs = Files.list(datapacks).sorted()) {
                for (Path pack : packs.toList()) {
                    Path data = pack.resolve("data");
                    if (!Files.isDirectory(data)) continue;
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : files.filter(Files::isRegularFile).toList())
                            add(result, data.relativize(file).toString().replace('\\', '/'), file.toUri().toURL(), directory, filter);
                    }
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return result;
    }

    private static void add(Map<ResourceLocation, Resource> result, String relative, URL url, String directory,
                            Predicate<ResourceLocation> filter) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(directory + "/", slash + 1)) return;
        String namespace = relative.substring(0, slash), path = relative.substring(slash + 1);
        if (!ResourceLocation.validNamespace(namespace) || !ResourceLocation.validPath(path)) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        if (filter.test(id)) result.put(id, new Resource(url));
    }

    /** Every classpath file under the root folder whose path ends with the suffix, keyed by its path below the root. */
    public static Map<String, URL> classpath(String root, String suffix) {
        Map<String, URL> result = new TreeMap<>();
        try {
            Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources(root);
            for (URL url : List.copyOf(java.util.Collections.list(roots))) {
                Path base;
                if (url.getProtocol().equals("jar")) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.newFileSystem(url.toURI(), Map.of());
                    } catch (FileSystemAlreadyExistsException open) {
                        jar = FileSystems.getFileSystem(url.toURI());
                    }
                    base = jar.getPath(root);
                } else {
                    base = Path.of(url.toURI());
                }
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relative = base.relativize(file).toString().replace('\\', '/');
                        if (relative.endsWith(suffix)) result.putIfAbsent(relative, file.toUri().toURL());
                    }
                }
            }
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot list classpath " + root, failure);
        }
        return result;
    }
}
