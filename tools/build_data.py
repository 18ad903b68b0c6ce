#!/usr/bin/env python3
"""Builds the data files that game.GameScreen reads from its jar (formats: ../shared/DATA-FORMATS.md).
Output: <out>/game/{SB,S0,D0..} and <out>/BCII/BS<t>.png  (jar layout: /game/... and /BCII/...).
Art is flat-coloured placeholders; texts are short and plain, one bank per language:
D2 English, D6 French, D7 German, D8 Spanish, D9 Italian.
Usage, from the project's root: python3 tools/build_data.py [outdir] [--silent]
(default outdir: src/main/resources); then check it with ../shared/datagen/check_data.py <outdir>."""
import os, struct, sys, zlib

ARGS = [a for a in sys.argv[1:] if not a.startswith('--')]
OUT = ARGS[0] if ARGS else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SILENT = '--silent' in sys.argv

def s8(v):  return struct.pack('<b', v)
def u8(v):  return struct.pack('<B', v & 0xFF)
def s16(v): return struct.pack('<H', v & 0xFFFF)   # written as the 16 low bits
def s32(v): return struct.pack('<i', v)

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

SIG = b'\x89PNG\r\n\x1a\n'

def png_rgb(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')

def packed_tileset(w, h, pix, palettes):
    """pix[y][x] = palette index; palettes = list of PLTE payloads, all the same length."""
    assert all(len(p) == len(palettes[0]) for p in palettes)
    raw = b''.join(b'\x00' + bytes(row) for row in pix)
    head = SIG + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    frameChunk = len(head)                      # PLTE #0 (variant 0)
    head += chunk(b'PLTE', palettes[0])
    tailChunk = len(head)                       # IEND
    data = head + chunk(b'IEND', b'')
    for p in palettes[1:]:                      # variants 1..n right after IEND
        data += chunk(b'PLTE', p)
    paletteChunk = len(data)                    # image data chunk(s)
    data += chunk(b'IDAT', zlib.compress(raw))
    data += s32(frameChunk) + s32(paletteChunk) + s32(tailChunk) + s32(0)
    return data

def w(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

G = lambda n: os.path.join(OUT, 'game', n)
I = lambda n: os.path.join(OUT, 'BCII', n)

# ---------------------------------------------------------------- sprites (D1 + BCII/BS<t>.png)
FRAMES = {0: 8, 1: 5, 2: 9, 3: 1, 4: 2, 5: 1, 6: 1, 7: 1, 8: 8, 9: 41, 10: 4, 14: 4,
          26: 5, 28: 16, 29: 533, 30: 14, 31: 56, 32: 14, 33: 8, 34: 13}
# frames that paintBattle (background type + 2, D56 mapTable[12k+8] and the bonus game's 26)
# and paintStatus (0x1F0032) tile every 32 px
TILED = {(26, 2), (31, 50)}
hdr = b''
recs = b''
for t in range(35):
    n = FRAMES.get(t, 1)
    hdr += s16(n)
    for i in range(n):
        # src x, src y, width (|0x8000 = mirror), height, origin x, origin y
        if (t, i) in TILED:
            # tiled every 32 px over the whole screen without a clear: a full 32x32 cell
            recs += s16(0) + s16(0) + s16(32) + s16(32) + s16(0) + s16(0)
        else:
            recs += s16(0) + s16(0) + s16(16) + s16(16) + s16(8) + s16(8)
    w(I('BS%d.png' % t), png_rgb(32, 32, ((t * 37 + 97) & 255, (t * 91 + 61) & 255, (t * 53 + 131) & 255)))
assert len(hdr) == 70
w(G('D1'), hdr + recs)

# ---------------------------------------------------------------- texts (D43 + one bank per language)
# Language order of D43 = order of the flags on the language screen (DATA-FORMATS.md 2.5):
# 0 United Kingdom (English), 1 France, 2 Germany, 3 Spain, 4 Italy.
# Each language has its own text bank D<n>; English stays in D2 (byte-identical to before).
# Markup (2.5.2): '@' line break, '|' page break (paged texts only), '&1'/'&2' parameters,
# U+00A7 (NB below) = non-breaking space, drawn as ' '; used in French before ? ! : so that
# the sign never starts a line on its own (not in soft keys 0:0..0:7: drawString shows it).  Every character must be Latin-1 (the game draws
# with the device's system font, Font.getFont(0,0,0) / (0,0,8); no bitmap font).
LANGS = ['en', 'fr', 'de', 'es', 'it']
BANK = {'en': 2, 'fr': 6, 'de': 7, 'es': 8, 'it': 9}     # resource numbers D2, D6, D7, D8, D9
NB = '\u00a7'                                            # drawWrappedText: non-breaking space
T = {
 0: ["Pause", "Start", "OK", "Back", "More", "Yes", "No", "Menu", "Loading&1",
     "Enable sound?", "Quit game?", "Return to main menu?", "You gained &1 XP.", "Level up!",
     "MAX", "Game over. Continue?", "Save game?", "Game saved.", "New equipment!",
     "New weapon!", "New skill!", "Village", "Forest", "Caves", "Swamp", "Tower", "Ruins",
     "Citadel", "Please wait"],
 1: ["Long ago the citadel fell.@Now you set out.|Find the road to the north.",
     "The land is free again.@Thank you for playing!"],
 2: ["Play", "Options", "About", "Quit", "Continue", "New game", "Arena", "Help", "Sound",
     "Language", "Exploring", "Fighting", "Overwrite saved game?", "-", "&1@version &2"],
 3: ["Walk with the arrows.|Press OK near people and chests.",
     "Potions: press * to drink one.",
     "Fight: keys 1 to 6 hit a cell.|0 changes attack. # is the special attack."] +
    ["-"] * 18,                      # 3:3..3:20 only harden the rare continue path (section 3.3)
 4: ["Welcome to the arena!|Beat wave after wave.", "Wave &1", "All waves cleared!",
     "You were defeated.", "Meet more monsters to open new waves.", "Score &1@Total &2",
     "Total &1@Best &2"],
 5: ["Hello traveller!|The road north leads home.", "The road north leads home."],
}
TR = {
 'fr': {
  0: ["Pause", "Démarrer", "OK", "Retour", "Suite", "Oui", "Non", "Menu", "Chargement&1",
      "Activer le son" + NB + "?", "Quitter le jeu" + NB + "?",
      "Retourner au menu principal" + NB + "?", "Vous gagnez &1 XP.",
      "Niveau supérieur" + NB + "!", "MAX", "Fin de partie. Continuer" + NB + "?",
      "Sauvegarder la partie" + NB + "?", "Partie sauvegardée.",
      "Nouvel équipement" + NB + "!", "Nouvelle arme" + NB + "!",
      "Nouvelle compétence" + NB + "!", "Village", "Forêt", "Grottes", "Marais", "Tour",
      "Ruines", "Citadelle", "Veuillez patienter"],
  1: ["Il y a longtemps, la citadelle est tombée.@Maintenant, vous partez.|"
      "Trouvez la route du nord.",
      "Le pays est de nouveau libre.@Merci d'avoir joué" + NB + "!"],
  2: ["Jouer", "Options", "À propos", "Quitter", "Continuer", "Nouvelle partie", "Arène",
      "Aide", "Son", "Langue", "Exploration", "Combat",
      "Écraser la partie sauvegardée" + NB + "?", "-", "&1@version &2"],
  3: ["Marchez avec les flèches.|Appuyez sur OK près des gens et des coffres.",
      "Potions" + NB + ": appuyez sur * pour en boire une.",
      "Combat" + NB + ": les touches 1 à 6 frappent une case.|0 change d'attaque. "
      "# est l'attaque spéciale."] + ["-"] * 18,
  4: ["Bienvenue dans l'arène" + NB + "!|Battez vague après vague.", "Vague &1",
      "Toutes les vagues sont vaincues" + NB + "!", "Vous avez été vaincu.",
      "Rencontrez plus de monstres pour débloquer de nouvelles vagues.",
      "Score &1@Total &2", "Total &1@Record &2"],
  5: ["Bonjour, voyageur" + NB + "!|La route du nord mène chez vous.", "La route du nord mène chez vous."],
 },
 'de': {
  0: ["Pause", "Start", "OK", "Zurück", "Weiter", "Ja", "Nein", "Menü", "Laden&1",
      "Ton einschalten?", "Spiel beenden?", "Zurück zum Hauptmenü?", "Du erhältst &1 EP.",
      "Neue Stufe!", "MAX", "Spiel vorbei. Weiter?", "Spiel speichern?",
      "Spiel gespeichert.", "Neue Ausrüstung!", "Neue Waffe!", "Neue Fähigkeit!", "Dorf",
      "Wald", "Höhlen", "Sumpf", "Turm", "Ruinen", "Zitadelle", "Bitte warten"],
  1: ["Vor langer Zeit fiel die Zitadelle.@Nun brichst du auf.|Finde den Weg nach Norden.",
      "Das Land ist wieder frei.@Danke fürs Spielen!"],
  2: ["Spielen", "Optionen", "Info", "Beenden", "Fortsetzen", "Neues Spiel", "Arena",
      "Hilfe", "Ton", "Sprache", "Erkunden", "Kämpfen",
      "Gespeichertes Spiel überschreiben?", "-", "&1@Version &2"],
  3: ["Laufe mit den Pfeiltasten.|Drücke OK bei Personen und Truhen.",
      "Tränke: Drücke *, um einen zu trinken.",
      "Kampf: Die Tasten 1 bis 6 treffen ein Feld.|0 wechselt den Angriff. "
      "# ist der Spezialangriff."] + ["-"] * 18,
  4: ["Willkommen in der Arena!|Besiege Welle um Welle.", "Welle &1", "Alle Wellen besiegt!",
      "Du wurdest besiegt.", "Triff mehr Monster, um neue Wellen freizuschalten.",
      "Punkte &1@Gesamt &2", "Gesamt &1@Rekord &2"],
  5: ["Hallo, Reisender!|Die Straße nach Norden führt nach Hause.", "Die Straße nach Norden führt nach Hause."],
 },
 'es': {
  0: ["Pausa", "Iniciar", "OK", "Atrás", "Más", "Sí", "No", "Menú", "Cargando&1",
      "¿Activar el sonido?", "¿Salir del juego?", "¿Volver al menú principal?",
      "Has ganado &1 EXP.", "¡Subes de nivel!", "MÁX", "Fin del juego. ¿Continuar?",
      "¿Guardar la partida?", "Partida guardada.", "¡Nuevo equipo!", "¡Nueva arma!",
      "¡Nueva habilidad!", "Aldea", "Bosque", "Cuevas", "Pantano", "Torre", "Ruinas",
      "Ciudadela", "Espera, por favor"],
  1: ["Hace mucho tiempo cayó la ciudadela.@Ahora emprendes el viaje.|"
      "Encuentra el camino hacia el norte.",
      "La tierra vuelve a ser libre.@¡Gracias por jugar!"],
  2: ["Jugar", "Opciones", "Acerca de", "Salir", "Continuar", "Nueva partida", "Arena",
      "Ayuda", "Sonido", "Idioma", "Explorar", "Combatir",
      "¿Sobrescribir la partida guardada?", "-", "&1@versión &2"],
  3: ["Camina con las flechas.|Pulsa OK junto a personas y cofres.",
      "Pociones: pulsa * para beber una.",
      "Combate: las teclas 1 a 6 golpean una casilla.|0 cambia el ataque. "
      "# es el ataque especial."] + ["-"] * 18,
  4: ["¡Bienvenido a la arena!|Vence oleada tras oleada.", "Oleada &1",
      "¡Todas las oleadas superadas!", "Has sido derrotado.",
      "Encuentra más monstruos para desbloquear nuevas oleadas.",
      "Puntos &1@Total &2", "Total &1@Récord &2"],
  5: ["¡Hola, viajero!|El camino del norte lleva a casa.", "El camino del norte lleva a casa."],
 },
 'it': {
  0: ["Pausa", "Inizia", "OK", "Indietro", "Altro", "Sì", "No", "Menu", "Caricamento&1",
      "Attivare l'audio?", "Uscire dal gioco?", "Tornare al menu principale?",
      "Hai ottenuto &1 PE.", "Sali di livello!", "MAX", "Partita finita. Continuare?",
      "Salvare la partita?", "Partita salvata.", "Nuovo equipaggiamento!", "Nuova arma!",
      "Nuova abilità!", "Villaggio", "Foresta", "Grotte", "Palude", "Torre", "Rovine",
      "Cittadella", "Attendere prego"],
  1: ["Tanto tempo fa la cittadella cadde.@Ora ti metti in viaggio.|"
      "Trova la strada verso nord.",
      "La terra è di nuovo libera.@Grazie per aver giocato!"],
  2: ["Gioca", "Opzioni", "Info", "Esci", "Continua", "Nuova partita", "Arena", "Aiuto",
      "Audio", "Lingua", "Esplorazione", "Combattimento",
      "Sovrascrivere la partita salvata?", "-", "&1@versione &2"],
  3: ["Cammina con le frecce.|Premi OK vicino a persone e forzieri.",
      "Pozioni: premi * per berne una.",
      "Combattimento: i tasti da 1 a 6 colpiscono una casella.|0 cambia attacco. "
      "# è l'attacco speciale."] + ["-"] * 18,
  4: ["Benvenuto nell'arena!|Sconfiggi un'ondata dopo l'altra.", "Ondata &1",
      "Tutte le ondate superate!", "Sei stato sconfitto.",
      "Incontra altri mostri per sbloccare nuove ondate.",
      "Punti &1@Totale &2", "Totale &1@Record &2"],
  5: ["Salve, viaggiatore!|La strada a nord porta a casa.", "La strada a nord porta a casa."],
 },
}
TEXTS = dict(TR, en=T)
NSETS = 10

def markup(txt):                      # the engine's control sequences, in order
    out, i = [], 0
    while i < len(txt):
        if txt[i] == '&':
            out.append(txt[i:i + 2]); i += 2; continue
        if txt[i] in '@|':
            out.append(txt[i])
        i += 1
    return out

for lang in LANGS:                    # every language: same sets, counts and markup as English
    assert sorted(TEXTS[lang]) == sorted(T), lang
    for s in T:
        assert len(TEXTS[lang][s]) == len(T[s]), (lang, s)
        for i, txt in enumerate(TEXTS[lang][s]):
            assert txt, ('empty text', lang, s, i)
            assert markup(txt) == markup(T[s][i]), ('markup differs', lang, s, i, txt)
            assert all(0x20 <= ord(c) <= 0x7E or 0xA0 <= ord(c) <= 0xFF for c in txt), \
                ('character outside Latin-1', lang, s, i, txt)
            assert not (s == 0 and i < 8 and NB in txt), ('soft key drawn by drawString', lang, i)
            assert not txt.endswith('&') and txt.count('&') == len([m for m in markup(txt) if m[0] == '&'])
            for word in txt.replace('@', ' ').replace('|', ' ').split(' '):
                assert 0 < len(word) <= 20, ('word too long or double space', lang, s, i, word)

def text_bank(sets):
    """sets: {set: [strings]} -> (bank bytes, {set: offset}). Offsets 352/579 are never used."""
    bank, where = b'', {}
    for s in sorted(sets):
        while len(bank) in (352, 579):   # loadTextSet remaps these offsets; never store them
            bank += b'\x00'
        where[s] = len(bank)
        for txt in sets[s]:
            bank += txt.encode('utf-8') + b'\x00'
    assert len(bank) < 0x8000, 'offsets are read as signed 16-bit'
    return bank, where

where = {}
for lang in LANGS:
    bank, where[lang] = text_bank(TEXTS[lang])
    w(G('D%d' % BANK[lang]), bank)

d43 = u8(BANK['en'])                  # byte 0: resource no. of the unreachable set "-2"
for s in range(NSETS):
    d43 += u8(len(T.get(s, [])))
    for lang in LANGS:                # EN FR DE ES IT: each language its own bank
        d43 += u8(BANK[lang]) + s16(where[lang].get(s, 0))
assert len(d43) == 161
def tid(s, i): return (s << 10) | i   # 16-bit list word: set in bits 10..15, index in 0..9
LISTS = [
  [tid(2, 0), tid(2, 1), tid(2, 2), tid(2, 3)],   # 0 main menu
  [tid(2, 4), tid(2, 5), tid(2, 6)],              # 1 play menu
  [tid(2, 7), tid(2, 8), tid(2, 9)],              # 2 options
  [tid(0, 9)],                                    # 3 sound question (screens 2,15)
  [tid(2, 10), tid(2, 11)],                       # 4 help topics
  [],                                             # 5 unused
  [tid(0, 10)],                                   # 6 quit?
  [tid(0, 11)],                                   # 7 return to main menu?
  [],                                             # 8 unused
  [tid(2, 12)],                                   # 9 overwrite save?
  [tid(0, 15)],                                   # 10 game over: continue?
  [tid(0, 16)],                                   # 11 save game?
]
for L in LISTS:
    d43 += s16(len(L)) + b''.join(s16(x) for x in L)
w(G('D43'), d43)

# ---------------------------------------------------------------- D0 key maps + screen flags
def keymap(pairs):
    m = [0] * 35
    for k, v in pairs.items():
        m[k] = v
    return m
UP, DOWN, LEFT, RIGHT, FIRE, ITEM, BACK, SOFTL = 4, 8, 1, 2, 0x10, 0x20, 0x80, 0x2000
common = {2: UP, 8: DOWN, 4: LEFT, 6: RIGHT, 5: FIRE, 10: ITEM, 14: BACK, 15: SOFTL, 16: BACK,
          18: UP, 19: DOWN, 20: LEFT, 21: RIGHT, 23: UP, 24: DOWN, 25: LEFT, 26: RIGHT, 27: FIRE}
menu_map = keymap(common)
field_map = keymap(common)
battle_map = keymap({1: 0x1000, 2: 0x2000, 3: 0x3000, 4: 0x4000, 5: 0x5000, 6: 0x6000,
                     0: 0x7000, 11: 0x9000, 10: ITEM, 14: BACK, 16: BACK})
screen_flags = [0, 0, 0, 0, 0x80, 0x80, 0x20, 0, 0x3, 0x3, 0x3, 0x3, 0x3, 0x100, 0x3, 0x3,
                0x10, 0x110, 0, 0, 0x10, 0x10, 0, 0x110, 0x100]
w(G('D0'), b''.join(s32(v) for v in menu_map + field_map + battle_map + screen_flags))

# ---------------------------------------------------------------- D44 battle/level/item tables
d44 = b''.join(s32((10 << 16) | 0) for _ in range(17))                  # unitSprites
unit = [20, 3, 256, 256, 5, 2000, 500, 0, 0, 600, 200, 0, 800, 200, 6]  # unitTypes row
d44 += b''.join(s16(v) for _ in range(17) for v in unit)
for L in range(10):                                                      # levelTable
    d44 += s32(10 * (L + 1)) + s32(30 + 5 * L) + s32(20 + 2 * L)
d44 += bytes([2, 5, 8, 11, 14, 17])        # attackTable: attack by weapon level 0..5
d44 += bytes([0, 10, 20, 30, 40, 50])      # defenceTable: defence (/256) per armour level
d44 += bytes([5, 8, 11, 14, 17, 20])       # lockDamageTable: lock/special damage by stat[10]
items = []
for i in range(42):
    eff = 0
    if i == 12:
        eff = 0x01000000 | (2 << 8) | 11    # weapon: stat[11] = max(stat[11], 2)
    items += [0x1F0000 + (i if i <= 4 else 16), eff]
d44 += b''.join(s32(v) for v in items)                                    # itemTable
assert len(d44) == 1052
w(G('D44'), d44)

# ---------------------------------------------------------------- D45 (bonus-game sprite types)
w(G('D45'), bytes([10, 26, 29, 30, 28, 9, 33, 34]))

# ---------------------------------------------------------------- tileset D4, blocks D5, maps D3
pal0 = bytes([40, 160, 40, 90, 60, 30])      # tile 0 grass, tile 1 wall
pal1 = bytes([200, 200, 220, 60, 60, 90])    # variant 1 (snow)
pix = [[0] * 16 + [1] * 16 for _ in range(16)]   # 32x16: tile 0 then tile 1
d4 = packed_tileset(32, 16, pix, [pal0, pal1])
w(G('D4'), d4)
d5 = u8(2) + bytes([0] * 16) + bytes([1] * 16) + u8(1) + bytes([0, 1])
w(G('D5'), d5)

def mapfile(cols, rows, blocks, spawns, actors, objs, mapUnitMask, script):
    b = s8(cols) + s8(rows) + bytes(blocks)
    b += s8(len(spawns)) + b''.join(s16(x) + s16(y) + s16(d) for x, y, d in spawns)
    b += u8(len(actors))
    for typ, st, x, y, link, trig, act in actors:
        b += s8(typ) + s8(st) + s16(x) + s16(y) + s16(link) + s8(trig) + s16(act)
    b += u8(len(objs))
    for a, c, sl, fl, typ, flg, val, nxt in objs:
        b += s16(a) + s16(c) + s16(sl) + s16(fl) + s8(typ) + s8(flg) + s16(val) + s16(nxt)
    b += s16(mapUnitMask) + s8(len(script)) + bytes(script)
    return b
ring = [1, 1, 1, 1, 1,
        1, 0, 0, 0, 1,
        1, 0, 0, 0, 1,
        1, 0, 0, 0, 1,
        1, 1, 1, 1, 1]
m0 = mapfile(5, 5, ring, [(96, 100, 0)],
    [(0, 0x02, 128, 96, -1, -1, 0x0180),      # NPC -> tile object 1 (dialog)
     (1, 0x02, 200, 96, -1, 12, -1),          # chest with item 12
     (2, 0x02, 128, 200, 0x0021, 5, -1)],     # enemy: units kind 0 + kind 1, loot item 5
    [(224, 224, 24, 24, 7, 1, 0x0100, -1),    # door: walk-on, -> map slot 1, spawn 0
     (-100, -100, 0, 0, 9, 1, 0xFF00, -1)],   # dialog pair 0, target 0xFF = no actor
    0x0003, [])
m1 = mapfile(5, 5, ring, [(96, 100, 0)], [],
    [(200, 200, 24, 24, 1, 1, 0, 0x0184),     # walk-on once -> tile object 1
     (0, 0, 0, 0, 0x16, 1, 11, -1)],          # currentLevel := 11 -> ending
    0, [])
w(G('D3'), m0 + m1)

# ---------------------------------------------------------------- D56
d56 = bytes([8, 9, 10, 26, 28, 29, 30, 31, 32, 33, 34])                   # mapSpriteTypes
rows = []
for slot in range(6):
    mapno = 1 if slot == 1 else 0
    rows += [0, 3, 0 if mapno == 0 else len(m0), 4, len(d4), 5, 0, 0, 26, 4, 5, 0]
d56 += b''.join(s32(v) for v in rows)                                     # mapTable
seqs = [[0x50000, -1, 0x50001, 0x220000], [], [], [], [], []]
for sq in seqs:                                                           # dialogTables
    d56 += s32(len(sq)) + b''.join(s32(v) for v in sq)
d56 += b''.join(s32(v) for _ in range(23) for v in (-1, 0, 0, 0, 0))      # hitBoxTable
types = [[0x80000, 0x0121, 0x0101, 1, -1],    # 0 NPC
         [0x80002, 0x0024, 0x0100, 1, -1],    # 1 chest: 0x4 adds select only while it holds its item
         [0x80004, 0x5020, 0x0000, 1, -1]]    # 2 enemy
types += [[0x80006, 0x0000, 0x0001, 1, -1]] * 47
d56 += b''.join(s32(v) for r in types for v in r)                         # typeTable
w(G('D56'), d56)
used = {0, 1, 43, 44, 45, 56} | {rows[12 * k + j] for k in range(6) for j in (1, 3, 5)}
assert not used & set(BANK.values()), 'text bank number collides with another resource'
assert len(set(BANK.values())) == len(BANK)

# ---------------------------------------------------------------- SB / S0
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + \
       b'MTrk' + struct.pack('>I', 12) + bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xFF, 0x2F, 0])
if SILENT:
    w(G('SB'), u8(0) + s16(0) + u8(0) + u8(0))
else:
    sets = [[0], [5], [2, 3, 4, 6, 7, 8]]
    table = b''
    body = b''
    base = 2 * len(sets)
    for st in sets:
        table += s16(base + len(body))
        body += s8(len(st)) + bytes(st)
    db = table + body
    nsnd = 9
    sb = u8(len(sets)) + s16(len(db)) + db + s8(nsnd) + bytes(nsnd)
    sb += b''.join(s16(0) + s16(len(midi)) for _ in range(nsnd))
    sb += u8(0)
    w(G('SB'), sb)
    w(G('S0'), midi)
print('written to', OUT)
