/*
 * Holds the combat data that the player, enemies and the soldier share, and runs hits, status
 * actions and movement steps for them. Every onUpdate call advances actionTimer once and ends each
 * status action after its fixed number of ticks. applyHit works out damage and subtracts it, may
 * start a status action on the target, marks a kill with state 5 and passes experience to the
 * player and the partner through giveExperience, which calls levelUp. It also queues a damage
 * number, which render counts down and draws. stepTowards turns a destination into a speed of
 * moveSpeed per tick.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
   public boolean blocked;
   /**
    * Counts ticks since the current action began; onUpdate raises it at the end of each call.
    */
   public int actionTimer;
   public int baseDamage;
   public int hurtTimer = 5;
   /**
    * Set before a bonus hit. applyHit subtracts it as is, shows it and resets it to 0.
    */
   public int bonusDamage;
   /**
    * Six floating numbers, each {ticks left, value, style}; a slot is free when its tick count is
    * 0.
    */
   public int[][] damageNumbers = new int[6][3];
   /**
    * Damage this unit took from its latest ordinary hit, also shown as its number.
    */
   public int damage;
   public int action;
   public int fireInterval;
   public int dir;
   public int nextLevelExp;
   public int fireCountdown;
   public int hp;
   public int level;
   public int maxHp;
   public int experience;
   public int armor;
   public int twinShots;
   public int ringShots;
   /**
    * The action value at the end of the previous onUpdate.
    */
   public int prevAction;
   public int prevLevelExp;
   /**
    * In hits on types 0 and 1, the random reduction is randomBelow(randRange + 1).
    */
   public int randRange;
   public int lastLevelExp;
   public int shotPattern;

   public Unit(int id, Animation sheet, GameScreen owner) {
      super(id, sheet, owner.scene);
      this.twinShots = 1;
      this.ringShots = 2;
      this.owner = owner;
   }

   public void updatePhysics() {
      super.updatePhysics();
   }

   /**
    * Each status case ends after a fixed count: 31 after 80 ticks, 32 after 72 for the player or
    * 120 otherwise, 33 and 34 after 120, and 35 after 48. An action found at timer 1 is cleared
    * when the previous call ended with a non-zero action.
    */
   public void onUpdate() {
      if(this.prevAction != 0 && this.actionTimer == 1) {
         this.action = 0;
      }

      if(this.action > 0 && this.actionTimer == 1) {
         System.currentTimeMillis();
      }

      switch(this.action) {
      case 0:
         this.actionTimer = 0;
         break;
      case 31:
         if(this.actionTimer >= 80) {
            this.action = 0;
            this.actionTimer = 0;
         }
         break;
      case 32: {
         int duration;
         if(this == GameScreen.player) {
            duration = 72;
         } else {
            duration = 120;
         }

         if(this.actionTimer >= duration) {
            this.action = 0;
            this.actionTimer = 0;
         }
         break;
      }
      case 33:
         // The slow status halves the step length for 120 ticks and then doubles it back. This
         // restores it exactly only when moveSpeed is even, as 4096 is.
         if(this.actionTimer == 1) {
            this.moveSpeed /= 2;
         }

         if(this.actionTimer >= 120) {
            this.moveSpeed *= 2;
            this.action = 0;
            this.actionTimer = 0;
         }
         break;
      case 34:
         // On every 13th timer tick, a bonus of randomBelow(2) + 1 goes through applyHit with
         // bonus set, so armor and reductions do not apply.
         if(this.actionTimer % 13 == 0) {
            this.bonusDamage = GameMIDlet.randomBelow(2) + 1;
            this.applyHit(this, true, 3);
         }

         if(this.actionTimer >= 120) {
            this.action = 0;
            this.actionTimer = 0;
         }
         break;
      case 35:
         if(this.actionTimer >= 48) {
            this.action = 0;
            this.actionTimer = 0;
         }
      }

      // On an action's first tick, an effect actor is attached to this unit. Its kind equals the
      // action number, except 35, which uses kind 32. A null fetch skips the effect.
      if(this.action > 0 && this.actionTimer == 1) {
         if(this.action == 35) {
            Spell spell = (Spell)this.owner.scene.fetchActor(32, -1);
            if(spell != null) {
               spell.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 0);
               spell.target = this;
               spell.colorIndex = 1;
            }
         } else {
            Spell spell = (Spell)this.owner.scene.fetchActor(this.action, -1);
            if(spell != null) {
               spell.reset(0, this.posXFixed >> 10, this.posYFixed >> 10, 0);
               spell.target = this;
               if(this.action == 30 && (this.type == 0 || this.type == 1)) {
                  spell.colorIndex = 1;
               } else {
                  spell.colorIndex = 0;
               }
            }
         }
      }

      ++this.actionTimer;
      this.prevAction = this.action;
   }

   /**
    * Only slots with ticks left are drawn, and each loses one tick per draw.
    */
   public void render(Graphics g, int cx, int cy) {
      for(int i = 0; i < this.damageNumbers.length; ++i) {
         if(this.damageNumbers[i][0] > 0) {
            this.damageNumbers[i][0]--;
            int drawX = (this.posXFixed >> 10) - cx + 5;
            int drawY = (this.posYFixed >> 10) - cy - 43;
            if(this.type == 12) {
               drawY = (this.posYFixed >> 10) - cy - 63;
            }

            if(this.type == 13) {
               drawY = (this.posYFixed >> 10) - cy - 70;
            }

            // The number rises as it ages: a fresh entry at 4 is drawn with 3 left, 4 pixels above
            // the base, then 8, 12 and 16. Types 12 and 13 start from 63 and 70 pixels above the
            // position instead of 43.
            drawY -= (4 - this.damageNumbers[i][0]) * 4;
            this.world.drawNumber(g, this.damageNumbers[i][2], this.damageNumbers[i][1], drawX, drawY);
         }
      }

      super.render(g, cx, cy);
   }

   public void levelUp() {}

   /**
    * Packs a frame as kind * 2 + phase, with the flag bits ORed on top. For example, kind 1, phase
    * 1 and Integer.MIN_VALUE give 3 with the top bit set.
    */
   public final void setFrame(int kind, int phase, int flags) {
      this.setFrame(kind * 2 + phase | flags);
   }

   /**
    * Chooses the frame from the speed's signs: facing 1 when speedY is zero or positive, and 0
    * otherwise, with the Integer.MIN_VALUE flag when speedX is zero or negative. A stopped unit
    * matches the first branch, so it gets facing 1 with the flag.
    */
   public final void face(int phase) {
      int facing = 0;
      int revFlag = 0;
      if(this.speedX <= 0 && this.speedY >= 0) {
         facing = 1;
         revFlag = Integer.MIN_VALUE;
      } else if(this.speedX <= 0 && this.speedY <= 0) {
         facing = 0;
         revFlag = Integer.MIN_VALUE;
      } else if(this.speedX >= 0 && this.speedY >= 0) {
         facing = 1;
         revFlag = 0;
      } else if(this.speedX >= 0 && this.speedY <= 0) {
         facing = 0;
         revFlag = 0;
      }

      this.setFrame(phase * 2 + facing | revFlag);
   }

   /**
    * Uses the same encoding from relative position. With equal x and a smaller target y, or a
    * smaller target x and equal y, no branch matches and facing 0 without the flag is used.
    */
   public final void faceToward(int phase, Sprite target) {
      int facing = 0;
      int revFlag = 0;
      if(this.posXFixed <= target.posXFixed && this.posYFixed <= target.posYFixed) {
         facing = 1;
         revFlag = 0;
      } else if(this.posXFixed > target.posXFixed && this.posYFixed > target.posYFixed) {
         facing = 0;
         revFlag = Integer.MIN_VALUE;
      } else if(this.posXFixed < target.posXFixed && this.posYFixed > target.posYFixed) {
         facing = 0;
         revFlag = 0;
      } else if(this.posXFixed > target.posXFixed && this.posYFixed < target.posYFixed) {
         facing = 1;
         revFlag = Integer.MIN_VALUE;
      }

      this.setFrame(phase * 2 + facing | revFlag);
   }

   /**
    * True when the other unit overlaps a 64-pixel square centred on this unit.
    */
   public final boolean inRangeOf(Unit other) {
      return other.overlapsRect((this.posXFixed >> 10) - 32, (this.posYFixed >> 10) - 32, (this.posXFixed >> 10) + 32, (this.posYFixed >> 10) + 32);
   }

   /**
    * A unit at 0 hp or below is not healed, so healing never revives it; the result is capped at
    * maxHp.
    */
   public final void heal(int amount) {
      if(this.hp > 0) {
         this.hp += amount;
         if(this.hp > this.maxHp) {
            this.hp = this.maxHp;
         }
      }

   }

   /**
    * Adds this unit's experience to the receiver and levels it up while the total reaches its
    * threshold. Every levelUp() it calls must raise nextLevelExp, or this loop does not end.
    * SoldierUnit.levelUp raises it on every call.
    */
   public final void giveExperience(Unit receiver) {
      // The giver's own experience is left as it is, which lets applyHit hand the same pool to a
      // second receiver.
      receiver.experience += this.experience;

      while(receiver.experience >= receiver.nextLevelExp) {
         receiver.levelUp();
      }

   }

   /**
    * There are three paths: an ordinary hit by type 0 or 1 on another type, an ordinary hit on
    * type 0 or 1 with armor subtracted, and a bonus hit that subtracts bonusDamage unchanged.
    * After any of them, a kill is handled and a damage number is queued.
    */
   public final void applyHit(Unit target, boolean bonus, int numberStyle) {
      int damage;
      if(!bonus) {
         if(target.type != 0 && target.type != 1) {
            if(this.type == 0) {
               // A type 12 enemy in mode 2 only flashes. It takes no damage, its pending numbers
               // are cleared, and the early return skips both the death check and the new number.
               if(target.type == 12 && ((Enemy)target).mode == 2) {
                  target.hurt = true;

                  for(int i = 0; i < target.damageNumbers.length; ++i) {
                     target.damageNumbers[i][0] = 0;
                  }

                  return;
               }

               // Player hits deal baseDamage plus getCurrentDamage, less randomBelow(3).
               // skillKindA 3 makes the damage 0 but still sets hurt and starts action 35.
               damage = GameScreen.player.getCurrentDamage();
               target.damage = GameScreen.player.baseDamage + damage;
               target.damage -= GameMIDlet.randomBelow(3);
               if(Player2.skillKindA == 3) {
                  target.damage = 0;
               }

               target.hp -= target.damage;
               target.hurt = true;
               // A status starts only on a target with no running action. The skill chain picks at
               // most one status, and the equipment chain after it may overwrite that pick.
               if(target.action == 0) {
                  if(Player2.skillKindA == 2) {
                     if(GameMIDlet.randomBelow(100) < 50) {
                        target.action = 35;
                     }
                  } else if(Player2.skillKindA == 3) {
                     target.action = 35;
                  } else if(Player2.skillKindB == 7) {
                     if(GameMIDlet.randomBelow(100) < 20) {
                        target.action = 30;
                     }
                  } else if(Player2.skillKindB == 8) {
                     if(GameMIDlet.randomBelow(100) < 10) {
                        target.action = 30;
                     }
                  } else if((Player2.skillKindC == 4 || Player2.skillKindC == 6) && GameMIDlet.randomBelow(100) < 20) {
                     target.action = 35;
                  }

                  if(GameScreen.player.equipSlots[0] == 2) {
                     if(GameMIDlet.randomBelow(100) < 15) {
                        target.action = 34;
                     }
                  } else if(GameScreen.player.equipSlots[0] == 3) {
                     if(GameMIDlet.randomBelow(100) < 15) {
                        target.action = 30;
                     }
                  } else if(GameScreen.player.equipSlots[0] == 4) {
                     if(GameMIDlet.randomBelow(100) < 15) {
                        target.action = 35;
                     }
                  } else if(GameScreen.player.equipSlots[2] == 15 && GameMIDlet.randomBelow(100) < 15) {
                     target.action = 33;
                  }
               }
            } else if(this.type == 1) {
               // A type 1 hit deals its own baseDamage less randomBelow(3), without armor. The
               // status comes from the collar in the partner's skillUses[0].
               target.damage = this.baseDamage - GameMIDlet.randomBelow(3);
               target.hp -= target.damage;
               target.hurt = true;
               if(target.action == 0) {
                  if(this.owner.partner.skillUses[0] == 19) {
                     if(GameMIDlet.randomBelow(100) < 15) {
                        target.action = 35;
                     }
                  } else if(this.owner.partner.skillUses[0] == 21) {
                     if(GameMIDlet.randomBelow(100) < 15) {
                        target.action = 34;
                     }
                  } else if(this.owner.partner.skillUses[0] == 22 && GameMIDlet.randomBelow(100) < 15) {
                     target.action = 30;
                  }
               }
            }

            // On stages 3, 7, 17 and 21, any status on the target is cancelled, whether it just
            // started or was already running.
            if(GameScreen.stageId == 3 || GameScreen.stageId == 17 || GameScreen.stageId == 7 || GameScreen.stageId == 21) {
               target.action = 0;
            }
         } else {
            // Armor at or above baseDamage leaves randomBelow(3) + 1. Otherwise, for example,
            // baseDamage 12, randRange 2, armor 6 and a roll of 1 give 12 - 1 - 6 = 5.
            if(target.armor >= this.baseDamage) {
               target.damage = GameMIDlet.randomBelow(3) + 1;
            } else {
               target.damage = this.baseDamage - GameMIDlet.randomBelow(this.randRange + 1) - target.armor;
            }

            // Reductions use integer percent and can stack. For example, 5 less 10 percent stays
            // 5, and 20 less 15 percent is 17.
            if(Player2.skillKindD == 10) {
               target.damage -= target.damage * 10 / 100;
            }

            if(GameScreen.player.equipSlots[1] == 8) {
               target.damage -= target.damage * 15 / 100;
            } else if(GameScreen.player.equipSlots[1] == 10) {
               target.damage -= target.damage * 20 / 100;
            }

            target.hp -= target.damage;
            target.hurt = true;
            if(target.action == 0) {
               if(this.type == 2) {
                  if(GameMIDlet.randomBelow(100) < 30) {
                     target.action = 33;
                  }
               } else if(this.type == 3 && this.colorIndex == 1) {
                  if(GameMIDlet.randomBelow(100) < 30) {
                     target.action = 32;
                  }
               } else if(this.type == 4) {
                  // One roll serves both checks: below 25 it sets 35 and then 30, so 30 wins; from
                  // 25 to 69 it gives 35.
                  int roll = GameMIDlet.randomBelow(100);
                  if(roll < 70) {
                     target.action = 35;
                  }

                  if(roll < 25) {
                     target.action = 30;
                  }
               } else if(this.type == 5) {
                  if(GameMIDlet.randomBelow(100) < 20) {
                     target.action = 31;
                  }
               } else if(this.type == 8) {
                  if(GameMIDlet.randomBelow(100) < 30) {
                     target.action = 34;
                  }
               } else if(this.type == 10) {
                  int roll = GameMIDlet.randomBelow(100);
                  if(roll < 20) {
                     target.action = 31;
                  } else if(roll < 40) {
                     target.action = 34;
                  }
               } else if(this.type == 11) {
                  if(GameMIDlet.randomBelow(100) < 40) {
                     target.action = 30;
                  }

                  // A second, separate roll for colorIndex 1 can replace an action 30 set just
                  // above with 33.
                  if(this.colorIndex == 1 && GameMIDlet.randomBelow(100) < 40) {
                     target.action = 33;
                  }
               }
            }

            // This clears GameScreen.player's action on every hit taken here, even when the target
            // is another type 0 or 1 unit.
            if(GameScreen.player.equipSlots[1] == 9) {
               GameScreen.player.action = 0;
            }
         }
      } else if(bonus) {
         target.hp -= target.bonusDamage;
         target.hurt = true;
      }

      if(target.hp <= 0) {
         // state 5 marks a unit that is already dying, so a second lethal hit does not hand out
         // its experience again.
         if(target.state == 5) {
            return;
         }

         // A new death gets 8 blink ticks, state 5 and zero speed.
         target.blinkTimer = 8;
         target.state = 5;
         target.speedX = 0;
         target.speedY = 0;
         // Only targets of type above 1 give experience, and the player always receives the full
         // amount first. The partner shares only at owner rank 2 or more while active.
         if(target.type > 1) {
            target.giveExperience(GameScreen.player);
            if(this.owner.rank >= 2 && this.owner.partner.active) {
               if(this.type == 0) {
                  // The partner gets a scaled share taken from the same experience after the player
                  // has had the full amount. With 40, the player gets 40, and the partner gets 30
                  // on a type 0 kill or 50 otherwise.
                  target.experience = target.experience * 75 / 100;
                  target.giveExperience(this.owner.partner);
               } else {
                  target.experience = target.experience * 125 / 100;
                  target.giveExperience(this.owner.partner);
               }
            }
         }
      }

      // The number shown is bonusDamage when set, which is then cleared, or else the damage just
      // taken. A shown value of 0 becomes randomBelow(3) + 1.
      if(target.bonusDamage > 0) {
         damage = target.bonusDamage;
         target.bonusDamage = 0;
      } else if((damage = target.damage) == 0) {
         damage = GameMIDlet.randomBelow(3) + 1;
      }

      // The number goes into the first free slot of six; when all six are in use it is dropped.
      for(int i = 0; i < target.damageNumbers.length; ++i) {
         if(target.damageNumbers[i][0] == 0) {
            target.damageNumbers[i][0] = 4;
            target.damageNumbers[i][1] = damage;
            target.damageNumbers[i][2] = numberStyle;
            break;
         }
      }

   }

   /**
    * Returns the number of whole steps left along the longer axis and sets speed for this tick,
    * using moveSpeed as the step length. speedX / ax is only -1, 0 or 1, so the longer axis moves
    * exactly moveSpeed. The shorter axis is scaled down to keep the heading. For example, dx 10240,
    * dy -5120 and moveSpeed 4096 give speed (4096, -2048) and return 2. A result of 0 means the
    * target is less than one step away.
    */
   public final int stepTowards(int tx, int ty) {
      int steps = 0;
      this.speedX = tx - this.posXFixed;
      this.speedY = ty - this.posYFixed;
      int ax = this.speedX;
      int ay = this.speedY;
      if(ax < 0) {
         ax = -ax;
      }

      if(ay < 0) {
         ay = -ay;
      }

      // Zero becomes 1 so the divisions below cannot divide by zero; a zero offset still gives
      // zero speed on that axis.
      if(ax == 0) {
         ax = 1;
      }

      if(ay == 0) {
         ay = 1;
      }

      if(ax > ay) {
         steps = ax / this.moveSpeed;
         this.speedX = this.speedX / ax * this.moveSpeed;
         // speedY / ay gives the sign, and the remaining factor is the short axis scaled to
         // moveSpeed. Integer division drops the fraction, so a short axis under ax / moveSpeed
         // gets no speed.
         this.speedY = this.speedY / ay * (ay * this.moveSpeed / ax);
      } else {
         steps = ay / this.moveSpeed;
         this.speedY = this.speedY / ay * this.moveSpeed;
         this.speedX = this.speedX / ax * (ax * this.moveSpeed / ay);
      }

      return steps;
   }

   /**
    * Fetches up to count effect actors of the given kind and fans them out from (sx, sy).
    * spell.angle gets the running angle before it is advanced, and the offset uses the advanced
    * value. With angle 45, the first spell records 0 and is offset at 45. A null fetch skips that
    * spell and does not advance the angle.
    */
   public final void spawnProjectiles(int type, int count, int angle, int speed, int tile, int sx, int sy, int colorIdx) {
      int currentAngle = 0;

      for(int i = 0; i < count; ++i) {
         Spell spell;
         if((spell = (Spell)this.owner.scene.fetchActor(type, -1)) != null) {
            spell.reset(0, sx >> 10, sy >> 10, colorIdx);
            spell.target = this;
            spell.angle = currentAngle;
            currentAngle += angle;
            spell.frameIndex += i;
            spell.posXFixed += speed * GameMIDlet.sinDegrees(currentAngle);
            spell.posYFixed += speed * GameMIDlet.cosDegrees(currentAngle);
            // Spell.mode is accessed through the class, so kind 26 sets it for all spells.
            if(type == 26) {
               Spell.mode = 1;
            }

            if(type == 25) {
               spell.phase = 1;
            }

            spell.spread = tile;
         }
      }

   }

   /**
    * On overlap, the player and this unit each have their own velX and velY subtracted from their
    * position. The player's speed is then zeroed and blocked is set.
    */
   public final void collide() {
      Sprite player = GameScreen.player;
      if(this.overlapsSprite(player)) {
         if(player.velX < 0) {
            player.posXFixed += -player.velX;
         } else if(player.velX > 0) {
            player.posXFixed += -player.velX;
         }

         if(this.velX < 0) {
            this.posXFixed += -this.velX;
         } else if(this.velX > 0) {
            this.posXFixed += -this.velX;
         }

         if(player.velY < 0) {
            player.posYFixed += -player.velY;
         } else if(player.velY > 0) {
            player.posYFixed += -player.velY;
         }

         if(this.velY < 0) {
            this.posYFixed += -this.velY;
         } else if(this.velY > 0) {
            this.posYFixed += -this.velY;
         }

         player.speedX = 0;
         player.speedY = 0;
         this.blocked = true;
      } else {
         int dx = player.posXFixed - this.posXFixed;
         int dy = player.posYFixed - this.posYFixed;
         if(dx < 0) {
            dx = -dx;
         }

         if(dy < 0) {
            dy = -dy;
         }

         // blocked clears once the gap exceeds 18 pixels on either axis. For type 22 the limits
         // are 32 pixels across and 28 pixels down.
         if(this.type == 22) {
            if(dx > 32768 || dy > 28672) {
               this.blocked = false;
            }
         } else if(dx > 18432 || dy > 18432) {
            this.blocked = false;
         }
      }

   }
}
