/*
 * Declares the mod's config schema through one shared NeoForge spec builder, with three sections:
 * on/off switches, per-category thread priorities, and a computed core-based thread count. The
 * static block fills the builder in order, and each push/pop pair decides which section the
 * entries between them land in. It then freezes everything into SPEC. Other code reads the
 * resulting ConfigValue handles through get() whenever it needs a current value.
 */
package com.example.examplemod;

import net.neoforged.neoforge.common.ModConfigSpec;

// Config definitions for the thread priority settings.
public class Config 
{
    /**
     * The shared builder is stateful: each define call is attached to whichever section was most
     * recently pushed and not yet popped, so moving a define across a push or pop moves it to
     * another section of the file.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Assigned only at the end of the static block, after every value is defined; anything defined
     * after the build call would not be part of the spec.
     */
    public static final ModConfigSpec SPEC;

    // General Settings
    public static final ModConfigSpec.ConfigValue<Boolean> ENABLE_DYNAMIC_MULTITHREADING;
    public static final ModConfigSpec.ConfigValue<Boolean> ENABLE_WATCHDOG;

    // Priority Settings
    public static final ModConfigSpec.ConfigValue<Integer> RENDER_THREAD_PRIORITY;
    public static final ModConfigSpec.ConfigValue<Integer> SERVER_THREAD_PRIORITY;
    public static final ModConfigSpec.ConfigValue<Integer> BACKGROUND_THREAD_PRIORITY;
    public static final ModConfigSpec.ConfigValue<Integer> IO_THREAD_PRIORITY;
    public static final ModConfigSpec.ConfigValue<Integer> BOOTSTRAP_THREAD_PRIORITY;
    public static final ModConfigSpec.ConfigValue<Integer> SODIUM_THREAD_PRIORITY;
    public static final ModConfigSpec.ConfigValue<Integer> C2ME_WORKER_THREAD_PRIORITY;

    // Runtime Information (Read-Only)
    public static final ModConfigSpec.ConfigValue<Integer> DETECTED_THREAD_COUNT;

    /**
     * Runs once, when the class is first used, so every ConfigValue handle exists before SPEC is
     * built or read.
     */
    static 
    {
        // General Section
        BUILDER.push("General");

        ENABLE_DYNAMIC_MULTITHREADING = BUILDER
                .comment("Enable automatic background thread allocation based on CPU cores.")
                .define("enableDynamicMultithreading", true);

        ENABLE_WATCHDOG = BUILDER
                .comment("Periodically re-apply thread priorities in background to catch late-spawning threads. Default: true")
                .define("enableWatchdog", true);

        // Closing General here keeps the priority entries from nesting inside it.
        BUILDER.pop();

        // Priorities Section
        BUILDER.push("Priorities");

        // Bounding each priority by Thread.MIN_PRIORITY and Thread.MAX_PRIORITY keeps it within 1
        // to 10, the range Thread.setPriority accepts, so stored values can be passed straight to
        // it.
        RENDER_THREAD_PRIORITY = BUILDER
                .comment("Priority for the main client rendering thread (handles graphics and frame generation). Range: 1-10. Default: 9")
                .defineInRange("renderThreadPriority", 9, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);

        SERVER_THREAD_PRIORITY = BUILDER
                .comment("Priority for the main game server thread (handles game ticks and world logic). Range: 1-10. Default: 8")
                .defineInRange("serverThreadPriority", 8, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);

        BACKGROUND_THREAD_PRIORITY = BUILDER
                .comment("Priority for general background worker threads (Worker-Main). If you are using c2me, its recommended to lower this down to like 3, becuase c2me replaces the chunk loading from this, if you want to speed up chunk generation, raise the c2me worker thread priority instead. Also, since this priority also handles logs, it is recommended to use a log filter mod so that the logs dont get laggy and cause lag spikes. Range: 1-10. Default: 7")
                .defineInRange("backgroundThreadPriority", 7, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);

        IO_THREAD_PRIORITY = BUILDER
                .comment("Priority for disk input/output worker threads (IO-Worker). May want to put higher if using the essential mod. Range: 1-10. Default: 5")
                .defineInRange("ioThreadPriority", 5, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);

        BOOTSTRAP_THREAD_PRIORITY = BUILDER
                .comment("Priority for game initialization and startup threads (Bootstrap). Range: 1-10. Default: 5")
                .defineInRange("bootstrapThreadPriority", 5, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
        // Like every priority here, this is matched to threads later purely by a substring of the
        // thread name, so the value only has an effect if such a thread exists.
        SODIUM_THREAD_PRIORITY = BUILDER
                .comment("Priority for Sodium's chunk render task executor threads. For slight performance boost, dont recommended to go above 6. Range: 1-10. Default: 6")
                .defineInRange("sodiumThreadPriority", 6, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
        C2ME_WORKER_THREAD_PRIORITY = BUILDER
                .comment("Priority for C2ME asynchronous chunk generation worker threads (c2me-worker). Replaces chunk loading done by backgroundThreadPriority. Range: 1-10. Default: 6")
                .defineInRange("c2meWorkerThreadPriority", 6, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
        BUILDER.pop();

        // Information Section
        BUILDER.push("Information");
        
        // Computed while the spec is built, so it reflects the machine that loads the class; it is
        // the same formula the setup code uses.
        int cores = Runtime.getRuntime().availableProcessors();
        // Integer halving rounded down, floored at 1: 12 cores give 6, 7 cores give 3, and 1 core
        // gives 0, which is raised to 1.
        int optimalThreads = Math.max(1, cores / 2);
        
        // The computed number is only the default here; the only other use in this code is
        // printing it in the status command, so an edited value changes nothing else.
        DETECTED_THREAD_COUNT = BUILDER
                .comment(
                        "=================================================",
                        " READ ONLY: Detected Optimal Background Threads (50%)",
                        "=================================================",
                        "This value is automatically calculated based on 50% of your hardware cores.",
                        "Any changes made to this number will be completely ignored."
                )
                .define("detected_thread_count", optimalThreads);
        
        BUILDER.pop();

        // Must come after the last pop so that no section is left open when the spec is frozen.
        SPEC = BUILDER.build();
    }
}
