/*
 * Holds shared static data for the game: the record store name, two monospace fonts, Chinese text
 * for the key help, intro, story, music menu and ending screens, and small integer tables. All
 * fields are set once when the class loads, and every one but recordStoreName is final.
 */
import javax.microedition.lcdui.Font;

public final class GameStrings {
    /**
     * Not final, so other code can reassign it at run time, and any record store opened by name
     * uses whatever value it holds then.
     */
    static String recordStoreName = "Reloa";

    /**
     * Monospace face, plain style, small size.
     */
    static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /**
     * Monospace face, bold style, medium size, so its text runs wider than smallFont's.
     */
    static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    /**
     * Entries run as a key label followed by its action, but the last two strings each hold a key
     * and its action together, so code that pairs entries by index must allow for that.
     */
    static final String[] keyHints = { "数字键2/方向键上:", "向上移动光标", "数字键8/方向键下:", "向下移动光标", "数字键4/方向键左:", "向左移动光标", "数字键6/方向键右:", "向右移动光标", "中心键:", "确认键/游戏中变更魔石顺序", "左功能键: ", "确认键/游戏中为菜单键", "右功能键: 取消/返回 ", "数字键1：释放技能" };
    
    static final String[] gameIntro = { "    这是一款休闲游戏，玩家要通过交替不同颜色魔石的顺序来排列不断落下的魔石，使同类魔石达到3个以上相连，此时这些相连的魔石将产生爆发，并将魔石上方的魔石推起。每推出画面1个魔石就将减少对手的1点生命值，当对手生命值为0时，即玩家胜利，相反如果玩家不能及时将魔石推出画面，当有任意一列魔石堆积到画面顶端时，玩家即告失败。" };

    static final String[] appInfo = { "魔石传说", "版本1.0", "示例游戏", "工作室", "客服电话", "000-00000000", "客服邮箱", "support@company.example" };
    
    /**
     * The story is split into two strings that read as one passage in index order.
     */
    static final String[] storyText = { "     瓦里亚斯大陆是在创造者至高神隆法离去后的千年里，人类与精灵为争夺霸权在这片富饶的土地上展开了旷日持久的战争。随着时间的推移，一伙崇拜邪神拉米修丝的黑月教徒，企图在禁忌之地—达夏玛神殿复活邪神，", "借助黑暗力量控整个瓦里亚斯。只有集齐四种元素魔石才能打开达夏玛的魔法界结,而这个重任就落在了圣光石传人大魔法师迪法的肩上。瓦里亚斯新的历史就此拉开帷幕。" };

    static {
        // Unused music prompt, built and discarded
        (new String[1])[0] = "是否开启音乐？";
    }

    static final String[] musicMenuText = { "跳过", "开启", "关闭" };
    
    static final String[] endingText = { "    大魔法师迪法与邪神官加加纳恩的死斗最终以迪法的胜利拉下了帷幕，邪神的复活被成功阻止，六块魔石重新融合，瓦里亚斯大陆再次沐浴在神圣的光芒之下。" };

    /**
     * Five rows of two ints each.
     */
    static final int[][] spawnPoints = { { 71, 40 }, { 51, 109 }, { 162, 40 }, { 183, 80 }, { 120, 59 } };

    static {
        // Unused table, built and discarded
        int[][] isAttackedTransforms = { { 100, 25, 25, 50, 25, 50 }, { 25, 100, 25, 75, 50, 25 }, { 50, 25, 100, 75, 25, 75 }, { 25, 50, 25, 100, 75, 25 }, { 50, 50, 75, 50, 25, 100 } };
    }

    /**
     * This array and the two below each hold exactly two ints.
     */
    static final int[] buttonOffset = { 16, 202 };

    static final int[] iconOffset = { 98, 200 };

    static final int[] textOffset = { 16, 283 };

    static {
        // Unused color table, built and discarded
        int[] colors = { 15985064, 8641534, 16754844, 11268535, 13935607, 13487565 };
    }
}
