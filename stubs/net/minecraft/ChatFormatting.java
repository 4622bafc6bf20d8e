// Stand-in for Minecraft's ChatFormatting: the chat colours and styles the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA, DARK_GRAY, GRAY, WHITE, RED, STRIKETHROUGH
}
