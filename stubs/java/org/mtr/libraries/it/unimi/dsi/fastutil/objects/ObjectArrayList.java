package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

/** Stand-in for MTR's relocated fastutil: the real fastutil class under MTR's package. */
public class ObjectArrayList<K> extends it.unimi.dsi.fastutil.objects.ObjectArrayList<K> {
	public ObjectArrayList() {
		super();
	}
}
