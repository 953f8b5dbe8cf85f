/*
 * Runs a full-screen MIDP game: a background thread requests a repaint about every frameDelay ms,
 * and paint dispatches on gameState to the splash, loader, menus, book pages, scene play, item and
 * shop panels, intro scroll, cutscenes and notices, then advances animTick. Key events become
 * action bits, kept both as keyState/prevKeys for edge tests in isActionPressed and in a
 * three-slot ring read by pollKey. Most screens draw and read input in one call, and they change
 * screen by setting gameState and zeroing phase, the shared step counter. Progress and the sound
 * setting live in one RMS record at fixed byte offsets.
 */
package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Set by hideNotify while a cutscene (state 27) is showing; paint then blacks out the whole
     * screen once and clears the flag before the cutscene draws again.
     */
    public boolean clearScreen;
    /**
     * saveRecord creates and rewrites exactly this many bytes, and loadSettings reads offsets 0,
     * 41, 43, 47, 48 and 114, all inside the fixed 116-byte part; the rest grows with the row
     * counts of the two count tables.
     */
    public static final int recordSize = 116 + Player2.consumableCounts.length + Player2.equipmentCounts.length; // 获取总存档大小

    int rowsVisible = 3; // 物品列表可见行数
    /**
     * In paintItemList, cursor is the first row of the visible page (a multiple of rowsVisible)
     * and this is the highlighted row within that page, so the chosen entry is listIndices[cursor
     * + scrollOffset]. In paintMagicMenu it is the element row 0–3, and item menu state 8 binds
     * that row.
     */
    int scrollOffset = 0; // 物品列表滚动偏移
    /**
     * Highlighted entry of the open paintOptionBox; callers set it back to 0 after each choice, so
     * every option box opens on its first entry.
     */
    int subMenuIndex = 0; // 子菜单光标索引
    /**
     * In the shop (gameState 23) the same field means 0 option box, 1 buy list, 2 buy confirm, 3
     * sell list and 4 sell confirm. Item menu states 5 to 8 draw only an option box, without the
     * panel.
     */
    public int menuState = 0; // 菜单状态: 0=属性,1=物品,2=魔法,3=装备,4=伙伴属性,5~8=子菜单
    /**
     * Option boxes list these arrays in order, so subMenuIndex is a position in the array shown;
     * paintOptionBox sizes its box by comparing the array reference itself against itemMenuLabels.
     */
    public static final String itemMenuLabels[] = {"使用","快捷键","丢弃","取消"}; // 物品菜单标签
    public static final String keyMenuLabels[] = {"*键","0键","#键"}; // 快捷键菜单标签
    public static final String equipMenuLabels[] = {"装备","丢弃","取消"}; // 装备菜单标签
    public static final String keyNumberLabels[] = {"3键","6键","9键"}; // 数字键菜单标签
    public static final String shopLabels[] = {"买入","卖出","取消"}; // 商店菜单标签
    public static final String buyLabels[] = {"买入","取消"}; // 买入菜单标签
    public static final String sellLabels[] = {"卖出","取消"}; // 卖出菜单标签
    public static final String okCancelLabels[] = {"确定","取消"}; // 确定/取消标签
    public static final String okCancelReviveLabels[] = {"确定","取消","复活"}; // 确定/取消/复活标签
    /**
     * Written only by item menu state 8, which keeps each key label on at most one slot: any slot
     * already showing the chosen label is reset before the selected slot takes it. paintMagicMenu
     * draws these strings as they are.
     */
    public static final String equippedKeys[] = new String[4]; // 4个魔法槽对应快捷键的显示文本 (e.g., "3键", "无", ...)
    /**
     * Holds the same binding as a number, the position in keyNumberLabels (0–2) or -1 when
     * cleared, kept in step with equippedKeys.
     */
    public static final int equippedKeyIndex[] = new int[4]; // 4个魔法槽对应的快捷键索引 (e.g., 0, -1, ...)
    /**
     * Read from record byte 48 by loadSettings(1) and written back by saveRecord(1); while it is
     * false, playSound returns without touching any player.
     */
    public static boolean soundOn; // 音乐开关
    /**
     * Start time of the current splash phase; paintSplash compares elapsed time with 2200, 1700
     * and 6000 ms before moving on.
     */
    public long splashStart;
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size constants of
     * Font; fontHeight and charWidth are measured from this font once, at class load.
     */
    public static Font font = Font.getFont(0,0,8);
    /**
     * Blocks 0–3 of g.bin, loaded in splash phase 0 and set to null when phase 3 ends.
     */
    private Image splashImages[] = new Image[4]; // 开场画面
    private Image introImage; // 开场图像
    /**
     * Block 5 of g.bin, drawn at the origin behind the start and chapter menus.
     */
    private Image menuBackground;
    /**
     * Built from text block 2 with the char at index 22 replaced by one of two literals chosen by
     * soundOn; the same splice runs again each time main menu option 4 toggles sound. Lines are CR
     * LF separated, and drawWrappedText shows only the one at index cursor.
     */
    public String settingsMenuText; // 主菜单文本 (含音乐开关)
    /**
     * 2 when the main menu is reached from the splash (or the canvas was hidden during it), so the
     * cursor wrap skips entries 0 and 1; 0 when it is reached from play.
     */
    public int menuMinIndex; // 菜单最小索引
    /**
     * Text block 3; line n is the caption shown for start or chapter menu entry n.
     */
    public String mainMenuText; // 章节菜单文本
    /**
     * Cached text for paintBook and paintIntro; set to null whenever those screens end, so the
     * next visit reloads the block.
     */
    public String pageText;
    /**
     * Lines of the current cutscene or notice, read in pairs by paintDialog: tickCounter picks the
     * first line and tickCounter + 1 the second. Set to null at the end of each cutscene.
     */
    public String dialogLines[] = new String[35];
    /**
     * True when record byte 0 is nonzero, set true after a mode-2 save, and set false when a new
     * game, chapter or level is started; main menu option 2 asks for confirmation only while it is
     * true.
     */
    public boolean hasSave; // 是否有存档记录
    /**
     * Sprite sheet block 18, loaded once in loadResources and shared by every panel; frame 16 is
     * drawn at whatever entry is highlighted.
     */
    public static ActorSprites spriteSheet; // 角色精灵表
    /**
     * Logical screen size used for layout; several screens still fill a fixed 176 x 208 area
     * instead.
     */
    public static int screenWidth = 176; // 屏幕宽度
    public static int screenHeight = 204; // 屏幕高度
    public static GameMIDlet midlet; // GameMIDlet 引用
    /**
     * Set in the constructor and is the same object as this; several methods here read fields
     * through it.
     */
    public static GameScreen instance; // 单例引用
    /**
     * Assigned by createScene for sprite id 0; the menus, shop and save code read its stats and
     * coins.
     */
    public static Player2 player; // 玩家角色实例
    /**
     * Assigned by createScene for sprite id 1; read by the partner page and the heal shop.
     */
    public SoldierUnit partner; // 战友角色实例
    /**
     * Values handled here: 1 splash, 2 loading, 4 main menu, 6 and 7 book pages, 10 play, 12 item
     * menu, 21 intro scroll, 22 timed message, 23 shop, 24 start menu, 25 chapter menu, 26 level
     * list, 27 cutscene, 28 notice. Any other value draws nothing.
     */
    public int gameState; // 游戏当前状态 (e.g., 1=开场, 2=载入, 4=主菜单)
    /**
     * Updated every frame in states 10, 21, 24, 25, 26 and 28, so main menu option 0 returns to
     * whichever of these was shown last.
     */
    public int lastState; // 上一个游戏状态
    /**
     * Action bits before the latest key change; isActionPressed reports a bit as new only when it
     * is set in keyState and clear here.
     */
    public int prevKeys; // 上一帧按键状态
    /**
     * Action bits of the key last pressed, from keyCodeToAction; keyReleased zeroes it whichever
     * key was released.
     */
    public int keyState; // 当前按键状态
    public SceneManager scene; // 场景管理器
    /**
     * Frame counter bumped after every paint that completes without an exception. It drives the
     * arrow bob (period 6), the walker loop, and states 12 and 23, which draw the scene only on
     * the frame where it equals 1.
     */
    public int animTick; // 动画计时器
    protected long frameDelay = 100; // 帧延时(ms)
    protected volatile Thread thread; // 游戏主线程
    protected volatile boolean running; // 线程是否运行
    protected volatile boolean painting; // 是否正在绘制
    /**
     * Shared step counter used by the splash, the loader, book paging (first line shown), the
     * intro scroll, cutscene frame timing, the notice, the heal animation and the timed message.
     * State changes here set it to 0 so the next screen starts from its first step.
     */
    public int phase; // 当前流程阶段
    /**
     * Highest reachable start menu entry, kept in record byte 47; the start menu cursor wraps
     * between 0 and this value.
     */
    public int maxIndex; // 菜单最大索引
    /**
     * Chosen start or chapter menu entry, kept in record byte 114; paintNotice shows line
     * selection of text block 9.
     */
    public int selection; // 来自 record[114] 的选择索引
    /**
     * Stage the loader builds, kept in record byte 41 as a single byte, so it must stay within
     * 0–127 to read back unchanged. State 27 also uses it to pick cutscene A (0), B (21) or C
     * (12).
     */
    public static int stageId; // 当前关卡ID (来自 record[41])
    /**
     * Record byte 43. Stage 0 with rank 0 plays the intro scroll first, and rank 2 or more enables
     * the partner arrows and page in the attributes screen.
     */
    public int rank; // 来自 record[43]
    public int partnerQuest;
    public int chestQuest;
    public int tradeQuest;
    /**
     * Highlighted entry of the current screen; its range depends on the screen: menuMinIndex–7,
     * 0–maxIndex, 0–7, 0 to count − 1, 0–3 in the magic menu, or a page start in lists.
     */
    public int cursor; // 菜单光标索引
    /**
     * pushKey and pollKey use keyQueue as a ring: keyQueueHead is the next write slot,
     * keyQueueTail the next read slot, and they are equal when it is empty. A write that makes
     * them equal pushes the tail on and drops the oldest entry, so at most keyQueueSize − 1 = 2
     * unread keys are kept.
     */
    public static int keyQueueSize = 3; // 按键队列大小
    protected static int keyQueue[] = new int[keyQueueSize]; // 按键队列
    protected static int keyQueueHead = 0; // 按键队列头
    protected static int keyQueueTail = 0; // 按键队列尾
    /**
     * Row pitch for lists, option boxes and book pages.
     */
    public static final int fontHeight = font.getHeight(); // 字体高度
    /**
     * Width of one CJK glyph; paintMessageBox makes its box five of these wide.
     */
    public static final int charWidth = font.stringWidth("汉"); // 汉字宽度
    /**
     * While true, paintMainMenu shows the clear-progress question instead of the menu and reads
     * only the two soft key actions.
     */
    private boolean confirmClearProgress; // 确认清除进度标志
    /**
     * Step count of the second walker: copied from animTick while it walks, held during its pause,
     * then advanced one per frame.
     */
    int animCounter = 0; // 行走动画的位置计数
    /**
     * Set to 2 by playSound and decremented every frame by tickSound; the current sound is
     * considered for release only once this is below 0.
     */
    public static int soundTimer; // 音效计时
    public static int soundCount = 8; // 最大音效资源
    /**
     * One realized MIDI player per block of u.bin; a slot stays null if its block failed to load,
     * and stop() drops the whole array.
     */
    public static Player sounds[] = new Player[soundCount]; // 音效播放器数组
    /**
     * Index in sounds of the last started sound, or -1; tickSound sets it back to -1 after
     * deallocating that player.
     */
    public static int playingSound = -1; // 当前播放音效ID
    /**
     * Level count and first stage id for paintLevelList, set by paintChapterMenu; for example
     * count 5 with base 13 lists stages 13 to 17.
     */
    int levelCount;
    int levelBase;
    /**
     * Marker position (x, y) for start and chapter menu entries 0–7, indexed by cursor.
     */
    public static final int[][] menuPositions = {
        {43, 133},
        {2, 103},
        {2, 57},
        {67, 92},
        {134, 101},
        {124, 57},
        {61, 44},
        {32, 17}
    };
    /**
     * x of the rising sprite in cutscene C; starts at screen centre and moves 3 px per frame, left
     * for nine frames then right for nine.
     */
    int shakeX;
    /**
     * Number of valid entries at the front of listIndices; paintItemList rebuilds it from zero
     * every frame.
     */
    public int listCount;
    public int listCapacity;
    /**
     * Table row numbers of the entries shown, in table order; addListIndex appends without a bound
     * check, so at most listCapacity (50) rows can be listed.
     */
    public int[] listIndices;
    /**
     * Row labels of the player attributes page, drawn one per fontHeight from y 58.
     */
    public static final String statLabels[] = {"苏菲", "等级", "经验", "状态"};
    public static final String partnerStatLabels[] = {"诺尔", "等级", "经验", "状态"};
    /**
     * Indexed by action − 29 when action is positive, so actions 29 to 36 give entries 0 to 7; a
     * partner with state 6 is shown with entry 7.
     */
    public static final String statusNames[] = {"正常", "灼烧", "禁咒", "混乱", "减速", "中毒", "眩晕", "死亡"};
    /**
     * Shop kind for paintShopScreen: 3 items, 4 equipment, 5 heal and revive; other values draw
     * nothing.
     */
    public int menuKind;
    /**
     * Open only during a loadSettings or saveRecord call and set back to null after the store is
     * closed.
     */
    protected RecordStore recordStore;
    protected RecordEnumeration recordEnum;
    /**
     * pendingReturn and refillHp are both set to true by main menu option 3 right before a saved
     * game is loaded.
     */
    public boolean pendingReturn;
    public boolean refillHp;

    /**
     * Stores the MIDlet and this instance in static fields, then starts the frame thread in the
     * splash state; run requests frames only once running is true, which is set right after the
     * start. An exception is printed and construction continues.
     */
    public GameScreen(GameMIDlet midlet) {
        // Starts at the horizontal centre, where cutscene C first draws its rising sprite.
        shakeX = screenWidth / 2;
        listCount = 0; // 初始化物品列表计数
        listCapacity = 50;
        listIndices = new int[listCapacity]; // 物品列表索引数组
        recordStore = null; // RMS存储接口
        recordEnum = null; // 记录枚举器

        try {
            setFullScreenMode(true); // 启用全屏
            GameScreen.midlet = midlet;
            instance = this; // 存储实例
            gameState = 1; // 初始状态: 开场画面
            thread = new Thread(this); // 创建并启动主线程
            thread.start();
            running = true; // 线程运行标志
            painting = false; // 绘制标志
            phase = 0; // 流程阶段
            soundOn = true; // 音乐开启
        } catch (Exception e1) {
            System.out.println("GameScreen::loadImages failed");
        }
    }

    /**
     * Creates the sprite for an id and keeps the player and partner in fields. Ranges: 0 player, 1
     * partner, 2–14 Enemy, 15–23 Trigger, 24–34 Spell, and any other id, negative or above 34, a
     * plain Sprite that is given the scene instead of this screen. Example: id 20 falls in 15–23
     * and returns a Trigger.
     */
    public final Sprite createScene(int spriteId, Animation resource) {
        switch (spriteId) {
            case 0:
                player = new Player2(spriteId, resource, this);
                return player;
            case 1:
                partner = new SoldierUnit(spriteId, resource, this);
                return partner;
            default:
                if (spriteId <= 14 && spriteId > 1) {
                    return new Enemy(spriteId, resource, this);
                } else if (spriteId <= 23 && spriteId > 14) {
                    return new Trigger(spriteId, resource, this);
                } else if (spriteId <= 34 && spriteId > 23) {
                    return new Spell(spriteId, resource, this);
                } else {
                    return new Sprite(spriteId, resource, scene);
                }
        }
    }

    /**
     * Draws the main menu and handles its input in one call. Actions 1 and 2 from pollKey step
     * cursor through menuMinIndex..7 with wrap, and action 16 or 0x40000000 selects. Option 2 with
     * an existing save first shows a yes/no screen held in confirmClearProgress.
     */
    public final void paintMainMenu(Graphics graphics) {
        if (confirmClearProgress) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(217, 193, 76);
            graphics.drawString("是否消除进度", screenWidth / 2, screenHeight - 140, 17);
            graphics.drawString("重新开始游戏？", screenWidth / 2, screenHeight - 120, 17);
            graphics.drawString("否", 16, screenHeight - 30, 20);
            graphics.drawString("是", screenWidth - 31, screenHeight - 30, 20);
            // 0x40000000 (key codes ±22) answers yes and starts a new game from stage 0;
            // 0x80000000 (key codes ±21) answers no and goes back to the menu.
            if (isActionPressed(0x40000000)) {
                resetToMap();
                clearInput();
                confirmClearProgress = false;
                return;
            }
            if (isActionPressed(0x80000000)) {
                confirmClearProgress = false;
                clearInput();
                phase = 0;
                return;
            }
        } else {
            paintTitle(graphics);
            paintWalker(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // An x of -88 centres the text at x 88, and phase = cursor with one line shows only
            // the caption of the selected entry.
            drawWrappedText(graphics, settingsMenuText, -88, 180, 15, cursor, 1, 0xffffff);
            // Gives 0 for animTick % 6 of 0–2 and 5 for 3–5, so the two arrows beside the caption
            // move apart and back every three frames.
            int animX = animTick % 6 < 3 ? 0 : 5;
            spriteSheet.draw(graphics, 51 - animX, 186, 13, 0, 0);
            spriteSheet.draw(graphics, 121 + animX, 186, 14, 0, 0);
            switch (pollKey()) {
                default:
                    break;

                case 1:
                    cursor--;
                    // Wrapping back to 7 and forward to menuMinIndex keeps the cursor inside the
                    // allowed entries; from the splash it cycles 2..7.
                    if (cursor < menuMinIndex) {
                        cursor = 7;
                        return;
                    }
                    break;

                case 2:
                    cursor++;
                    if (cursor >= 8) {
                        cursor = menuMinIndex;
                        return;
                    }
                    break;

                case 16:
                case 0x40000000:
                    switch (cursor) {
                        default:
                            break;

                        case 0:
                            // Returns to the play or menu state last recorded in lastState.
                            gameState = lastState;
                            animTick = 0;
                            clearInput();
                            break;

                        case 1:
                            // Saves the full player record (mode 2), then state 22 shows a message
                            // for 15 frames; cursor is still 1 there, which selects the first
                            // message text.
                            saveRecord(2);
                            phase = 0;
                            gameState = 22;
                            break;

                        case 2:
                            // With a save present, only the confirm screen opens here; the new
                            // game starts when it is answered yes.
                            if (hasSave) {
                                confirmClearProgress = true;
                                clearInput();
                                return;
                            }
                            resetToMap();
                            clearInput();
                            break;

                        case 3:
                            // Reads stage, rank, maxIndex and selection from the record and
                            // refreshes hasSave. With a save the loader runs for the stored stage;
                            // without one, state 22 shows the second message, because cursor is 3
                            // rather than 1.
                            loadSettings(0);
                            if (instance.hasSave) {
                                pendingReturn = true;
                                refillHp = true;
                                phase = 0;
                                clearInput();
                                gameState = 2;
                                return;
                            }
                            phase = 0;
                            gameState = 22;
                            break;

                        case 4:
                            soundOn = !soundOn;
                            // Replaces only the char at index 22 with the new state and keeps the
                            // rest of the text; the new setting is then written to record byte 48.
                            settingsMenuText = new StringBuffer().append(settingsMenuText.substring(0, 22)).append(soundOn ? "\u5F00" : "\u5173").append(settingsMenuText.substring(23)).toString();
                            saveRecord(1);
                            break;

                        case 5:
                            gameState = 6;
                            pageText = null;
                            clearInput();
                            phase = 0;
                            break;

                        case 6:
                            gameState = 7;
                            pageText = null;
                            clearInput();
                            phase = 0;
                            break;

                        case 7:
                            midlet.destroyApp(false);
                            break;

                        case 8:
                            phase = 0;
                            cursor = 0;
                            gameState = 25;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Shows text block index of x.bin as pages of fontLine lines, with phase as the first line on
     * screen. Action 0x40000000 moves one page on and wraps to the start once phase passes 46
     * (book 0) or 12 (other books); action 0x80000000 returns to the main menu and drops the text.
     */
    public final void paintBook(Graphics graphics, int index) {
        // 背景
        graphics.setColor(64, 31, 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (pageText == null) {
            pageText = loadText(index, "/res/x.bin");
        }
        // Lines that fit below the 10-px top margin with one line kept free; with a 15-px font
        // this is (204 − 10 − 15) / 15 = 11.
        int fontLine = (screenHeight - 10 - fontHeight) / fontHeight;
        // 绘制当前页
        drawWrappedText(graphics, pageText, 4, 10, fontHeight, phase, fontLine, 0xffffff);
        // Book 0 adds pictures when phase is exactly three or four pages in, that is on its fourth
        // and fifth pages.
        if (index == 0) {
            if (phase == fontLine * 3) {
                Animation.frames[34].draw(graphics, 20, 53, 0, 0, 0, 0);
                Animation.frames[30].draw(graphics, 20, 94, 0, 7, 0, 0);
                Animation.frames[33].draw(graphics, 20, 165, 0, 1, 0, 0);
            }
            if (phase == fontLine * 4) {
                Animation.frames[32].draw(graphics, 21, 74, 0, 1, 1, 0);
                Animation.frames[31].draw(graphics, 20, 145, 0, 0, 0, 0);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u7FFB\u9875", 136, 184, 20);
        graphics.drawString("\u8FD4\u56DE", 14, 184, 20);
        if (isActionPressed(0x40000000)) {
            keyState = 0;
            phase += fontLine;
            if (index == 0) {
                if (phase > 46) {
                    phase = 0;
                }
            } else if (phase > 12) {
                phase = 0;
            }
        } else if (isActionPressed(0x80000000)) {
            keyState = 0;
            phase = 0;
            gameState = 4;
            pageText = null;
            System.gc();
        }
        // Runs every frame, so a held key turns only one page and nothing queued reaches the next
        // screen.
        clearInput();
    }

    /**
     * Fills a box five glyphs wide and one line tall, centred horizontally near the bottom, then
     * draws two outlines one pixel apart in different colours; anchor 17 is HCENTER | TOP, so the
     * message is centred at x 88.
     */
    public final void paintMessageBox(Graphics graphics, String message) {
        int boxWidth = 5 * charWidth;
        int boxHeight = fontHeight + 5;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(64, 31, 1);
        graphics.fillRect(screenWidth / 2 - boxWidth / 2, screenHeight - 17 - boxHeight / 2, boxWidth, boxHeight);
        graphics.setColor(170, 91, 2);
        graphics.drawRect(screenWidth / 2 - boxWidth / 2, (screenHeight - 17 - boxHeight / 2) + 1, boxWidth - 2, boxHeight - 2);
        graphics.setColor(223, 136, 0);
        graphics.drawRect((screenWidth / 2 - 1) - boxWidth / 2, screenHeight - 17 - boxHeight / 2, boxWidth, boxHeight);
        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(message, screenWidth / 2, screenHeight - 25, 17);
    }

    /**
     * animTick resets once past (176 + 20) / 2 = 98, so the first figure at x = 2 × animTick
     * crosses from 0 to 196, just past the right edge. The second starts at tick 26 and walks 3 px
     * per tick until tick 45 (x up to 60), stands with another action for ticks 46–50, then walks
     * on from animCounter, which grows one per frame.
     */
    public final void paintWalker(Graphics graphics) {
        if (animTick > (screenWidth + 20) / 2) {
            animTick = 0;
        }
        Animation.frames[5].draw(graphics, animTick * 2, screenHeight - 60, 1, animTick % 6, 0, 0);
        if (animTick > 25 && animTick <= 45) {
            Animation.frames[0].draw(graphics, (animTick - 25) * 3, screenHeight - 60, 3, animTick % 4, 0, 0);
            animCounter = animTick;
        } else if (animTick >= 46 && animTick <= 50) {
            Animation.frames[0].draw(graphics, (animCounter - 25) * 3, screenHeight - 60, 5, animTick % 3, 0, 0);
        } else if (animTick >= 51 && animTick <= 100) {
            Animation.frames[0].draw(graphics, (animCounter - 25) * 3, screenHeight - 60, 3, animTick % 4, 0, 0);
            animCounter++;
        }
    }

    /**
     * Draws the title in a bold large font four times, shifted one pixel left, right, up and down
     * in white, then once in red at the centre to form an outline; it leaves a bold medium font
     * set.
     */
    public final void paintTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.setColor(0xffffff);
        graphics.drawString("魔 艳 宝 贝", screenWidth / 2 - 1, 35, 17);
        graphics.drawString("魔 艳 宝 贝", screenWidth / 2 + 1, 35, 17);
        graphics.drawString("魔 艳 宝 贝", screenWidth / 2, 34, 17);
        graphics.drawString("魔 艳 宝 贝", screenWidth / 2, 36, 17);
        graphics.setColor(245, 1, 0);
        graphics.drawString("魔 艳 宝 贝", screenWidth / 2, 35, 17);
        graphics.setFont(Font.getFont(0, 1, 0));
    }

    /**
     * painting stays true while this runs so run does not request another frame meanwhile.
     * tickSound runs first every frame. An exception is printed and skips only that frame's
     * animTick increment.
     */
    public final void paint(Graphics graphics) {
        painting = true;
        graphics.setFont(Font.getFont(0, 0, 8));
        tickSound();
        try {
            switch (gameState) {
                case 1:
                    paintSplash(graphics);
                    break;
                case 2:
                    // One loader step per frame, followed by a bar whose width follows phase.
                    advanceLoad(stageId);
                    paintProgressBar(graphics);
                    break;
                case 3:
                case 5:
                case 8:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                default:
                    break;
                case 4:
                    paintMainMenu(graphics);
                    break;
                case 6:
                    paintBook(graphics, 0);
                    break;
                case 7:
                    paintBook(graphics, 1);
                    break;
                case 10:
                    scene.update();
                    scene.render(graphics);
                    lastState = gameState;
                    break;
                case 12:
                    // keyPressed zeroes animTick on entry, so the scene is drawn under the menu on
                    // the second frame only; later frames redraw just the panel.
                    if (animTick == 1) {
                        scene.render(graphics);
                    }
                    paintItemMenu(graphics);
                    spriteSheet.draw(graphics, 0, screenHeight - 9, 57, 0, 0);
                    spriteSheet.draw(graphics, screenWidth - 16, screenHeight - 13, 16, 0, 0);
                    break;
                case 21:
                    paintIntro(graphics, 4, 24);
                    lastState = gameState;
                    break;
                case 22:
                    paintTitle(graphics);
                    paintWalker(graphics);
                    // Shows the message for 15 frames, then returns to the main menu; cursor 1
                    // (just saved) selects the first text and any other cursor the second.
                    if (++phase <= 15) {
                        if (cursor == 1) {
                            paintMessageBox(graphics, "\u5B58\u50A8\u6210\u529F");
                            break;
                        }
                        paintMessageBox(graphics, "\u6682\u65E0\u8BB0\u5F55");
                        break;
                    }
                    gameState = 4;
                    break;
                case 23:
                    if (animTick == 1) {
                        resetMenuState();
                        scene.render(graphics);
                    }
                    paintShopScreen(graphics);
                    break;
                case 24:
                    paintStartMenu(graphics);
                    spriteSheet.draw(graphics, 0, screenHeight - 10, 57, 0, 0);
                    lastState = gameState;
                    break;
                case 25:
                    paintChapterMenu(graphics);
                    spriteSheet.draw(graphics, 0, screenHeight - 10, 57, 0, 0);
                    lastState = gameState;
                    break;
                case 26:
                    paintLevelList(graphics, levelCount, levelBase);
                    lastState = gameState;
                    break;
                case 27:
                    if (clearScreen) {
                        clearScreen = false;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // Only stages 0, 21 and 12 have a cutscene; for any other stage this state
                    // draws nothing.
                    if (stageId == 0) {
                        paintCutsceneA(graphics);
                    } else if (stageId == 21) {
                        paintCutsceneB(graphics);
                    } else if (stageId == 12) {
                        paintCutsceneC(graphics);
                    }
                    break;
                case 28:
                    paintNotice(graphics);
                    lastState = gameState;
                    break;
            }
            animTick++;
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("painting error ").append(e1).toString());
        }
        painting = false;
    }

    /**
     * Splash sequence driven by phase and elapsed time. The logo screens hold for 2.2, 1.7 and 1.7
     * s; phase 4 draws the intro image and starts sound 0, and phase 5 waits until 6 s after phase
     * 3 ended before opening the main menu.
     */
    public final void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Phase 0 loads the splash images, the intro image and every shared resource within one
        // frame, then starts the timer for phase 1.
        if (phase == 0) {
            for (int i = 0; i < splashImages.length; i++) {
                splashImages[i] = loadImage(i, "/res/g.bin");
            }
            introImage = loadImage(4, "/res/g.bin");
            loadResources();
            phase++;
            splashStart = System.currentTimeMillis();
        } else if (phase == 1) {
            graphics.drawImage(splashImages[0], screenWidth / 2, 60, 17);
            graphics.setColor(0xee1921);
            graphics.drawString("\u79FB\u52A8\u4E92\u8FDE \u65E0\u9650\u53EF\u80FD", screenWidth / 2, 122, 17);
            if (System.currentTimeMillis() - splashStart > 2200L) {
                phase++;
                splashStart = System.currentTimeMillis();
            }
        } else if (phase == 2) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashImages[1], 15, 15, 20);
            graphics.drawImage(splashImages[2], 36, 103, 20);
            graphics.setColor(0x9ba6ad);
            graphics.drawString("\u65B0\u6D6A\u65E0\u7EBF\u4EE3\u7406\u53D1\u884C", 32, 139, 20);
            if (System.currentTimeMillis() - splashStart > 1700L) {
                phase++;
                splashStart = System.currentTimeMillis();
            }
        } else if (phase == 3) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashImages[3], (screenWidth - splashImages[3].getWidth()) / 2, (screenHeight - splashImages[3].getHeight()) / 2, 20);
            if (System.currentTimeMillis() - splashStart > 1700L) {
                phase++;
                splashStart = System.currentTimeMillis();
                // Dropped here because no later phase draws them.
                for (int i = 0; i < splashImages.length; i++) {
                    splashImages[i] = null;
                }
            }
        } else {
            if (phase == 4) {
                phase++;
                graphics.drawImage(introImage, 0, 0, 20);
                playSound(0, 160);
                return;
            }
            // Phase 5 draws nothing itself. Its 6 s count starts when phase 3 ended, so it
            // includes the phase 4 frame. The menu then opens with menuMinIndex and cursor at 2.
            if (phase == 5 && System.currentTimeMillis() - splashStart > 6000L) {
                phase = 0;
                animTick = 0;
                keyState = 0;
                clearInput();
                menuMinIndex = 2;
                cursor = 2;
                gameState = 4;
                introImage = null;
            }
        }
    }

    /**
     * Loads shared art and reads the stored sound setting with loadSettings(1) before
     * settingsMenuText is built, so the menu shows the saved state; it then loads the sounds and
     * menu text blocks 2 and 3.
     */
    public final void loadResources() {
        menuBackground = loadImage(5, "/res/g.bin");
        spriteSheet = ActorSprites.load(18, true);
        for (int i = 30; i < 35; i++) {
            Animation.load(i, true);
        }
        Animation.load(0, true);
        Animation.load(5, true);
        loadSettings(1);
        loadSounds();
        settingsMenuText = loadText(2, "/res/x.bin");
        instance.mainMenuText = instance.loadText(3, "/res/x.bin");
        settingsMenuText = new StringBuffer().append(settingsMenuText.substring(0, 22)).append(soundOn ? "\u5F00" : "\u5173").append(settingsMenuText.substring(23)).toString();
    }

    /**
     * Runs one step per call so the progress bar (width phase × 16 px) grows between frames: 0
     * releases the old scene, 1 runs the clear calls, 2 loads the scene and applies its story
     * flag, 3 runs the free calls and followHero, 4 idles one frame, and 5 saves and picks the
     * next state. The clear calls come before loadScene and the free calls after it.
     */
    public final void advanceLoad(int stageId) {
        switch (phase) {
            case 0:
                if (scene != null) {
                    scene.release();
                }
                scene = null;
                phase = 1;
                return;
            case 1:
                ActorSprites.clearUsage();
                Animation.clearLoadedFlags();
                SceneManager.resetDialog();
                phase = 2;
                return;
            case 2:
                scene = SceneManager.loadScene(this, stageId);
                scene.applyStoryFlag(stageId);
                phase = 3;
                return;
            case 3:
                Animation.freeUnused();
                ActorSprites.evictUnused();
                scene.followHero();
                phase = 4;
                return;
            case 4:
                phase = 5;
                return;
            case 5:
                // Every finished stage load saves the player record (mode 2), which also sets
                // hasSave.
                saveRecord(2);
                // Stage 0 with rank 0 plays the intro scroll. Stages 0, 13, 4, 18 and 8 show a
                // notice before play. Every other stage goes straight to play.
                if (stageId == 0 && instance.rank == 0) {
                    gameState = 21;
                } else if (stageId == 0 || stageId == 13 || stageId == 4 || stageId == 18 || stageId == 8) {
                    gameState = 28;
                } else {
                    gameState = 10;
                }
                if (stageId == 22 || stageId == 23 || stageId == 24) {
                    playSound(7, 200);
                }
                phase = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Nulling thread ends the loop in run, and nulling sounds makes playSound return at once.
     */
    public final void stop() {
        running = false;
        thread = null;
        sounds = null;
    }

    /**
     * While running and not painting, sleeps for what is left of frameDelay since the last request
     * and then asks for a repaint; with a 100 ms delay that allows at most about ten requests a
     * second. The loop ends when thread is null, and any exception ends it without a message.
     */
    public final void run() {
        try {
            long start = System.currentTimeMillis();
            do {
                if (thread == null) {
                    break;
                }
                if (running && !painting) {
                    long l;
                    if ((l = System.currentTimeMillis() - start) < frameDelay) {
                        Thread.sleep(frameDelay - l);
                    }
                    repaint();
                    start = System.currentTimeMillis();
                }
            } while (true);
        } catch (Exception e1) {}
    }

    /**
     * Maps a key code to one action bit; both signs of each listed code give the same bit and any
     * other code gives 0. Digits use their ASCII codes: 49–54 ('1'–'6') give 0x80 to 0x1000, 55
     * ('7') gives 0x10 like ±20, 56 and 57 give 0x4000 and 0x8000, 48 ('0') 0x40, 42 ('*') 0x10000
     * and 35 ('#') 0x20000.
     */
    private int keyCodeToAction(int keyCode) {
        int action = 0; // 0: 无
        switch (keyCode) {
            default:
                break;

            case -6: case 6:
                action = 8;
                break;

            case -22: case 22:
                action = 0x40000000;
                break;

            case -21: case 21:
                // 0x80000000 is the top bit, the same bit pushKey adds when separation is true.
                action = 0x80000000;
                break;

            case 49: // 0x80
                action = 0x80;
                break;

            case 50: // 0x100
                action = 0x100;
                break;

            case 51: // 0x200
                action = 0x200;
                break;

            case 52: // 0x400
                action = 0x400;
                break;

            case 53: // 0x800
                action = 0x800;
                break;

            case 54: // 0x1000
                action = 0x1000;
                break;

            case 55: // 0x10
                action = 0x10;
                break;

            case 56: // 0x4000
                action = 0x4000;
                break;

            case 57: // 0x8000
                action = 0x8000;
                break;

            case 48: // 0x40
                action = 0x40;
                break;

            case 42: // 0x10000
                action = 0x10000;
                break;

            case 35: // 0x20000
                action = 0x20000;
                break;

            case -4: case 4: case 5: case -5: // 0x2
                action = 2;
                break;

            case -2: case 2: case 3: case -3: // 0x1
                action = 1;
                break;

            case -20: case 20: // 0x10
                action = 0x10;
                break;

            case -1: case 1: // 0x4
                action = 4;
                break;
        }
        return action;
    }

    /**
     * Screen-level keys are handled before mapping. Codes ±21 close item pages 0–4 or shop lists 1
     * and 3 back to play; from play, notice, intro or start menu they open the main menu with
     * every entry and return without queuing the key. Codes ±22, only with no scene or sceneMode
     * 0, open the item menu from play or switch its page.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 21 || keyCode == -21) { // 返回键
            if (gameState == 12 && menuState <= 4 || gameState == 23 && (menuState == 1 || menuState == 3)) {
                resetMenuState();
                clearInput();
                gameState = 10;
            } else if (gameState == 10 || gameState == 28 || gameState == 21 || gameState == 24) {
                menuMinIndex = 0;
                cursor = 0;
                clearInput();
                gameState = 4;
                return;
            }
        }
        if ((keyCode == 22 || keyCode == -22) && (scene == null || scene.sceneMode == 0)) {
            if (gameState == 10) {
                clearInput();
                gameState = 12;
                animTick = 0;
            } else if (gameState == 12) {
                clearInput();
                cursor = 0;
                scrollOffset = 0;
                subMenuIndex = 0;
                // Page order: 0 → 1 → 2 → 0, while equipment (3) goes to magic (2) and the partner
                // page (4) goes to items (1).
                if (menuState == 3) {
                    menuState = 2;
                } else if (menuState == 4) {
                    menuState = 1;
                } else {
                    menuState++;
                    if (menuState > 2) {
                        menuState = 0;
                    }
                }
            }
        }
        int action = keyCodeToAction(keyCode);
        // Every press, including the soft keys handled above, is recorded both as held bits and in
        // the queue.
        prevKeys = keyState;
        keyState = action;
        pushKey(action, false);
    }

    /**
     * Any release clears every held bit; keys already queued stay in keyQueue.
     */
    public final void keyReleased(int keyCode) {
        prevKeys = keyState;
        keyState = 0;
    }

    /**
     * Edge test: true only when a bit of action is held now but was not in prevKeys. On success
     * prevKeys takes keyState, so a later call in the same frame for any held bit returns false.
     * Example: keyState 16, prevKeys 0 gives true for 16, then a second call for 16 gives false.
     */
    public final boolean isActionPressed(int action) {
        if ((keyState & action) != 0 && (prevKeys & action) == 0) {
            prevKeys = keyState;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empties the queue and the held bits, so nothing pressed before a screen change is seen after
     * it.
     */
    protected final void clearInput() {
        keyQueueHead = 0;
        keyQueueTail = 0;
        keyState = prevKeys = 0;
    }

    /**
     * Writes at head, then advances it with wrap. If head then meets tail, tail also moves on,
     * dropping the oldest entry. Example with size 3: after a and b, head is 2 and tail 0; writing
     * c sets head to 0, which equals tail, so tail becomes 1 and a is lost.
     */
    protected final void pushKey(int key, boolean separation) {
        if (separation) {
            keyQueue[keyQueueHead] = key | 0x80000000;
        } else {
            keyQueue[keyQueueHead] = key;
        }
        keyQueueHead++;
        if (keyQueueHead >= keyQueueSize) {
            keyQueueHead = 0;
        }
        if (keyQueueHead == keyQueueTail) {
            keyQueueTail++;
            if (keyQueueTail >= keyQueueSize) {
                keyQueueTail = 0;
            }
        }
    }

    /**
     * Returns 0 when the ring is empty; otherwise returns the oldest entry and advances tail with
     * wrap.
     */
    protected final int pollKey() {
        if (keyQueueHead == keyQueueTail) {
            return 0;
        }
        int key = keyQueue[keyQueueTail];
        keyQueueTail++;
        if (keyQueueTail == keyQueueSize) {
            keyQueueTail = 0;
        }
        return key;
    }

    /**
     * 400 is Player.STARTED. Once soundTimer is below 0 and the player has left that state (it
     * finished or was stopped), it is deallocated and playingSound is cleared; errors are ignored.
     */
    public static final void tickSound() {
        soundTimer--;
        try {
            if (playingSound >= 0 && soundTimer < 0 && sounds[playingSound].getState() != 400) {
                sounds[playingSound].deallocate();
                playingSound = -1;
                return;
            }
        } catch (Exception e1) {}
    }

    /**
     * Creates a MIDI player for each of the soundCount blocks of u.bin, realizes it and sets
     * volume 60 where a VolumeControl exists; a failure is printed and leaves that slot null.
     */
    public static final void loadSounds() {
        for (int i = 0; i < soundCount; i++) {
            try {
                InputStream is = GameMIDlet.openLevelStream("/res/u.bin", i);
                sounds[i] = Manager.createPlayer(is, "audio/midi");
                sounds[i].realize();
                VolumeControl vol;
                if ((vol = (VolumeControl)((Controllable)sounds[i]).getControl("VolumeControl")) != null) {
                    vol.setLevel(60);
                }
                is.close();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("load sound ").append(i).append(" error: ").append(e).toString());
            }
        }
    }

    /**
     * Any playing sound is stopped first, so only one plays at a time. With sound off or after
     * stop() this does nothing.
     */
    public static final void playSound(int id, int volume) {
        // A null slot means its block failed in loadSounds, and that sound is skipped.
        if (!soundOn || sounds == null || sounds[id] == null) {
            return;
        }
        try {
            stopSound();
            // A loop count of 1 plays the sound once; soundTimer 2 keeps tickSound from releasing
            // it for the next two frames.
            sounds[id].setLoopCount(1);
            sounds[id].start();
            soundTimer = 2;
            playingSound = id;
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("play sound error: ").append(e1).toString());
        }
    }

    /**
     * Stops the current sound only if it is started; playingSound is kept, so tickSound
     * deallocates it once the timer runs out.
     */
    public static final void stopSound() {
        if (playingSound < 0) {
            return;
        }
        try {
            if (sounds[playingSound].getState() == 400) {
                sounds[playingSound].stop();
            }
        } catch (Exception e1) {}
    }

    /**
     * The first two bytes are skipped, and the rest is read as 16-bit chars, low byte first. A CR
     * ends a line, and the final char ends the last line. begin jumps two past each CR, so line
     * breaks must be "\r\n" pairs. An odd trailing byte is ignored, and a block under 2 bytes
     * gives a negative array size and throws. Example: chars "A\r\nB" give count 2 and lines "A",
     * "B". A missing block returns null.
     */
    public static final String[] loadLines(int index, String filename) {
        byte[] data;
        if ((data = GameMIDlet.readLevelBlock(filename, index)) != null) {
            // One char per byte pair after the first pair; 10 bytes give 4 chars.
            char[] chars = new char[data.length / 2 - 1];
            for (int i = 1; i < data.length / 2; i++) {
                chars[i - 1] = (char)(GameMIDlet.bytesToInt(data, i * 2, 2));
            }
            int count = 0;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\r' || i == chars.length - 1) {
                    count++;
                }
            }
            String lines[] = new String[count];
            int begin = 0;
            int length = 0;
            int lineIndex = 0;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\r' || i == chars.length - 1) {
                    if (i == chars.length - 1) {
                        length++;
                    }
                    lines[lineIndex++] = new String(chars, begin, length);
                    length = 0;
                    begin = i + 2;
                } else if (chars[i] != '\n') {
                    length++;
                }
            }
            return lines;
        } else {
            return null;
        }
    }

    /**
     * Decodes like loadLines, skipping the first two bytes and reading byte pairs low byte first,
     * but keeps CR and LF in one string for drawWrappedText to split. Ten bytes give 4 chars; a
     * missing block gives null.
     */
    public final String loadText(int index, String filename) {
        byte data[] = null;
        String text = null;
        if ((data = GameMIDlet.readLevelBlock(filename, index)) != null) {
            char[] chars = new char[(data.length - 2) / 2];
            for (int i = 0; i < (data.length - 2) / 2; i++) {
                chars[i] = (char)(GameMIDlet.bytesToInt(data, 2 + i * 2, 2));
            }
            text = new String(chars);
            chars = null;
        }
        data = null;
        return text;
    }

    /**
     * Passes the whole block to Image.createImage as encoded image data.
     */
    public static final Image loadImage(int index, String filename) {
        byte[] data;
        Image image = Image.createImage((data = GameMIDlet.readLevelBlock(filename, index)), 0, data.length);
        data = null;
        return image;
    }

    /**
     * Draws up to fontLine lines of CR LF separated text, skipping the first phase lines. A
     * negative x centres each line at -x (anchor 17, HCENTER | TOP); otherwise anchor 20 (TOP |
     * LEFT) is used. Example: text "A\r\nB\r\nC" with phase 1 and fontLine 1 skips "A", draws "B"
     * and stops.
     */
    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int lineHeight, int phase, int fontLine, int color) {
        int index = 0;
        int nextIndex = 0;
        int lineIndex = 0;
        graphics.setColor(color);
        int textAnchor = 20;
        if (x < 0) {
            textAnchor = 17;
            x = -x;
        }
        do {
            nextIndex = text.indexOf(13, index);
            if (lineIndex >= phase) {
                if (nextIndex == -1) {
                    graphics.drawString(text.substring(index), x, y, textAnchor);
                } else {
                    graphics.drawString(text.substring(index, nextIndex), x, y, textAnchor);
                }
                y += lineHeight;
                fontLine--;
            }
            // Moves past the CR and the LF expected after it.
            index = nextIndex + 2;
            lineIndex++;
        } while (nextIndex >= 0 && fontLine > 0);
    }

    /**
     * MIDP calls this when the canvas leaves the display. During the splash it only presets the
     * menu to skip entries 0 and 1. Otherwise play and the other screens drop to the main menu
     * with every entry, except while loading, during a cutscene or the timed message, or on a main
     * menu already limited to entries 2..7. A cutscene is marked to be cleared when shown again.
     */
    public final void hideNotify() {
        if (gameState == 1) {
            menuMinIndex = 2;
            cursor = 2;
        } else if (gameState != 2 && gameState != 27 && gameState != 22 && (gameState != 4 || menuMinIndex != 2)) {
            gameState = 4;
            menuMinIndex = 0;
            cursor = 0;
            clearInput();
        }
        if (gameState == 27) {
            clearScreen = true;
        }
    }

    /**
     * Start menu: cursor runs 0..maxIndex with wrap, and only action 16 selects. Entries 0–7 map
     * to stages 0, 22, 13, 4, 23, 18, 24 and 8. The choice is saved (mode 0) and read back by
     * loadSettings(0), which also refreshes rank and maxIndex from the record before the loader
     * starts.
     */
    public final void paintStartMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 160, screenWidth, screenHeight - 160);
        graphics.drawImage(menuBackground, 0, 0, 0);
        // Same single centred caption as the main menu, in blue (0xff).
        drawWrappedText(graphics, mainMenuText, -88, 180, 15, cursor, 1, 0xff);
        int animX = animTick % 6 < 3 ? 0 : 5;
        spriteSheet.draw(graphics, 46 - animX, 186, 13, 0, 0);
        spriteSheet.draw(graphics, 121 + animX, 186, 14, 0, 0);
        spriteSheet.draw(graphics, menuPositions[cursor][0], menuPositions[cursor][1], 16, 0, 0);
        int key;
        if ((key = pollKey()) == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = maxIndex;
                return;
            }
        } else if (key == 2) {
            cursor++;
            if (cursor > maxIndex) {
                cursor = 0;
                return;
            }
        } else if (key == 16) {
            selection = cursor;
            cursor = 0;
            phase = 0;
            if (selection == 0) {
                stageId = 0;
            } else if (selection == 1) {
                stageId = 22;
            } else if (selection == 2) {
                stageId = 13;
            } else if (selection == 3) {
                stageId = 4;
            } else if (selection == 4) {
                stageId = 23;
            } else if (selection == 5) {
                stageId = 18;
            } else if (selection == 6) {
                stageId = 24;
            } else if (selection == 7) {
                stageId = 8;
            }
            saveRecord(0);
            loadSettings(0);
            gameState = 2;
            return;
        }
    }

    /**
     * Chapter menu: all eight entries are reachable whatever maxIndex is. Entries 1, 4 and 6 load
     * stages 22, 23 and 24 directly, and the others open the level list with their level range.
     * Nothing is saved here, and hasSave is cleared.
     */
    public final void paintChapterMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 160, screenWidth, screenHeight - 160);
        graphics.drawImage(menuBackground, 0, 0, 0);
        drawWrappedText(graphics, mainMenuText, -88, 180, 15, cursor, 1, 0xff);
        int animX = animTick % 6 < 3 ? 0 : 5;
        spriteSheet.draw(graphics, 46 - animX, 186, 13, 0, 0);
        spriteSheet.draw(graphics, 121 + animX, 186, 14, 0, 0);
        spriteSheet.draw(graphics, menuPositions[cursor][0], menuPositions[cursor][1], 16, 0, 0);
        int key;
        if ((key = pollKey()) == 1) {
            cursor--;
            if (cursor < 0) {
                cursor = 7;
                return;
            }
        } else if (key == 2) {
            cursor++;
            if (cursor > 7) {
                cursor = 0;
                return;
            }
        } else if (key == 16) {
            selection = cursor;
            cursor = 0;
            phase = 0;
            if (selection == 0) {
                levelCount = 4;
                levelBase = 0;
                gameState = 26;
            } else if (selection == 1) {
                stageId = 22;
                gameState = 2;
            } else if (selection == 2) {
                levelCount = 5;
                levelBase = 13;
                gameState = 26;
            } else if (selection == 3) {
                levelCount = 4;
                levelBase = 4;
                gameState = 26;
            } else if (selection == 4) {
                stageId = 23;
                gameState = 2;
            } else if (selection == 5) {
                levelCount = 4;
                levelBase = 18;
                gameState = 26;
            } else if (selection == 6) {
                stageId = 24;
                gameState = 2;
            } else if (selection == 7) {
                levelCount = 5;
                levelBase = 8;
                gameState = 26;
            }
            hasSave = false;
            return;
        }
    }

    /**
     * Lists count stages from base, highlights the chosen one in yellow and moves with actions 4
     * and 8, wrapping at both ends. Action 16 loads stage base + cursor after the same save and
     * read as the start menu; for example base 8 with cursor 2 loads stage 8 + 2 = 10.
     */
    public final void paintLevelList(Graphics graphics, int count, int base) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xff, 0xff, 0xff);
        for (int i = 0; i < count; i++) {
            graphics.drawString(new StringBuffer().append("level").append(base + i).toString(), 88, 35 + i * 18, 17);
        }
        graphics.setColor(0xff, 0xff, 0);
        int selectedLevel = base + cursor;
        graphics.drawString(new StringBuffer().append("level").append(selectedLevel).toString(), 88, 35 + cursor * 18, 17);
        int key;
        if ((key = pollKey()) == 4) {
            cursor--;
            if (cursor < 0) {
                cursor = count - 1;
                return;
            }
        } else if (key == 8) {
            cursor++;
            if (cursor > count - 1) {
                cursor = 0;
                return;
            }
        } else if (key == 16) {
            gameState = 2;
            phase = 0;
            stageId = base + cursor;
            saveRecord(0);
            loadSettings(0);
            hasSave = false;
            return;
        }
    }

    /**
     * Scrolls text block index upward 2 px per frame from the bottom edge, loading it on phase 0.
     * It ends after fontLine × 10 + 80 frames or on action 16 and passes to the cutscene state;
     * with fontLine 24 that is 320 frames.
     */
    public final void paintIntro(Graphics graphics, int index, int fontLine) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x3399ff);
        if (phase == 0) {
            pageText = null;
            pageText = loadText(index, "/res/x.bin");
            phase++;
        } else {
            phase++;
        }
        drawWrappedText(graphics, pageText, 10, screenHeight - phase * 2, fontHeight, 0, fontLine, 0x3399ff);
        if (phase >= fontLine * 10 + 80 || isActionPressed(16)) {
            gameState = 27;
            phase = 0;
            pageText = null;
        }
    }

    public final void paintCutsceneA(Graphics graphics) {
        phase++;
        if (phase == 1) {
            dialogLines = loadLines(5, "/res/x.bin");
            return;
        }
        if (phase < 18) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            Animation.frames[15].draw(graphics, 88, 50, 1, 0, 0, 0);
            return;
        }
        if (phase == 18) {
            scene.tickCounter = 0;
            paintDialog(graphics, dialogLines);
            if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                phase = 17;
                return;
            }
            scene.tickCounter += 2;
            return;
        }
        if (phase < 36) {
            Animation.frames[16].draw(graphics, 30, 70, 1, 0, 0, 0);
            Animation.frames[15].draw(graphics, 88, 50, 1, 0, 0, 0);
            return;
        }
        if (phase == 36) {
            paintDialog(graphics, dialogLines);
            if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                phase = 35;
                return;
            }
            scene.tickCounter += 2;
            return;
        }
        if (phase < 54) {
            Animation.frames[0].draw(graphics, 140, 140, 0x80000000, 0, 0, 0);
            Animation.frames[15].draw(graphics, 88, 50, 1, 0, 0, 0);
            Animation.frames[16].draw(graphics, 30, 70, 1, 0, 0, 0);
            return;
        }
        if (phase == 54) {
            paintDialog(graphics, dialogLines);
            if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                phase = 53;
                return;
            }
            scene.tickCounter += 2;
            if (scene.tickCounter != 22) {
                phase = 53;
                return;
            }
        } else {
            if (phase < 72) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                Animation.frames[0].draw(graphics, 140, 140, 0x80000000, 0, 0, 0);
                return;
            }
            if (phase == 72) {
                paintDialog(graphics, dialogLines);
                if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                    phase = 71;
                    return;
                }
                scene.tickCounter += 2;
                if (scene.tickCounter != 30) {
                    phase = 71;
                    return;
                }
            } else {
                if (phase < 90) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    Animation.frames[0].draw(graphics, 140, 140, 0x80000000, 0, 0, 0);
                    return;
                }
                gameState = 28;
                selection = 0;
                scene.panelHalfWidth = 0;
                scene.tickCounter = 0;
                phase = 0;
                dialogLines = null;
            }
        }
    }

    /**
     * Same frame scheme as cutscene A with block 6: frame 2 repeats until tickCounter is 6, frame
     * 36 until 20, frame 45 takes one press (20 to 22), frame 52 until 28 and frame 84 until 32.
     * Fills only 139 px high redraw the upper scene and leave the rest of the screen as it was.
     * Frame 102 deactivates actor 0 and returns to play.
     */
    public final void paintCutsceneB(Graphics graphics) {
        phase++;
        if (phase == 1) {
            dialogLines = loadLines(6, "/res/x.bin");
            return;
        }
        if (phase == 2) {
            paintDialog(graphics, dialogLines);
            if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                phase = 0;
                return;
            }
            scene.tickCounter += 2;
            if (scene.tickCounter != 6) {
                phase = 0;
                return;
            }
        } else {
            if (phase < 18) {
                return;
            }
            if (phase == 18) {
                return;
            }
            if (phase < 36) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                Animation.frames[0].draw(graphics, 35, 137, 0, 0, 0, 0);
                Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                Animation.frames[13].draw(graphics, 140, 80, 0x80000001, 0, 0, 0);
                return;
            }
            if (phase == 36) {
                paintDialog(graphics, dialogLines);
                if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                    phase = 35;
                    return;
                }
                scene.tickCounter += 2;
                if (scene.tickCounter != 20) {
                    phase = 35;
                    return;
                }
            } else {
                if (phase < 45) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 139);
                    Animation.frames[0].draw(graphics, 35, 137, 0, 0, 0, 0);
                    Animation.frames[15].draw(graphics, 38, 102, 4, 0, 0, 0);
                    Animation.frames[16].draw(graphics, 72, 132, 4, 0, 0, 0);
                    Animation.frames[13].draw(graphics, 140, 80, 0x80000001, 0, 0, 0);
                    Animation.frames[26].draw(graphics, 140, 80, 0, phase % 3, 0, 0);
                    Animation.frames[25].draw(graphics, 140, 60, 1, phase % 4, 0, 0);
                    return;
                }
                if (phase == 45) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    Animation.frames[0].draw(graphics, 35, 137, 0, 0, 0, 0);
                    Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                    Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                    Animation.frames[13].draw(graphics, 140, 80, 0x80000001, 0, 0, 0);
                    paintDialog(graphics, dialogLines);
                    if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                        phase = 44;
                        return;
                    }
                    scene.tickCounter += 2;
                    return;
                }
                if (phase < 52) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 139);
                    Animation.frames[28].draw(graphics, 38, 92, 1, phase % 5, 0, 0);
                    Animation.frames[28].draw(graphics, 72, 127, 1, phase % 5, 0, 0);
                    Animation.frames[13].draw(graphics, 140, 80, 0x80000005, phase % 5, 0, 0);
                    Animation.frames[0].draw(graphics, 35, 137, 0, 0, 0, 0);
                    Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                    Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                    return;
                }
                if (phase == 52) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    Animation.frames[0].draw(graphics, 35, 137, 0, 0, 0, 0);
                    Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                    Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                    Animation.frames[13].draw(graphics, 140, 80, 0x80000001, 0, 0, 0);
                    paintDialog(graphics, dialogLines);
                    if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                        phase = 51;
                        return;
                    }
                    scene.tickCounter += 2;
                    if (scene.tickCounter != 28) {
                        phase = 51;
                        return;
                    }
                } else {
                    if (phase < 60) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 139);
                        Animation.frames[0].draw(graphics, 35, 137, 4, 0, 0, 0);
                        Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                        Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                        Animation.frames[13].draw(graphics, 140, 80, 0x80000001, 0, 0, 0);
                        Animation.frames[26].draw(graphics, 140, 80, 0, phase % 3, 0, 0);
                        return;
                    }
                    if (phase < 78) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 139);
                        Animation.frames[0].draw(graphics, 35, 137, 0, 0, 0, 0);
                        Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                        Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                        return;
                    }
                    if (phase < 84) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 139);
                        Animation.frames[0].draw(graphics, 88, 88, 0x80000001, 0, 0, 0);
                        Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                        Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                        return;
                    }
                    if (phase == 84) {
                        paintDialog(graphics, dialogLines);
                        if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                            phase = 83;
                            return;
                        }
                        scene.tickCounter += 2;
                        if (scene.tickCounter != 32) {
                            phase = 83;
                            return;
                        }
                    } else {
                        if (phase < 102) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            Animation.frames[0].draw(graphics, 88, 88, 0x80000001, 0, 0, 0);
                            Animation.frames[15].draw(graphics, 38, 102, 0, 0, 0, 0);
                            Animation.frames[16].draw(graphics, 72, 132, 0, 0, 0, 0);
                            return;
                        }
                        scene.actorList[0].active = false;
                        gameState = 10;
                        scene.panelHalfWidth = 0;
                        scene.tickCounter = 0;
                        clearInput();
                        phase = 0;
                        dialogLines = null;
                    }
                }
            }
        }
    }

    /**
     * Cutscene with block 7: frame 18 repeats until tickCounter is 14 and frame 36 until 28, and
     * frame 37 starts sound 6. Frames 54–89 raise sprite 58 by 2 px per frame from screen centre
     * while shakeX swings; frame 89 gives y = 102 − 35 × 2 = 32. Frames 90–99 hold, then frame 100
     * saves the player and opens the start menu.
     */
    public final void paintCutsceneC(Graphics graphics) {
        phase++;
        if (phase == 1) {
            dialogLines = loadLines(7, "/res/x.bin");
            return;
        }
        if (phase < 18) {
            return;
        }
        if (phase == 18) {
            paintDialog(graphics, dialogLines);
            if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                phase = 17;
                return;
            }
            scene.tickCounter += 2;
            if (scene.tickCounter != 14) {
                phase = 17;
                return;
            }
        } else {
            if (phase < 36) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                Animation.frames[0].draw(graphics, 55, 120, 0, 0, 0, 0);
                Animation.frames[17].draw(graphics, 115, 60, 0x80000001, 0, 0, 0);
                return;
            }
            if (phase == 36) {
                paintDialog(graphics, dialogLines);
                if (!isActionPressed(16) && !isActionPressed(0x40000000)) {
                    phase = 35;
                    return;
                }
                scene.tickCounter += 2;
                if (scene.tickCounter != 28) {
                    phase = 35;
                    return;
                }
            } else {
                if (phase == 37) {
                    playSound(6, 200);
                    return;
                }
                if (phase < 54) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    Animation.frames[0].draw(graphics, 55, 120, 0, 0, 0, 0);
                    Animation.frames[17].draw(graphics, 115, 60, 0x80000001, 0, 0, 0);
                    return;
                }
                if (phase < 90) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // phase % 18 below 9 moves left, otherwise right, nine frames each way at 3 px
                    // per frame.
                    if (phase % 18 < 9) {
                        shakeX -= 3;
                        spriteSheet.draw(graphics, shakeX, screenHeight / 2 - (phase - 54) * 2, 58, 0, 0);
                        return;
                    }
                    shakeX += 3;
                    spriteSheet.draw(graphics, shakeX, screenHeight / 2 - (phase - 54) * 2, 58, 0, 0);
                    return;
                }
                if (phase < 100) {
                    return;
                }
                saveRecord(2);
                gameState = 24;
                cursor = 0;
                scene.panelHalfWidth = 0;
                scene.tickCounter = 0;
                clearInput();
                phase = 0;
                dialogLines = null;
            }
        }
    }

    /**
     * Loads block 9 on the first frame, shows line selection centred at y 94 for frames 2–11 (ten
     * frames), then starts play.
     */
    public final void paintNotice(Graphics graphics) {
        phase++;
        if (phase == 1) {
            dialogLines = loadLines(9, "/res/x.bin");
            return;
        }
        if (phase < 12) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0xff, 0xff, 0xff);
            drawWrappedText(graphics, dialogLines[selection], -88, 94, 15, 0, 1, 0xffffff);
        } else {
            gameState = 10;
            phase = 0;
            return;
        }
    }

    /**
     * phase 0 shows only black; each step adds 16 px to the bar, so phase 5 fills 80 of its 82
     * inner pixels.
     */
    public final void paintProgressBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (phase > 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xf8a000);
            graphics.drawRect(46, 190, 83, 6);
            graphics.setColor(0x32170d);
            graphics.fillRect(47, 191, 82, 5);
            graphics.setColor(255);
            graphics.fillRect(48, 192, phase * 16, 2);
            graphics.setColor(136);
            graphics.drawLine(48, 194, 47 + phase * 16, 194);
        }
    }

    /**
     * Routes on menuState: 0 player attributes, 1 items, 2 magic, 3 equipment, 4 partner; 5 to 8
     * act on the highlighted row of the last list. Action 16 opens the item or equipment option
     * box only when the list has entries.
     */
    public final void paintItemMenu(Graphics graphics) {
        switch (menuState) {
            default:
                break;

            case 0: // 0
                paintPanelFrame(graphics);
                paintAttributes(graphics, Player2.equipmentInfo);
                return;

            case 1: // 1
                paintPanelFrame(graphics);
                paintItemList(graphics, Player2.consumableInfo, Player2.consumableCounts, 0);
                paintTabs(graphics);
                if (listCount > 0 && isActionPressed(16)) { // 0x10
                    clearInput();
                    menuState = 5; // Open sub-menu (使用/快捷键)
                    return;
                }
                break;

            case 2: // 2
                paintPanelFrame(graphics);
                paintMagicMenu(graphics, GameMIDlet.skillDescriptions);
                return;

            case 3: // 3
                paintPanelFrame(graphics);
                paintItemList(graphics, Player2.equipmentInfo, Player2.equipmentCounts, 0);
                paintTabs(graphics);
                if (listCount > 0 && isActionPressed(16)) { // 0x10
                    clearInput();
                    menuState = 7; // Open sub-menu (装备)
                    return;
                }
                break;

            case 4: // 4
                paintPanelFrame(graphics);
                paintPartnerAttributes(graphics, Player2.equipmentInfo);
                return;

            case 5: // 5: Sub-menu (使用/快捷键)
                paintOptionBox(graphics, 70, 70, itemMenuLabels);
                if (isActionPressed(16)) { // 0x10
                    if (subMenuIndex == 0) { // 使用
                        // The highlighted entry is listIndices[cursor + scrollOffset] as left by
                        // paintItemList.
                        int itemId = listIndices[cursor + scrollOffset];
                        player.useItem(itemId);
                        menuState = 1; // Back to item list
                        scene.drawHud(graphics);
                    } else if (subMenuIndex == 1) { // 快捷键
                        menuState = 6; // Open quick-key menu
                    } else if (subMenuIndex == 2) { // 丢弃
                        int itemId = listIndices[cursor + scrollOffset];
                        // Drop removes one of the highlighted consumable; paintItemList drops the
                        // row from the list once its count is 0.
                        Player2.consumableCounts[itemId][0]--; // Decrease quantity
                        menuState = 1;
                    } else if (subMenuIndex == 3) { // 取消
                        menuState = 1;
                    }
                    clearInput();
                    subMenuIndex = 0;
                    return;
                }
                break;

            case 6: // 6: Sub-menu (快捷键 * / 0 / #)
                paintOptionBox(graphics, 88, 88, keyMenuLabels);
                if (isActionPressed(16)) { // 0x10
                    int itemId = listIndices[cursor + scrollOffset];
                    if (subMenuIndex == 0) { // *键
                        // The * , 0 and # key slots store a consumable table row.
                        player.quickSlotA = itemId;
                    } else if (subMenuIndex == 1) { // 0键
                        player.quickSlotB = itemId;
                    } else if (subMenuIndex == 2) { // #键
                        player.quickSlotC = itemId;
                    }
                    clearInput();
                    subMenuIndex = 0;
                    menuState = 1; // Back to item list
                    return;
                }
                break;

            case 7: // 7: Sub-menu (装备)
                paintOptionBox(graphics, 70, 70, equipMenuLabels);
                if (isActionPressed(16)) { // 0x10
                    if (subMenuIndex == 0) { // 装备
                        int itemId = listIndices[cursor + scrollOffset];
                        // Any choice, including cancel, returns to the equipment list.
                        player.equipItem(itemId, true);
                    } else if (subMenuIndex == 1) { // 丢弃
                        int itemId = listIndices[cursor + scrollOffset];
                        Player2.equipmentCounts[itemId][0]--; // Decrease quantity
                    }
                    clearInput();
                    subMenuIndex = 0;
                    menuState = 3; // Back to equip list
                }
                break;

            case 8: // 8: Sub-menu (快捷键 3 / 6 / 9)
                paintOptionBox(graphics, 88, 88, keyNumberLabels);
                if (isActionPressed(16)) { // 0x10
                    if (subMenuIndex == 0) { // 3键
                        // The 3, 6 and 9 key slots store the magic row scrollOffset (0–3).
                        player.skillSlotA = scrollOffset;
                    } else if (subMenuIndex == 1) { // 6键
                        player.skillSlotB = scrollOffset;
                    } else if (subMenuIndex == 2) { // 9键
                        player.skillSlotC = scrollOffset;
                    }
                    // Clears the chosen key label from every slot first, so it ends up only on the
                    // selected row.
                    for (int i = 0; i < 4; i++) {
                        if (equippedKeys[i].equals(keyNumberLabels[subMenuIndex])) {
                            equippedKeys[i] = "\u65E0"; // "无"
                            equippedKeyIndex[i] = -1;
                        }
                    }
                    equippedKeys[scrollOffset] = keyNumberLabels[subMenuIndex];
                    equippedKeyIndex[scrollOffset] = subMenuIndex;
                    subMenuIndex = 0;
                    clearInput();
                    menuState = 2; // Back to magic menu
                    return;
                }
                break;
        }
    }

    /**
     * Fills the 148 x 171 panel at (14, 31), draws corner frames 4–7, then two outlines one pixel
     * apart and dividers at y 52/53 and 160/161, which paintTabs partly erases.
     */
    public final void paintPanelFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(64, 31, 1);
        graphics.fillRect(14, 31, 148, 171);
        spriteSheet.draw(graphics, 13, 30, 7, 0, 0);
        spriteSheet.draw(graphics, 155, 30, 5, 0, 0);
        spriteSheet.draw(graphics, 13, 195, 6, 0, 0);
        spriteSheet.draw(graphics, 155, 195, 4, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(170, 91, 2);
        graphics.drawRect(14, 31, 148, 171);
        graphics.drawLine(15, 53, 160, 53);
        graphics.drawLine(15, 161, 160, 161);
        graphics.setColor(223, 136, 0);
        graphics.drawRect(13, 30, 148, 171);
        graphics.drawLine(15, 52, 160, 52);
        graphics.drawLine(15, 160, 160, 160);
    }

    /**
     * Draws the divider under the active tab in the panel colour, shifting it 73 px right for the
     * equipment page, so that tab reads as open.
     */
    public final void paintTabs(Graphics graphics) {
        int offsetY = 0;
        int offsetX = 0;
        if (menuState == 1) {
            offsetY = 0;
        } else {
            offsetY = 73;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(64, 31, 1);
        graphics.drawLine(15 + offsetY, 53, 87 + offsetY, 53);
        graphics.drawLine(15 + offsetY, 52, 87 + offsetY, 52);
        graphics.setColor(223, 136, 0);
        graphics.drawLine(87, 32, 87, 53);
        graphics.setColor(170, 91, 2);
        graphics.drawLine(88, 32, 88, 53);
        graphics.setColor(0xffffff);
        graphics.drawString("\u7269\u54C1", 39, 33, 20);
        graphics.drawString("\u88C5\u5907", 109, 33, 20);
    }

    /**
     * Appends a table row; the list holds at most listCapacity entries.
     */
    public final void addListIndex(int index) {
        listIndices[listCount] = index;
        listCount++;
    }

    /**
     * Rebuilds the list every frame. In the item menu or the shop sell list it shows rows with a
     * count (column 0) above 0; in the shop buy list it shows rows whose column 3 is 1. Column
     * priceIndex is shown on the right: 0 count, 1 buy price, 2 sell price.
     */
    public final void paintItemList(Graphics graphics, String[][] infoList, int[][] dataList, int priceIndex) {
        listCount = 0;
        if (gameState == 12 || gameState == 23 && menuState == 3) {
            for (int i = 0; i < dataList.length; i++) {
                if (dataList[i][0] > 0) {
                    addListIndex(i);
                }
            }
        } else {
            for (int i = 0; i < dataList.length; i++) {
                if (dataList[i][3] == 1) {
                    addListIndex(i);
                }
            }
        }
        graphics.setColor(0xffffff);
        if (listCount > 0) {
            // If the last entry of a page was removed, the page now starts past the list, so it
            // goes back one page.
            if (listCount == cursor) {
                cursor -= rowsVisible;
            }
            // If the highlighted row is past the end, the marker moves to the last row of the
            // final page. Example: 5 entries with cursor 3 and row 2 become (5 − 1) % 3 = 1, entry
            // 4.
            if (cursor + scrollOffset > listCount - 1) {
                scrollOffset = (listCount - 1) % rowsVisible;
            }
            spriteSheet.draw(graphics, 16, 76 + scrollOffset * fontHeight, 16, 0, 0);
            int currentIndex = listIndices[cursor + scrollOffset];
            graphics.setFont(font);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            scene.drawWrappedText(graphics, infoList[currentIndex][1], font, 26, 163, 100, 2);
        }
        if (gameState == 12) {
            graphics.drawString("\u6570\u91CF", 129, 55, 20); // 数量
        } else if (gameState == 23 && menuState == 1) {
            graphics.drawString("\u4EF7\u683C", 129, 55, 20); // 价格
        } else if (gameState == 23 && menuState == 3) {
            graphics.drawString("\u5356\u4EF7", 129, 55, 20); // 卖价
        }
        graphics.drawString("\u91D1\u5E01", 115, 141, 24); // 金币
        graphics.drawString(String.valueOf(player.coins), 157, 141, 24);
        for (int i = 0; i < rowsVisible; i++) {
            if (cursor + i < listCount) {
                int dataIndex = listIndices[cursor + i];
                graphics.drawString(infoList[dataIndex][0], 31, 75 + i * fontHeight, 20);
                graphics.drawString(String.valueOf(dataList[dataIndex][priceIndex]), 152, 75 + i * fontHeight, 24);
            }
        }
        int key;
        switch (key = pollKey()) {
            // Action 4 moves up one row: at the top of a later page it goes to the last row of the
            // previous page, and on the first page it stops at row 0.
            case 4:
                if (listCount > 0) {
                    if (cursor >= rowsVisible) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = rowsVisible - 1;
                            if (cursor >= rowsVisible) {
                                cursor -= rowsVisible;
                                return;
                            }
                        }
                    } else {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                            return;
                        }
                    }
                }
                break;

            // Action 8 moves down one row. It stops on the last entry when the final page is
            // partly filled; past row 2 it opens the next page, or wraps to row 0 when none is
            // left.
            case 8:
                if (listCount > 0) {
                    if (cursor + rowsVisible > listCount && scrollOffset == (listCount - 1) % rowsVisible) {
                        return;
                    }
                    scrollOffset++;
                    if (scrollOffset > rowsVisible - 1) {
                        scrollOffset = 0;
                        if (cursor + rowsVisible < listCount) {
                            cursor += rowsVisible;
                            return;
                        }
                    }
                }
                break;

            // Actions 1 and 2 switch between the item and equipment lists, but not in the shop.
            case 1:
                if (gameState == 23) return;
                menuState = 1;
                scrollOffset = 0;
                cursor = 0;
                break;

            case 2:
                if (gameState == 23) return;
                menuState = 3;
                scrollOffset = 0;
                cursor = 0;
                break;
        }
    }

    /**
     * Four element rows, each with three rank pips, a use count and a key label. cursor 0–2 picks
     * a pip column whose text infoList[row][column] is shown, and cursor 3 is the key column,
     * where action 16 opens the key choice. Actions 1/2 move the column and 4/8 the row, all with
     * wrap.
     */
    public final void paintMagicMenu(Graphics graphics, String infoList[][]) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u9B54\u6CD5", 88, 33, 17);
        graphics.drawString("\u5FEB\u6377\u952E", 113, 55, 20);
        graphics.drawString("\u7ECF\u9A8C", 81, 55, 20);
        for (int i = 0; i < 4; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawString(GameMIDlet.elementNames[i], 25, 71 + i * 22, 20);
            spriteSheet.draw(graphics, 47, 75 + i * 22, 8, 0, 0);
            spriteSheet.draw(graphics, 58, 75 + i * 22, 8, 0, 0);
            spriteSheet.draw(graphics, 69, 75 + i * 22, 8, 0, 0);
            boolean show1 = false;
            boolean show2 = false;
            boolean show3 = false;
            // A rank of r lights the first r pips; for example pathTwoRank 2 lights the pips at x
            // 50 and 61 on row 1.
            if (i == 0) {
                if (player.pathOneRank >= 1) {
                    show1 = true;
                }
                if (player.pathOneRank >= 2) {
                    show2 = true;
                }
                if (player.pathOneRank == 3) {
                    show3 = true;
                }
            } else if (i == 1) {
                if (player.pathTwoRank >= 1) {
                    show1 = true;
                }
                if (player.pathTwoRank >= 2) {
                    show2 = true;
                }
                if (player.pathTwoRank == 3) {
                    show3 = true;
                }
            } else if (i == 2) {
                if (player.pathThreeRank >= 1) {
                    show1 = true;
                }
                if (player.pathThreeRank >= 2) {
                    show2 = true;
                }
                if (player.pathThreeRank == 3) {
                    show3 = true;
                }
            } else if (i == 3) {
                if (player.pathFourRank >= 1) {
                    show1 = true;
                }
                if (player.pathFourRank >= 2) {
                    show2 = true;
                }
                if (player.pathFourRank == 3) {
                    show3 = true;
                }
            }
            if (show1) {
                spriteSheet.draw(graphics, 50, 78 + i * 22, 9 + i, 0, 0);
            }
            if (show2) {
                spriteSheet.draw(graphics, 61, 78 + i * 22, 9 + i, 0, 0);
            }
            if (show3) {
                spriteSheet.draw(graphics, 72, 78 + i * 22, 9 + i, 0, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawString(new StringBuffer().append(String.valueOf(player.skillUses[i])).append("/").append(String.valueOf(player.skillCap)).toString(), 129, 73 + i * 22, 24);
            graphics.drawString(equippedKeys[i], 135, 73 + i * 22, 20);
        }
        // The key column has no text, so the description box is drawn only for pip columns.
        if (cursor != 3) {
            graphics.setFont(font);
            scene.drawWrappedText(graphics, infoList[scrollOffset][cursor], font, 26, 163, 100, 2);
        }
        if (cursor < 3) {
            spriteSheet.draw(graphics, 38 + cursor * 11, 74 + scrollOffset * 22, 16, 0, 0);
        } else {
            spriteSheet.draw(graphics, 118, 74 + scrollOffset * 22, 16, 0, 0);
        }
        int key;
        switch (key = pollKey()) {
            case 1: // 1
                cursor--;
                if (cursor < 0) {
                    cursor = 3;
                    return;
                }
                break;

            case 2: // 2
                cursor++;
                if (cursor > 3) {
                    cursor = 0;
                    break;
                }
                break;

            case 4: // 4
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 3;
                    return;
                }
                break;

            case 8: // 8
                scrollOffset++;
                if (scrollOffset > 3) {
                    scrollOffset = 0;
                    return;
                }
                break;

            case 16: // 0x10
                if (cursor == 3) {
                    clearInput();
                    menuState = 8;
                    return;
                }
                break;
        }
    }

    /**
     * Draws a bevelled box of stacked options with the marker at subMenuIndex; actions 4 and 8
     * move it with wrap, and callers read action 16. The box is widest for itemMenuLabels: a
     * three-char literal plus a third of its width each side, against a two-char literal plus half
     * its width each side for other arrays.
     */
    public final void paintOptionBox(Graphics graphics, int x, int y, String[] options) {
        int textWidth;
        int padding;
        // Array equals is reference identity, so only the itemMenuLabels array itself gets the
        // wider box.
        if (options.equals(itemMenuLabels)) {
            textWidth = font.stringWidth("\u5FEB\u6377\u952E");
            padding = textWidth / 3;
        } else {
            textWidth = font.stringWidth("\u4F7F\u7528");
            padding = textWidth / 2;
        }
        int boxWidth = textWidth + padding * 2;
        int optionCount = options.length;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(64, 31, 1);
        graphics.fillRect(x + 1, y + 1, boxWidth, optionCount * fontHeight + 9);
        graphics.setColor(170, 91, 2);
        graphics.drawRect(x + 1, y + 1, boxWidth + 1, optionCount * fontHeight + 10);
        graphics.setColor(223, 136, 0);
        graphics.drawRect(x, y, boxWidth + 1, optionCount * fontHeight + 10);
        graphics.setColor(0xffffff);
        for (int i = 0; i < optionCount; i++) {
            graphics.drawString(options[i], x + boxWidth / 2, y + 6 + i * fontHeight, 17);
        }
        spriteSheet.draw(graphics, x + 3, y + 5 + subMenuIndex * fontHeight, 16, 0, 0);
        int key;
        switch (key = pollKey()) {
            case 4:
                subMenuIndex--;
                if (subMenuIndex < 0) {
                    subMenuIndex = optionCount - 1;
                    return;
                }
                break;

            case 8:
                subMenuIndex++;
                if (subMenuIndex > optionCount - 1) {
                    subMenuIndex = 0;
                    break;
                }
                break;
        }
    }

    /**
     * Player page: level, experience, hp, mana and status. Actions 4 and 8 cycle scrollOffset
     * through 0–2, and action 2 opens the partner page when rank is 2 or more, the same condition
     * that shows the arrows.
     */
    public final void paintAttributes(Graphics graphics, String[][] infoList) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u5C5E\u6027", screenWidth / 2, 33, 17); // 属性
        int animXOffset = animTick % 6 < 3 ? 0 : 2;
        if (instance.rank > 1) {
            spriteSheet.draw(graphics, 21 - animXOffset, 62, 13, 0, 0);
            spriteSheet.draw(graphics, 64 + animXOffset, 62, 14, 0, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < statLabels.length; i++) {
            graphics.drawString(statLabels[i], 30, 58 + i * fontHeight, 20);
        }
        graphics.drawString(String.valueOf(player.level), 70, 78, 20);
        graphics.drawString(new StringBuffer().append(String.valueOf(player.experience)).append("/").append(String.valueOf(player.nextLevelExp)).toString(), 70, 96, 20);
        spriteSheet.draw(graphics, 91, 79, 59, 0, 0);
        spriteSheet.draw(graphics, 91, 62, 58, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(new StringBuffer().append(String.valueOf(player.hp)).append("/").append(String.valueOf(player.maxHp)).toString(), 157, 58, 24);
        graphics.drawString(new StringBuffer().append(String.valueOf(player.mana)).append("/").append(String.valueOf(player.maxMana)).toString(), 157, 76, 24);
        // A positive action selects statusNames[action − 29]; 0 or below shows the first entry.
        if (player.action > 0) {
            graphics.drawString(statusNames[player.action - 29], 67, 58 + 3 * fontHeight, 20);
        } else {
            graphics.drawString(statusNames[0], 67, 58 + 3 * fontHeight, 20);
        }
        int key;
        switch (key = pollKey()) {
            case 4:
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 2;
                    return;
                }
                break;

            case 8:
                scrollOffset++;
                if (scrollOffset > 2) {
                    scrollOffset = 0;
                    return;
                }
                break;

            case 2:
                if (instance.rank >= 2) {
                    menuState = 4;
                }
                break;
        }
    }

    /**
     * Partner page: level, experience, hp and status; action 1 returns to the player page.
     */
    public final void paintPartnerAttributes(Graphics graphics, String[][] infoList) {
        int animXOffset = animTick % 6 < 3 ? 0 : 2;
        spriteSheet.draw(graphics, 21 - animXOffset, 62, 13, 0, 0);
        spriteSheet.draw(graphics, 64 + animXOffset, 62, 14, 0, 0);
        spriteSheet.draw(graphics, 91, 62, 58, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u5C5E\u6027", screenWidth / 2, 33, 17); // 属性
        for (int i = 0; i < partnerStatLabels.length; i++) {
            graphics.drawString(partnerStatLabels[i], 30, 58 + i * fontHeight, 20);
        }
        graphics.drawString(String.valueOf(partner.level), 70, 78, 20);
        graphics.drawString(new StringBuffer().append(String.valueOf(partner.experience)).append("/").append(String.valueOf(partner.nextLevelExp)).toString(), 70, 96, 20);
        graphics.drawString(new StringBuffer().append(String.valueOf(partner.hp)).append("/").append(String.valueOf(partner.maxHp)).toString(), 157, 58, 24);
        int statusIndex;
        // state 6 is shown as status 7 and is the only state the heal shop offers to revive.
        if (partner.state == 6) {
            statusIndex = 7;
        } else if (partner.action > 0) {
            statusIndex = partner.action - 29;
        } else {
            statusIndex = 0;
        }
        graphics.drawString(statusNames[statusIndex], 67, 58 + 3 * fontHeight, 20);
        int key;
        switch (key = pollKey()) {
            default:
                break;

            case 1:
                menuState = 0;
                break;
        }
    }

    /**
     * menuKind 3 is the item shop, 4 the equipment shop, 5 heal/revive. player.coins is the
     * balance shown as gold: buying subtracts column 1 and selling adds column 2.
     */
    public final void paintShopScreen(Graphics graphics) {
        // Both shops share one flow: 0 option box, 1 list, 2 buy confirm, 3 sell list, 4 sell
        // confirm. Cancel or a finished trade returns to the list.
        switch (menuKind) {
            default:
                break;

            case 3: // Item Shop
                switch (menuState) {
                    default:
                        break;

                    case 0: // Main menu (买入/卖出/取消)
                        paintOptionBox(graphics, 65, 65, shopLabels);
                        if (isActionPressed(16)) { // 0x10
                            if (subMenuIndex == 0) { // 买入
                                menuState = 1;
                            } else if (subMenuIndex == 1) { // 卖出
                                menuState = 3;
                            } else if (subMenuIndex == 2) { // 取消
                                resetMenuState();
                                gameState = 10; // Back to game
                            }
                            clearInput();
                            subMenuIndex = 0;
                        }
                        break;

                    case 1: // Buy list (Consumables)
                        paintPanelFrame(graphics);
                        paintItemList(graphics, Player2.consumableInfo, Player2.consumableCounts, 1);
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u7269\u54C1", screenWidth / 2, 33, 17); // 物品
                        spriteSheet.draw(graphics, 0, screenHeight - 9, 57, 0, 0);
                        if (isActionPressed(16)) { // 0x10
                            clearInput();
                            menuState = 2; // Go to buy confirm
                        }
                        break;

                    case 2: // Buy confirm (买入/取消)
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u7269\u54C1", screenWidth / 2, 33, 17); // 物品
                        paintOptionBox(graphics, 88, 88, buyLabels);
                        if (isActionPressed(16)) { // 0x10
                            if (subMenuIndex == 0) { // 买入
                                int itemId = listIndices[cursor + scrollOffset];
                                // Buys one only with enough coins; otherwise the confirm box stays
                                // open and nothing changes.
                                if (player.coins >= Player2.consumableCounts[itemId][1]) {
                                    Player2.consumableCounts[itemId][0]++;
                                    player.coins -= Player2.consumableCounts[itemId][1];
                                    clearInput();
                                    subMenuIndex = 0;
                                    menuState = 1; // Back to buy list
                                }
                            } else if (subMenuIndex == 1) { // 取消
                                clearInput();
                                subMenuIndex = 0;
                                menuState = 1; // Back to buy list
                            }
                        }
                        break;

                    case 3: // Sell list (Consumables)
                        paintPanelFrame(graphics);
                        paintItemList(graphics, Player2.consumableInfo, Player2.consumableCounts, 2); // Use price index 2
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u7269\u54C1", screenWidth / 2, 33, 17); // 物品
                        spriteSheet.draw(graphics, 0, screenHeight - 9, 57, 0, 0);
                        if (listCount > 0 && isActionPressed(16)) { // 0x10
                            clearInput();
                            menuState = 4; // Go to sell confirm
                        }
                        break;

                    case 4: // Sell confirm (卖出/取消)
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u7269\u54C1", screenWidth / 2, 33, 17); // 物品
                        paintOptionBox(graphics, 88, 88, sellLabels);
                        if (isActionPressed(16)) { // 0x10
                            if (subMenuIndex == 0) { // 卖出
                                int itemId = listIndices[cursor + scrollOffset];
                                // Sells one of the highlighted entry and adds its column 2 price.
                                Player2.consumableCounts[itemId][0]--;
                                player.coins += Player2.consumableCounts[itemId][2]; // Add sell price
                            }
                            clearInput();
                            subMenuIndex = 0;
                            menuState = 3; // Back to sell list
                        }
                        break;
                }
                return;

            case 4: // Equipment Shop
                switch (menuState) {
                    default:
                        break;

                    case 0: // Main menu (买入/卖出/取消)
                        paintOptionBox(graphics, 65, 65, shopLabels);
                        if (isActionPressed(16)) { // 0x10
                            if (subMenuIndex == 0) { // 买入
                                menuState = 1;
                            } else if (subMenuIndex == 1) { // 卖出
                                menuState = 3;
                            } else if (subMenuIndex == 2) { // 取消
                                resetMenuState();
                                gameState = 10; // Back to game
                            }
                            clearInput();
                            subMenuIndex = 0;
                        }
                        break;

                    case 1: // Buy list (Equipment)
                        paintPanelFrame(graphics);
                        paintItemList(graphics, Player2.equipmentInfo, Player2.equipmentCounts, 1);
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u88C5\u5907", screenWidth / 2, 33, 17); // 装备
                        spriteSheet.draw(graphics, 0, screenHeight - 9, 57, 0, 0);
                        if (isActionPressed(16)) { // 0x10
                            clearInput();
                            menuState = 2; // Go to buy confirm
                        }
                        break;

                    case 2: // Buy confirm (买入/取消)
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u88C5\u5907", screenWidth / 2, 33, 17); // 装备
                        paintOptionBox(graphics, 88, 88, buyLabels);
                        if (isActionPressed(16)) { // 0x10
                            if (subMenuIndex == 0) { // 买入
                                int itemId = listIndices[cursor + scrollOffset];
                                if (player.coins >= Player2.equipmentCounts[itemId][1]) {
                                    Player2.equipmentCounts[itemId][0]++;
                                    player.coins -= Player2.equipmentCounts[itemId][1];
                                    clearInput();
                                    subMenuIndex = 0;
                                    menuState = 1; // Back to buy list
                                }
                            } else if (subMenuIndex == 1) { // 取消
                                clearInput();
                                subMenuIndex = 0;
                                menuState = 1; // Back to buy list
                            }
                        }
                        break;

                    case 3: // Sell list (Equipment)
                        paintPanelFrame(graphics);
                        paintItemList(graphics, Player2.equipmentInfo, Player2.equipmentCounts, 2); // Use price index 2
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u88C5\u5907", screenWidth / 2, 33, 17); // 装备
                        spriteSheet.draw(graphics, 0, screenHeight - 9, 57, 0, 0);
                        if (listCount > 0 && isActionPressed(16)) { // 0x10
                            clearInput();
                            menuState = 4; // Go to sell confirm
                        }
                        break;

                    case 4: // Sell confirm (卖出/取消)
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u88C5\u5907", screenWidth / 2, 33, 17); // 装备
                        paintOptionBox(graphics, 88, 88, sellLabels);
                        if (isActionPressed(16)) { // 0x10
                            if (subMenuIndex == 0) { // 卖出
                                int itemId = listIndices[cursor + scrollOffset];
                                Player2.equipmentCounts[itemId][0]--;
                                player.coins += Player2.equipmentCounts[itemId][2]; // Add sell price
                            }
                            clearInput();
                            subMenuIndex = 0;
                            menuState = 3; // Back to sell list
                        }
                        break;
                }
                return;

            case 5: // Heal / Partner Revive
                // Phase 0 shows the option box; any other phase runs the paid heal.
                if (phase == 0) {
                    // The three-option box, and so subMenuIndex 2, is reachable only while the
                    // partner has state 6.
                    if (partner.state == 6) { // Partner is dead
                        paintOptionBox(graphics, 65, 65, okCancelReviveLabels);
                    } else { // Partner is alive
                        paintOptionBox(graphics, 65, 65, okCancelLabels);
                    }
                    if (isActionPressed(16)) { // 0x10
                        if (subMenuIndex == 0) { // 确定
                            // The heal costs 10 coins, checked here and taken when the animation
                            // ends; with fewer coins nothing happens.
                            if (player.coins >= 10) {
                                phase = 1; // Start animation/logic

                                scene.render(graphics);
                                return;
                            }
                        } else if (subMenuIndex == 1) { // 取消
                            resetMenuState();
                            gameState = 10; // Back to game
                            return;
                        } else if (subMenuIndex == 2) { // 复活 (only if dead)
                            // Revives the partner at the player position with full hp and a blink
                            // timer of 8, at no cost.
                            partner.state = 0; // Set alive
                            partner.active = true;
                            partner.hp = partner.maxHp;
                            partner.blinkTimer = 8;
                            partner.posXFixed = player.posXFixed;
                            partner.posYFixed = player.posYFixed;
                            resetMenuState();
                            gameState = 10; // Back to game
                            return;
                        }
                    }
                    break;
                }
                // Counts frames after the heal was confirmed: frames 2–14 draw nothing, 15–27
                // redraw the scene, and at 28 both characters are healed, 10 coins are taken, text
                // 100 is queued and its dialog shown.
                if (phase > 0) {
                    phase++;
                    if (phase < 14) {
                        return;
                    }
                    if (phase == 14) {
                        return;
                    }
                    if (phase < 28) {
                        scene.render(graphics);
                        return;
                    }
                    // Animation finished, heal party and end
                    player.heal(player.maxHp);
                    partner.heal(partner.maxHp);
                    player.coins -= 10; // Deduct cost
                    scene.resetTextRing();
                    scene.pushText(100);
                    scene.dialogState = 1; // Show dialog
                    phase = 0;
                    gameState = 10; // Back to game
                    return;
                }
                break;
        }
    }

    /**
     * Shows the pair of lines at tickCounter, the first at (6, 131) and the second wrapped by the
     * scene at (18, 157), while tickCounter is inside the array; callers move it on by 2.
     */
    public final void paintDialog(Graphics graphics, String[] textList) {
        if (scene.tickCounter < textList.length) {
            scene.drawDialogFrame(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.setFont(font);
            graphics.drawString(textList[scene.tickCounter], 6, 131, 20);
            scene.drawWrappedText(graphics, textList[scene.tickCounter + 1], font, 18, 157, 120, 2);
        }
    }

    /**
     * Three stages kept in scene.dialogState: drawPanelGrow with 19 until it reports done, then
     * pages of line pairs until none remain, then drawPanelGrow with -19 until done. The last
     * stage resets the state and returns true once; every other frame returns false.
     */
    public final boolean runDialog(Graphics graphics, String[] textList) {
        switch (scene.dialogState) {
            default:
                break;

            case 0: // Expanding
                if (scene.drawPanelGrow(graphics, 19, 84, 176)) {
                    scene.dialogState = 1; // Move to show text
                }
                break;

            case 1: // Displaying text
                // Needs a complete pair; with 5 lines the pairs at 0 and 2 are shown, and at 4 the
                // panel closes.
                if (scene.tickCounter + 1 < textList.length) {
                    scene.drawDialogFrame(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.setFont(font);
                    graphics.drawString(textList[scene.tickCounter], 6, 131, 20);
                    scene.drawWrappedText(graphics, textList[scene.tickCounter + 1], font, 18, 157, 120, 2);
                    if (isActionPressed(16) || GameScreen.instance.isActionPressed(0x40000000)) {
                        scene.tickCounter += 2;
                        break;
                    }
                } else {
                    scene.dialogState = 2; // Move to collapsing
                }
                break;

            case 2: // Collapsing
                if (scene.drawPanelGrow(graphics, -19, 84, 176)) {
                    scene.dialogState = 0; // Reset
                    scene.tickCounter = 0;
                    return true; // Return true when dialog is fully closed
                }
                break;
        }
        return false; // Return false if dialog is still active or transitioning
    }

    /**
     * Zeroes the menu page, cursor, row and option marker, so the next item or shop screen opens
     * at its start.
     */
    public final void resetMenuState() {
        menuState = 0;
        cursor = 0;
        scrollOffset = 0;
        subMenuIndex = 0;
    }

    /**
     * Opens the record store, creating it if missing, and reads the first record. hasSave follows
     * byte 0. Mode 0 reads stage, rank, maxIndex and selection, mode 1 the sound setting, and
     * modes 2 and 3 pass the record to player.loadState. Bytes are signed, so stored values above
     * 127 read back negative. Any exception is ignored, and the fields keep their old values.
     */
    public final void loadSettings(int mode) {
        try {
            // 打开或创建名为 "MagicGirl" 的记录存储
            recordStore = RecordStore.openRecordStore("MagicGirl", true);
            // 枚举记录
            recordEnum = recordStore.enumerateRecords(null, null, false);
            // 检查是否有记录
            if (recordEnum.hasNextElement()) {
                // With no record, only hasSave changes.
                Object obj = null;
                // 获取第一条记录的ID
                int recordId = recordEnum.nextRecordId();
                // 获取记录数据
                byte[] data = recordStore.getRecord(recordId);
                // 如果设置了第一个字节, 表示已有存档
                if (data[0] == 0) {
                    hasSave = false;
                } else {
                    hasSave = true;
                }
                if (mode == 0) { // 加载进度
                    stageId = data[41];
                    rank = data[43];
                    maxIndex = data[47]; // record[47]: 菜单最大索引
                    selection = data[114]; // record[114]: 记忆选择索引
                }
                if (mode == 1) { // 加载设置
                    soundOn = data[48] == 1; // record[48]: 音乐开关
                } else if (mode == 2) { // 加载角色数据
                    player.loadState(data, 2);
                } else if (mode == 3) { // 加载角色数据
                    player.loadState(data, 3);
                }
            } else {
                hasSave = false;
            }
            recordEnum.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) { }
    }

    /**
     * Creates a zero-filled record of recordSize bytes if none exists; rebuild lets the
     * enumeration see it. Mode 1 writes the sound byte, mode 0 the progress bytes, and mode 2
     * replaces the record with player.serialize() and sets hasSave. Any exception is ignored.
     */
    public final void saveRecord(int mode) {
        try {
            recordStore = RecordStore.openRecordStore("MagicGirl", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            byte[] fill = new byte[recordSize];
            if (!recordEnum.hasNextElement()) {
                recordStore.addRecord(fill, 0, recordSize);
                recordEnum.rebuild();
            }
            if (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                // Modes 0 and 1 read the record first and change only their own bytes.
                if (mode == 1) {
                    byte[] off = recordStore.getRecord(recordId); // 读取
                    // 设置音乐开关状态
                    off[48] = soundOn ? (byte)1 : (byte)0;
                    recordStore.setRecord(recordId, off, 0, recordSize);
                } else if (mode == 0) { // 保存进度
                    byte[] data = recordStore.getRecord(recordId); // 读取
                    // The casts keep the low 8 bits of each value.
                    data[41] = (byte)stageId;
                    data[43] = (byte)instance.rank;
                    data[47] = (byte)instance.maxIndex; // 菜单最大索引
                    data[114] = (byte)instance.selection; // 记忆选择索引
                    recordStore.setRecord(recordId, data, 0, recordSize);
                } else if (mode == 2) { // 保存属性
                    // Writes the first recordSize bytes of the serialized buffer as the whole
                    // record.
                    byte[] buf = player.serialize();
                    recordStore.setRecord(recordId, buf, 0, recordSize);
                    hasSave = true;
                }
            }
            recordEnum.destroy();
            recordStore.closeRecordStore();
            recordStore = null;
         } catch (Exception e) { }
    }

    /**
     * Starts a new game: stage 0 with hasSave cleared, through the loader state.
     */
    public final void resetToMap() {
        stageId = 0;
        cursor = 0;
        phase = 0;
        hasSave = false;
        gameState = 2; // Game State = 2: Load New Screen
    }

}
