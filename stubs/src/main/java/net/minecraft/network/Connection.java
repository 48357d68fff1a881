// Stand-in for the host's Connection, written for this project.
package net.minecraft.network;

import net.minecraft.resources.ResourceLocation;

/** One side's link to the other: it carries an encoded payload and its type id. */
@FunctionalInterface
public interface Connection {
    void send(ResourceLocation type, byte[] payload);
}
