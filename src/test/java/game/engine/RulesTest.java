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
        screen = new GameScreen(null);
        screen.stop2();
        GameScreen.player = new Player2(0, null, screen);
        screen.partner = new SoldierUnit(1, null, screen);
    }

    @Test
    public void saveRecordGivesBackWhatWasSaved() {
        Player2 player = GameScreen.player;
        player.resetState();
        player.level = 7;
        player.moveAccum = 123456;
        player.hp = 70000;
        player.skillUses[3] = 304;
        player.skillSlotB = -1;
        player.equipSlots[2] = 14;
        screen.rank = 9;
        screen.partner.level = 4;
        screen.partner.hp = 55;
        screen.partner.attackLevel = 12;
        screen.partner.tileY = 6;
        Player2.consumableCounts[3][0] = 9;
        byte[] record = player.serialize();
        assertEquals(GameScreen.recordSize, record.length);

        player.resetState();
        screen.partner.initStats();
        screen.partner.tileY = 0;
        player.loadState(record, 2);
        player.loadState(record, 3);
        assertEquals(7, player.level);
        assertEquals(123456, player.moveAccum);
        assertEquals(70000, player.hp);
        assertEquals(304, player.skillUses[3]);
        assertEquals(-1, player.skillSlotB);
        assertEquals(14, player.equipSlots[2]);
        assertEquals(9, screen.rank);
        assertEquals(9, Player2.consumableCounts[3][0]);
        assertEquals(4, screen.partner.level);
        assertEquals(55, screen.partner.hp);
        assertEquals(12, screen.partner.attackLevel);
        assertEquals(6, screen.partner.tileY);
    }
}
