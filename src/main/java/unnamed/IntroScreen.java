/*
 * Runs the opening sequence: load fetches three logos and the sound icon, calls run to create the
 * shared loadingScreen and set the confirm label, then sets status 2. In status 2, paint picks a
 * logo from the inherited timer, and update moves to status 1 once the timer passes 60. In status
 * 1, paint draws the volume bars and icon from SoundManager's current level, while handleKey
 * changes that level or leaves for the splash screen. The two image-loader callbacks resolve the
 * key-setting animation to its PNG sheets, and release drops the images and stops sound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Status 1 is the sound prompt with the volume bars. Status 2 shows three logos for 20 ticks each,
 * then the sound prompt, whose confirm opens the splash screen.
 */
public final class IntroScreen
  extends Scene
  implements ImageLoader2, Runnable
{
  private Image logo1;
  private Image logo2;
  private Image logo3;
  private Image soundIcon;
  private Image currentLogo;
  private String softKeyLabel;
  
  public IntroScreen()
  {
    // Stays empty until run sets the confirm label, so nothing shows bottom-left before then.
    this.softKeyLabel = "";
    new Thread(this);
  }
  
  public final void run()
  {
    // loadingScreen is created only once, and handleKey's confirm does nothing while it is still
    // null.
    if (loadingScreen == null) {
      loadingScreen = new LoadingScreen();
    }
    this.softKeyLabel = "确定";
  }
  
  public final void load()
  {
    try
    {
      this.logo1 = ImageUtil.loadImage("/logo1.png");
      this.logo2 = ImageUtil.loadImage("/logo2.png");
      this.logo3 = ImageUtil.loadImage("/logo3.png");
      this.soundIcon = ImageUtil.loadImage("/sound_icon.png");
      run();
      // Status 2 is set only after all four images and run succeed; if any load throws, the catch
      // leaves status as it was.
      this.status = 2;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Keys act only in status 1, and every key is reported as handled. Confirming waits until loadingScreen
   * exists. Raising the volume from 0 starts splash.mid instead of only setting the level.
   */
  final boolean handleKey(int keyCode)
  {
    switch (this.status)
    {
    case 1: 
      switch (keyCode)
      {
      case -5: 
      case -6: 
        if (loadingScreen != null)
        {
          SplashScreen splashScreen = new SplashScreen();
          GameCanvas.instance.setScene(splashScreen);
        }
        
        break;
      case -4: 
        int volume = SoundManager.getInstance().volume;
        if (volume == 0) {
          SoundManager.getInstance().play("splash.mid", volume + 1);
        } else {
          SoundManager.getInstance().setVolume(volume + 1);
        }
        break;
      case -3: 
        int currentVolume = SoundManager.getInstance().volume;
        SoundManager.getInstance().setVolume(currentVolume - 1);
      }
      
      break;
    }
    
    return true;
  }
  
  final boolean handlePointer(int x, int y) {
    return true;
  }
  
  public final void release()
  {
    // The chained assignment sets all four source images to null in one statement.
    this.soundIcon = (this.logo3 = this.logo2 = this.logo1 = null);
    this.currentLogo = null;
    SoundManager.getInstance().stop();
  }
  
  public final void update()
  {
    switch (this.status)
    {
    case 2: 
      // After 60 ticks, once the third logo's window has ended, the sound prompt takes over.
      if (this.timer > 60)
      {
        this.status = 1;
      }
      
      break;
    }
  }
  
  public final void paint(Graphics graphics)
  {
    switch (this.status)
    {
    case 1: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      int x = 71;
      for (int bar = 0; bar < 5; bar++)
      {
        graphics.setColor(2715135);
        // The height is bar * 5, giving 0, 5, 10, 15 and 20 for bars 0 to 4; the first bar's 0 is
        // raised to 3 so it stays visible.
        int barHeight = bar * 25 / 5;
        if (barHeight == 0) barHeight = 3;
        // Every bar's bottom sits at y 130, so taller bars grow upward, and x steps by 7 from 71
        // to 99.
        int top = 130 - barHeight;
        // Bars below the volume are filled: volume 3 fills bars 0 to 2 and outlines bars 3 and 4.
        if (SoundManager.getInstance().volume > bar) {
          // The fill is one pixel taller because a MIDP outline covers height + 1 pixels and a
          // fill only height.
          graphics.fillRoundRect(x, top, 5, barHeight + 1, 2, 2);
        } else
          graphics.drawRoundRect(x, top, 5, barHeight, 2, 2);
        x += 7;
      }
      int halfWidth = this.soundIcon.getWidth() / 2;
      int iconHeight = this.soundIcon.getHeight();
      // The icon image holds two halves, and the right one is overlaid when muted.
      ImageUtil.drawRegion(graphics, 66, 130, this.soundIcon, 0, 0, halfWidth, iconHeight, Graphics.BOTTOM | Graphics.RIGHT);
      if (SoundManager.getInstance().volume == 0) {
        ImageUtil.drawRegion(graphics, 66, 130, this.soundIcon, halfWidth, 0, halfWidth, iconHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }
      // The hint sits just below the icon, whose bottom edge is anchored at y 130 like the bars.
      graphics.setColor(2715135);
      // x 88 is the middle of the 176 px screen.
      graphics.drawString("请按左右键调节音量", 88, iconHeight + 130, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawString("是否开启声音？", 88, 78, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(this.softKeyLabel, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
      break;
    case 2: 
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, 208);
      // Logo 1 shows for timer 0 to 20, logo 2 for 21 to 40 and logo 3 for 41 to 60; at timer 30
      // logo 2 is chosen, and a null logo leaves the previous one on screen.
      if ((this.logo1 != null) && (this.timer < 21)) this.currentLogo = this.logo1;
      if ((this.logo2 != null) && (this.timer > 20) && (this.timer < 41)) this.currentLogo = this.logo2;
      if ((this.logo3 != null) && (this.timer > 40) && (this.timer < 61)) this.currentLogo = this.logo3;
      if (this.currentLogo != null) {
        graphics.drawImage(this.currentLogo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      }
      break;
    }
    
  }
  
  private static String getKeySettingPng(String path, int sheetIndex)
  {
    // Only "/UI_KeySetting.anu" resolves: sheet 0 gives its own PNG, sheet 1 the pop-up PNG, and
    // any other sheet or path gives null.
    if (path.equals("/UI_KeySetting.anu"))
    {
      switch (sheetIndex)
      {
      case 0: 
        path = "/UI_KeySetting.png";
        break;
      case 1: 
        path = "/UI_PopUp.png";
        break;
      default: 
        path = null;
      }
    }
    else
      path = null;
    return path;
  }
  
  public final Image[] loadImageSheet(String path, int sheetIndex, int x, int y, 
    int width, int height, int count)
  {
    // The count argument is not passed on; only the resolved PNG path and the region go to
    // ImageLoader.
    return ImageLoader.loadSheet(getKeySettingPng(
      path, sheetIndex), x, 
      y, width, height);
  }
  
  public final Image[] loadImageRow(String path, int sheetIndex, int count)
  {
    return ImageLoader.loadRow(getKeySettingPng(path, 
      sheetIndex));
  }
}
