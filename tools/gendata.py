#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the tables below.

Run from the project root: python3 tools/gendata.py
Files: a (actor animations), e (Stage animations), ka (scripted keys per level),
ifeng.data (version record) and flat-colour placeholder PNGs.
Formats: see the comments here and Animation.load, KeyInput.loadScripts, DataFileLoader.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

NOBOX = (0, 0, 0, 0)


def ev(a=0, c=0, d=0):
    """Frame events: a = knock-back kind, c = step speed, d = 1 on an attack frame."""
    return a | c << 8 | d << 12


def block(part, box):
    """A flat block of colour `part` filling box {x1, y1, x2, y2} (relative to the foot point)."""
    return (part, box[0], box[1], box[2] - box[0], box[3] - box[1])


def fr(dur, blocks, a=NOBOX, b=NOBOX, e=0):
    """One frame: duration in ticks, blocks drawn in order, body box, attack box, events."""
    return (dur, tuple(blocks), a, b, e)


def sh(v):
    return struct.pack(">H", v & 0xFFFF)


def i32(v):
    return struct.pack(">I", v & 0xFFFFFFFF)


class Bank:
    """An animation bank: parts shared by all sections (one part per colour, one image per block size)."""

    def __init__(self, colours):
        self.names = [n for n, c in colours]
        self.colours = [c for n, c in colours]
        self.sizes = [[] for n in colours]
        self.sections = []

    def section(self, sequences):
        self.sections.append(sequences)

    def image(self, part, w, h):
        p = self.names.index(part)
        if (w, h) not in self.sizes[p]:
            self.sizes[p].append((w, h))
        return p, self.sizes[p].index((w, h))

    def encode_section(self, sequences):
        slots, refs, tiles = [], [], []
        boxes_a, boxes_b = [NOBOX], [NOBOX]
        frames = []

        def index(lst, item):
            if item not in lst:
                lst.append(item)
            return lst.index(item)

        for s in sequences:
            for dur, blocks, a, b, e in s:
                layer = []
                for part, x, y, w, h in blocks:
                    p, img = self.image(part, w, h)
                    index(slots, p)
                    r = index(refs, (p << 16) | img)
                    layer.append((r & 1023) << 18 | (x & 511) << 9 | (y & 511))
                t = index(tiles, (index(boxes_a, a), index(boxes_b, b), tuple(layer)))
                frames.append(((dur & 31) << 10 | t, e))
        assert len(tiles) < 1024 and len(refs) < 1024 and max(len(boxes_a), len(boxes_b)) < 256

        out = sh(len(slots)) + b"".join(sh(p) for p in slots)
        out += sh(0) * len(slots) + b"\0" * len(slots)        # no extra / variant parts
        out += sh(len(refs)) + b"".join(i32(r) for r in refs)
        out += sh(len(tiles)) + bytes(v for a, b, l in tiles for v in (a, b))
        out += bytes(len(l) for a, b, l in tiles)
        start = 0
        for a, b, l in tiles:
            out += sh(start)
            start += len(l)
        out += sh(start)
        allcells = [c for a, b, l in tiles for c in l]
        out += sh(len(allcells)) + b"".join(i32(c) for c in allcells)
        out += sh(len(sequences)) + b"\0" * len(sequences) + bytes(len(s) for s in sequences)
        start = 0
        for s in sequences:
            out += sh(start)
            start += 2 * len(s)
        out += sh(start)
        out += sh(len(frames)) + b"".join(sh(f) + sh(e) for f, e in frames)
        out += sh(len(boxes_a)) + sh(len(boxes_b))
        out += b"".join(sh(v) for box in boxes_a + boxes_b for v in box)
        out += sh(0)                                           # no sub-sequences
        return out

    def encode(self):
        bodies = [self.encode_section(s) for s in self.sections]   # fills self.sizes first
        out = sh(len(bodies)) + sh(len(self.names))
        for c, sizes in zip(self.colours, self.sizes):
            out += i32(c) + sh(len(sizes)) + b"".join(sh(w) + sh(h) for w, h in sizes)
        start = 0
        for body in bodies:
            out += i32(start)
            start += len(body)
        return out + i32(start) + b"".join(bodies)


# ---- bank "a": animation id = section index (see notes/ANIMS.md) ----

A = Bank([
    ("fx0", 0xFF6020), ("fx1", 0xFFD040), ("fx2", 0x40E0FF), ("fx3", 0xF0F0F0), ("fx4", 0x60FF60),
    ("status", 0xA040E0),
    ("player", 0x3060C0), ("player_weapon", 0xA0C8FF), ("levelup", 0xFFFFA0),
    ("enemy", 0xC03030), ("enemy_weapon", 0xFF9090), ("enemy_bullet", 0xFF6000),
    ("monster", 0x508030), ("monster_claw", 0xB0E070), ("monster_bullet", 0x80FF40),
    ("trigger", 0x807060), ("trigger_lit", 0xFFE080), ("trigger_done", 0x403830),
    ("item", 0xE02020), ("material", 0x20C040), ("equipment", 0xE0E020),
    ("cloud", 0xE0E0E8),
])

PERSON = (-12, -40, 12, 0)       # body box of a 24x40 person
SQUAT = (-16, -32, 16, 0)        # Monster body box


def body(part, box, dy=0):
    return block(part, (box[0], box[1] + dy, box[2], box[3] + dy))


def seq(part, n, dur, box=PERSON, weapon=None, hit_box=NOBOX, armed=None, hits=(), a=0, steps=(), speed=0):
    """n frames of a body block with body box `box`.
    armed: frames showing the weapon block and attack box `hit_box` (default: the hit frames);
    hits: attack frames (flag D, knock-back kind a); steps: frames moving `speed` px per tick."""
    armed = hits if armed is None else armed
    frames = []
    for i in range(n):
        blocks, b = [body(part, box)], NOBOX
        if i in armed:
            blocks, b = [block(weapon, hit_box)] + blocks, hit_box
        e = ev(a=a if i in hits else 0, c=speed if i in steps else 0, d=1 if i in hits else 0)
        frames.append(fr(dur, blocks, box, b, e))
    return frames


def walk(part, box=PERSON):
    return [fr(2, [body(part, box, -2 * (i % 2))], a=box) for i in range(4)]


def death(part, box=PERSON):
    """Sinks over three frames, then lies as a low flat block."""
    x1, y1, x2, y2 = box
    frames = [fr(3, [block(part, (x1, y2 - (y2 - y1) * k // 6, x2, y2))], a=box) for k in (6, 4, 2)]
    return frames + [fr(3, [block(part, (x1 - 8, y2 - 8, x2 + 8, y2))], a=box)]


def bullet_flight(part):
    """16 directions, all the same 8x8 block centred on the point."""
    return [[fr(0, [block(part, (-4, -4, 4, 4))], b=(-5, -5, 5, 5))] for i in range(16)]


def bullet_end(part):
    return [fr(2, [block(part, (-s, -s, s, s))]) for s in (2, 4, 6)]


def triplet(make):
    """[side, up, down] sequences from make(direction index 0, 1, 2)."""
    return [make(d) for d in range(3)]


# 0 effects: 50 small 4-frame loops above the foot point, then the status mark.
FX = ["fx0", "fx1", "fx2", "fx3", "fx4"]
effects = [[fr(2, [block(FX[s % 5], (-r, -50 - r, r, -50 + r))]) for r in (2, 3, 4, 3)] for s in range(50)]
effects.append([fr(2, [block("status", (-4, -60 + dy, 4, -52 + dy))]) for dy in (0, -1, -2, -1)])
A.section(effects)

# 1 player (Player.FRAME_TABLE); boxes authored facing left, listed [side, up, down]
P, PW = "player", "player_weapon"
RUN_BOX = [(-30, -36, 0, 0), (-14, -70, 14, -30), (-14, -10, 14, 30)]
HIT_BOX = [(-40, -34, -4, -4), (-16, -72, 16, -34), (-16, -8, 16, 32)]
SKILL_BOX = [(-60, -40, 0, 0), (-24, -90, 24, -30), (-24, -10, 24, 50)]
RAGE_BOX = (-70, -50, 70, 20)

player = triplet(lambda d: seq(P, 1, 0))                                               # 0..2 idle
player += triplet(lambda d: walk(P))                                                   # 3..5 walk
player += triplet(lambda d: seq(P, 6, 2, weapon=PW, hit_box=RUN_BOX[d], armed=range(6),
                                hits=range(6), steps=range(6), speed=10))              # 6..8 run
for k in range(5):                                                                     # 9..23 combo
    player += triplet(lambda d: seq(P, 5, 2, weapon=PW, hit_box=HIT_BOX[d], armed=(1, 2, 3), hits=(2,), steps=(1,), speed=2))
for k in range(3):                                                                     # 24..32 skills
    player += triplet(lambda d: seq(P, 5, 2, weapon=PW, hit_box=SKILL_BOX[d], armed=(1, 2, 3), hits=(2,), a=1, steps=(1,), speed=2))
player.append(seq(P, 6, 2, weapon=PW, hit_box=RAGE_BOX, hits=(2, 4)))                 # 33 rage
player += [seq(P, 3, 2, steps=(0, 1), speed=3) for i in range(6)]                      # 34..39 hit
player += [seq(P, 3, 3) for i in range(3)]                                             # 40..42 recover
player += [death(P) for i in range(3)]                                                 # 43..45 death
player += [seq(P, 1, 0) for i in range(4)]                                             # 46..49 unused
GLOW = block("levelup", (-8, -52, 8, -44))                                             # blinks above the head
player.append([fr(2, [body(P, PERSON)] + ([GLOW] if i % 2 == 0 else []), a=PERSON) for i in range(6)])  # 50 level-up
A.section(player)

# 2 enemy (Enemy.frameTable)
E, EW = "enemy", "enemy_weapon"
E_BOX = [(-36, -34, -4, -4), (-14, -66, 14, -34), (-14, -8, 14, 28)]
enemy = triplet(lambda d: seq(E, 2, 6))                                                # 0..2 idle
enemy += triplet(lambda d: walk(E))                                                    # 3..5 walk
for kind in (0, 0, 1):                                                                 # 6..14 attacks
    enemy += triplet(lambda d: seq(E, 5, 3, weapon=EW, hit_box=E_BOX[d], armed=(1, 2, 3), hits=(2,), a=kind))
enemy += triplet(lambda d: seq(E, 3, 2, steps=range(3), speed=4))                      # 15..17 evade
enemy += [seq(E, 3, 2, steps=(0, 1), speed=3) for i in range(9)]                       # 18..26 hit
enemy += [seq(E, 3, 3) for i in range(3)]                                              # 27..29 recover
enemy += [death(E) for i in range(3)]                                                  # 30..32 death
enemy += [seq(E, 3, 3) for i in range(3)]                                              # 33..35 recover
enemy += [seq(E, 2, 6) for i in range(3)]                                              # 36..38 idle
enemy.append(bullet_end("enemy_bullet"))                                               # 39 burst
for d in (0, 2, 1):                    # 40..42 leap back: frameTable row {40, 40, 42, 41} = side, down, up
    enemy.append(seq(E, 6, 2, weapon=EW, hit_box=E_BOX[d], hits=(2,), steps=range(6), speed=5))
enemy += [seq(E, 2, 6) for i in range(4)]                                              # 43..46 idle
enemy += bullet_flight("enemy_bullet")                                                 # 47..62 bullets
A.section(enemy)

# 3 monster (Monster.frameTable): 0 idle, 1 alert, 2 recover, 3 attack, 4 hit, 5 death
M = "monster"
monster = [seq(M, 2, 6, SQUAT), seq(M, 3, 2, SQUAT), seq(M, 3, 2, SQUAT),
           seq(M, 6, 3, SQUAT, weapon="monster_claw", hit_box=(-40, -40, 0, 0), hits=(3,)),
           seq(M, 3, 2, SQUAT), death(M, SQUAT), bullet_end("monster_bullet")]
monster += bullet_flight("monster_bullet")                                             # 7..22 bullets
A.section(monster)

# 4 boss-type trigger (Boss.frameTable): 0 idle, 1 unused, 2 firing, 3 done
STONE, AREA = (-16, -32, 16, 0), (-24, -40, 24, 8)   # the lever/stone; the area the player stands in


def stone(part, n=1, dur=0):
    return [fr(dur, [block(part, STONE)], STONE, AREA)] * n


A.section([stone("trigger"), stone("trigger"), stone("trigger_lit", 4, 3), stone("trigger_done")])

# 5 pickups: item, material, equipment; a 2-frame bob
A.section([[fr(4, [block(part, (-s // 2, -s - dy, s // 2, -dy))], a=(-8, -12, 8, 0)) for dy in (0, 2)]
           for part, s in (("item", 10), ("material", 10), ("equipment", 12))])

# 6 cloud, 7 zone (invisible; its body box is the zone's area)
A.section([[fr(0, [block("cloud", (-30, -10, 30, 10))])]])
A.section([[fr(0, [], a=(-128, -96, 128, 96))]])

# ---- bank "e": Stage's sections (one tiny animation) ----
E_BANK = Bank([("stage", 0xFFFFFF)])
E_BANK.section([[fr(0, [block("stage", (-2, -4, 2, 0))])]])

# ---- "ka": per level, scripts of [logical key, mode, hold frames, repeats] groups ----
# KeyInput.updateInput holds the key for `hold` updates, then releases it and drops the group.
# Logical keys: 2 up, 8 down, 4 left, 6 right, 5 fire.
LEVEL_SCRIPTS = [
    [[(6, 1, 8, 0)]],            # level 0: walk right for 8 frames, then release
]


def encode_ka(levels):
    entries = []
    for scripts in levels:
        e = sh(len(scripts))
        for groups in scripts:
            e += sh(len(groups)) + b"".join(i32(v) for g in groups for v in g)
        entries.append(e)
    out, start = sh(len(entries)), 0
    for e in entries:
        out += i32(start)
        start += len(e)
    return out + i32(start) + b"".join(entries)


# ---- placeholder images: name -> (width, height, 0xRRGGBB) ----
IMAGES = {
    "spark1": (2, 2, 0xFFE080), "spark2": (2, 2, 0xFFC040), "spark3": (3, 3, 0xFFA020),
    "spark4": (3, 3, 0xFF8020), "spark5": (4, 4, 0xFF6010),
    "maskbar": (200, 12, 0x303030), "maskbar2": (200, 12, 0x303030),   # cover the unfilled bar part
    "arow3": (12, 12, 0xFFFF00),                                        # menu arrow
    "range": (32, 32, 0x2060A0), "brange": (48, 48, 0xA02020),
    "miss": (24, 12, 0x909090),
}



# ---- level "m<n>": the map, the actors' records, the spark areas, the key script (see Game.loadLevel) ----
# Record slots: [0] type (0 player, 1 enemy, 2 monster, 3 boss-type trigger, 4 zone, 5 cloud), [1] id,
# [2] flags (4 active, 8 solid, 16 hittable), [3] state, [4] zone id it joins (-1 none) / trigger variant, [5] traits,
# [6] animation, [7] sequence, [8] x, [9] y, [15] direction (0 left, 1 right), [16..] the class's settings,
# named below by the stats slot each one fills (see each class's init).
COLS, ROWS, TILE = 60, 40, 16


def level_map():
    t = [[1 if c in (0, COLS - 1) or r in (0, ROWS - 1) else 0 for c in range(COLS)] for r in range(ROWS)]
    for c in range(10, 26):
        t[14][c] = 2                     # a wall across the west field
    for r in range(4, 12):
        for c in range(30, 33):
            t[r][c] = 3                  # a block of rock north of the arena
    return bytes(v for row in t for v in row)


def record(kind, ident, flags, anim, x, y, d, size, sets=None, link=-1, traits=0, seq=0):
    r = [0] * size
    r[0:10] = [kind, ident, flags, 0, link, traits, anim, seq, x, y]
    r[15] = d
    for k, v in (sets or {}).items():
        r[k] = v
    return r


def enemy(ident, x, y, ranged=0, link=-1):
    return record(1, ident, 8 | 16, 2, x, y, 0, 71, {
        25: 2, 26: 120, 27: 12,                 # speed, hp, experience
        28: 0, 29: 0, 30: 0, 31: 0,             # damage and defence rules, stats[20], traits
        32: 10, 33: 0, 34: 60, 35: 8,           # kill counters (global, map), attack, defence
        36: 20, 37: 10,                         # cooldown after an attack, turn delay
        38: 60, 39: 180 if ranged else 140,     # near: across, along
        40: 30 if ranged else 24, 41: 160 if ranged else 40,   # attack reach: across, along
        42: ranged, 43: 60,                     # shoots, melee chance
        44: 6, 45: 60, 46: 4, 47: 30,           # material drops (leather, iron ore) and chances
        48: 5, 49: 25, 50: 0, 51: 40,           # equipment up to id 5, potion 0, chances
        53: 10, 54: 20, 55: 30,                 # leap chance, its reach across, along
        56: 50, 57: 15,                         # counter after evading, evade chance
        59: 1, 60: 10, 61: 1, 62: 10, 63: 0, 64: 0,   # status levels and chances: slow, poison, stop
    }, link)


ACTORS = [
    record(0, 1, 4 | 8, 1, 120, 160, 1, 21, {16: 4}, traits=32),          # the player: speed 4
    enemy(2, 300, 170),                                                      # melee
    enemy(3, 420, 320, ranged=1),                                            # ranged
    record(2, 4, 8 | 16, 3, 600, 150, 0, 55, {                               # a sentry that shoots
        26: 200, 27: 20, 34: 40, 35: 6, 36: 0, 38: 170, 39: 48, 40: 1,
        16: 2, 17: 50, 46: 4, 47: 30, 48: 1, 49: 50, 32: 11, 33: 1}),
    record(3, 5, 0, 4, 200, 330, 0, 29, {24: 1, 25: 3}, link=0),                    # trigger: fires up to 3 times
    record(4, 6, 4, 7, 760, 470, 0, 28, {                                    # the arena
        16: 1, 17: 2, 18: 0, 19: -1, 20: 20, 21: 21, 22: 0, 23: 1, 24: 1, 25: 1, 26: 1, 27: -1}),
    enemy(7, 720, 440, link=6),
    enemy(8, 820, 520, ranged=1, link=6),
    record(5, 9, 4, 6, 100, 50, 0, 17, {16: 1}),                             # clouds drifting left, right
    record(5, 10, 4, 6, 420, 90, 1, 17, {16: 2}),
]
SPARK_AREAS = [(240, 400, 80, 40, 6)]     # x, y, width, height, sparks


def encode_level(script):
    out = sh(COLS) + sh(ROWS) + sh(TILE) + sh(TILE) + level_map() + sh(len(ACTORS))
    for r in ACTORS:
        out += i32(len(r)) + b"".join(sh(v) for v in r)
    out += sh(len(SPARK_AREAS))
    for a in SPARK_AREAS:
        out += i32(len(a)) + b"".join(sh(v) for v in a)
    return out + sh(script)

def png(w, h, colour):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes((colour >> 16 & 255, colour >> 8 & 255, colour & 255)) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"a": A.encode(), "e": E_BANK.encode(), "ka": encode_ka(LEVEL_SCRIPTS),
             "ifeng.data": b"ver=1.0.0&ch=000&lang=zh&", "m0": encode_level(0)}
    files.update((name + ".png", png(*spec)) for name, spec in IMAGES.items())
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print(name, len(data))


if __name__ == "__main__":
    main()
