// Stand-in for Minecraft's chat Component: text that can be printed.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text, with every appended part. */
    String getString();
}
