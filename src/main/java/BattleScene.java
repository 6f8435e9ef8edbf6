/*
 * Builds and draws the heads-up display for a battle stage. The constructor loads images through
 * loadImages, sizes the board pieces, and places every element according to Game.stageIndex.
 * paintScene is then called once per frame: it draws the score labels, portrait, bars and charge
 * gauge, and steps a 1000-frame timer that fires stage events, drains the hp overlay and blinks
 * effects. Nearly all state is static and shared by every instance. Images loaded only while null
 * persist across scenes until releaseAll, while releaseImages drops the per-stage ones.
 * drawSelectScreen and drawDialogue show the pre-battle conversation from dialogues.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Arrays such as boardTextures, hudImages, manFrames and allSprites are used unqualified, so they
 * come from Resources. Fields are static, so a new instance overwrites the layout of the previous
 * one.
 */
public final class BattleScene implements Resources {
   /**
    * Filled from boardTextures in order. Index 0 is the box, 1 the fill drawn clipped to
    * drawWidth, 3 a strip of five bars, and 4 is centred over the size of 2.
    */
   private static Image[] images;
   private static Image panelImage;
   private static Image backgroundImage;
   private static Image frameImage;
   private static Image labelLeftImage;
   private static Image labelRightImage;
   private static Image portraitImage;
   private static Image shadowImage;
   private static Image titleImage;
   public static Image windowText;
   public static Image windowTextAlt;
   private static Image introImage;
   /**
    * From here, images guarded by a null check in loadImages stay loaded between scenes; their
    * sprites are rebuilt on each construction.
    */
   private static Image cloudImage;
   private static Sprite binSprite;
   private static Image stoneImage;
   private static Sprite stoneSprite;
   private static Image shadeImage;
   private static Image effectImageA;
   private static Image effectImageB;
   private static Image comboImageA;
   private static Image comboImageB;
   private static Image comboImageC;
   private static Image hintIcon1;
   private static Image hintIcon2;
   private static Image hintIcon3;
   private static Image dialogFrame;
   private static Image glowImage1;
   private static Image glowImage2;
   private static Sprite glowSprite1;
   private static Sprite glowSprite2;
   private static Image chaoImage;
   private static Sprite chaoSprite;
   private static Image xingyuImage;
   private static Sprite xingyuSprite;
   private static Image mishiImage;
   private static Sprite mishiSprite;
   public static Image chainImage;
   /**
    * Anchor for the charge gauge, which drawChargeEffect draws about 160 pixels below it.
    */
   private static int effectX;
   private static int effectY;
   /**
    * Anchor for the hp overlay, drawn 30 to 38 pixels below it by paintScene and drawHint.
    */
   private static int hitX;
   private static int hitY;
   private static Image klImage;
   private static Sprite klSprite;
   /**
    * Grows in steps of 5 in updateShake while it is below Game.rows.
    */
   private static int shakeOffset = 0;
   private static int panelX;
   /**
    * Top of the result panel, moved down 5 pixels per updateShake call until it reaches 140.
    */
   private static int panelY = 0;
   /**
    * Clip width for images[1]; it starts at cellWidth and is public so other code can narrow the
    * shown fill.
    */
   public static int drawWidth;
   public static int cellWidth;
   private static int cellHeight;
   private static int boxX;
   private static int boxY;
   private static int innerX;
   private static int innerY;
   private static int leftX;
   private static int leftY;
   private static int labelLeftX;
   private static int labelLeftY;
   private static int labelRightX;
   private static int labelRightY;
   private static int shadowX;
   private static int shadowY;
   /**
    * Set from Game.stageIndex in loadImages and again by setPortrait; it picks the manFrames image
    * and the row of the bar strip.
    */
   private static byte portraitIndex;
   private static int portraitX;
   private static int portraitY;
   private static int barX;
   private static int barY;
   private static int spriteX;
   private static int spriteY;
   private static int barWidth;
   private static int barHeight;
   public static int headerX;
   public static int headerY;
   private static int headerWidth;
   public static boolean paused = false;
   /**
    * 1 for stages 0 to 3 and 0 for stages 4 and 5; selects the x offsets of the score frame in
    * paintScene.
    */
   private static int layout;
   /**
    * Shared by every blinking effect. It flips when blinkCounter reaches a multiple of 10, and
    * each active effect advances the counter once per frame.
    */
   static boolean blinkState;
   private static boolean toggle;
   static int blinkCounter;
   /**
    * Frame counter for the gauge; phase 1 drains on every tenth tick and phase 2 toggles on every
    * third.
    */
   private static int animTick;
   private static int tick;
   /**
    * Width in pixels of the gauge fill, from 0 up to 96; resetAndDrawPanel refills it to 96.
    */
   static int gauge = 90;
   /**
    * 1 makes the gauge drain and 2 makes it refill; phase 2 returns to 1 once the gauge passes 96.
    */
   static int phase = 1;
   static boolean showPanel = false;
   private static String tipText = "当你手中的利剑开始闪烁时，按 1 键可以加大推力";
   /**
    * Horizontal offset of the scrolling tip; it falls by 1 each frame and wraps from below -250
    * back to 150.
    */
   public static int scrollX = 150;
   public static boolean scrolling = false;
   private static int timer = 200;
   /**
    * Counts frames from 1 to 1000 and restarts; paintScene fires events at fixed values of it.
    */
   static int frameTimer = 0;
   /**
    * While one of these is set, paintScene draws its glow, blink and character effect; frame 990
    * clears all three.
    */
   static boolean waitingA = false;
   static boolean waitingB = false;
   static boolean waitingC = false;
   /**
    * 1 drains the hp overlay each frame; it is set at frame 300 and cleared at frame 600.
    */
   static int state = 0;
   /**
    * Visible width of the hp overlay; it drops by 1 every third tick, never below 0, and frames
    * 602 and 802 restore it to 100.
    */
   private static int hpLeft = 100;
   private static int randomY;
   /**
    * Line shown by drawDialogue; it must stay below the length of dialogues[speakerIndex].
    */
   public int lineIndex = 0;
   public int speakerIndex;
   private int textColumn = 17;
   /**
    * x of the portrait, bar, shadow and sprite on the select screen.
    */
   private int dialogX = 175;
   private static Random random = new Random();
   /**
    * One row per stage, with row 5 for stage 5. A leading "@" puts a line in the upper frame and
    * anything else in the lower one; drawDialogue strips that first character.
    */
   public static String[][] dialogues = new String[][]{
	   {"@ 我们的力量是无比强大的，伟大的邪神拉米修丝马上就",
	    "@ 要降临了，你也加入我们吧。",
	    "# 光明是一定能够战胜黑暗的，我肩上的重任，就是阻止",
	    "# 你们复活邪神。",
	    "@ 哈哈哈，你认为你的力量足够强大吗，如今的世界已经",
	    "@ 混乱不堪，接近毁灭的边缘，",
	    "@ 你难道要一起灭亡吗？",
	    "# 在没有消灭你们之前，我是不会死的！！"
	   },
	   {"@我就是阿比杰丝！真没想到迪法有这么强大的实力，",
	    "@不过我是不会轻易被你打败的，让你见识下我的法力吧",
	    "#！黑暗的势力一旦复活，会摧毁所有的生命，你们也要",
	    "#付出代价，为什么不停止这一切，作为法师的你，难道",
	    "#忘了当初的誓言，难道忘了要匡扶正义吗？",
	    "@哈哈，什么是正义，只要我们胜利了，就是正义，亮出",
	    "@你的法杖吧，看看你的实力到底有多强！"
	   },
	   {"@真是不容易，能够走到我这里，前两位没有能够说服你",
	    "@加入我们，看来我也不用多说什么了，只有消灭你了。",
	    "#消灭我，复活邪神，毁灭世界，这一切是你们想要的吗",
	    "#?如果真的是，我不会让你们得逞的。",
	    "@看来你已经狂妄到了一定的程度,凭你的实力,能够阻止",
	    "@我吗,那么好,来吧！"
	   },
	   {"@姐姐：终于见到你了，好想你啊",
	    "#莉娅，醒悟吧，为什么要和他们一起灭亡呢，我们一起",
	    "#学习法术的时候，你是多么光明的人啊，现在姐姐不能",
	    "#让你一直错下去。",
	    "@姐姐，和我一起吧，一起统治世界，一起享受强大的力",
	    "@量。我们有了能量，就可以复活母亲了,难道你不想吗?",
	    "#母亲在天堂,看到你这样,她不会高兴的,停止这一切吧.",
	    "@我不！我要母亲复活，我有强大的能量，谁阻止我，我",
	    "@就消灭谁！！"
	   },
	   {"@就凭你也想阻止我吗，我是加加纳恩！！知道阻止我付",
	    "@出的代价吗，是你的生命！",
	    "#就算我付出生命,黑暗也会被光明所照亮,你也不会得逞",
	    "@哈哈哈，狂妄的法师，随着时间逝去吧！！"
	   },
	   {"@迪法，你的能力到达了什么水平，看看你能坚持多久，",
	    "@大法师的称号等待着你，你要小心了，失败就面临的",
	    "@死亡！",
	    "#生命的意义是什么，荣誉是我的全部，我要证明，是",
	    "#正义的大法师！！"
	   },
   };

   public BattleScene() {
      // The instance is not kept. It is created before updateScore reads
      // NumberRenderer.digitSheet.
      new NumberRenderer();
      // This must precede the reads below. Sizes come from images[1] and images[3], and the
      // setters and updateScore read images[2], images[4] and frameImage.
      this.loadImages();
      cellWidth = images[1].getWidth();
      cellHeight = images[1].getHeight();
      // The bar image holds five equal rows stacked vertically, so a 100-pixel strip gives
      // 20-pixel rows; paintScene shows the row at portraitIndex.
      barHeight = images[3].getHeight() / 5;
      barWidth = images[3].getWidth();
      drawWidth = cellWidth;
      backgroundImage.getWidth();
      panelY = 0;
      // Stages 0 to 3 share most coordinates and differ in header, effect and hit x; stages 4 and
      // 5 shift the right column 10 pixels and share portrait index 4.
      switch(Game.stageIndex) {
      case 0:
         layout = 1;
         setHeaderPosition(22, 18);
         setPortrait(165, 19, (byte) 0);
         setBoxPosition(163, 80);
         setBarPosition(163, 98);
         setLeftPosition(174, 130);
         setShadowPosition(165, 219);
         setSpritePosition(163, 283);
         setEffectPosition(146, 113);
         setHitPosition(143, 65);
         break;
      case 1:
         layout = 1;
         setHeaderPosition(22, 18);
         setPortrait(165, 19, (byte) 1);
         setBoxPosition(163, 80);
         setBarPosition(163, 98);
         setLeftPosition(174, 130);
         setShadowPosition(165, 219);
         setSpritePosition(163, 283);
         setEffectPosition(146, 113);
         setHitPosition(143, 65);
         break;
      case 2:
         layout = 1;
         setHeaderPosition(12, 18);
         setPortrait(165, 19, (byte) 2);
         setBoxPosition(163, 80);
         setBarPosition(163, 98);
         setLeftPosition(174, 130);
         setShadowPosition(165, 219);
         setSpritePosition(163, 283);
         setEffectPosition(157, 113);
         setHitPosition(154, 65);
         break;
      case 3:
         layout = 1;
         setHeaderPosition(12, 18);
         setPortrait(165, 19, (byte) 3);
         setBoxPosition(163, 80);
         setBarPosition(163, 98);
         setLeftPosition(174, 130);
         setShadowPosition(165, 219);
         setSpritePosition(163, 283);
         setEffectPosition(157, 113);
         setHitPosition(154, 65);
         break;
      case 4:
         layout = 0;
         setHeaderPosition(2, 18);
         setPortrait(175, 19, (byte) 4);
         setBoxPosition(173, 80);
         setBarPosition(173, 98);
         setLeftPosition(174, 130);
         setShadowPosition(175, 219);
         setSpritePosition(173, 283);
         setEffectPosition(167, 113);
         setHitPosition(164, 65);
         System.out.println("5");
         break;
      // Stage 5 keeps effectX, effectY, hitX and hitY from whatever set them last. paintScene
      // draws no gauge for it and forces frameTimer to 0, so no timed event fires.
      case 5:
         layout = 0;
         setHeaderPosition(2, 18);
         setPortrait(175, 19, (byte) 4);
         setBoxPosition(173, 80);
         setBarPosition(173, 98);
         setLeftPosition(174, 130);
         setShadowPosition(175, 219);
         setSpritePosition(173, 283);
         System.out.println("6");
      }

      // Centres the panel under the header and shifts it 70 right. For example, headerX 22, 8
      // columns (headerWidth 160) and a 100-wide panel give 22 + 80 - 50 + 70 = 122.
      panelX = headerX + headerWidth / 2 - panelImage.getWidth() / 2 + 70;
      // Recomputes the labels from the final leftX and the current Game.combo and Game.chain.
      updateScore();
   }

   private static void setHeaderPosition(int x, int y) {
      // Each column of the board counts 20 pixels of header width.
      headerWidth = Game.columns * 20;
      headerX = x;
      headerY = 18;
   }

   private static void setPortrait(int x, int y, byte index) {
      portraitX = x;
      portraitY = 19;
      portraitIndex = index;
   }

   private static void setBoxPosition(int x, int y) {
      boxX = x;
      boxY = 80;
      // The fill image sits 6 pixels right of and 1 below the box image.
      innerX = x + 6;
      innerY = 81;
   }

   private static void setShadowPosition(int x, int y) {
      shadowX = x;
      shadowY = 219;
   }

   private static void setLeftPosition(int x, int y) {
      leftX = 174;
      leftY = 130;
      // Label positions are derived from leftX, so they must be recomputed after it changes.
      updateScore();
   }

   private static void setSpritePosition(int x, int y) {
      // Centres images[4] within the size of images[2]. For example, 40 by 30 and 20 by 10 give x
      // + 10 and 283 + 5 = 288.
      spriteX = x + (images[2].getWidth() - images[4].getWidth()) / 2;
      spriteY = 283 + (images[2].getHeight() - images[4].getHeight()) / 2;
   }

   private static void setBarPosition(int x, int y) {
      // paintScene draws the bar 10 pixels above barY, so the strip appears at y 90.
      barX = x + 2;
      barY = 100;
   }

   private static void setEffectPosition(int x, int y) {
      effectX = x;
      effectY = 113;
   }

   private static void setHitPosition(int x, int y) {
      hitX = x;
      hitY = 65;
   }

   private void loadImages() {
      // A fresh array each construction, so entries not yet reached when loading fails stay null.
      images = new Image[boardTextures.length];
      // Game.stageIndex selects which manFrames portrait is loaded below.
      portraitIndex = Game.stageIndex;

      try {
         backgroundImage = Image.createImage(hudImages[1]);
         frameImage = Image.createImage(hudImages[0]);
         panelImage = Image.createImage(bannerImages[0]);
         portraitImage = Image.createImage(manFrames[portraitIndex]);
         shadowImage = Image.createImage(bonusImages[0]);
         introImage = Image.createImage(windowImages[0]);
         titleImage = Image.createImage(windowImages[1]);
         if (cloudImage == null) {
            cloudImage = Image.createImage("/cloud.png");
         }

         binSprite = new Sprite("/bin.sprite", cloudImage);
         if (stoneImage == null) {
            stoneImage = Image.createImage("/shitou.png");
         }

         stoneSprite = new Sprite("/shitou.sprite", stoneImage);
         if (shadeImage == null) {
            shadeImage = Image.createImage("/zhezhao.png");
         }

         // If any one of the five is missing, all five are reloaded together.
         if (effectImageA == null || effectImageB == null || comboImageA == null || comboImageB == null || comboImageC == null) {
            effectImageA = Image.createImage(allSprites[0]);
            effectImageB = Image.createImage(allSprites[1]);
            comboImageA = Image.createImage(allSprites[2]);
            comboImageB = Image.createImage(allSprites[3]);
            comboImageC = Image.createImage(allSprites[4]);
         }

         if (hintIcon1 == null || hintIcon2 == null || hintIcon3 == null) {
            hintIcon1 = Image.createImage("/H-1.png");
            hintIcon2 = Image.createImage("/H-2.png");
            hintIcon3 = Image.createImage("/H-3.png");
         }

         if (glowImage1 == null || glowImage2 == null) {
            glowImage1 = Image.createImage("/112430.png");
            glowImage2 = Image.createImage("/1124301.png");
         }

         // Both glow sprites use the same allSprites[5] definition with different images;
         // setFrame(0) restarts their animation on each construction.
         glowSprite1 = new Sprite(allSprites[5], glowImage1);
         glowSprite1.setFrame(0);
         glowSprite2 = new Sprite(allSprites[5], glowImage2);
         glowSprite2.setFrame(0);
         if (chaoImage == null || xingyuImage == null || mishiImage == null || chainImage == null) {
            chaoImage = Image.createImage("/chaozhong.png");
            xingyuImage = Image.createImage("/xingyu.png");
            mishiImage = Image.createImage("/mishii.png");
            chainImage = Image.createImage("/lianji.png");
         }

         chaoSprite = new Sprite("/chao.sprite", chaoImage);
         chaoSprite.setFrame(0);
         // Uses the chao.sprite definition with its own image.
         xingyuSprite = new Sprite("/chao.sprite", xingyuImage);
         xingyuSprite.setFrame(0);
         mishiSprite = new Sprite("/mishi.sprite", mishiImage);
         mishiSprite.setFrame(0);
         if (klImage == null) {
            klImage = Image.createImage("/kl.png");
         }

         klSprite = new Sprite("/k1.sprite", klImage);
         klSprite.setFrame(0);
         if (dialogFrame == null) {
            dialogFrame = Image.createImage("/kuang.png");
         }

         if (windowText == null || windowTextAlt == null) {
            windowText = Image.createImage("/windowText_1.png");
            windowTextAlt = Image.createImage("/windowText.png");
         }

         // Board textures load last, so an IOException earlier leaves every entry null and the
         // constructor's size reads then fail.
         for(int i = 0; i < boardTextures.length; i++) {
            images[i] = Image.createImage(boardTextures[i]);
         }
      } catch (IOException e) {
         // The exception is only printed; construction continues with whatever was loaded.
         System.out.println(" " + this.getClass() + "loadImage()");
         e.printStackTrace();
      }

   }

   /**
    * Needs titleImage and introImage from a prior construction and at least one ImageCache image.
    * It clears titleImage at the end, so a second call needs a new BattleScene first.
    */
   public static void buildTitleImage() {
      // Example: three rows 16 high and a 20-pixel title give 48 + 20 + 30 + 20 + 10 = 128, so
      // rows is 64 and the canvas is 110 by 128. The frame is kept in windowText, the score
      // table's window, which draws its own title and rows on it.
      int totalHeight = ImageCache.images[0].getHeight() * ImageCache.images.length + titleImage.getHeight() + 10 * ImageCache.images.length + 20 + 10;
      Image tile = introImage;
      // The canvas height is rows * 2, so an odd total loses one pixel.
      int rows = totalHeight / 2;
      int margin = 2;
      int columns = 55;
      // The width is fixed at 110, that is 55 cells of 2 pixels.
      Graphics frame = (windowText = Image.createImage(110, rows * 2)).getGraphics();

      // fill the interior with 2x2 tiles, then draw the four edges and corners
      for(int col = 0; col < columns - margin; col++) {
         for(int row = 0; row < rows - margin; row++) {
            // Each 2-by-2 cell shows the tile's pixels at (2,2), because the tile is drawn shifted
            // by -margin against the clip. Edges sample the tile's borders and corners its
            // corners, nine-patch style.
            frame.setClip(margin + (col << 1), margin + (row << 1), 2, 2);
            frame.drawImage(tile, margin + (col << 1) - margin, margin + (row << 1) - margin, 0);
         }
      }

      // Top edge: the tile is drawn 2 left of the clip, so every cell shows the tile's pixels at
      // (2,0).
      for(int col = 0; col < 55; col++) {
         frame.setClip(col << 1, 0, 2, 2);
         frame.drawImage(tile, (col << 1) - margin, 0, 0);
      }

      for(int row = 0; row < rows; row++) {
         // Right edge: the clip is at x 108 and the tile at 104, so cells show the tile's column
         // 4.
         frame.setClip(108, row << 1, 2, 2);
         frame.drawImage(tile, 104, (row << 1) - margin, 0);
      }

      for(int col = 0; col < rows; col++) {
         frame.setClip(col << 1, (rows << 1) - 2, 2, 2);
         // Bottom edge: the tile is drawn 4 above the clip, so cells show the tile's row 4.
         frame.drawImage(tile, (col << 1) - margin, (rows << 1) - 2 - 4, 0);
      }

      for(int row = 0; row < rows; row++) {
         frame.setClip(0, margin + (row << 1), 2, 2);
         frame.drawImage(tile, 0, margin + (row << 1) - margin, 0);
      }

      // Corners use the tile's pixels at (0,0), (0,4), (4,0) and (4,4).
      frame.setClip(0, 0, 2, 2);
      frame.drawImage(tile, 0, 0, 0);
      frame.setClip(0, (rows << 1) - 2, 2, 2);
      frame.drawImage(tile, 0, (rows << 1) - 2 - 4, 0);
      frame.setClip(108, 0, 2, 2);
      frame.drawImage(tile, 104, 0, 0);
      frame.setClip(108, (rows << 1) - 2, 2, 2);
      frame.drawImage(tile, 104, (rows << 1) - 2 - 4, 0);
      Image window = windowText;
      Image[] rowImages = ImageCache.images;
      Image title = titleImage;
      int rowStep = 2 + ImageCache.images[0].getHeight();
      int titleHeight = titleImage.getHeight();
      Graphics text;
      (text = Image.createImage(window.getWidth(), window.getHeight()).getGraphics()).setClip(0, 0, window.getWidth(), window.getHeight());
      text.drawImage(window, 0, 0, 0);
      text.drawImage(title, (window.getWidth() - title.getWidth()) / 2, 10, 0);

      for(int i = 0; i < rowImages.length; ++i) {
         // Rows are centred horizontally, starting 20 below the title height and spaced by a row's
         // height plus 12.
         text.drawImage(rowImages[i], (window.getWidth() - rowImages[i].getWidth()) / 2, titleHeight + 20 + i * (rowStep + 10), 0);
      }

      titleImage = null;
   }

   /**
    * Drops the per-stage images; the cached shared images and sprites stay until releaseAll.
    * paintScene needs a new construction after this.
    */
   public final void releaseImages() {
      for(int i = 0; i < boardTextures.length; i++) {
         images[i] = null;
      }

      panelImage = null;
      backgroundImage = null;
      frameImage = null;
      labelLeftImage = null;
      labelRightImage = null;
      portraitImage = null;
      shadowImage = null;
      System.gc();
      System.gc();
   }

   public static void updateShake() {
      // panelY starts at 0 and moves in steps of 5, so the modulo test always holds. From 0 it
      // takes 28 calls to reach 140, after which nothing changes.
      if (panelY < 140 && (panelY += 5) % 5 == 0) {
         if (shakeOffset < Game.rows) {
            shakeOffset += 5;
         }
      }
   }

   public static void updateScore() {
      // Renders Game.combo and Game.chain as images; call this again whenever either changes. It
      // needs NumberRenderer.digitSheet and frameImage loaded.
      labelLeftImage = NumberRenderer.renderNumber(NumberRenderer.digitSheet, Game.combo, 0);
      labelRightImage = NumberRenderer.renderNumber(NumberRenderer.digitSheet, Game.chain, 0);
      // Right-aligns each label by subtracting its width. For example, leftX 174, frame 60 wide,
      // label 16 wide and a 100-wide sheet give 174 + 60 - 39 - 0 = 195, with y 130 + 17 = 147;
      // the right label lands at x 188, y 166.
      labelLeftX = leftX + frameImage.getWidth() - (labelLeftImage.getWidth() + 23) - (frameImage.getWidth() - NumberRenderer.digitSheet.getWidth() / 10 * 6) / 2;
      labelLeftY = leftY - 7 + 24;
      labelRightX = leftX - 30 + frameImage.getWidth() - labelRightImage.getWidth() - (frameImage.getWidth() - NumberRenderer.digitSheet.getWidth() / 10 * 6) / 2;
      labelRightY = leftY - 20 + 56;
   }

   /**
    * Resets timers, flags and the gauge before drawing. scrollX is set so far right that the tip
    * stays out of its clip until the counter runs down. The clip is left at the panel area.
    */
   public static void resetAndDrawPanel(Graphics g) {
      frameTimer = 0;
      waitingA = false;
      gauge = 96;
      state = 0;
      waitingB = false;
      waitingC = false;
      scrollX = 10000000;
      showPanel = false;
      if (Game.roundResult == 1) {
         // panelImage holds two halves stacked vertically. roundResult 1 shows the top half, and 2
         // shows the bottom half by shifting the image up half its height. Any other value draws
         // nothing.
         g.setClip(panelX, panelY, panelImage.getWidth(), panelImage.getHeight() / 2);
         g.drawImage(panelImage, panelX, panelY, 0);
      }

      if (Game.roundResult == 2) {
         g.setClip(panelX, panelY, panelImage.getWidth(), panelImage.getHeight() / 2);
         g.drawImage(panelImage, panelX, panelY - panelImage.getHeight() / 2, 0);
      }

   }

   /**
    * Drawing order: score frame and labels, portrait, board box, bar, shadow, sprite, charge
    * gauge, then the timed effects.
    */
   public final void paintScene(Graphics g) {
      switch(layout) {
      case 0:
         g.drawImage(frameImage, leftX - 10, leftY, 0);
         g.drawImage(labelLeftImage, labelLeftX + 3, labelLeftY, 0);
         g.drawImage(labelRightImage, labelRightX, labelRightY, 0);
         break;
      case 1:
         g.drawImage(frameImage, leftX - 20, leftY, 0);

         g.drawImage(labelLeftImage, labelLeftX - 7, labelLeftY, 0);
         g.drawImage(labelRightImage, labelRightX - 9, labelRightY, 0);
      }

      g.drawImage(portraitImage, portraitX, portraitY - 10, 0);
      // An opponentLife of -1 hides the box and its fill.
      if (Game.opponentLife != -1) {
         g.drawImage(images[0], boxX, boxY, 0);
         g.setClip(innerX, innerY, drawWidth, cellHeight);
         g.drawImage(images[1], innerX, innerY, 0);
      }

      g.setClip(barX, barY - 10, barWidth, barHeight);
      // Shifting the strip up by barHeight * portraitIndex shows one row; for example, 20 * 2
      // moves it up 40.
      g.drawImage(images[3], barX, barY - barHeight * portraitIndex - 10, 0);
      // Restores a full-screen clip, because the bar clip would otherwise cut off everything drawn
      // after it.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.drawImage(shadowImage, shadowX, shadowY - 20, 0);
      g.drawImage(images[4], spriteX, spriteY - 20, 0);
      switch(Game.stageIndex) {
      case 0:
      case 1:
      case 2:
      case 3:
         drawChargeEffect(g);
         break;
      case 4:
         drawChargeEffect(g);
         break;
      case 5:
      }

      byte stage = Game.stageIndex;
      // Each cycle runs: 300 starts the hp drain, 600 fires the stage event, 602 and 802 refill
      // hp, 990 clears the flags, and 1001 wraps to 0.
      ++frameTimer;
      if (frameTimer > 1000) {
         frameTimer = 0;
      }

      switch(stage) {
      case 0:
         if (frameTimer == 600) {
            waitingB = true;
            // Stage 0 drops the bin sprite and stage 1 the stone, both at a fresh random y.
            randomY = randomDropY(170, 259, 0);
            waitingC = false;
            state = 0;
            Game.applyBonus(11);
         }
         break;
      case 1:
         if (frameTimer == 600) {
            waitingC = true;
            randomY = randomDropY(170, 259, 0);
            state = 0;
            Game.applyBonus(11);
         }
         break;
      case 2:
         if (frameTimer == 600) {
            waitingA = true;
            state = 0;
            Game.applyBonus(8);
         }
         break;
      case 3:
         if (frameTimer == 600) {
            waitingA = true;
            state = 0;
            Game.applyBonus(8);
         }
         break;
      case 4:
         if (frameTimer == 600) {
            waitingA = true;
            state = 0;
            Game.applyBonus(10);
         }
         break;
      case 5:
         // Holding the timer at 0 keeps stage 5 from reaching any event.
         frameTimer = 0;
      }

      switch(state) {
      // There is no break, so state 1 also runs the default checks below. The drain runs from
      // frame 300 to 600, which is about 300 / 3 = 100 steps, emptying the 100-pixel overlay.
      case 1:
         ++tick;
         // Each counter wraps a few steps before Integer.MAX_VALUE so the increment never
         // overflows.
         if (tick > 2147483642) {
            tick = 0;
         }

         if (tick % 3 == 0) {
            --hpLeft;
         }

         if (hpLeft < 0) {
            hpLeft = 0;
         }

         g.setClip(0, 0, 240, 320);
         g.drawImage(effectImageB, hitX + 1, hitY + 38, 0);
         // Clipping to hpLeft pixels shows only that much of effectImageA over effectImageB.
         g.setClip(hitX + 1, hitY + 30, hpLeft, 44);
         g.drawImage(effectImageA, hitX - 2, hitY + 30, 0);
      default:
         if (frameTimer == 990) {
            waitingA = false;
            waitingB = false;
            waitingC = false;
            Game.applyBonus(9);
         }

         if (frameTimer == 300) {
            state = 1;
         }

         if (frameTimer == 602 || frameTimer == 802) {
            hpLeft = 100;
         }

         // Each of the three flags draws the right-hand glow and advances blinkCounter, so two
         // active flags blink twice as fast.
         if (waitingA) {
            g.setClip(0, 0, 240, 320);
            glowSprite2.setPosition(210, GameCanvas.screenHeight / 2 - 100);
            glowSprite2.draw(g);
            glowSprite2.update();
            ++blinkCounter;
            if (blinkCounter > 2147483642) {
               blinkCounter = 0;
            }

            if (blinkCounter % 10 == 0) {
               blinkState = !blinkState;
            }

            if (blinkState) {
               g.drawImage(effectImageA, hitX - 1, hitY + 30, 0);
               g.drawImage(effectImageB, hitX + 2, hitY + 38, 0);
            }

            drawCharacterSprite(g, Game.stageIndex);
         }

         if (waitingB) {
            g.setClip(0, 0, 240, 320);
            glowSprite2.setPosition(210, GameCanvas.screenHeight / 2 - 100);
            glowSprite2.draw(g);
            glowSprite2.update();
            binSprite.setPosition(100, randomY);
            binSprite.draw(g);
            binSprite.update();
            ++blinkCounter;
            if (blinkCounter > 2147483642) {
               blinkCounter = 0;
            }

            if (blinkCounter % 10 == 0) {
               blinkState = !blinkState;
            }

            if (blinkState) {
               g.setClip(0, 0, 240, 320);
               g.drawImage(effectImageA, hitX - 2, hitY + 30, 0);
               g.drawImage(effectImageB, hitX + 1, hitY + 38, 0);
            }

            drawCharacterSprite(g, Game.stageIndex);
         }

         if (waitingC) {
            g.setClip(0, 0, 240, 320);
            glowSprite2.setPosition(210, GameCanvas.screenHeight / 2 - 100);
            glowSprite2.draw(g);
            glowSprite2.update();
            stoneSprite.setPosition(100, randomY);
            stoneSprite.draw(g);
            stoneSprite.update();
            ++blinkCounter;
            if (blinkCounter > 2147483642) {
               blinkCounter = 0;
            }

            if (blinkCounter % 10 == 0) {
               blinkState = !blinkState;
            }

            if (blinkState) {
               g.setClip(0, 0, 240, 320);
               g.drawImage(effectImageA, hitX - 2, hitY + 30, 0);
               g.drawImage(effectImageB, hitX + 1, hitY + 38, 0);
            }

            drawCharacterSprite(g, Game.stageIndex);
         }

         // Draws the two sprites while showPanel is set; the gauge code clears it.
         if (showPanel) {
            g.setClip(0, 0, 240, 320);
            klSprite.setPosition(80, 100);
            klSprite.draw(g);
            klSprite.update();
            glowSprite1.setPosition(80, 155);
            glowSprite1.draw(g);
            glowSprite1.update();
         }

         // The tip scrolls one pixel left per frame through a 120 by 20 strip, in red and anchored
         // top and centre.
         if (scrolling) {
            if (--scrollX < -250) {
               scrollX = 150;
            }

            g.setClip(23, 0, 120, 20);
            g.setFont(GameStrings.smallFont);
            g.setColor(16711680);
            g.drawString(tipText, 0 + scrollX, 0, 17);
         }

      }
   }

   /**
    * Phase 1 drains the fill by 1 every 10 ticks, so a full 96 takes 960 frames. At 0 it starts
    * the tip, blinks the frame and calls Game.configureSpeed(7) every frame. Phase 2 raises it by
    * about half a pixel per frame.
    */
   private static void drawChargeEffect(Graphics g) {
      switch(phase) {
      case 1:
         g.setClip(effectX - 2, effectY + 163, 96, 44);
         g.drawImage(comboImageA, effectX - 5, effectY + 160, 0);
         g.drawImage(comboImageB, effectX - 2, effectY + 163, 0);
         // The fill is clipped to gauge pixels wide inside the 96-pixel frame.
         g.setClip(effectX - 2, effectY + 163, gauge, 44);
         g.drawImage(comboImageC, effectX - 2, effectY + 163, 0);
         ++animTick;
         if (animTick > 2147483642) {
            animTick = 0;
         }

         if (gauge > 0 && animTick % 10 == 0) {
            --gauge;
            if (gauge < 0) {
               gauge = 0;
            }
         }

         if (gauge == 0) {
            scrolling = true;
            g.setClip(0, 0, 240, 320);
            glowSprite1.setPosition(210, GameCanvas.screenHeight / 2 + 50);
            glowSprite1.draw(g);
            glowSprite1.update();
            ++blinkCounter;
            if (blinkCounter > 2147483642) {
               blinkCounter = 0;
            }

            if (blinkCounter % 10 == 0) {
               blinkState = !blinkState;
            }

            if (blinkState) {
               g.drawImage(comboImageA, effectX - 4, effectY + 161, 0);
               g.drawImage(comboImageB, effectX - 2, effectY + 163, 0);
            }

            Game.configureSpeed(7);
         }
         break;
      case 2:
         g.setClip(effectX - 2, effectY + 163, 96, 44);
         g.drawImage(comboImageB, effectX - 2, effectY + 163, 0);
         g.setClip(effectX - 2, effectY + 163, gauge, 44);
         g.drawImage(comboImageC, effectX - 2, effectY + 163, 0);
         ++animTick;
         if (animTick > 2147483642) {
            animTick = 0;
         }

         // toggle stays true for 3 ticks and false for 3, so gauge gains 3 every 6 frames; 0 to 97
         // takes about 194 frames.
         if (animTick % 3 == 0) {
            toggle = !toggle;
         }

         if (toggle) {
            ++gauge;
            System.out.println(" NCw = " + gauge);
         }

         if (gauge == 20) {
            showPanel = false;
         }

         // Capping at 96 and returning to phase 1 restarts the drain.
         if (gauge > 96) {
            gauge = 96;
            showPanel = false;
            Game.configureSpeed(7);
            phase = 1;
         }
      }

   }

   /**
    * Anchor 20 is TOP|LEFT; the icon x values follow the header x of each stage. Stage 5 draws
    * only the icon.
    */
   public static void drawHint(Graphics g, int stage) {
      switch(stage) {
      case 0:
      case 1:
         g.drawImage(hintIcon1, 21, 17, 20);
         g.drawImage(effectImageA, hitX - 2, hitY + 30, 0);
         break;
      case 2:
      case 3:
         g.drawImage(hintIcon2, 12, 17, 20);
         g.drawImage(effectImageA, hitX - 2, hitY + 30, 0);
         break;
      case 4:
         g.drawImage(hintIcon3, 2, 17, 20);
         g.drawImage(effectImageA, hitX - 2, hitY + 30, 0);
         break;
      case 5:
         g.drawImage(hintIcon3, 2, 17, 20);
      }

   }

   /**
    * Stages 0 and 1 show mishiSprite, 2 and 3 xingyuSprite, and 4 chaoSprite, all clipped to a 100
    * by 90 box that stays set afterwards.
    */
   private static void drawCharacterSprite(Graphics g, int stage) {
      --timer;
      switch(stage) {
      case 0:
      case 1:
         g.setClip(40, 20, 100, 90);
         mishiSprite.setPosition(80, 100);
         mishiSprite.draw(g);
         mishiSprite.update();
         break;
      case 2:
      case 3:
         g.setClip(40, 20, 100, 90);
         xingyuSprite.setPosition(80, 100);
         xingyuSprite.draw(g);
         xingyuSprite.update();
         break;
      case 4:
         g.setClip(40, 20, 100, 90);
         chaoSprite.setPosition(80, 100);
         chaoSprite.draw(g);
         chaoSprite.update();
      }

   }

   /**
    * On a 240 by 320 screen the text starts at x 9 and wraps at 158, at y 55 in the upper frame or
    * 223 in the lower one.
    */
   private void drawDialogue(Graphics g) {
      if (dialogues[this.speakerIndex][this.lineIndex].startsWith("@")) {
         g.drawImage(dialogFrame, 5, 50, 20);
         g.setFont(GameStrings.smallFont);
         TextRenderer.drawWrapped(g, dialogues[this.speakerIndex][this.lineIndex].substring(1, dialogues[this.speakerIndex][this.lineIndex].length()), GameCanvas.screenW - 82, GameCanvas.screenW / 10 - 15, GameCanvas.screenH / 10 + 23, this.textColumn);
      } else {
         g.drawImage(dialogFrame, 5, 220, 20);
         g.setFont(GameStrings.smallFont);
         TextRenderer.drawWrapped(g, dialogues[this.speakerIndex][this.lineIndex].substring(1, dialogues[this.speakerIndex][this.lineIndex].length()), GameCanvas.screenW - 82, GameCanvas.screenW / 10 - 15, GameCanvas.screenH / 2 + 63, this.textColumn);
      }

   }

   /**
    * Draws the right column at dialogX instead of the battle positions, then the dialogue for the
    * stage. Stage 5 reuses background 4 but has its own dialogue row.
    */
   public final void drawSelectScreen(Graphics g, int stage) {
      g.drawImage(Game.background, 0, 0, 0);
      g.drawImage(portraitImage, this.dialogX, 20, 0);
      g.setClip(this.dialogX, barY - 10, barWidth, barHeight);
      g.drawImage(images[3], this.dialogX, barY - barHeight * portraitIndex - 10, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.drawImage(shadowImage, this.dialogX, shadowY - 20, 0);
      g.drawImage(images[4], this.dialogX + 5, spriteY - 20, 0);
      g.setFont(GameStrings.smallFont);
      g.setColor(13370634);
      switch(stage) {
      case 0:
         Game.loadBackground(0);
         this.speakerIndex = 0;
         this.drawDialogue(g);
         break;
      case 1:
         Game.loadBackground(1);
         this.speakerIndex = 1;
         this.drawDialogue(g);
         break;
      case 2:
         Game.loadBackground(2);
         this.speakerIndex = 2;
         this.drawDialogue(g);
         break;
      case 3:
         Game.loadBackground(3);
         this.speakerIndex = 3;
         this.drawDialogue(g);
         break;
      case 4:
         Game.loadBackground(4);
         this.speakerIndex = 4;
         this.drawDialogue(g);
         break;
      case 5:
         Game.loadBackground(4);
         this.speakerIndex = 5;
         this.drawDialogue(g);
      }

   }

   // returns a y position between 170 and 258; the arguments are ignored
   private static int randomDropY(int minY, int maxY, int variant) {
      int y = 170;
      // nextInt() % 89 lies between -88 and 88, so its absolute value is 0 to 88.
      y += Math.abs(random.nextInt() % 89);
      return y;
   }

   /**
    * Clears the null-guarded images and their sprites, so the next loadImages reloads them from
    * resources.
    */
   public static void releaseAll() {
      cloudImage = null;
      binSprite = null;
      stoneSprite = null;
      glowSprite1 = null;
      glowSprite2 = null;
      chaoSprite = null;
      xingyuSprite = null;
      mishiSprite = null;
      klImage = null;
      klSprite = null;
      stoneImage = null;
      shadeImage = null;
      effectImageA = null;
      effectImageB = null;
      comboImageA = null;
      comboImageB = null;
      comboImageC = null;
      hintIcon1 = null;
      hintIcon2 = null;
      hintIcon3 = null;
      dialogFrame = null;
      glowImage1 = null;
      glowImage2 = null;
      chaoImage = null;
      xingyuImage = null;
      mishiImage = null;
      chainImage = null;
      windowText = null;
      windowTextAlt = null;
   }
}
