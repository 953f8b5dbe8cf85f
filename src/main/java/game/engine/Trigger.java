/*
 * Drives a map Unit whose behaviour depends on its type number. Types 18 to 20 can hop and, when
 * used, start dialogue and charge coins at rank 10 or 15; type 21 leaves the stage or opens
 * gameState 24 and can start hidden until stage conditions are met; type 22 restores mana and
 * pushes a text; type 23 hides while the player or partner stands on tile 3. Each onUpdate first
 * runs the type's visibility and movement logic, then, if the unit is blocked and input 16 is
 * pressed, the type's action. State is shared through GameScreen statics (stageId, player), owner
 * fields (rank, tradeQuest, chestQuest, maxIndex) and the world's dialog state and text queue.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public final class Trigger extends Unit {

    /**
     * Gates render, and for type 21 also gates its action.
     */
    public boolean visible;
    /**
     * Read from definition byte 7 for types 18 to 20; only the value 1 makes onUpdate call
     * updateJump.
     */
    public int variant;
    /**
     * exitId -1 sends the owner to gameState 24; any other value becomes the next stageId, with
     * exitSub copied into the player's selectedItem.
     */
    public byte exitId, exitSub;
    /**
     * Counts up while resting and down while moving: from -1 up to 16 is 17 updates at rest, and
     * from 16 down to -1 is 17 updates of motion.
     */
    public int hopTimer;

    public Trigger(int type, Animation seq, GameScreen owner) {
        super(type, seq, owner);
        this.visible = true;
    }

    /**
     * Returns true whatever the superclass call gives.
     */
    public final boolean loadSpriteData(byte[] definition) {
        super.loadSpriteData(definition);
        if (this.type <= 20 && this.type > 17) {
            this.variant = definition[7];
            // moveSpeed is the hop speed in updateJump: 2048 gives x speed 2048 and y speed
            // 1024.
            this.moveSpeed = 2048;
        } else if (this.type == 21) {
            // In these six stages the type 21 unit starts hidden and onUpdate reveals it later.
            if (GameScreen.stageId == 3 || GameScreen.stageId == 17 || GameScreen.stageId == 7 || GameScreen.stageId == 21 || GameScreen.stageId == 12 || GameScreen.stageId == 23) {
                this.visible = false;
            }

            this.exitId = definition[7];
            this.exitSub = definition[8];
        }

        return true;
    }

    public final void render(Graphics g, int viewX, int viewY) {
        if (this.visible) {
            super.render(g, viewX, viewY);
        }
    }

    public final void onUpdate() {

        if (this.type == 23) {

            // Shifting right by 10 turns the fixed-point positions into the coordinates getTile
            // takes, e.g. posXFixed 5120 gives 5.
            if (SceneManager.tileMap.getTile(GameScreen.player.posXFixed >> 10, GameScreen.player.posYFixed >> 10) == 3
                    || SceneManager.tileMap.getTile(this.owner.partner.posXFixed >> 10, this.owner.partner.posYFixed >> 10) == 3) {
                this.visible = false;
            } else {
                this.visible = true;
            }
        } else if (this.type == 21) {

            // Runs only while the unit is still hidden in one of the six stages, so the reveal
            // happens once.
            if ((GameScreen.stageId == 3 || GameScreen.stageId == 17 || GameScreen.stageId == 7 || GameScreen.stageId == 21 || GameScreen.stageId == 12 || GameScreen.stageId == 23) && !this.visible) {
                // The reveal waits until the text queue is empty.
                if (SceneManager.textTail - SceneManager.textHead == 0) {
                    // Stage 23 reveals at rank 12 or above except 15, with no sound and no actors
                    // deactivated.
                    if (GameScreen.stageId == 23) {
                        if (this.owner.rank >= 12 && this.owner.rank != 15) {
                            this.visible = true;
                        }
                    } else if (GameScreen.stageId == 17 && this.owner.rank >= 5 || SceneManager.extraActorCount == 0) {
                        GameScreen.playSound(4, 200);
                        this.visible = true;

                        // On reveal, every active actor in pools 24 to 33 is switched off.
                        for (int typeIdx = 24; typeIdx < 34; typeIdx++) {
                            if (SceneManager.actorPools[typeIdx] != null) {
                                for (int i = 0; i < SceneManager.actorPools[typeIdx].length; i++) {
                                    if (SceneManager.actorPools[typeIdx][i].active) {
                                        SceneManager.actorPools[typeIdx][i].active = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // blocked is recomputed only while visible; a hidden unit keeps whatever value it had.
            if (this.visible) {
                if (this.overlapsSprite(GameScreen.player)) {
                    this.blocked = true;
                } else {
                    this.blocked = false;
                }
            }
        } else {
            this.updateQuestStep();
            this.collide();
            if (this.type <= 20 && this.type > 17) {
                if (this.variant == 1) {
                    this.updateJump();
                }
            }

            // In stage 21, types 15 and 16 are shown only for ranks 14 to 17.
            if (GameScreen.stageId == 21 && (this.type == 15 || this.type == 16)) {
                if (this.owner.rank >= 14 && this.owner.rank <= 17) {
                    this.visible = true;
                } else {
                    this.visible = false;
                }
            }
        }

        if (this.blocked && this.owner.isActionPressed(16)) {
            int dir;
            switch (this.type) {
                case 18:
                case 19:
                case 20:
                    // The value handed to tryTriggerFlag is chestQuest for actor 7 in stage 22,
                    // tradeQuest for actor 3 in stage 23 or actor 15 in stage 24, and rank
                    // otherwise.
                    if (GameScreen.stageId == 22 && this == this.world.actorList[7]) {
                        dir = this.owner.chestQuest;
                    } else if (GameScreen.stageId == 23 && this == this.world.actorList[3] || GameScreen.stageId == 24 && this == this.world.actorList[15]) {
                        dir = this.owner.tradeQuest;
                    } else {
                        dir = this.owner.rank;
                    }

                    // This runs before the rank 10 check below. A rank 10 without 50 coins
                    // becomes 15 on this press and can only pay on a later one.
                    if (this.owner.rank == 15 && GameScreen.player.coins >= 50) {
                        GameScreen.player.coins -= 50;
                        this.owner.rank = 11;
                    }

                    // dir was read before any rank change above, so when it comes from rank,
                    // tryTriggerFlag sees the old rank.
                    if (this.world.dialogState == 0 && this.world.tryTriggerFlag(this.slot, dir)) {
                        // A successful trigger stops the unit and turns it toward the player.
                        this.speedX = 0;
                        this.speedY = 0;
                        this.faceToward(0, GameScreen.player);
                    }

                    // With 70 coins, rank 10 pays 50, leaving 20, and moves to 11; with 30 coins
                    // it moves to 15 and waits for the payment check above.
                    if (this.owner.rank == 10) {
                        if (GameScreen.player.coins >= 50) {
                            GameScreen.player.coins -= 50;
                            this.owner.rank = 11;
                        } else {
                            this.owner.rank = 15;
                        }
                    }
                    break;
                case 21:
                    if (this.visible) {
                        this.owner.clearInput();
                        this.owner.phase = 0;
                        if (this.exitId == -1) {
                            this.owner.gameState = 24;
                            // Selection 3 with maxIndex 2 raises it to 4. Selections above 6
                            // set it to 7 outright.
                            if (this.owner.selection <= 6) {
                                if (this.owner.selection + 1 > this.owner.maxIndex) {
                                    this.owner.maxIndex = this.owner.selection + 1;
                                }
                            } else {
                                this.owner.maxIndex = 7;
                            }

                            // The cursor starts on the newly reached highest index.
                            this.owner.cursor = this.owner.maxIndex;
                        } else {
                            // Leaving through an exit in stage 7 raises maxIndex to at least 4.
                            if (GameScreen.stageId == 7 && 4 > this.owner.maxIndex) {
                                this.owner.maxIndex = 4;
                            }

                            this.owner.gameState = 2;
                            GameScreen.stageId = this.exitId;
                            GameScreen.player.selectedItem = this.exitSub;
                        }

                        // Both exit paths save with the same argument.
                        this.owner.saveRecord(2);
                    }
                default:
                    break;
                case 22:
                    if (this.world.dialogState == 0) {
                        // Mana is restored only when no dialog is active.
                        GameScreen.player.restoreMana(GameScreen.player.maxMana);
                        if (this.world.dialogState == 0) {
                            this.world.resetTextRing();
                            this.world.pushText(101);
                            this.world.dialogState = 1;
                        }
                    }
            }
        }

    }

    /**
     * The direction comes from baseFrame: frames 0 and 1 with or without the flip bit. With
     * moveSpeed 2048, baseFrame -2147483647 gives speedX 2048 and speedY -1024; any other
     * baseFrame leaves both speeds 0 but still enters the moving phase.
     */
    public final void updateJump() {
        // subState holds the hop phase here: 0 rests, 1 moves.
        switch (this.subState) {
            case 0:
                this.speedX = 0;
                this.speedY = 0;
                // Once the current animation ends, the resting frame 0 is set again with the
                // unit's current parity and flip.
                if (this.isAnimFinished()) {
                    this.setFrame(0, this.frameParity, this.flipMask);
                }

                ++this.hopTimer;
                if (this.hopTimer > 15) {
                    if (this.baseFrame == 0) {
                        this.speedX = -this.moveSpeed;
                        this.speedY = this.moveSpeed / 2;
                    } else if (this.baseFrame == -2147483647) {
                        this.speedX = this.moveSpeed;
                        this.speedY = -this.moveSpeed / 2;
                    } else if (this.baseFrame == Integer.MIN_VALUE) {
                        this.speedX = this.moveSpeed;
                        this.speedY = this.moveSpeed / 2;
                    } else if (this.baseFrame == 1) {
                        this.speedX = -this.moveSpeed;
                        this.speedY = -this.moveSpeed / 2;
                    }

                    this.subState = 1;
                    return;
                }
                break;
            case 1:
                if (this.isAnimFinished()) {
                    // While moving, face(1) is called again each time the animation ends.
                    this.face(1);
                }

                --this.hopTimer;
                if (this.hopTimer < 0) {
                    this.speedX = 0;
                    this.speedY = 0;
                    this.subState = 0;
                }
        }
    }

    /**
     * Each call advances tradeQuest by at most one step.
     */
    private void updateQuestStep() {
        // Only actor 3 in stage 23 hands out items: step 41 gives one of item 9 with text 59, step
        // 45 gives one of item 4 with text 54, and each also opens a dialog.
        if (GameScreen.stageId == 23 && this == this.world.actorList[3]) {
            if (this.owner.tradeQuest == 41) {
                this.owner.tradeQuest = 42;
                ++Player2.equipmentCounts[9][0];
                this.world.pushText(59);
                this.world.dialogState = 1;
                return;
            }

            if (this.owner.tradeQuest == 45) {
                this.owner.tradeQuest = 46;
                ++Player2.equipmentCounts[4][0];
                this.world.pushText(54);
                this.world.dialogState = 1;
                return;
            }
        } else {
            if (GameScreen.stageId == 24 && this == this.world.actorList[15] && this.owner.tradeQuest == 43) {
                // Stock of item 9 is used first; only if none is left does an item 9 in equip slot
                // 1 get removed.
                if (Player2.equipmentCounts[9][0] > 0) {
                    this.owner.tradeQuest = 44;
                    --Player2.equipmentCounts[9][0];
                    return;
                }

                if (GameScreen.player.equipSlots[1] == 9) {
                    GameScreen.player.equipSlots[1] = -1;
                    this.owner.tradeQuest = 44;
                    return;
                }

                // Without item 9 in stock or equipped, the quest drops back to step 40.
                this.owner.tradeQuest = 40;
                return;
            }

        }
    }
}
