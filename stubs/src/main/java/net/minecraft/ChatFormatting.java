// Stand-in for the host's ChatFormatting, written for this project.
package net.minecraft;

public enum ChatFormatting {
    GRAY, AQUA, RED, YELLOW, WHITE
}
