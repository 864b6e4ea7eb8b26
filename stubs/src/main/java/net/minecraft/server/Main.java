// Stand-in for the NeoForge dedicated server: does the host's part of loading the mod, then runs
// the commands typed at its console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import com.example.examplemod.ExampleMod;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Unlike the real server, which starts its "Server thread" as a separate thread, this stub renames
 * the main thread and runs console commands on it directly.
 */
public class Main
{
    public static void main(String[] args) throws IOException
    {
        // The game's own pools are up before mods load.
        for (String name : new String[] {"Worker-Main-1", "IO-Worker-1"})
        {
            Thread worker = new Thread(Main::idle, name);
            worker.setDaemon(true);
            worker.start();
        }
        Thread.currentThread().setName("Server thread");

        IEventBus modBus = BusBuilder.builder().build();
        String modId = ExampleMod.class.getAnnotation(Mod.class).value();
        new ExampleMod(modBus, new ModContainer(modId, Path.of("config")));
        modBus.post(new FMLCommonSetupEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        CommandSourceStack console = new CommandSourceStack(message -> System.out.println(message.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            try
            {
                dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, console);
            }
            catch (IllegalArgumentException e)
            {
                System.out.println(e.getMessage());
            }
        }
    }

    private static void idle()
    {
        try
        {
            Thread.sleep(Long.MAX_VALUE);
        }
        catch (InterruptedException e)
        {
            // Ends with the server.
        }
    }
}
