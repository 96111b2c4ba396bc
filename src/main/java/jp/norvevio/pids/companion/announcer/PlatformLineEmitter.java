/*
 * Holds one or more finite 3D points as parallel coordinate arrays and answers nearness queries
 * against them. A single point is treated as a plain point, and two or more points as a chain of
 * straight segments. The factories check and copy their input before the private constructor
 * stores it. Afterwards nothing is written to the arrays, so queries only read them. Both queries
 * use the same clamped projection of the listener onto each segment: one keeps the nearest
 * position and the other keeps only its squared distance.
 */
package jp.norvevio.pids.companion.announcer;

import java.util.List;
import java.util.Objects;

/** Immutable emitter point or polyline. */
public final class PlatformLineEmitter {
    /**
     * The three arrays are parallel, so index i in each one is the same vertex. They always share
     * one length of at least one, and each factory hands over arrays it created itself.
     */
    private final double[] xCoordinates;
    private final double[] yCoordinates;
    private final double[] zCoordinates;

    /**
     * Private, so every instance comes from a factory that has checked lengths and finiteness.
     */
    private PlatformLineEmitter(double[] xCoordinates, double[] yCoordinates, double[] zCoordinates) {
        this.xCoordinates = xCoordinates;
        this.yCoordinates = yCoordinates;
        this.zCoordinates = zCoordinates;
    }

    public static PlatformLineEmitter point(double x, double y, double z) {
        requireFinite(x, y, z, "emitter point");
        return new PlatformLineEmitter(new double[] {x}, new double[] {y}, new double[] {z});
    }

    public static PlatformLineEmitter point(VirtualAnnouncementEvent.EmitterPosition point) {
        Objects.requireNonNull(point, "point");
        return point(point.x(), point.y(), point.z());
    }

    public static PlatformLineEmitter polyline(List<VirtualAnnouncementEvent.EmitterPosition> positions) {
        Objects.requireNonNull(positions, "positions");
        // An empty list is rejected because every query reads index 0.
        if (positions.isEmpty())
            throw new IllegalArgumentException("platform emitter requires at least one point");
        double[] x = new double[positions.size()];
        double[] y = new double[positions.size()];
        double[] z = new double[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            // Each element is checked for null and for finiteness, and its index goes into the
            // message (for example "positions[2]"). The values are then copied into fresh arrays.
            VirtualAnnouncementEvent.EmitterPosition position = Objects.requireNonNull(positions.get(i), "positions[" + i + "]");
            requireFinite(position.x(), position.y(), position.z(), "positions[" + i + "]");
            x[i] = position.x();
            y[i] = position.y();
            z[i] = position.z();
        }
        return new PlatformLineEmitter(x, y, z);
    }

    public static PlatformLineEmitter polyline(double[] xCoordinates, double[] yCoordinates, double[] zCoordinates) {
        Objects.requireNonNull(xCoordinates, "xCoordinates");
        Objects.requireNonNull(yCoordinates, "yCoordinates");
        Objects.requireNonNull(zCoordinates, "zCoordinates");
        if (xCoordinates.length == 0 || xCoordinates.length != yCoordinates.length || xCoordinates.length != zCoordinates.length)
            throw new IllegalArgumentException("coordinate arrays must have the same non-zero length");
        // The arrays are cloned before validation, so the checked values are exactly the stored
        // ones, and later writes to the caller's arrays cannot change this emitter.
        double[] x = xCoordinates.clone();
        double[] y = yCoordinates.clone();
        double[] z = zCoordinates.clone();
        for (int i = 0; i < x.length; i++) requireFinite(x[i], y[i], z[i], "coordinates[" + i + "]");
        return new PlatformLineEmitter(x, y, z);
    }

    public int pointCount() { return xCoordinates.length; }
    /**
     * True only for a single-vertex emitter, which has no segments.
     */
    public boolean isPointFallback() { return xCoordinates.length == 1; }

    public VirtualAnnouncementEvent.EmitterPosition pointAt(int index) {
        if (index < 0 || index >= xCoordinates.length) throw new IndexOutOfBoundsException(index);
        return new VirtualAnnouncementEvent.EmitterPosition(xCoordinates[index], yCoordinates[index], zCoordinates[index]);
    }

    /**
     * Returns the nearest point on the emitter. On distance ties the earliest point found,
     * starting from the first point and scanning the segments in order, is kept.
     */
    public VirtualAnnouncementEvent.EmitterPosition closestPointTo(WindowsSpatialMixer.ListenerPosition listener) {
        Objects.requireNonNull(listener, "listener");
        return closestPointTo(listener.x(), listener.y(), listener.z());
    }

    public VirtualAnnouncementEvent.EmitterPosition closestPointTo(double listenerX, double listenerY, double listenerZ) {
        requireFinite(listenerX, listenerY, listenerZ, "listener");
        // A single vertex has no segments and the loop below would not run, so that vertex is
        // returned directly.
        if (xCoordinates.length == 1) return pointAt(0);
        double bestX = xCoordinates[0], bestY = yCoordinates[0], bestZ = zCoordinates[0];
        // The first vertex seeds the result. Squared distances are compared because they rank the
        // same as true distances without a square root.
        double bestDistance = distanceSquared(bestX, bestY, bestZ, listenerX, listenerY, listenerZ);
        for (int i = 0; i < xCoordinates.length - 1; i++) {
            double startX = xCoordinates[i], startY = yCoordinates[i], startZ = zCoordinates[i];
            double dx = xCoordinates[i + 1] - startX, dy = yCoordinates[i + 1] - startY, dz = zCoordinates[i + 1] - startZ;
            double lengthSquared = dx * dx + dy * dy + dz * dz;
            // t is the listener's projection onto the segment, as a fraction of the segment's
            // length, clamped to [0,1] so the candidate stays between the two vertices. Example:
            // for segment (0,0,0)-(10,0,0) and listener (4,3,0), t = 40/100 = 0.4, the candidate
            // is (4,0,0) and the squared distance is 9. For listener (-2,1,0), t = -0.2 is clamped
            // to 0, which gives the start vertex. A zero-length segment from repeated vertices
            // uses t = 0 to avoid dividing by zero.
            double t = lengthSquared == 0.0 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((listenerX - startX) * dx + (listenerY - startY) * dy + (listenerZ - startZ) * dz) / lengthSquared));
            double candidateX = startX + dx * t, candidateY = startY + dy * t, candidateZ = startZ + dz * t;
            double candidateDistance = distanceSquared(candidateX, candidateY, candidateZ, listenerX, listenerY, listenerZ);
            if (candidateDistance < bestDistance) {
                bestX = candidateX; bestY = candidateY; bestZ = candidateZ; bestDistance = candidateDistance;
            }
        }
        return new VirtualAnnouncementEvent.EmitterPosition(bestX, bestY, bestZ);
    }

    public double distanceSquaredTo(WindowsSpatialMixer.ListenerPosition listener) {
        Objects.requireNonNull(listener, "listener");
        return distanceSquaredTo(listener.x(), listener.y(), listener.z());
    }

    public double distanceSquaredTo(double listenerX, double listenerY, double listenerZ) {
        requireFinite(listenerX, listenerY, listenerZ, "listener");
        if (xCoordinates.length == 1)
            return distanceSquared(xCoordinates[0], yCoordinates[0], zCoordinates[0], listenerX, listenerY, listenerZ);
        // With two or more vertices the loop runs at least once, so the infinity start value is
        // always replaced by a finite squared distance.
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < xCoordinates.length - 1; i++) {
            double sx = xCoordinates[i], sy = yCoordinates[i], sz = zCoordinates[i];
            double dx = xCoordinates[i + 1] - sx, dy = yCoordinates[i + 1] - sy, dz = zCoordinates[i + 1] - sz;
            double lengthSquared = dx * dx + dy * dy + dz * dz;
            double t = lengthSquared == 0.0 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((listenerX - sx) * dx + (listenerY - sy) * dy + (listenerZ - sz) * dz) / lengthSquared));
            double candidate = distanceSquared(sx + dx * t, sy + dy * t, sz + dz * t, listenerX, listenerY, listenerZ);
            if (candidate < best) best = candidate;
        }
        return best;
    }

    private static double distanceSquared(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx, dy = ay - by, dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Rejects NaN or an infinity on any axis. The label starts the exception message.
     */
    private static void requireFinite(double x, double y, double z, String label) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new IllegalArgumentException(label + " coordinates must be finite");
    }
}
