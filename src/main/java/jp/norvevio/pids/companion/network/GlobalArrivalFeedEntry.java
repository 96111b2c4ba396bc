/*
 * Describes one arrival row, with its station, platform, route and timing details. Text fields
 * that are null are stored as empty strings, and Key picks the four fields that identify a row
 * across feed updates.
 */
package jp.norvevio.pids.companion.network;

import java.util.Objects;

public record GlobalArrivalFeedEntry(
        long stationId,
        String stationName,
        long platformId,
        String platformName,
        double platformX,
        double platformY,
        double platformZ,
        String destination,
        long arrivalMillis,
        long departureMillis,
        long deviationMillis,
        long scheduledDepartureMillis,
        boolean realtime,
        boolean docked,
        long departureIndex,
        boolean terminating,
        long routeId,
        String routeName,
        String routeNumber,
        int routeColor,
        String circularState,
        int carCount) {
    public GlobalArrivalFeedEntry {
        // Null text is replaced with "" so that readers never have to check these fields for null.
        stationName = Objects.requireNonNullElse(stationName, "");
        platformName = Objects.requireNonNullElse(platformName, "");
        destination = Objects.requireNonNullElse(destination, "");
        routeName = Objects.requireNonNullElse(routeName, "");
        routeNumber = Objects.requireNonNullElse(routeNumber, "");
        circularState = Objects.requireNonNullElse(circularState, "");
    }

    public Key key() {
        // The key leaves out the actual arrival, departure and deviation times. An upsert with a
        // new delay therefore replaces the existing row instead of adding another one.
        return new Key(
                platformId, routeId, departureIndex,
                scheduledDepartureMillis);
    }

    public record Key(
            long platformId,
            long routeId,
            long departureIndex,
            long scheduledDepartureMillis) {}
}
