// Stand-in for the host's InteractionResult, written for this project.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * Only four of the game's results exist here.
     */
    SUCCESS, CONSUME, PASS, FAIL;

    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}
