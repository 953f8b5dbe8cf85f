/*
 * Places up to eight enemies for one stage of the scene's actor data. loadStage decodes the stage
 * record, sets the shared center and spread, and has computeSlotPositions lay out eight spawn
 * points away from the player. Each non-zero type byte then goes through spawnEnemy, which fetches
 * an actor from the scene and stores it in the first free entry of enemies. state is 2 after
 * loading; updateState later sets it to 0 or 1 from slotCount.
 */
package game.engine;

public final class Spawner {
   public int slotCount;
   public int slotType;
   public int slotFlip;
   public int stageIndex;
   public int state;
   public Enemy[] enemies;
   public byte spawnedCount;
   public GameScreen game;
   public static boolean active;
   private int spawnSide;
   /**
    * Shared by all Spawners; computeSlotPositions shifts them, so loadStage must set them again
    * before each layout.
    */
   public static int centerX;
   public static int centerY;
   private int spreadOffset;
   private int[] slotX = new int[8];
   private int[] slotY = new int[8];
   int extraX1;
   int extraY1;
   int extraX2;
   int extraY2;
   // x/y offsets of the first six spawn slots, one row per quadrant of the player
   public static final int[][] spawnOffsets = new int[][]{{30, 15, 23, 8, 10, 30, 40, 5, 0, 10, 10, 0}, {-30, 15, -23, 8, -10, 30, -40, 5, 0, 10, -10, 0}, {30, -15, 23, -8, 10, -30, 40, -5, 0, -10, 10, 0}, {-30, -15, -23, -8, -10, -30, -40, -5, 0, -10, -10, 0}};

   public Spawner(GameScreen gs) {
      this.enemies = new Enemy[8];
      this.game = gs;
      active = false;
   }

   private void computeSlotPositions() {
      int _idx = 0;
      int _px = GameScreen.player.posXFixed >> 10;
      int _py = GameScreen.player.posYFixed >> 10;
      // The player's pixel position picks the row: 0 when at or above-left of center, 1 when right
      // of and above it, 2 when left of and below it, 3 in every other case. Each row's offsets
      // place slots on the side away from the player.
      if (_px <= centerX && _py <= centerY) {
         _idx = 0;
         // spawnSide is later passed as the frame to Sprite.reset: bit 31 mirrors the sprite and
         // the low bits choose frame 0 or 1.
         this.spawnSide = Integer.MIN_VALUE;
      } else if (_px <= centerX || _py >= centerY) {
         if (_px >= centerX || _py <= centerY) {
            _idx = 3;
            this.spawnSide = 1;
         } else {
            _idx = 2;
            this.spawnSide = -2147483647;
         }
      } else {
         _idx = 1;
         this.spawnSide = 0;
      }

      // Bounds 0..200 give center 100 and spread 50; the center moves to 50 and row 0 puts slot 0
      // at x 80.
      centerX -= this.spreadOffset;
      centerY -= this.spreadOffset;
      this.slotX[0] = centerX + spawnOffsets[_idx][0];
      this.slotY[0] = centerY + spawnOffsets[_idx][1];
      this.slotX[1] = centerX + spawnOffsets[_idx][2];
      this.slotY[1] = centerY + spawnOffsets[_idx][3];
      this.slotX[2] = centerX + spawnOffsets[_idx][4];
      this.slotY[2] = centerY + spawnOffsets[_idx][5];
      this.slotX[3] = centerX + spawnOffsets[_idx][6];
      this.slotY[3] = centerY + spawnOffsets[_idx][7];
      this.slotX[4] = centerX + spawnOffsets[_idx][8];
      this.slotY[4] = centerY + spawnOffsets[_idx][9];
      this.slotX[5] = centerX + spawnOffsets[_idx][10];
      this.slotY[5] = centerY + spawnOffsets[_idx][11];
      // Slots 6 and 7 take the two fixed points from the stage record in random order.
      switch(GameMIDlet.randomBelow(2)) {
      case 0:
         this.slotX[6] = this.extraX1;
         this.slotY[6] = this.extraY1;
         this.slotX[7] = this.extraX2;
         this.slotY[7] = this.extraY2;
         break;
      case 1:
         this.slotX[6] = this.extraX2;
         this.slotY[6] = this.extraY2;
         this.slotX[7] = this.extraX1;
         this.slotY[7] = this.extraY1;
      }

   }

   /**
    * Layout: bytes 2-9 hold two points and bytes 10-17 hold signed area bounds, low byte first.
    * Bytes 18-25 hold eight slot types, where 0 means empty.
    */
   public final void loadStage(int index) {
      active = true;
      this.stageIndex = index;
      byte[] actorBytes = this.game.scene.actorData[index];
      int _x0 = GameMIDlet.bytesToSignedInt(actorBytes, 10, 2);
      int _x1 = GameMIDlet.bytesToSignedInt(actorBytes, 14, 2);
      int _y0 = GameMIDlet.bytesToSignedInt(actorBytes, 12, 2);
      int _y1 = GameMIDlet.bytesToSignedInt(actorBytes, 16, 2);
      centerX = (_x0 + _x1) / 2;
      centerY = (_y0 + _y1) / 2;
      // The spread is a quarter of the area's width.
      this.spreadOffset = (_x1 - _x0) / 4;
      this.extraX1 = GameMIDlet.bytesToInt(actorBytes, 2, 2);
      this.extraY1 = GameMIDlet.bytesToInt(actorBytes, 4, 2);
      this.extraX2 = GameMIDlet.bytesToInt(actorBytes, 6, 2);
      this.extraY2 = GameMIDlet.bytesToInt(actorBytes, 8, 2);
      this.computeSlotPositions();
      // Reseeds the shared random source when animTick % 5 is below 1, such as on ticks 0, 5 and
      // 10.
      if (this.game.animTick % 5 < 1) {
         GameMIDlet.random.setSeed(System.currentTimeMillis());
      }

      this.spawnedCount = 0;
      this.slotCount = 8;

      for(int i = 0; i < 8; ++i) {
         this.slotType = actorBytes[18 + i];
         if (this.slotType != 0) {
            // types above 100 carry the alternate color
            if (this.slotType > 100) {
               // For example 103 becomes type 3 with slotFlip 1.
               this.slotType %= 100;
               this.slotFlip = 1;
            } else {
               this.slotFlip = 0;
            }

            if (this.spawnEnemy(this.slotType, i, this.slotFlip)) {
               ++this.spawnedCount;
            }
         }
      }

      this.state = 2;
   }

   public final void updateState() {
      if (this.slotCount == 0) {
         this.state = 0;
      } else {
         this.state = 1;
      }

   }

   public final boolean spawnEnemy(int enemyType, int slotIdx, int colorId) {
      int _slot;
      // Finds the first free entry; with all eight taken nothing is spawned.
      for(_slot = 0; _slot < this.enemies.length && this.enemies[_slot] != null; ++_slot) {
      }

      if (_slot < this.enemies.length) {
         this.enemies[_slot] = (Enemy)this.game.scene.fetchActor(enemyType, -1);
         // A null actor leaves the entry free and reports failure.
         if (this.enemies[_slot] != null) {
            // reset receives palette 0, then colorIndex is overwritten with the slot's color
            // before applyStats; blinkTimer 4 makes the new enemy blink.
            this.enemies[_slot].reset(this.spawnSide, this.slotX[slotIdx], this.slotY[slotIdx], 0);
            this.enemies[_slot].colorIndex = colorId;
            this.enemies[_slot].applyStats();
            this.enemies[_slot].blinkTimer = 4;
            return true;
         }
      }

      return false;
   }
}
