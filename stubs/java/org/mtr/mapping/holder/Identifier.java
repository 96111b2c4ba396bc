package org.mtr.mapping.holder;

import net.minecraft.class_2960;

/** Stand-in for MTR's mapped Identifier over Minecraft's. */
public final class Identifier {
	public final class_2960 data;

	public Identifier(String id) {
		this.data = new class_2960(id);
	}

	public String getNamespace() {
		return data.method_12836();
	}

	public String getPath() {
		return data.method_12832();
	}
}
