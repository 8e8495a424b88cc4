#!/bin/sh
# Makes the replacement servers' media in data/: a 1.5 s mono tone as MP3 (Debian's lame) and
# solid-colour PNGs (python3). Run from stubs/server.
set -e
python3 - <<'PY'
import math, struct, wave, zlib
w = wave.open("/tmp/tone.wav", "wb"); w.setnchannels(1); w.setsampwidth(2); w.setframerate(16000)
w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / 16000))) for i in range(24000)))
w.close()
def png(name, rgb, size=32):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + bytes.fromhex(rgb) * size for _ in range(size))
    open("data/img/%s.png" % name, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
for name, rgb in [("deepdrift", "3F51B5"), ("nightlounge", "8E24AA"), ("bluehour", "1E88E5"), ("garagedays", "E53935"),
                  ("fuzzbox", "FB8C00"), ("cover5001", "43A047"), ("cover5002", "FDD835"), ("cover5003", "00ACC1")]:
    png(name, rgb)
PY
# -t: no Info tag, so a player sees an endless stream when the file is looped
lame --quiet -t -m m -b 8 --resample 16 /tmp/tone.wav data/tone.mp3
