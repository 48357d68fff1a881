// Stand-in for Brigadier's StringRange, written for this project.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public String get(String input) { return input.substring(start, end); }
}
