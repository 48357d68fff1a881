// Stand-in for the host's BlockEntityRenderDispatcher, written for this project.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {}
