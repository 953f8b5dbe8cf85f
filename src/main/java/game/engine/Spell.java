/*
 * Drives spell and projectile objects. On each update, onUpdate picks a behaviour from the spell's
 * own type, its target's type and the player's current skill kinds, then moves the spell, hits
 * with it or ends it. Positions use 10-bit fixed point, since posXFixed >> 10 gives the tile
 * column. Circular paths add GameMIDlet's cosine and sine, which are scaled by 1024, times a
 * radius, with the vertical term halved or doubled. A multi-step flight keeps its stage in phase
 * and counts updates in timer; hitTarget and applyHitEffect deal damage, and finish ends the
 * spell. The static mode, anchor and aim values are shared by every spell.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public final class Spell extends Unit
{
    public Spell(int type, Animation animation, GameScreen owner)
    {
        super(type, animation, owner);
        // 6144 is 6 × 1024, which is six whole units at the fixed-point scale.
        moveSpeed = 6144;
    }

    public final void onUpdate()
    {
        // With no braces, the else pairs with the isAnimFinished test. For these targets the spell
        // ends once its animation is done, and until then the sound plays on every update unless
        // the target's type is 12. Control then falls through to the checks below instead of
        // returning.
        if(target.type == 13 || type == 25 && (target.type == 7 || target.type == 12))
            if(isAnimFinished())
            {
                finish();
                return;
            } else
            {
                if(target.type != 12)
                    GameScreen.playSound(2, 200);
            }
        if(type == 30)
        {
            // This check runs on each update while frameIndex equals 4. bonusDamage is
            // randomBelow(3) + 4, so it is 4, 5 or 6.
            if(frameIndex == 4)
            {
                target.bonusDamage = GameMIDlet.randomBelow(3) + 4;
                // Target types 0 and 1 use applyHit mode 2 and the others use mode 0. The target
                // is both the one hitting and the one hit, and its action and actionTimer are then
                // zeroed.
                if(target.type == 0 || target.type == 1)
                    target.applyHit(target, true, 2);
                else
                    target.applyHit(target, true, 0);
                target.action = 0;
                target.actionTimer = 0;
            }
            if(!target.active)
            {
                target.action = 0;
                target.actionTimer = 0;
                finish();
                return;
            }
            if(isAnimFinished())
                finish();
            return;
        }
        if(type == 29)
        {
            if(isAnimFinished())
                finish();
            return;
        }
        // Types above 30 only follow the target's position, and they end once its action returns
        // to 0 or it goes inactive.
        if(type > 30)
        {
            posXFixed = target.posXFixed;
            posYFixed = target.posYFixed;
            if(target.action == 0 || !target.active)
                finish();
            return;
        }
        // Phase 1 aims once at the enemy's own target. Phase 2 tests for hits on each update until
        // hitTarget sets phase 3, and phase 3 waits for the animation to finish before ending.
        if(target.type == 4 || target.type == 12)
        {
            if(phase == 1)
            {
                stepTowards(((Enemy)target).target.posXFixed, ((Enemy)target).target.posYFixed);
                phase = 2;
                return;
            }
            if(phase == 2)
            {
                hitTarget(((Enemy)target).target);
                return;
            }
            if(phase == 3 && isAnimFinished())
            {
                finish();
                return;
            }
        } else
        if(target.type == 11)
        {
        	// Which branch runs depends on whether the enemy's shotPattern equals its twinShots or
        	// its ringShots value, compared with ==.
        	if(target.shotPattern == target.twinShots)
        	{
        		if(phase == 1)
        		{
        			hitTarget(((Enemy)target).target);
        			// Hits are tested from phase 1 on. Launch happens on the seventh update, when
        			// timer was 6, unless a hit has already ended the flight.
        			if(phase == 1 && timer++ > 5)
        			{
        				stepTowards(((Enemy)target).target.posXFixed ,((Enemy)target).target.posYFixed );
        				phase = 2;
        				timer = 0;
        				return;
        			}
        		}
        		else if(phase == 2)
        		{
        			hitTarget(((Enemy)target).target);
        			return;
        		}
        		else if(phase == 3)
        		{
        			if(isAnimFinished())
        			{
        				finish();
        				return;
        			}
        		}
            }
        	else if(target.shotPattern == target.ringShots)
        	{
        		if(phase == 1)
        		{
        			// The offset is added to the current position rather than to a fixed centre,
        			// so the path drifts outward as spread grows by 2 and angle by 5 on each
        			// update. For example, spread 10 adds up to 5 × 1024 = 5120 along x.
        			posXFixed = posXFixed + GameMIDlet.cosDegrees(angle % 360) * (spread >> 1);
                    posYFixed = posYFixed + GameMIDlet.sinDegrees(angle % 360) * (spread >> 1) / 2;
                    angle += 5;
                    spread += 2;
                    hitTarget(((Enemy)target).target);
                    return;
        		}
        		else if(phase == 3)
        		{
        			if(isAnimFinished())
        			{
        				finish();
        				return;
        			}
        		}
        	}
        }
        else if(target == GameScreen.player)
            switch(type)
            {
            case 24:
            	// The effect stays on the player, following it on each update.
            	posXFixed = target.posXFixed ;
            	posYFixed = target.posYFixed;
            	switch(Player2.skillKindD)
                {
                case 10:
                case 11:
                	
                	
                	// Only actors from activeStart to activeEnd that overlap the sprite are
                	// changed, and only while their action is 0: kind 10 sets action 33 and kind
                	// 11 sets 34.
                	for(int j = world.activeStart; j < world.activeEnd; j++)
                    {
                        if(!overlapsSprite((Unit)SceneManager.actors[j]))
                            continue;
                        if(Player2.skillKindD == 10)
                        {
                        	if(((Unit)SceneManager.actors[j]).action == 0)
                        	((Unit)SceneManager.actors[j]).action = 33;
                        }
                        else if(((Unit)SceneManager.actors[j]).action == 0)
                        {
                        	((Unit)SceneManager.actors[j]).action = 34;
                        }
                        // On stages 3, 7, 17 and 21, every overlapping actor's action is set to 0,
                        // which undoes the change above.
                        if(GameScreen.stageId==3||GameScreen.stageId==17||GameScreen.stageId==7||GameScreen.stageId==21)
                        ((Unit)SceneManager.actors[j]).action = 0;
                    }
                    // timer++ > 150 first holds when timer was 151, so the effect lasts 152
                    // updates before timer resets and the spell ends.
                    if(timer++ > 150)
                    {
                    	timer=0;
                        finish();
                    }
                	return;
                case 12: 
                	if(timer++ > 150)
                    {
                    	timer=0;
                    	// After the same 152-update wait, the player's baseDamage and armor each
                    	// lose 6.
                    	GameScreen.player.baseDamage-=6;
                    	GameScreen.player.armor-=6;
                        finish();
                    }
                	return ;
                	
                    
                }
                break;
            case 26:
                switch(Player2.skillKindC)
                {
                case 6:
                	
                    // In mode 1 the spell stays where it is. In mode 2 it circles anchorX/anchorY
                    // with a radius of 10 units across and 5 down, moving 10 degrees per update,
                    // and it ends when timer reaches 15, on the 16th update.
                    if(mode == 1);
                    else if(mode == 2)
                    {
                        posXFixed = anchorX + GameMIDlet.cosDegrees(angle % 360) * 10;
                        posYFixed = anchorY + GameMIDlet.sinDegrees(angle % 360) * 10 / 2;
                        angle += 10;
                        if(timer++ == 15)
                        {
                        	timer=0;
                            finish();
                        }
                    }
                    break;

                case 5:
                    // The spell spirals out from the player's spawn point, with radius spread/2
                    // growing by 5 and angle by 7 on each update. The +8192 inside the halving
                    // puts the circle's centre 4096 below spawnY. It ends once spread reaches 100,
                    // and every active actor is tested on each update.
                    if(spread < 100)
                    {
                        posXFixed = GameScreen.player.spawnX + GameMIDlet.cosDegrees(angle % 360) * (spread >> 1);
                        posYFixed = GameScreen.player.spawnY + (GameMIDlet.sinDegrees(angle % 360) * (spread >> 1) + 8192) / 2;
                        angle += 7;
                        spread += 5;
                        for(int i = world.activeStart; i < world.activeEnd; i++)
                            applyHitEffect((Unit)SceneManager.actors[i]);

                    } else
                    {
                        finish();
                    }
                    break;

                case 4:
                    if(mode == 1);
                    else if(mode == 2)
                    {
                    	// In mode 2 the spell holds at the anchor and ends on the 8th update.
                    	timer++;
                        posXFixed = anchorX;
                        posYFixed = anchorY;
                        if(timer==8)
                        {
                        	finish();
                        	timer=0;
                        }
                    }
                    break;

                }
                break;
            case 25:
                switch(Player2.skillKindB)
                {
                case 7:
                    if(phase == 1)
                    {
                        // Phase 1 orbits the player at radius 18, with half that vertically,
                        // moving 10 degrees per update until isActorInView(world.activeEnd) holds.
                        posXFixed = GameScreen.player.posXFixed + GameMIDlet.cosDegrees(angle % 360) * 18;
                        posYFixed = GameScreen.player.posYFixed + GameMIDlet.sinDegrees(angle % 360) * 18 / 2;
                        angle += 10;
                        if(world.isActorInView(world.activeEnd))
                            phase = 2;
                    } else
                    if(phase == 2)
                    {
                        // While that holds, the spell steers toward the nearest actor. Otherwise,
                        // if it has stopped, it is given 6144 on both axes so it keeps moving.
                        // Every active actor is tested, and a hit, a wall or leaving the camera
                        // sets phase 3.
                        if(world.isActorInView(world.activeEnd))
                        {
                            int nearest;
                            if((nearest = world.findNearestActor(GameScreen.player)) > -1)
                                stepTowards(SceneManager.actors[nearest].posXFixed, SceneManager.actors[nearest].posYFixed);
                        } else
                        if(speedX == 0 && speedY == 0)
                        {
                            speedX = 6144;
                            speedY = 6144;
                        }
                        for(int idx = world.activeStart; idx < world.activeEnd; idx++)
                            hitTarget((Unit)SceneManager.actors[idx]);

                    } else
                    if(phase == 3 && isAnimFinished())
                    {
                        finish();
                        return;
                    }
                    break;

                case 9:
                    // Every active actor is tested on every update, including while phase 1 waits.
                    for(int idx = world.activeStart; idx < world.activeEnd; idx++)
                        applyHitEffect((Unit)SceneManager.actors[idx]);

                    if(phase == 1)
                        return;
                    if(phase == 2)
                    {
                        // The angle starts at 180, where cos is -1024, so x = aimX + 15360 - 15360
                        // = aimX. Twenty-four steps of 15 degrees bring it to 540, one loop on the
                        // right. Phase 3 starts at 360, where cos is 1024, so x is again aimX, and
                        // steps down to 0 for a loop on the left. Together the loops trace a
                        // figure eight through the aim point, with y doubled.
                        if(angle == 0)
                            angle = 180;
                        int centerX = getAimX();
                        int centerY = getAimY();
                        posXFixed = centerX + 15360 + GameMIDlet.cosDegrees(angle % 360) * 15;
                        posYFixed = centerY + GameMIDlet.sinDegrees(angle % 360) * 15 * 2;
                        angle += 15;
                        if(angle == 540)
                        {
                            phase = 3;
                            angle = 360;
                            return;
                        }
                    } else
                    if(phase == 3)
                    {
                        int centerX = getAimX();
                        int centerY = getAimY();
                        posXFixed = centerX - 15360 + GameMIDlet.cosDegrees(angle % 360) * 15;
                        posYFixed = centerY + GameMIDlet.sinDegrees(angle % 360) * 15 * 2;
                        angle -= 15;
                        if(angle == 0)
                        {
                            phase = 4;
                            angle = 180;
                            return;
                        }
                    } else
                    if(phase == 4)
                        finish();
                    break;

                case 8:
                    for(int idx = world.activeStart; idx < world.activeEnd; idx++)
                        applyHitEffect((Unit)SceneManager.actors[idx]);

                    // Waits until the target's state is 1, then finishes on the 31st update after
                    // that, setting the static flag.
                    if(phase == 1)
                    {
                        if(target.state == 1)
                            phase = 2;
                    } else
                    if(phase == 2 && timer++ == 30)
                    {
                    	timer=0;
                        // finished is static, so it is shared beyond this spell, and nothing in
                        // this class resets it.
                        finished=true;
                        finish();
                        return ;
                    }
                    break;

                }
                break;

            }
    }

    public final void updatePhysics()
    {
        super.updatePhysics();
    }

    public final void render(Graphics graphics, int viewX, int viewY)
    {
    	
        // Each branch lifts posYFixed only around the super.render call and then restores it, so
        // the sprite is drawn higher while the position used for hits stays put. The lifts are
        // 16384 for type 25 (except skill kind 8), 5120 for the kind-5 spiral and 17408 for type
        // 29.
        if(type == 25 && Player2.skillKindB != 8)
        {
            posYFixed -= 16384;
            super.render(graphics, viewX, viewY);
            posYFixed += 16384;
        } else
        if(type == 26 && Player2.skillKindC == 5)
        {
            posYFixed -= 5120;
            super.render(graphics, viewX, viewY);
            posYFixed += 5120;
        } else if(type == 26 && Player2.skillKindC == 4){
        	super.render(graphics, viewX, viewY);
        } else if(type == 29){
        	posYFixed -= 17408;
            super.render(graphics, viewX, viewY);
            posYFixed += 17408;
        }
        else
        if(type >= 30)
        {
            // Types 30 and above are drawn 32 units up, or 45 units up when the target's type is 4
            // or 11. The null check covers a spell whose target has already been cleared by
            // finish.
            int lift = 32768;
            if(target != null && (target.type == 4 || target.type == 11))
                lift = 46080;
            posYFixed -= lift;
            super.render(graphics, viewX, viewY);
            posYFixed += lift;
        } else
        {
            super.render(graphics, viewX, viewY);
        }
    }

    public final boolean hitTarget(Unit unit)
    {
        // On overlap the spell's target deals the hit, using mode 2 when the target's type is 11
        // or 4. The spell then stops, enters phase 3 and shows frame 1.
        if(overlapsSprite(unit))
        {
            if(target.type == 11 || target.type == 4)
                target.applyHit(unit,false, 2);
            else
                target.applyHit(unit,false, 0);
            speedX = 0;
            speedY = 0;
            phase = 3;
            setFrame(1);
            
            GameScreen.playSound(2, 200);
            return true;
        }
        // Otherwise, a tile value of 1 at the spell's position stops it the same way but counts as
        // no hit. Leaving the camera rectangle only sets phase 3, so the spell keeps its speed and
        // frame.
        if(SceneManager.tileMap.getTile(posXFixed >> 10, posYFixed >> 10) == 1)
        {
            speedX = 0;
            speedY = 0;
            phase = 3;
            setFrame(1);
            GameScreen.playSound(2, 200);
        } else
        if(posXFixed < SceneManager.cameraX || posYFixed < SceneManager.cameraY || posXFixed > SceneManager.cameraX + SceneManager.viewWidth || posYFixed > SceneManager.cameraY + SceneManager.viewHeight)
            phase = 3;
        return false;
    }

    /**
     * Runs every update, so an overlap lands a hit on each frame. Units with hurt set are
     * skipped. Types other than 25 and 26 report true without a hit.
     */
    public final boolean applyHitEffect(Unit unit)
    {
        if(overlapsSprite(unit) && !unit.hurt)
        {
            if(type == 25)
            {
                GameScreen.playSound(2, 200);
                GameScreen.player.applyHit(unit, false, 0);
            } else
            if(type == 26)
            {
                GameScreen.playSound(3, 200);
                GameScreen.player.applyHit(unit, false, 2);
            }
            return true;
        }
        return false;
    }

    /**
     * aimX and aimY are static, so all spells share one aim point, which the type-25 kind-9 path
     * reads on every update.
     */
    public static final void setAim(int x, int y)
    {
        aimX = x;
        aimY = y;
    }

    public final int getAimX()
    {
        return aimX;
    }

    public final int getAimY()
    {
        return aimY;
    }

    public final void finish()
    {
        target = null;
        unregister();
    }

    public static boolean finished=false;
    /**
     * This is the unit whose applyHit deals the damage in hitTarget: the firing enemy, or the
     * player for the player's spells.
     */
    public Unit target;
    public int angle;
    public int spread;
    public static int aimX;
    public static int aimY;
    public int timer = 0;
    /**
     * Stages: 1 is before launch or while waiting, 2 is in flight, 3 is after a hit or leaving
     * view (the spell ends when its animation finishes), and 4 is used only by the kind-9 path to
     * end.
     */
    public int phase;
    /**
     * mode, anchorX and anchorY are static, so all spells share one value of each; the type-26
     * kind 4 and kind 6 paths read them on every update.
     */
    public static int mode;
    public static int anchorX;
    public static int anchorY;
}
