package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's ModContainer, with its metadata and version. */
public final class ModContainer {
	private final Metadata metadata;

	ModContainer(String version) {
		this.metadata = new Metadata(new Version(version));
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public record Metadata(Version getVersion) {
	}

	public record Version(String getFriendlyString) {
	}
}
