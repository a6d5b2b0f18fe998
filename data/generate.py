# Writes every resource file of the game into src/main/resources from data/description.py.
# Run from anywhere: python3 data/generate.py
import os
import struct
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from description import *  # noqa: E402,F403

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def ints(values):                       # s32 big-endian; tokens like 0xFF000004 wrap to negative
    return b"".join(struct.pack(">I", v & 0xFFFFFFFF) for v in values)


def utf(text):                          # u16 byte length + UTF-8
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def palettes():                         # u8 count, then per palette u8 size + (size-1) RGB565
    out = bytes([len(PALETTES)])
    for entries in PALETTES:
        out += bytes([len(entries) + 1]) + struct.pack(">%dH" % len(entries), *entries)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-28s %6d bytes" % (name, len(data)))


def main():
    os.makedirs(OUT, exist_ok=True)
    el, idx, it = [0] * 36, [0] * 367, [0] * 233

    idx[0:46] = [k + 50 if k else 0 for k in KEYS]

    # "l": each section's labels back to back; intTable[0..5] = byte offset of each section
    idx[46:53] = SECTIONS
    text = b""
    for s in range(6):
        it[s] = len(text)
        text += b"".join(utf(LABELS.get(n, "")) for n in range(SECTIONS[s], SECTIONS[s + 1]))
    write("l", text)

    write("b1", ints(B1))
    write("p", palettes())

    # g0..g3: u16 W, u16 H, u8 palette 0, W*H colour bytes, u8 count, transform codes
    slot, slots = 0, {}
    for pack, frames in enumerate(PACKS):
        idx[53 + pack] = slot
        data = b""
        for image, w, h, colour, copies in frames:
            slots[image] = slot
            data += struct.pack(">HHB", w, h, 0) + bytes([colour]) * (w * h)
            data += bytes([len(copies)]) + bytes(copies)
            slot += 1 + len(copies)
        write("g%d" % pack, data)
    idx[53 + len(PACKS):63] = [slot] * (63 - 53 - len(PACKS))    # end of g3; g4..g8 empty
    for image, same in IMAGE_ALIASES.items():
        slots[image] = slots[same]
    for image in range(52):                                       # image id -> slot
        idx[63 + image] = slots.get(image, 0)

    # "s": each song's elements back to back; element offsets, sizes, types and slots in "i"
    midi = bytes.fromhex(MIDI.replace(" ", ""))
    sound = b""
    for song in range(3):
        elements = sorted(e for e in SOUNDS if SOUNDS[e][0] == song)
        first, last = elements[0], elements[-1]
        idx[115 + song], idx[118 + song] = last - first + 1, first
        it[6 + first] = len(sound)
        for e in elements:
            el[4 + e], idx[121 + e], it[68 + e] = 1, SOUNDS[e][1], len(midi)
            sound += midi
    write("s", sound)

    # menus: node area idx[152..224], node of menu m at idx[225 + m]
    nodes = []
    for menu, (title, content) in sorted(MENUS.items()):
        idx[225 + menu] = len(nodes)
        if isinstance(content, list):
            nodes += [0, title, len(content)] + content
        else:
            nodes += [1, title, 1, content]                       # text page, body label
    idx[152:152 + len(nodes)] = nodes
    for c in range(32):
        idx[239 + 4 * c:243 + 4 * c] = COMMANDS.get(c, (0, 0, HIDDEN, 0))

    # chapter files and the chapter tables of "i" (intTable[102..227])
    entry_ids = []
    for ch in range(12):
        files = {n: f for n, f in CHAPTERS.items() if f[0] == ch}
        entries = list(dict.fromkeys(e for f in files.values() for e in f[1]))
        keys = [k for f in files.values() for k in f[2]]
        images = [i[0] for f in files.values() for i in f[3]]
        it[150 + 4 * ch:153 + 4 * ch] = [int(bool(entries)), int(bool(images)), int(bool(keys))]
        if entries:                     # this chapter's entry ids at intTable[222 + base ...]
            it[198 + ch], it[210 + ch] = len(entry_ids), len(entries)
            entry_ids += entries
        if keys:
            it[102 + ch], it[114 + ch] = min(keys), max(keys) - min(keys) + 1
        if images:
            it[126 + ch], it[138 + ch] = min(images), max(images) - min(images) + 1
        for name, (_, data, strings, pictures) in files.items():
            sizes = [4 * len(data[e]) for e in entries]
            offsets = [8 * len(entries) + sum(sizes[:i]) for i in range(len(entries))]
            write(name + "_0.2", ints(sizes + offsets) + b"".join(ints(data[e]) for e in entries))
            if strings:
                write(name + "_0.1", ints([len(strings)] + list(strings))
                      + b"".join(utf(t) for t in strings.values()))
            if pictures:
                # n, ids, formats (palette 0), widths, heights, pixel offsets, palettes, pixels
                n = len(pictures)
                head = 4 + 17 * n + len(palettes())
                offsets = [head + sum(w * h for _, w, h, _ in pictures[:i]) for i in range(n)]
                write(name + "_0.0", ints([n] + [p[0] for p in pictures]) + bytes(n)
                      + ints([p[1] for p in pictures] + [p[2] for p in pictures] + offsets)
                      + palettes() + b"".join(bytes([c]) * (w * h) for _, w, h, c in pictures))
    it[222:222 + len(entry_ids)] = entry_ids

    write("i", bytes(el) + struct.pack(">367h", *idx) + ints(it))


main()
