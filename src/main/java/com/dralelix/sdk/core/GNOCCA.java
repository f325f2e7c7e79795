package com.dralelix.sdk.core;

/**
 * A first-in first-out byte buffer: bytes are put at the end and peeked or taken from the start.
 * It is not thread safe; users that share one lock it themselves.
 */
public class GNOCCA {

	private byte[] data = new byte[256];
	private int head = 0;
	private int count = 0;

	public GNOCCA() {
	}

	public void put(byte[] bytes) {
		if (bytes == null)
			return;
		if (head + count + bytes.length > data.length) {
			byte[] grown = new byte[Math.max(data.length, 2 * (count + bytes.length))];
			System.arraycopy(data, head, grown, 0, count);
			data = grown;
			head = 0;
		}
		System.arraycopy(bytes, 0, data, head + count, bytes.length);
		count += bytes.length;
	}

	public int bytesCount() {
		return count;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	/** Peeks the byte at position i (0 is the first); 0 past the end. */
	public byte getByte(int i) {
		return (i >= 0 && i < count) ? data[head + i] : 0;
	}

	public byte getByte() {
		return getByte(0);
	}

	/** Peeks the first n bytes (or all there are) without removing them. */
	public byte[] get(int n) {
		n = Math.max(0, Math.min(n, count));
		byte[] out = new byte[n];
		System.arraycopy(data, head, out, 0, n);
		return out;
	}

	/** Removes and returns the first n bytes (or all there are). */
	public byte[] take(int n) {
		byte[] out = get(n);
		head += out.length;
		count -= out.length;
		if (count == 0)
			head = 0;
		return out;
	}

	public void take() {
		take(1);
	}
}
