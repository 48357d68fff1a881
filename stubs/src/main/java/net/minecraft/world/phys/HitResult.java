// Stand-in for the host's HitResult, written for this project.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    private final Type type;

    public HitResult(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }
}
