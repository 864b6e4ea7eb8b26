// Stand-in for the loader's common setup event.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event
{
    // The host posts this on its main thread, so queued work runs there at once.
    public void enqueueWork(Runnable work)
    {
        // Returns nothing; the loader's enqueueWork returns a CompletableFuture.
        work.run();
    }
}
