package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Stand-in for Fabric Loader: the mods are the {@code fabric.mod.json} files on the classpath, plus
 * the host programs whose stand-ins run beside them. The game directory is the system property
 * {@code standin.gameDir} ({@code run} by default).
 */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private static final Set<String> HOST_MODS = Set.of("minecraft", "fabricloader", "fabric-api", "mtr", "jsblock");

	private final Map<String, JsonObject> modJsons = new LinkedHashMap<>();

	private FabricLoader() {
		try {
			for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					// A later file with the same id replaces the earlier one, where Fabric Loader
					// stops with an error.
					modJsons.put(json.get("id").getAsString(), json);
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
	}

	public Path getConfigDir() {
		return getGameDir().resolve("config");
	}

	public Optional<ModContainer> getModContainer(String id) {
		final JsonObject json = modJsons.get(id);
		// Host mods without a fabric.mod.json give empty here, unlike Fabric Loader.
		return json == null ? Optional.empty() : Optional.of(new ModContainer(json.get("version").getAsString()));
	}

	public boolean isModLoaded(String id) {
		return modJsons.containsKey(id) || HOST_MODS.contains(id);
	}

	/** The entry points of one kind that the mods declare, created as Fabric creates them. */
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		final List<T> result = new ArrayList<>();
		for (JsonObject json : modJsons.values()) {
			final JsonObject entrypoints = json.getAsJsonObject("entrypoints");
			if (entrypoints == null || !entrypoints.has(key)) continue;
			for (JsonElement className : entrypoints.getAsJsonArray(key)) {
				try {
					// Only plain class names work; Fabric's object entries with an adapter fail
					// here.
					result.add(type.cast(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException exception) {
					throw new IllegalStateException("Could not create entry point " + className, exception);
				}
			}
		}
		return result;
	}
}
