#!/usr/bin/env python3
"""Writes the animation data that Animation's constructor reads (sprite_0.bin ... sprite_4.bin and
effect.bin in src/main/resources), in their plainest working form: no art, so no source rectangles
and no pieces, only the boxes and sequences that the game code needs.

Every fighter frame carries the body box from Fighter.init (width x height, standing on the feet).
Frame 0 has nothing more, frame 1 adds an attack box in front of the body (the hitting frame of an
attack), frame 2 a box round an effect's centre. Higher frame ids copy frame 0; they exist because
the code triggers on ids 80 (type 0) and 29 (type 1).
Run: python3 tools/make_animations.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# width, height from Fighter.init; sequences per type (Animation.mapAction's highest index + 1)
SIZES = {0: (20, 38), 1: (20, 38), 2: (25, 38), 3: (30, 45), 4: (20, 50)}
COUNTS = {0: 26, 1: 26, 2: 21, 3: 22, 4: 25}
FRAMES = {0: 81, 1: 30, 2: 3, 3: 3, 4: 3}

# sequence -> (length, index of the hitting frame) for the attack sequences of each type
ATTACKS = {
    0: {6: (6, 3), 7: (6, 3), 21: (8, 4), 22: (6, 3), 23: (30, 3), 24: (62, 31)},
    1: {6: (6, 3), 7: (6, 3), 8: (20, 10), 14: (6, 3), 15: (6, 3), 17: (6, 3), 19: (6, 3)},
    2: {6: (24, 11), 10: (6, 3), 11: (6, 3), 12: (6, 3), 13: (6, 3), 19: (20, 10)},
    3: {6: (10, 3), 10: (6, 3), 11: (6, 3), 12: (6, 3), 13: (6, 3), 20: (20, 10)},
    4: {6: (8, 3), 10: (6, 3), 11: (6, 3), 12: (8, 3), 13: (6, 3), 20: (40, 31)},
}
# sequences of the effects a type spawns (attack box on every frame) and of the burst an effect
# turns into on contact (state 23), which must not hit again
EFFECTS = {0: [17, 20, 25], 1: [20, 21, 22], 2: [], 3: [21], 4: [21, 22, 23, 24]}
BURSTS = {0: [19], 1: [23]}
# other lengths: the intros (action 17), which frame triggers need, and the falls (action 15)
LENGTHS = {(0, 15): 20, (1, 18): 20, (2, 1): 20, (3, 1): 20, (4, 1): 20, (0, 11): 10, (1, 12): 10,
           (2, 16): 10, (3, 16): 10, (4, 16): 10}


def frame(body, attack):
    return struct.pack(">b8b", 0, *body, *attack)


def write(name, frames, sequences):
    data = struct.pack(">hh", 0, len(frames)) + b"".join(frames)
    data += struct.pack(">h", len(sequences))
    for seq in sequences:
        data += struct.pack(">b", len(seq)) + bytes(f & 0xFF for f in seq)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def fighter(kind):
    w, h = SIZES[kind]
    body = (-(w // 2), -h, w - w // 2, 0)
    front = w - w // 2
    frames = [frame(body, (0, 0, 0, 0)),
              frame(body, (front, -h * 3 // 4, front + 20, -h // 4)),
              frame(body, (-12, -12, 12, 12))]
    frames += [frames[0]] * (FRAMES[kind] - len(frames))
    sequences = []
    for index in range(COUNTS[kind]):
        if index in ATTACKS[kind]:
            length, hit = ATTACKS[kind][index]
            seq = [0] * length
            seq[hit] = 1
        elif index in EFFECTS[kind]:
            seq = [2] * 6
        else:
            seq = [0] * LENGTHS.get((kind, index), 4 if index in BURSTS.get(kind, []) else 6)
        sequences.append(seq)
    if kind == 0:
        # the grab (action 10) drains health on the even frames of its hold, 6 to 26
        for index in range(6, 27, 2):
            sequences[23][index] = 80
    if kind == 1:
        # the super (action 7) fires its shot on frame id 29
        sequences[8][5] = 29
    write("sprite_%d.bin" % kind, frames, sequences)


def effects():
    # 0 to 5 the hit sparks, 6 the super's cut-in (about a second)
    write("effect.bin", [frame((0, 0, 0, 0), (0, 0, 0, 0))], [[0] * 4] * 6 + [[0] * 16])


if __name__ == "__main__":
    for kind in SIZES:
        fighter(kind)
    effects()
