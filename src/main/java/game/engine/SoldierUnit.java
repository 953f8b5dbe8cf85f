/*
 * Runs a soldier unit that follows the player and fights nearby enemies each tick. loadSpriteData
 * either restores saved stats or starts fresh, then puts the collar back on. onUpdate uses the
 * stage and the owner's rank to choose between parking the unit, waiting for the player, running
 * story flags and calling engage. engage first sets subState from the enemies in range or from the
 * player's position, then acts on it in the same call and passes control to Unit.onUpdate for the
 * timed action. Positions are fixed point with 10 fractional bits, so >> 10 gives pixels and 1024
 * is one pixel.
 */
package game.engine;

public final class SoldierUnit extends Unit {
   /**
    * Bounds of the SceneManager.actors range that engage scans for enemies, copied each pass from
    * world.activeStart and world.activeEnd; lastIndex is exclusive.
    */
   private int firstIndex;
   private int lastIndex;
   /**
    * Fixed-point destination handed to stepTowards while subState is 1.
    */
   private int targetX;
   private int targetY;
   /**
    * Index into SceneManager.actors of the enemy chosen in engage; -1 means none was found.
    */
   private int targetSlot = -1;
   /**
    * Modes 0 and 1 chase the nearest actor found for owner.partner. Mode 2 evades instead, and it
    * also stops engage from pulling the unit back when it is far off screen.
    */
   public int mode;
   public int attackLevel;
   /**
    * Only element 0 is read here; it holds the collar's item index, or -1 for none.
    */
   public int[] skillUses = {-1};
   /**
    * Used in mode 2. Value 1 scatters from enemies within 30 by 20 pixels, and 2 dodges diagonally
    * from an enemy within 16 pixels. updatePhysics sets 2 on any tile contact, and arriving at a
    * target resets it to 1.
    */
   public int aiState = 1;
   /**
    * Ticks spent standing beside the player; at 30 the idle animation (subState 7) starts and the
    * count restarts.
    */
   public int idleTicks = 0;
   /**
    * Nine slots, set to null at the start of each full engage pass.
    */
   public Enemy[] targets;
   /**
    * Whole-pixel copy of the position, refreshed after every physics step.
    */
   public int pixelX;
   public int pixelY;

   public SoldierUnit(int id, Animation sheet, GameScreen owner) {
      super(id, sheet, owner);
      this.owner = owner;
      this.active = true;
      this.targets = new Enemy[9];
   }

   /**
    * Always returns true. With a save, stats come from loadSettings(3), and a pending refillHp
    * fills hp and is cleared, so the refill applies once. Without a save, initStats starts from
    * level 1.
    */
   public final boolean loadSpriteData(byte[] data) {
      super.loadSpriteData(data);
      if(this.owner.hasSave) {
         this.owner.loadSettings(3);
         if(this.owner.refillHp) {
            this.hp = this.maxHp;
            this.owner.refillHp = false;
         }
      } else {
         this.initStats();
      }

      // baseDamage only picks up attackLevel here. levelUp() raises attackLevel but does not copy it.
      this.baseDamage = this.attackLevel;
      // While touching a target, an attack lands once every 20 ticks, counted down by
      // fireCountdown in engage.
      this.fireInterval = 20;
      this.fireCountdown = this.fireInterval;
      this.action = 0;
      this.subState = 0;
      // stepTowards uses moveSpeed as the step length, so 4096 is 4 pixels per tick.
      this.moveSpeed = 4096;
      // baseDamage was just set without the collar's bonus, so the collar is put on afresh:
      // returned to its count first, and not taken off. armor is saved with its bonus, so it is
      // kept as loaded.
      int collar = this.skillUses[0];
      int loadedArmor = this.armor;
      this.skillUses[0] = -1;
      if(collar >= 0) {
         ++Player2.equipmentCounts[collar][0];
      }
      GameScreen.player.equipItem(collar, true);
      // armor is restored after the call, so equipItem leaves the loaded value in place.
      this.armor = loadedArmor;
      return true;
   }

   /**
    * Level 1 starting values: 40 hp at full, a first threshold of 14 experience, attack 8, armor 6
    * and no collar.
    */
   public final void initStats() {
      this.level = 1;
      this.experience = 0;
      this.nextLevelExp = 14;
      this.lastLevelExp = 0;
      this.maxHp = 40;
      this.hp = this.maxHp;
      this.skillUses[0] = -1;
      this.attackLevel = 8;
      this.armor = 6;
   }

   /**
    * The branch tests the level being left, because level is raised only after it. Levels 1 and 2
    * use fixed values, and later levels use formulas with attack capped at 15 and armor capped at
    * 20. A single call can leave experience still above the new threshold; giveExperience keeps
    * calling until it is not.
    */
   public final void levelUp() {
      if(this.level == 1) {
         this.maxHp = 48;
         this.attackLevel++;
         this.armor++;
         this.nextLevelExp = 24;
      } else if(this.level == 2) {
         this.maxHp = 58;
         this.attackLevel++;
         this.armor++;
         this.nextLevelExp = 42;
         this.lastLevelExp = 24;
      } else {
         // For example, leaving level 3 gives 58 + 3 + 2 = 63 hp; attack rises only when leaving
         // an even level from 4 on.
         this.maxHp = this.maxHp + this.level + 2;
         if(this.level % 2 == 0) {
            this.attackLevel++;
         }

         if(this.attackLevel > 15) {
            this.attackLevel = 15;
         }

         this.armor++;
         if(this.armor > 20) {
            this.armor = 20;
         }

         // next threshold grows from the two previous ones
         this.prevLevelExp = this.lastLevelExp;
         this.lastLevelExp = this.nextLevelExp;
         this.nextLevelExp = this.lastLevelExp + this.prevLevelExp * 3 / 4;
      }

      this.level++;
      this.hp = this.maxHp;
      this.world.pushText(110);
      // The panel values restart at 0 only in dialogState 0 or 3; in any other state they are left
      // untouched.
      if(this.world.dialogState == 0 || this.world.dialogState == 3) {
         this.world.dialogState = 1;
         this.world.panelHalfWidth = 0;
         this.world.tickCounter = 0;
      }
   }

   /**
    * A hit on any of the four tile-map touch tests switches mode-2 dodging to aiState 2 and stops
    * the current move by setting subState 0, before the base physics step runs.
    */
   public final void updatePhysics() {
      if(this.touchesFloorBelow(SceneManager.tileMap, 1, this.boxLeft, this.boxRight, this.boxBottom) || this.touchesCeilingAbove(SceneManager.tileMap, 1, this.boxLeft, this.boxRight, this.boxTop) || this.touchesWallRight(SceneManager.tileMap, 1, this.boxRight, this.boxTop, this.boxBottom) || this.touchesWallLeft(SceneManager.tileMap, 1, this.boxLeft, this.boxTop, this.boxBottom)) {
         this.aiState = 2;
         this.subState = 0;
      }

      super.updatePhysics();
      // The pixel copies are taken after the move, so they match the final position.
      this.pixelX = this.posXFixed >> 10;
      this.pixelY = this.posYFixed >> 10;
   }

   public final void onUpdate() {
      // On stages 0 and 1 with owner rank 1 or less, the soldier is parked as state 6 and
      // unregistered. On stage 2 with rank 1, it only waits for the player.
      if(GameScreen.stageId != 0 && GameScreen.stageId != 1 || this.owner.rank > 1) {
         if(GameScreen.stageId == 2 && this.owner.rank == 1) {
            this.state = 0;
            this.seekTarget();
            return;
         }

         if(this.state == 6) {
            this.active = false;
         }

         // On stages 8 and 13, a live unit advances its slot's flag every tick; on other stages,
         // flags are touched only for the stage 3 talk.
         if(GameScreen.stageId != 8 && GameScreen.stageId != 13) {
            // On stage 3 the partner talks only when partnerQuest is 20 and the enemy range is
            // empty. The talk's exact match raises partnerQuest to 21, so it plays once.
            if(GameScreen.stageId == 3 && this.owner.partnerQuest == 20 && this.world.activeEnd - this.world.activeStart == 0) {
               if(this.state == 6 || !this.active) {
                  return;
               }

               this.world.tryTriggerFlag(this.slot, this.owner.partnerQuest);
            }
         } else {
            if(this.state == 6 || !this.active) {
               return;
            }

            this.world.tryAdvanceFlag(this.slot);
         }

         this.engage();
         return;
      }

      this.state = 6;
      this.unregister();
   }

   /**
    * Inside a 30-pixel square around the player, this advances the flag for this slot, stops the
    * player and turns the player toward this unit with frame kind 0. Nothing here moves the
    * soldier, so it waits where it stands.
    */
   public final void seekTarget() {
      int playerX = GameScreen.player.posXFixed >> 10;
      int playerY = GameScreen.player.posYFixed >> 10;
      if(this.overlapsRect(playerX - 30, playerY - 30, playerX + 30, playerY + 30)) {
         this.world.tryAdvanceFlag(this.slot);
         GameScreen.player.speedX = 0;
         GameScreen.player.speedY = 0;
         GameScreen.player.faceToward(0, this);
      }

   }

   public final void engage() {
      // Runs the full update unless state is 0 or 5 with blinkTimer still above zero. In that case
      // only the first idle frame is shown.
      if(this.state != 0 && this.state != 5 || this.blinkTimer <= 0) {
         // A dying unit whose blink has run out turns into state 6 and stops updating.
         if(this.state == 5 && this.blinkTimer == 0) {
            this.state = 6;
            this.active = false;
            return;
         }

         // far outside the view: reappear next to the player
         if(this.posXFixed < SceneManager.cameraX - 30720 || this.posXFixed > SceneManager.cameraX + (GameScreen.screenWidth << 10) + 30720 || this.posYFixed < SceneManager.cameraY - 30720 || this.posYFixed > SceneManager.cameraY + (GameScreen.screenHeight << 10) + 30720) {
            if(this.mode == 2) {
               return;
            }

            // 30720 is 30 pixels. The addition binds before the shift, so the offset is
            // (randomBelow(20) + 10) whole pixels to the right and below the player.
            this.posXFixed = GameScreen.player.posXFixed + (GameMIDlet.randomBelow(20) + 10 << 10);
            this.posYFixed = GameScreen.player.posYFixed + (GameMIDlet.randomBelow(20) + 10 << 10);
            this.speedX = 0;
            this.speedY = 0;
            this.setFrame(0, this.frameParity, this.flipMask);
         }

         // Action 35 freezes the unit. It does no targeting and no moving, only returns to the
         // idle frame once the current animation ends, until Unit.onUpdate clears the action after
         // 48 ticks.
         if(this.action == 35) {
            this.speedX = 0;
            this.speedY = 0;
            if(this.isAnimFinished()) {
               this.setFrame(0, this.frameParity, this.flipMask);
            }

            super.onUpdate();
            return;
         }

         for(int index = 0; index < this.targets.length; ++index) {
            this.targets[index] = null;
         }

         // isActorInView on the range end decides between fighting and following the player.
         this.firstIndex = this.world.activeStart;
         this.lastIndex = this.world.activeEnd;
         if(this.world.isActorInView(this.lastIndex)) {
            if(this.mode == 2) {
               int centerX = this.posXFixed >> 10;
               int centerY = this.posYFixed >> 10;
               switch(this.aiState) {
               case 1: {
                  int sumX = 0;
                  int sumY = 0;
                  int count = 0;
                  for(int index = this.firstIndex; index < this.lastIndex; ++index) {
                     // Enemies are counted inside 30 pixels either side horizontally and 20
                     // vertically; their fixed-point positions are summed for an average.
                     if(((Unit)SceneManager.actors[index]).overlapsRect(centerX - 30, centerY - 20, centerX + 30, centerY + 20)) {
                        sumX += ((Unit)SceneManager.actors[index]).posXFixed;
                        sumY += ((Unit)SceneManager.actors[index]).posYFixed;
                        count++;
                     }
                  }

                  // step away from the centre of nearby enemies
                  if(count > 0 && this.isAnimFinished()) {
                     this.subState = 1;
                     // Example: enemies averaging to the lower right give a destination 60 pixels
                     // left and 30 pixels up. An exact tie in position counts as toward the lower
                     // right.
                     if(this.posXFixed <= sumX / count) {
                        this.targetX = this.posXFixed - 61440;
                     } else {
                        this.targetX = this.posXFixed + 61440;
                     }

                     if(this.posYFixed <= sumY / count) {
                        this.targetY = this.posYFixed - 30720;
                     } else {
                        this.targetY = this.posYFixed + 30720;
                     }
                  }
                  break;
               }
               case 2:
                  // Only the first enemy within 16 pixels matters; the break ends the scan whether
                  // or not a dodge could start.
                  for(int index = this.firstIndex; index < this.lastIndex; ++index) {
                     if(((Unit)SceneManager.actors[index]).overlapsRect(centerX - 16, centerY - 16, centerX + 16, centerY + 16)) {
                        if(this.isAnimFinished()) {
                           this.subState = 1;
                           // aiState 0 matches neither case, so no new scatter or dodge is picked
                           // until stepTowards arrives and resets aiState to 1.
                           this.aiState = 0;
                           // Each case is one diagonal, 30 pixels across and 20 pixels up or down.
                           switch(GameMIDlet.randomBelow(4)) {
                           case 0:
                              this.targetX = this.posXFixed + 30720;
                              this.targetY = this.posYFixed + 20480;
                              break;
                           case 1:
                              this.targetX = this.posXFixed - 30720;
                              this.targetY = this.posYFixed - 20480;
                              break;
                           case 2:
                              this.targetX = this.posXFixed - 30720;
                              this.targetY = this.posYFixed + 20480;
                              break;
                           case 3:
                              this.targetX = this.posXFixed + 30720;
                              this.targetY = this.posYFixed - 20480;
                              break;
                           default:
                              break;
                           }
                        }
                        break;
                     }
                  }
                  break;
               default:
                  break;
               }
            } else {
               if(this.mode == 0) {
                  this.targetSlot = this.world.findNearestActor(this.owner.partner);
               } else if(this.mode == 1) {
                  this.targetSlot = this.world.findNearestActor(this.owner.partner);
               }

               if(this.targetSlot > -1) {
                  if(this.overlapsSprite(SceneManager.actors[this.targetSlot])) {
                     // On contact, fireCountdown counts down from fireInterval. With 20, subState
                     // 2 comes on every 20th tick and subState 0 holds in between.
                     if(--this.fireCountdown == 0) {
                        this.fireCountdown = this.fireInterval;
                        this.subState = 2;
                     } else {
                        this.subState = 0;
                     }
                  } else if(this.isAnimFinished()) {
                     // Aiming at the midpoint means each move covers half the remaining distance.
                     // A new midpoint is taken only after the current animation ends.
                     this.targetX = (SceneManager.actors[this.targetSlot].posXFixed + this.posXFixed) / 2;
                     this.targetY = (SceneManager.actors[this.targetSlot].posYFixed + this.posYFixed) / 2;
                     this.subState = 1;
                  }
               }
            }
         } else {
            int playerX = GameScreen.player.posXFixed >> 10;
            int playerY = GameScreen.player.posYFixed >> 10;
            // Beside the player, within 30 by 20 pixels, the unit stands still and counts idle
            // ticks.
            if(this.overlapsRect(playerX - 30, playerY - 20, playerX + 30, playerY + 20)) {
               if(++this.idleTicks == 30) {
                  this.subState = 7;
                  this.idleTicks = 0;
               } else {
                  this.subState = 0;
               }

               this.speedX = 0;
               this.speedY = 0;
            } else {
               // An idle animation that has started is allowed to finish before following resumes.
               if(this.subState == 7 && !this.isAnimFinished()) {
                  return;
               }

               this.subState = 1;
               this.idleTicks = 0;
               this.targetX = GameScreen.player.posXFixed;
               this.targetY = GameScreen.player.posYFixed;
            }
         }

         switch(this.subState) {
         case 0:
            this.speedX = 0;
            this.speedY = 0;
            if(this.isAnimFinished()) {
               this.setFrame(0, this.frameParity, this.flipMask);
            }
            break;
         case 1:
            // stepTowards returns 0 once the target is less than one step away; that ends the move
            // and returns mode 2 to scatter checks.
            if(this.stepTowards(this.targetX, this.targetY) == 0) {
               this.aiState = 1;
               this.subState = 0;
            }

            // These four values are the frames face(1) can pick: 2 and 3, with or without the
            // Integer.MIN_VALUE flag. While one of them shows, facing is updated only when the
            // animation ends, so the walk cycle is not restarted every tick.
            if(this.frameFlags != 2 && this.frameFlags != -2147483646 && this.frameFlags != 3 && this.frameFlags != -2147483645) {
               this.face(1);
               break;
            }

            if(this.isAnimFinished()) {
               this.face(1);
            }
            break;
         case 2:
            this.speedX = 0;
            this.speedY = 0;
            // The same test for phase 2 (frames 4 and 5): the hit is applied only when the attack
            // frame is set here, so one attack frame gives one hit.
            if(this.frameFlags != 4 && this.frameFlags != -2147483644 && this.frameFlags != 5 && this.frameFlags != -2147483643) {
               this.faceToward(2, SceneManager.actors[this.targetSlot]);
               // A target that still has its hit flag set, or is dying (state 5 or above), is not
               // hit again.
               if(!SceneManager.actors[this.targetSlot].hurt && SceneManager.actors[this.targetSlot].state < 5) {
                  this.applyHit((Unit)SceneManager.actors[this.targetSlot], false, 1);
                  // The hit still counts when fetchActor returns null; only the effect is skipped.
                  Spell spell = (Spell)this.owner.scene.fetchActor(29, -1);
                  if(spell != null) {
                     spell.reset(0, SceneManager.actors[this.targetSlot].posXFixed >> 10, (SceneManager.actors[this.targetSlot].posYFixed >> 10) + 5, 0);
                     spell.target = (Unit)SceneManager.actors[this.targetSlot];
                  }

                  GameScreen.playSound(1, 200);
               }
            }
            break;
         // Frame kind 3 is set only when the previous animation has ended.
         case 7:
            if(this.isAnimFinished()) {
               this.setFrame(3, this.frameParity, this.flipMask);
            }
            break;
         default:
            break;
         }

         // hurtTimer counts from 5 down through 0, so hurt clears on the sixth call and the timer
         // is reset for the next hit.
         if(this.hurt && this.hurtTimer-- == 0) {
            this.hurtTimer = 5;
            this.hurt = false;
         }

         super.onUpdate();
         return;
      }

      // Reached while blinking in state 0 or 5: the frame is reset but Unit.onUpdate is skipped,
      // so the timed action does not advance.
      this.setFrame(0, this.frameParity, this.flipMask);
   }
}
