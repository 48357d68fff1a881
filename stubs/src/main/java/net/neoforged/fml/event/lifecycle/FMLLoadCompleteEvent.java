// Stand-in for FML's FMLLoadCompleteEvent, written for this project.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** The last loading event; work enqueued here runs after every listener has seen it. */
public class FMLLoadCompleteEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        work.add(() -> {
            task.run();
            result.complete(null);
        });
        return result;
    }

    public void runEnqueuedWork() { work.forEach(Runnable::run); }
}
