package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for Minecraft's MinecraftClient (class_310): the client's world, player, renderers,
 * options and HUD, and a task queue that the client thread drains.
 */
public class class_310 {
	private static volatile class_310 instance;

	public class_1937 field_1687;
	public class_746 field_1724;
	public final class_327 field_1772 = new class_327();
	public final class_757 field_1773 = new class_757();
	public final class_315 field_1690 = new class_315();
	public final class_329 field_1705 = new class_329();

	private final Thread thread = Thread.currentThread();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private volatile class_634 networkHandler;
	private volatile boolean paused;

	/** The client is created on, and owned by, the calling thread. */
	public class_310() {
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	public boolean method_18854() {
		return Thread.currentThread() == thread;
	}

	public boolean method_1493() {
		return paused;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	/** Host side: joins (a handler) or leaves (null) a server. */
	public void setNetworkHandler(class_634 handler) {
		networkHandler = handler;
	}

	/** Host side: pauses (true) or resumes (false) the game. */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Host side: runs the queued tasks, as the client thread does every frame. */
	public void runTasks() {
		for (Runnable task; (task = tasks.poll()) != null; ) {
			task.run();
		}
	}
}
