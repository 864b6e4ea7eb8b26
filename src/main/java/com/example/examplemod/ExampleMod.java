/*
 * Sets Java thread priorities for known game and mod threads, which it recognises purely by
 * substrings in their names, using the values from Config. Common setup applies the priorities
 * once and, if the config enables it, starts a low-priority watchdog that applies them again every
 * five seconds. Each pass walks up to the root thread group, takes a snapshot of all live threads
 * and changes only those whose priority differs from the target. A "threads" command prints the
 * configured values and the live matching threads, or forces a pass immediately.
 */
package com.example.examplemod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod("threadpriorities")
public class ExampleMod 
{
    private static final Logger LOGGER = LogUtils.getLogger();

    // Single daemon thread at the lowest Java priority, used to re-apply
    // thread priorities every 5s when the watchdog is enabled.
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Priority-Watchdog");
        // A daemon thread does not keep the JVM alive, so the executor needs no explicit shutdown
        // when the game exits.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Registers the spec as a COMMON config before adding any listener, so the values exist by the
     * time setup reads them. Setup listens on the mod bus and command registration on the global
     * game bus.
     */
    public ExampleMod(IEventBus modEventBus, ModContainer modContainer) 
    {
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        modEventBus.addListener(this::commonSetup);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);

        LOGGER.info("Thread Priorities mod initialized for NeoForge 1.21.1 / Java 21.");
    }

    private void commonSetup(FMLCommonSetupEvent event) 
    {
        // The block is queued through enqueueWork rather than run directly in the listener, so the
        // property, the first pass and the watchdog start together as one deferred unit.
        event.enqueueWork(() -> 
        {
            // Apply Dynamic Multithreading property if enabled
            if (Config.ENABLE_DYNAMIC_MULTITHREADING.get()) 
            {
                int cores = Runtime.getRuntime().availableProcessors();
                // Half of the available cores, at least 1 thread
                int optimalThreads = Math.max(1, cores / 2); 
                // Stored as a JVM-wide string system property; with 16 cores this sets "8".
                System.setProperty("max.bg.threads", String.valueOf(optimalThreads));
                LOGGER.info("Dynamic Multithreading setting updated: {} threads allocated (50% of {} cores).", optimalThreads, cores);
            }

            // Initial apply
            applyThreadPriorities();

            // Start watchdog if enabled
            if (Config.ENABLE_WATCHDOG.get())
            {
                // The first repeat runs 5 seconds after setup, then every 5 seconds. Because the
                // executor is a single thread, passes never overlap. An exception escaping a run
                // would cancel all later runs.
                WATCHDOG.scheduleAtFixedRate(this::applyThreadPriorities, 5, 5, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Reads every priority fresh on each call, so the watchdog and the reload command pick up
     * changed config values on their next pass.
     */
    public void applyThreadPriorities() 
    {
        int renderPriority     = Config.RENDER_THREAD_PRIORITY.get();
        int serverPriority     = Config.SERVER_THREAD_PRIORITY.get();
        int backgroundPriority = Config.BACKGROUND_THREAD_PRIORITY.get();
        int ioPriority         = Config.IO_THREAD_PRIORITY.get();
        int bootstrapPriority  = Config.BOOTSTRAP_THREAD_PRIORITY.get();
        int sodiumPriority     = Config.SODIUM_THREAD_PRIORITY.get();
        int c2mePriority       = Config.C2ME_WORKER_THREAD_PRIORITY.get();

        for (Thread thread : getActiveThreads()) 
        {
            // A thread can end between the snapshot and this check, so dead ones are skipped.
            if (!thread.isAlive()) continue;

            String name = thread.getName();
            // -1 lies outside the valid 1 to 10 range and marks a name that matched no category.
            int targetPriority = -1;

            // Matching is by substring and the first match wins, so a name containing two patterns
            // gets the earlier branch's priority. This order must match the categories listed in
            // isTrackedThread.
            if (name.contains("Render thread")) 
            {
                targetPriority = renderPriority;
            } 
            else if (name.contains("Server thread")) 
            {
                targetPriority = serverPriority;
            } 
            else if (name.contains("Chunk Render Task Executor")) 
            {
                targetPriority = sodiumPriority;
            }
            else if (name.contains("c2me-worker"))
            {
                targetPriority = c2mePriority;
            }
            else if (name.contains("Worker-Main")) 
            {
                targetPriority = backgroundPriority;
            } 
            else if (name.contains("IO-Worker")) 
            {
                targetPriority = ioPriority;
            } 
            else if (name.contains("Bootstrap")) 
            {
                targetPriority = bootstrapPriority;
            }

            // Skipping threads already at the target avoids repeating the same setPriority call on
            // every five-second pass.
            if (targetPriority != -1 && thread.getPriority() != targetPriority) 
            {
                try 
                {
                    thread.setPriority(targetPriority);
                } 
                catch (SecurityException | IllegalArgumentException ignored) 
                {
                    // Priority could not be changed — skip silently
                }
            }
        }
    }
    /**
     * Returns a snapshot of all live threads in the JVM, not just those in the caller's group.
     */
    private List<Thread> getActiveThreads() 
    {
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        // Climbing to the root group makes the recursive enumerate below cover every group.
        while (rootGroup.getParent() != null) 
        {
            rootGroup = rootGroup.getParent();
        }

        int count = rootGroup.activeCount();
        // activeCount is only an estimate, and enumerate silently drops threads that do not fit,
        // so 50% headroom is added: a count of 40 gives 60 slots.
        Thread[] threads = new Thread[count + (count / 2)];
        // The true flag includes subgroups, and the return value is the number of slots actually
        // filled.
        int actualCount = rootGroup.enumerate(threads, true);

        List<Thread> result = new ArrayList<>(actualCount);
        for (int i = 0; i < actualCount; i++) 
        {
            if (threads[i] != null) 
            {
                result.add(threads[i]);
            }
        }
        return result;
    }

    /**
     * Registers "/threads status" and "/threads reload"; both use the same config values and
     * thread snapshot as the watchdog.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) 
    {
        event.getDispatcher().register(
                Commands.literal("threads")
                        .then(Commands.literal("status")
                                .executes(context -> 
                                {
                                    // Every line reads the config when the command runs, so it
                                    // shows the current values, not the ones seen at setup.
                                    context.getSource().sendSuccess(() -> Component.literal("§6=== Thread Priorities Configuration ==="), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eRender Priority: §a%d", Config.RENDER_THREAD_PRIORITY.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eServer Priority: §a%d", Config.SERVER_THREAD_PRIORITY.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eSodium Chunk Render Priority: §a%d", Config.SODIUM_THREAD_PRIORITY.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eC2ME Worker Priority: §a%d", Config.C2ME_WORKER_THREAD_PRIORITY.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eBackground Priority: §a%d", Config.BACKGROUND_THREAD_PRIORITY.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eI/O Priority: §a%d", Config.IO_THREAD_PRIORITY.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eBootstrap Priority: §a%d", Config.BOOTSTRAP_THREAD_PRIORITY.get())), false);
                                    // The doubled %% prints a single literal percent sign.
                                    context.getSource().sendSuccess(() -> Component.literal(String.format("§eDetected Optimal Threads (50%%): §a%s", Config.DETECTED_THREAD_COUNT.get())), false);
                                    context.getSource().sendSuccess(() -> Component.literal("§6=== Active Managed Threads ==="), false);
                                    
                                    // Lists threads by live priority and state, using the same
                                    // name patterns as the priority pass, so it shows whether a
                                    // pass took effect.
                                    getActiveThreads().stream()
                                            .filter(t -> isTrackedThread(t.getName()))
                                            .forEach(t -> {
                                                String msg = String.format("§e%s§r: Priority §a%d§r [%s]", 
                                                        t.getName(), t.getPriority(), t.getState());
                                                context.getSource().sendSuccess(() -> Component.literal(msg), false);
                                            });
                                    // Returning 1 reports the command as successful.
                                    return 1;
                                })
                        )
                        .then(Commands.literal("reload")
                                .executes(context -> 
                                {
                                    // Runs a pass at once on the command's thread, without waiting
                                    // for the next watchdog run.
                                    applyThreadPriorities();
                                    context.getSource().sendSuccess(() -> Component.literal("§aRe-applied thread priorities from config!"), false);
                                    return 1;
                                })
                        )
        );
    }

    /**
     * Has to stay in step with the branch chain in applyThreadPriorities, or the status command
     * would list threads that are never adjusted, or miss ones that are.
     */
    private boolean isTrackedThread(String name) 
    {
        return name.contains("Render thread") || 
               name.contains("Server thread") || 
               name.contains("Chunk Render Task Executor") ||
               name.contains("c2me-worker") ||
               name.contains("Worker-Main") ||
               name.contains("IO-Worker") ||
               name.contains("Bootstrap");
    }
}
