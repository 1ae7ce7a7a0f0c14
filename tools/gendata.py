"""Generates placeholder boot data (i, s0, s1, s2, d, 0-2.mid) into src/main/resources."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Tile graphic index (s0 sheet 0 frame, map gfx[] value) -> tile code in tileTable.
TILE_CODES = [0, 6, 8, 10, 11, 12, 14, 15, -1]
(T_EMPTY, T_NICHE, T_SOLID, T_LIP_R, T_LIP, T_LIP_L,
 T_LADDER, T_LADDER_TOP, T_VOID) = range(len(TILE_CODES))


def pack(entries):
    """Packed container: u16 K, K x u32 offsets (K = N + 1), then the entries back to back."""
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries)


def rle(n, c):
    """Format 9985 pixels: n pixels of palette colour c, in runs of at most 127."""
    out = b''
    while n:
        k = min(n, 127)
        out += bytes((128 + k, c))
        n -= k
    return out


def sheet(pals, frames, anims=()):
    """pals: palettes (lists of ARGB4444); frames: (w, h, ax, ay, colour); anims: lists of
    (frame, duration, eventTick, eventCode) records."""
    b = struct.pack('<HHBB', 9985, 0, len(pals), len(pals[0]))
    b += b''.join(struct.pack('<%dH' % len(p), *p) for p in pals)
    b += struct.pack('<H', len(frames))
    b += b''.join(struct.pack('<BBbb', *f[:4]) for f in frames)
    for w, h, _, _, c in frames:
        assert 0 < w * h <= 8192
        px = rle(w * h, c)
        b += struct.pack('<h', len(px)) + px
    b += struct.pack('<H', sum(map(len, anims)))
    b += b''.join(struct.pack('<BbbB', *r) for a in anims for r in a)
    b += struct.pack('<H', len(anims))
    first = 0
    for a in anims:
        b += struct.pack('<hh', len(a), first)
        first += len(a)
    return b


def an(frames, dur=2, ev=None):
    """One animation: frame ids, a duration (or one per frame) and {position: (tick, code)}."""
    durs = dur if isinstance(dur, list) else [dur] * len(frames)
    ev = ev or {}
    return [(f, d) + ev.get(i, (-1, 255)) for i, (f, d) in enumerate(zip(frames, durs))]


def anims(table, count):
    """Dict of id -> animation, padded with a still frame 0 up to count animations."""
    return [table.get(i, an([0], 0)) for i in range(count)]


def pal(*colours):
    return [0x0000] + list(colours)  # colour 0 is transparent


BODY, CROUCH, LYING = (16, 48, 8, 48), (16, 32, 8, 32), (40, 12, 20, 12)

# sprites[0]: player. Frames: 0 stand, 1 crouch, 2 stand action, 3 crouch action, 4 lying.
ST, CR, AC, CA, LY = range(5)
STEP0 = {1: (2, 0), 3: (2, 0)}      # anim 2: 341 units/tick, code 0 every 6 ticks = 8 px
STEP = {1: (3, 0), 3: (3, 0)}       # anims 4, 21: 256 units/tick, code every 8 ticks = 8 px
LEAP = {i: (0, c) for i, c in enumerate([0, 1, 1, 2, 2, 3, 10])}  # rise 7 px, fall 7, land
PLAYER = anims({
    1: an([ST] * 3), 2: an([ST, AC, ST, AC], 3, STEP0), 3: an([ST, AC], 1, {1: (0, 0)}),
    4: an([CR, CA, CR, CA], 4, STEP), 5: an([CR], 0), 6: an([ST, ST]), 7: an([AC, ST, ST]),
    8: an([CR, CR]), 9: an([CA, CR, CR]), 10: an([ST] * 4), 11: an([ST] * 4),
    12: an([ST] * 7, 2, LEAP), 13: an([CR, CR, ST]), 16: an([CR] + [ST] * 4),
    17: an([ST] * 3), 18: an([CR]), 19: an([ST, ST]), 20: an([CR, CR]),
    21: an([ST, AC, ST, AC], 4, STEP), 24: an([ST] * 3), 26: an([AC, AC, ST], 3),
    27: an([ST, CR, LY], [3, 3, 0]), 28: an([AC, ST, AC, ST]), 29: an([ST, AC, ST, AC], 1),
    30: an([ST] * 3), 31: an([CR, ST, ST]), 32: an([ST] * 4), 34: an([ST, ST]),
    35: an([AC, AC, ST]), 36: an([AC, AC, ST]), 38: an([ST, AC], 3), 39: an([ST, AC], 3),
    40: an([AC, AC, ST], 3), 41: an([ST, ST, AC, ST], 2, {2: (0, 0)}),
    42: an([CR, CR, CA, CR], 2, {2: (0, 0)}), 44: an([AC, ST, ST]),
}, 45)

# sprites[1]: guards; palette 1 draws type 458755, palette 2 type 458756.
GUARD = anims({
    0: an([ST] * 4, 3), 1: an([ST, AC, ST, ST, ST, ST], 3, {1: (0, 0)}),
    2: an([CR, CA, CR, CR, CR, CR], 3, {1: (0, 0)}), 4: an([ST] * 8, 3), 5: an([ST] * 4, 3),
    6: an([CA, CR, CR], 3), 7: an([CR, LY, LY], [3, 3, 0]), 8: an([AC, ST, ST], 3),
    9: an([ST, ST], 6), 10: an([AC, ST], 3), 12: an([ST, ST], 3),
    13: an([CR, LY, LY], [3, 3, 0]), 14: an([ST, AC]), 15: an([LY, CR, CR, ST], 3),
}, 16)

PROP = [(16, 16, 8, 16, 1), (32, 16, 16, 16, 1), (16, 32, 8, 32, 1), (32, 32, 16, 32, 1)]
STILL = [an([0], 0)]

# sprites[1..27] = s2 entries 0..26: (palettes, frames, animations)
S2 = [
    ([pal(0xF678, 0xF456, 0xFCC8, 0xF444), pal(0xFA55, 0xF833, 0xFEA8, 0xF444),
      pal(0xFCA4, 0xFA82, 0xFFE8, 0xF444)],
     [BODY + (1,), CROUCH + (2,), BODY + (3,), CROUCH + (3,), LYING + (4,)], GUARD),
    ([pal(0xF888, 0xF666, 0xFF80, 0xF433)],   # 2 turret: 0 right, 4 left; 1 burst; 2 wreck
     [(24, 40, 12, 40, 1), (24, 40, 12, 40, 2), (24, 40, 12, 40, 3), (24, 16, 12, 16, 4)],
     [an([0, 1, 1, 1, 0, 1, 1, 1], 3), an([2, 0, 2, 0]), an([3], 0)]),
    ([pal(0xFF00, 0xFFF0, 0xFF80, 0xF0FF, 0xFFFF, 0xF0F0, 0xF88F)],   # 3 marks
     [(12, 12, 6, 12, i + 1) for i in range(7)], [an([i] * 4, 3) for i in range(7)]),
    ([pal(0xFFF8, 0xFFC4, 0xFF80, 0xF840)],   # 4 blast
     [(24, 24, 12, 12, 1), (40, 40, 20, 20, 2), (48, 48, 24, 24, 3), (32, 32, 16, 16, 4)],
     [an([0, 1, 2, 3])]),
    ([pal(0xFFFF, 0xFFC0)], [(8, 8, 4, 4, 1), (12, 12, 6, 6, 2)], [an([0, 1, 0])]),  # 5 impact
    ([pal(0xF363, 0xF5A5)], [(6, 6, 3, 3, 1), (6, 6, 3, 3, 2)], [an([0, 1])]),  # 6 grenade
] + [([pal(c)], [(12, 12, 6, 12, 1)], STILL)  # 7-10 pickups: health, ammo, grenades, sniper
     for c in (0xFF44, 0xFFC4, 0xF4C4, 0xF4CF)] + [
    ([pal(0xF999)], [(48, 8, 0, 0, 1)], STILL),   # 11 lift
    ([pal(0xF555, 0xFF00)], [(12, 6, 6, 6, 1), (12, 6, 6, 6, 2)],   # 12 mine
     [an([0], 0), an([1, 0, 1, 0]), an([1, 0], 3)]),
    ([pal(0xFA44)], [(8, 8, 4, 4, 1)] * 4, [an([i], 0) for i in range(4)]),   # 13 laser
    ([pal(0xF888, 0xFAA6, 0xFCC8)], [(16, 12, 8, 0, c) for c in (1, 2, 3, 2)],   # 14 sentry
     [an([0, 1, 2, 3], 1)]),
    ([pal(0xF777)], [(16, 64 - 8 * i, 0, 64, 1) for i in range(8)],   # 15 door
     [an(list(range(8)), [0] + [2] * 6 + [0]), an(list(range(7, -1, -1)), [0] + [2] * 6 + [0])]),
    ([pal(0xF544, 0xF766)], [(16, 48, 0, 48, 1), (16, 48, 0, 48, 2)],   # 16 spawner
     [an([0, 1, 1, 0], 3, {2: (0, 0)}), an([0], 0)]),
    ([pal(0xF48A)], [(16, 24, 8, 24, 1)], STILL),   # 17 computer
    ([pal(0xF8A4)], [(16, 24, 8, 24, 1)], STILL),   # 18 retinal scanner
] + [([pal(c)], PROP, [an([0, 1], 4), an([2, 3], 4)])   # 19-27 props
     for c in (0xF753, 0xF575, 0xF557, 0xF775, 0xF577, 0xF757, 0xF666, 0xF864, 0xF486)]

PLAYER_SHEET = ([pal(0xF4A4, 0xF383, 0xFEE4, 0xF822)],
                [BODY + (1,), CROUCH + (2,), BODY + (3,), CROUCH + (3,), LYING + (4,)], PLAYER)


def s0():
    tiles = [0xF223, 0xF112, 0xF665, 0xF786, 0xF553, 0xF768, 0xF840, 0xFA62, 0xF000]
    band = lambda base: [base + 0x111 * i for i in range(8)]
    return pack([
        sheet([tiles], [(16, 16, 0, 0, i) for i in range(len(TILE_CODES))]),
        sheet([band(0xF112)], [(176, 26, 0, 0, i) for i in range(8)]),
        sheet([band(0xF201)], [(176, 26, 0, 0, i) for i in range(8)]),
        # 6 frames: SpriteSheet.load pre-draws each at (0, 0) into a w x h image, so anchors stay 0
        sheet([pal(0x30F0, 0xFF00, 0xF800)], [(48, 48, 0, 0, 1)] * 4 + [(8, 8, 0, 0, 2), (8, 8, 0, 0, 3)]),
        sheet([pal(0xFCCC, 0xF4C4, 0xF4CF)], [(14, 10, 0, 0, 1), (8, 10, 0, 0, 2), (26, 10, 0, 0, 3)]),
    ])


def font():
    """fontData[96 x 8 row bytes], fontWidth[96], fontHeight[96]: 3x6 blocks, space blank.
    3 px (advance 4) keeps "LOADING" at x 143 inside the 176 px screen."""
    shown = range(1, 95)
    data = b''.join((b'\x07' * 6 + b'\0\0') if g in shown else b'\0' * 8 for g in range(96))
    return data + bytes(3 if g in shown else 0 for g in range(96)) + \
        bytes(6 if g in shown else 0 for g in range(96))


def png(w, h, size, bands):
    """RGBA PNG of w x h, rows coloured by (rowCount, (r, g, b, a)) bands, padded to size."""
    rows = [c for n, c in bands for _ in range(n)]
    raw = b''.join(b'\0' + bytes(c) * w for c in rows[:h])
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    gap = size - len(out) - 12
    assert gap == 0 or gap >= 20, (w, h, gap)
    if gap:
        out += chunk(b'tEXt', b'Comment\0'.ljust(gap - 12, b'.'))
    return out + chunk(b'IEND', b'')


# (w, h, slot size, bands) for the six slots of i
IMAGES = [
    (140, 10, 240, [(10, (40, 120, 40, 255))]),                   # 0 loading strip
    (100, 60, 363, [(60, (60, 90, 60, 255))]),                    # 1 splash
    (160, 48, 1320, [(48, (40, 160, 40, 255))]),                  # 2 logo
    (20, 72, 1064, [(18, (0, 200, 0, 255)), (18, (220, 220, 0, 255)),
                    (18, (240, 130, 0, 255)), (18, (230, 0, 0, 255))]),   # 3 stealth meter
    (48, 8, 111, [(8, (80, 220, 80, 255))]),                      # 4 sniper label top
    (48, 8, 111, [(8, (80, 220, 80, 255))]),                      # 5 sniper label bottom
]

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0'


def main():
    files = {
        'i': b''.join(png(*img) for img in IMAGES),
        's0': s0(),
        's1': pack([sheet(*PLAYER_SHEET)]),
        's2': pack([sheet(*s) for s in S2]),
        'd': pack([font(), bytes(c & 0xff for c in TILE_CODES)]),
    }
    assert len(files['i']) == 3209 and len(S2) == 27
    for n in range(3):
        files['%d.mid' % n] = MIDI
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-6s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
