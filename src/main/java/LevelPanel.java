/*
 * Draws a boxed panel from one image sheet, then its content: either a single label with an
 * optional hint, or a row of option columns. The frame uses eight source regions: 0, 2, 5 and 7
 * are corners, 1 and 6 are tiled along the top and bottom, and 3 and 4 down the sides. Region 0
 * also gives the border width and the content inset that contentTop, contentHeight and
 * contentWidth share. Columns come from setOptions or setResultRow, and paint places each at a
 * fraction of the inner width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LevelPanel extends Widget {

    short[][] regions;

    char[] label;

    char[] hint;

    /**
     * Height of a header band at the top of the inner area; it is filled black, holds the hint,
     * and pushes contentTop down.
     */
    int capHeight;

    char[][] options;

    private short[] fontIds;

    private short[] xOffsets;

    private short[] anchors;

    short[] spacings;

    short[] gaps;

    /**
     * When false, paint skips the fill and border and draws only the content.
     */
    boolean framed = true;

    int borderWidth;

    /**
     * Each region is four shorts (x, y, width, height) in the sheet; borderWidth takes region 0's
     * width, and paint needs all eight regions.
     */
    LevelPanel(Image sheet, short[][] regions) {
        this.sheet = sheet;
        this.regions = regions;
        setAnchor(3);
        borderWidth = this.regions[0][2];
    }

    private Image sheet;

    /**
     * paint indexes fontIds, xOffsets and anchors by option index, so each must be at least as
     * long as options.
     */
    final void setOptions(char[][] options, short[] fontIds, short[] xOffsets, short[] anchors) {
        this.options = options;
        this.fontIds = fontIds;
        this.xOffsets = xOffsets;
        this.anchors = anchors;
    }

    /**
     * Builds five columns as text: place followed by '@', name, competitor number, value and the
     * qualified number. Only options is replaced, so the column arrays from setOptions must still
     * hold five entries.
     */
    final void setResultRow(int place, char[] name, int competitor, char[] value, int qualified) {
        options = new char[5][];
        options[0] = new String(new StringBuffer().append("").append(place).append("@").toString()).toCharArray();
        options[1] = name;
        options[2] = String.valueOf((competitor)).toCharArray();
        options[3] = value;
        options[4] = String.valueOf((qualified)).toCharArray();
    }

    final int contentTop() {
        return screenY + capHeight + regions[0][3];
    }

    final int contentHeight() {
        // Two insets are taken, one per side.
        return height - (regions[0][3] << 1) - capHeight;
    }

    final int contentWidth() {
        return width - (regions[0][3] << 1);
    }

    final void paint(Graphics g) {
        if (!visible)
            return;
        // The inner box excludes the border on both sides; right and bottom are where the right
        // and bottom border pieces start.
        int innerW = width - (borderWidth << 1);
        int innerH = height - (borderWidth << 1);
        int left = screenX + borderWidth;
        int top = screenY + borderWidth;
        int bottom = top + innerH;
        int right = left + innerW;
        short[] topEdge = regions[1];
        short[] bottomEdge = regions[6];
        short edgeW = topEdge[2];
        GameUtil.setClipToScreen(g);
        if (framed) {
            g.setColor(0x000000);
            if (capHeight > 0)
                g.fillRect(left, top, innerW, capHeight);
            g.fillRect(left, top, innerW, innerH);
            int tileLen;
            int done = 0;
            int px = left;
            // Tiles the top and bottom edges across the inner width, cutting the last tile short:
            // an inner width of 100 with 32-wide tiles draws 32, 32, 32 and 4.
            while (done < innerW) {
            	tileLen = innerW - done;
            	
                if (tileLen > edgeW)
                    tileLen = edgeW;
                // Anchor 20 is Graphics TOP | LEFT, so each piece is placed by its top-left
                // corner.
                Sprite.drawRegion(sheet, g, topEdge[0], topEdge[1], tileLen, topEdge[3], 0, px, screenY, 20);
                Sprite.drawRegion(sheet, g, bottomEdge[0], bottomEdge[1], tileLen, bottomEdge[3], 0, px, bottom, 20);
                done += edgeW;
                px += edgeW;
            }
            bottomEdge = regions[3];
            topEdge = regions[4];
            short sideH = bottomEdge[3];
            int py = top;
            done = 0;
            // Side tiles repeat down the inner height the same way, using region 3's height as the
            // step.
            while (done < innerH) {
                tileLen = innerH - done;
                if (tileLen > sideH)
                    tileLen = sideH;
                Sprite.drawRegion(sheet, g, bottomEdge[0], bottomEdge[1], bottomEdge[2], tileLen, 0, screenX, py, 20);
                Sprite.drawRegion(sheet, g, topEdge[0], topEdge[1], topEdge[2], tileLen, 0, right, py, 20);
                done += sideH;
                py += sideH;
            }
            // Corners: region 0 top-left, 2 top-right, 5 bottom-left, 7 bottom-right.
            bottomEdge = regions[0];
            Sprite.drawRegion(sheet, g, bottomEdge[0], bottomEdge[1], bottomEdge[2], bottomEdge[3], 0, screenX, screenY, 20);
            bottomEdge = regions[5];
            Sprite.drawRegion(sheet, g, bottomEdge[0], bottomEdge[1], bottomEdge[2], bottomEdge[3], 0, screenX, bottom, 20);
            bottomEdge = regions[2];
            Sprite.drawRegion(sheet, g, bottomEdge[0], bottomEdge[1], bottomEdge[2], bottomEdge[3], 0, right, screenY, 20);
            bottomEdge = regions[7];
            Sprite.drawRegion(sheet, g, bottomEdge[0], bottomEdge[1], bottomEdge[2], bottomEdge[3], 0, right, bottom, 20);
        }
        int midY = contentTop() + (contentHeight() >> 1);
        if (options == null) {
            int centerX = screenX + (width >> 1);
            if (label != null) {
            	// The shared GameCanvas2 label is sized to half the screen width and given the
            	// translated text; the lowercase test below decides whether it or the wrapped-text
            	// path draws.
            	GameCanvas2.label.setSize(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight);
            	GameCanvas2.label.setDefaultColor(0xffffff);
            	GameCanvas2.label.setText(GameUtil.translateChars(label));
            	String labelString = String.valueOf(label);
            	// For englishTexts[74], the part after the first 'N' up to the next space becomes
            	// the argument of chineseTexts[74]. With 'N' at 5 and the space at 9, begin is 6
            	// and end stops at 9, giving characters 6 to 8.
            	if (labelString.startsWith(GameTexts.englishTexts[74])) {
            		 int begin, end;
                     begin = end = labelString.indexOf("N") + 1;
                     while (label[end + 1] != ' ') {
                     	end++;
                     }
                     end++;
                 	 GameCanvas2.label.setText(GameTexts.chineseTexts[74]);
                 	 GameCanvas2.label.setArgument(0, labelString.substring(begin, end));
            	}
                // A label with any lowercase letter is drawn through the shared label; one with
                // none goes to drawWrappedText with the panel font.
                boolean noLowercase = true;
                for (int k = 0; k < label.length; k++) {
                    if (label[k] >= 'a' && label[k] <= 'z') {
                        noLowercase = false;
                    }
                }
                if (!noLowercase) {
                    // index stays -1 when the label matches no English text, which draws it
                    // centred vertically.
                    int index = -1;
                    boolean atTop = false;
                    String s = String.valueOf(label);
                    for (int m = 0; m < GameTexts.englishTexts.length; m++) {
                       if (s.equals(GameTexts.englishTexts[m])) {
                        index = m;
                        break;
                        }
                    }
                   // texts 51 to 60 are drawn at the top of the content area
                   if (index >= 51 && index <= 60) {
                        atTop = true;
                   }
                 if (atTop) {
                    GameCanvas2.label.paint(g, centerX - ScreenConfig.screenWidth/ 4, contentTop() + ScreenConfig.rowHeight / 2 +2, Graphics.TOP
							| Graphics.HCENTER);
                  } 
                 else {
                    GameCanvas2.label.paint(g, centerX - ScreenConfig.screenWidth/ 4, midY - ScreenConfig.rowHeight / 2 +2, Graphics.TOP
							| Graphics.HCENTER);
                   }
                } else {
                GameUtil.drawWrappedText(g, label, 0, screenY, height, centerX, midY, 3, fontIndex, 18, 0);
                }
            }
            if (hint != null) {
                GameUtil.drawTextLine(fontIndex, g, hint, centerX, top + (capHeight >> 1) - 1, 3, 0, 0);
            }
            return;
        }
        // Each non-null option is a column at left plus its xOffsets fraction of innerW via
        // fixedMul. 'easy', 'normal' and 'hard' become fixed Chinese strings in the screen font;
        // anything else uses the column's font and anchor.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == null)
                continue;
            GameUtil.setFontAndColor(g, ScreenConfig.font, 0xffffff);
            if (String.valueOf(options[i]).equals("easy")){
            	g.drawString("简单",left + GameUtil.fixedMul(innerW, xOffsets[i]), midY - ScreenConfig.rowHeight / 2, Graphics.TOP
 						| Graphics.HCENTER);
            } else if (String.valueOf(options[i]).equals("normal")){
            	g.drawString("普通",left + GameUtil.fixedMul(innerW, xOffsets[i]), midY - ScreenConfig.rowHeight / 2, Graphics.TOP
 						| Graphics.HCENTER);
            } else if (String.valueOf(options[i]).equals("hard")){
            		g.drawString("困难",left + GameUtil.fixedMul(innerW, xOffsets[i]), midY - ScreenConfig.rowHeight / 2, Graphics.TOP
 						| Graphics.HCENTER);
            } else {
            // spacings and gaps may be null, which gives 0 for every column.
            GameUtil.drawTextLine(fontIds[i], g, options[i], left + GameUtil.fixedMul(innerW, xOffsets[i]), midY, anchors[i], spacings == null ? 0 : spacings[i], gaps == null ? 0 : gaps[i]);
            }
        }
    }
}
