// Stands in for the host (Forge), which no registry serves.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Scans mod files off the calling thread; each file gets its scan as its scan result. */
public class BackgroundScanHandler {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "modscan");
        t.setDaemon(true);
        return t;
    });
    private final List<Future<?>> pending = new ArrayList<>();

    public void submitForScanning(ModFile file) { pending.add(executor.submit(() -> file.setScanResult(file.compileContent()))); }

    /** Waits for every submitted scan, then shuts the executor down; a failed scan fails here. */
    public void waitForScanToComplete() {
        try { for (Future<?> f : pending) f.get(); }
        catch (InterruptedException | ExecutionException e) { throw new IllegalStateException("Mod scan failed", e); }
        finally { executor.shutdown(); }
    }
}
