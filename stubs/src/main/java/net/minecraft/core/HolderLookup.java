// Stand-in for the host's HolderLookup, written for this project.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access handed to saved data; the stand-in offers no lookups. */
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
