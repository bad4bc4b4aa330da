/*
 * Runs the title menu on a 176x208 screen. load() fetches the images and sets status to 1, paint()
 * draws according to status, and handleKey moves the static selection and switches to other scenes
 * through GameCanvas.instance.setScene. While subScreen holds a PopupMessage, it gets every paint
 * and key call until onMessageResult clears it. A new game asks for confirmation when the saved
 * stage is 1..5; startGame then deletes the "cangbai" record store and re-creates the save data
 * before showing the intro. Help and about texts are read as resources by readText.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu. status 0 shows the loading screen, 1 the menu, 2 the exit confirmation, and 3
 * nothing. selection and campaignMenu are static, so the menu position outlives instances. The
 * main menu uses selections 0..4 and the campaign sub-menu uses 5..7.
 */
public final class MainMenuScreen extends Scene implements ImageSource {

    /**
     * While non-null, this popup gets all painting and key input in place of the menu;
     * onMessageResult sets it back to null.
     */
    private PopupMessage subScreen;
    private Image optionsImage;
    private Image backgroundImage;
    private Image womanImage;
    private Image iconImage;
    private Image starImage;
    /**
     * handleKey keeps this in 0..4 or 5..7 by wrapping with modulo over the active item count.
     */
    private static int selection = 0;
    private static boolean campaignMenu = false;

    public MainMenuScreen() {
        // The shared loading screen is created only when none exists yet.
        if (loadingScreen == null) {
            loadingScreen = new LoadingScreen();
        }

    }

    final void paint(Graphics graphics) {
        // The popup replaces the whole menu frame rather than drawing over it.
        if (this.subScreen != null) {
            this.subScreen.paint(graphics);
            return;
        }
        try {
            switch (this.status) {
            case 0:
                loadingScreen.paint(graphics);
                return;
            case 1: {
                int[] starX = new int[]{18, 30, 40, 190, 220};
                int[] starY = new int[]{18, 39, 10, 24, 34};
                // timer / 20 % 8 gives 0..7, and 4 - |v - 4| turns that into the back-and-forth
                // sequence 0,1,2,3,4,3,2,1, changing every 20 ticks; e.g. timer 100 gives v 5 and
                // index 3. Both indices are equal, so the star moves through matching (x, y)
                // pairs.
                int starXIndex = 4 - Math.abs(this.timer / 20 % 8 - 4);
                int starYIndex = 4 - Math.abs(this.timer / 20 % 8 - 4);
                graphics.drawImage(this.backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

                for (int star = 0; star < 3; ++star) {
                    // The star strip holds three equal-width frames, and all three are drawn at
                    // the same point.
                    ImageUtil.drawRegion(graphics, starX[starXIndex], starY[starYIndex], this.starImage, this.starImage.getWidth() / 3 * star, 0, this.starImage.getWidth() / 3, this.starImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                }

                graphics.drawImage(this.womanImage, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                ImageUtil.drawRegion(graphics, 176 - this.womanImage.getWidth() - this.optionsImage.getWidth() / 4, 142, this.iconImage, 0, this.iconImage.getHeight() / 2, this.iconImage.getWidth(), this.iconImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                // optionsImage is a grid of 2 columns (normal, highlighted) by 8 rows; rows 0..4
                // are main entries and rows 5..7 campaign entries.
                int optionWidth = this.optionsImage.getWidth() / 2;
                int rowHeight = this.optionsImage.getHeight() / 8;
                int menuX = 176 - this.womanImage.getWidth();
                // Starting one row above y 140 places the selected entry in the middle of the
                // three rows drawn (previous, current, next).
                int menuY = 140 - rowHeight;
                if (campaignMenu) {
                    // campaign sub-menu uses rows 5..7 of the options strip
                    for (int item = selection - 1; item <= selection + 1; ++item) {
                        // Maps item 4..8 onto rows 5..7 with wrap-around; for selection 5 the
                        // items 4, 5 and 6 give (8%3)+5 = 7, (9%3)+5 = 5 and (10%3)+5 = 6.
                        int row = (item + 1 + 3) % 3;
                        row += 5;
                        int frameX = 0;
                        if (item == selection) {
                            frameX = optionWidth;
                        }

                        ImageUtil.drawRegion(graphics, menuX, menuY, this.optionsImage, frameX, rowHeight * row, optionWidth, rowHeight, Graphics.RIGHT | Graphics.VCENTER);
                        menuY += rowHeight;
                    }
                } else {
                    for (int item = selection - 1; item <= selection + 1; ++item) {
                        // Adding 5 keeps item -1 non-negative; for selection 0 the items -1, 0 and
                        // 1 give rows 4, 0 and 1.
                        int row = (item + 5) % 5;
                        int frameX = 0;
                        if (item == selection) {
                            frameX = optionWidth;
                        }

                        ImageUtil.drawRegion(graphics, menuX, menuY, this.optionsImage, frameX, rowHeight * row, optionWidth, rowHeight, Graphics.RIGHT | Graphics.VCENTER);
                        menuY += rowHeight;
                    }
                }

                // Draws the first third of the icon's top half next to entry 1 while the stage is
                // not 6; handleKey opens that entry once the stage is at least 6.
                if (selection == 1 && GameManager.getStage() != 6) {
                    ImageUtil.drawRegion(graphics, 176 - this.womanImage.getWidth() - this.optionsImage.getWidth() / 4, 140, this.iconImage, 0, 0, this.iconImage.getWidth() / 3, this.iconImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                return;
            }
            case 2:
                // Black screen with white text for the exit question; handleKey maps key -6 to
                // exiting and key -7 back to status 1, matching the bottom-left and bottom-right
                // labels.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("您确定要退出游戏吗？", 88, 104, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("是", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 3:
                return;
            default:
                break;
            }
            return;
        } catch (Exception exception) {
            // Any exception while drawing is printed and the rest of the frame is skipped.
            exception.printStackTrace();
            return;
        }
    }

    final boolean handleKey(int key) {
        if (this.subScreen != null) {
            return this.subScreen.handleKey(key);
        }
        switch (this.status) {
        case 0:
            // During loading, keys are only passed to the loading screen.
            loadingScreen.keyPressed();
            break;
        case 2:
            if (key == -6) {
                // notifyDestroyed ends the MIDlet.
                GameCanvas.instance.midlet.notifyDestroyed();
                break;
            }
            if (key == -7) {
                this.status = 1;
            }
            break;
        case 3:
            break;
        // Covers status 1 and any status value other than 0, 2 and 3.
        default: {
            int itemCount = 5;
            if (campaignMenu) {
                itemCount = 3;
            }

            switch (key) {
            case -5:
                switch (selection) {
                case 0:
                    System.out.println("挥军西征");
                    campaignMenu = true;
                    // Entering the campaign sub-menu puts the selection on its first entry, 5.
                    selection = 5;
                    break;
                case 1:
                    System.out.println("僵尸模式");
                    // This entry starts a battle only from stage 6 on; below that a popup is shown
                    // and the menu waits for onMessageResult.
                    if (GameManager.getStage() >= 6) {
                        BattleScreen battle = new BattleScreen();
                        GameCanvas.instance.setScene(battle);
                        break;
                    }

                    this.subScreen = new PopupMessage();
                    this.subScreen.openDefault("您必须完成“挥军西征”模式后才能进入“僵尸模式”", 1, this, true);
                    break;
                case 2: {
                    // The help and about scenes get their text from readText, which returns "" on
                    // failure.
                    TextScene help = new TextScene("帮助", this.readText("/text/help.txt"), true);
                    GameCanvas.instance.setScene(help);
                    break;
                }
                case 3: {
                    TextScene about = new TextScene("关于", this.readText("/text/about.txt"), true);
                    GameCanvas.instance.setScene(about);
                    break;
                }
                case 4:
                    this.status = 2;
                    break;
                case 5: {
                    int stage = GameManager.getStage();
                    System.out.println("nStageIdx=" + stage);
                    // A saved stage of 1..5 would be overwritten, so a popup with id 1 asks first;
                    // stage 0 or 6 and above start at once.
                    if (stage < 6 && stage != 0) {
                        this.subScreen = new PopupMessage();
                        this.subScreen.open(1, "开始新游戏会覆盖当前的游戏存档，是否继续？", PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_NO, this, true);
                        break;
                    }

                    startGame();
                    break;
                }
                case 6: {
                    System.out.println("继续");
                    // From stage 6 on, continuing is refused with a popup instead of starting a
                    // battle.
                    if (GameManager.getStage() >= 6) {
                        this.subScreen = new PopupMessage();
                        this.subScreen.openDefault("您已经完成所有战役，请按“新游戏”重新开始或者挑战“僵尸模式”", 1, this, true);
                        break;
                    }

                    // Music is stopped before the battle scene takes over.
                    SoundManager.getInstance().stop();
                    BattleScreen battle = new BattleScreen();
                    GameCanvas.instance.setScene(battle);
                    break;
                }
                case 7:
                    // Leaving the campaign sub-menu returns to the first main-menu entry.
                    campaignMenu = false;
                    selection = 0;
                    break;
                default:
                    break;
                }
                break;
            case -2:
                if (!campaignMenu) {
                    selection = (selection + 1) % itemCount;
                    break;
                }

                // Subtracting 5 gives a 0..2 index to wrap before adding 5 back; e.g. 7 becomes
                // (2+1)%3+5 = 5.
                selection = (selection - 5 + 1) % itemCount + 5;
                break;
            case -1:
                if (!campaignMenu) {
                    // Adding itemCount before subtracting keeps the operand non-negative; e.g. 0
                    // becomes (0+5-1)%5 = 4.
                    selection = (selection + itemCount - 1) % itemCount;
                    break;
                }

                // Same wrap in the 5..7 range; e.g. 5 becomes (0+3-1)%3+5 = 7.
                selection = (selection - 5 + itemCount - 1) % itemCount + 5;
                break;
            default:
                break;
            }
            break;
        }
        }

        // Every key counts as handled, including ignored ones.
        return true;
    }

    final boolean handlePointer(int x, int y) {
        // Pointer input is ignored but still reported as handled.
        return true;
    }

    final void update() {
    }

    /**
     * Does nothing when no loading screen exists.
     */
    private static void reportProgress(int percent) {
        if (loadingScreen == null) {
            return;
        }

        loadingScreen.reportProgress(percent);
    }

    /**
     * Loads the menu assets while reporting progress from 0 to 100, then waits as long as
     * loadingScreen.busy is set. status becomes 1 even if loading throws.
     */
    final void load() {
        try {
            reportProgress(0);
            this.optionsImage = ImageUtil.loadImage("/menu_option1.png");
            this.backgroundImage = ImageUtil.loadImage("/menu_bg.png");
            reportProgress(20);
            this.starImage = ImageUtil.loadImage("/menu_star.png");
            ImageUtil.loadImage("/menu_feihua1.png");
            reportProgress(40);
            this.womanImage = ImageUtil.loadImage("/menu_woman.png");
            reportProgress(60);
            this.iconImage = ImageUtil.loadImage("/menu_someicon.png");
            reportProgress(80);
            ImageUtil.loadImage("/menu_feihua2.png");
            reportProgress(90);
            SoundManager.getInstance().play("splash.mid");
            reportProgress(100);

            // Blocks the loading thread in 100 ms steps until the loading screen clears busy.
            while (loadingScreen.busy) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        this.status = 1;
    }

    final void release() {
    }

    /**
     * The new-game popup uses id 1, and any result other than MSG_BTN_NO starts a new game. The
     * popup's text table is cleared and subScreen dropped so the menu takes over again.
     */
    public final void onMessageResult(int id, int result) {
        switch (id) {
        case 1:
            if (result != PopupMessage.MSG_BTN_NO) {
                startGame();
            }
            break;
        default:
            break;
        }

        // Clears the text renderer's table after each popup closes.
        PopupMessage.getTextRenderer().table.clear();
        this.subScreen = null;
    }

    private static void startGame() {
        SoundManager.getInstance().stop();
        // The old record store is deleted before initSaveData, so the new game starts without the
        // previous save.
        RecordStoreUtil.deleteStore("cangbai");
        GameManager.initSaveData();
        IntroScene intro = new IntroScene();
        GameCanvas.instance.setScene(intro);
    }

    private String readText(String path) {
        try {
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resource);
            // The stream's available count sizes the buffer, with 1024 as the fallback when it
            // reports nothing. The buffer is never grown, so the file must fit; a longer one
            // throws and the method returns "".
            int available = stream.available();
            if (available <= 0) {
                available = 1024;
            }

            byte[] buffer = new byte[available];
            int count = 0;
            int read;
            while ((read = stream.read()) != -1) {
                buffer[count] = (byte) read;
                ++count;
            }
            stream.close();

            // skip the 3-byte UTF-8 byte order mark
            byte[] text = new byte[count - 3];
            System.arraycopy(buffer, 3, text, 0, text.length);
            return new String(text, "UTF-8");
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }
}
