/*
 * Loads one level package from a binary stream, then runs the scene's per-frame update and render.
 * loadScene reads cell sizes, the tileset, sprite pools, spawn records, per-type dialog tables,
 * per-cell spawn and active id lists, persistent ids and texts into a new SceneManager.
 * loadCurrentCell and streamCells turn the cell lists into sprites registered in actorList through
 * fetchActor, and tryActivate hands spawn records to the six Spawner slots. refreshActors then
 * rebuilds the actors array each frame, with the enemy band between activeStart and activeEnd, and
 * runs physics and onUpdate. render draws the map, the Y-sorted actors, the HUD, the popups and
 * the dialog. The camera, bounds, actor arrays, text ring and hero are static and shared across
 * instances, so loadScene must run before any cell or render call.
 */
package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scene/map manager and streaming runtime owner.
 *
 * It loads binary level data, keeps active actor lists, streams map cells,
 * updates camera and renders the HUD/dialog layers.
 */
public final class SceneManager {
    /**
     * Replaced by every loadScene call. Its width and height use the same units as cameraX >> 10,
     * which the cell-index formulas rely on.
     */
    public static TileMap tileMap;
    /**
     * Indexed by pool type, which is the animation id read in loadScene, with 36 possible pools.
     * loadActorPool fills each pool at most once. fetchActor hands out inactive members, and
     * loadCurrentCell sets every member inactive again.
     */
    public static Sprite[][] actorPools = new Sprite[36][];
    public static Font dialogFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Scratch list for streamCells: ids that enter the new cell are gathered here before they are
     * fetched, up to 40 per transition.
     */
    private static byte[] pendingIds = new byte[40];

    /**
     * Index into actorList of the actor whose line drawActors shows while speakerMessage is
     * non-null.
     */
    public static int speakerIndex;

    public static String speakerMessage;

    /**
     * Type index of the running scripted dialog, also used to index actorList and animFrames. A
     * value of -1 makes updateDialogProgress return early.
     */
    public static int dialogActorIndex;

    /**
     * Selects which level entry's frame list in animFrames the dialog walks through.
     */
    public static int dialogEventId;

    /**
     * Rebuilt by refreshActors each frame. Entries 0..actorCount-1 come from addActor, and the
     * extraActors are copied in after them only so drawActors can sort and draw them together.
     */
    public static Sprite[] actors = new Sprite[40];
    private static int actorCount;

    /**
     * World bounds in fixed point (10 fraction bits), set by computeBounds from the tile map size.
     * minX and minY are set to 0.
     */
    public static int minX;

    public static int maxX;

    public static int minY;

    public static int maxY;

    /**
     * Screen size shifted left by 10, so the camera window compares directly with fixed-point
     * positions.
     */
    public static int viewWidth;

    public static int viewHeight;

    /**
     * Top-left corner of the view in fixed point. Shifting right by 10 gives the pixel coordinate
     * used for drawing and for cell lookup.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Free-camera step per frame, applied by moveCamera only while followTarget is null.
     */
    public static int cameraDX;

    public static int cameraDY;

    /**
     * setActorSlot treats state 0 as free, reuses a state 1 slot already bound to the same record,
     * and releases only a state 2 slot.
     */
    public static Spawner[] actorSlots = new Spawner[6];

    public static int extraActorCapacity = 12;
    public static Sprite[] extraActors = new Sprite[extraActorCapacity];
    public static int extraActorCount;

    /**
     * Position within animFrames[dialogActorIndex][dialogEventId]. startDialog resets it and
     * updateDialogProgress advances it.
     */
    public static int dialogFrame;
    /**
     * Half width of the popup panel, centered on x 88. drawPanelGrow changes it step by step,
     * which gives the grow and shrink animation.
     */
    public int panelHalfWidth;

    /**
     * drawTextPopup pops a new text token when this counter, before its increment, is a multiple
     * of 10.
     */
    public int tickCounter;

    /**
     * Popup and dialog panel state: 0 idle, 1 growing, 2 shown, 3 shrinking after popup text, 4
     * shrinking after a scripted dialog.
     */
    public int dialogState;

    public GameScreen game;

    /**
     * Selects the branch in render and update: 0 gameplay, 4 scripted dialog, 20 a phased hero
     * sequence, 21 message dialog.
     */
    public int sceneMode;

    /**
     * Indexed by actor id. The first typeCount entries belong to records with type data, and the
     * slots after them, starting at nextActorIndex, go to sprites fetched without an id.
     */
    public Sprite[] actorList;

    public int nextActorIndex;

    private int cellWidth;

    private int cellHeight;

    /**
     * Per cell, the ids of spawn records that tryActivate checks against the hero. null when the
     * cell has none.
     */
    private byte[][] cellSpawns;

    /**
     * Per cell, the ids of actors registered while the camera is in it. streamCells merges two of
     * these lists, so each list must be in ascending order.
     */
    private byte[][] cellActive;

    private int cellCount;

    private int currentCell;

    private int persistentCount;

    /**
     * Ids that loadCurrentCell fetches first and that streamCells never unregisters on a cell
     * change.
     */
    private byte[] persistentIds;

    /**
     * actorData holds one spawn record per id. Its actorFlags entry is -1 while the record may
     * activate and 0 once a Spawner slot has taken it.
     */
    public byte[][] actorData;
    public byte[] actorFlags;

    /**
     * Per-id type record. Byte 0 is the pool type that fetchActor uses when it is given a negative
     * pool.
     */
    public byte[][] actorTypes;

    private String[] speakerNames;

    public boolean[] actorUsed;

    /**
     * Per type, the number of dialog entries and each entry's threshold, which tryAdvanceFlag and
     * tryTriggerFlag compare with rank or a value. applyStoryFlag rewrites some thresholds.
     */
    private byte[] actorTypeCounts;

    private byte[][] actorTypeLevels;

    /**
     * Dialog scripts indexed by type, entry and frame. Each short packs a speaker bit (0x1000) and
     * a 12-bit text index, decoded in drawDialogLine.
     */
    private short[][][] animFrames;

    private String[] textTable;

    private byte[][] extraData;

    private int dialogAnimTick;
    /**
     * Sprite the camera chases in moveCamera. loadCurrentCell sets it to the hero.
     */
    private static Sprite followTarget;

    public static Player2 hero;

    /**
     * Bounds of the enemy band in actors, which is rebuilt each frame. Targeting, view checks and
     * anchoring read only this range.
     */
    public int activeStart;
    public int activeEnd;

    /**
     * Scratch values for updateActorAnchors: the pixel position and 9-cell array of whichever of
     * hero or partner the current enemy targets.
     */
    int focusX;

    int focusY;

    Enemy[] focusCells;

    /**
     * Counts calls while a kind 9 skill fires, which limits how many projectiles
     * updateTargetFollow spawns.
     */
    int pathStep;

    /**
     * Index into actors of the locked target, or -1. updateQuestStates resets it when the kind 9
     * skill ends.
     */
    int targetActorId = -1;

    int targetX;

    int targetY;

    /**
     * pathMode is chosen once per cast (1 if an enemy was visible, 2 otherwise). pathInitialized
     * keeps it from being chosen again.
     */
    boolean pathInitialized = false;

    int pathMode;

    public static String unknownName = "  ?  ";

    /**
     * Circular queue of popup tokens. textHead is the next write position and textTail the next
     * read position, and equal values mean empty.
     */
    public static int[] textRing;

    public static int textHead;

    public static int textTail;

    public static int textRingSize = 12;

    /**
     * Returned by popText when the ring is empty, so a token of 255 cannot be told apart from an
     * empty ring.
     */
    public static int textEmpty = 255;

    public static int currentText;

    static {
        // Sized from textRingSize once, at class load.
        textRing = new int[textRingSize];
    }

    /**
     * Activates one actor record if the player is currently overlapping its
     * spawn rectangle.
     */
    public final boolean tryActivate(byte actorId) {
        // A flag of 0 or more means this record already holds a slot. Only records reset to -1 by
        // deactivation or loading can activate.
        if (actorFlags[actorId] >= 0) {
            return false;
        }
        // Bytes 10..17 hold the spawn rectangle as four 16-bit values, low byte first: left, top,
        // right, bottom. Records are at least 18 bytes, since loadScene adds 18 to each stored
        // length.
        int left = GameMIDlet.bytesToInt(actorData[actorId], 10, 2);
        int top = GameMIDlet.bytesToInt(actorData[actorId], 12, 2);
        int right = GameMIDlet.bytesToInt(actorData[actorId], 14, 2);
        int bottom = GameMIDlet.bytesToInt(actorData[actorId], 16, 2);
        if (hero.overlapsRect(left, top, right, bottom)) {
            // If all six slots are busy, setActorSlot leaves the flag at -1, so the next check
            // through reloadCellActors tries again.
            setActorSlot(actorId, true);
            return true;
        }
        return false;
    }

    /**
     * Turns one spawn record into an active actor slot, or releases its slot
     * when deactivating.
     */
    public final void setActorSlot(int actorId, boolean activate) {
        // On activation, a slot already in state 1 for this id wins and stops the scan. Otherwise
        // the first state 0 slot is kept. With slot states [2, 0, 1 bound to id 5, 0, ...], id 5
        // gets slot 2 and id 7 gets slot 1.
        int slot = -1;
        if (activate) {
            for (int idx = 0; idx < 6; idx++) {
                if (actorSlots[idx].state == 1 && actorSlots[idx].stageIndex == actorId) {
                    slot = idx;
                    break;
                }
                if (actorSlots[idx].state == 0 && slot < 0) {
                    slot = idx;
                }
            }
            if (slot >= 0) {
                actorSlots[slot].loadStage(actorId);
                actorFlags[actorId] = 0;
            }
            return;
        }
        // Deactivation looks only for a state 2 slot bound to this id. Resetting the flag to -1
        // lets the record spawn again later.
        for (int idx = 0; idx < 6; idx++) {
            if (actorSlots[idx].stageIndex == actorId && actorSlots[idx].state == 2) {
                slot = idx;
                break;
            }
        }
        if (slot >= 0) {
            actorSlots[slot].updateState();
            actorFlags[actorId] = -1;
        }
    }

    /**
     * Renders the current scene and any overlay such as HUD, speech, or menus.
     */
    public final void render(Graphics graphics) {
        // Mode 0 draws map, actors, HUD and popup. Mode 4 swaps the popup for the dialog line, and
        // mode 21 lets game.runDialog draw and end the message.
        switch (sceneMode) {
            case 0: // gameplay
                drawActors(graphics);
                drawHud(graphics);
                drawTextPopup(graphics);
                // The doubled negation means the two corner sprites are drawn only when gameState
                // is 10.
                if (!(game.gameState != 10)) {
                    GameScreen.spriteSheet.draw(graphics, 0, GameScreen.screenHeight - 9, 57, 0, 0);
                    GameScreen.spriteSheet.draw(graphics, GameScreen.screenWidth - 16,
                            GameScreen.screenHeight - 13, 16, 0, 0);
                }
                break;
            case 4: // dialog
                drawActors(graphics);
                drawHud(graphics);
                drawDialogLine(graphics);
                break;
            case 20: 
                // phase increases by one on every render. Phase 1 draws nothing, phases 2 to 9
                // draw only the hero, and phase 10 queues token 102 and opens the popup.
                game.phase++;
                if (game.phase == 1) {
                    break;
                }
                if (game.phase < 10) {
                    hero.render(graphics, cameraX >> 10, cameraY >> 10);
                    break;
                }
                if (game.phase == 10) {
                    resetTextRing();
                    pushText(102);
                    dialogState = 1;
                    break;
                }
                // After phase 10 the screen is black with the hero and popup until drawTextPopup
                // returns dialogState to 0, then control passes to game state 4 with the input
                // cleared.
                if (dialogState != 0) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    hero.render(graphics, cameraX >> 10, cameraY >> 10);
                    drawTextPopup(graphics);
                } else {
                    game.clearInput();
                    game.phase = 0;
                    game.menuMinIndex = 2;
                    game.cursor = 3;
                    game.gameState = 4;
                }
                break;
            case 21: // message dialog
                drawActors(graphics);
                drawHud(graphics);
                if (game.runDialog(graphics, game.dialogLines)) {
                    // When runDialog reports completion, the hero's event flag is cleared and the
                    // scene returns to gameplay.
                    GameScreen.player.eventReady = false;
                    sceneMode = 0;
                    game.dialogLines = null;
                }
                break;
        }
    }

    /**
     * Rebuilds active actors from the current cell and advances the gameplay,
     * camera or dialog state of the current scene mode.
     */
    public final void update() {
        switch (sceneMode) {
            case 0: // gameplay
                refreshActors();
                // While Spawner.active is set, the camera stays fixed. The flag is cleared on the
                // first frame with no enemy from the band inside the view.
                if (Spawner.active) {
                    if (!isActorInView(activeEnd)) {
                        Spawner.active = false;
                    }
                } else {
                    moveCamera();
                }
                break;
            case 4: // dialog
                updateDialogProgress();
                break;
            case 21: // message dialog
                break;
        }
    }

    /**
     * Y-sorts world actors, draws them, and draws speech overlays.
     */
    public final void drawActors(Graphics graphics) {
        int cameraTileX = cameraX >> 10;
        int cameraTileY = cameraY >> 10;
        tileMap.render(graphics);
        // Bubble sort by posYFixed, so an actor lower on screen is drawn later and appears in
        // front. Both counted and appended extra actors take part.
        for (int pass = 0; pass < actorCount + extraActorCount; pass++) {
            for (int j = 0; j < actorCount + extraActorCount - pass - 1; j++) {
                if (actors[j].posYFixed > actors[j + 1].posYFixed) {
                    Sprite tmp = actors[j];
                    actors[j] = actors[j + 1];
                    actors[j + 1] = tmp;
                }
            }
        }
        for (int idx = 0; idx < actorCount + extraActorCount; idx++) {
            actors[idx].render(graphics, cameraTileX, cameraTileY);
        }
        if (speakerMessage != null) {
            drawSpeech(graphics, actorList[speakerIndex], speakerMessage);
        }
    }

    /**
     * Collects active enemies, friendly actors, focus-following, and quest
     * targets for the current scene.
     */
    public final void refreshActors() {
        // Spawn rectangles are rechecked before the lists are rebuilt, so a Spawner activated this
        // frame can register its actors in time.
        reloadCellActors(hero);
        for (int idx = 0; idx < actors.length; idx++) {
            actors[idx] = null;
        }
        actorCount = 0;
        for (int idx = 0; idx < extraActors.length; idx++) {
            extraActors[idx] = null;
        }
        extraActorCount = 0;
        activeStart = 0;
        activeEnd = 0;
        for (int idx = 0; idx < actorList.length; idx++) {
            // Types 0, 1 and 15..23 qualify, plus type 9 when subState is 0. In stage 22, list
            // entries 8 and 9 stay out until rank reaches 4.
            if (actorList[idx] != null && actorList[idx].active
                    && (actorList[idx].type == 0 || actorList[idx].type == 1
                    || (actorList[idx].type < 24 && actorList[idx].type > 14
                    || actorList[idx].type == 9 && actorList[idx].subState == 0))
                    && (GameScreen.stageId != 22 || game.rank >= 4
                    || idx != 8 && idx != 9)) {
                // Actors with state 5 go to extraActors instead. They get onUpdate but no
                // updatePhysics, and are appended behind the counted actors only for drawing.
                if (actorList[idx].state != 5) {
                    addActor(actorList[idx]);
                    activeStart++;
                } else {
                    extraActors[extraActorCount++] = actorList[idx];
                }
            }
        }
        // From here, actors[activeStart..activeEnd) is the enemy band that targeting and anchoring
        // use. Pool members added afterwards sit past activeEnd and stay out of it.
        activeEnd = activeStart;
        for (int idx = 0; idx < actorList.length; idx++) {
            // Types 2..14 form the middle band. state 6 excludes an actor, and type 9 joins only
            // with subState 2.
            if (actorList[idx] != null && actorList[idx].active && actorList[idx].type <= 14
                    && actorList[idx].type > 1 && actorList[idx].state != 6) {
                if (actorList[idx].state != 5) {
                    if (actorList[idx].type != 9 || actorList[idx].subState == 2) {
                        addActor(actorList[idx]);
                        activeEnd++;
                    }
                } else {
                    extraActors[extraActorCount++] = actorList[idx];
                }
            }
        }
        if (GameScreen.stageId != 22 && GameScreen.stageId != 23 && GameScreen.stageId != 24) {
            // Pools 24 to 34 are skipped entirely in stages 22 to 24, as are the skill and quest
            // updates.
            for (int poolIdx = 24; poolIdx < 35; poolIdx++) {
                if (actorPools[poolIdx] != null && actorPools[poolIdx].length != 0) {
                    for (int poolSlot = 0; poolSlot < actorPools[poolIdx].length; poolSlot++) {
                        if (actorPools[poolIdx][poolSlot].active) {
                            addActor(actorPools[poolIdx][poolSlot]);
                        }
                    }
                }
            }
            updateTargetFollow();
            updateHeroPathing();
            updateQuestStates();
        }
        // Anchoring runs before physics, so this frame's movement already sees the 3x3 cells
        // assigned around hero and partner.
        updateActorAnchors();
        for (int idx = 0; idx < actorCount; idx++) {
            actors[idx].updatePhysics();
        }
        for (int idx = 0; idx < actorCount; idx++) {
            actors[idx].onUpdate();
        }
        for (int idx = 0; idx < extraActorCount; idx++) {
            extraActors[idx].onUpdate();
        }
        // Extras are copied behind the counted actors only after every update, and actorCount does
        // not include them. drawActors therefore adds extraActorCount back in.
        for (int idx = actorCount; idx < actorCount + extraActorCount; idx++) {
            actors[idx] = extraActors[idx - actorCount];
        }
    }

    /**
     * Returns the index of the active actor closest to the given unit, or -1
     * when there are no active enemies.
     */
    public final int findNearestActor(Unit unit) {
        // Returns an index into actors, not a list id. Distances are whole units after dropping
        // the 10 fraction bits: dx 3 and dy 4 give isqrt(25) = 5.
        if (activeStart == activeEnd) {
            // With an empty band there is nothing to measure.
            return -1;
        }
        int[][] distances;
        // When the unit is not the player or partner, it is counted as one of the band's enemies.
        // Its own entry, matched by slot, is skipped, so the array is one entry shorter.
        if (unit != GameScreen.player && unit != game.partner) {
            distances = new int[activeEnd - activeStart - 1][2];
        } else {
            distances = new int[activeEnd - activeStart][2];
        }
        int count = 0;
        for (int idx = activeStart; idx < activeEnd; idx++) {
            if (unit.slot != actors[idx].slot) {
                int dx = unit.posXFixed - actors[idx].posXFixed >> 10;
                int dy = unit.posYFixed - actors[idx].posYFixed >> 10;
                distances[count][0] = idx - activeStart;
                distances[count++][1] = GameMIDlet.isqrt(dx * dx + dy * dy);
            }
        }
        // Sorting by distance puts the nearest first. The stored offset is turned back into an
        // actors index by adding activeStart.
        for (int pass = 0; pass < distances.length; pass++) {
            for (int j = 0; j < distances.length - pass - 1; j++) {
                if (distances[j][1] > distances[j + 1][1]) {
                    int[] tmp = distances[j];
                    distances[j] = distances[j + 1];
                    distances[j + 1] = tmp;
                }
            }
        }
        return distances[0][0] + activeStart;
    }

    /**
     * Only tile value 1 counts as blocked. Coordinates are passed straight to getTile in the units
     * the callers use.
     */
    public final boolean isTileBlocked(TileMap tileMapRef, int tileX, int tileY) {
        if (tileMapRef.getTile(tileX, tileY) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether any cached actor is inside the current camera window.
     */
    public final boolean isActorInView(int count) {
        // Checks actors from activeStart up to count, exclusive. The comparisons are strict, so an
        // actor exactly on a view edge does not count as visible.
        for (int idx = activeStart; idx < count; idx++) {
            if (actors[idx].posXFixed > cameraX && actors[idx].posYFixed > cameraY
                    && actors[idx].posXFixed < cameraX + viewWidth && actors[idx].posYFixed
                    < cameraY + viewHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns and aims the projectiles of skill kind 9, targeting the nearest
     * visible enemy when there is one.
     */
    public final void updateTargetFollow() {
        // Runs only while the B skill kind is 9. The mode is chosen on the first call and kept
        // until updateQuestStates resets pathInitialized.
        if (Player2.skillKindB == 9) {
            if (!pathInitialized) {
                if (isActorInView(activeEnd)) {
                    pathMode = 1;
                    pathInitialized = true;
                } else {
                    pathMode = 2;
                    pathInitialized = true;
                }
            }
            if (pathMode == 1) {
                if (targetActorId == -1 && isActorInView(activeEnd)) {
                    targetActorId = findNearestActor(GameScreen.player);
                    // The target position is captured once, so the projectiles aim at where the
                    // enemy stood when chosen, not where it moves later.
                    targetX = actors[targetActorId].posXFixed;
                    targetY = actors[targetActorId].posYFixed;
                }
                Spell spell;
                // pathStep increases on every call here, and a projectile is fetched when the old
                // value is even and the new one is below 25. That is old values 0, 2, ..., 22, at
                // most 12 projectiles.
                if (targetActorId > -1 && pathStep++ % 2 == 0 && pathStep < 25
                        && (spell = (Spell) game.scene.fetchActor(25, -1)) != null) {
                    spell.reset(0, GameScreen.player.posXFixed >> 10,
                            GameScreen.player.posYFixed >> 10, 0);
                    spell.target = GameScreen.player;
                    spell.phase = 1;
                    spell.angle = 180;
                }
                if (targetActorId > -1) {
                    // Only pool 25 is scanned, the pool that fetchActor(25, -1) above draws from.
                    for (int idx = 25; idx < 26; idx++) {
                        for (int idx2 = 0; idx2 < actorPools[idx].length; idx2++) {
                            // A waiting projectile owned by the hero switches to phase 2 once
                            // stepTowards reports zero for the captured point.
                            if (actorPools[idx][idx2].active &&
                                    ((Spell) actorPools[idx][idx2]).target.type == 0
                                    && ((Spell) actorPools[idx][idx2]).stepTowards(
                                            targetX, targetY) == 0 && ((Spell) actorPools[idx][idx2]).phase == 1) {
                                Spell.setAim(targetX, targetY);
                                ((Spell) actorPools[idx][idx2]).phase = 2;
                            }
                        }
                    }
                }
            }
            Spell spell;
            // In mode 2 there is no target. Each projectile is aimed 10 pixels (10240 in fixed
            // point) left or right of the player's placed point, depending on frameFlags. Other
            // frameFlags values skip setAim.
            if (pathMode == 2 && pathStep++ % 2 == 0 && pathStep < 25 && (spell = (Spell) game.scene.fetchActor(25,
                    -1)) != null) {
                spell.reset(0, GameScreen.player.posXFixed >> 10, GameScreen.player.posYFixed >> 10, 0);
                spell.target = GameScreen.player;
                spell.phase = 2;
                spell.angle = 180;
                if (hero.frameFlags == Integer.MIN_VALUE || hero.frameFlags == -2147483647) {
                    Spell.setAim(GameScreen.player.placedX - 10240, GameScreen.player.placedY);
                } else if (hero.frameFlags == 0 || hero.frameFlags == 1) {
                    Spell.setAim(GameScreen.player.placedX + 10240, GameScreen.player.placedY);
                }
            }
        }
    }

    /**
     * Resolves the landing point of skill kinds 4 and 6 in the hero's facing
     * direction, hitting the first enemy in range or stopping at a blocked tile.
     */
    public final void updateHeroPathing() {
        // Setting Spell.mode from 1 to 2 makes this resolve once per cast. The baseFrame values 0,
        // MIN_VALUE, 1 and MIN_VALUE+1 select a 66 by 78 pixel box up-right, up-left, down-right
        // or down-left of the hero.
        if ((Player2.skillKindC == 4 || Player2.skillKindC == 6) && Spell.mode == 1) {
            Spell.mode = 2;
            int heroX = hero.posXFixed >> 10;
            int heroY = hero.posYFixed >> 10;
            GameScreen.playSound(3, 200);
            if (hero.baseFrame == 0) {
                if (isActorInView(activeEnd)) {
                    // The first band enemy in actors order that overlaps the box takes the hit and
                    // becomes the anchor. If enemies are visible but none overlaps, the anchor
                    // keeps its previous value.
                    for (int idx = activeStart; idx < activeEnd; idx++) {
                        if (actors[idx].overlapsRect(heroX, heroY - 78, heroX + 66, heroY)) {
                            Spell.anchorX = actors[idx].posXFixed;
                            Spell.anchorY = actors[idx].posYFixed;
                            hero.applyHit((Unit) actors[idx], false, 2);
                            break;
                        }
                    }
                } else {
                    // With no enemy visible, probing starts at the box's far corner and steps 5
                    // pixels back toward the hero diagonally while the tile is blocked. From hero
                    // (100, 200), it tries (166, 122), then (161, 127), and so on, stopping at the
                    // first open tile or once x is at or left of 100.
                    int probeX = heroX + 66;
                    int probeY = heroY - 78;
                    for (; probeX > heroX && isTileBlocked(tileMap, probeX, probeY);
                            probeY += 5) {
                        probeX -= 5;
                    }
                    Spell.anchorX = probeX << 10;
                    Spell.anchorY = probeY << 10;
                }
            } else if (hero.baseFrame == Integer.MIN_VALUE) {
                if (isActorInView(activeEnd)) {
                    for (int idx = activeStart; idx < activeEnd; idx++) {
                        if (actors[idx].overlapsRect(heroX - 66, heroY - 78, heroX, heroY)) {
                            Spell.anchorX = actors[idx].posXFixed;
                            Spell.anchorY = actors[idx].posYFixed;
                            hero.applyHit((Unit) actors[idx], false, 2);
                            break;
                        }
                    }
                } else {
                    int probeX = heroX - 66;
                    int probeY = heroY - 78;
                    for (; probeX < heroX && isTileBlocked(tileMap, probeX, probeY);
                            probeY += 5) {
                        probeX += 5;
                    }
                    Spell.anchorX = probeX << 10;
                    Spell.anchorY = probeY << 10;
                }
            } else if (hero.baseFrame == 1) {
                if (isActorInView(activeEnd)) {
                    for (int idx = activeStart; idx < activeEnd; idx++) {
                        if (actors[idx].overlapsRect(heroX, heroY, heroX + 66, heroY + 78)) {
                            Spell.anchorX = actors[idx].posXFixed;
                            Spell.anchorY = actors[idx].posYFixed;
                            hero.applyHit((Unit) actors[idx], false, 2);
                            break;
                        }
                    }
                } else {
                    int probeX = heroX + 66;
                    int probeY = heroY + 78;
                    // In the downward boxes the loop stops on y instead, once probeY reaches the
                    // hero's row.
                    for (; probeY > heroY && isTileBlocked(tileMap, probeX, probeY);
                            probeY -= 5) {
                        probeX -= 5;
                    }
                    Spell.anchorX = probeX << 10;
                    Spell.anchorY = probeY << 10;
                }
            } else if (hero.baseFrame == -2147483647) {
                if (isActorInView(activeEnd)) {
                    for (int idx = activeStart; idx < activeEnd; idx++) {
                        if (actors[idx].overlapsRect(heroX - 66, heroY, heroX, heroY + 78)) {
                            Spell.anchorX = actors[idx].posXFixed;
                            Spell.anchorY = actors[idx].posYFixed;
                            hero.applyHit((Unit) actors[idx], false, 2);
                            break;
                        }
                    }
                } else {
                    int probeX = heroX - 66;
                    int probeY = heroY + 78;
                    for (; probeY > heroY && isTileBlocked(tileMap, probeX, probeY);
                            probeY -= 5) {
                        probeX += 5;
                    }
                    Spell.anchorX = probeX << 10;
                    Spell.anchorY = probeY << 10;
                }
            }
        }
    }

    /**
     * Assigns enemies to the 3x3 slots around the hero or partner they target.
     */
    public final void updateActorAnchors() {
        // Every band entry is cast to Enemy, so only Enemy instances may fall in the
        // activeStart..activeEnd range.
        for (int idx = activeStart; idx < activeEnd; idx++) {
            if (((Enemy) actors[idx]).target != null) {
                if (((Enemy) actors[idx]).target.type == 0) {
                    focusX = hero.pixelX;
                    focusY = hero.pixelY;
                    focusCells = hero.traps;
                } else if (((Enemy) actors[idx]).target.type == 1) {
                    focusX = game.partner.pixelX;
                    focusY = game.partner.pixelY;
                    focusCells = game.partner.targets;
                }
                if (actors[idx].overlapsRect(focusX - 23, focusY - 23, focusX + 23,
                        focusY + 23)) {
                    // Offsets in pixels map to columns 0 to 2 by (dx + 31) / 22, clamped at 2. dx
                    // -23 gives 0, dx 0 gives 1, dx 13 or more gives 2. Rows use dy the same way,
                    // and direction becomes row * 3 + col.
                    int col = ((actors[idx].posXFixed >> 10) - focusX + 31)
                            / 22;
                    int row;
                    if ((row = ((actors[idx].posYFixed >> 10) - focusY + 31) / 22)
                            > 2) {
                        row = 2;
                    }
                    if (col > 2) {
                        col = 2;
                    }
                    ((Enemy) actors[idx]).direction = row * 3 + col;
                    // A free cell is claimed only inside the inner 12-pixel box. Outside it, the
                    // enemy keeps no slot and flipped is false. If the cell is already held, the
                    // enemy gets no slot and flipped is true.
                    if (focusCells[row * 3 + col] == null) {
                        if (actors[idx].overlapsRect(focusX - 12,
                                focusY - 12, focusX + 12, focusY + 12)) {
                            focusCells[row * 3 + col] = (Enemy) actors[idx];
                            // An actor holding no cell yet, with state 1, is snapped onto the ring
                            // around the focus. Column 0, 1 or 2 sits at -19, 0 or +19 units, and
                            // rows likewise, shifted back to fixed point by << 10.
                            if (((Enemy) actors[idx]).targetSlot < 0
                                    && actors[idx].state == 1) {
                                actors[idx].posXFixed = focusX + (col - 1) * 19 << 10;
                                actors[idx].posYFixed = focusY + (row - 1) * 19 << 10;
                            }
                            ((Enemy) actors[idx]).targetSlot = row * 3 + col;
                        } else {
                            ((Enemy) actors[idx]).targetSlot = -1;
                            ((Enemy) actors[idx]).flipped = false;
                        }
                    } else {
                        ((Enemy) actors[idx]).targetSlot = -1;
                        ((Enemy) actors[idx]).flipped = true;
                    }
                } else {
                    ((Enemy) actors[idx]).targetSlot = -1;
                    ((Enemy) actors[idx]).direction = -1;
                }
            }
        }
    }

    /**
     * Appends one actor to the live collections for this frame.
     */
    public final void addActor(Sprite sprite) {
        // No bounds check: actors holds 40 entries, so one rebuild must add fewer than that,
        // counting extras appended later.
        actors[actorCount] = sprite;
        actorCount++;
    }

    /**
     * Redraws only the map layer near the current camera location.
     */
    public final void redrawTiles() {
        // TileMap takes the camera corner in pixels, so the fixed-point position is shifted down
        // first.
        int tileX = cameraX >> 10;
        int tileY = cameraY >> 10;
        tileMap.redrawAt(tileX, tileY);
    }

    /**
     * Clamps the camera rectangle inside the loaded level bounds.
     */
    public final void clampCamera() {
        // Upper limits are applied before lower ones. In a level narrower than the view, the
        // camera ends at minX rather than past the right edge.
        if (cameraX > maxX - viewWidth) {
            cameraX = maxX - viewWidth;
        }
        if (cameraX < minX) {
            cameraX = minX;
        }
        if (cameraY > maxY - viewHeight) {
            cameraY = maxY - viewHeight;
        }
        if (cameraY < minY) {
            cameraY = minY;
        }
    }

    /**
     * Centers the camera on a fixed-point world position.
     */
    public final void centerCamera(int x, int y) {
        cameraX = x - viewWidth / 2;
        // The extra 16384 (16 pixels in fixed point) raises the camera, so the target sits 16
        // pixels below the screen center before clamping.
        cameraY = y - viewHeight / 2 - 16384;
        clampCamera();
    }

    /**
     * Keeps the hero or current leader as the camera focus after transitions.
     */
    public final void followHero() {
        // A selectedItem of 0 or more moves the hero onto that actorList entry's position before
        // the cell reload recenters on the hero.
        if (hero.selectedItem >= 0) {
            hero.posXFixed = actorList[hero.selectedItem].posXFixed;
            hero.posYFixed = actorList[hero.selectedItem].posYFixed;
        }
        loadCurrentCell();
        redrawTiles();
    }

    /**
     * Smoothly follows the active focus target or moves by free camera deltas
     * when no target is attached.
     */
    public final void moveCamera() {
        if (followTarget == null) {
            cameraX += cameraDX;
            cameraY += cameraDY;
        } else {
            int targetCamX = followTarget.posXFixed - viewWidth / 2;
            int targetCamY = followTarget.posYFixed - viewHeight / 2 - 16384;
            int dx = cameraX - targetCamX;
            int dy = cameraY - targetCamY;
            // 6144 is 6 pixels in fixed point. If the camera is more than 6 pixels off on an axis,
            // it moves 6 pixels plus the target's speed toward the target per frame. Within 6
            // pixels it snaps. A 20-pixel gap thus closes by at least 6 per frame, then snaps on
            // the last step.
            if (dx > 6144) {
                cameraX -= 6144 + followTarget.speedX;
            } else if (dx < -6144) {
                cameraX += 6144 + followTarget.speedX;
            } else {
                cameraX = targetCamX;
            }
            if (dy > 6144) {
                cameraY -= 6144 + followTarget.speedY;
            } else if (dy < -6144) {
                cameraY += 6144 + followTarget.speedY;
            } else {
                cameraY = targetCamY;
            }
        }

        // Clamping comes before streaming, so the cell lookup uses the camera position that will
        // actually be shown.
        clampCamera();
        streamCells();
        redrawTiles();
    }

    /**
     * Loads the cell containing the current camera center and activates its
     * actors.
     */
    public final void loadCurrentCell() {
        tileMap.clearLayer();
        // Every pool sprite and list entry is dropped first, so loading a cell rebuilds the scene
        // from scratch. Persistent ids are fetched before the cell's own ids and get their
        // actorList slots first.
        for (int idx = 0; idx < actorPools.length; idx++) {
            if (actorPools[idx] != null) {
                for (int idx2 = 0; idx2 < actorPools[idx].length; idx2++) {
                    actorPools[idx][idx2].active = false;
                }
            }
        }
        for (int idx = 0; idx < actorList.length; idx++) {
            actorList[idx] = null;
        }
        for (int idx = 0; idx < actors.length; idx++) {
            actors[idx] = null;
        }
        for (int idx = 0; idx < extraActors.length; idx++) {
            extraActors[idx] = null;
        }
        for (int idx = 0; idx < persistentIds.length; idx++) {
            fetchActor(-1, persistentIds[idx]);
        }
        computeBounds();
        followTarget = hero;
        centerCamera(followTarget.posXFixed, followTarget.posYFixed);
        int tileX = cameraX >> 10;
        int tileY;
        // Cell index is row times cells per row plus column, taken from the camera's top-left
        // pixel. With 176 by 208 cells on a 704-wide map there are 4 cells per row, and a corner
        // at (400, 250) gives row 1, column 2, cell 6.
        int cell = (tileY = cameraY >> 10) / cellHeight
                * (tileMap.getWidth() / cellWidth) + tileX / cellWidth;
        if (cellActive[cell] != null) {
            for (int idx = 0; idx < cellActive[cell].length; idx++) {
                fetchActor(-1, cellActive[cell][idx]);
            }
        }
        if (cellSpawns[cell] != null) {
            for (int idx = 0; idx < cellSpawns[cell].length; idx++) {
                tryActivate(cellSpawns[cell][idx]);
            }
        }
        // Counts are zeroed so the next refreshActors starts from an empty frame list.
        actorCount = extraActorCount = 0;
        currentCell = cell;
    }

    /**
     * Reloads pending spawn records for actors currently inside the active
     * cell.
     */
    public final void reloadCellActors(Sprite sprite) {
        // Returns early before loadScene has built the cell tables.
        if (cellSpawns == null || cellSpawns[currentCell] == null) {
            return;
        }
        for (int idx = 0; idx < cellSpawns[currentCell].length; idx++) {
            tryActivate(cellSpawns[currentCell][idx]);
        }
    }

    /**
     * Swaps cached actor references when the camera enters a neighboring cell.
     */
    public final void streamCells() {
        int tileX = cameraX >> 10;
        int tileY;
        int nextCell;
        // Same cell formula as loadCurrentCell. When the camera stays in its cell, nothing
        // changes.
        if ((nextCell = (tileY = cameraY >> 10) / cellHeight
                * (tileMap.getWidth() / cellWidth) + tileX / cellWidth) == currentCell) {
            return;
        }
        int oldIdx = 0;
        int newIdx = 0;
        int pendingCount = 0;
        // Merge over the two ascending id lists. Ids only in the old cell are unregistered unless
        // persistent. Ids only in the new cell are queued. Ids in both stay, but are unregistered
        // if inactive. With old [3, 5, 8] and new [5, 9], 3 and 8 are dropped, 5 stays, and 9 is
        // queued.
        while (cellActive[currentCell] != null && cellActive[nextCell] != null
                && oldIdx < cellActive[currentCell].length && newIdx
                < cellActive[nextCell].length) {
            byte oldId = cellActive[currentCell][oldIdx];
            byte newId = cellActive[nextCell][newIdx];
            if (oldId < newId) {
                boolean persistent = false;
                for (int k = 0; k < persistentIds.length; k++) {
                    if (oldId == persistentIds[k]) {
                        persistent = true;
                        break;
                    }
                }
                if (actorList[oldId] != null
                        && !persistent) {
                    actorList[oldId].unregister();
                }
                oldIdx++;
                continue;
            }
            if (oldId > newId) {
                pendingIds[pendingCount++] = cellActive[nextCell][newIdx++];
                continue;
            }
            oldIdx++;
            newIdx++;
            if (actorList[oldId] != null && !actorList[oldId]
                    .active) {
                actorList[oldId].unregister();
            }
        }

        // Leftover old ids have no match in the new cell and go the same way as the old-only ids
        // above.
        for (; cellActive[currentCell] != null
                && oldIdx < cellActive[currentCell].length; oldIdx++) {
            boolean persistent = false;
            for (int k = 0; k < persistentIds.length; k++) {
                if (cellActive[currentCell][oldIdx] == persistentIds[k]) {
                    persistent = true;
                    break;
                }
            }
            if (actorList[cellActive[currentCell][oldIdx]] != null
                    && !persistent) {
                actorList[cellActive[currentCell][oldIdx]].unregister();
            }
        }

        for (; cellActive[nextCell] != null
                && newIdx < cellActive[nextCell].length; newIdx++) {
            // Unlike the merge above, this tail skips id 0.
            if (cellActive[nextCell][newIdx] != 0) {
                pendingIds[pendingCount++] = cellActive[nextCell][newIdx];
            }
        }
        // Queued ids are fetched only when their slot is empty or holds an inactive sprite, so
        // actors shared by both cells are not registered twice.
        for (int k = 0; k < pendingCount; k++) {
            if (actorList[pendingIds[k]] == null
                    || !actorList[pendingIds[k]].active) {
                fetchActor(-1, pendingIds[k]);
            }
        }
        currentCell = nextCell;
    }

    /**
     * Registers one actor from a preloaded template pool for the current scene.
     */
    public final Sprite fetchActor(int poolType, int actorId) {
        // A negative pool type is taken from byte 0 of the id's type record, so callers with an id
        // can pass -1.
        if (poolType < 0) {
            poolType = actorTypes[actorId][0];
        }
        int poolIdx;
        for (poolIdx = 0; poolIdx < actorPools[poolType].length; poolIdx++) {
            Sprite sprite;
            if (!(sprite = actorPools[poolType][poolIdx]).active) {
                // With an id, only the first inactive pool member is tried. It returns null if the
                // id is marked used, already holds a sprite, or the sprite data fails to load, and
                // no other member is tried.
                if (actorId >= 0) {
                    if (!actorUsed[actorId] && actorList[actorId] == null
                            && sprite.loadSpriteData(actorTypes[actorId])) {
                        sprite.register(actorId);
                        return sprite;
                    }
                    return null;
                }
                // Without an id, the sprite takes the first empty actorList slot from
                // nextActorIndex on. If there is none, the scan moves on to the next inactive
                // member.
                for (int slot = nextActorIndex; slot < actorList.length; slot++) {
                    if (actorList[slot] == null) {
                        sprite.register(slot);
                        return sprite;
                    }
                }
            }
        }
        // Reached when the pool loop ran to its end without registering anything. The message
        // gives the pool type and its size.
        if (poolIdx == actorPools[poolType].length) {
            System.out.println("fetchActorFromPool".concat("  type = ".concat(String.valueOf(poolType))
                    .concat("  max num = ".concat(String.valueOf(poolIdx)))));
        }
        return null;
    }

    /**
     * Computes fixed-point world bounds from the loaded tile dimensions.
     */
    public final void computeBounds() {
        // Bounds come from the tile map size and are shifted into fixed point to match camera and
        // actor positions.
        minX = 0;
        maxX = tileMap.getWidth();
        minY = 0;
        maxY = tileMap.getHeight();
        minX <<= 10;
        maxX <<= 10;
        minY <<= 10;
        maxY <<= 10;
    }

    /**
     * Drops live references to the loaded level and returns shared runtime
     * resources to their idle state.
     */
    public final void release() {
        // Clears the per-level tables and pools so their arrays can be collected. loadActorPool
        // then builds the pools again for the next level.
        tileMap.release();
        for (int idx = 0; idx < actorList.length; idx++) {
            actorList[idx] = null;
        }
        actorList = null;
        for (int idx = 0; idx < actorPools.length; idx++) {
            if (actorPools[idx] != null) {
                for (int idx2 = 0; idx2 < actorPools[idx].length; idx2++) {
                    actorPools[idx][idx2] = null;
                }
            }
            actorPools[idx] = null;
        }
        for (int idx = 0; idx < cellActive.length; idx++) {
            cellActive[idx] = null;
        }
        cellActive = null;
        for (int idx = 0; idx < actorTypes.length; idx++) {
            actorTypes[idx] = null;
        }
        actorTypes = null;
        for (int idx = 0; idx < actorUsed.length; idx++) {
            actorUsed[idx] = false;
        }
        actorUsed = null;
        for (int idx = 0; idx < actorData.length; idx++) {
            actorData[idx] = null;
        }
        actorData = null;
    }

    /**
     * Creates one actor template pool if it has not been loaded yet.
     */
    public static final void loadActorPool(GameScreen screen, int poolType, int count) {
        // A pool that already exists is kept as is, so count is ignored on later calls for the
        // same type.
        if (actorPools[poolType] != null) {
            return;
        }
        actorPools[poolType] = new Sprite[count];
        for (int idx = 0; idx < count; idx++) {
            // Animation.frames[poolType] must already be loaded, which loadScene ensures by
            // calling Animation.load just before.
            actorPools[poolType][idx] = screen.createScene(poolType, Animation.frames[poolType]);
        }
    }

    /**
     * Clears the speech line and dialog actor. dialogActorIndex becomes 0, not -1, so
     * updateDialogProgress does not treat this as idle.
     */
    public static final void resetDialog() {
        speakerIndex = 0;
        speakerMessage = null;
        dialogActorIndex = 0;
    }

    /**
     * Loads one level package into a new scene manager.
     */
    public static final SceneManager loadScene(GameScreen screen, int levelIndex) {
        // Six fresh Spawners are made per load and shared statically with the new scene.
        for (int slot = 0; slot < 6; slot++) {
            actorSlots[slot] = new Spawner(screen);
        }
        SceneManager scene = new SceneManager();
        screen.scene = scene;
        scene.game = screen;
        viewWidth = GameScreen.screenWidth << 10;
        viewHeight = GameScreen.screenHeight << 10;
        try {
            InputStream stream = GameMIDlet.openLevelStream("/res/s.bin", levelIndex);
            scene.cellWidth = GameMIDlet.readShort(stream);
            scene.cellHeight = GameMIDlet.readShort(stream);
            // When this header byte is 2, two extra bytes follow and are skipped.
            int read = stream.read();
            if (read == 2) {
                GameMIDlet.readByte(stream);
                GameMIDlet.readByte(stream);
            }

            // One byte is skipped before the tileset id.
            GameMIDlet.readByte(stream);
            byte tilesetId = GameMIDlet.readByte(stream);
            tileMap = new TileMap(GameScreen.screenWidth, GameScreen.screenHeight);
            tileMap.setTileset(tilesetId);
            // Bounds are computed as soon as the map exists, before any cell data is read.
            scene.computeBounds();
            int poolType = 0;
            // Each animation entry has an id, a count added to poolType, and a pool size. The
            // summed counts become the extra actorList slots after the typed ones.
            int animCount = stream.read();

            for (int idx = 0; idx < animCount; idx++) {
                byte animId;
                Animation.load(animId = GameMIDlet.readByte(stream), false);
                poolType += GameMIDlet.readByte(stream);
                loadActorPool(screen, animId, GameMIDlet.readByte(stream));
            }

            // Pool 0 slot 0 is taken as the hero, so every level must load animation 0.
            hero = (Player2) actorPools[0][0];
            byte actorDataCount = GameMIDlet.readByte(stream);
            scene.actorData = new byte[actorDataCount][];
            scene.actorFlags = new byte[actorDataCount];

            for (int idx = 0; idx < actorDataCount; idx++) {
                int dataSize = GameMIDlet.readByte(stream);
                // The stored length excludes an 18-byte header, which tryActivate reads for the
                // spawn rectangle.
                dataSize += 18;
                scene.actorData[idx] = new byte[dataSize];
                GameMIDlet.readFully(stream, scene.actorData[idx]);
                scene.actorFlags[idx] = -1;
            }

            int typeCount = stream.read();
            // Typed actors use ids below typeCount. fetchActor without an id fills slots from here
            // upward.
            scene.nextActorIndex = typeCount;
            scene.actorList = new Sprite[typeCount + poolType];
            scene.speakerNames = new String[typeCount];
            scene.actorTypes = new byte[typeCount][];
            scene.actorTypeCounts = new byte[typeCount];
            scene.actorTypeLevels = new byte[typeCount][];
            scene.animFrames = new short[typeCount][][];
            scene.actorUsed = new boolean[typeCount];

            for (int idx = 0; idx < typeCount; idx++) {
                int typeSize = GameMIDlet.readByte(stream);
                // Type records carry 7 bytes beyond their stored length. Byte 0 is the pool type
                // used by fetchActor.
                typeSize += 7;
                scene.actorTypes[idx] = new byte[typeSize];
                GameMIDlet.readFully(stream, scene.actorTypes[idx]);
                short nameBytes;
                // size in bytes, if name present
                if ((nameBytes = GameMIDlet.readShort(stream)) > 0) {
                    // Names are stored as a byte count followed by 16-bit chars, so 10 bytes give
                    // a 5-char name.
                    char[] cs = new char[nameBytes / 2];
                    for (int k = 0; k < nameBytes / 2; k++) {
                        cs[k] = (char) GameMIDlet.readShort(stream);
                    }
                    scene.speakerNames[idx] = new String(cs);
                }

                byte levelCount = GameMIDlet.readByte(stream);
                scene.actorTypeCounts[idx] = (byte) levelCount;
                scene.actorTypeLevels[idx] = new byte[levelCount];
                scene.animFrames[idx] = new short[levelCount][];

                // Each dialog entry stores its threshold and then its count of packed frame
                // shorts.
                for (int lv = 0; lv < levelCount; lv++) {
                    scene.actorTypeLevels[idx][lv] = GameMIDlet.readByte(stream);
                    byte frameCount = GameMIDlet.readByte(stream);
                    scene.animFrames[idx][lv] = new short[frameCount];
                    for (int fr = 0; fr < frameCount; fr++) {
                        scene.animFrames[idx][lv][fr] = GameMIDlet.readShort(stream);
                    }
                }
            }

            // Cell count is rows times columns using integer division, so a partial strip at the
            // right or bottom edge gets no cell.
            scene.cellCount = tileMap.getHeight() / scene.cellHeight
                    * (tileMap.getWidth() / scene.cellWidth);
            scene.cellSpawns = new byte[scene.cellCount][];

            for (int idx = 0; idx < scene.cellCount; idx++) {
                byte spawnLen;
                if ((spawnLen = GameMIDlet.readByte(stream)) > 0) {
                    scene.cellSpawns[idx] = new byte[spawnLen];
                    GameMIDlet.readFully(stream, scene.cellSpawns[idx]);
                }
            }

            scene.persistentCount = GameMIDlet.readByte(stream);
            scene.persistentIds = new byte[scene.persistentCount];
            GameMIDlet.readFully(stream, scene.persistentIds);
            scene.cellActive = new byte[scene.cellCount][];

            for (int idx = 0; idx < scene.cellCount; idx++) {
                int activeLen;
                // Read with stream.read, so lengths are 0 to 255 and 0 leaves the cell's list
                // null.
                if ((activeLen = stream.read()) > 0) {
                    scene.cellActive[idx] = new byte[activeLen];
                    GameMIDlet.readFully(stream, scene.cellActive[idx]);
                }
            }

            int textFlag;
            // The text table is optional. A zero flag leaves textTable null, and drawDialogLine
            // depends on it being present.
            if ((textFlag = stream.read()) > 0) {
                byte textCount = GameMIDlet.readByte(stream);
                scene.textTable = new String[textCount];

                for (int idx = 0; idx < textCount; idx++) {
                    short textBytes;
                    char[] cs = new char[(textBytes = GameMIDlet.readShort(stream)) / 2];
                    for (int k = 0; k < textBytes / 2; k++) {
                        cs[k] = (char) GameMIDlet.readShort(stream);
                    }
                    scene.textTable[idx] = new String(cs);
                }
            }

            int extraFlag;
            // Optional extra records, each with a 16-bit count and lengths.
            if ((extraFlag = stream.read()) > 0) {
                short extraCount = GameMIDlet.readShort(stream);
                scene.extraData = new byte[extraCount][];

                for (int idx = 0; idx < extraCount; idx++) {
                    short extraLen = GameMIDlet.readShort(stream);
                    scene.extraData[idx] = new byte[extraLen];
                    GameMIDlet.readFully(stream, scene.extraData[idx]);
                }
            }

            stream.close();
            return scene;
        } catch (Exception ex) {
            // Any exception during loading is printed and yields null, while screen.scene already
            // points at the unfinished scene.
            System.out.println("Exception when load scene: ".concat(String.valueOf(ex)));
            return null;
        }
    }

    /**
     * Rewrites dialog thresholds for certain story flags, which changes which entry tryAdvanceFlag
     * and tryTriggerFlag pick. Flag 2 also sets type 2's name to the same placeholder text as
     * unknownName. Other flags change nothing.
     */
    public final void applyStoryFlag(int flag) {
        if (flag == 2) {
            this.actorTypeLevels[2][0] = 1;
            this.speakerNames[2] = "  ?  ";
        } else {
            if (flag == 3) {
                this.actorTypeLevels[4][0] = 20;
                return;
            }
            if (flag == 13) {
                this.actorTypeLevels[2][0] = 2;
                return;
            }
            if (flag == 17) {
                this.actorTypeLevels[2][0] = 4;
                this.actorTypeLevels[2][1] = 5;
                this.actorTypeLevels[2][2] = 8;
            } else if (flag == 22) {
                this.actorTypeLevels[7][0] = 30;
                this.actorTypeLevels[7][1] = 32;
                this.actorTypeLevels[7][2] = 33;
                this.actorTypeLevels[8][0] = 4;
                this.actorTypeLevels[9][0] = 4;
                this.actorTypeLevels[5][1] = 4;
                this.actorTypeLevels[6][1] = 4;
            } else if (flag == 7) {
                this.actorTypeLevels[1][0] = 7;
            } else if (flag == 23) {
                this.actorTypeLevels[10][0] = 9;
                this.actorTypeLevels[10][1] = 11;
                this.actorTypeLevels[10][2] = 12;
                this.actorTypeLevels[10][3] = 14;
                this.actorTypeLevels[3][0] = 40;
                this.actorTypeLevels[3][1] = 44;
            } else if (flag == 24) {
                this.actorTypeLevels[15][1] = 42;
            } else if (flag == 8) {
                this.actorTypeLevels[1][0] = 14;
            } else if (flag == 12) {
                this.actorTypeLevels[2][0] = 15;
            }
        }
    }

    /**
     * Scans entries from the highest down for a threshold equal to the current rank. With
     * thresholds {1, 3} and rank 3, entry 1 starts and rank becomes 4. Without an exact match
     * nothing happens.
     */
    public final boolean tryAdvanceFlag(int actorType) {
        if (this.actorTypeCounts[actorType] == 0) {
            return false;
        }
        int idx = this.actorTypeCounts[actorType] - 1;
        while (idx >= 0) {
            if (this.actorTypeLevels[actorType][idx] == this.game.rank) {
                this.startDialog(actorType, this.game.rank, idx);
                this.game.rank++;
                return true;
            }
            idx--;
        }
        return false;
    }

    public final boolean tryTriggerFlag(int actorType, int value) {
        if (this.actorTypeCounts[actorType] == 0) {
            return false;
        }
        // The highest entry with threshold at or below value always starts a dialog. Only an exact
        // match bumps a counter, chosen by value: up to 18 rank, 19..29 partnerQuest, 30..39
        // chestQuest, 40..59 tradeQuest, 60 and up none.
        int idx = this.actorTypeCounts[actorType] - 1;
        while (idx >= 0) {
            if (this.actorTypeLevels[actorType][idx] <= value) {
                this.startDialog(actorType, value, idx);
                if (this.actorTypeLevels[actorType][idx] == value) {
                    if (value <= 18) {
                        this.game.rank++;
                    } else if (value < 30) {
                        this.game.partnerQuest++;
                    } else if (value < 40) {
                        this.game.chestQuest++;
                    } else if (value < 60) {
                        this.game.tradeQuest++;
                    }
                }
                return true;
            }
            idx--;
        }
        return false;
    }

    /**
     * Runs in scene mode 4. The frame advances only while the panel is shown (state 2) and action
     * 16 or 1 << 30 is pressed.
     */
    public final void updateDialogProgress() {
        if (dialogActorIndex < 0) {
            return;
        }
        if (this.dialogState == 2) {
            if (!(this.game.isActionPressed(16) || this.game.isActionPressed(1073741824))) {
                return;
            }
            if (++this.dialogFrame >= this.animFrames[dialogActorIndex][this.dialogEventId].length) {
                // Trigger actors of types 18 to 20 with variant 3 or more open menu state 23
                // instead. The panel half width is reset at once, so no shrink animation plays.
                if (this.actorList[dialogActorIndex].type == 18
                        || this.actorList[dialogActorIndex].type == 19
                        || this.actorList[dialogActorIndex].type == 20) {
                    if (((Trigger) this.actorList[dialogActorIndex]).variant >= 3) {
                        this.game.gameState = 23;
                        this.game.animTick = 0;
                        this.game.menuKind = ((Trigger) this.actorList[dialogActorIndex]).variant;
                        dialogActorIndex = -1;
                        this.dialogState = 0;
                        this.panelHalfWidth = 0;
                        this.sceneMode = 0;
                        return;
                    }
                }
                dialogActorIndex = -1;
                // State 4 with scene mode 0 hands the panel to drawTextPopup, which shrinks it by
                // 28 and returns to state 0.
                this.dialogState = 4;
                this.sceneMode = 0;
            }
        }
    }

    /**
     * Setting head and tail equal empties the ring without clearing stored values.
     */
    public final void resetTextRing() {
        SceneManager.textTail = 0;
        SceneManager.textHead = 0;
    }

    /**
     * The second argument is not read. Scene mode 4 with state 1 makes drawSpeechBubble grow the
     * panel before the first line appears.
     */
    public final void startDialog(int actorIndex, int unused, int eventId) {
        dialogActorIndex = actorIndex;
        this.dialogEventId = eventId;
        this.dialogFrame = 0;
        this.game.clearInput();
        this.sceneMode = 4;
        this.dialogState = 1;
    }

    /**
     * Animates and paints a dialog box with the speaker's name and message.
     */
    public final void drawSpeechBubble(Graphics graphics, Sprite speaker, String text) {
        // State 1 grows the panel by 28 toward 84. The frame that finishes growing returns without
        // text, and text appears from the next frame in state 2.
        switch (this.dialogState) {
            case 1:
                if (this.drawPanelGrow(graphics, 28, 84, 176)) {
                    this.dialogState = 2;
                    return;
                }
                break;
            case 2:
                this.drawDialogFrame(graphics);
                String speakerName;
                // Names are looked up by the speaker's slot. A slot past the table or without a
                // name shows the placeholder.
                if (speaker.slot < this.speakerNames.length
                        && this.speakerNames[speaker.slot] != null) {
                    speakerName = speakerNames[speaker.slot];
                } else {
                    speakerName = unknownName;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(255, 255, 255);
                graphics.setFont(dialogFont);
                graphics.drawString(speakerName, 6, 131, 20);
                this.drawWrappedText(graphics, text, dialogFont, 18, 157, 120, 2);
                break;
        }
    }

    /**
     * Draws one actor-owned speech line and dismisses it on confirm.
     */
    public final void drawSpeech(Graphics graphics, Sprite speaker, String text) {
        this.drawSpeechBubble(graphics, speaker, text);
        // Key 16 dismisses the line. The bubble is drawn one last time on that frame.
        if (this.game.pollKey() == 16) {
            speakerMessage = null;
        }
    }
 
    /**
     * Draws one line of the scripted dialog event sequence.
     */
    public final void drawDialogLine(Graphics graphics) {
        short entry;
        // Bit 0x1000 picks the speaker and the low 12 bits index textTable. An entry of 0x1005
        // makes the dialog actor say textTable[5], and 0x0005 gives the same text to the player.
        int fromActor = ((entry = this.animFrames[dialogActorIndex][this.dialogEventId][this.dialogFrame])
                & '\u1000') == 0 ? 0 : 1;
        int textIndex = entry & 4095;
        Sprite speaker;
        if (fromActor != 0) {
            speaker = this.actorList[dialogActorIndex];
        } else {
            speaker = GameScreen.player;
        }
        this.drawSpeechBubble(graphics, speaker, this.textTable[textIndex]);
    }

    /**
     * Draws the HP/MP bars, the partner's bar and name, and the visible skill
     * slots.
     */
    public final void drawHud(Graphics graphics) {
        GameScreen.spriteSheet.draw(graphics, 3, 3, 0, 0, 0);
        GameScreen.spriteSheet.draw(graphics, 5, 5, 2, 0, 0);
        // Clamps hero HP to 0..maxHp and mana to 0 and up in place, so drawing the HUD also
        // corrects out-of-range values.
        if (hero.hp < 0) {
            hero.hp = 0;
        }
        if (hero.mana < 0) {
            hero.mana = 0;
        }
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Bars are up to 34 pixels long, drawn as three colored one-pixel lines. HP 50 of 100
        // gives 17 pixels.
        int hpBar = hero.hp * 34 / hero.maxHp;
        graphics.setColor(255, 255, 255);
        graphics.drawLine(48, 9, 48 + hpBar, 9);
        graphics.setColor(252, 0, 0);
        graphics.drawLine(48, 10, 48 + hpBar, 10);
        graphics.setColor(169, 0, 0);
        graphics.drawLine(48, 11, 48 + hpBar, 11);
        int manaBar = hero.mana * 34 / hero.maxMana;
        graphics.setColor(255, 255, 255);
        graphics.drawLine(48, 20, 48 + manaBar, 20);
        graphics.setColor(0, 143, 254);
        graphics.drawLine(48, 21, 48 + manaBar, 21);
        graphics.setColor(38, 47, 185);
        graphics.drawLine(48, 22, 48 + manaBar, 22);
        int partnerBar;
        // The partner's bar shows only from rank 2 on and while the partner's state is not 6.
        if (this.game.rank > 1 && this.game.partner.state != 6) {
            if (this.game.partner.hp < 0) {
                this.game.partner.hp = 0;
            }
            GameScreen.spriteSheet.draw(graphics, 92, 3, 1, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 94, 7, 3, 0, 0);

            partnerBar = this.game.partner.hp * 34
                    / this.game.partner.maxHp;
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(131, 9, 131 + partnerBar, 9);
            graphics.setColor(252, 0, 0);
            graphics.drawLine(131, 10, 131 + partnerBar, 10);
            graphics.setColor(169, 0, 0);
            graphics.drawLine(131, 11, 131 + partnerBar, 11);
            graphics.setColor(255, 255, 255);
            graphics.drawString(GameMIDlet.actionNames[this.game.partner.mode], 133,
                    14, 20);
        }
        // pendingSkill 0 to 3 selects icon frames 9 to 12. Any other value keeps frame 9.
        int skillIcon = 9;
        if (hero.pendingSkill == 0) {
            skillIcon = 9;
        } else if (hero.pendingSkill == 1) {
            skillIcon = 10;
        } else if (hero.pendingSkill == 2) {
            skillIcon = 11;
        } else if (hero.pendingSkill == 3) {
            skillIcon = 12;
        }
        graphics.setColor(255, 255, 255);
        // comboCount 1 or 2 shows one slot, 3 to 6 two, and 7 or more three. Each slot is an icon
        // on a frame-8 backing, spaced 11 pixels apart.
        if (hero.comboCount >= 1 && hero.comboCount < 3) {
            GameScreen.spriteSheet.draw(graphics, 8, 40, 8, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 11, 43, skillIcon, 0, 0);
        } else if (hero.comboCount >= 3 && hero.comboCount < 7) {
            GameScreen.spriteSheet.draw(graphics, 8, 40, 8, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 19, 40, 8, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 11, 43, skillIcon, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 22, 43, skillIcon, 0, 0);
        } else if (hero.comboCount >= 7) {
            GameScreen.spriteSheet.draw(graphics, 8, 40, 8, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 19, 40, 8, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 30, 40, 8, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 11, 43, skillIcon, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 22, 43, skillIcon, 0, 0);
            GameScreen.spriteSheet.draw(graphics, 33, 43, skillIcon, 0, 0);
        }
    }
 
    /**
     * Pushes one text token into the dialog ring buffer.
     */
    public final void pushText(int value) {
        // When a push makes head catch up with tail, tail advances and drops the oldest token. The
        // ring therefore holds at most 11 of its 12 entries.
        textRing[textHead] = value;
        textHead++;
        if (textHead >= textRingSize) {
            textHead = 0;
        }
        if (textHead == textTail) {
            textTail++;
            if (textTail >= textRingSize) {
                textTail = 0;
            }
        }
    }

    /**
     * Pops the next queued text token from the ring.
     */
    protected final int popText() {
        // Equal head and tail means empty, so the 255 sentinel is returned without moving tail.
        if (textHead == textTail) {
            return textEmpty;
        }
        int value = textRing[textTail];
        textTail++;
        if (textTail == textRingSize) {
            textTail = 0;
        }
        return value;
    }
 
    /**
     * Draws the currently active text popup and advances the popup state
     * machine.
     */
    public final void drawTextPopup(Graphics graphics) {
        // State 1 grows the popup by 24 toward 75. State 2 shows queued tokens. States 3 and 4
        // shrink the panel after popup text or a dialog.
        switch (this.dialogState) {
            case 1:
                if (this.drawPanelGrow(graphics, 24, 75, 176)) {
                    this.dialogState = 2;
                    return;
                }
                break;
            case 2:
                // The first call in state 2 pops at once, since tickCounter is 0, and each token
                // then stays for 10 frames.
                if (this.tickCounter++ % 10 == 0) {
                    currentText = this.popText();
                }
                if (currentText != textEmpty) {
                    this.drawPanelGrow(graphics, 0, 75, 176);
                    graphics.setColor(255, 255, 255);
                    // Negative tokens show an amount with fixed text around it. Below 20 they name
                    // a consumable, 20 to 99 an equipment entry at value % 50 (57 gives 7), and
                    // 100 and up a skill message at value % 100 (102 gives 2).
                    if (currentText < 0) {
                        graphics.drawString("\u5f97\u5230".concat(String.valueOf(-currentText))
                                .concat("\u91d1\u5e01"), 87, 178, 17);
                    } else if (currentText < 20) {
                        graphics.drawString("\u5f97\u5230" + Player2.consumableInfo[currentText][0], 87, 178, 17);
                    } else if (currentText < 100) {
                        graphics.drawString("\u5f97\u5230" + Player2.equipmentInfo[currentText % 50][0], 87, 178, 17);
                    } else if (currentText >= 100) {
                        graphics.drawString(GameMIDlet.skillMessages[currentText % 100], 87, 178, 17);
                    }
                    break;
                }
                // Once the ring is empty, the panel starts shrinking and the counter resets so the
                // next popup pops at once.
                this.drawPanelGrow(graphics, 0, 75, 176);
                this.dialogState = 3;
                this.tickCounter = 0;
                break;
            case 3:
                if (this.drawPanelGrow(graphics, -24, 75, 176)) {
                    this.dialogState = 0;
                    return;
                }
                break;
            case 4:
                if (this.drawPanelGrow(graphics, -28, 84, 176)) {
                    this.dialogState = 0;
                    return;
                }
                break;
        }
    }
 
    /**
     * Animates one popup panel growing or shrinking horizontally.
     */
    public final boolean drawPanelGrow(Graphics graphics, int delta, int limit, int y) {
        // Draws at the current half width, then applies delta. A step that would leave 0..limit is
        // undone and reported as done. Growing by 24 toward 75 goes 0, 24, 48, 72, then 96 is
        // undone. Shrinking from 72 by 24 goes 48, 24, 0, then -24 is undone.
        int height = GameScreen.fontHeight + 5;
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(64, 31, 1);
        graphics.fillRect(88 - this.panelHalfWidth, y, this.panelHalfWidth
                + this.panelHalfWidth - 1, height);
        graphics.setColor(170, 91, 2);
        graphics.drawRect(88 - this.panelHalfWidth, y - 1, this.panelHalfWidth
                + this.panelHalfWidth, height);
        graphics.setColor(223, 136, 0);
        graphics.drawRect(87 - this.panelHalfWidth, y - 2, this.panelHalfWidth
                + this.panelHalfWidth, height);
        this.panelHalfWidth += delta;
        if (this.panelHalfWidth > limit || this.panelHalfWidth < 0) {
            this.panelHalfWidth -= delta;
            return true;
        }
        return false;
    }
 
    /**
     * Draws the shared dialog frame and its corner decorations.
     */
    public final void drawDialogFrame(Graphics graphics) {
        // Fixed layout for a 176 by 208 screen: a text box from y 150 and a name tab above it from
        // y 128, with four corner sprites.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(64, 31, 1);
        graphics.fillRect(1, 151, 174, 52);
        graphics.fillRect(2, 130, 86, 21);
        graphics.setColor(170, 91, 2);
        graphics.drawRect(1, 151, 174, 52);
        graphics.drawRect(3, 153, 169, 47);
        graphics.drawRect(1, 129, 86, 21);
        graphics.setColor(223, 136, 0);
        graphics.drawRect(0, 150, 174, 52);
        graphics.drawRect(0, 128, 86, 22);

        GameScreen.spriteSheet.draw(graphics, 0, 150, 4, 0, 0);
        GameScreen.spriteSheet.draw(graphics, 0, 196, 5, 0, 0);
        GameScreen.spriteSheet.draw(graphics, 168, 150, 6, 0, 0);
        GameScreen.spriteSheet.draw(graphics, 168, 196, 7, 0, 0);
        // The indicator shows while the tick modulo 6 is below 3, so it blinks three frames on and
        // three off. The counter wraps at 36.
        if (dialogAnimTick++ % 6 < 3) {
            GameScreen.spriteSheet.draw(graphics, 166, 192, 15, 0, 0);
        }
        if (dialogAnimTick >= 36) {
            dialogAnimTick = 0;
        }
    }
 
    /**
     * Draws a numeric HUD value using one of the preloaded glyph styles.
     */
    public final void drawNumber(Graphics graphics, int kind, int value, int x, int y) {
        // Each style's digit glyphs are ten consecutive sprite frames from glyphBase. Kinds other
        // than 0 to 3 use base 46.
        int glyphBase = 46;
        if (kind == 0) {
            glyphBase = 17;
        } else if (kind == 1) {
            glyphBase = 47;
        } else if (kind == 2) {
            glyphBase = 37;
        } else if (kind == 3) {
            glyphBase = 27;
        }
        // A single digit is drawn with x as its left edge. Larger values treat x as the right edge
        // and draw exactly two digits right to left. For 47, 7 is drawn first and 4 left of it.
        // Values of 100 and up show only their last two digits.
        if (value < 10) {
            GameScreen.spriteSheet.draw(graphics, x, y, glyphBase + value, 0, 0);
            return;
        }
        for (int idx = 0; idx < 2; idx++) {
            int digit = value % 10;
            x -= GameScreen.spriteSheet.getFrameWidth(glyphBase + digit);
            GameScreen.spriteSheet.draw(graphics, x, y, glyphBase + digit, 0, 0);
            value /= 10;
        }
    }

    /**
     * Draws wrapped dialog text with a fixed line limit.
     */
    public final void drawWrappedText(Graphics graphics, String text, Font font, int x, int y,
            int width, int lines) {
        if (text == null) {
            return;
        }
        // With lines set to 2 the step is one font height. Lines are not capped, so long text
        // keeps going down.
        int lineStep = (lines - 1) * font.getHeight();
        int start = 0;
        int length = text.length();
        graphics.setFont(font);
        while (start < length) {
            int end = start + 1;
            // Breaks by characters, not words. end grows until the measured width of the substring
            // reaches the box width or the text ends, and then that substring is drawn.
            for (int measured = x; measured < x + width && end < length; measured
                    = x + font.substringWidth(text, start, end - start), end++) {
            }
            graphics.drawSubstring(text, start, end - start, x, y, 20);
            start = end;
            y += lineStep;
        }
    }

    /**
     * Runs only while a skill slot is blocked. For each path 1 to 3 assigned to a slot, it counts
     * active projectiles in pool 27 minus path (26, 25 or 24) that target the hero. When none
     * remain, it unblocks the first matching slot and clears that path's skill kind.
     */
    public final void updateQuestStates() {
        if (hero.skillABlocked || hero.skillBBlocked || hero.skillCBlocked) {
            for (int path = 1; path < 4; path++) {
                int count = 0;
                if (hero.skillSlotA == path || hero.skillSlotB == path
                        || hero.skillSlotC == path) {
                    int basePool;
                    // basePool + 23 up to basePool + 24 covers a single pool. Path 2 gives pool
                    // 25, the pool the kind 9 skill in updateTargetFollow fills.
                    for (int idx = (basePool = 4 - path)
                            + 23; idx < basePool + 24; idx++) {
                        for (int idx2 = 0; idx2 < actorPools[idx].length; idx2++) {
                            if (actorPools[idx][idx2].active && ((Spell) actorPools[idx][idx2]).target.type == 0) {
                                count++;
                            }
                        }
                    }
                    // Rebuilds path from basePool, which gives back the same value, so the outer
                    // loop continues normally.
                    path = 4 - basePool;
                    if (count == 0) {
                        if (hero.skillSlotA == path) {
                            hero.skillABlocked = false;
                        } else if (hero.skillSlotB == path) {
                            hero.skillBBlocked = false;
                        } else if (hero.skillSlotC == path) {
                            hero.skillCBlocked = false;
                        }
                        if (path == 1) {
                            Player2.skillKindC = 0;
                        }
                        if (path == 2) {
                            // Ending a kind 9 skill resets the mode flag, step count and target,
                            // so the next cast chooses a new mode and target.
                            if (Player2.skillKindB == 9) {
                                pathInitialized = false;
                                pathStep = 0;
                                targetActorId = -1;
                            }
                            Player2.skillKindB = 0;
                        }
                        if (path == 3) {
                            Player2.skillKindD = 0;
                        }
                    }
                }
            }
        }
    }

}
