// Stand-in for FML's FMLPaths, written for this project.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private Path path;

    public Path get() {
        if (path == null) throw new IllegalStateException(name() + " is not set before loading");
        return path;
    }

    /** Set by the loader from the game directory. */
    public static void setup(Path gameDirectory) {
        GAMEDIR.path = gameDirectory;
        CONFIGDIR.path = gameDirectory.resolve("config");
    }
}
