/**
 * Resource paths shared by the canvas, the battle screen and the game loop.
 */
public interface Resources {
    /** 0 life bar frame, 1 life bar fill, 2 sprite box, 3 five-row name strip, 4 sprite. */
    String[] boardTextures = { "/board/0.png", "/board/1.png", "/board/2.png", "/board/3.png", "/board/4.png" };

    /** 0 score frame, 1 battle background. */
    String[] hudImages = { "/hud/0.png", "/hud/1.png" };

    /** The win/lose banner: win half on top, lose half below. */
    String[] bannerImages = { "/number.png" };

    /** Opponent portraits, one per stage. */
    String[] manFrames = { "/face/0.png", "/face/1.png", "/face/2.png", "/face/3.png", "/face/4.png", "/face/5.png" };

    String[] bonusImages = { "/bonus.png" };

    /** 0 the 6x6 nine-slice window tile, 1 the score window title. */
    String[] windowImages = { "/window.png", "/windowTitle.png" };

    /** 0 to 4 the charge and gauge bars, 5 the glow frame table. */
    String[] allSprites = { "/all/0.png", "/all/1.png", "/all/2.png", "/all/3.png", "/all/4.png", "/all.sprite" };

    /** 0 the title cursor's frame table. */
    String[] zhuanSprites = { "/zhuan.sprite" };
}
