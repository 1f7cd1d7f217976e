/*
 * Holds the shared small proportional font, a row height derived from it, and a fixed 240 by 320
 * screen size set once at class load.
 */
import javax.microedition.lcdui.Font;

public final class ScreenConfig {

	// 默认文本字体
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// 字体高度
	private static int fontHeight;
	// 一行高度
	public static byte rowHeight;
	// 屏幕宽度
	public static int screenWidth;
	// 屏幕高度
	public static int screenHeight;

	static {
		Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		// Font height plus 3, never below 20: a 14-pixel font gives 20, an 18-pixel one 21.
		rowHeight = (byte) Math.max(20, fontHeight + 3);
		font.getHeight();
		screenWidth = 240;
		screenHeight = 320;
	}

	public static final String[] scoreBoardTitles = { "积分榜", };
}
