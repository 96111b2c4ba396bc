package net.minecraft;

/** Stand-in for Minecraft's ResourceManager (class_3300); the mod never reads from it. */
public interface class_3300 {
}
