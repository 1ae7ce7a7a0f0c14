"""Generates the level file src/main/resources/l: entries 0-5 maps, 6-11 object lists and
12-17 dialog text of missions 1-6 (GameScreen.loadMap, loadLevel, loadDialog).

Units: a tile is 8 world px; record X, Z and the position params are screen px (2 x world px).
Row F is a floor: standing actors have their feet at world Z = 8F - 1, like the player.
Terminal records go before the player's: actors update in record order, and a terminal must
see the action key before the player's grab code uses it (else the retinal scanner never works).
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gendata import (OUT, pack, TILE_CODES, T_EMPTY as E, T_NICHE as NICHE, T_SOLID as S,
                     T_LIP_R as LIP_R, T_LIP as LIP, T_LIP_L as LIP_L, T_LADDER as LADDER,
                     T_LADDER_TOP as TOP)


class Map:
    """Cells hold tile graphic indices; the header lists gfx 0..8, so cell value == gfx index."""

    def __init__(self, w, h):
        self.w, self.h, self.c = w, h, bytearray([S]) * (w * h)

    def box(self, x0, y0, x1, y1, g=E):   # inclusive rectangle
        for y in range(y0, y1 + 1):
            self.c[y * self.w + x0:y * self.w + x1 + 1] = bytes([g]) * (x1 - x0 + 1)

    def hall(self, x0, x1, f, h=9):       # open rows f-h .. f-1 over floor row f
        self.box(x0, f - h, x1, f - 1)

    def block(self, x0, x1, f):           # 4 high block; plain edges: a solid lip needs open space below
        self.box(x0, f - 4, x1, f - 1, S)

    def wall(self, x, f):                 # 3 solid + a lip grabbable from both sides
        self.box(x, f - 3, x, f - 1, S)
        self.box(x, f - 4, x, f - 4, LIP)

    def niche(self, x0, x1, f):
        self.box(x0, f - 3, x1, f - 1, NICHE)

    def ladder(self, x, top, bottom):     # top floor row .. bottom floor row
        self.box(x, top, x, top, TOP)
        self.box(x, top + 1, x, bottom - 1, LADDER)

    def lintel(self, x, f, y0=1):         # wall down to f-5 over a door or laser
        self.box(x, y0, x, f - 5, S)

    def data(self):
        n = len(TILE_CODES)
        return bytes([self.w, self.h, n]) + struct.pack('<%dH' % n, *range(n)) + bytes(self.c)


# Records: [typeId, 2*X, 2*Z, p0..]; positions below in tiles, c = column, f = floor row.
def R(t, x, z, *p): return [t, 2 * x, 2 * z] + list(p)
def cx(c): return 8 * c + 4                  # column centre, world px
def ft(f): return 8 * f - 1                  # feet on floor row f, world px
def spawn(c, f): return R(0, cx(c), ft(f), 0)
def brief(n): return R(100, 0, 0, 1, *([1] * n + [0]))      # pages = dialog 0..n-1
def guard(k, c, f, a, b, w=30): return R(k, cx(c), ft(f), 2 * cx(a), 2 * cx(b), w, w, 0)
def term(c, f, ev, scanner=0, d=-1): return R(4, cx(c), ft(f), ev, scanner, d + 1)
def door(c, f, tag): return R(20, 8 * c, 8 * f, 0, tag)
def lift(c, top, bottom, tag): return R(7, 8 * c, ft(top), 2 * ft(top), 2 * ft(bottom), tag)  # stops at feet level
def mine(c, f): return R(6, cx(c), ft(f))
def turret(c, f, wl=60, wr=60): return R(8, cx(c), ft(f), wl, wr)
def sentry(c, f): return R(21, cx(c), 8 * f - 40, 50, 30, 50)      # under a ceiling at f-6
def laser(c, f, on=40, off=40): return R(50, cx(c), 8 * f - 32, 2 * cx(c), 16 * f, on, off)
def spawner(c, f, a, b): return R(60, cx(c), ft(f), 2 * cx(a), 2 * cx(b), 30)
def item(c, f, kind): return R(70, cx(c), ft(f), kind)       # 0 health 1 ammo 2 grenades 3 rifle
def prop(c, f): return R(1000, cx(c), ft(f), 0, 0)
def zone(a, b, f, ev, d=-1): return R(10, 8 * a, 8 * f - 32, 16 * b + 16, 16 * f, ev, d + 1, 1)
def check(a, b, f): return R(13, 8 * a, 8 * f - 32, 16 * b + 16, 16 * f, 2 * cx(a), 2 * ft(f), 1)
def exit_(a, b, f): return zone(a, b, f, 500)   # no text: startText would undo the win state


def mission1():
    m = Map(74, 12)
    m.hall(1, 72, 10)
    m.block(5, 7, 10)
    m.wall(9, 10)
    m.niche(11, 12, 10)
    m.lintel(22, 10)
    m.ladder(23, 5, 10)
    m.box(24, 5, 28, 5, S)              # walkway over the mine, lips at its ends
    m.box(24, 5, 24, 5, LIP_R)
    m.box(28, 5, 28, 5, LIP_L)
    m.lintel(34, 10)
    m.niche(34, 34, 10)                 # under the laser
    m.box(53, 1, 59, 4, S)              # low ceiling for the camera
    m.niche(53, 54, 10)                 # in the camera's view
    m.lintel(70, 10)
    o = [spawn(2, 10), brief(3), prop(1, 10), zone(4, 4, 10, 0, 3), item(6, 6, 0),
         zone(10, 11, 10, 0, 4), guard(1, 15, 10, 10, 17),
         check(18, 19, 10), item(19, 10, 1), zone(20, 20, 10, 0, 5), term(20, 10, 1, 0, 10),
         door(22, 10, 1), zone(23, 23, 10, 0, 6), mine(26, 10), lift(29, 5, 10, 3),
         zone(32, 33, 10, 0, 7), laser(34, 10), zone(35, 35, 10, 0, 13),
         guard(2, 39, 10, 36, 42), spawner(44, 10, 41, 47), check(46, 47, 10),
         zone(48, 49, 10, 0, 12), turret(50, 10), zone(52, 52, 10, 0, 8), sentry(56, 10),
         zone(61, 62, 10, 0, 9), guard(3, 64, 10, 61, 67), term(68, 10, 2, 1, 11),
         door(70, 10, 2), exit_(71, 72, 10)]
    t = ["Training ground.", "Cross it to the far end.", "Stay out of sight.",
         "Press UP at a wall\nto climb a ledge.", "Press UP in a dark\nniche to hide.",
         "Use the computer\nto open the door.",
         "Mine ahead! Climb\nthe ladder and take\nthe walkway.",
         "Wait until the\nlaser is off.", "Cameras look one\nway at a time.",
         "Grab the officer\nand drag him to\nthe eye scanner.",
         "Door unlocked.", "Scan accepted.",
         "Step past the\nturret while it\nlooks away.", "Elite guards look\nboth ways."]
    return m, o, t


def mission2():
    m = Map(94, 12)
    m.hall(1, 92, 10)
    m.niche(8, 9, 10)
    m.block(20, 22, 10)
    m.box(42, 1, 50, 6, S)              # low corridor
    m.niche(46, 47, 10)
    m.lintel(57, 10)
    o = [spawn(2, 10), brief(2), zone(4, 5, 10, 0, 2), guard(1, 12, 10, 6, 16),
         item(21, 6, 1), guard(1, 21, 6, 20, 22), guard(2, 30, 10, 25, 35), check(38, 39, 10), guard(1, 45, 10, 43, 49),
         item(52, 10, 0), term(55, 10, 1, 0, 3), door(57, 10, 1), zone(58, 58, 10, 1),  # it shuts again
         guard(3, 65, 10, 60, 70),
         guard(1, 74, 10, 70, 77), zone(86, 87, 10, 0, 4), term(90, 10, 500)]
    t = ["Reach the archive.", "Copy the data there.", "Guards patrol here.\nUse the dark.",
         "Door unlocked.", "Use the terminal\nto copy the data."]
    return m, o, t


def two_floors(w, h, f1, x1, f2, x2, lad):
    """Solid map, upper hall 1..x1 on floor f1, lower hall x2..w-2 on f2, ladder between."""
    m = Map(w, h)
    m.hall(1, x1, f1, 5)
    m.hall(x2, w - 2, f2, 5)
    m.ladder(lad, f1, f2)
    return m


def mission3():
    m = two_floors(70, 25, 9, 45, 20, 38, 42)
    m.niche(17, 18, 9)
    m.niche(52, 53, 20)
    o = [spawn(2, 9), brief(2), zone(3, 4, 9, 0, 2), guard(1, 20, 9, 10, 25),
         zone(39, 41, 9, 0, 3), check(40, 43, 20), guard(2, 48, 20, 44, 54), item(50, 20, 1),
         exit_(66, 67, 20)]
    t = ["Enter the lower lab.", "Leave by the east exit.", "Find the ladder\ndown to the lab.",
         "Crouch on the top\nof a ladder and\npress DOWN."]
    return m, o, t


def mission4():
    m = two_floors(60, 40, 12, 40, 34, 30, 36)
    m.niche(14, 15, 12)
    m.niche(47, 48, 34)
    o = [spawn(2, 12), brief(3), zone(3, 4, 12, 0, 3), guard(1, 18, 12, 8, 22),
         guard(3, 28, 12, 26, 33), check(34, 37, 34), guard(2, 42, 34, 38, 45),
         term(57, 34, 500)]
    t = ["No weapons this time.", "Sneak to the vault.", "Avoid every guard.",
         "No gun here. Use\nthe shadows and\ngrab guards."]
    return m, o, t


def mission5():
    m = two_floors(46, 40, 10, 30, 34, 20, 26)
    m.lintel(22, 10, 5)
    o = [spawn(2, 10), brief(2), item(5, 10, 2), zone(3, 4, 10, 0, 2), guard(1, 12, 10, 8, 19),
         laser(22, 10, 200, 40), check(24, 28, 34), item(29, 34, 2), sentry(32, 34),
         turret(36, 34), guard(2, 39, 34, 38, 41), exit_(42, 43, 34)]
    t = ["Grenades issued.", "Blow up the defences.",
         "Grenades wreck\nturrets, cameras\nand lasers."]
    return m, o, t


def mission6():
    m = two_floors(60, 40, 14, 36, 36, 28, 33)
    m.niche(24, 25, 14)
    o = [spawn(2, 14), brief(2), item(4, 14, 3), zone(3, 5, 14, 0, 2), guard(1, 13, 14, 11, 16),
         zone(30, 32, 14, 0, 3), check(31, 35, 36), guard(2, 40, 36, 37, 43),
         guard(1, 44, 36, 43, 45), term(57, 36, 500)]
    t = ["Take the sniper rifle.", "Clear the way out.",
         "Switch to the rifle\nto hit guards from\nafar.", "A ladder leads\ndown to the exit."]
    return m, o, t


def record(v):
    assert 0 < len(v) <= 16, v
    return bytes([len(v)]) + struct.pack('<%dh' % len(v), *v)


def text(lines):
    assert len(lines) <= 31
    return b''.join(b''.join(s.encode('ascii') + b'\r\n' for s in e.split('\n')) + b'\r\n'
                    for e in lines)


def main():
    ms = [mission1(), mission2(), mission3(), mission4(), mission5(), mission6()]
    # terminals first: updated before the player, they take the action key (keysDown) from it
    objs = [sorted(o, key=lambda v: v[0] != 4) for m, o, t in ms]
    entries = [m.data() for m, o, t in ms] + [b''.join(map(record, o)) for o in objs] + \
        [text(t) for m, o, t in ms]
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'l'), 'wb') as f:
        f.write(pack(entries))


if __name__ == '__main__':
    main()
