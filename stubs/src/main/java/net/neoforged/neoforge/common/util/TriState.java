// Stand-in for NeoForge's TriState, written for this project.
package net.neoforged.neoforge.common.util;

public enum TriState { TRUE, DEFAULT, FALSE }
