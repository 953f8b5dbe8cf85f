/*
 * Runs the player character: its movement, skill charging and casting, items, equipment, level
 * progress and save record. Each update, onUpdate clears speed and traps, then handleInput reads
 * keys, updateCombat resolves the swing, mana regenerates and checkMilestones runs before the
 * parent update. A held skill key charges through chargeSkill, which raises comboCount and
 * skillTier, and releasing the key lets castSkill spend mana and spawn spells; the static
 * skillKind fields carry the chosen kind to the swing and to getCurrentDamage. Item counts live in
 * static tables that useItem and equipItem change, and serialize and loadState move all of it
 * through one fixed byte record.
 */
package game.engine;

public final class Player2 extends Unit {
    /**
     * Use counts for paths one to four, by index 0 to 3. checkMilestones raises a path's rank when
     * its count passes 100 and 200. The record keeps each count in two bytes, so values up to
     * 65535 fit.
     */
    public int[] skillUses = new int[4];
    public int skillCap = 300;
    /**
     * Path ranks: 0 means locked, and 1 to 3 open charge tiers in chargeSkill. Path one starts
     * open, and checkMilestones unlocks the others by stage.
     */
    public int pathOneRank = 1;
    public int pathTwoRank = 0;
    public int pathThreeRank = 0;
    public int pathFourRank = 0;
    /**
     * Slot 0 holds staff ids 0 to 5, slot 1 ids 6 to 11 and slot 2 ids 12 to 17, with -1 for
     * empty. Ids 18 and up go to the partner's skillUses[0] instead, as equipItem shows.
     */
    public int[] equipSlots = new int[3];
    /**
     * Consumable ids bound to the three item keys in handleInput, or -1 when a key has nothing
     * bound.
     */
    public int quickSlotA;
    public int quickSlotB;
    public int quickSlotC;
    /**
     * Path indices 0 to 3 bound to the three skill keys and passed to chargeSkill, which ignores
     * -1.
     */
    public int skillSlotA;
    public int skillSlotB;
    public int skillSlotC;
    /**
     * Current mana. castSkill subtracts skill costs from it, and restoreMana raises it but never
     * above maxMana.
     */
    public int mana;
    public int maxMana;
    public int coins;
    /**
     * -1 means no selection. The record keeps it as a signed byte at 42.
     */
    public int selectedItem = -1;
    /**
     * Current skill kinds, each 1 to 12, with 0 for none. A takes kinds 1 to 3 from path one, C 4
     * to 6 from path two, B 7 to 9 from path three and D 10 to 12 from path four. They are static,
     * so every Player2 shares them.
     */
    public static int skillKindA;
    public static int skillKindB;
    public static int skillKindC;
    public static int skillKindD;
    /**
     * Rows are read with column kind - 1: row 1 is damage for kinds 1 to 9 and row 2 is the mana
     * cost for kinds 1 to 12. For example, kind 5 deals skillTable[1][4] = 10 and costs
     * skillTable[2][4] = 10, and kind 12 costs 15.
     */
    public static final int[][] skillTable = new int[][]{new int[]{1, 200, 200, 4, 200, 200, 2, 200, 200, 3, 200, 200}, new int[]{2, 2, 0, 8, 10, 60, 3, 6, 10}, new int[]{2, 6, 12, 6, 10, 30, 8, 12, 27, 6, 10, 15}};
    /**
     * Gate for the stage 0 scene trigger in onUpdate; the constructor sets it true.
     */
    public boolean eventReady;
    /**
     * One-shot gate for the stage 7 reward in onUpdate, which clears it after granting the item.
     */
    public boolean secretUnlockPending;
    /**
     * Whole-pixel position, refreshed at the end of updatePhysics by shifting off the 10 fraction
     * bits.
     */
    public int pixelX;
    public int pixelY;
    /**
     * Nine slots that onUpdate empties at the start of every update.
     */
    public Enemy[] traps;
    /**
     * Set when a charged skill is released from a key whose slot is not path 0. Once set,
     * handleInput refuses that key's charge.
     */
    public boolean skillABlocked = false;
    public boolean skillBBlocked = false;
    public boolean skillCBlocked = false;
    /**
     * Charge steps gathered while a skill key is held. handleInput resets it to 0 after the
     * release check.
     */
    public int comboCount = 0;
    /**
     * Path index of the key being charged. castSkill reads it and then sets it back to -1.
     */
    public int pendingSkill = -1;
    /**
     * Tier 1 to 3 taken from comboCount in chargeSkill. castSkill uses it to pick each path's
     * skill kind.
     */
    public int skillTier = 0;
    /**
     * Fixed-point position recorded by a tier-3 path-three cast.
     */
    public int placedX;
    public int placedY;
    /**
     * Fixed-point position recorded by a tier-2 path-two cast.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Follow-up spells spawned by updatePhysics for kind 8. The check castCount <= 17 allows at
     * most 18 after a cast resets it to 0.
     */
    int castCount;
    /**
     * Ticks once per handleInput while skillKindB is 8. updatePhysics spawns a follow-up when it
     * is odd and then zeroes it, so the next tick makes it odd again.
     */
    int castCounter;
    /**
     * One row per consumable id 0 to 19. Column 0 is the count held, which useItem lowers,
     * resetState seeds and the record stores at byte 115 + id.
     */
    public static final int[][] consumableCounts = new int[][]{
            new int[]{0, 20, 10, 1, 1, 1}, new int[]{0, 20, 10, 1, 1, 1},
            new int[]{0, 30, 15, 1, 1, 1}, new int[]{0, 40, 20, 1, 1, 1},
            new int[]{0, 40, 20, 1, 1, 1}, new int[]{0, 50, 25, 1, 1, 0},
            new int[]{0, 150, 35, 1, 1, 0}, new int[]{0, 30, 15, 1, 1, 1},
            new int[]{0, 30, 15, 1, 1, 0}, new int[]{0, 30, 15, 1, 1, 0},
            new int[]{0, 30, 15, 1, 1, 0}, new int[]{0, 100, 50, 1, 1, 1},
            new int[]{0, 0, 200, 0, 0, 0}, new int[]{0, 300, 150, 1, 1, 1},
            new int[]{0, 300, 150, 1, 1, 1}, new int[]{0, 500, 250, 1, 1, 0},
            new int[]{0, 500, 250, 1, 1, 0}, new int[]{0, 400, 200, 1, 1, 0},
            new int[]{0, 500, 250, 1, 1, 0}, new int[]{0, 500, 250, 1, 1, 0}};
    /**
     * Two strings per consumable, in the same id order as consumableCounts, 20 rows.
     */
    public static final String[][] consumableInfo = new String[][]{
            new String[]{"\u7ea2\u679c", "\u6062\u590d15\u70b9\u751f\u547d\u503c"},
            new String[]{"\u732b\u997c\u5e72", "\u6062\u590d\u5ba0\u726915\u70b9\u751f\u547d\u503c"},
            new String[]{"\u4ed9\u5973\u8349", "\u6062\u590d20\u70b9\u9b54\u6cd5\u503c"},
            new String[]{"\u9762\u5305", "\u6062\u590d40\u70b9\u751f\u547d\u503c"},
            new String[]{"\u9c7c\u5e72", "\u6062\u590d\u5ba0\u726940\u70b9\u751f\u547d\u503c"},
            new String[]{"\u5996\u7cbe\u4e4b\u6cea", "\u6062\u590d50\u70b9\u9b54\u6cd5\u503c"},
            new String[]{"\u91ce\u8349\u8393", "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001"},
            new String[]{"\u4e09\u53f6\u8349", "\u89e3\u9664\u7981\u5492\u72b6\u6001"},
            new String[]{"\u66fc\u4f57\u7f57", "\u89e3\u9664\u6df7\u4e71\u72b6\u6001"},
            new String[]{"\u9488\u53f6\u8349", "\u89e3\u9664\u7729\u6655\u72b6\u6001"},
            new String[]{"\u5fa1\u98ce\u8349", "\u8fd4\u56de\u5e76\u53ef\u4ee5\u91cd\u65b0\u9009\u62e9\u533a\u57df\u8fdb\u5165"},
            new String[]{"\u9b54\u529b\u8c46\u835a", "\u590d\u6d3b\u5ba0\u7269"},
            new String[]{"\u5723\u6c34",
                    "\u6062\u590d\u5168\u90e8\u4f53\u529b\u5e76\u6d88\u9664\u6240\u6709\u5f02\u5e38\u72b6\u6001"},
            new String[]{"\u9b54\u94c3\u7684\u788e\u7247", "\u589e\u52a0\u751f\u547d\u503c\u4e0a\u965010"},
            new String[]{"\u6c34\u6676\u4e4b\u5fc3", "\u589e\u52a0\u9b54\u6cd5\u503c\u4e0a\u965010"},
            new String[]{"\u5251\u9f7f\u864e\u7259",
                    "\u589e\u52a0\u653b\u51fb\u529b5\uff0c\u6548\u529b\u53ea\u80fd\u7ef4\u6301\u4e00\u5173"},
            new String[]{"\u7280\u725b\u9cde\u7532\u7247",
                    "\u589e\u52a0\u9632\u5fa1\u529b8\uff0c\u6548\u529b\u53ea\u80fd\u7ef4\u6301\u4e00\u5173"},
            new String[]{"\u9f99\u9c7c\u9aa8", "\u589e\u52a0\u5ba0\u7269\u751f\u547d\u503c\u4e0a\u965010"},
            new String[]{"\u8c6a\u732a\u4e4b\u722a", "\u589e\u52a0\u5ba0\u7269\u653b\u51fb\u529b1"},
            new String[]{"\u91d1\u5c71\u7f8a\u6bdb", "\u589e\u52a0\u5ba0\u7269\u9632\u5fa1\u529b1"}};
    /**
     * Column 0 is the count held per equipment id. equipItem moves items between this count and
     * the slots, and the record stores it at byte 135 + id.
     */
    public static final int[][] equipmentCounts = new int[][]{
            new int[]{0, 50, 25, 1},        // equip id 0 (短法杖)
            new int[]{0, 80, 40, 1},        // equip id 1 (修女之杖)
            new int[]{0, 150, 75, 0},       // equip id 2 (精灵之杖)
            new int[]{0, 300, 150, 0},      // equip id 3 (圣女之杖)
            new int[]{0, 400, 200, 0},      // equip id 4 (月光之杖)
            new int[]{0, 600, 300, 0},      // equip id 5 (古树之杖)
            new int[]{0, 40, 20, 1},        // equip id 6 (学院制服)
            new int[]{0, 70, 35, 1},        // equip id 7 (修女的道袍)
            new int[]{0, 150, 75, 1},       // equip id 8 (妖精的皮毛)
            new int[]{0, 250, 125, 0},      // equip id 9 (星云的披风)
            new int[]{0, 300, 150, 0},      // equip id 10 (妖精的羽翼)
            new int[]{0, 500, 250, 0},      // equip id 11 (贞德之铠)
            new int[]{0, 100, 50, 1},       // equip id 12 (红宝石戒指)
            new int[]{0, 120, 60, 1},       // equip id 13 (蓝宝石戒指)
            new int[]{0, 220, 110, 0},      // equip id 14 (风之使者)
            new int[]{0, 300, 150, 0},      // equip id 15 (遗忘的戒指)
            new int[]{0, 400, 200, 0},      // equip id 16 (雪狼之眼)
            new int[]{0, 500, 250, 0},      // equip id 17 (王后的印章)
            new int[]{0, 70, 35, 1},        // equip id 18 (铜铃铛)
            new int[]{0, 90, 45, 1},        // equip id 19 (晶石项圈)
            new int[]{0, 150, 75, 1},       // equip id 20 (翡翠项圈)
            new int[]{0, 200, 100, 0},      // equip id 21 (琥珀项圈)
            new int[]{0, 300, 150, 0},      // equip id 22 (金项圈)
            new int[]{0, 400, 200, 0}};     // equip id 23 (龙骨项圈)
    /**
     * Two strings per equipment id, 24 rows in the same order as equipmentCounts.
     */
    public static final String[][] equipmentInfo = new String[][]{
            new String[]{"\u77ed\u6cd5\u6756",
                    "\u9b54\u6cd5\u5b66\u9662\u914d\u7ed9\u5b66\u751f\u4eec\u7684\u6cd5\u6756"},
            new String[]{"\u4fee\u5973\u4e4b\u6756",
                    "\u4fee\u5973\u4f7f\u7528\u7684\u77ed\u6756,\u62e5\u6709\u5723\u6d01\u7684\u529b\u91cf"},
            new String[]{"\u7cbe\u7075\u4e4b\u6756",
                    "\u7cbe\u7075\u4eec\u4f7f\u7528\u7684\u6cd5\u6756\uff0c\u53ef\u4f7f\u654c\u4eba\u4e2d\u6bd2"},
            new String[]{"\u5723\u5973\u4e4b\u6756",
                    "\u53d7\u5230\u5723\u5973\u795d\u798f\u7684\u6756\uff0c\u53ef\u4f7f\u654c\u4eba\u88ab\u707c\u70e7"},
            new String[]{"\u6708\u5149\u4e4b\u6756",
                    "\u6ce8\u5165\u6708\u5149\u4e4b\u529b\u7684\u6756\uff0c\u53ef\u4f7f\u654c\u4eba\u7729\u6655"},
            new String[]{"\u53e4\u6811\u4e4b\u6756",
                    "\u7528\u53e4\u6811\u5236\u6210\u7684\u6cd5\u6756\uff0c\u62e5\u6709\u5f3a\u5927\u7684\u529b\u91cf"},
            new String[]{"\u5b66\u9662\u5236\u670d", " \u9b54\u6cd5\u5b66\u9662\u7684\u6821\u670d"},
            new String[]{"\u4fee\u5973\u7684\u9053\u888d", "\u4fee\u5973\u7a7f\u7684\u9053\u888d"},
            new String[]{"\u5996\u7cbe\u7684\u76ae\u6bdb",
                    "\u7cbe\u7075\u7684\u670d\u9970,\u53ef\u4ee5\u5316\u89e3\u4f4e\u7ea7\u4f24\u5bb3"},
            new String[]{"\u661f\u4e91\u7684\u62ab\u98ce",
                    "\u5947\u5f02\u7684\u62a4\u7532,\u4e0d\u53d7\u4efb\u4f55\u5f02\u5e38\u72b6\u6001\u5f71\u54cd"},
            new String[]{"\u5996\u7cbe\u7684\u7fbd\u7ffc",
                    "\u5996\u7cbe\u7f1d\u5236\u7684\u8863\u670d,\u53ef\u4ee5\u5316\u89e3\u9ad8\u7ea7\u4f24\u5bb3"},
            new String[]{"\u8d1e\u5fb7\u4e4b\u94e0",
                    "\u5723\u5973\u8d1e\u5fb7\u7684\u94e0\u7532,\u62e5\u6709\u5f3a\u5927\u7684\u529b\u91cf"},
            new String[]{"\u7ea2\u5b9d\u77f3\u6212\u6307", "\u589e\u52a0\u4f69\u5e26\u80052\u70b9\u529b\u91cf"},
            new String[]{"\u84dd\u5b9d\u77f3\u6212\u6307", "\u589e\u52a0\u4f69\u5e26\u8005\u768410%\u6cd5\u529b\u4e0a\u9650"},
            new String[]{"\u98ce\u4e4b\u4f7f\u8005", "\u589e\u52a0\u4f69\u5e26\u80053\u70b9\u9632\u5fa1\u529b"},
            new String[]{"\u9057\u5fd8\u7684\u6212\u6307", "\u53ef\u4ee5\u8ba9\u88ab\u653b\u51fb\u8005\u51cf\u901f"},
            new String[]{"\u96ea\u72fc\u4e4b\u773c", "\u589e\u52a0\u4f69\u5e26\u80055\u70b9\u9632\u5fa1\u529b"},
            new String[]{"\u738b\u540e\u7684\u5370\u7ae0", "\u589e\u52a0\u4f69\u5e26\u8005\u768420%\u6cd5\u529b\u4e0a\u9650"},
            new String[]{"\u94dc\u94c3\u94db", "\u589e\u52a0\u5ba0\u72692\u70b9\u9632\u5fa1\u529b"},
            new String[]{"\u6676\u77f3\u9879\u5708", "\u8ba9\u5ba0\u7269\u7684\u653b\u51fb\u4ea7\u751f\u7729\u6655\u6548\u679c"},
            new String[]{"\u7fe1\u7fe0\u9879\u5708", "\u589e\u52a0\u5ba0\u72693\u70b9\u653b\u51fb\u529b"},
            new String[]{"\u7425\u73c0\u9879\u5708", "\u8ba9\u5ba0\u7269\u7684\u653b\u51fb\u4ea7\u751f\u4e2d\u6bd2\u6548\u679c"},
            new String[]{"\u91d1\u9879\u5708", "\u8ba9\u5ba0\u7269\u7684\u653b\u51fb\u4ea7\u751f\u707c\u70e7\u6548\u679c"},
            new String[]{"\u9f99\u9aa8\u9879\u5708", "\u589e\u52a0\u5ba0\u72695\u70b9\u653b\u51fb\u529b"}};
    /**
     * Update counter that onUpdate uses to give 1 mana every 20 updates.
     */
    public int regenTimer;

    /**
     * Sets up only flags and trap slots; stats come later, from loadSpriteData through either
     * loadSettings or resetState.
     */
    public Player2(int type, Animation animation, GameScreen owner) {
        super(type, animation, owner);
        this.eventReady = true;
        this.secretUnlockPending = true;
        this.owner = owner;
        this.active = true;
        this.traps = new Enemy[9];
    }

    @Override
    public final boolean loadSpriteData(byte[] data) {
        super.loadSpriteData(data);
        // With a save, loadSettings(2) fills the fields and the key labels are rebuilt from
        // equippedKeyIndex. Without one, resetState builds a new game.
        if (this.owner.hasSave) {
            this.owner.loadSettings(2);

            // Index -1 and indices 0 to 2 map to four labels, the same ones resetState writes. Any
            // other index leaves that label as it was.
            for (int i = 0; i < GameScreen.equippedKeyIndex.length; ++i) {
                if (GameScreen.equippedKeyIndex[i] == -1) {
                    GameScreen.equippedKeys[i] = "\u65e0";
                } else if (GameScreen.equippedKeyIndex[i] == 0) {
                    GameScreen.equippedKeys[i] = "3\u952e";
                } else if (GameScreen.equippedKeyIndex[i] == 1) {
                    GameScreen.equippedKeys[i] = "6\u952e";
                } else if (GameScreen.equippedKeyIndex[i] == 2) {
                    GameScreen.equippedKeys[i] = "9\u952e";
                }
            }

            // A pending return refills hp and mana once and clears the flag, so a later load does
            // not refill again.
            if (this.owner.pendingReturn) {
                this.hp = this.maxHp;
                this.mana = this.maxMana;
                this.owner.pendingReturn = false;
            }
        } else {
            this.resetState();
        }

        // Loading always starts from action 0, which clears any action value that was loaded, such
        // as 31, 32, 34 or 35.
        this.action = 0;
        // moveSpeed is the walking speed in handleInput. 4096 means 4 pixels per update at 10
        // fraction bits.
        this.moveSpeed = 4096;
        // The player states: 0 idle, 1 walking, 2 the path-0 swing, 3 charging.
        // onUpdate treats 5 as its own state.
        this.state = 0;

        // Slots are applied in order 0, 1, 2. Slot 0 and 1 items set baseDamage and armor
        // outright, while slot 2 items add to them, so the additive bonus has to come last.
        // This player's baseDamage and armor are new, so there is no bonus to take off: each slot
        // is emptied and its item returned to its count, then put on again, so counts do not
        // change. For example, slot 0 holding id 0 gives +1 and then -1. maxMana is saved with
        // its bonus, so it is kept as loaded. An empty slot (-1) is skipped by equipItem.
        int loadedMaxMana = this.maxMana;
        for (int i = 0; i < 3; ++i) {
            int item = this.equipSlots[i];
            this.equipSlots[i] = -1;
            if (item >= 0) {
                ++equipmentCounts[item][0];
            }
            this.equipItem(item, true);
        }
        this.maxMana = loadedMaxMana;

        return true;
    }

    /**
     * Unlocks paths by stage: path two at stage 4, path four at 5 and path three at 8. A path's
     * rank then rises at 100 and at 200 uses. Unlocks are checked before ranks, and each rank step
     * is its own if, so one call can take a path from rank 1 to 3 when its uses are already at
     * 200. Every change plays that path's cue (105 to 108). The popup opens only when dialogState
     * is 0 or 3, though cues still play.
     */
    public final void checkMilestones() {
        // earned collects whether any step happened, so the popup opens at most once per call
        // however many cues were pushed.
        boolean earned = false;
        if (this.pathThreeRank == 0 && this.level >= 8) {
            this.pathThreeRank = 1;
            this.world.pushText(107);
            earned = true;
        }

        if (this.pathFourRank == 0 && this.level >= 5) {
            this.pathFourRank = 1;
            this.world.pushText(108);
            earned = true;
        }

        if (this.pathTwoRank == 0 && this.level >= 4) {
            this.pathTwoRank = 1;
            this.world.pushText(106);
            earned = true;
        }

        if (this.pathOneRank == 1 && this.skillUses[0] >= 100) {
            this.pathOneRank = 2;
            this.world.pushText(105);
            earned = true;
        }

        if (this.pathOneRank == 2 && this.skillUses[0] >= 200) {
            this.pathOneRank = 3;
            this.world.pushText(105);
            earned = true;
        }

        if (this.pathTwoRank == 1 && this.skillUses[1] >= 100) {
            this.pathTwoRank = 2;
            this.world.pushText(106);
            earned = true;
        }

        if (this.pathTwoRank == 2 && this.skillUses[1] >= 200) {
            this.pathTwoRank = 3;
            this.world.pushText(106);
            earned = true;
        }

        if (this.pathThreeRank == 1 && this.skillUses[2] >= 100) {
            this.pathThreeRank = 2;
            this.world.pushText(107);
            earned = true;
        }

        if (this.pathThreeRank == 2 && this.skillUses[2] >= 200) {
            this.pathThreeRank = 3;
            this.world.pushText(107);
            earned = true;
        }

        if (this.pathFourRank == 1 && this.skillUses[3] >= 100) {
            this.pathFourRank = 2;
            this.world.pushText(108);
            earned = true;
        }

        if (this.pathFourRank == 2 && this.skillUses[3] >= 200) {
            this.pathFourRank = 3;
            this.world.pushText(108);
            earned = true;
        }

        if (earned && (this.world.dialogState == 0 || this.world.dialogState == 3)) {
            this.world.dialogState = 1;
            this.world.panelHalfWidth = 0;
            this.world.tickCounter = 0;
        }

    }

    /**
     * Level-up. It raises maxHp, maxMana and nextLevelExp according to the stage being left, then
     * advances stage and refills hp and mana. The branch reads stage before the increment. From
     * stage 3 on, nextLevelExp grows by three quarters of its value two steps back, with integer
     * division. Leaving stage 3 gives 42 + 24*3/4 = 60, and leaving stage 4 gives 60 + 42*3/4 =
     * 91. maxHp grows by stage + 1, for example from 25 to 29 when leaving stage 3.
     */
    public final void levelUp() {
        // Stages 1 and 2 use fixed values rather than growth. Leaving stage 2 records 24 as
        // prevLevelExp, so the step leaving stage 3 has a value from two steps back.
        if (this.level == 1) {
            this.maxHp = 20;
            this.maxMana = 25;
            this.nextLevelExp = 24;
        } else if (this.level == 2) {
            this.maxHp = 25;
            this.maxMana = 30;
            this.nextLevelExp = 42;
            this.prevLevelExp = 24;
        } else {
            // maxMana grows by stage + 2; for example, leaving stage 3 takes it from 30 to 35.
            this.maxHp += this.level + 1;
            this.maxMana += this.level + 2;
            int olderLevelExp = this.prevLevelExp;
            this.prevLevelExp = this.nextLevelExp;
            // Example from the record values: nextLevelExp 60 and prevLevelExp 42 become 91 and 60
            // when leaving stage 4.
            this.nextLevelExp += olderLevelExp * 3 / 4;
        }

        ++this.level;
        this.hp = this.maxHp;
        this.mana = this.maxMana;
        this.world.pushText(109);
        // The cue is pushed in any dialog state, but the popup opens only from states 0 or 3.
        if (this.world.dialogState == 0 || this.world.dialogState == 3) {
            this.world.dialogState = 1;
            this.world.panelHalfWidth = 0;
            this.world.tickCounter = 0;
        }

    }

    public final void updatePhysics() {
        // stop movement that would leave the visible screen area
        if (this.posXFixed + this.speedX < SceneManager.cameraX
                || this.posXFixed + this.speedX > SceneManager.cameraX + (GameScreen.screenWidth << 10)
                || this.posYFixed + this.speedY < SceneManager.cameraY
                || this.posYFixed + this.speedY > SceneManager.cameraY + (GameScreen.screenHeight << 10)) {
            // Both axes are zeroed even when only one would leave the view, so the whole step is
            // dropped. The camera bounds are fixed-point, hence the shifts of the screen size by
            // 10.
            this.speedX = 0;
            this.speedY = 0;
        }

        Spell spell;
        // Kind-8 trail: while walking, each time castCounter is odd and Spell.finished is clear, a
        // type-25 spell is placed on the player in phase 2. Counting stops after 18 spawns. When
        // no spell is free, nothing is counted and castCounter keeps rising.
        if (this.state == 1 && skillKindB == 8 && this.castCounter % 2 == 1 && this.castCount <= 17 && !Spell.finished
                && (spell = (Spell) this.owner.scene.fetchActor(25, -1)) != null) {
            ++this.castCount;
            spell.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 0);
            spell.target = this;
            spell.phase = 2;
            this.castCounter = 0;
        }

        // The stage-bound clamp runs after the parent move so that it corrects the final position.
        super.updatePhysics();

        if (this.world.sceneMode == 0) {
            // The right and left box edges are held inside maxX and minX. The vertical check uses
            // the anchor itself against maxY but the top box edge against minY. Bounds apply only
            // in sceneMode 0.
            if (this.posXFixed + (this.boxRight << 10) > SceneManager.maxX) {
                this.posXFixed = SceneManager.maxX - (this.boxRight << 10);
            }

            if (this.posXFixed + (this.boxLeft << 10) < SceneManager.minX) {
                this.posXFixed = SceneManager.minX - (this.boxLeft << 10);
            }

            if (this.posYFixed > SceneManager.maxY) {
                this.posYFixed = SceneManager.maxY;
            }

            if (this.posYFixed + (this.boxTop << 10) < SceneManager.minY) {
                this.posYFixed = SceneManager.minY - (this.boxTop << 10);
            }
        }

        this.pixelX = this.posXFixed >> 10;
        this.pixelY = this.posYFixed >> 10;
    }

    public final void onUpdate() {
        // In state 5 the player holds frame 0 while blinkTimer runs. After that it shows frame 8
        // and starts cutscene 20. Nothing else in onUpdate runs in this state.
        if (this.state == 5) {
            if (this.blinkTimer > 0) {
                this.setFrame(0, this.frameParity, this.flipMask);
            } else {
                // It flips the frame by setting the top bit, as handleInput does with its mirrored
                // facings (frame 3 with the top bit is -2147483645).
                if (GameScreen.player.flipMask == 0) {
                    GameScreen.player.setFrame(8);
                } else {
                    GameScreen.player.setFrame(8 | Integer.MIN_VALUE);
                }

                this.world.sceneMode = 20;
                GameScreen.playSound(5, 200);
            }

            return;
        }

        // The trigger fires while actor 5 is less than 90112 fixed units (88 pixels) to the right
        // of the player, or at any distance to its left. It loads 8 dialog lines and switches to
        // sceneMode 21.
        if (GameScreen.stageId == 0 && this.owner.rank == 1 && this.eventReady && this.world.actorList[5] != null
                && this.world.actorList[5].posXFixed - this.posXFixed < 90112) {
            this.owner.dialogLines = GameScreen.loadLines(8, "/res/x.bin");
            this.world.sceneMode = 21;
            this.world.panelHalfWidth = 0;
            this.world.tickCounter = 0;
        }

        // On stages 0 and 7 the player stands still while tryAdvanceFlag(slot) holds.
        if (GameScreen.stageId == 0 || GameScreen.stageId == 7) {
            if (this.world.tryAdvanceFlag(this.slot)) {
                this.speedX = 0;
                this.speedY = 0;
                this.setFrame(0, this.frameParity, this.flipMask);
                return;
            }
        }

        // Grants one item of equipment id 16 and pushes two texts. Clearing secretUnlockPending
        // keeps it from repeating on later updates.
        if (this.owner.rank == 8 && GameScreen.stageId == 7 && this.secretUnlockPending) {
            this.world.pushText(112);
            this.world.pushText(66);
            equipmentCounts[16][0]++;
            this.world.dialogState = 1;
            this.secretUnlockPending = false;
        }

        // Speed is cleared every update, so the player moves only on updates where handleInput
        // sets it again.
        this.speedX = 0;
        this.speedY = 0;

        /* reset traps */
        for (int i = 0; i < this.traps.length; ++i) {
            this.traps[i] = null;
        }

        this.handleInput();
        this.updateCombat();
        // The post-increment counts 0 to 19. When the old value is 19, 1 mana is added and the
        // counter restarts, so the player regains 1 mana every 20 updates.
        if (this.regenTimer++ % 20 == 19) {
            this.restoreMana(1);
            this.regenTimer = 0;
        }

        // Milestones are checked after input, so a use counted by a cast in this update's
        // handleInput can raise a rank in the same update.
        this.checkMilestones();
        super.onUpdate();
    }

    public final void updateCombat() {
        // The timer counts down only while hurt is set. It is reloaded with 5, so the next hurt
        // lasts 6 updates.
        if (this.hurt && this.hurtTimer-- == 0) {
            this.hurtTimer = 5;
            this.hurt = false;
        }

        switch (this.state) {
            case 0:
                // When the idle animation ends it restarts at frame 0, and nothing else in the
                // method runs.
                if (this.isAnimFinished()) {
                    this.setFrame(0, this.frameParity, this.flipMask);
                    return;
                }
                break;
            // The swing lands only on animation frame 2. It hits each roster actor that is not
            // flipped, has state below 5 and overlaps the player. skillKindA is cleared only after
            // the loop, so every target in one swing is processed with the same kind.
            case 2:
                if (this.frameIndex != 2) {
                    return;
                }

                // Only the roster range activeStart to activeEnd of SceneManager.actors is
                // scanned. Each target hit gets applyHit and a type-29 effect placed 5 pixels
                // below its position.
                for (int i = this.world.activeStart; i < this.world.activeEnd; ++i) {
                    if (!SceneManager.actors[i].hurt && SceneManager.actors[i].state < 5
                            && this.hitsSprite(SceneManager.actors[i])) {
                        this.applyHit((Unit) SceneManager.actors[i], false, 1);
                        Spell spell;
                        if ((spell = (Spell) this.owner.scene.fetchActor(29, -1)) != null) {
                            spell.reset(0, SceneManager.actors[i].posXFixed >> 10,
                                    (SceneManager.actors[i].posYFixed >> 10) + 5, 0);
                            spell.target = (Unit) SceneManager.actors[i];
                        }
                    }
                }

                if (this.frameIndex == 2) {
                    skillKindA = 0;
                }

                // The swing ends after one hit frame, so each target can be hit at most once per
                // cast.
                this.state = 0;
                return;
            // state 3, set by chargeSkill during this update's handleInput, drops back to idle
            // here.
            case 3:
                this.state = 0;
                break;
            default:
                break;
        }

    }

    public final void handleInput() {
        // On stages 22 to 24 or under action 31, holding any skill key replaces keyState with 16.
        // No direction or skill bit tested below matches 16, so skill keys cannot charge there.
        if (GameScreen.stageId == 22 || GameScreen.stageId == 23 || GameScreen.stageId == 24 || this.action == 31) {
            if ((this.owner.keyState & 512) != 0 || (this.owner.keyState & 4096) != 0
                    || (this.owner.keyState & 32768) != 0) {
                this.owner.keyState = 16;
            }
        } else if (this.action == 35) {
            // Action 35 freezes the player: it stands still, idles at frame 0, runs the parent
            // update and skips all input.
            this.speedX = 0;
            this.speedY = 0;
            if (this.isAnimFinished()) {
                this.setFrame(0, this.frameParity, this.flipMask);
            }

            super.onUpdate();
            return;
        }

        // Input is read only in sceneMode 0; other scene modes leave speed at the zero that
        // onUpdate set.
        if (this.world.sceneMode != 0) {
            return;
        } else {
            // This tick feeds the kind-8 trail check in updatePhysics.
            if (skillKindB == 8) {
                ++this.castCounter;
            }

            // Direction keys come in bit pairs (256|4, 128|1, 2048|2, 1024|8) and take priority
            // over item and skill keys. They are ignored during the swing or a charge (state 2 or
            // 3). A press first only turns the player. Speed is set on later updates, once
            // frameFlags already shows that facing frame. Movement is moveSpeed along x and half of
            // it along y. While action is 32, every direction moves the opposite way.
            if ((this.owner.keyState & 256) == 0 && (this.owner.keyState & 4) == 0) {
                if ((this.owner.keyState & 128) == 0 && (this.owner.keyState & 1) == 0) {
                    if ((this.owner.keyState & 2048) == 0 && (this.owner.keyState & 2) == 0) {
                        if ((this.owner.keyState & 1024) == 0 && (this.owner.keyState & 8) == 0) {
                            // The three item keys use their quick slots. Each branch returns, so
                            // only one item or skill action happens per update.
                            if (this.owner.isActionPressed(65536)) {
                                if (this.quickSlotA >= 0) {
                                    this.useItem(this.quickSlotA);
                                    return;
                                }
                                return;
                            } else if (this.owner.isActionPressed(64)) {
                                if (this.quickSlotB >= 0) {
                                    this.useItem(this.quickSlotB);
                                    return;
                                }
                                return;
                            } else if (this.owner.isActionPressed(131072)) {
                                if (this.quickSlotC >= 0) {
                                    this.useItem(this.quickSlotC);
                                    return;
                                }
                                return;
                            } else if (this.owner.isActionPressed(8192)) {
                                return;
                            } else if (this.owner.isActionPressed(16384)) {
                                // Key 16384 sets the partner's aiState to 1 and steps its
                                // mode through 0, 1, 2 and back to 0.
                                this.owner.partner.aiState = 1;
                                this.owner.partner.mode++;
                                if (this.owner.partner.mode > 2) {
                                    this.owner.partner.mode = 0;
                                    return;
                                }
                                return;
                            }

                            if ((this.owner.keyState & 512) != 0) {
                                // Each update a skill key is held adds one charge step in
                                // chargeSkill. Key A is refused while frameFlags is 4, and keys B
                                // and C during the swing (state 2). A set blocked flag also
                                // refuses the key.
                                if (this.frameFlags == 4 || this.skillABlocked) {
                                    return;
                                }

                                // pendingSkill is set before each charge step, so the key being
                                // held decides which path castSkill uses.
                                this.pendingSkill = this.skillSlotA;
                                this.chargeSkill(this.skillSlotA);
                                return;
                            }

                            if ((this.owner.keyState & 4096) != 0) {
                                if (this.state == 2 || this.skillBBlocked) {
                                    return;
                                }

                                this.pendingSkill = this.skillSlotB;
                                this.chargeSkill(this.skillSlotB);
                                return;
                            }

                            if ((this.owner.keyState & 32768) != 0) {
                                if (this.state == 2 || this.skillCBlocked) {
                                    return;
                                }

                                this.pendingSkill = this.skillSlotC;
                                this.chargeSkill(this.skillSlotC);
                                return;
                            }

                            // a charged skill is released when its key is let go
                            if (this.comboCount > 0) {
                                // prevKeys must equal the key's bit exactly. If other bits were
                                // held with it, nothing is cast and the charge is dropped when
                                // comboCount resets.
                                if (this.owner.prevKeys == 512) {
                                    // A path-0 slot never blocks its key, so the basic swing can
                                    // be charged again. Any other path blocks that key after one
                                    // cast.
                                    if (this.skillSlotA != 0) {
                                        this.skillABlocked = true;
                                    }

                                    this.castSkill();
                                } else if (this.owner.prevKeys == 4096) {
                                    if (this.skillSlotB != 0) {
                                        this.skillBBlocked = true;
                                    }

                                    this.castSkill();
                                } else if (this.owner.prevKeys == 32768) {
                                    if (this.skillSlotC != 0) {
                                        this.skillCBlocked = true;
                                    }

                                    this.castSkill();
                                }
                                this.comboCount = 0;

                            }

                            // With no keys held, a walking player goes back to idle frame 0.
                            if (this.state == 1) {
                                this.setFrame(0, this.frameParity, this.flipMask);
                                this.state = 0;

                            }
                            return;

                        }
                        // Keys 1024|8 walk with frame 3 plus the top bit, moving x by -4096 and y
                        // by +2048 per update. Under action 32 they take the 256|4 result instead:
                        // frame 2, x +4096 and y -2048.
                        if (this.state != 2 && this.state != 3) {
                            if (this.action == 32) {
                                if (this.frameFlags == 2) {
                                    this.speedX = this.moveSpeed;
                                    this.speedY = -this.moveSpeed / 2;
                                } else {
                                    this.setFrame(2);
                                }
                            } else if (this.frameFlags == -2147483645) {
                                this.speedX = -this.moveSpeed;
                                this.speedY = this.moveSpeed / 2;
                            } else {
                                this.setFrame(-2147483645);
                            }

                            this.state = 1;
                        }
                        return;

                    }
                    // Keys 2048|2 walk with frame 3, moving x by +4096 and y by +2048. Under
                    // action 32 they take frame 2 plus the top bit and move x by -4096 and y by
                    // -2048.
                    if (this.state != 2 && this.state != 3) {
                        if (this.action == 32) {
                            if (this.frameFlags == -2147483646) {
                                this.speedX = -this.moveSpeed;
                                this.speedY = -this.moveSpeed / 2;
                            } else {
                                this.setFrame(-2147483646);
                            }
                        } else if (this.frameFlags == 3) {
                            this.speedX = this.moveSpeed;
                            this.speedY = this.moveSpeed / 2;
                        } else {
                            this.setFrame(3);
                        }

                        this.state = 1;
                    }
                    return;

                }
                // Keys 128|1 walk with frame 2 plus the top bit, moving x by -4096 and y by -2048.
                // Under action 32 they take frame 3 and move x by +4096 and y by +2048.
                if (this.state != 2 && this.state != 3) {
                    if (this.action == 32) {
                        if (this.frameFlags == 3) {
                            this.speedX = this.moveSpeed;
                            this.speedY = this.moveSpeed / 2;
                        } else {
                            this.setFrame(3);
                        }
                    } else if (this.frameFlags == -2147483646) {
                        this.speedX = -this.moveSpeed;
                        this.speedY = -this.moveSpeed / 2;
                    } else {
                        this.setFrame(-2147483646);
                    }

                    this.state = 1;
                }
                return;

            }
            // Keys 256|4 walk with frame 2, moving x by +4096 and y by -2048. Under action 32 they
            // take frame 3 plus the top bit and move x by -4096 and y by +2048.
            if (this.state != 2 && this.state != 3) {
                if (this.action == 32) {
                    if (this.frameFlags == -2147483645) {
                        this.speedX = -this.moveSpeed;
                        this.speedY = this.moveSpeed / 2;
                    } else {
                        this.setFrame(-2147483645);
                    }
                } else if (this.frameFlags == 2) {
                    this.speedX = this.moveSpeed;
                    this.speedY = -this.moveSpeed / 2;
                } else {
                    this.setFrame(2);
                }

                this.state = 1;
            }
            return;

        }
    }

    public final void chargeSkill(int skill) {
        int tierOne = 0;
        int tierTwo = 0;
        int tierThree = 0;
        int base = 0;
        // An empty skill slot (-1) does nothing, so comboCount stays 0 and no release can cast.
        if (skill == -1) {
            return;
        } else {
            // base is the first skill kind of each path (1, 4, 7 or 10), so tier n costs the mana
            // of kind base + n - 1. The tier flags come from the path's rank.
            if (skill == 0) {
                base = 1;
                if (this.pathOneRank >= 1) {
                    tierOne = 1;
                }

                if (this.pathOneRank >= 2) {
                    tierTwo = 1;
                }

                if (this.pathOneRank == 3) {
                    tierThree = 1;
                }
            } else if (skill == 1) {
                base = 4;
                if (this.pathTwoRank >= 1) {
                    tierOne = 1;
                }

                if (this.pathTwoRank >= 2) {
                    tierTwo = 1;
                }

                if (this.pathTwoRank == 3) {
                    tierThree = 1;
                }
            } else if (skill == 2) {
                base = 7;
                if (this.pathThreeRank >= 1) {
                    tierOne = 1;
                }

                if (this.pathThreeRank >= 2) {
                    tierTwo = 1;
                }

                if (this.pathThreeRank == 3) {
                    tierThree = 1;
                }
            } else if (skill == 3) {
                base = 10;
                if (this.pathFourRank >= 1) {
                    tierOne = 1;
                }

                if (this.pathFourRank >= 2) {
                    tierTwo = 1;
                }

                if (this.pathFourRank == 3) {
                    tierThree = 1;
                }
            }

            // Step 1 needs tier one and mana for the base kind. Steps 2 to 5 need rank 2 and mana
            // for base + 1, and steps beyond 5 need rank 3 and mana for base + 2. Example: on path
            // one with rank 2 and 10 mana, comboCount climbs to 5 (cost 6) and stops, because tier
            // three needs 12. hasMana only checks; castSkill spends.
            if (tierOne != 0 && this.hasMana(base) && this.comboCount < 1) {
                ++this.comboCount;
            } else if (tierTwo != 0 && this.hasMana(base + 1) && this.comboCount < 5) {
                ++this.comboCount;
            } else if (tierThree != 0 && this.hasMana(base + 2)) {
                ++this.comboCount;
            }

            // An open path that cannot afford even its first step pushes text 104 and opens the
            // popup, but only from dialog state 0. A locked path shows nothing.
            if ((tierOne != 0 || tierTwo != 0 || tierThree != 0) && this.comboCount == 0 && this.world.dialogState == 0) {
                this.world.pushText(104);
                this.world.dialogState = 1;
            }

            // Charging shows frame 3 and sets state 3, which updateCombat clears at the end of the
            // same update.
            if (this.comboCount >= 1) {
                this.setFrame(3, this.frameParity, this.flipMask);
                this.state = 3;
            }

            // Counts 1 to 2 give tier 1, 3 to 6 tier 2 and 7 or more tier 3. Since tier two stops
            // at 5, tier 3 needs rank 3 and at least 7 held updates.
            if (this.comboCount >= 1 && this.comboCount < 3) {
                this.skillTier = 1;
            } else if (this.comboCount >= 3 && this.comboCount < 7) {
                this.skillTier = 2;
            } else if (this.comboCount >= 7) {
                this.skillTier = 3;
            }

        }
    }

    /**
     * Takes a skill kind, not a path. It compares current mana with the row-2 cost without
     * spending any.
     */
    public final boolean hasMana(int skillKind) {
        int cost = this.getSkillManaCost(skillKind);
        return this.mana >= cost;
    }

    public final void castSkill() {
        Spell spell;
        // Each path counts a use, turns skillTier into that path's skill kind and spends that
        // kind's cost. Since handleInput calls this only after at least one charge step, skillTier
        // is already 1 to 3.
        switch (this.pendingSkill) {
            case 0:
                // Paths 0 to 2 stop counting at 300 uses.
                if (this.skillUses[0] < 300) {
                    ++this.skillUses[0];
                }

                switch (this.skillTier) {
                    case 1:
                        skillKindA = 1;
                        break;
                    case 2:
                        skillKindA = 2;
                        break;
                    case 3:
                        skillKindA = 3;
                        break;
                }

                // Path 0 only sets skillKindA and starts the swing (state 2). updateCombat deals
                // the hits later, on frame 2.
                this.mana -= this.getSkillManaCost(skillKindA);
                this.setFrame(2, this.frameParity, this.flipMask);
                this.state = 2;
                GameScreen.playSound(1, 200);
                break;
            case 1:
                if (this.skillUses[1] < 300) {
                    ++this.skillUses[1];
                }

                // Path two attaches one type-26 spell to the player and sets Spell.mode at tier 1.
                // Tier 2 calls spawnProjectiles with six and records the cast position, and tier 3
                // calls it with three.
                switch (this.skillTier) {
                    case 1:
                        skillKindC = 4;
                        this.mana -= this.getSkillManaCost(skillKindC);
                        if ((spell = (Spell) this.owner.scene.fetchActor(26, -1)) != null) {
                            spell.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 0);
                            spell.target = this;
                        }

                        Spell.mode = 1;
                        break;
                    case 2:
                        skillKindC = 5;
                        this.mana -= this.getSkillManaCost(skillKindC);
                        this.spawnProjectiles(26, 6, 60, 35, 35, this.posXFixed, this.posYFixed, 0);
                        this.spawnX = this.posXFixed;
                        this.spawnY = this.posYFixed;
                        break;
                    case 3:
                        skillKindC = 6;
                        this.mana -= this.getSkillManaCost(skillKindC);
                        this.spawnProjectiles(26, 3, 120, 10, 0, this.posXFixed, this.posYFixed, 0);
                }
                break;
            case 2:
                if (this.skillUses[2] < 300) {
                    ++this.skillUses[2];
                }

                // At tier 2, path three starts the trail: the first spell goes to phase 1, and
                // both trail counters and Spell.finished are reset so updatePhysics can add
                // follow-ups. Mana is spent first; the counters are reset only when a spell is
                // fetched.
                switch (this.skillTier) {
                    case 1:
                        skillKindB = 7;
                        this.mana -= this.getSkillManaCost(skillKindB);
                        this.spawnProjectiles(25, 3, 120, 18, 0, this.posXFixed, this.posYFixed, 0);
                        break;
                    case 2:
                        skillKindB = 8;
                        this.mana -= this.getSkillManaCost(skillKindB);
                        if ((spell = (Spell) this.owner.scene.fetchActor(25, -1)) != null) {
                            spell.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 0);
                            spell.target = this;
                            spell.phase = 1;
                            this.castCounter = 0;
                            this.castCount = 0;
                            Spell.finished = false;
                        }
                        break;
                    case 3:
                        skillKindB = 9;
                        this.mana -= this.getSkillManaCost(skillKindB);
                        this.placedX = this.posXFixed;
                        this.placedY = this.posYFixed;
                }
                break;
            case 3:
                // Path four adds 5 per cast while below 300, so it reaches 100 after 20 casts and
                // can end at up to 304 (299 becomes 304).
                if (this.skillUses[3] < 300) {
                    this.skillUses[3] += 5;
                }

                switch (this.skillTier) {
                    case 1:
                        skillKindD = 10;
                        break;
                    case 2:
                        skillKindD = 11;
                        break;
                    case 3:
                        skillKindD = 12;
                        // Each tier-3 cast adds 6 to both armor and baseDamage.
                        this.armor += 6;
                        this.baseDamage += 6;
                }

                // Path four costs 6, 10 or 15 mana for kinds 10 to 12, and each tier attaches one
                // type-24 spell to the player.
                this.mana -= this.getSkillManaCost(skillKindD);
                if ((spell = (Spell) this.owner.scene.fetchActor(24, -1)) != null) {
                    spell.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 0);
                    spell.target = this;
                }
        }

        // Clearing the path means the next release has to come from a fresh charge.
        this.pendingSkill = -1;
    }

    public final void restoreMana(int amount) {
        // Caps at maxMana only from above. For example, mana 24 with maxMana 25 plus 20 gives 25.
        this.mana += amount;
        if (this.mana > this.maxMana) {
            this.mana = this.maxMana;
        }

    }

    public final int getSkillDamage(int skillKind) {
        // Valid for kinds 1 to 9, the length of row 1; for example, kind 6 gives 60.
        return skillTable[1][skillKind - 1];
    }

    public final int getSkillManaCost(int skillKind) {
        // Valid for kinds 1 to 12; for example, kind 9 gives 27.
        return skillTable[2][skillKind - 1];
    }

    public final int getCurrentDamage() {
        // A later non-zero kind overrides an earlier one, so C wins over B and B over A, and the
        // result is 0 when all are 0.
        int damage = 0;
        if (skillKindA != 0) {
            damage = this.getSkillDamage(skillKindA);
        }

        if (skillKindB != 0) {
            damage = this.getSkillDamage(skillKindB);
        }

        if (skillKindC != 0) {
            damage = this.getSkillDamage(skillKindC);
        }

        return damage;
    }

    public final void useItem(int item) {
        // The count is taken before the effect runs. An item whose effect does not apply is still
        // used up, such as item 10 on a listed stage or item 11 while the partner is not in state
        // 6. Ids must be below consumableCounts.length (20). An id of -1 or an empty count does
        // nothing.
        if (item >= 0 && consumableCounts[item][0] > 0) {
            --consumableCounts[item][0];
            switch (item) {
                case 0:
                    this.heal(15);
                    break;
                case 1:
                    this.owner.partner.heal(15);
                    break;
                case 2:
                    this.restoreMana(20);
                    break;
                case 3:
                    this.heal(40);
                    break;
                case 4:
                    this.owner.partner.heal(40);
                    break;
                case 5:
                    this.restoreMana(50);
                    break;
                // Items 6 to 9 each clear one action value (34, 31, 32 and 35) on the player and
                // on the partner, when it is set.
                case 6:
                    if (this.action == 34) {
                        this.action = 0;
                    }

                    if (this.owner.partner.action == 34) {
                        this.owner.partner.action = 0;
                        return;
                    }
                    break;
                case 7:
                    if (this.action == 31) {
                        this.action = 0;
                    }

                    if (this.owner.partner.action == 31) {
                        this.owner.partner.action = 0;
                        return;
                    }
                    break;
                case 8:
                    if (this.action == 32) {
                        this.action = 0;
                    }

                    if (this.owner.partner.action == 32) {
                        this.owner.partner.action = 0;
                        return;
                    }
                    break;
                case 9:
                    if (this.action == 35) {
                        this.action = 0;
                    }

                    if (this.owner.partner.action == 35) {
                        this.owner.partner.action = 0;
                        return;
                    }
                    break;
                case 10:
                    if (GameScreen.stageId == 3 || GameScreen.stageId == 7 || GameScreen.stageId == 17
                            || GameScreen.stageId == 21 || GameScreen.stageId == 12) {
                        return;
                    }

                    // Item 10 moves the cursor to maxIndex, clears input, switches to game state
                    // 24 and saves with saveRecord(2).
                    this.owner.cursor = this.owner.maxIndex;
                    this.owner.clearInput();
                    this.owner.gameState = 24;
                    this.owner.saveRecord(2);
                    break;
                case 11:
                    // Item 11 works only while the partner is in state 6. It brings the partner
                    // back at the player's position with full hp.
                    if (this.owner.partner.state == 6) {
                        this.owner.partner.state = 0;
                        this.owner.partner.active = true;
                        this.owner.partner.blinkTimer = 0;
                        this.owner.partner.posXFixed = this.posXFixed;
                        this.owner.partner.posYFixed = this.posYFixed;
                        this.owner.partner.hp = this.owner.partner.maxHp;
                    }
                    break;
                case 12:
                    // Item 12 clears any positive action on both, then heals both fully and
                    // refills mana.
                    if (this.action > 0) {
                        this.action = 0;
                    }

                    if (this.owner.partner.action > 0) {
                        this.owner.partner.action = 0;
                    }

                    this.heal(this.maxHp);
                    this.owner.partner.heal(this.owner.partner.maxHp);
                    this.restoreMana(this.maxMana);
                    break;
                // Items 13 to 19 raise stats for good. Item 18 raises the partner's attackLevel,
                // which the save keeps at byte 108.
                case 13:
                    this.maxHp += 10;
                    break;
                case 14:
                    this.maxMana += 10;
                    break;
                case 15:
                    this.baseDamage += 5;
                    break;
                case 16:
                    this.armor += 8;
                    break;
                case 17:
                    this.owner.partner.maxHp += 10;
                    break;
                case 18:
                    ++this.owner.partner.attackLevel;
                    break;
                case 19:
                    ++this.owner.partner.armor;
                    break;
                default:
                    break;
            }

        }
    }

    public final void equipItem(int item, boolean equip) {
        // A negative id means an empty slot and does nothing.
        if (item >= 0) {
            int previous = -1;
            // When equipping, the slot is chosen by id range. The item already in it is taken off
            // first, which undoes its bonus and returns it to its count, and only then is the new
            // item's count lowered. Re-equipping the same id takes it off and puts it on again, so
            // the count is unchanged.
            if (equip) {
                if (item >= 18) {
                    previous = this.owner.partner.skillUses[0];
                    this.owner.partner.skillUses[0] = item;
                } else if (item <= 5) {
                    previous = this.equipSlots[0];
                    this.equipSlots[0] = item;
                } else if (item <= 11) {
                    previous = this.equipSlots[1];
                    this.equipSlots[1] = item;
                } else if (item <= 17) {
                    previous = this.equipSlots[2];
                    this.equipSlots[2] = item;
                }

                // take off the item that was in the slot and return it to the inventory
                if (previous >= 0) {
                    this.equipItem(previous, false);
                    equipmentCounts[previous][0]++;
                }

                equipmentCounts[item][0]--;
            }

            // Ids 0 to 10 ignore equip and write a fixed value, so taking one off writes that same
            // value, and the next item then replaces it. Ids 11 to 23 add their bonus when
            // equipping and subtract it when taking off.
            switch (item) {
                case 0:
                    this.baseDamage = 4;
                    break;
                case 1:
                    this.baseDamage = 5;
                    break;
                case 2:
                    this.baseDamage = 6;
                    break;
                case 3:
                    this.baseDamage = 8;
                    break;
                case 4:
                    this.baseDamage = 10;
                    break;
                case 5:
                    this.baseDamage = 16;
                    break;
                case 6:
                    this.armor = 8;
                    break;
                case 7:
                    this.armor = 12;
                    break;
                case 8:
                    this.armor = 16;
                    break;
                case 9:
                    this.armor = 10;
                    break;
                case 10:
                    this.armor = 18;
                    break;
                case 11:
                    this.armor = 24;
                    // Id 11 sets armor to 24 and also adds 6 to baseDamage, or subtracts 6 when
                    // taken off.
                    if (equip) {
                        this.baseDamage += 6;
                    } else {
                        this.baseDamage -= 6;
                    }
                    break;
                case 12:
                    if (equip) {
                        this.baseDamage += 2;
                    } else {
                        this.baseDamage -= 2;
                    }
                    break;
                case 13:
                    if (equip) {
                        // Integer division truncates; for example, maxMana 25 becomes 27 when id
                        // 13 is put on.
                        this.maxMana = this.maxMana * 110 / 100;
                    } else {
                        this.maxMana = this.maxMana * 100 / 110;
                    }
                    break;
                case 14:
                    if (equip) {
                        this.armor += 3;
                    } else {
                        this.armor -= 3;
                    }
                    break;
                // Ids 15, 19, 21 and 22 change no stat in this method.
                case 15:
                    break;
                case 16:
                    if (equip) {
                        this.armor += 5;
                    } else {
                        this.armor -= 5;
                    }
                    break;
                case 17:
                    if (equip) {
                        // For example, maxMana 25 becomes 30 when id 17 is put on.
                        this.maxMana = this.maxMana * 120 / 100;
                    } else {
                        this.maxMana = this.maxMana * 100 / 120;
                    }
                    break;
                case 18:
                    // Ids 18 to 23 change the partner's armor or baseDamage rather than the
                    // player's.
                    if (equip) {
                        this.owner.partner.armor += 2;
                    } else {
                        this.owner.partner.armor -= 2;
                    }
                    break;
                case 19:
                    break;
                case 20:
                    if (equip) {
                        this.owner.partner.baseDamage += 2;
                    } else {
                        this.owner.partner.baseDamage -= 2;
                    }
                    break;
                case 21:
                    break;
                case 22:
                    break;
                case 23:
                    if (equip) {
                        this.owner.partner.baseDamage += 5;
                    } else {
                        this.owner.partner.baseDamage -= 5;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fixed record layout, with multi-byte values written lowest byte first. Byte 0 is stage, 1..8
     * experience, 9..16 skillUses (two bytes each), 17..22 skill and quick slots, and 23..28 hp and
     * mana (three bytes each). Then come action at 29, equipSlots at 30..32 and coins at
     * 33..40. Bytes 41..48 are single-byte fields, 49..54 maxHp and maxMana, 55..70 nextLevelExp and
     * prevLevelExp, 71..74 path ranks and 75..109 the partner. Bytes 110..113 are key indices, 114
     * is the selection, and item counts follow. recordSize must be at least 115 + 20 + 24 = 159.
     */
    public final byte[] serialize() {
        final byte[] data;
        (data = new byte[GameScreen.recordSize])[0] = (byte) this.level;

        int i;
        for (i = 0; i < 8; ++i) {
            // Each multi-byte value is written by shifting right 8 bits per byte and keeping the
            // low 8 bits, lowest byte first.
            data[i + 1] = (byte) (this.experience >> i * 8);
        }

        for (i = 0; i < 2; ++i) {
            data[9 + i] = (byte) (this.skillUses[0] >> i * 8);
        }

        for (i = 0; i < 2; ++i) {
            data[11 + i] = (byte) (this.skillUses[1] >> i * 8);
        }

        for (i = 0; i < 2; ++i) {
            data[13 + i] = (byte) (this.skillUses[2] >> i * 8);
        }

        for (i = 0; i < 2; ++i) {
            data[15 + i] = (byte) (this.skillUses[3] >> i * 8);
        }

        data[17] = (byte) this.skillSlotA;
        data[18] = (byte) this.skillSlotB;
        data[19] = (byte) this.skillSlotC;
        data[20] = (byte) this.quickSlotA;
        data[21] = (byte) this.quickSlotB;
        data[22] = (byte) this.quickSlotC;

        for (i = 0; i < 3; ++i) {
            data[i + 23] = (byte) (this.hp >> i * 8);
        }

        for (i = 0; i < 3; ++i) {
            data[i + 26] = (byte) (this.mana >> i * 8);
        }

        // Signed one-byte fields such as slots keep -1 as byte 0xFF, which loadState reads back
        // with bytesToSignedInt.
        data[29] = (byte) this.action;
        data[30] = (byte) this.equipSlots[0];
        data[31] = (byte) this.equipSlots[1];
        data[32] = (byte) this.equipSlots[2];

        for (i = 0; i < 8; ++i) {
            data[i + 33] = (byte) (this.coins >> i * 8);
        }

        data[41] = (byte) GameScreen.stageId;
        data[42] = (byte) this.selectedItem;
        data[43] = (byte) this.owner.rank;
        data[44] = (byte) this.owner.partnerQuest;
        data[45] = (byte) this.owner.chestQuest;
        data[46] = (byte) this.owner.tradeQuest;
        data[47] = (byte) this.owner.maxIndex;
        data[48] = GameScreen.soundOn ? (byte) 1 : (byte) 0;

        for (i = 0; i < 3; ++i) {
            data[i + 49] = (byte) (this.maxHp >> i * 8);
        }

        for (i = 0; i < 3; ++i) {
            data[i + 52] = (byte) (this.maxMana >> i * 8);
        }

        for (i = 0; i < 8; ++i) {
            data[i + 55] = (byte) (this.nextLevelExp >> i * 8);
        }

        for (i = 0; i < 8; ++i) {
            data[i + 63] = (byte) (this.prevLevelExp >> i * 8);
        }

        data[71] = (byte) this.pathOneRank;
        data[72] = (byte) this.pathTwoRank;
        data[73] = (byte) this.pathThreeRank;
        data[74] = (byte) this.pathFourRank;
        data[75] = (byte) this.owner.partner.level;

        for (i = 0; i < 8; ++i) {
            data[i + 76] = (byte) (this.owner.partner.experience >> i * 8);
        }

        for (i = 0; i < 8; ++i) {
            data[i + 84] = (byte) (this.owner.partner.nextLevelExp >> i * 8);
        }

        for (i = 0; i < 8; ++i) {
            data[i + 92] = (byte) (this.owner.partner.lastLevelExp >> i * 8);
        }

        for (i = 0; i < 3; ++i) {
            data[i + 100] = (byte) (this.owner.partner.hp >> i * 8);
        }

        for (i = 0; i < 3; ++i) {
            data[i + 103] = (byte) (this.owner.partner.maxHp >> i * 8);
        }

        data[106] = (byte) this.owner.partner.state;
        data[107] = (byte) this.owner.partner.skillUses[0];
        data[108] = (byte) this.owner.partner.attackLevel;
        data[109] = (byte) this.owner.partner.armor;
        data[110] = (byte) GameScreen.equippedKeyIndex[0];
        data[111] = (byte) GameScreen.equippedKeyIndex[1];
        data[112] = (byte) GameScreen.equippedKeyIndex[2];
        data[113] = (byte) GameScreen.equippedKeyIndex[3];
        data[114] = (byte) this.owner.selection;

        // item counts follow the fixed fields, consumables first, then equipment
        for (i = 0; i < consumableCounts.length; ++i) {
            // Counts are stored in one byte each at 115 + id; zero counts are left as the array's
            // 0.
            if (consumableCounts[i][0] > 0) {
                data[115 + i] = (byte) consumableCounts[i][0];
            }
        }

        for (i = 0; i < equipmentCounts.length; ++i) {
            if (equipmentCounts[i][0] > 0) {
                // Equipment counts start after the 20 consumable bytes, at 135 + id.
                data[115 + consumableCounts.length + i] = (byte) equipmentCounts[i][0];
            }
        }

        return data;
    }

    public final void loadState(byte[] array, int v) {
        // v 2 reads the player block and the item counts, and v 3 reads the partner block at 75 to
        // 109. The key indices at 110 to 113 are read for every v.
        if (v == 2) {
            this.level = GameMIDlet.bytesToInt(array, 0, 1);
            this.experience = GameMIDlet.bytesToInt(array, 1, 8);
            this.skillUses[0] = GameMIDlet.bytesToInt(array, 9, 2);
            this.skillUses[1] = GameMIDlet.bytesToInt(array, 11, 2);
            this.skillUses[2] = GameMIDlet.bytesToInt(array, 13, 2);
            this.skillUses[3] = GameMIDlet.bytesToInt(array, 15, 2);
            // Slot and selection fields use the signed reader so -1 comes back, while ranks and
            // counts use the plain reader.
            this.skillSlotA = GameMIDlet.bytesToSignedInt(array, 17, 1);
            this.skillSlotB = GameMIDlet.bytesToSignedInt(array, 18, 1);
            this.skillSlotC = GameMIDlet.bytesToSignedInt(array, 19, 1);
            this.quickSlotA = GameMIDlet.bytesToSignedInt(array, 20, 1);
            this.quickSlotB = GameMIDlet.bytesToSignedInt(array, 21, 1);
            this.quickSlotC = GameMIDlet.bytesToSignedInt(array, 22, 1);
            // hp and mana are read as signed three-byte values, matching the three bytes serialize
            // writes.
            this.hp = GameMIDlet.bytesToSignedInt(array, 23, 3);
            this.mana = GameMIDlet.bytesToSignedInt(array, 26, 3);
            this.action = GameMIDlet.bytesToInt(array, 29, 1);
            this.equipSlots[0] = GameMIDlet.bytesToSignedInt(array, 30, 1);
            this.equipSlots[1] = GameMIDlet.bytesToSignedInt(array, 31, 1);
            this.equipSlots[2] = GameMIDlet.bytesToSignedInt(array, 32, 1);
            this.coins = GameMIDlet.bytesToInt(array, 33, 8);
            this.selectedItem = GameMIDlet.bytesToSignedInt(array, 42, 1);
            this.owner.rank = GameMIDlet.bytesToInt(array, 43, 1);
            this.owner.partnerQuest = GameMIDlet.bytesToInt(array, 44, 1);
            this.owner.chestQuest = GameMIDlet.bytesToInt(array, 45, 1);
            this.owner.tradeQuest = GameMIDlet.bytesToInt(array, 46, 1);
            this.maxHp = GameMIDlet.bytesToInt(array, 49, 3);
            this.maxMana = GameMIDlet.bytesToInt(array, 52, 3);
            this.nextLevelExp = GameMIDlet.bytesToInt(array, 55, 8);
            this.prevLevelExp = GameMIDlet.bytesToInt(array, 63, 8);
            this.pathOneRank = GameMIDlet.bytesToInt(array, 71, 1);
            this.pathTwoRank = GameMIDlet.bytesToInt(array, 72, 1);
            this.pathThreeRank = GameMIDlet.bytesToInt(array, 73, 1);
            this.pathFourRank = GameMIDlet.bytesToInt(array, 74, 1);
        }

        if (v == 3) {
            this.owner.partner.level = GameMIDlet.bytesToInt(array, 75, 1);
            this.owner.partner.experience = GameMIDlet.bytesToInt(array, 76, 8);
            this.owner.partner.nextLevelExp = GameMIDlet.bytesToInt(array, 84, 8);
            this.owner.partner.lastLevelExp = GameMIDlet.bytesToInt(array, 92, 8);
            this.owner.partner.hp = GameMIDlet.bytesToInt(array, 100, 3);
            this.owner.partner.maxHp = GameMIDlet.bytesToInt(array, 103, 3);
            this.owner.partner.state = GameMIDlet.bytesToInt(array, 106, 1);
            this.owner.partner.skillUses[0] = GameMIDlet.bytesToSignedInt(array, 107, 1);
            this.owner.partner.attackLevel = GameMIDlet.bytesToSignedInt(array, 108, 1);
            this.owner.partner.armor = GameMIDlet.bytesToSignedInt(array, 109, 1);
        }

        // Read outside both blocks, so any v refreshes the key indices.
        GameScreen.equippedKeyIndex[0] = GameMIDlet.bytesToSignedInt(array, 110, 1);
        GameScreen.equippedKeyIndex[1] = GameMIDlet.bytesToSignedInt(array, 111, 1);
        GameScreen.equippedKeyIndex[2] = GameMIDlet.bytesToSignedInt(array, 112, 1);
        GameScreen.equippedKeyIndex[3] = GameMIDlet.bytesToSignedInt(array, 113, 1);
        if (v == 2) {
            int i = 0;
            while (i < consumableCounts.length) {
                consumableCounts[i][0] = GameMIDlet.bytesToInt(array, 115 + i, 1);
                ++i;
            }

            i = 0;
            while (i < equipmentCounts.length) {
                equipmentCounts[i][0] = GameMIDlet.bytesToInt(array, 115 + consumableCounts.length + i, 1);
                ++i;
            }

        }
    }

    public final void resetState() {
        this.level = 1;
        this.experience = 0;
        // The first step replaces nextLevelExp with 24.
        this.nextLevelExp = 14;
        this.prevLevelExp = 0;
        // Path one starts with 10 uses, so 90 more casts lead to rank 2.
        this.skillUses[0] = 10;
        this.skillUses[1] = 0;
        this.skillUses[2] = 0;
        this.skillUses[3] = 0;
        this.skillSlotA = 0;
        this.skillSlotB = -1;
        this.skillSlotC = -1;
        this.quickSlotA = -1;
        this.quickSlotB = -1;
        this.quickSlotC = -1;
        this.maxHp = 15;
        this.maxMana = 20;
        this.hp = this.maxHp;
        this.mana = this.maxMana;
        // Starting gear is staff id 0 and armor id 6 with all counts zero. loadSpriteData then
        // adds and takes back one of each, giving baseDamage 4 and armor 8 with counts left at 0.
        this.equipSlots[0] = 0;
        this.equipSlots[1] = 6;
        this.equipSlots[2] = -1;

        int i;
        for (i = 0; i < consumableCounts.length; ++i) {
            consumableCounts[i][0] = 0;
        }

        for (i = 0; i < equipmentCounts.length; ++i) {
            equipmentCounts[i][0] = 0;
        }

        // A new game holds five each of consumables 0 and 2 and 100 coins.
        consumableCounts[0][0] = 5;
        consumableCounts[2][0] = 5;
        this.coins = 100;
        GameScreen.stageId = 0;
        this.owner.maxIndex = 0;
        this.selectedItem = -1;
        this.owner.rank = 0;
        // Quest fields start at 20, 30 and 40.
        this.owner.partnerQuest = 20;
        this.owner.chestQuest = 30;
        this.owner.tradeQuest = 40;
        this.pathOneRank = 1;
        this.pathTwoRank = 0;
        this.pathThreeRank = 0;
        this.pathFourRank = 0;
        // Key slot 0 gets index 0 and its label, and the rest get -1 and the label loadSpriteData
        // uses for -1.
        GameScreen.equippedKeys[0] = "3\u952e";
        GameScreen.equippedKeyIndex[0] = 0;
        i = 1;

        while (i < GameScreen.equippedKeys.length) {
            GameScreen.equippedKeys[i] = "\u65e0";
            GameScreen.equippedKeyIndex[i] = -1;
            ++i;
        }

    }
}
