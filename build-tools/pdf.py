#!/usr/bin/env python3
"""Writes a small valid one-page PDF (A4) with its title on the page: pdf.py OUT TITLE"""
import sys

out, title = sys.argv[1], sys.argv[2]
text = title.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')
stream = f"BT /F1 24 Tf 72 760 Td ({text}) Tj ET".encode('latin-1')
objs = [
    b"<< /Type /Catalog /Pages 2 0 R >>",
    b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
    b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
    b" /Resources << /Font << /F1 5 0 R >> >> >>",
    b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
    b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
]
pdf = b"%PDF-1.4\n"
offsets = []
for i, o in enumerate(objs, 1):
    offsets.append(len(pdf))
    pdf += b"%d 0 obj\n" % i + o + b"\nendobj\n"
xref = len(pdf)
pdf += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
pdf += b"".join(b"%010d 00000 n \n" % o for o in offsets)
pdf += b"trailer\n<< /Size %d /Root 1 0 R /Info << /Title (%s) >> >>\nstartxref\n%d\n%%%%EOF\n" % (
    len(objs) + 1, text.encode('latin-1'), xref)
open(out, 'wb').write(pdf)
