// Stand-in for the host's NbtAccounter, written for this project.
package net.minecraft.nbt;

/** A read budget; the stand-in only offers the unlimited one. */
public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
