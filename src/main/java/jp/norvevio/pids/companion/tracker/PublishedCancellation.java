package jp.norvevio.pids.companion.tracker;

public record PublishedCancellation(String key, long scheduledDeparture, long scheduledArrival,
                                    long platformId, long routeId, int tripStopIndex,
                                    String platformName, String destination) {

    public String toJson() {
        return "{\"key\":\"" + escape(key) + "\",\"scheduledDeparture\":" + scheduledDeparture
                + ",\"scheduledArrival\":" + scheduledArrival
                + ",\"platformId\":\"" + platformId + "\",\"routeId\":\"" + routeId
                + "\",\"tripStopIndex\":" + tripStopIndex
                + ",\"platformName\":\"" + escape(platformName)
                + "\",\"destination\":\"" + escape(destination) + "\"}";
    }

    private static String escape(String input) {
        if (input == null) {
            return "";
        }
        var output = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            var character = input.charAt(i);
            switch (character) {
                case '"' -> output.append("\\\"");
                case '\\' -> output.append("\\\\");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                default -> {
                    if (character < 0x20) {
                        output.append(String.format("\\u%04x", (int) character));
                    } else {
                        output.append(character);
                    }
                }
            }
        }
        return output.toString();
    }
}
