#!/usr/bin/env python3
"""Rewrites the old support-library class names in a jar's classes to their androidx names, in place.

The rating dialog AAR was built against com.android.support:appcompat-v7, which is not served;
its three support classes map one to one onto androidx (what Android's jetifier does).
Usage: jetify.py JAR
"""
import struct, sys, zipfile

MAP = [(b"android/support/v7/app/", b"androidx/appcompat/app/"),
       (b"android/support/v4/content/", b"androidx/core/content/"),
       (b"android/support/v4/graphics/drawable/", b"androidx/core/graphics/drawable/")]
WIDTH = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    count = struct.unpack(">H", data[8:10])[0]
    out, pos, i = [data[:10]], 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in MAP:
                text = text.replace(old, new)
            out.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            out.append(data[pos:pos + 1 + WIDTH[tag]])
            pos += 1 + WIDTH[tag]
        i += 2 if tag in (5, 6) else 1
    out.append(data[pos:])
    return b"".join(out)


jar = sys.argv[1]
with zipfile.ZipFile(jar) as z:
    entries = [(info, z.read(info)) for info in z.infolist()]
with zipfile.ZipFile(jar, "w", zipfile.ZIP_DEFLATED) as z:
    for info, data in entries:
        z.writestr(info, rewrite(data) if info.filename.endswith(".class") else data)
