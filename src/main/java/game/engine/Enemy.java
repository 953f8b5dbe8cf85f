/*
 * Drives a pooled enemy actor: applyStats fills its combat numbers from statTable by type and
 * colour, and onUpdate picks one behaviour each tick from the stage, type and owner.rank before
 * handing over to Unit's update. Most types use updateChase, which cycles through a decision step,
 * a waitTicks countdown loaded from stepTowards and a close attack whose damage lands on animation
 * frame 3. Types 4 and 11 use updateAI, which chooses a move or a shot only while ready, and type
 * 9 runs runScript, which is either a contact-triggered attacker or a one-time reward on an action
 * press. Positions and speeds are fixed point with 1024 per unit, so a shift by 10 converts to
 * whole units. Defeat runs through state 5 with blinkTimer 0 into rollDrop, rollCoins and removal,
 * while the branches for stages 12, 17 and 21 advance rank and gameState instead; spells are
 * fetched from the scene's actor pools and get this enemy as their target.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Pooled enemy actor. type selects its statTable row and behaviour, and colorIndex picks one of
 * two stat columns. state is the action state and subState the movement step within it.
 */
public final class Enemy extends Unit {
    /**
     * Cleared to hide the enemy while it waits, as type 12 does after a hit or the spawn phase
     * does in state 5; render draws nothing while false, but onUpdate does not check it.
     */
    public boolean visible;
    /**
     * Unit the enemy moves toward and hits; chooseTarget resets it to the player or the partner on
     * most AI ticks.
     */
    public Unit target;
    /**
     * Fixed-point destination for updateAI's subState 1, set either on a diagonal off the partner
     * or at the midpoint toward the player.
     */
    private int targetX, targetY;
    /**
     * Gate for updateAI choosing a new plan; applyStats sets it, a partner contact clears it, and
     * it comes back when a firing animation ends or, for types 4 and 11, on touching a wall.
     */
    private boolean ready;
    /**
     * Row of chanceTable used by rollDrop and the tens part of the coin amount in rollCoins; read
     * from statTable column 6 or 7.
     */
    public int tier;
    /**
     * Percent threshold for rollDrop: any draw from randomBelow(100) at or below it gives an item,
     * so 20 lets the 21 values 0 to 20 through.
     */
    public int dropChance;
    /**
     * Code from statTable column 15 that applyStats maps to fireInterval: 0 gives 35 ticks, 1
     * gives 33 and 2 gives 20.
     */
    public int variant;
    /**
     * Set each tick by type 12 colour 0: 1 while the player is close and it chases, 2 while it
     * stays at range.
     */
    public int mode;
    /**
     * Degrees along the spiral for a type 12 colour 1 child, advanced by 20 a tick; on the parent
     * it holds the 60-degree spacing that spawnChildren uses.
     */
    public int orbitAngle;
    /**
     * Growth counter for a colour 1 child: below 30 it spirals outward, from 30 it bursts on
     * contact, and at 50 it bursts regardless.
     */
    public int orbitRadius;
    /**
     * Tick counter for the states of updateSpawnPhase and for type 13's 200-tick phase on stage
     * 21.
     */
    public int timer;
    /**
     * Script kind for type 9, read from sprite byte 7: 0 is a contact-triggered attacker, while 1,
     * 2 and 3 grant a consumable, equipment or coins when activated with action 16.
     */
    public int actionType;
    /**
     * Argument from byte 8: the equipment index for actionType 2 and the coin amount for 3; for
     * actionType 1 the value -1 selects message 111 instead of a random item.
     */
    public int actionParam;
    /**
     * While 0 or above, updateChase hands off to jumpToward: 4 approaches a point 32 units toward
     * minus x of the target, and any other value charges once in range. applyStats sets it to -1.
     */
    public int targetSlot;
    /**
     * A value from 0 to 8 picks one of the 3x3 offsets around the target in moveDirectional while
     * flipped is set; -1, set by applyStats, turns this off.
     */
    public int direction;
    /**
     * Ticks to wait before the next decision, loaded from stepTowards' return value or from
     * fireInterval after a close attack.
     */
    public int waitTicks;
    /**
     * When direction is set, chooses moveDirectional over the midpoint approach.
     */
    public boolean flipped;

    // Per type: paired columns for colour 0 and 1 (damage, random range, armor, tier, hp,
    // move accumulator, drop chance), then a z-order code and a fire-rate variant.
    private static final int[][] statTable = {
    		{},{},
    		{20,29, 5,7, 18,29, 2,3, 40,70,  8,19, 20,25,		0,2}, 
    		{17,25, 3,6,  9,24, 1,3, 32,50,  6,17, 10,20,		1,1},
    		{26,36, 7,9, 28,34, 3,4, 72,86, 14,26, 15,20,		2,2}, 	
    		{11,15, 3,3,  4,17, 0,2, 14,27,  3,12, 15,20,		0,1},
    		{14,21, 3,5, 12,26, 1,3, 25,63,  5,16, 15,20,		1,0}, 	
    		{33,48, 5,9, 32,36, 4,4,120,127,18,30, 20,25,		2,1},
    		{12,16, 3,4,  2, 8, 0,1, 11,24,  2, 6, 10,15,		2,1},
    		{10,14, 2,3,  5, 8, 0,1, 15,25,  1, 2, 20,30,		1,2},
    		{24,30, 5,4, 24,16, 2,3, 78,100, 0,18, 25,20,		1,1},
    		{28,25,5,5, 28,28,1,1, 140,120, 28,28, 0,0,		2,2},
    		{47,0,12,0, 40,0,0,0, 300,0, 0,0, 0,0,		2,2},
    		{62,0,16,0, 55,0,0,0, 1000,0, 0,0, 0,0,		1,2},
    		{62,0,16,0, 55,0,0,0, 500,0, 0,0, 0,0,		1,2}    		
    };
    // Cumulative percentages per tier for the four item categories of a drop
    private static final byte[][] chanceTable = { { 100, 0, 0, 0 }, {60, 100, 100, 0}, { 45, 85, 100, 0 }, { 40, 75, 95, 100 }, 
        { 25, 65, 90, 100 }, { 20, 55, 85, 100 } };

    /**
     * Starts visible with baseFrame 10; later code reads owner for rank, partner and scene pools,
     * and reads slot for the actorUsed flags.
     */
    public Enemy(int slot, Animation ani, GameScreen screen) {
        super(slot, ani, screen);
        this.visible = true;
        this.owner = screen;
        this.baseFrame = 10;
    }

    @Override
	public final boolean loadSpriteData(byte[] data) {
        // super.loadSpriteData runs first, so applyStats below indexes statTable by type and
        // colorIndex as they stand after loading; the method returns true on every path.
        super.loadSpriteData(data);
        // Type 9 reads its script from bytes 7 and 8. Only actionType 0 gets combat stats; the
        // other action types start with subState 0 and are handled by runScript.
        if (this.type == 9) {
            this.actionType = data[7];
            this.actionParam = data[8];
            if (this.actionType == 0) {
                applyStats();
            } else {
                this.subState = 0;
            }
        } else {
            applyStats();
        }
        return true;
    }

    /**
     * Uses up to three draws: the first, against dropChance, decides whether anything drops; the
     * second picks a category from the cumulative chanceTable row for tier; the third picks an
     * item within that category. Example: tier 2 has the row {45, 85, 100, 0}, so a roll of 70
     * fails 70 < 45, passes 70 < 85, and gives item 3 + randomBelow(3).
     */
    public final void rollDrop() {
        if (GameMIDlet.randomBelow(100) <= this.dropChance) {
            int itemType = -1;
            int roll = GameMIDlet.randomBelow(100);
            if (roll < chanceTable[this.tier][0]) {
                itemType = GameMIDlet.randomBelow(3);
            } else if (roll < chanceTable[this.tier][1]) {
                itemType = GameMIDlet.randomBelow(3) + 3;
            } else if (roll < chanceTable[this.tier][2]) {
                itemType = GameMIDlet.randomBelow(7) + 6;
            } else if (roll < chanceTable[this.tier][3]) {
                itemType = GameMIDlet.randomBelow(3) + 10;
            }

            // The item id indexes consumableCounts directly, and the same id goes to pushText as
            // the message to show.
            Player2.consumableCounts[itemType][0]++;
            this.world.pushText(itemType);
            
            // The message panel restarts only from dialogState 0 or 3, going to state 1 with width
            // and tick counter zeroed; from any other dialogState the state is left as it is.
            if (this.world.dialogState == 0 || this.world.dialogState == 3) {
                this.world.dialogState = 1;
                this.world.panelHalfWidth = 0;
                this.world.tickCounter = 0;
            }
        }
    }

    public final void rollCoins() {
        // The coin chance is a 30-in-100 draw that does not depend on dropChance, and a tier 0
        // enemy can yield 0 coins.
        if (GameMIDlet.randomBelow(100) < 30) {
            // A single draw feeds both the coins and the grant, so the two always match; tier
            // 3 yields 30 to 39. The negative value passed to pushText carries an amount rather
            // than an item id, the same as actionType 3 in runScript.
            int amount = GameMIDlet.randomBelow(10);
            GameScreen.player.coins += this.tier * 10 + amount;
            this.world.pushText(-(this.tier * 10 + amount));
            if (this.world.dialogState == 0 || this.world.dialogState == 3) {
                this.world.dialogState = 1;
                this.world.panelHalfWidth = 0;
                this.world.tickCounter = 0;
            }
        }
    }

    /**
     * Copies one colour's column from each stat pair, so colour 0 reads the even indexes 0 to 12
     * and colour 1 the odd ones; with any other colorIndex those fields keep their earlier values.
     * Example: type 2 colour 0 gets damage 20, randRange 5, armor 18, tier 2, hp 40, experience 8
     * and dropChance 20, then speed code 0 gives moveSpeed 1536 and code 2 gives fireInterval 20.
     * Rows 0 and 1 hold no entries.
     */
    public final void applyStats() {
       
        if (this.colorIndex == 0) {
            this.randRange = statTable[this.type][2];
            this.baseDamage = statTable[this.type][0];
            this.armor = statTable[this.type][4];
            this.tier = statTable[this.type][6];
            this.hp = statTable[this.type][8];
            // Columns 10 and 11 feed experience.
            this.experience = statTable[this.type][10];
            this.dropChance = statTable[this.type][12];
        } else if (this.colorIndex == 1) {
            this.randRange = statTable[this.type][3];
            this.baseDamage = statTable[this.type][1];
            this.armor = statTable[this.type][5];
            this.tier = statTable[this.type][7];
            this.hp = statTable[this.type][9];
            this.experience = statTable[this.type][11];
            this.dropChance = statTable[this.type][13];
        }
        // Column 14 holds a speed code rather than a speed: codes 0, 1 and 2 become 1.5, 2 and 4.5
        // units in fixed point (1536, 2048, 4608), and any other code is kept as it is.
        this.moveSpeed = statTable[this.type][14];
        if (this.moveSpeed == 0) {
            this.moveSpeed = 1536;
        } else if (this.moveSpeed == 1) {
            this.moveSpeed = 2048;
        } else if (this.moveSpeed == 2) {
            this.moveSpeed = 4608;
        }
        // Column 15 sets the fire cadence, and fireCountdown starts full, so the first shot in
        // updateAI waits a whole interval.
        this.variant = statTable[this.type][15];
        if (this.variant == 0) {
            this.fireInterval = 35;
            this.fireCountdown = this.fireInterval;
        } else if (this.variant == 1) {
            this.fireInterval = 33;
            this.fireCountdown = this.fireInterval;
        } else if (this.variant == 2) {
            this.fireInterval = 20;
            this.fireCountdown = this.fireInterval;
        }
       
        this.maxSpeedX = this.posXFixed;
        this.maxSpeedY = this.posYFixed;
        // All AI state is reset here, so calling applyStats again also restarts the behaviour:
        // idle state, a fresh decision step, ready for updateAI, and no slot or direction.
        this.state = 0;
        this.subState = 0;
        this.action = 0;
        this.prevAction = 0;
        this.ready = true;
        this.targetSlot = -1;
        this.direction = -1;
       
        // From rank 17 on, every enemy gains 150 hp and 30 damage (colour 0) or 10 damage (any
        // other colour), and the selection 3 and 7 values below are skipped.
        if (this.owner.rank >= 17) {
            this.hp += 150;
            if (this.colorIndex == 0) {
                this.baseDamage += 30;
            } else {
                this.baseDamage += 10;
            }
        } else if (this.owner.selection == 3) {
            if (this.type == 8) {
                this.hp = 50;
                this.baseDamage = 25;
            } else if (this.type == 5) {
                this.hp = 70;
                this.baseDamage = 29;
            } else if (this.type == 10) {
            }
        } else if (this.owner.selection == 7) {
            if (this.type == 8) {
                this.hp = 50;
                this.baseDamage = 35;
            } else if (this.type == 5) {
                this.hp = 120;
                this.baseDamage = 25;
            } else if (this.type == 10) {
                this.hp = 140;
                this.baseDamage = 35;
            }
        }
        
    }

    @Override
	public final void render(Graphics g, int screenX, int screenY) {
        // Only drawing is skipped; a hidden enemy still runs its update.
        if (this.visible) {
            super.render(g, screenX, screenY);
        }
    }

    @Override
	public final void updatePhysics() {
        // Types 4 and 11 test all four sides of their current box against tile kind 1 before super
        // moves them, and any contact makes them ready to plan again in updateAI.
        if (this.type == 4 || this.type == 11) {
            if (this.touchesWallLeft(SceneManager.tileMap, 1, this.boxLeft, this.boxTop, this.boxBottom) ||
                this.touchesCeilingAbove(SceneManager.tileMap, 1, this.boxLeft, this.boxRight, this.boxTop) ||
                this.touchesWallRight(SceneManager.tileMap, 1, this.boxRight, this.boxTop, this.boxBottom) ||
                this.touchesFloorBelow(SceneManager.tileMap, 1, this.boxLeft, this.boxRight, this.boxBottom)) {
                this.ready = true;
            }
        }
        super.updatePhysics();
    }

    // Picks whichever of player and partner is closer, unless the partner is down
    public final void chooseTarget() {
        // Partner states 5 and 6 count as out of play, so the player is picked without any
        // distance work.
        if (this.owner.partner.state == 5 || this.owner.partner.state == 6) {
            this.target = GameScreen.player;
            return;
        }

        int[] distances = new int[2];
        // Deltas are cut to whole units before squaring so the products stay small. Ties go to the
        // partner, because the player wins only when strictly closer. Example: the player 3 and 4
        // units off and the partner 5 and 0 units off both give isqrt(25) = 5, so the partner is
        // picked.
        int deltaX = GameScreen.player.posXFixed - this.posXFixed >> 10;
        int deltaY = GameScreen.player.posYFixed - this.posYFixed >> 10;
        int partnerDeltaX = this.owner.partner.posXFixed - this.posXFixed >> 10;
        int partnerDeltaY = this.owner.partner.posYFixed - this.posYFixed >> 10;
        distances[0] = GameMIDlet.isqrt(deltaX * deltaX + deltaY * deltaY);
        distances[1] = GameMIDlet.isqrt(partnerDeltaX * partnerDeltaX + partnerDeltaY * partnerDeltaY);
        if (distances[0] < distances[1]) {
            this.target = GameScreen.player;
        } else {
            this.target = this.owner.partner;
        }
    }

    /**
     * True when the position lies inside the camera view widened by 30 units (30720) on each side;
     * the bounds are strict, so a position exactly on the widened edge counts as outside.
     */
    public final boolean isInsideArea() {
        return this.posXFixed > SceneManager.cameraX - 30720 && this.posYFixed > SceneManager.cameraY - 30720 && this.posXFixed < SceneManager.cameraX + SceneManager.viewWidth + 30720 && this.posYFixed < SceneManager.cameraY + SceneManager.viewHeight + 30720;
    }

    @Override
	public final void onUpdate() {
        // Because && binds tighter than ||, the else branch runs only while state is 0 or 5 and
        // blinkTimer is still positive. In that case the enemy just holds frame 0 and skips both
        // AI and super.onUpdate.
        if (this.state != 0 && this.state != 5 || this.blinkTimer <= 0) {
            // Defeat path: state 5 with blinkTimer 0 ends the enemy. Stages 17 and 12 are
            // excluded, and so is stage 7 while hp is still positive; those cases run their own
            // sequences further down.
            if (this.state == 5 && this.blinkTimer == 0 && GameScreen.stageId != 17
                    && (GameScreen.stageId != 7 || this.hp <= 0) && GameScreen.stageId != 12) {
                this.rollDrop();
                this.rollCoins();
                // The drop and the coins are rolled before the slot is marked and the enemy is
                // removed.
                if (this.slot < this.world.nextActorIndex) {
                    this.world.actorUsed[this.slot] = true;
                }
                // Setting state to 6 keeps this branch from running twice. super.unregister is
                // called directly, so the off-screen check in this class's unregister cannot keep
                // a defeated enemy alive.
                this.state = 6;
                super.unregister();
                // Defeating an enemy on stage 7 while rank is 5 or 6 moves rank on to 7.
                if (GameScreen.stageId == 7 && (this.owner.rank == 5 || this.owner.rank == 6)) {
                    this.owner.rank = 7;
                }
                return;
            }

            // updateStun runs ahead of every behaviour branch, including the action 35 hold, and
            // the branch chosen below may then set speed again.
            this.updateStun();

            // Action 35 holds the enemy in place and drops it to frame 0 once the animation ends;
            // no behaviour runs, but Unit's update still does.
            if (this.action == 35) {
                this.speedY = 0;
                this.speedX = 0;
                if (this.isAnimFinished()) {
                    this.setFrame(0, this.frameParity, this.flipMask);
                }
                super.onUpdate();
                return;
            }

            if (GameScreen.stageId == 12) {
                // Stage 12 forces rank up to 15 and state to 5 on every update. When the player is
                // within 40 units on each axis and tryAdvanceFlag allows it, the partner turns idle
                // and super.onUpdate is skipped for this tick.
                if (this.owner.rank <= 15) {
                    this.owner.rank = 15;
                    this.state = 5;
                    int playerTileX = GameScreen.player.posXFixed >> 10;
                    int playerTileY = GameScreen.player.posYFixed >> 10;
                    if (this.overlapsRect(playerTileX - 40, playerTileY - 40, playerTileX + 40, playerTileY + 40) && this.world.tryAdvanceFlag(this.slot)) {
                        this.owner.partner.face(0);
                        return;
                    }
                } else if (this.owner.rank == 16) {
                    if (GameScreen.player.flipMask == 0) {
                        GameScreen.player.setFrame(8);
                    } else {
                        GameScreen.player.setFrame(Integer.MIN_VALUE + 8);
                    }
                    this.owner.rank = 17;
                    this.owner.gameState = 27;
                    this.world.panelHalfWidth = 0;
                    this.world.tickCounter = 0;
                    this.world.dialogState = 0;
                    super.unregister();
                } else if (this.owner.rank >= 17) {
                    super.unregister();
                }
            } else if (this.type == 11 && GameScreen.stageId == 17) {
                // Stage 17's type 11 works in three rank bands: below 4 it fights through
                // updateSpawnPhase, from 4 to 8 it waits to be activated with action 16 while
                // blocked, and from 9 on it grants equipment 17 with message 67 and leaves.
                if (this.owner.rank < 4) {
                    this.updateSpawnPhase();
                    if (this.state == 5 && this.hp <= 0 && this.blinkTimer == 0) {
                        // Once beaten, it is shifted one unit along each axis toward minus x and
                        // minus y (1024 fixed point each) until it no longer overlaps the player,
                        // and then rank becomes 4.
                        while (this.overlapsSprite(GameScreen.player)) {
                            this.posXFixed -= 1024;
                            this.posYFixed -= 1024;
                        }
                        this.owner.rank = 4;
                    }
                } else if (this.owner.rank >= 4 && this.owner.rank <= 8) {
                    // Forced into state 5 and shown on every tick; when tryTriggerFlag accepts, it
                    // faces the player and returns before Unit's update.
                    this.state = 5;
                    this.visible = true;
                    this.collide();
                    if (this.blocked && this.owner.isActionPressed(16) && this.world.tryTriggerFlag(this.slot, this.owner.rank)) {
                        this.faceToward(0, GameScreen.player);
                        return;
                    }
                } else if (this.owner.rank >= 9) {
                    Player2.equipmentCounts[17][0]++;
                    this.world.pushText(67);
                    this.world.dialogState = 1;
                    super.unregister();
                }
            } else if (this.type == 13 && GameScreen.stageId == 21) {
                // Below rank 14 hp cannot stay under 100 and the enemy chases until its timer
                // passes 200. The check uses the value before the increment, so the switch comes
                // on the 201st tick, setting rank 14 and gameState 27. From rank 14 on it just
                // chases with normal hp.
                if (this.owner.rank < 14) {
                    int timer = this.timer;
                    this.timer = timer + 1;
                    if (timer >= 200) {
                        this.owner.rank = 14;
                        this.owner.gameState = 27;
                        this.world.panelHalfWidth = 0;
                        this.world.tickCounter = 0;
                        this.world.dialogState = 0;
                        this.timer = 0;
                    } else {
                        if (this.hp < 100) {
                            this.hp = 100;
                        }
                        this.updateChase();
                    }
                } else {
                    this.updateChase();
                }
            } else if (this.type == 12) {
                // Switches role by distance each tick. Inside a 30 by 20 unit box around the
                // player it chases with damage 10 and spawns a ring of children once per hit.
                // Outside the box it uses updateAI with damage 47, hurts the partner on contact,
                // and when hit it hides and sends out a single child.
                if (this.colorIndex == 0) {
                    int playerTileX = GameScreen.player.posXFixed >> 10;
                    int playerTileY = GameScreen.player.posYFixed >> 10;
                    if (this.overlapsRect(playerTileX - 30, playerTileY - 20, playerTileX + 30, playerTileY + 20)) {
                        this.mode = 1;
                        this.baseDamage = 10;
                        this.updateChase();
                        // hurtTimer is 4 on the first stun tick after a hit (see updateStun), so
                        // this check passes once per hit.
                        if (this.hurt && this.hurtTimer == 4) {
                            this.spawnChildren();
                        }
                    } else {
                        this.mode = 2;
                        this.baseDamage = 47;
                        if (this.state != 5) {
                            this.updateAI();
                        }
                        // Contact damage to the partner applies whatever the enemy's state.
                        if (this.overlapsSprite(this.owner.partner)) {
                            this.applyHit(this.owner.partner, false, 1);
                        }
                        // A hit launches one child that starts at radius 45, so it bursts on
                        // contact or once its radius reaches 50. The parent then hides in state 5
                        // with blinkTimer 0, and relocate brings it back once no colour 1 children
                        // are active.
                        if (this.hurt && this.hurtTimer == 4) {
                            Enemy enemy;
                            if ((enemy = (Enemy) this.owner.scene.fetchActor(12, -1)) != null) {
                                if (this.flipMask == 0) {
                                    enemy.frameFlags = 1;
                                } else {
                                    enemy.frameFlags = Integer.MIN_VALUE + 1;
                                }
                                enemy.reset(enemy.frameFlags, this.posXFixed >> 10, this.posYFixed >> 10, 1);
                                enemy.state = 5;
                                enemy.blinkTimer = 0;
                                enemy.orbitRadius = 45;
                                enemy.hp = 1;
                            }
                            this.blinkTimer = 0;
                            this.state = 5;
                            this.visible = false;
                        }
                        if (this.state == 5 && this.allClear()) {
                            this.relocate();
                        }
                    }
                } else if (this.colorIndex == 1) {
                    // Child projectile. Below radius 30 it spirals outward, adding cos and sin of
                    // orbitAngle scaled by half the radius, with the y step halved again for a
                    // flattened path. The +3 here and the +1 at the end grow the radius by 4 a
                    // tick, so from 0 it spirals for 8 ticks (0, 4, ..., 28); after that the
                    // radius grows by 1 a tick.
                    this.frameIndex = 0;
                    if (this.orbitRadius < 30) {
                        this.posXFixed += GameMIDlet.cosDegrees(this.orbitAngle % 360) * (this.orbitRadius >> 1);
                        this.posYFixed += GameMIDlet.sinDegrees(this.orbitAngle % 360) * (this.orbitRadius >> 1) / 2;
                        this.orbitAngle += 20;
                        this.orbitRadius += 3;
                    } else if ((this.overlapsSprite(GameScreen.player) || this.overlapsSprite(this.owner.partner)) && this.orbitRadius < 50 || this.orbitRadius >= 50) {
                        // The player is checked first, so if both overlap only the player takes
                        // the 47-damage hit; the child then removes itself and leaves a pool 25
                        // spell at its position.
                        if (this.overlapsSprite(GameScreen.player)) {
                            this.baseDamage = 47;
                            this.applyHit(GameScreen.player, false, 2);
                        } else if (this.overlapsSprite(this.owner.partner)) {
                            this.baseDamage = 47;
                            this.applyHit(this.owner.partner, false, 2);
                        }
                        super.unregister();
                        Spell spell;
                        if ((spell = (Spell) this.owner.scene.fetchActor(25, -1)) != null) {
                            spell.reset(1, this.posXFixed >> 10, this.posYFixed >> 10, 1);
                            spell.target = this;
                        }
                    }
                    ++this.orbitRadius;
                }
            } else if (this.type != 4 && this.type != 11) {
                // Type 9 runs its script and every other type reaching this point chases; types 4
                // and 11, outside the stage 17 case, take updateAI below.
                if (this.type == 9) {
                    this.runScript();
                } else if (this.type == 12) {
                    this.updateChase();
                } else {
                    this.updateChase();
                }
            } else {
                this.updateAI();
            }

            // Unit's update runs after the behaviour on every path that has not returned earlier.
            super.onUpdate();
        } else {
            this.setFrame(0, this.frameParity, this.flipMask);
        }
    }

    public final void runScript() {
        // actionType 0 stays dormant until the player first touches it. From then on, in subState
        // 2, it moves toward the midpoint between itself and the nearer target and strikes on
        // animation frame 3 if the target is not already hurt and its state is below 5.
        if (this.actionType == 0) {
            if (this.subState == 0 && this.overlapsSprite(GameScreen.player)) {
                this.subState = 2;
            }

            if (this.subState == 2) {
                this.chooseTarget();
                this.stepTowards((this.target.posXFixed + this.posXFixed) / 2, (this.target.posYFixed + this.posYFixed) / 2);
                if (this.isAnimFinished()) {
                    this.face(1);
                }

                if (this.overlapsSprite(this.target) && this.frameIndex == 3 && !this.target.hurt && this.target.state < 5) {
                    this.applyHit(this.target, false, 1);
                }

                return;
            }
        } else {
            // Reward objects only collide. Below rank 17 they pay out once, when collide leaves
            // blocked set and action 16 is pressed; from rank 17 on they just hold frame 2.
            this.collide();
            if (this.owner.rank < 17) {
                // The defeated flag prevents a second opening; it is only written for slots below
                // nextActorIndex.
                if (!this.world.actorUsed[this.slot] && this.blocked && this.owner.isActionPressed(16)) {
                    if (this.slot < this.world.nextActorIndex) {
                        this.world.actorUsed[this.slot] = true;
                    }

                    this.setFrame(2, this.frameParity, this.flipMask);
                    int item;
                    if (this.actionType == 1) {
                        if (this.actionParam == -1) {
                            this.world.pushText(111);
                            this.owner.chestQuest = 32;
                        } else {
                            // Random consumable with fixed odds that do not depend on tier: rolls
                            // 0-29 give ids 0-2, 30-59 ids 3-5, 60-79 ids 6-9, 80-94 ids 10-11 and
                            // 95-99 ids 12-19. Example: a roll of 72 fails < 60 but passes < 80,
                            // giving 6 + randomBelow(4).
                            int roll = GameMIDlet.randomBelow(100);
                            int itemType = -1;
                            if (roll < 30) {
                                itemType = GameMIDlet.randomBelow(3);
                            } else if (roll < 60) {
                                itemType = GameMIDlet.randomBelow(3) + 3;
                            } else if (roll < 80) {
                                itemType = GameMIDlet.randomBelow(4) + 6;
                            } else if (roll < 95) {
                                itemType = GameMIDlet.randomBelow(2) + 10;
                            } else if (roll < 100) {
                                itemType = GameMIDlet.randomBelow(8) + 12;
                            }

                            this.world.pushText(itemType);
                            Player2.consumableCounts[itemType][0]++;
                        }
                    } else if (this.actionType == 2) {
                        // Equipment messages use ids from 50 upward, offset by the equipment
                        // index.
                        item = 50 + this.actionParam;
                        this.world.pushText(item);
                        Player2.equipmentCounts[this.actionParam][0]++;
                    } else if (this.actionType == 3) {
                        this.world.pushText(-this.actionParam);
                        GameScreen.player.coins += this.actionParam;
                    }

                    if (this.world.dialogState == 0 || this.world.dialogState == 3) {
                        this.world.dialogState = 1;
                        this.world.panelHalfWidth = 0;
                        this.world.tickCounter = 0;
                    }
                    return;
                }

                return;
            }

            this.setFrame(2, this.frameParity, this.flipMask);
            return;
        }

    }

    public final void updateAI() {
        // Each tick it retargets, may choose a new plan (subState) while ready and near the view,
        // then carries the plan out. The partner check wins over the player range check: touching
        // the partner sends the enemy to a diagonal point 30 by 20 units away from it and blocks
        // new plans until ready comes back.
        this.chooseTarget();
        int playerTileX = GameScreen.player.posXFixed >> 10;
        int playerTileY = GameScreen.player.posYFixed >> 10;
        // A new plan is chosen only while the enemy is near the view and ready. ready stays false
        // until the firing animation ends (firing marks that wait) or, for types 4 and 11, until a
        // wall is touched.
        if (this.isInsideArea() && this.ready) {
            if (this.overlapsSprite(this.owner.partner)) {
                this.target = this.owner.partner;
                this.ready = false;
                this.subState = 1;
                // The four cases cover the four diagonals around the partner: (+30, +20), (-30,
                // -20), (-30, +20) and (+30, -20) units.
                switch (GameMIDlet.randomBelow(4)) {
                    case 0:
                        this.targetX = this.owner.partner.posXFixed + 30720;
                        this.targetY = this.owner.partner.posYFixed + 20480;
                        break;
                    case 1:
                        this.targetX = this.owner.partner.posXFixed - 30720;
                        this.targetY = this.owner.partner.posYFixed - 20480;
                        break;
                    case 2:
                        this.targetX = this.owner.partner.posXFixed - 30720;
                        this.targetY = this.owner.partner.posYFixed + 20480;
                        break;
                    case 3:
                        this.targetX = this.owner.partner.posXFixed + 30720;

                        this.targetY = this.owner.partner.posYFixed - 20480;
                }
            } else if (this.overlapsRect(playerTileX - 70, playerTileY - 90, playerTileX + 70, playerTileY + 90)) {
                this.target = GameScreen.player;
                --this.fireCountdown;
                if (this.fireCountdown == 0) {
                    this.fireCountdown = this.fireInterval;
                    this.subState = 2;
                } else {
                    this.subState = 0;
                }
            } else {
                // Farther away it heads for the midpoint toward the player, re-aimed on each ready
                // tick.
                this.targetX = (GameScreen.player.posXFixed + this.posXFixed) / 2;
                this.targetY = (GameScreen.player.posYFixed + this.posYFixed) / 2;
                this.subState = 1;
            }
        }

        // subState 0 waits facing the target, 1 moves to targetX/targetY, 2 fires once, and -1 waits
        // for the firing animation to finish.
        switch (this.subState) {
            case 0:
                this.speedY = 0;
                this.speedX = 0;
                if (this.isAnimFinished()) {
                    this.faceToward(0, this.target);
                }
                break;
            case 1:
                // A return of 0 from stepTowards ends the move and sets subState 2, which fires on
                // a later tick unless a newly chosen plan replaces it first.
                if (this.stepTowards(this.targetX, this.targetY) == 0) {
                    this.subState = 2;
                }

                if (this.isAnimFinished()) {
                    this.face(1);
                }
                break;
            case 2:
                this.speedY = 0;
                this.speedX = 0;
                // Only types 4, 11 and 12 spawn a projectile here, but every type enters the -1
                // wait.
                this.faceToward(2, this.target);
                if (this.type == 4) {
                    this.fireAt();
                } else if (this.type == 11) {
                    this.fireTwin();
                } else if (this.type == 12) {
                    this.fireOne();
                }
                this.subState = -1;
                this.firing = true;
        }

        // ready returns only after the firing animation ends, which spaces out plans after a shot.
        if (this.firing && this.isAnimFinished()) {
            this.ready = true;
            this.firing = false;
        }
        super.onUpdate();
    }

    public final void fireOne() {
        Spell bullet;
        // One pool 27 spell at the enemy's position shifted 5 units in y, in phase 1 and owned by
        // this enemy.
        bullet = (Spell) this.owner.scene.fetchActor(27, -1);
        bullet.reset(0, this.posXFixed >> 10, (this.posYFixed >> 10) + 5, 0);
        bullet.target = this;
        bullet.phase = 1;
    }

    // Jumps to a random diagonal offset until it lands on a tile that is not blocked
    public final void relocate() {
        while (true) {
            int addx = 30720;
            int addy = 20480;
            switch (GameMIDlet.randomBelow(4)) {
                case 0:
                    addx = 30720;
                    addy = 20480;
                    break;
                case 1:
                    addx = 30720;
                    addy = -20480;
                    break;
                case 2:
                    addx = -30720;
                    addy = 20480;
                    break;
                case 3:
                    addx = -30720;
                    addy = -20480;
            }

            // Each failed try is undone before the next, so every attempt is measured from the
            // starting position; the loop ends only when the landing tile is not kind 1.
            this.posXFixed += addx;
            this.posYFixed += addy;
            int tileType = SceneManager.tileMap.getTile(this.posXFixed >> 10, this.posYFixed >> 10);
            if (tileType != 1) {
                // Landing brings the enemy back visible and idle, with blinkTimer 6.
                this.state = 0;
                this.blinkTimer = 6;
                this.visible = true;
                return;
            }

            this.posXFixed -= addx;
            this.posYFixed -= addy;
        }
    }

    public final boolean allClear() {
        // Counts active colour 1 actors in pool 12, the pool that type 12 children are fetched
        // from; returns true only when there are none.
        int activeCount = 0;

        for (int i = 0; i < SceneManager.actorPools[12].length; ++i) {
            if (SceneManager.actorPools[12][i].colorIndex == 1 && SceneManager.actorPools[12][i].active) {
                ++activeCount;
            }
        }

        if (activeCount == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void spawnChildren() {
        // Runs only when no child is active. It fetches six pool 12 enemies at the parent's
        // position, each in state 5 with 1 hp and radius 0, and with frameFlags 1, plus the sign
        // bit when the parent's flipMask is non-zero. The parent's orbitAngle serves as the
        // 60-degree step, so the children start at 0, 60, 120, 180, 240 and 300 degrees; a null
        // fetch skips that child.
        if (this.allClear()) {
            int angle = 0;
            this.orbitAngle = 60;

            for (int i = 0; i < 6; ++i) {
                Enemy fatHole;
                if ((fatHole = (Enemy) this.owner.scene.fetchActor(12, -1)) != null) {
                    if (this.flipMask == 0) {
                        fatHole.frameFlags = 1;
                    } else {
                        fatHole.frameFlags = Integer.MIN_VALUE + 1;
                    }
                    fatHole.reset(fatHole.frameFlags, this.posXFixed >> 10, this.posYFixed >> 10, 1);
                    fatHole.orbitAngle = angle;
                    angle += this.orbitAngle;
                    fatHole.orbitRadius = 0;
                    fatHole.state = 5;
                    fatHole.blinkTimer = 0;
                    fatHole.hp = 1;
                }
            }

        } 
    }

    public final void fireTwin() {
        // Fetches two pool 25 spells and switches this enemy's shotPattern to twinShots. For
        // baseFrame 0 or Integer.MIN_VALUE + 1 the pair spawns at (+16, +8) and (-16, -8) units;
        // for Integer.MIN_VALUE or 1 it spawns at (+16, -8) and (-16, +8); for any other baseFrame
        // neither spell is reset.
        Spell fire1 = (Spell) this.owner.scene.fetchActor(25, -1);
        Spell fire2 = (Spell) this.owner.scene.fetchActor(25, -1);
        fire1.target = this;
        fire1.phase = 1;
        fire2.target = this;
        fire2.phase = 1;
        this.shotPattern = this.twinShots;
        if (this.baseFrame != 0 && this.baseFrame != Integer.MIN_VALUE + 1) {
            if (this.baseFrame == Integer.MIN_VALUE || this.baseFrame == 1) {
                fire1.reset(0, (this.posXFixed >> 10) + 16, (this.posYFixed >> 10) - 8, 1);
                fire2.reset(0, (this.posXFixed >> 10) - 16, (this.posYFixed >> 10) + 8, 1);
            }
        } else {
            fire1.reset(0, (this.posXFixed >> 10) + 16, (this.posYFixed >> 10) + 8, 1);
            fire2.reset(0, (this.posXFixed >> 10) - 16, (this.posYFixed >> 10) - 8, 1);
        }

    }

    public final void fireAt() {
        Spell bullet;
        // One pool 25 spell at the enemy's own unit position, in phase 1.
        bullet = (Spell) this.owner.scene.fetchActor(25, -1);
        bullet.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 1);
        bullet.target = this;
        bullet.phase = 1;
    }

    public final void updateSpawnPhase() {
        this.chooseTarget();
        int targetTileX;
        int targetTileY;
        // state drives the cycle 0 → 10 → 5 → 11 → 12 or 13 → 0: face the player, blink and hide,
        // reappear somewhere new, then fire.
        switch (this.state) {
            case 0:
                if (this.isAnimFinished()) {
                    this.faceToward(0, GameScreen.player);
                }

                // timer is compared before the increment, so state 0 lasts 7 ticks and states 5,
                // 12 and 13 last 12 ticks each before advancing; state 10 lasts one tick.
                if (this.timer++ > 5) {
                    this.state = 10;
                    this.timer = 0;
                }
                break;
            case 5:
                // The enemy hides once blinkTimer has reached 0.
                if (this.blinkTimer == 0) {
                    this.visible = false;
                }

                if (this.timer++ > 10) {
                    this.state = 11;
                    this.visible = true;
                    this.timer = 0;
                    return;
                }
                break;
            case 10:
                this.blinkTimer = 4;
                this.state = 5;
                return;
            case 11:
                this.blinkTimer = 4;
                // Picks a jitter of randomSigned(30) by randomSigned(20) units. When
                // randomBelow(5) gives 0 or 1, the enemy lands right around the player and later
                // fires a ring (state 13); otherwise it lands in one of four diagonal spots a
                // third of the view away and fires twin shots (state 12). Example: a view 240
                // units wide gives xDiff 240, so the x offset is 80 units plus jitter.
                targetTileX = GameMIDlet.randomSigned(30);
                targetTileY = GameMIDlet.randomSigned(20);
                int selfTileX = this.posXFixed >> 10;
                int selfTileY = this.posYFixed >> 10;
                int playerTileX = GameScreen.player.posXFixed >> 10;
                int playerTileY = GameScreen.player.posYFixed >> 10;
                int xDiff = SceneManager.viewWidth >> 10;
                int yDiff = SceneManager.viewHeight >> 10;
                if (GameMIDlet.randomBelow(5) <= 1) {
                    selfTileX = playerTileX + targetTileX;
                    selfTileY = playerTileY + targetTileY;
                    this.state = 13;
                } else {
                    this.state = 12;
                    switch (GameMIDlet.randomBelow(4)) {
                        case 0:
                            selfTileX = playerTileX - 1 * xDiff / 3 + targetTileX;

                            selfTileY = playerTileY - 1 * yDiff / 3 + targetTileY;
                            break;
                        case 1:
                            selfTileX = playerTileX + 1 * xDiff / 3 + targetTileX;

                            selfTileY = playerTileY - 1 * yDiff / 3 + targetTileY;
                            break;
                        case 2:
                            selfTileX = playerTileX - 1 * xDiff / 3 + targetTileX;

                            selfTileY = playerTileY + 1 * yDiff / 3 + targetTileY;
                            break;
                        case 3:
                            selfTileX = playerTileX + 1 * xDiff / 3 + targetTileX;

                            selfTileY = playerTileY + 1 * yDiff / 3 + targetTileY;
                    }
                }

                // If the enemy is currently outside the screen box from the camera, the ring
                // option is forced and it reappears around the player.
                if (this.posXFixed < SceneManager.cameraX || this.posXFixed > SceneManager.cameraX + (GameScreen.screenWidth << 10) || this.posYFixed < SceneManager.cameraY || this.posYFixed > SceneManager.cameraY + (GameScreen.screenHeight << 10)) {
                    selfTileX = playerTileX + targetTileX;
                    selfTileY = playerTileY + targetTileY;
                    this.state = 13;
                }

                // The new position is set from whole units, which drops any fraction below one
                // unit.
                this.posXFixed = selfTileX << 10;
                this.posYFixed = selfTileY << 10;
                this.faceToward(0, GameScreen.player);
                return;
            case 12:
                if (this.timer++ > 10) {
                    this.faceToward(2, GameScreen.player);
                    this.fireTwin();
                    this.state = 0;
                    this.timer = 0;
                    return;
                }
                break;
            case 13:
                if (this.timer++ > 10) {
                    this.faceToward(2, GameScreen.player);
                    // The ring goes through spawnProjectiles with pool 25 and leaves shotPattern
                    // set to ringShots.
                    this.spawnProjectiles(25, 12, 30, 1, 1, this.posXFixed, this.posYFixed, 1);
                    this.shotPattern = this.ringShots;
                    this.state = 0;
                    this.timer = 0;
                    return;
                }
        }

    }

    public final void updateChase() {
        this.chooseTarget();
        // With no target the enemy drops back to an idle decision step.
        if (this.target == null) {
            this.targetSlot = -1;
            this.direction = -1;
            this.subState = 0;
            if (this.state != 0) {
                this.state = 0;
                this.speedX = 0;
                this.speedY = 0;
            }
        }

        // subState 0 decides, 1 waits out waitTicks, and 2 is the close attack. In state 0 the checks
        // run in this order: slot approach, fixed direction, near-view midpoint, then idle wait.
        switch (this.subState) {
            case 0:
                // targetSlot comes first and direction second. With neither set, an enemy near the
                // view moves toward the midpoint, and one farther away counts waitTicks down,
                // moving to subState 1 only when the count has run out and state is not 0.
                if (this.targetSlot >= 0) {
                    this.jumpToward();
                    return;
                }

                if (this.direction >= 0) {
                    if (this.flipped) {
                        this.moveDirectional();
                        return;
                    }

                    this.moveTowardMidpoint();
                    return;
                }

                if (this.isInsideArea()) {
                    this.moveTowardMidpoint();
                    return;
                }

                if (this.waitTicks <= 0) {

                    if (this.state != 0) {
                        this.subState = 1;
                    }
                    break;
                }

                --this.waitTicks;
                break;
            case 1:
                // In the wait step, slot and flipped-direction movement still run; otherwise
                // waitTicks counts down and subState 0 returns once it drops below zero. Every
                // path here returns, so the state switch below is skipped.
                if (this.targetSlot >= 0) {
                    this.jumpToward();
                    return;
                }

                if (this.direction >= 0) {
                    if (this.flipped) {
                        this.moveDirectional();
                        return;
                    }

                    --this.waitTicks;
                    if (this.waitTicks < 0) {
                        this.subState = 0;
                    }
                } else {
                    --this.waitTicks;
                    if (this.waitTicks < 0) {
                        this.subState = 0;
                    }
                }
                return;
            case 2:
                // Close attack: while within 30 units of the target on both axes, waitTicks counts
                // down between swings (but not during state 2), and subState 0 returns at zero;
                // outside that box the enemy closes in through the midpoint.
                if (this.overlapsRect((this.target.posXFixed >> 10) - 30, (this.target.posYFixed >> 10) - 30, (this.target.posXFixed >> 10) + 30, (this.target.posYFixed >> 10) + 30)) {
                    if (this.state != 2) {
                        --this.waitTicks;
                        if (this.waitTicks <= 0) {
                            this.subState = 0;
                        }
                    }
                    break;
                }

                this.moveTowardMidpoint();
        }
        // Reached only on the idle path of subState 0, from subState 2, or when subState has a
        // value with no case above; every other path returns earlier.
        switch (this.state) {
            case 0:
                if (this.isAnimFinished()) {
                    this.faceToward(0, this.target);
                    return;
                }
                break;
            case 2:
                if (this.isAnimFinished()) {
                    // A finished swing loads fireInterval into waitTicks as a cooldown.
                    this.waitTicks = this.fireInterval;
                    this.state = 0;
                    return;
                }

                // Damage lands only on frame 3, and only on a target that is not already reeling
                // and whose state is below 5.
                if (this.target != null && !this.target.hurt && this.target.state < 5 && this.hitsSprite(this.target) && this.frameIndex == 3) {
                    Spell firespell;
                    // Type 13 leaves a pool 28 spell on the target, and type 7 leaves a pool 25
                    // spell (last reset argument 0 for colour 0 and 1 otherwise) and hits with
                    // argument 0. Other types hit with argument 1, add a pool 29 spell 5 units off
                    // in y and play sound 1 with value 200.
                    if (this.type == 13) {
                        firespell = (Spell) this.owner.scene.fetchActor(28, -1);
                        firespell.reset(1, this.target.posXFixed >> 10, this.target.posYFixed >> 10, 0);
                        firespell.target = this;
                        this.applyHit(this.target, false, 1);
                        return;
                    }

                    if (this.type == 7) {
                        firespell = (Spell) this.owner.scene.fetchActor(25, -1);
                        if (this.colorIndex == 0) {
                            firespell.reset(1, this.target.posXFixed >> 10, this.target.posYFixed >> 10, 0);
                        } else {
                            firespell.reset(1, this.target.posXFixed >> 10, this.target.posYFixed >> 10, 1);
                        }

                        firespell.target = this;
                        this.applyHit(this.target, false, 0);
                        return;
                    }

                    this.applyHit(this.target, false, 1);
                    if ((firespell = (Spell) this.owner.scene.fetchActor(29, -1)) != null) {
                        firespell.reset(0, this.target.posXFixed >> 10, (this.target.posYFixed >> 10) + 5, 0);
                        firespell.target = this;
                    }
                    GameScreen.playSound(1, 200);
                }
        }

    }

    // Shakes the sprite back and forth while the hit state counts down
    public final void updateStun() {
        if (this.hurt) {
            // hurtTimer is tested before it drops. From 5 it runs 4, 3, 2, 1, 0, with speed
            // alternating between (+2, +1) and (-2, -1) units and set to zero at 0. The next
            // update sees 0, reloads 5 and clears hurt.
            if (this.hurtTimer-- == 0) {
                this.hurtTimer = 5;
                this.hurt = false;
            } else {
                // The shake only happens while Player2.skillKindC is non-zero; otherwise the timer
                // still counts down and hurt still clears, with frame and speed left alone.
                if (Player2.skillKindC != 0) {
                    this.setFrame(0, this.frameParity, this.flipMask);
                    if (this.hurtTimer == 0) {
                        this.speedX = 0;
                        this.speedY = 0;
                    } else if (this.hurtTimer % 2 == 0) {
                        this.speedX = 2048;
                        this.speedY = 1024;
                    } else {
                        this.speedX = -2048;
                        this.speedY = -1024;
                    }

                }
            }
        }
    }

    public final void jumpToward() {
        // Any targetSlot other than 4 means a charge: startCharge when the target is inRangeOf,
        // otherwise back to idle state and the decision step. Slot 4 instead re-aims at a point 32
        // units toward minus x of the target each time the animation ends, uses stepTowards'
        // return as the wait, and always enters the wait step.
        if (this.targetSlot != 4) {
            if (this.inRangeOf(this.target)) {
                this.startCharge();
            } else {
                if (this.state != 0) {
                    this.state = 0;
                }
                this.subState = 0;
            }
        } else {
            if (this.isAnimFinished()) {
                this.waitTicks = this.stepTowards(this.target.posXFixed - 32768, this.target.posYFixed);
                this.face(1);
            }
            this.subState = 1;
        }

    }

    public final void moveDirectional() {
        // Directions form a 3x3 grid of 32-unit offsets around the target: 0-2 at +32 x, 3-5 at 0
        // x and 6-8 at -32 x, with y going -32, 0, +32 within each group. Example: direction 7
        // aims at (-32, 0). Direction 4 and any unlisted value leave waitTicks unchanged.
        if (this.isAnimFinished()) {
            switch (this.direction) {
                case 0:
                    this.waitTicks = this.stepTowards(this.target.posXFixed + 32768, this.target.posYFixed - 32768);
                    break;
                case 1:
                    this.waitTicks = this.stepTowards(this.target.posXFixed + 32768, this.target.posYFixed);
                    break;
                case 2:
                    this.waitTicks = this.stepTowards(this.target.posXFixed + 32768, this.target.posYFixed + 32768);
                    break;
                case 3:
                    this.waitTicks = this.stepTowards(this.target.posXFixed, this.target.posYFixed - 32768);
                    break;
                case 4:
                default:
                    break;
                case 5:
                    this.waitTicks = this.stepTowards(this.target.posXFixed, this.target.posYFixed + 32768);
                    break;
                case 6:
                    this.waitTicks = this.stepTowards(this.target.posXFixed - 32768, this.target.posYFixed - 32768);
                    break;
                case 7:
                    this.waitTicks = this.stepTowards(this.target.posXFixed - 32768, this.target.posYFixed);
                    break;
                case 8:
                    this.waitTicks = this.stepTowards(this.target.posXFixed - 32768, this.target.posYFixed + 32768);
            }

            this.face(1);
        }

        this.subState = 1;
    }

    public final void moveTowardMidpoint() {
        // Re-aims only once the current animation has finished, at the point halfway between the
        // enemy and its target; subState 1 is set on every call, so the enemy then waits until
        // waitTicks drops below zero. Example: an enemy at x 100 units and a target at x 40 give
        // an aim at x 70.
        if (this.isAnimFinished()) {
            this.waitTicks = this.stepTowards((this.target.posXFixed + this.posXFixed) / 2, (this.target.posYFixed + this.posYFixed) / 2);
            this.face(1);
        }

        this.subState = 1;
    }

    /**
     * This only switches to the close attack. Speed always ends at zero, and state becomes 2 once
     * the current animation has finished.
     */
    public final void startCharge() {
        this.subState = 2;
        this.speedX = this.target.posXFixed - this.posXFixed;
        this.speedY = this.target.posYFixed - this.posYFixed;
        int dx = 0;
        int dy = 0;
        // Type 12 calls faceToward with code 0 and every other type with code 2, and state 2, the
        // swing that updateChase checks, starts only once the animation has finished.
        if (this.isAnimFinished()) {
            if (this.type == 12) {
                this.faceToward(0, this.target);
            } else {
                this.faceToward(2, this.target);
            }
            this.state = 2;
        }
        this.speedX = 0;
        this.speedY = 0;
    }

    // Living enemies are only removed once they are far outside the view
    @Override
	public final void unregister() {
        if (this.hp > 0) {
            // Removal needs the position beyond a screenWidth by screenHeight box from the camera,
            // widened by 40 units (40960) on each side; an enemy at 0 hp or below is removed at
            // once.
            if (this.posXFixed < SceneManager.cameraX - 40960 || this.posXFixed > SceneManager.cameraX + (GameScreen.screenWidth << 10) + 40960 || this.posYFixed < SceneManager.cameraY - 40960 || this.posYFixed > SceneManager.cameraY + (GameScreen.screenHeight << 10) + 40960) {
                super.unregister();
            }
        } else {
            super.unregister();
        }

    }
}
