package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for Minecraft's PacketByteBuf (class_2540): Minecraft's encodings over a netty ByteBuf. */
public class class_2540 {
	/**
	 * A wrapper, not a ByteBuf subclass as in the game, so only the methods shown here exist.
	 */
	private final ByteBuf buffer;

	public class_2540(ByteBuf buffer) {
		this.buffer = buffer;
	}

	/** Host side: what arrives at the other end of a connection. */
	public class_2540 copy() {
		return new class_2540(buffer.copy());
	}

	public void method_10804(int value) {
		while ((value & ~0x7F) != 0) {
			buffer.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		buffer.writeByte(value);
	}

	public int method_10816() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) throw new IllegalStateException("VarInt too big");
			final byte next = buffer.readByte();
			value |= (next & 0x7F) << shift;
			if ((next & 0x80) == 0) return value;
		}
	}

	public void method_10797(UUID uuid) {
		buffer.writeLong(uuid.getMostSignificantBits());
		buffer.writeLong(uuid.getLeastSignificantBits());
	}

	public UUID method_10790() {
		return new UUID(buffer.readLong(), buffer.readLong());
	}

	public void method_10788(String value, int maxLength) {
		// Failures throw IllegalArgumentException here; the game's PacketByteBuf throws netty's
		// EncoderException.
		if (value.length() > maxLength) throw new IllegalArgumentException("String too big (" + value.length() + " > " + maxLength + ")");
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (" + bytes.length + " bytes)");
		method_10804(bytes.length);
		buffer.writeBytes(bytes);
	}

	public String method_10800(int maxLength) {
		final int length = method_10816();
		// These read failures throw IllegalStateException, where the game throws netty's
		// DecoderException.
		if (length < 0 || length > maxLength * 3 || length > buffer.readableBytes()) {
			throw new IllegalStateException("Invalid string length " + length);
		}
		final String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
		buffer.skipBytes(length);
		if (value.length() > maxLength) throw new IllegalStateException("String too long (" + value.length() + " > " + maxLength + ")");
		return value;
	}

	/**
	 * These writers return nothing, while the game's PacketByteBuf returns itself for chaining.
	 */
	public void method_52974(long value) {
		buffer.writeLong(value);
	}

	public void method_52940(double value) {
		buffer.writeDouble(value);
	}

	public void method_52964(boolean value) {
		buffer.writeBoolean(value);
	}

	public void method_53002(int value) {
		buffer.writeInt(value);
	}

	public void method_52997(int value) {
		buffer.writeByte(value);
	}

	public void method_52983(byte[] bytes) {
		buffer.writeBytes(bytes);
	}

	public void method_52979(byte[] destination) {
		buffer.readBytes(destination);
	}

	public void method_52952(int index, byte[] destination) {
		buffer.getBytes(index, destination);
	}

	public long readLong() {
		return buffer.readLong();
	}

	public double readDouble() {
		return buffer.readDouble();
	}

	public boolean readBoolean() {
		return buffer.readBoolean();
	}

	public int readInt() {
		return buffer.readInt();
	}

	public short readUnsignedByte() {
		return buffer.readUnsignedByte();
	}

	public int writerIndex() {
		return buffer.writerIndex();
	}

	public int readableBytes() {
		return buffer.readableBytes();
	}

	public boolean isReadable() {
		return buffer.isReadable();
	}

	public boolean release() {
		return buffer.release();
	}
}
