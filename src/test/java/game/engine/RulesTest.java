/*
 * Checks save records, damage and experience rules, movement, the actor search, the text ring and
 * the number readers. It uses the test loader's own copies of the game classes, whose static
 * fields are kept apart from those of the game running in the emulator. start builds one
 * GameScreen with a SceneManager, a Player2 and a SoldierUnit partner, which every test shares.
 * Each test sets the fields it depends on rather than trusting what another test left.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the game's own classes. MicroEmulator's device must be up for
 * the canvas and fonts, so the emulator is started first.
 */
public class RulesTest {
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // A fixed seed makes the random rolls repeatable.
        GameMIDlet.random = new java.util.Random(1);
        screen = new GameScreen(null);
        screen.stop();
        screen.scene = new SceneManager();
        GameScreen.player = new Player2(0, null, screen);
        screen.partner = new SoldierUnit(1, null, screen);
    }

    @Test
    public void saveRecordGivesBackWhatWasSaved() {
        Player2 player = GameScreen.player;
        player.resetState();
        player.level = 7;
        player.experience = 123456;
        player.hp = 70000;
        player.skillUses[3] = 304;
        player.skillSlotB = -1;
        player.equipSlots[2] = 14;
        screen.rank = 9;
        screen.partner.level = 4;
        screen.partner.hp = 55;
        screen.partner.attackLevel = 12;
        screen.partner.state = 6;
        Player2.consumableCounts[3][0] = 9;
        byte[] record = player.serialize();
        // The record fills exactly GameScreen.recordSize bytes.
        assertEquals(GameScreen.recordSize, record.length);

        // Everything is cleared before loading, so the asserts can pass only from the record.
        player.resetState();
        screen.partner.initStats();
        screen.partner.state = 0;
        // Both loadState passes, with 2 and with 3, are run; the asserts below then cover heroine,
        // partner, rank and item counts.
        player.loadState(record, 2);
        player.loadState(record, 3);
        assertEquals(7, player.level);
        assertEquals(123456, player.experience);
        assertEquals(70000, player.hp);
        assertEquals(304, player.skillUses[3]);
        assertEquals(-1, player.skillSlotB);
        assertEquals(14, player.equipSlots[2]);
        assertEquals(9, screen.rank);
        assertEquals(9, Player2.consumableCounts[3][0]);
        assertEquals(4, screen.partner.level);
        assertEquals(55, screen.partner.hp);
        assertEquals(12, screen.partner.attackLevel);
        assertEquals(6, screen.partner.state);
    }

    @Test
    public void theFirstSaveOnAFreshStoreIsKept() throws Exception {
        // Opening with create and then closing makes sure the store exists, so the delete that
        // follows does not throw for a missing store, and the save lands on an empty store.
        javax.microedition.rms.RecordStore.openRecordStore("MagicGirl", true).closeRecordStore();
        javax.microedition.rms.RecordStore.deleteRecordStore("MagicGirl");
        GameScreen.soundOn = true;
        screen.saveRecord(1);
        GameScreen.soundOn = false;
        // Sound is switched off before loading, so only the saved setting can turn it back on.
        screen.loadSettings(1);
        assertTrue(GameScreen.soundOn);
        javax.microedition.rms.RecordStore.deleteRecordStore("MagicGirl");
    }

    @Test
    public void aSavedPartnerPastLevelThreeRisesOneLevelAtItsNextThreshold() {
        Player2 player = GameScreen.player;
        SoldierUnit partner = screen.partner;
        partner.initStats();
        Enemy enemy = new Enemy(5, null, screen);
        enemy.experience = 42;
        // 42 experience lifts a freshly initialised partner to level 4.
        enemy.giveExperience(partner);
        assertEquals(4, partner.level);
        byte[] record = player.serialize();

        // A new partner, so its level and experience come from the record alone.
        screen.partner = new SoldierUnit(1, null, screen);
        screen.partner.initStats();
        player.loadState(record, 3);
        // Tops its experience up to exactly 60, the next threshold, which must give level 5 and a
        // next threshold of 91.
        enemy.experience = 60 - screen.partner.experience;
        enemy.giveExperience(screen.partner);
        assertEquals(5, screen.partner.level);
        assertEquals(91, screen.partner.nextLevelExp);
    }

    @Test
    public void armorAtOrAboveTheHitLeavesOneToThree() {
        Enemy enemy = new Enemy(5, null, screen);
        enemy.baseDamage = 10;
        screen.partner.armor = 10;
        screen.partner.hp = 40;
        // Twenty seeded hits with armor equal to baseDamage 10 must each deal 1 to 3.
        for (int i = 0; i < 20; i++) {
            enemy.applyHit(screen.partner, false, 1);
            assertTrue(screen.partner.damage >= 1 && screen.partner.damage <= 3);
        }
        screen.partner.armor = 2;
        // With randRange 0 the hit is exact: 10 damage less 2 armor leaves 8.
        enemy.randRange = 0;
        enemy.applyHit(screen.partner, false, 1);
        assertEquals(8, screen.partner.damage);
    }

    @Test
    public void aKillPaysTheHeroOnceAndLevelsHerUp() {
        Player2 player = GameScreen.player;
        player.resetState();
        // Equipment slot 0 and baseDamage 4 set her hit; any damage of 2 to 4 kills the 1-hp
        // enemy, shown by state 5.
        player.equipSlots[0] = 0;
        player.baseDamage = 4;
        screen.rank = 0;
        Enemy enemy = new Enemy(5, null, screen);
        enemy.hp = 1;
        enemy.experience = 20;
        enemy.state = 0;
        player.applyHit(enemy, false, 1);
        assertTrue(enemy.damage >= 2 && enemy.damage <= 4);
        assertEquals(5, enemy.state);
        // 20 passes the first threshold of 14, so she reaches level 2.
        assertEquals(2, player.level);
        assertEquals(20, player.experience);
        // A second hit on the dead enemy pays nothing more.
        player.applyHit(enemy, false, 1);
        assertEquals(20, player.experience);
    }

    @Test
    public void theSlowingRingSlowsSomeOfTheEnemiesItHits() {
        Player2 player = GameScreen.player;
        player.resetState();
        player.equipSlots[2] = 15;
        Enemy enemy = new Enemy(5, null, screen);
        boolean slowed = false;
        // hp is refilled and action cleared each turn, so action 33 can only come from the hit
        // just made; 100 tries are allowed.
        for (int i = 0; i < 100 && !slowed; i++) {
            enemy.hp = 1000;
            enemy.action = 0;
            player.applyHit(enemy, false, 1);
            slowed = enemy.action == 33;
        }
        assertTrue(slowed);
    }

    @Test
    public void stepTowardsMovesTheLongerAxisByTheStepLength() {
        Unit unit = new Unit(2, null, screen);
        unit.moveSpeed = 4096;
        // x is the longer axis (10240 against 5120) and gets the full step of 4096; y gets 4096 *
        // -5120 / 10240 = -2048.
        assertEquals(2, unit.stepTowards(10240, -5120));
        assertEquals(4096, unit.speedX);
        assertEquals(-2048, unit.speedY);
        // A target 1000 away, under one step of 4096, returns 0.
        assertEquals(0, unit.stepTowards(1000, 0));
    }

    @Test
    public void aNegativeAccelerationIsCappedOnItsOwnSide() {
        Unit unit = new Unit(2, null, screen);
        unit.maxSpeedX = 7372;
        unit.maxSpeedY = 7372;
        unit.accelX = -100;
        unit.accelY = -8000;
        unit.updatePhysics();
        // -100 is inside the cap and kept; -8000 is past it and stops at -7372, the cap taken on
        // the negative side.
        assertEquals(-100, unit.speedX);
        assertEquals(-7372, unit.speedY);
    }

    @Test
    public void theNearestActorToAnEnemyIsAnotherInTheBand() {
        SceneManager scene = new SceneManager();
        scene.game = screen;
        for (int i = 0; i < 3; i++) {
            Enemy enemy = new Enemy(5, null, screen);
            enemy.slot = 10 + i;
            // The three enemies stand at 0, 30 and 60 px on x, with slots 10 to 12.
            enemy.posXFixed = i * 30 << 10;
            SceneManager.actors[i] = enemy;
        }
        scene.activeEnd = 3;
        // Actor 0 finds index 1, 30 px away, rather than itself.
        assertEquals(1, scene.findNearestActor((Unit) SceneManager.actors[0]));
        assertEquals(0, scene.findNearestActor(GameScreen.player));
    }

    @Test
    public void textRingDropsTheOldestWhenFull() {
        SceneManager scene = new SceneManager();
        scene.resetTextRing();
        for (int token = 0; token < SceneManager.textRingSize; token++) {
            scene.pushText(token);
        }
        // Twelve pushed into twelve slots: the first is lost, eleven remain in order.
        for (int token = 1; token < SceneManager.textRingSize; token++) {
            assertEquals(token, scene.popText());
        }
        // Once the eleven are read, the ring reports textEmpty.
        assertEquals(SceneManager.textEmpty, scene.popText());
    }

    @Test
    public void readersAndMath() throws Exception {
        // isqrt(10) is 3 and isqrt(13) is 4, so results are not simply floored: a root of about
        // 3.61 comes out as 4.
        assertEquals(3, GameMIDlet.isqrt(10));
        assertEquals(4, GameMIDlet.isqrt(13));
        // Sine and cosine are scaled so that 1 is 1024; minus a half comes back as -511, not -512.
        assertEquals(-511, GameMIDlet.sinDegrees(210));
        assertEquals(-511, GameMIDlet.cosDegrees(120));
        assertEquals(1024, GameMIDlet.sinDegrees(90));
        byte[] bytes = {(byte) 0x78, (byte) 0x56, (byte) 0xFF};
        // Bytes are little-endian: 0x78 then 0x56 read as 0x5678.
        assertEquals(0x5678, GameMIDlet.bytesToInt(bytes, 0, 2));
        assertEquals(255, GameMIDlet.bytesToInt(bytes, 2, 1));
        // The lone 0xFF is 255 unsigned and -1 signed.
        assertEquals(-1, GameMIDlet.bytesToSignedInt(bytes, 2, 1));
        java.io.InputStream in = new java.io.ByteArrayInputStream(new byte[] {(byte) 0xFF,
                (byte) 0xFF, 0x34, 0x12, 1, 0, 0, 0});
        // readShort is signed and little-endian: FF FF gives -1 and 34 12 gives 0x1234; readInt
        // then reads 01 00 00 00 as 1.
        assertEquals(-1, GameMIDlet.readShort(in));
        assertEquals(0x1234, GameMIDlet.readShort(in));
        assertEquals(1, GameMIDlet.readInt(in));
        // A stream that hands over one byte a read still fills the short.
        java.io.InputStream trickle = new java.io.ByteArrayInputStream(new byte[] {0x78, 0x56}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(0x5678, GameMIDlet.readShort(trickle));
    }
}
