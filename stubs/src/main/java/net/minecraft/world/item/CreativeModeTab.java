// Stand-in for the host's CreativeModeTab, written for this project.
package net.minecraft.world.item;

/** A creative inventory tab; tabs are named by their keys in CreativeModeTabs. */
public final class CreativeModeTab {
    private CreativeModeTab() {}
}
