// Stand-in for the host's FormattedCharSequence, written for this project.
package net.minecraft.util;

/** One run of laid-out text. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
