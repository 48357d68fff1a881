// Stand-in for the host's number, string and array tags, written for this project.
package net.minecraft.nbt;

/** A byte, int, long, double, string or int-array tag. */
record ValueTag(byte getId, Object value) implements Tag {
    boolean numeric() {
        return getId >= TAG_BYTE && getId <= TAG_DOUBLE;
    }
}
