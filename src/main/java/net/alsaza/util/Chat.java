/*
 * Builds and sends styled system messages, with overloads for command sources and players that can
 * optionally put the shared prefix in front.
 */
package net.alsaza.util;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Shared chat styling for command feedback. */
public final class Chat {
    private Chat() {}

    /** Returns the shared colored prefix. */
    public static MutableComponent prefix() {
        // A new component is built on every call, so appending in sendPrefixed never changes a
        // shared instance.
        return Component.literal("AlsaZa ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal("- ").withStyle(ChatFormatting.WHITE));
    }

    /**
     * With no formatting arguments the literal is returned unstyled.
     */
    public static MutableComponent text(String value, ChatFormatting... formatting) {
        return Component.literal(value).withStyle(formatting);
    }

    public static void send(CommandSourceStack source, Component component) {
        source.sendSystemMessage(component);
    }

    public static void sendPrefixed(CommandSourceStack source, Component component) {
        source.sendSystemMessage(prefix().append(component));
    }

    public static void send(ServerPlayer player, Component component) {
        player.sendSystemMessage(component);
    }

    public static void sendPrefixed(ServerPlayer player, Component component) {
        player.sendSystemMessage(prefix().append(component));
    }
}
