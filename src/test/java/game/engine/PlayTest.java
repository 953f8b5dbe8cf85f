/*
 * Drives the running game through one long playthrough in which every test begins where the
 * previous one stopped. Methods run in name order, so the letter prefixes fix the sequence: e_
 * expects the stage 2 and rank 2 that d_ reached, and l_ starts from the rank k_ left. Tests steer
 * by setting fields directly (positions in fixed point with 10 fraction bits, hp, rank, gameState)
 * and then poll with Phone.await rather than sleeping fixed times. The private helpers at the end
 * bundle the common moves.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as a player meets it, in one emulator run: the start, the about book, a new game,
 * stage 0's story and the exits on to stage 2, where the partner joins, a save and its return,
 * every stage, fights, the two cutscenes that the story stages start, an equipment chest, and the
 * exits through a chapter's middle stages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        // Returns at once if another test class in the same JVM already started the emulator.
        Phone.start();
    }

    @Test
    public void a_splashEndsInTitleMenuWithSoundCharacterOnSoundLine() throws Exception {
        // No key is pressed while waiting up to 40 s for gameState 4.
        assertTrue(Phone.await(Phone.state(4), null, 40));
        String menu = (String) Phone.get(Phone.screen(), "settingsMenuText");
        // Either accepted character passes, so the test holds for both settings of sound.
        char sound = menu.charAt(22);
        assertTrue(sound == '\u5F00' || sound == '\u5173');
        // Lines are CR LF separated; the sound entry is the fifth.
        assertEquals(4, menu.substring(0, 22).split("\r\n", -1).length - 1);
    }

    @Test
    public void b_aboutBookTurnsToItsSecondPageAndWrapsBack() throws Exception {
        Object screen = Phone.screen();
        // Kept so the test can walk the cursor back at its end; c_ relies on SELECT at this cursor
        // starting a new game.
        int cursor = Phone.getInt(screen, "cursor");
        while (Phone.getInt(screen, "cursor") < 6) {
            Phone.press("RIGHT");
        }
        Phone.press("SELECT");
        assertTrue(Phone.await(Phone.state(7), null, 2));
        // With the device's 15 px small font a page holds 11 lines.
        Phone.press("SOFT2");
        // phase holds the first line shown: one turn gives 11, and a second turn wraps to 0, so
        // the book has exactly two pages.
        assertEquals(11, Phone.getInt(screen, "phase"));
        Phone.press("SOFT2");
        assertEquals(0, Phone.getInt(screen, "phase"));
        Phone.press("SOFT1");
        assertTrue(Phone.await(Phone.state(4), null, 2));
        while (Phone.getInt(screen, "cursor") > cursor) {
            Phone.press("LEFT");
        }
    }

    @Test
    public void b_deviceKeysMoveTheMenuCursor() throws Exception {
        Object screen = Phone.screen();
        int cursor = Phone.getInt(screen, "cursor");
        Phone.press("RIGHT");
        assertTrue(Phone.await(cursorIs(cursor + 1), null, 2));
        // DOWN sends -6, which the menu does not take as previous (the default device's -2 would).
        Phone.press("DOWN");
        // If DOWN had moved the cursor back, this LEFT would leave it at cursor - 1 and the wait
        // below would fail.
        Phone.press("LEFT");
        assertTrue(Phone.await(cursorIs(cursor), null, 2));
    }

    @Test
    public void c_newGamePlaysIntroCutsceneAndNoticeAndLandsInStageZero() throws Exception {
        Phone.press("SELECT");
        assertTrue(Phone.await(Phone.state(21), null, 5));
        // SELECT is pressed at every poll to step through the cutscene and notice, for up to 90 s.
        assertTrue(Phone.await(Phone.state(10), "SELECT", 90));
        assertEquals(0, Phone.getInt(Phone.type("GameScreen"), "stageId"));
        Object player = Phone.get(Phone.type("GameScreen"), "player");
        // 60 << 10 is 60 pixels in the 10-bit fixed point used for positions.
        assertEquals(60 << 10, Phone.getInt(player, "posXFixed"));
        assertNotNull(Phone.get(Phone.screen(), "partner"));
        // A frame number one past the last is refused and leaves her boxes as they are.
        int left = Phone.getInt(player, "boxLeft");
        int frame = Phone.getInt(player, "frameFlags");
        Object frames = Phone.get(player, "frameSet");
        // getFrameCount is one past the last valid frame index.
        Phone.call(player, "setFrame", ((Number) Phone.call(frames, "getFrameCount")).intValue());
        assertEquals(left, Phone.getInt(player, "boxLeft"));
        // Puts her frame back so later tests see the usual boxes.
        Phone.call(player, "setFrame", frame);
    }

    @Test
    public void d_stageZeroPlaysItsScriptAndItsExitsLeadToStageTwoWhereThePartnerJoins()
            throws Exception {
        // The heroine's own event opens at rank 0 and leaves rank 1.
        assertTrue(Phone.await(rankIs(1), "SELECT", 20));
        assertTrue(Phone.await(sceneMode(0), "SELECT", 20));
        // Standing 40 px left of actor 5, on its line, is what the test expects to start the
        // sceneMode 21 awaited next.
        standLeftOf(actor(5), 40);
        assertTrue(Phone.await(sceneMode(21), null, 5));
        assertTrue(Phone.await(sceneMode(0), "SELECT", 20));
        // Exit 7 of stage 0 leads to stage 1, and exit 4 there leads to stage 2.
        takeExit(7, 1);
        takeExit(4, 2);
        // On stage 2 the partner (id 2) waits, and coming up to it starts its talk and rank 2.
        final Object partner = actor(2);
        standLeftOf(partner, 20);
        assertTrue(Phone.await(rankIs(2), null, 5));
        assertTrue(Phone.await(sceneMode(0), "SELECT", 20));
        assertTrue((Boolean) Phone.get(partner, "active"));
        assertEquals(0, Phone.getInt(partner, "state"));
    }

    @Test
    public void e_savedProgressComesBackOnContinue() throws Exception {
        Object screen = Phone.screen();
        // SOFT1 returns from play to the menu; one RIGHT and SELECT there run the save, after
        // which the menu is back in gameState 4.
        Phone.press("SOFT1");
        assertTrue(Phone.await(Phone.state(4), null, 3));
        Phone.press("RIGHT");
        Phone.press("SELECT");
        assertTrue(Phone.await(Phone.state(4), null, 10));
        // Zeroing rank means the rank 2 checked below can only come from the load.
        Phone.set(screen, "rank", 0);
        // Save, new game, continue: continue is two entries on.
        Phone.press("RIGHT");
        Phone.press("RIGHT");
        assertEquals(3, Phone.getInt(screen, "cursor"));
        Phone.press("SELECT");
        // Continue passes through the loading state 2 before play resumes in state 10 on the saved
        // stage.
        assertTrue(Phone.await(Phone.state(2), null, 3));
        assertTrue(Phone.await(Phone.state(10), null, 20));
        assertEquals(2, Phone.getInt(Phone.type("GameScreen"), "stageId"));
        assertEquals(2, Phone.getInt(screen, "rank"));
    }

    @Test
    public void f_everyStageLoads() throws Exception {
        for (int stage = 0; stage < 25; stage++) {
            assertTrue(Phone.await(new Phone.Condition() {
                public boolean holds() throws Exception {
                    int state = Phone.getInt(Phone.screen(), "gameState");
                    // A load may settle in any of states 10, 28 or 21, so each one counts as done
                    // before the next load is sent.
                    return state == 10 || state == 28 || state == 21;
                }
            }, null, 20));
            loadStage(stage);
            assertTrue("stage " + stage, Phone.await(new Phone.Condition() {
                public boolean holds() throws Exception {
                    // Only leaving the loading state 2 is required here; which state follows
                    // differs from stage to stage.
                    return Phone.getInt(Phone.screen(), "gameState") != 2;
                }
            }, null, 20));
            assertNotNull(Phone.scene());
            assertNotNull(Phone.get(Phone.type("SceneManager"), "tileMap"));
        }
    }

    @Test
    public void g_tileMapReadsTheStageMap() throws Exception {
        loadStage(0);
        assertTrue(Phone.await(Phone.state(28), null, 20));
        Object map = Phone.get(Phone.type("SceneManager"), "tileMap");
        // 528 px is columns times tile width for stage 0's map.
        assertEquals(528, Phone.call(map, "getWidth"));
        // The four probes each hit a tile of one value: 1, 0, 2 and 3.
        assertEquals(1, Phone.call(map, "getTile", 5, 5));
        assertEquals(0, Phone.call(map, "getTile", 40, 40));
        assertEquals(2, Phone.call(map, "getTile", 100, 250));
        assertEquals(3, Phone.call(map, "getTile", 170, 280));
        // -5 is refused by the bounds check, although -5 divided by the tile width would truncate
        // to column 0.
        assertEquals(0, Phone.call(map, "getTile", -5, 40));
        // 528 equals the width, so it is the first pixel past the right edge.
        assertEquals(0, Phone.call(map, "getTile", 528, 40));
    }

    @Test
    public void h_aSwingReachesAnEnemyStandingTwentyPixelsBelowHer() throws Exception {
        final Object enemy = enemyBesideTheHeroine(5);
        Object player = Phone.get(Phone.type("GameScreen"), "player");
        // Action 35 holds the enemy where it is put.
        Phone.set(enemy, "action", 35);
        Phone.set(enemy, "posXFixed", Phone.getInt(player, "posXFixed"));
        // 20 << 10 puts the enemy 20 pixels lower, at the same x.
        Phone.set(enemy, "posYFixed", Phone.getInt(player, "posYFixed") + (20 << 10));
        final int hp = Phone.getInt(enemy, "hp");
        Phone.set(player, "pendingSkill", 0);
        Phone.set(player, "skillTier", 1);
        Phone.call(player, "castSkill");
        // Any drop in hp within 3 s counts as the swing landing.
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(enemy, "hp") < hp;
            }
        }, null, 3));
        // Frees the pool's one sprite for the next fight.
        Phone.set(Phone.screen(), "gameState", 3);
        // With gameState 3 set and 300 ms passed, as in enemyBesideTheHeroine, the enemy is
        // emptied and unregistered before state 10 resumes play.
        Thread.sleep(300);
        Phone.set(enemy, "hp", 0);
        Phone.call(enemy, "unregister");
        Phone.set(Phone.screen(), "gameState", 10);
    }

    @Test
    public void h_anEnemyHitByTheHeroineIsHitAgainAfterItsStunAndDiesPayingHer() throws Exception {
        final Object enemy = enemyBesideTheHeroine(5);
        Object player = Phone.get(Phone.type("GameScreen"), "player");
        int paid = Phone.getInt(player, "experience");
        int hits = 0;
        // Loops until state 5, the state this test takes for dying; each turn first waits for hurt
        // to clear.
        while (Phone.getInt(enemy, "state") != 5) {
            // The heroine's swing skips a target that is still reeling (hurt).
            assertTrue("hit " + hits, Phone.await(notReeling(enemy), null, 3));
            Phone.call(player, "applyHit", enemy, false, 1);
            hits++;
        }
        // More than one hit shows that the first left it alive and a later one landed after the
        // stun.
        assertTrue(hits > 1);
        assertTrue(Phone.getInt(player, "experience") > paid);
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                // State 6 must follow state 5 within 5 s.
                return Phone.getInt(enemy, "state") == 6;
            }
        }, null, 5));
    }

    @Test
    public void i_anEnemyBesideItsTargetWaitsItsFireIntervalAfterASwing() throws Exception {
        final Object enemy = enemyBesideTheHeroine(5);
        // 10000 hp keeps it alive through repeated swings at her.
        Phone.set(enemy, "hp", 10000);
        Phone.Condition swinging = new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(enemy, "state") == 2;
            }
        };
        assertTrue(Phone.await(swinging, null, 10));
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(enemy, "state") != 2;
            }
        }, null, 5));
        // animTick when the first swing ends; the difference to the start of the next swing is the
        // wait.
        int end = Phone.getInt(Phone.screen(), "animTick");
        assertTrue(Phone.await(swinging, null, 10));
        int wait = Phone.getInt(Phone.screen(), "animTick") - end;
        // Two ticks of slack cover the polling gaps: a fireInterval of 20 needs a wait of at least
        // 18.
        assertTrue("waited " + wait, wait >= Phone.getInt(enemy, "fireInterval") - 2);
    }

    @Test
    public void j_theStageTwentyOneBossPlaysCutsceneBOnItsTwoHundredAndFirstUpdate()
            throws Exception {
        loadStage(21);
        assertTrue(Phone.await(Phone.state(10), null, 20));
        // A load takes the rank from the save, so it is set after it.
        Phone.set(Phone.screen(), "rank", 13);
        // Her hp is raised so she outlasts the boss fight until state 27 starts.
        Phone.set(Phone.get(Phone.type("GameScreen"), "player"), "hp", 100000);
        assertTrue(Phone.await(Phone.state(27), null, 40));
        // The cutscene raised rank from 13 to 14.
        assertEquals(14, Phone.getInt(Phone.screen(), "rank"));
        assertTrue(Phone.await(Phone.state(10), "SELECT", 60));
        // After the cutscene the boss, actor 0, is no longer active.
        assertEquals(false, Phone.get(actor(0), "active"));
    }

    @Test
    public void k_theStageTwelveEnemyTalksAndAtRankSixteenPlaysCutsceneC() throws Exception {
        loadStage(12);
        assertTrue(Phone.await(Phone.state(10), null, 20));
        // From rank 15, the talk started by standing beside actor 2 moves rank to 16, then
        // cutscene C moves it to 17, ending in state 24.
        Phone.set(Phone.screen(), "rank", 15);
        standLeftOf(actor(2), 30);
        assertTrue(Phone.await(rankIs(16), null, 5));
        assertTrue(Phone.await(Phone.state(27), "SELECT", 20));
        assertEquals(17, Phone.getInt(Phone.screen(), "rank"));
        assertTrue(Phone.await(Phone.state(24), "SELECT", 60));
    }

    @Test
    public void l_anEquipmentChestGivesItsPieceOnceAVisit() throws Exception {
        loadStage(1);
        assertTrue(Phone.await(Phone.state(10), null, 20));
        // Cutscene C left rank 17, from which chests give nothing.
        Phone.set(Phone.screen(), "rank", 2);
        // The row is held by reference, so the Condition reads the live count; element 0 of row 2
        // is the count of equipment 2.
        final int[] count = ((int[][]) Phone.get(Phone.type("Player2"), "equipmentCounts"))[2];
        final int before = count[0];
        // Stage 1's first chest, id 5, holds equipment 2.
        standLeftOf(actor(5), 10);
        Phone.press("SELECT");
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return count[0] == before + 1;
            }
        }, null, 3));
        // Two further presses must leave the count at before + 1.
        Phone.press("SELECT");
        Phone.press("SELECT");
        assertEquals(before + 1, count[0]);
    }

    @Test
    public void m_chapterTwoExitsLeadThroughItsMiddleStages() throws Exception {
        loadStage(13);
        assertTrue(Phone.await(Phone.state(28), null, 20));
        // A ring's bonus, and a collar's 2 for the partner, outlast the save and load of an exit.
        Object player = Phone.get(Phone.type("GameScreen"), "player");
        int[][] counts = (int[][]) Phone.get(Phone.type("Player2"), "equipmentCounts");
        // Stocks one each of equipment 12 and 20 before equipItem wears them.
        counts[12][0] = 1;
        counts[20][0] = 1;
        Phone.call(player, "equipItem", 12, true);
        Phone.call(player, "equipItem", 20, true);
        int damage = Phone.getInt(player, "baseDamage");
        // Stage 13's exit is id 3; a middle stage's is id 2.
        takeExit(3, 14);
        // The player is fetched again after the exit, and her baseDamage must match the value
        // taken before it.
        assertEquals(damage, Phone.getInt(Phone.get(Phone.type("GameScreen"), "player"),
                "baseDamage"));
        Object partner = Phone.get(Phone.screen(), "partner");
        // The collar's bonus shows as baseDamage exactly two above attackLevel.
        assertEquals(Phone.getInt(partner, "attackLevel") + 2, Phone.getInt(partner, "baseDamage"));
        loadStage(16);
        assertTrue(Phone.await(Phone.state(10), null, 20));
        takeExit(2, 17);
    }

    /**
     * In play on stage 0, with the partner out and the heroine too strong to fall, puts an enemy
     * of the spawn zone's type beside her the way a Spawner does.
     */
    private static Object enemyBesideTheHeroine(int type) throws Exception {
        Object screen = Phone.screen();
        // Presses SELECT until play, state 10, is reached.
        assertTrue(Phone.await(Phone.state(10), "SELECT", 20));
        // gameState 3 for 300 ms lets the fields below be set while the state is away from play;
        // 10 is restored at the end.
        Phone.set(screen, "gameState", 3);
        Thread.sleep(300);
        Object player = Phone.get(Phone.type("GameScreen"), "player");
        Phone.set(player, "hp", 100000);
        // State 6 takes the partner out of the fight.
        Phone.set(Phone.get(screen, "partner"), "state", 6);
        Object enemy = Phone.call(Phone.scene(), "fetchActor", type, -1);
        // >> 10 turns fixed point back to pixels: the enemy starts 16 px right of her and 8 px
        // below her.
        Phone.call(enemy, "reset", 0, (Phone.getInt(player, "posXFixed") >> 10) + 16,
                (Phone.getInt(player, "posYFixed") >> 10) + 8, 0);
        Phone.set(enemy, "colorIndex", 0);
        Phone.call(enemy, "applyStats");
        Phone.set(screen, "gameState", 10);
        return enemy;
    }

    private static Phone.Condition notReeling(final Object enemy) {
        return new Phone.Condition() {
            public boolean holds() throws Exception {
                return !(Boolean) Phone.get(enemy, "hurt");
            }
        };
    }

    private static Object actor(int id) throws Exception {
        // actorList is indexed by actor id, as the exit and chest ids used above assume.
        return ((Object[]) Phone.get(Phone.scene(), "actorList"))[id];
    }

    /** Puts the heroine that many pixels left of an actor, on its line. */
    private static void standLeftOf(Object actor, int pixels) throws Exception {
        Object player = Phone.get(Phone.type("GameScreen"), "player");
        // pixels << 10 converts to the 10-bit fixed point; y is copied so she stands on the
        // actor's line.
        Phone.set(player, "posXFixed", Phone.getInt(actor, "posXFixed") - (pixels << 10));
        Phone.set(player, "posYFixed", Phone.getInt(actor, "posYFixed"));
    }

    /** Stands the heroine on the exit with that id and presses fire until the next stage plays. */
    private static void takeExit(int id, final int stageId) throws Exception {
        // Zero pixels puts her exactly on the exit's position.
        standLeftOf(actor(id), 0);
        assertTrue(Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(Phone.type("GameScreen"), "stageId") == stageId;
            }
        }, "SELECT", 10));
        // stageId changes before the new stage is playable, so play (state 10) is awaited as well.
        assertTrue(Phone.await(Phone.state(10), null, 20));
    }

    /** Sends the game to its loading state for the given stage, as an exit or the map does. */
    private static void loadStage(int stageId) throws Exception {
        Phone.set(Phone.type("GameScreen"), "stageId", stageId);
        Phone.set(Phone.screen(), "phase", 0);
        // gameState is set last, so stageId and phase are already in place when the loading state
        // 2 begins.
        Phone.set(Phone.screen(), "gameState", 2);
    }

    private static Phone.Condition cursorIs(final int cursor) {
        return new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(Phone.screen(), "cursor") == cursor;
            }
        };
    }

    private static Phone.Condition rankIs(final int rank) {
        return new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(Phone.screen(), "rank") == rank;
            }
        };
    }

    private static Phone.Condition sceneMode(final int mode) {
        return new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt(Phone.scene(), "sceneMode") == mode;
            }
        };
    }
}
