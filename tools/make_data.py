#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder art into src/main/resources.

Run from the project root: python3 tools/make_data.py
Formats: the readers named beside each writer (HintDialog.readFrom, AnimSprite.load, StageMap,
MapLayer.load, AnimationBank, ItemTable.readRow, BattleUnit/Hero/Pet.load, EnemyTeam, GameUtil.loadMidi).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def b(*v): return struct.pack('>%db' % len(v), *v)
def h(*v): return struct.pack('>%dh' % len(v), *v)
def i32(*v): return struct.pack('>%di' % len(v), *v)
def utf(s):
    d = s.encode('utf-8')
    return struct.pack('>H', len(d)) + d


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


# ---- placeholder art: flat colours, a darker stripe on the left so mirroring shows ----
def png(name, w, hgt, colours):
    """Flat colour per equal-width cell, the left quarter of each cell darker so mirroring shows."""
    colours = colours if isinstance(colours, list) else [colours]
    cw = max(1, w // len(colours))
    rows = []
    for y in range(hgt):
        row = bytearray([0])
        for x in range(w):
            r, g, bl, a = colours[min(x // cw, len(colours) - 1)]
            if a and x % cw < max(1, cw // 4):
                r, g, bl = r // 2, g // 2, bl // 2
            row += bytes((r, g, bl, a))
        rows.append(bytes(row))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))
    write(name, data)


GREY, DARK, BLUE, GREEN, RED, BROWN, GOLD, WHITE, CLEAR = (
    (150, 150, 150, 255), (60, 60, 80, 255), (60, 90, 220, 255), (60, 170, 80, 255), (200, 50, 50, 255),
    (140, 90, 40, 255), (230, 200, 60, 255), (235, 235, 235, 255), (0, 0, 0, 0))

def LIGHT(c): return tuple(min(255, v + 70) for v in c[:3]) + (255,)


ART = {  # name: (width, height, colour)
    'gameLogo.png': (176, 80, GOLD), 'soundAsk.png': (176, 30, GREY), 'bg.png': (240, 320, DARK),
    'logo51.png': (120, 40, GOLD), 'logo52.png': (120, 40, GOLD),
    'ui_128.png': (12, 12, GOLD), 'ui_119.png': (120, 40, DARK), 'loading1.png': (120, 40, GREY),
    'loading2.png': (120, 20, GREY), 'c_f1.png': (240, 320, DARK), 'c_wenzi.png': (80, 14 * 16, GREY),
    'ui_07.png': (16, 16, GREY), 'ui_60.png': (221, 19, WHITE), 'ui_59.png': (203, 16, WHITE),
    'ui_081.png': (10, 10, WHITE), 'ui_080.png': (10, 10, WHITE), 'ui_102.png': (120, 24, BROWN),
    'ui_131.png': (120, 60, BROWN), 'ui_120.png': (60, 8, RED), 'u_lizi.png': (40, 40, WHITE),
    'u_cg1.png': (240, 320, DARK), 'cg_luoshui.png': (300, 400, DARK), 'cg_kiss.png': (240, 200, DARK),
    'cg_kiss2.png': (240, 200, DARK), 'ui_jianbg.png': (240, 40, GREY), 'ui_jian1.png': (120, 20, WHITE),
    'ui_jian2.png': (120, 20, WHITE), 'ui_38.png': (40, 6 * 14, GREY), 'ui_108.png': (60, 7 * 16, GREY),
    'ui_1311.png': (80, 20, GOLD), 'ui_118.png': (58, 15, BROWN), 'UI_30.png': (8, 8, GREY),
    'UI_29.png': (8, 16, GREY), 'ui_21.png': (12, 12, GOLD), 'ui_171.png': (10, 10, WHITE),
    'ui_icon.png': (120, 120, GREEN), 'ui_104.png': (44, 20, BROWN), 'u_6.png': (150, 12, WHITE),
    'ui_117.png': (70, 7, WHITE), 'ui_15.png': (28, 10, BROWN), 'ui_18.png': (16, 16, BROWN),
    'ui_44.png': (6, 8, GREY), 'ui_26.png': (8, 8, GREY), 'ui_41.png': (10, 10, GREEN),
    'ui_105.png': (20, 15, GOLD), 'ui_action.png': (120, 120, BROWN), 'ui_16.png': (30, 30, BROWN),
    'ui_111.png': (30, 20, GREY), 'tiles.png': (32, 16, [GREY, DARK]), 'spr.png': (96, 32, [BLUE, LIGHT(BLUE), GREEN, LIGHT(GREEN), RED, LIGHT(RED)]),
    'obj.png': (48, 16, [BROWN, GOLD, WHITE]),
}
for n in range(6):
    ART['logo%d.png' % n] = (60, 60, GOLD)
for n in range(1, 5):
    ART['%d.png' % n] = (30, 30, BLUE)
    ART['ui_%d.png' % (65 + n)] = (60, 80, BLUE)
for n in range(0, 6):
    ART['b_bat%d.png' % n] = (240, 160, DARK)


def make_art():
    for name, (w, hgt, c) in ART.items():
        png(name, w, hgt, c)


# ---- animation banks (AnimationBank) ----
def bank(name, image, frames, actions, box=(-8, -32, 8, 0)):
    """frames: (sx, sy, w, h, ox, oy); actions: lists of (frameId, ticks)."""
    d = utf(image) + h(len(frames))
    for f in frames:
        d += h(*f)
    d += h(len(actions))
    for a in actions:
        d += h(*box) + h(len(a)) + struct.pack('>%dH' % len(a), *[(t << 10) | f for f, t in a])
    write(name + '.bin', d)


def make_banks():
    walker = [(0, 0, 16, 32, -8, -32), (16, 0, 16, 32, -8, -32)]
    idle, walk = [(0, 0)], [(0, 3), (1, 3)]
    party = [idle] * 4 + [walk] * 4 + [idle] * 4 + [walk] * 4
    bank('/a0', '/spr.png', walker, party)                                      # party (16 actions)
    # "!" bubble: it hides itself after one pass (deactivateAtEnd), so the pass is long enough to be seen; it bobs
    bank('/a1', '/obj.png', [(32, 0, 16, 16, -8, -16), (32, 0, 16, 16, -8, -19)], [[(0, 8), (1, 8)]], (-8, -16, 8, 0))
    bank('/a2', '/spr.png', [(32, 0, 16, 32, -8, -32), (48, 0, 16, 32, -8, -32)], [[(0, 4), (1, 4)]])  # NPC
    bank('/a3', '/obj.png', [(0, 0, 16, 16, -8, -16), (16, 0, 16, 16, -8, -16)],
         [[(0, 0)], [(1, 0)]], (-8, -16, 8, 0))                                  # chest closed/open
    bank('/a4', '/obj.png', [(32, 0, 16, 16, -8, -16)], [[(0, 0)]] * 32, (-8, -16, 8, 0))  # ground items
    bank('/a5', '/spr.png', [(64, 0, 16, 32, -8, -32), (80, 0, 16, 32, -8, -32)], [[(0, 3), (1, 3)]] * 8)
    eight = [(x % 4 * 16, 0, 16, 32, -8, -32) for x in range(8)]
    generic = [[(k % 8, 2), ((k + 1) % 8, 2)] for k in range(16)]
    for name in ('/a_button', '/c_2', '/a_zhuanzhuan', '/a_role01f', '/a_role02f', '/a_role03f', '/a_role04f',
                 '/a_actpao', '/baozha', '/b_mon', '/b_body', '/b_effect', '/b_hit'):
        bank(name, '/spr.png', eight, generic)
    # heroes' battle bank: the attack (action 3) runs 20 ticks, past the last hit tick (16) of BattleUnit.skillSlots
    bank('/b_hero', '/spr.png', eight, generic[:3] + [[(3, 5), (4, 5), (5, 5), (6, 5)]] + generic[4:])


# ---- maps (StageMap /m<id>: cols, rows, tile size, layers as MapLayer records) ----
def make_map(mid, cols, rows, walls):
    d = h(cols, rows, 16, 16) + b(2)
    grid = [[1 if (x in (0, cols - 1) or y in (0, rows - 1) or (x, y) in walls) else 0 for x in range(cols)]
            for y in range(rows)]
    d += b(2) + utf('/tiles.png') + b(0) + h(*[grid[y][x] for y in range(rows) for x in range(cols)])
    d += b(3) + utf('') + b(0) + b(*[0 if grid[y][x] else 8 for y in range(rows) for x in range(cols)])
    write('/m%d' % mid, d)


# ---- scenes (HintDialog.readFrom, pack /s0) ----
def V(x): return [0, x]                 # literal operand
def VAR(n): return [2, n]               # Game.vars[n]
def SP(k): return [1, k]                # special value
def op(code, *words):
    w = [x for part in words for x in (part if isinstance(part, list) else [part])]
    return [2 * (1 + len(w)), code] + w
def eq(a, c): return [0] + a + [0] + c
def all_(*cs): return [1, len(cs)] + [x for c in cs for x in c]
TRUE = [1, 0]
def touching(actor): return all_(eq(SP(2), V(actor)), eq(SP(18), V(1)))   # leader on actor, FIRE held
def trigger(ids, cond, *ops):
    words = cond + [len(ops)] + [x for o in ops for x in o]
    return b(len(ids), *ids) + h(2 * len(words)) + h(*words)


def actor(group, anim, slot, flags, x, y, params=(), hit=(-8, -12, 16, 12), atk=(-16, -24, 32, 32)):
    return h(28 + 2 * len(params)) + struct.pack('>BBbiB', group, anim, slot, flags, 0) + h(x, y) + h(*hit) + h(*atk) + h(*params)


SHOWN = 0x4 | 0x8
PARTY, CHEST, SIGN, BUBBLE, ITEM, DOOR, PATROL = 0x20, 0x1000, 0x2000, 0x4000, 0x20000, 0x80000, 0x800


def scene(caption, map_id, groups, strings, actors, blocks, triggers):
    masks = [(1 if g in groups else 0) for g in range(6)]
    d = utf(caption) + h(map_id) + b(len(masks)) + struct.pack('>%dq' % len(masks), *masks)
    d += b(3, 0, 0, 0) + h(len(strings)) + b''.join(utf(s) for s in strings)
    d += h(len(actors)) + b''.join(actors) + h(len(blocks))
    for tracks, code in blocks:
        d += b(len(tracks)) + b''.join(h(2 * len(t)) + h(*t) for t in tracks)
    for tracks, code in blocks:
        d += h(2 * len(code)) + h(*code)
    return d + h(len(triggers)) + b''.join(triggers)


def make_scenes():
    town_str = ['村长', '外面有妖怪出没，小心。', '让我试试你的身手！', '商人', '欢迎光临。', '木牌：北边是野外。',
                '去野外看看。', '很久以前……', '铁匠', '这里是存档点。', '灵戒可以在我这里强化。',
                '神坛', '神坛上风云变幻……', '下雨了。', '下雪了。', '灵光飞舞。', '四周一片漆黑。', '天黑了。',  # 11-17
                '往事如烟，|一幕幕浮现眼前。', '那一夜，|月色正好。', '多年以后，|故人重逢。', '洛水之畔，|烟波浩渺。',  # 18-21
                '仙人', '让我看看你们的修为。', '仙人传授了雷诀，|又赠你金钱和药。',  # 22-24
                '药师', '丹药符咒，样样都有。']  # 25-26
    town = [
        actor(0, 1, 1, PARTY | SHOWN, 240, 240, [0]),                 # 0 leader (hero 0)
        actor(0, 1, 1, PARTY | SHOWN, 240, 220, [1]),                 # 1 follower (hero 1)
        actor(1, 0, 2, BUBBLE, 0, 0),                                 # 2 "!" bubble
        actor(2, 0, 0, SHOWN, 200, 160),                              # 3 elder: talks, then a scripted battle
        actor(2, 0, 0, SHOWN, 290, 160),                              # 4 merchant: shop 1
        actor(3, 0, 0, CHEST | SHOWN, 200, 440, [1, 100, 3, 0, 0]),    # 5 open chest: 100 gold, healing item
        actor(3, 0, 0, CHEST | SHOWN, 240, 440, [2, 2, 1, 50, 1]),     # 6 locked chest
        actor(4, 30, 0, ITEM | SHOWN, 320, 440, [3, 1]),              # 7 ground item: revive item
        actor(2, 0, 0, SIGN | SHOWN, 300, 100, [5]),                  # 8 sign
        actor(2, 0, 0, SHOWN, 420, 240, []),                          # 9 save point
        actor(2, 0, 0, SHOWN, 60, 240, []),                           # 10 smith: upgrades gear 95
        actor(2, 0, 0, DOOR | 0x4, 240, 24, [2, 120, 260, 0], (-24, -8, 48, 16)),   # 11 door to the field
        actor(2, 0, 0, SHOWN, 360, 340, []),                          # 12 shrine: weather, screen effects, pictures
        actor(2, 0, 0, SHOWN, 120, 340, []),                          # 13 sage: stat, item and level changes
        actor(2, 0, 0, SHOWN, 380, 160, []),                          # 14 apothecary: shop 2
    ]
    # the elder walks right, then back mirrored (state 0x2000 flips the frame)
    cut = ([[3, 0, 200, 160, 0, -1, 12, 240, 160, 0x2000, -1, 24, 200, 160, 0, -1]], [0])
    glow = ([[12, 0, 360, 340, 0, -1, 90, 360, 340, 0, -1]], [0])   # the shrine stands still for 90 frames
    town_trig = [
        trigger([0], TRUE, op(67, V(6), V(0))),                                       # key-7 story note
        trigger([1], eq(VAR(1), V(0)), op(1, 2, 1, V(1)), op(68, V(1)), op(24, V(1), V(0)), op(28, V(0), V(7))),
        trigger([4], touching(3), op(26, V(0), V(3), V(0), V(1)), op(26, V(0), V(3), V(0), V(2)),
                op(63, [0, 2], V(1), V(0), V(3), V(0), V(0), V(0), V(0), V(0), V(1), *[V(0)] * 7)),   # no escape
        trigger([4], touching(4), op(26, V(3), V(4), V(0), V(4)), op(65, V(1))),
        trigger([4], touching(14), op(26, V(25), V(14), V(0), V(26)), op(65, V(2))),
        trigger([4], touching(9), op(48), op(27, V(0), V(9))),
        trigger([4], touching(10), op(26, V(8), V(10), V(0), V(10)), op(92)),
        trigger([4], touching(12), op(26, V(11), V(12), V(0), V(12)), op(30, V(12), V(0)), op(33, V(8)),
                op(34, V(1)), op(27, V(0), V(13)), op(35, V(1)), op(34, V(2)), op(27, V(0), V(14)), op(35, V(2)),
                op(34, V(4)), op(24, V(0), V(1)), op(27, V(0), V(15)), op(35, V(4)), op(34, V(3)), op(27, V(0), V(16)), op(35, V(3)),
                op(34, V(0)), op(27, V(0), V(17)), op(35, V(0)), op(32, V(0)), op(31, V(0)),
                op(41, V(-1), V(18)), op(84, V(0), V(1), V(19)), op(84, V(1), V(0), V(20)), op(85, V(21)),
                op(88, V(0), V(5), V(0)), op(88, V(1), V(3), V(12))),
        trigger([4], touching(13), op(26, V(22), V(13), V(0), V(23)), op(75, [0, 20], V(0)), op(91, V(0), V(3), V(0)),
                op(61, V(0), V(30)), op(53, [0, 21], V(0)), op(54, V(0), V(1)), op(57, [0, 22], V(0), V(1)),
                op(58, V(0), V(1), V(10)), op(55, [0, 23]), op(56, V(500)), op(59, [0, 24], V(1), V(0)),
                op(60, V(1), V(0), V(2)), op(60, V(1), V(0), V(-1)), op(60, V(0), V(3), V(1)), op(62, V(0), V(2)),
                op(51, [0, 25], V(0)), op(52, V(0)), op(93, V(0), V(0), V(1), V(-1), V(3)), op(64),
                op(95, [0, 26], V(1), V(0)), op(27, V(0), V(24))),
    ]
    s1 = scene('小镇', 0, range(5), town_str, town, [cut, glow], town_trig)
    field_str = ['野外', '旅程到此告一段落。']
    field = [
        actor(0, 1, 1, PARTY | SHOWN, 120, 260, [0]),
        actor(0, 1, 1, PARTY | SHOWN, 120, 280, [1]),
        actor(1, 0, 2, BUBBLE, 0, 0),
        actor(5, 0, 0, PATROL | SHOWN, 120, 160, [0, 0], (-8, -12, 16, 12), (-32, -32, 64, 64)),
        actor(2, 0, 0, DOOR | 0x4, 120, 304, [1, 240, 60, 1], (-24, -8, 48, 16)),
        actor(2, 0, 0, SHOWN, 200, 40, []),                           # 5 ending stone
    ]
    field_trig = [trigger([4], touching(5), op(50, V(1)))]
    s2 = scene('野外', 1, (0, 1, 2, 5), field_str, field, [], field_trig)
    recs = [s1, s2]
    offs, pos = [], 0
    for r in recs:
        offs.append(pos)
        pos += len(r)
    write('/s0', struct.pack('>H', len(recs)) + i32(*offs) + b''.join(recs))


# ---- item tables (ItemTable.readRow): rows addressed by position, id = index ----
def row(cat, name, desc, rid, B=(), S=(), F=(), T=(), G=(), X=(), table=0):
    d = b(cat) + utf(name) + utf(desc) + h(rid) + b(len(B), *B) + b(len(S)) + h(*S) + b(0)
    d += b(len(F)) + bytes(1 if f else 0 for f in F) + b(len(T)) + b''.join(utf(t) for t in T) + b(0)
    d += b(len(G)) + b''.join(b(len(g)) + h(*g) for g in G) + b(len(X), *X)
    return d + (b(0, 0) if table == 2 else b'')


def filler(rid, cat, table):
    return row(cat, '', '', rid, table=table)


def make_items():
    t0 = [row(0, '铁剑', '剑带寒气，偶能冻住敌人', 0, (1, 1), (1000, 500, 10, 15, 5, 0, -1), G=((),), T=('',),
              X=(20, 1, 0, 0, 0)),
          row(1, '布甲', '普通的甲', 1, (1,), (800, 400, 5, 200, 1, -1), G=((), (0, 0, 0)), X=(0, 0, 0, 0)),
          row(3, '玉佩', '护身玉佩', 2, (1, 0), (600, 300, 0, 0, 0, 0, 300, 50, 20, 0, 0, 0, 2, -1),
              G=((), (5, 5, 5)), T=('',), X=(0, 0, 0)),
          row(2, '草鞋', '轻便的鞋', 3, (1, 0), (500, 250, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, -1),
              G=((), (0, 0, 0)), T=('',), X=(0, 0, 0))]
    t0 += [filler(k, 5, 0) for k in range(4, 95)]
    t0.append(row(3, '灵戒', '可以强化', 95, (1, 0), (2000, 1000, 5, 8, 2, 0, 0, 0, 0, 0, 0, 0, 3, -1),
                  G=((), (0, 0, 0)), T=('',), X=(0, 0, 0)))
    t1 = [row(0, '金疮药', '恢复生命', 0, (0, 0, 0), (100, 50, 100, 0, 10, -1), F=(True, False), X=(0,)),
          row(0, '还魂丹', '复活同伴', 1, (0, 30, 0), (300, 150, 0, 0, 11, -1), F=(True, True), X=(0,)),
          row(2, '遁地符', '逃离战斗', 2, (2,), (200, 100, 12, -1), F=(False, False, False, True, True), X=(0,)),
          row(1, '技能书', '学会回春术', 3, (1,), (500, 250, 1, 13, -1, 0, 0), X=(0, 0))]
    t2 = [row(0, '剑气', '伤害一个敌人', 0, (0,) * 6, (0, 2, -10, 10, 0, 0, -1, 20), F=(False,) * 5, T=('', ''),
              G=((),), X=(3, 1, 50, 0, 0, 0, 3, 1, 0), table=2),             # shakes and flashes the screen
          row(1, '回春术', '恢复一个同伴', 1, (1, 2, 0, 0, 0, 1, 0, 0), (80, 0, 0, 0, -15, 0, 0, -1, 21),
              F=(False,) * 7, T=('', ''), G=((80,),), X=(0, 1, 0, 0, 0, 0, 0), table=2)]
    t2.append(row(0, '雷诀', '雷击一个敌人', 2, (0,) * 6, (0, 0, -12, 12, 0, 0, -1, 20), F=(False,) * 5, T=('', ''),
                  G=((),), X=(3, 1, 60, 0, 0, 0, 0, 0, 0), table=2))                 # taught by the sage (op 62)
    for k, (name, desc, turns, kind) in enumerate((('寒冰诀', '冻住一个敌人', 2, 1), ('烈火诀', '灼烧一个敌人', 3, 2),
                                                   ('迷魂术', '迷乱一个敌人', 2, 3))):
        t2.append(row(0, name, desc, 3 + k, (0, 0, 0, 0, turns, kind), (0, 0, -12, 0, 0, 0, -1, 20), F=(False,) * 5,
                      T=('', ''), G=((),), X=(3, 1, -50, 1, 0, 0, 0, 0, 0), table=2))
    t2 += [filler(k, 4, 2) for k in range(6, 80)]
    t2.append(row(3, '防御', '伤害减半', 80, (0, 0, 0, 0), (0, 0, 0, 50, 0, 0, 0, 0, 0, 0, -1, 22), F=(False,),
                  T=('', ''), G=((0, 0, 0), ()), X=(0, 0), table=2))
    for n, t in enumerate((t0, t1, t2)):
        write('/item%d.bin' % n, h(len(t)) + b''.join(t))


# ---- units (BattleUnit.load, then Hero.load / Pet.load) ----
def unit(name, sprite, utype, atk, atk2, dfn, hp, level, exp, skills):
    d = utf(name) + utf(sprite) + h(utype, 0) + i32(atk, atk2, dfn, 500, 500, hp) + h(0)
    d += h(90, 0, 100, 10, 10) + h(0, 0, 0, 0, 0, 0, 0, 0, 0) + h(level) + struct.pack('>H', exp)
    return d + utf('') + h(0) + utf('') + h(0, 0, 16, 32, len(skills), *skills)


def make_units():
    for k, name in enumerate(('石磊', '苏晴', '韩月', '小竹')):
        d = unit(name, 'b_hero', k, 20 + k, 30 + k, 5, 200, 1, 0, (0, 1, 3, 4))
        write('/hero%d.bin' % k, d + h(100, 100, 0, 1, 5, 0, 2, 3, 1, 10, 10, 20, 0, 0) + utf(''))
    # each monster casts its one skill (剑气; 迷魂术, confusing) on 30 % of its turns
    for k, (name, hp, gold, exp, skill) in enumerate((('山贼', 60, 30, 200, 0), ('蛇妖', 90, 50, 300, 5))):
        d = unit(name, 'b_mon', k, 8 + 4 * k, 12 + 4 * k, 2, hp, 1 + k, exp, (skill,))
        write('/pet%d.bin' % k, d + h(gold, 0, 1, 0, 1, 50, 1, 2, 1, 30, 1, 30, 0, 0, 0))
    write('/EnemyTeam.bin', h(0, 1, 0) + h(1, 2, 0, 1))


# ---- music pack (GameUtil.loadMidi): count, offsets, clips; the last offset ends the last clip ----
def make_music():
    trk = b'\x00\x90\x3c\x40\x60\x80\x3c\x00\x00\xff\x2f\x00'
    clip = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
    n = 3
    write('/s.bin', i32(n + 1) + i32(*[k * len(clip) for k in range(n + 1)]) + clip * n)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    make_art()
    make_banks()
    make_map(0, 30, 30, {(10, 18), (11, 18), (12, 18), (13, 18)})
    make_map(1, 20, 20, {(10, 10), (11, 10)})
    make_scenes()
    make_items()
    make_units()
    make_music()
