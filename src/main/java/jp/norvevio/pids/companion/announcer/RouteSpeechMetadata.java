/*
 * Splits a raw route value into a base name, a direction and a service type. The service type is
 * the text after the last "|||". The direction is the text between the first "||" and that point,
 * and the rest is the base name. The direction and the service type are each reduced to their
 * first non-blank "|"-separated part. The remaining methods turn these parts into a spoken
 * qualifier.
 */
package jp.norvevio.pids.companion.announcer;

/**
 * Splits a raw route value, which carries direction and service type after separators,
 * into parts suitable for speech.
 */
record RouteSpeechMetadata(String baseName, String direction, String serviceType) {
    private static final String SERVICE_TYPE_SEPARATOR = "|||";
    private static final String DIRECTION_SEPARATOR = "||";

    static RouteSpeechMetadata parse(String rawRouteName) {
        String raw = safe(rawRouteName);
        // Example: "Main Line||East|West|||Rapid" gives base "Main Line", direction "East" and
        // service type "Rapid". The service separator is removed first, so its pipes cannot be
        // taken as the direction separator.
        int serviceTypeStart = raw.lastIndexOf(SERVICE_TYPE_SEPARATOR);
        String beforeServiceType = serviceTypeStart >= 0 ? raw.substring(0, serviceTypeStart) : raw;
        String rawServiceType = serviceTypeStart >= 0
                ? raw.substring(serviceTypeStart + SERVICE_TYPE_SEPARATOR.length()) : "";

        int directionStart = beforeServiceType.indexOf(DIRECTION_SEPARATOR);
        String rawBaseName = directionStart >= 0 ? beforeServiceType.substring(0, directionStart) : beforeServiceType;
        String rawDirection = directionStart >= 0
                ? beforeServiceType.substring(directionStart + DIRECTION_SEPARATOR.length()) : "";

        return new RouteSpeechMetadata(safe(rawBaseName), localized(rawDirection), localized(rawServiceType));
    }

    boolean hasSpeechQualifier() { return !direction.isBlank() || !serviceType.isBlank(); }

    String directionAnnouncement() {
        String value = direction;
        // The direction text may end in 行き or 行; speech always uses a 方面 suffix instead.
        if (value.endsWith("行き")) value = safe(value.substring(0, value.length() - 2));
        else if (value.endsWith("行")) value = safe(value.substring(0, value.length() - 1));
        // A direction made only of the stripped suffix ends up blank and produces no announcement.
        if (value.isBlank()) return "";
        return value.endsWith("方面") ? value : value + "方面";
    }

    String qualifierText() {
        String directionText = directionAnnouncement();
        if (directionText.isBlank()) return serviceType;
        if (serviceType.isBlank()) return directionText;
        // Both parts are joined with an ideographic space.
        return directionText + "　" + serviceType;
    }

    private static String localized(String rawValue) {
        String raw = safe(rawValue);
        if (raw.isBlank()) return "";
        // The first trimmed, non-blank part wins. When no part qualifies, as with "|", the trimmed
        // raw text itself is returned.
        for (String part : raw.split("\\|")) {
            String cleaned = safe(part);
            if (!cleaned.isBlank()) return cleaned;
        }
        return raw;
    }

    /**
     * Null becomes empty; any other value is trimmed.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
