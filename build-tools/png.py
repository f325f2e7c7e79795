#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid shape (a filled rectangle or circle) in one colour.
usage: png.py OUT W H RRGGBB [circle]"""
import struct, sys, zlib
out, w, h, col = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4]
circle = len(sys.argv) > 5 and sys.argv[5] == "circle"
r, g, b = (int(col[i:i + 2], 16) for i in (0, 2, 4))
rows = b""
for y in range(h):
    row = b"\0"
    for x in range(w):
        inside = not circle or ((x - w / 2 + .5) ** 2 / (w / 2) ** 2 + (y - h / 2 + .5) ** 2 / (h / 2) ** 2) <= 1
        row += bytes((r, g, b, 255 if inside else 0))
    rows += row
def chunk(t, d):
    return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
with open(out, "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
