# What the game's resources hold, as plain data. generate.py turns this into the files in
# src/main/resources. Line numbers are src/main/java/GameScreen.java; each file's layout is the one
# the code at those lines reads (generate.py writes the bytes).
# Every text is a short caption of what the label is for; every image is one plain colour.

# ---- keys: indexTable[0..45]. MIDP key codes; the game stores code + 50 (keyPressed),
# the generator does that. 0 = no key.
UP, DOWN, LEFT, RIGHT, FIRE, SOFT_L, SOFT_R = -1, -2, -3, -4, -5, -6, -7
K1, K2, K3, K4, K5, K6, K7, K8, K9 = 49, 50, 51, 52, 53, 54, 55, 56, 57     # '1'..'9'
KEYS = [
    UP, K2,                        # 0,1    group 131072: focus up
    DOWN, K8,                      # 2,3    group 131074: focus down
    LEFT, K4,                      # 4,5    group 131076: focus left
    RIGHT, K6,                     # 6,7    group 131078: focus right
    UP, K2, K1, K3,                # 8..11  group 262152: cursor up (held)
    DOWN, K8, K7, K9,              # 12..15 group 262156: cursor down
    LEFT, K4, K1, K7,              # 16..19 group 262160: cursor left
    RIGHT, K6, K3, K9,             # 20..23 group 262164: cursor right
    FIRE, K5, SOFT_L,              # 24..26 group 196632: activate / Yes
    FIRE, K5,                      # 27,28  group 131099: OK / fire
    UP, K2,                        # 29,30  group 131101: scroll up
    DOWN, K8,                      # 31,32  group 131103: scroll down
    FIRE, K5, SOFT_L,              # 33..35 group 196641: menu-5 "go"; [33] ends the splash (updateMenuScreen)
    0, 0,                          # 36,37  no reader
    FIRE, K5, SOFT_L, SOFT_R,      # 38..41 group 262182: dismiss the loading screen (run)
    0, 0, 0, 0,                    # 42..45 no reader
]

# ---- labels: "l" sections. Section s = labels [SECTIONS[s], SECTIONS[s+1]) (indexTable[46..52]).
# Section 5 ends at 148 (indexTable[52]), so that it holds label 147, the mode-4 progress title
# (14518). Nothing reads a section 6 from "l" (loadStringRange sends 7 and up to the chapter files),
# and the catalog title is 149.
SECTIONS = [0, 72, 73, 119, 125, 138, 148]
# Each text names what its label is for: menu rows and titles, the confirmation texts, the tutorial
# dialogs 75..91 (by what opens them), the dialogs of modes 4/6 and the result box.
LABELS = {
    # section 0 (72 labels, loaded at boot, never cleared)
    0: "Press a key",                  # loading screen (10267)
    # 1..30: loading-screen quotes, filled in below
    31: "Quote source",                # attribution; every b1 int points here
    32: "Main menu",                   # menu 0 title
    33: "Paused",                      # menu 2 title
    34: "Result",                      # menu 6 title
    35: "Sound",                       # cmd 6 (checkbox)
    36: "Vibration",                   # cmd 8 (checkbox)
    37: "Unsaved progress is lost.",   # cmd 10 confirmation text
    38: "OK",                          # single-button box
    39: "Keep save",                   # cmd 16 box, left button (starts without clearing)
    40: "Clear save",                  # cmd 16 box, right button (clears, 8570)
    41: "Tip",                         # tutorial dialog title
    42: "Continue",                    # cmd 0
    43: "New game",                    # cmd 1, 15, 16
    44: "Tutorials will show again.",  # cmd 29 confirmation text
    45: "All progress will be erased.",  # cmd 30 confirmation text
    46: "Sound on",                    # cmd 7: the start question "Sound on?"
    47: "Options",                     # cmd 2, menu 1 title
    48: "About",                       # cmd 3, menu 3 title
    49: "Yes",                         # dialog left button, cmd 12
    50: "No",                          # dialog right button, cmd 13
    51: "%1?",                         # question header; the last char is dropped when the box has a text
    52: "Select",                      # left soft caption (never drawn)
    53: "Back",                        # right soft caption in submenus, cmd 11
    54: "Help",                        # cmd 4, menu 11 title
    55: "Exit",                        # right soft button on menu 0, cmd 5
    56: "Resume",                      # cmd 9
    57: "Quit to menu",                # cmd 10
    58: "More games",                  # cmd 14
    59: "Reset tutorials",             # cmd 29
    60: "Reset progress",              # cmd 30
    66: "Loading",                     # loading box
    # section 1 (label 72, splash only)
    72: "Splash text",
    # section 2 (73..118, loaded at the first menu, never cleared)
    74: "Skip",                        # left caption during the splash (never drawn)
    # 75 + n: text of tutorial dialog n (startDialog)
    75: "Tip: item row",               # 0 inventory row opened with an item
    76: "Tip: clue counter",           # 1 mode-2 start
    77: "Tip: object counter",         # 2 mode-2 start
    78: "Tip: move and press",         # 3 mode-2 start
    79: "Tip 4",                       # 4 (no caller)
    80: "Tip 5",                       # 5 (no caller)
    81: "Tip: pick the match",         # 6 mode-6 start
    82: "Tip: result",                 # 7 result box
    83: "Tip: long turn scene",        # 8 mode-4 start, target > 2
    84: "Tip: turn buttons",           # 9 mode-4 start, target <= 2
    85: "Tip: random items",           # 10 mode-6 start, random items
    86: "Tip: use an item",            # 11 idle hint on a cell needing an item
    87: "Tip: combine items",          # 12 idle hint on a pair
    88: "Tip: missed",                 # 13 fifth miss / wrong pick
    89: "Keep showing hints?",         # 14 hint offer (Yes keeps, No turns hints off)
    90: "Tip: item use",               # 15 mode-4 item hint
    91: "Rating lowered",              # appended to dialog 13
    93: "Rating",                      # result box "<93> NN%"
    94: "Low rating",                  # result under 35
    95: "Rating 90 or more",
    96: "Rating 60 or more",
    97: "Rating 35 or more",
    100: "A saved game exists.",       # cmd 16 text
    104: "Notice",                     # cmd 18 text (no menu uses 18)
    105: "Help text",                  # menu 11 body
    118: "Version line",               # appended to the menu 3 body
    # section 3 (119..124, main menu only)
    119: "About text",                 # menu 3 body
    # section 4 (125..137, during episodes)
    125: "Got item",                   # info panel title: item received
    126: "Item",                       # info panel title: item browsed
    132: "Objects",                    # object list title
    133: "Clues",                      # clue list title
    134: "Clue",                       # name of a clue not yet found
    135: "No items",                   # empty inventory row
    # section 5 (138..147, mode-4 scenes)
    138: "Action 1",                   # button 0
    139: "Action 2",                   # button 1
    140: "Action 3",                   # button 2
    141: "Use item",                   # button 3
    142: "Turn scene",                 # fade-in caption, target > 2
    143: "Turn scene",                 # fade-in caption, target <= 2
    144: "Again:",                     # prefix of a step run before
    145: "Your turn",                  # button box title
    146: "Progress",                   # progress title, target > 2
    147: "Progress",                   # progress title, target <= 2
}
LABELS.update({n: "Quote %d" % n for n in range(1, 31)})   # loading-screen quotes
# every other label of a section is "" (spare)

B1 = [31] * 30          # "b1": attribution label of each loading-screen quote (10166)

# ---- sounds. All MIDI (element type 1; tone, type 11, never plays: createPlayer returns null).
# Each element is the smallest standard MIDI file: one track holding only end-of-track.
MIDI = "4d546864 00000006 0000 0001 0060 4d54726b 00000004 00ff2f00"
# Song 0 holds the click and the menu music, song 1 the episode music, song 2 the result music.
# Effects played in scenes (0, 13, 14, 16, 17, 20, 22, 23) stay type 0 (silent); element 1 (click)
# in a scene plays whatever slot 0 holds then (song 1's element 27: the same empty file).
SOUNDS = {   # element: (song, soundData slot). A song is its elements min..max, read in one run.
    1: (0, 0),    # click (toggleMusic)
    6: (0, 1),    # menu music
    27: (1, 0),   # episode music (defaultMusic, 16886); song 1 is loaded only after song 0 is unloaded
    29: (2, 2),   # result music, rating under 35; song 2 is loaded while song 0 is, so slots 2/3
    30: (2, 3),   # result music, rating 35 or more
}

# ---- palettes ("p"): palette 0, entries 1..4 in RGB565 (entry 0 is transparent, not stored).
PALETTES = [[0x8410, 0xC618, 0x001F, 0xFFFF]]   # 1 grey, 2 light grey, 3 blue, 4 white

# ---- UI image packs g0..g3: frames in slot order, (image id, width, height, colour, transforms).
# Colour = entry of palette 0. Each transform code adds a copy in the next slot (4 mirror,
# 1/3 quarter turns, 2 half turn), as the drawing code asks for them (loadImage).
# All packs, g3 too, are in the palette form (format byte 0); decodePngFrame also reads 32-bit pixels
# (format 255), which a one-colour placeholder does not need.
PACKS = [
    [   # g0: boot
        (0, 4, 19, 2, [4]),        # button left cap (right cap = mirror)
        (1, 4, 19, 2, []),         # button middle
        (2, 4, 19, 3, [4]),        # focused button cap
        (3, 4, 19, 3, []),         # focused button middle
        (10, 16, 16, 1, [1, 2, 3]), # panel edge
        (11, 16, 16, 1, [1, 2, 3]), # panel corner
        (13, 12, 8, 4, []),        # panel pointer (mode-1 dialogue box)
        (14, 160, 56, 2, []),      # logo (splash end, loading screen)
    ],
    [   # g1: splash
        (16, 160, 120, 1, []),     # splash picture 1
        (17, 160, 120, 3, []),     # splash picture 2
    ],
    [   # g2: menus
        (15, 232, 50, 3, []),      # menu header
        (6, 4, 18, 2, [4]),        # soft button cap
        (7, 4, 18, 2, []),         # soft button middle
        (8, 4, 18, 3, [4]),        # pressed soft button cap
        (9, 4, 18, 3, []),         # pressed soft button middle
        (18, 9, 9, 4, []),         # icon of the compact soft button
        (19, 17, 17, 1, []),       # checkbox frame
        (20, 11, 11, 4, []),       # checked mark
        (21, 11, 11, 1, []),       # unchecked mark
        (24, 7, 7, 4, []),         # scroll thumb (episode info panel)
        (25, 19, 19, 2, []),       # compact soft button
        (26, 19, 19, 3, []),       # compact soft button pressed
    ],
    [   # g3: episode HUD (loaded at episode start)
        (27, 8, 8, 1, [1, 2, 3]),  # dialogue box edge
        (28, 8, 8, 1, [1, 2, 3]),  # dialogue box corner
        (30, 12, 8, 4, []),        # dialogue pointer
        (31, 7, 7, 4, []),         # page marker
        (32, 7, 7, 1, []),         # page marker
        (37, 8, 15, 1, []),        # bottom bar tile
        (38, 16, 16, 2, []),       # HUD button icon
        (39, 16, 16, 2, []),       # HUD button icon
        (40, 16, 16, 3, []),       # clue counter icon
        (41, 16, 16, 2, []),       # HUD arrow icon
        (42, 16, 16, 3, []),       # task counter icon
        (43, 35, 35, 1, []),       # item slot frame
        (44, 35, 35, 4, []),       # item slot frame, lit
        (45, 3, 8, 2, []),         # scroll track
        (46, 10, 10, 4, []),       # mode-2 pointer
    ],
]
IMAGE_ALIASES = {   # image id: id whose slot it shares (never drawn, or a variant of the same frame)
    29: 28, 33: 27, 34: 28, 35: 28, 36: 30,
}
# ids not listed (4, 5, 12, 22, 23, 47..51) map to slot 0: never drawn.

# ---- menus: menu id -> (title label, list of command ids) or (title label, body label) for a
# text page. -1 = empty slot.
MENUS = {
    0: (32, [0, 1, 2, 4, 3, 5, -1]),       # main; the spare last slot takes "More games" after 3
    1: (47, [6, 8, 29, 30, 11]),           # options
    2: (33, [9, 10, 2]),                   # pause
    3: (48, 119),                          # about page
    6: (34, []),                           # result box (drawn by buildMenu)
    11: (54, 105),                         # help page
}
# Command 17 is in no menu, as 18: it starts an episode by the number only command 1 sets (pathLen),
# and inside an episode it only resumes.
SUBMENU, ACTION, PROMPT, TOGGLE = 1, 2, 3, 4   # command types (PROMPT: action that may ask)
SHOWN, HIDDEN = 0, 2
COMMANDS = {   # command: (type, value, visibility, label). value 1 of ACTION/PROMPT = ask first.
    0: (PROMPT, 0, HIDDEN, 42),   # Continue; shown by loadCatalog when a save exists
    1: (PROMPT, 0, SHOWN, 43),    # New game -> 16 if a save exists, else 15
    2: (SUBMENU, 1, SHOWN, 47),   # Options -> menu 1
    3: (SUBMENU, 3, SHOWN, 48),   # About -> menu 3
    4: (SUBMENU, 11, SHOWN, 54),  # Help -> menu 11
    5: (ACTION, 0, SHOWN, 55),    # Exit
    6: (TOGGLE, 0, SHOWN, 35),    # Sound: option byte 0
    7: (ACTION, 1, HIDDEN, 46),   # the start question "Sound on?"
    8: (TOGGLE, 1, SHOWN, 36),    # Vibration: option byte 1
    9: (ACTION, 0, SHOWN, 56),    # Resume
    10: (PROMPT, 1, SHOWN, 57),   # Quit to menu (asks, text 37)
    11: (ACTION, 0, SHOWN, 53),   # Back
    12: (ACTION, 0, HIDDEN, 49),  # Yes (dialogs)
    13: (ACTION, 0, HIDDEN, 50),  # No (dialogs)
    14: (ACTION, 0, SHOWN, 58),   # More games; hidden by the code without X-Mrg-GMG-URL
    15: (PROMPT, 0, HIDDEN, 43),  # start the episode (via 1)
    16: (PROMPT, 1, HIDDEN, 43),  # new game over a save (via 1; asks, text 100)
    29: (PROMPT, 1, SHOWN, 59),   # Reset tutorials (asks, text 44)
    30: (PROMPT, 1, SHOWN, 60),   # Reset progress (asks, text 45)
}
# commands 17..28 and 31: (0, 0, HIDDEN, 0)

# ---- chapter files "<name>_0.<type>". Each: chapter number, data entries {id: ints} (".2"),
# strings {key: text} (".1"), images [(id, width, height, colour)] (".0", palette 0 as above).
# The "i" chapter tables (intTable[102..227]) are worked out from these by generate.py.
# Keys and ids of the chapters loaded together stay apart:
#  - strings: the episode's item 350/351, every scene's strings from 360 (at most 5, below 380),
#    the speaker names 380/381 in 11_R.
#  - images (images[id % 65536] in drawSprite): the chapter-1 portrait 65536 and item icon 65537 (also the
#    picture of the pick-up cell in scene 2), scene images from 65552 (slot 16).
#  - speakers: both character records are in 11_R's episode-start block, both with portrait 65536.
#  - common scene header: the object table comes before the mode block, as a mode-6 block needs.
#  - chapter images are in palette 0 of "p" (copied into the file, format byte 0), the same
#    one-colour form as the g packs; rebuildImages (3444-3500) also reads 32-bit pixels.
#  - 11_R: the episode-start block with the two records, the image pack table and the sound table.
#  - catalog: version 1.
RECORD, RECORD_END = 0xFF000000, 0xFF000001     # character record (appendSceneData)
DIALOG, DIALOG_END = 0xFF000004, 0xFF000005     # mode 1 / one dialogue or animation
DIALOGS, DIALOGS_END = 0xFF000006, 0xFF000007   # mode-2 dialogue list; also end of mode-6 animations
PORTRAIT_L, PORTRAIT_R = 0xFF000008, 0xFF000009  # speaker key in the left / right portrait slot
TEXT = 0xFF00000A                               # text page: TEXT, (texts << 1) | speaker-is-left, label
LEVEL, LEVEL_END = 0xFF000012, 0xFF000013
HIDDEN_SCENE, HIDDEN_END = 0xFF000014, 0xFF000015   # mode 2
CELL, CELL_END = 0xFF000016, 0xFF000017
ITEMS_LIST, ITEMS_LIST_END = 0xFF00002D, 0xFF00002E  # inventory rows: id, state, name, text, icon
TURNS, TURNS_END = 0xFF000032, 0xFF000033       # mode 4
NODE, NODE_END = 0xFF000034, 0xFF000035
STEP0, STEP1, STEP2 = 0xFF000036, 0xFF000038, 0xFF00003A   # steps of buttons 0, 1, 2
STEP_ITEM = 0xFF00003C                          # step of button 3: STEP_ITEM, delta, item, used up
MATCH, MATCH_END = 0xFF000046, 0xFF000047       # mode 6
TARGETS_END = 0xFF000049
PAGE, PAGE_END = 0xFF00004A, 0xFF00004B
PICTURES, PICTURES_END = 0xFF00004C, 0xFF00004D
ANSWERS_END = 0xFF00004F
OBJECTS, OBJECTS_END = 0xFF000082, 0xFF000083
CLUES, CLUES_END = 0xFF0000D7, 0xFF0000D8

CATALOG, EPISODE, SCENE = 65536, 65537, 65541
R_START, R_CHUNKS, R_SOUNDS = 65542, 65543, 65544
PLAIN_LEVEL = [LEVEL, 0x000000, -1, 0, 0, -1, -1, 0, LEVEL_END]   # colour, no image, fixed camera
NO_OBJECTS = [OBJECTS, OBJECTS_END]
NO_CLUES = [CLUES, CLUES_END]

CHAPTERS = {
    "0_CATALOG": (0, {
        CATALOG: [2, 0, 1],             # episode key 2, flag 0, version 1
    }, {149: "Episode title"}, []),     # title = labels[147 + key]
    "1_EPISODE2": (1, {
        EPISODE: [0, 4,                 # [1] number of the last scene
                  ITEMS_LIST, 1, 0, 350, 351, 65537, ITEMS_LIST_END],   # item 1, not held
    }, {350: "Item name", 351: "Item text"}, [
        (65536, 48, 64, 2),             # portrait of both speakers
        (65537, 24, 24, 3),             # item icon
    ]),
    "11_R": (11, {
        R_START: [RECORD, 0, 1, 65536, 380, 0, RECORD_END,    # speaker 1: portrait, name
                  RECORD, 0, 2, 65536, 381, 0, RECORD_END],   # speaker 2
        R_CHUNKS: [-1],                 # image pack of each active id (no scene lists one)
        R_SOUNDS: [0],                  # mode-2 sound table (unused)
    }, {380: "Speaker one", 381: "Speaker two"}, []),
    # Scenes: [scene, next scene (5 > last = episode end), 0 active ids, 0 event blocks, common
    # part, mode block]
    "10_EPISODE2_SCENE1": (10, {SCENE: [1, 2, 0, 0] + PLAIN_LEVEL + NO_OBJECTS + NO_CLUES + [
        DIALOG,                         # mode 1: dialogue pages
        PORTRAIT_L, 1, 0,               # speaker 1 on the left
        PORTRAIT_R, 2, 0,               # speaker 2 on the right
        TEXT, 3, 360,                   # page 1, speaker 1
        TEXT, 2, 361,                   # page 2, speaker 2
        TEXT, 3, 362,                   # page 3, speaker 1
        DIALOG_END]}, {360: "Page one", 361: "Page two", 362: "Page three"}, []),
    "10_EPISODE2_SCENE2": (10, {SCENE: [2, 3, 0, 0] + PLAIN_LEVEL + NO_OBJECTS + [
        CLUES, 1, 0, 360,               # clue 1, not found, name
        2, 0, 361,                      # clue 2
        CLUES_END,
        HIDDEN_SCENE,                   # mode 2: cursor scene
        -1, -1, 2, -1, -1, 0,           # dialogues: at start, at the goal, wrong drop, failed pair,
                                        # fallback; start delay ms
        DIALOGS,
        DIALOG, TEXT, 2, 362, DIALOG_END,   # 0: item used
        DIALOG, TEXT, 2, 363, DIALOG_END,   # 1: item needed
        DIALOG, TEXT, 2, 364, DIALOG_END,   # 2: wrong place
        DIALOGS_END,
        # cell: type, x, y, w, h, dialogue, alt dialogue, gate, object, clue, gives item,
        # needs item, image, then the type's last fields
        CELL, 0, 0, 0, 60, 270, -1, -1, -1, -1, 1, -1, -1, -1, 0, CELL_END,      # A: finds clue 1
        CELL, 1, 90, 0, 60, 60, -1, -1, -1, -1, -1, 1, -1, 65537, CELL_END,      # B: gives item 1
        CELL, 0, 180, 0, 60, 270, 0, 1, -1, -1, 2, -1, 1, -1, 0, CELL_END,       # C: item 1 -> clue 2
        HIDDEN_END]}, {360: "Clue one", 361: "Clue two", 362: "Item used", 363: "Item needed",
                       364: "Wrong place"}, []),
    "10_EPISODE2_SCENE3": (10, {SCENE: [3, 4, 0, 0] + PLAIN_LEVEL + NO_OBJECTS + NO_CLUES + [
        TURNS,                          # mode 4: turns
        1, 2,                           # start position, target position
        NODE, 1,                        # node of position 1
        STEP0, 1, DIALOG, TEXT, 2, 360, DIALOG_END,   # button 0: move +1 (target), text
        STEP1, 0, DIALOG, TEXT, 2, 361, DIALOG_END,   # button 1: stay, text
        STEP2, 0, DIALOG, TEXT, 2, 362, DIALOG_END,   # button 2: stay, text
        STEP_ITEM, 0, 1, 0, DIALOG, TEXT, 2, 363, DIALOG_END,   # item 1 (held since scene 2): stay
        NODE_END,                       # (an item with no step here would lock the turn)
        TURNS_END]}, {360: "Step: move on", 361: "Step: stay", 362: "Step: stay aside",
                      363: "Step: item used"}, []),
    "10_EPISODE2_SCENE4": (10, {SCENE: [4, 5, 0, 0] + PLAIN_LEVEL + NO_OBJECTS + NO_CLUES + [
        MATCH,                          # mode 6: choice page
        1, 0, 0,                        # row of pictures; pages in order; answer picked at random
        -1, -1, -1, 0,                  # no animation before, at the end, after; unused
        -1, TARGETS_END,                # one (unused) target
        DIALOG, TEXT, 2, 361, DIALOG_END,   # animation 0: wrong-answer text
        DIALOGS_END,
        PAGE, -1, 0, 360,               # right-answer animation none, wrong-answer animation 0, message
        PICTURES, 0, 0, -1, -1, 0,      # in order, one slot per picture, no timer/alt animation
        65552, 0, 0,                    # picture, answer type
        65553, 1, 0,                    # the right one
        65554, 2, 0,
        PICTURES_END, 0, 0,
        65555, 1, 0,                    # centre picture, right answer type, key
        ANSWERS_END,
        PAGE_END,
        MATCH_END]}, {360: "Pick the matching picture", 361: "Wrong choice"}, [
        (65552, 40, 40, 1), (65553, 40, 40, 2), (65554, 40, 40, 3),   # row: 3 x 40 + 2 x 2 = 124 px
        (65555, 48, 48, 4),             # centre picture
    ]),
}
