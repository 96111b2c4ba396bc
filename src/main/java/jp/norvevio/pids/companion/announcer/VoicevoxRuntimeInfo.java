/*
 * Lists the per-user runtime-info.json locations for the current OS and reads engine URLs from
 * them, keeping only http or https loopback URLs in canonical form. Insertion-ordered sets drop
 * duplicate paths and endpoints while keeping the platform's priority order. Unreadable or
 * malformed files are skipped rather than failing the whole discovery.
 */
package jp.norvevio.pids.companion.announcer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/** Discovers VOICEVOX's per-user loopback engine registry. */
final class VoicevoxRuntimeInfo {
    private static final Gson GSON = new Gson();
    private static final String RUNTIME_INFO_FILE = "runtime-info.json";

    private VoicevoxRuntimeInfo() {}

    /**
     * Environment-based roots come before home-derived ones. Roots that normalize to the same path
     * collapse into one entry. On macOS and other non-Windows systems both the lowercase and the
     * capitalized directory names are tried.
     */
    static List<Path> defaultRuntimeInfoPaths() {
        Set<Path> candidates = new LinkedHashSet<>();
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path home = pathFromProperty("user.home");
        if (osName.contains("win")) {
            addRuntimeInfoPath(candidates, pathFromEnvironment("APPDATA"), "voicevox");
            if (home != null) {
                addRuntimeInfoPath(candidates,
                        home.resolve("AppData").resolve("Roaming"), "voicevox");
            }
        } else if (osName.contains("mac")) {
            if (home != null) {
                Path applicationSupport = home.resolve("Library").resolve("Application Support");
                addRuntimeInfoPath(candidates, applicationSupport, "voicevox");
                addRuntimeInfoPath(candidates, applicationSupport, "VOICEVOX");
            }
        } else {
            addRuntimeInfoPath(candidates, pathFromEnvironment("XDG_CONFIG_HOME"), "voicevox");
            if (home != null) {
                Path config = home.resolve(".config");
                addRuntimeInfoPath(candidates, config, "voicevox");
                addRuntimeInfoPath(candidates, config, "VOICEVOX");
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Reads only engine endpoints from every supplied registry. Unknown fields, paths, version values,
     * credentials and malformed entries are ignored.
     */
    static List<String> discoverEndpoints(List<Path> runtimeInfoPaths) {
        if (runtimeInfoPaths == null || runtimeInfoPaths.isEmpty()) {
            return List.of();
        }
        Set<String> endpoints = new LinkedHashSet<>();
        for (Path runtimeInfoPath : runtimeInfoPaths) {
            if (runtimeInfoPath == null || !Files.isRegularFile(runtimeInfoPath)) {
                continue;
            }
            try (Reader reader = Files.newBufferedReader(
                    runtimeInfoPath,
                    StandardCharsets.UTF_8
            )) {
                // Gson returns null for an empty file. If engineInfos exists but is not an array,
                // the cast throws and the whole file is skipped by the catch below.
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                if (root == null) {
                    continue;
                }
                JsonArray engineInfos = root.getAsJsonArray("engineInfos");
                if (engineInfos == null) {
                    continue;
                }
                for (JsonElement engineInfo : engineInfos) {
                    if (!engineInfo.isJsonObject()) {
                        continue;
                    }
                    JsonElement url = engineInfo.getAsJsonObject().get("url");
                    if (url == null
                            || !url.isJsonPrimitive()
                            || !url.getAsJsonPrimitive().isString()) {
                        continue;
                    }
                    normalizeLoopbackEndpoint(url.getAsString()).ifPresent(endpoints::add);
                }
            } catch (IOException | RuntimeException ignored) {
                // Skip unreadable or malformed registries.
            }
        }
        return List.copyOf(endpoints);
    }

    private static Optional<String> normalizeLoopbackEndpoint(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            URI parsed = new URI(value.trim());
            String scheme = parsed.getScheme();
            String host = parsed.getHost();
            if (scheme == null || host == null) {
                return Optional.empty();
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            host = host.toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")
                    || !isAllowedLoopbackHost(host)) {
                return Optional.empty();
            }
            if (parsed.getUserInfo() != null || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null) {
                return Optional.empty();
            }
            String path = parsed.getRawPath();
            if (path == null || path.equals("/")) {
                path = "";
            } else {
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
            }
            URI normalized = new URI(
                    scheme,
                    null,
                    host,
                    parsed.getPort(),
                    path,
                    null,
                    null
            );
            return Optional.of(normalized.toASCIIString());
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * URI.getHost returns IPv6 literals in brackets, so those are removed first; only these three
     * exact spellings are accepted.
     */
    private static boolean isAllowedLoopbackHost(String host) {
        String normalizedHost = host;
        if (normalizedHost.startsWith("[") && normalizedHost.endsWith("]")) {
            normalizedHost = normalizedHost.substring(1, normalizedHost.length() - 1);
        }
        return normalizedHost.equals("127.0.0.1")
                || normalizedHost.equals("localhost")
                || normalizedHost.equals("::1");
    }

    private static Path pathFromEnvironment(String name) {
        return pathFromString(System.getenv(name));
    }

    private static Path pathFromProperty(String name) {
        return pathFromString(System.getProperty(name));
    }

    /**
     * Blank or unparseable values yield null instead of throwing, so a bad variable only drops
     * that candidate.
     */
    private static Path pathFromString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Path.of(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void addRuntimeInfoPath(
            Set<Path> candidates,
            Path userDataRoot,
            String applicationDirectory
    ) {
        if (userDataRoot == null) {
            return;
        }
        // Normalizing makes equivalent spellings compare equal in the candidate set.
        candidates.add(userDataRoot
                .resolve(applicationDirectory)
                .resolve(RUNTIME_INFO_FILE)
                .normalize());
    }
}
