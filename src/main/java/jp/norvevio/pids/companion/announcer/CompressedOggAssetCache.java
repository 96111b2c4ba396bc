/*
 * Native-memory cache of whole OGG files, keyed by absolute normalized path, size and modification
 * time. On a miss, acquire reads the file into an LWJGL-allocated buffer. Each acquire counts a
 * reference and hands out a read-only view inside a Lease, and closing the lease drops that
 * reference. Entries are kept in access order, and trim frees unreferenced entries from least
 * recently used onward until the retained bytes fit the budget. Referenced entries are skipped,
 * which can leave the cache over budget. All operations synchronize on the cache instance.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.system.MemoryUtil;

/**
 * Stores compressed OGG files exactly once per file generation (path, size and
 * modification time) in native memory.
 *
 * Leases keep an asset alive for the full lifetime of all streams created from it,
 * while the byte budget limits how much unreferenced data stays retained.
 */
final class CompressedOggAssetCache {
    static final CompressedOggAssetCache DEFAULT = new CompressedOggAssetCache(64L * 1024L * 1024L);

    private long maximumBytes;
    /**
     * Access-ordered because the third argument is true: get moves a hit to the tail, so iteration
     * starts at the least recently used entry.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Total size of every entry that still holds native memory, whether referenced or not.
     */
    private long retainedBytes;

    CompressedOggAssetCache(long maximumBytes) {
        if (maximumBytes < 0L) throw new IllegalArgumentException("maximumBytes must not be negative");
        this.maximumBytes = maximumBytes;
    }

    synchronized void setMaximumBytes(long maximumBytes) {
        if (maximumBytes < 0L) throw new IllegalArgumentException("maximumBytes must not be negative");
        this.maximumBytes = maximumBytes;
        trim();
    }

    synchronized long maximumBytes() { return maximumBytes; }

    synchronized Lease acquire(Path source) throws IOException {
        Path path = source.toAbsolutePath().normalize();
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        long size = attributes.size();
        // Rejects empty files and files larger than Integer.MAX_VALUE bytes, because the native
        // buffer is allocated with an int size.
        if (size <= 0L || size > Integer.MAX_VALUE) {
            throw new IOException("Unsupported OGG size " + size + ": " + path);
        }
        Key key = new Key(path, size, attributes.lastModifiedTime().toMillis());
        Entry entry = entries.get(key);
        if (entry == null) {
            // Before a new generation of a file is loaded, unreferenced buffers of older size/time
            // keys for the same path are freed. Referenced ones stay until their leases close and
            // trim evicts them.
            removeObsoleteGenerations(path);
            entry = new Entry(readDirect(path, (int)size), size);
            entries.put(key, entry);
            retainedBytes += size;
        }
        // The reference is counted before trim runs, so the entry just loaded or hit cannot be
        // evicted by this call.
        entry.references++;
        trim();
        // Each lease gets its own read-only view with an independent position and limit, so
        // decoders sharing one asset do not move each other's cursor.
        ByteBuffer view = entry.data.asReadOnlyBuffer();
        view.position(0);
        return new Lease(this, key, view);
    }

    synchronized long retainedBytes() { return retainedBytes; }

    private synchronized void release(Key key) {
        Entry entry = entries.get(key);
        if (entry == null) return;
        // Clamped at zero so that an extra release cannot make the count negative. The entry is
        // freed only later by trim, and only when the cache is over budget.
        entry.references = Math.max(0, entry.references - 1);
        trim();
    }

    private void removeObsoleteGenerations(Path path) {
        for (Iterator<Map.Entry<Key, Entry>> iterator = entries.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Key, Entry> previous = iterator.next();
            if (previous.getKey().path.equals(path) && previous.getValue().references == 0) {
                free(previous.getValue());
                iterator.remove();
            }
        }
    }

    private void trim() {
        if (retainedBytes <= maximumBytes) return;
        // Stops as soon as the retained bytes fit. For example, with a budget of 10, unreferenced
        // entries of 6 (oldest) and 5, and a referenced entry of 4, the retained total is 15;
        // freeing the 6 leaves 9, and the loop ends.
        for (Iterator<Map.Entry<Key, Entry>> iterator = entries.entrySet().iterator(); retainedBytes > maximumBytes && iterator.hasNext();) {
            Entry entry = iterator.next().getValue();
            if (entry.references > 0) continue;
            free(entry);
            iterator.remove();
        }
    }

    private void free(Entry entry) {
        retainedBytes -= entry.size;
        MemoryUtil.memFree(entry.data);
    }

    private static ByteBuffer readDirect(Path path, int size) throws IOException {
        ByteBuffer data;
        try {
            // An allocation failure is rethrown as IOException, so callers treat it like any other
            // failed load.
            data = MemoryUtil.memAlloc(size);
        } catch (OutOfMemoryError error) {
            throw new IOException("Could not allocate compressed OGG buffer of " + size + " bytes", error);
        }
        boolean success = false;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            // A channel read may fill less than was asked, so the loop runs until the buffer is
            // full. Reaching end of file first means the file is shorter than the size read from
            // its attributes.
            while (data.hasRemaining()) {
                if (channel.read(data) < 0) throw new IOException("Unexpected end of OGG file: " + path);
            }
            data.flip();
            success = true;
            return data;
        } finally {
            // Frees the native buffer on every failure path, because no cache entry owns it yet.
            if (!success) MemoryUtil.memFree(data);
        }
    }

    record Key(Path path, long size, long modifiedMillis) {}

    private static final class Entry {
        private final ByteBuffer data;
        private final long size;
        private int references;
        private Entry(ByteBuffer data, long size) { this.data = data; this.size = size; }
    }

    static final class Lease implements AutoCloseable {
        private final CompressedOggAssetCache owner;
        private final Key key;
        private final ByteBuffer data;
        private boolean closed;

        private Lease(CompressedOggAssetCache owner, Key key, ByteBuffer data) {
            this.owner = owner;
            this.key = key;
            this.data = data;
        }

        ByteBuffer data() {
            if (closed) throw new IllegalStateException("Compressed OGG lease is closed");
            return data;
        }

        @Override
        public void close() {
            // A second close does nothing, so each lease releases exactly one reference.
            if (closed) return;
            closed = true;
            owner.release(key);
        }
    }
}
