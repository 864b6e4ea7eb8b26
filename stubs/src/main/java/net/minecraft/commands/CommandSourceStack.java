// Stand-in for the game's command source: replies go to the output it was made with.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack
{
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output)
    {
        this.output = output;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins)
    {
        // broadcastToAdmins is ignored; the game also informs operators.
        output.accept(message.get());
    }
}
