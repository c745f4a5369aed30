// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs each task on the server's main thread once its tick comes. */
public class BukkitScheduler {
    private record Task(long tick, Runnable task) {}

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.tick <= currentTick) {
                tasks.remove(task);
                task.task.run();
            }
        }
    }
}
