/*
 * Tests the mod end to end by playing the host's part. start() builds a fresh mod bus and a
 * container on the temporary folder, posts common setup, then posts command registration on the
 * shared game bus and returns the filled dispatcher. Tests start idle named threads at minimum
 * priority, before or after start(), and check each thread's priority afterwards. Other tests read
 * and edit the TOML file and call start() again, or run commands whose replies collect in replies.
 * Each start() constructs ExampleMod anew, so it rereads the config file into the static Config
 * values.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleModTest
{
    /**
     * JUnit gives each test a new empty folder, so a test has no config file unless it writes one
     * first.
     */
    @TempDir
    Path dir;

    /**
     * Every thread made by gameThread, kept so stopThreads can wake them after each test.
     */
    private final List<Thread> threads = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    /**
     * Command feedback lands in replies as plain strings, in the order it was sent.
     */
    private final CommandSourceStack source = new CommandSourceStack(c -> replies.add(c.getString()));

    @AfterEach
    void stopThreads()
    {
        // Interrupting ends each thread's sleep; the threads are also daemons, so none keeps the
        // JVM alive.
        threads.forEach(Thread::interrupt);
    }

    // Does the host's part: loads the mod on dir, runs its setup and hands out the dispatcher.
    private CommandDispatcher<CommandSourceStack> start()
    {
        // A new mod bus for each call, so setup from this start() does not reach listeners left
        // from an earlier one.
        IEventBus modBus = BusBuilder.builder().build();
        new ExampleMod(modBus, new ModContainer("threadpriorities", dir));
        modBus.post(new FMLCommonSetupEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Commands are registered through the global game bus into this new dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    // A game thread that idles at the lowest priority until the test ends.
    private Thread gameThread(String name)
    {
        Thread thread = new Thread(() ->
        {
            try
            {
                // Sleeps long enough to outlast any test, until stopThreads interrupts it.
                Thread.sleep(60_000);
            }
            catch (InterruptedException e)
            {
                // test over
            }
        }, name);
        thread.setDaemon(true);
        // MIN_PRIORITY (1) matches no expected value, so any changed priority shows the mod
        // reached the thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        threads.add(thread);
        return thread;
    }

    private Path configFile()
    {
        // The stub ModContainer names the file <modid>-<type>.toml, here with id threadpriorities
        // and type COMMON.
        return dir.resolve("threadpriorities-common.toml");
    }

    private void writeConfig(String... lines) throws IOException
    {
        Files.write(configFile(), List.of(lines));
    }

    @Test
    void loadRegistersConfigAndCommands()
    {
        CommandDispatcher<CommandSourceStack> dispatcher = start();

        assertTrue(Files.exists(configFile()));
        // execute returns the command's result, expected to be 1, and throws if threads reload was
        // not registered.
        assertEquals(1, dispatcher.execute("threads reload", source));
    }

    @Test
    void missingConfigIsWrittenWithDefaultsAndEditsAreReadBack() throws IOException
    {
        start();
        String written = Files.readString(configFile());
        assertTrue(written.contains("[General]") && written.contains("[Priorities]") && written.contains("[Information]"));
        assertTrue(written.contains("#Priority for the main game server thread"));
        assertTrue(written.contains("serverThreadPriority = 8"));

        // Only the value changes, and the second start() must read it back rather than reset it.
        Files.writeString(configFile(), written.replace("serverThreadPriority = 8", "serverThreadPriority = 3"));
        start();
        assertEquals(3, Config.SERVER_THREAD_PRIORITY.get());
    }

    @Test
    void badConfigValuesAreResetAndFileRewritten() throws IOException
    {
        // Three entries are bad: a string for a boolean, and 11 and 0 for priorities.
        // ioThreadPriority = 2 is valid, and backgroundThreadPriority is missing.
        writeConfig("[General]", "enableWatchdog = \"yes\"",
                "[Priorities]", "renderThreadPriority = 11", "serverThreadPriority = 0", "ioThreadPriority = 2");
        start();

        // Each bad or missing value falls back to its default, while the valid 2 is kept.
        assertTrue(Config.ENABLE_WATCHDOG.get());
        assertEquals(9, Config.RENDER_THREAD_PRIORITY.get());
        assertEquals(8, Config.SERVER_THREAD_PRIORITY.get());
        assertEquals(7, Config.BACKGROUND_THREAD_PRIORITY.get());
        assertEquals(2, Config.IO_THREAD_PRIORITY.get());
        String written = Files.readString(configFile());
        // Because values were corrected, the file is saved again with the defaults written in.
        assertTrue(written.contains("renderThreadPriority = 9") && written.contains("backgroundThreadPriority = 7"));
    }

    @Test
    void dynamicMultithreadingSetsHalfTheCoresOnlyWhenEnabled() throws IOException
    {
        // System properties outlive a test, so the property is cleared before each start() to see
        // whether setup sets it.
        System.clearProperty("max.bg.threads");
        start();
        // Half the cores, at least 1: 8 cores give 4, and one core gives max(1, 0) = 1.
        int expected = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        assertEquals(String.valueOf(expected), System.getProperty("max.bg.threads"));

        System.clearProperty("max.bg.threads");
        // Only this key is given, so all other values keep their defaults.
        writeConfig("[General]", "enableDynamicMultithreading = false");
        start();
        assertNull(System.getProperty("max.bg.threads"));
    }

    @Test
    void setupAppliesEachPatternsPriority()
    {
        String[] names = {"Render thread", "Server thread", "Chunk Render Task Executor #1", "c2me-worker-1",
                "Worker-Main-1", "IO-Worker-1", "Bootstrap 1"};
        // Matched to names by index: both chunk render and c2me threads get 6, and IO and
        // Bootstrap threads get 5.
        int[] expected = {9, 8, 6, 6, 7, 5, 5};
        List<Thread> game = new ArrayList<>();
        for (String name : names)
        {
            // These threads exist before start(), so setup must find them among the live threads.
            game.add(gameThread(name));
        }
        start();

        for (int i = 0; i < names.length; i++)
        {
            assertEquals(expected[i], game.get(i).getPriority(), names[i]);
        }
    }

    @Test
    void firstMatchWinsAndUntrackedThreadsAreLeftAlone()
    {
        // The name fits both the c2me pattern (6) and the Worker-Main pattern (7); the test
        // expects 6.
        Thread both = gameThread("c2me-worker-Worker-Main-1");
        Thread other = gameThread("Netty Server IO #1");
        start();

        assertEquals(6, both.getPriority());
        assertEquals(Thread.MIN_PRIORITY, other.getPriority());
    }

    @Test
    void watchdogAdjustsThreadsStartedAfterSetup() throws InterruptedException
    {
        start();
        Thread late = gameThread("Worker-Main-9");
        // Polls every 100 ms, up to 70 times (about 7 seconds), and stops as soon as the watchdog
        // has set 7.
        for (int i = 0; i < 70 && late.getPriority() != 7; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(7, late.getPriority());
    }

    @Test
    void statusListsConfigAndTrackedThreads()
    {
        gameThread("IO-Worker-5");
        start().execute("threads status", source);

        // The fixed indexes pin the order of the status lines: header 0, server priority 2,
        // detected threads 8, thread list header 9.
        assertEquals("§6=== Thread Priorities Configuration ===", replies.get(0));
        assertEquals("§eServer Priority: §a8", replies.get(2));
        assertTrue(replies.get(8).startsWith("§eDetected Optimal Threads (50%): §a"));
        assertEquals("§6=== Active Managed Threads ===", replies.get(9));
        // The position of a thread line is not fixed, so the IO worker's line is searched for
        // anywhere.
        assertTrue(replies.stream().anyMatch(r -> r.startsWith("§eIO-Worker-5§r: Priority §a5§r [")));
    }

    @Test
    void reloadReappliesPriorities()
    {
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        // Started after setup, so setup did not set its priority.
        Thread io = gameThread("IO-Worker-6");
        dispatcher.execute("threads reload", source);

        assertEquals(5, io.getPriority());
        assertEquals(List.of("§aRe-applied thread priorities from config!"), replies);
    }
}
