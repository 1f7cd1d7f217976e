/*
 * Runs a card-picking screen inside Scene.playRound. setupTiles and layoutCards must run first,
 * because updateObjects re-lays the cards out with the stored count, centre and perRow while the
 * gap shrinks in phase 0 and grows in phase 2. Phase 1 allows cursor moves and confirming.
 * mapIndex turns each slot into a card number, and that number picks the card's picture cell, its
 * mark and the caption.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Menu extends Scene {
    private Image cardSheet;
    private Image markImage;
    private short[][] cardFrames;
    private short[][] markFrames;
    private Image cardImage;
    private Image backgroundImage;
    private int[] cardX;
    private int[] cardY;
    short[] order;
    short[] markMap;
    private int titleIndex;
    private int labelBase;
    int orderOffset;
    private int count;
    private int cols;
    private int rows;
    private int cellW;
    private int cellH;
    private int centerX;
    private int centerY;
    private int perRow;
    private int slideX;
    private int cursor;
    boolean showLevel= false;

    /**
     * Cell size is the picture size split over 2 columns and rowCount rows, so a 100 by 150
     * picture with 3 rows gives 50 by 50 cells. Both layoutCards and paint rely on these sizes.
     */
    final void setupTiles(int imageId, int unused, int rowCount) {
        this.cardImage = GameUtil.assets.readImage(imageId);
        this.cols = 2;
        this.rows = rowCount;
        this.cellW = this.cardImage.getWidth() / this.cols;
        this.cellH = this.cardImage.getHeight() / this.rows;
    }

    /**
     * Centres total cards around (centerX, centerY), perRow to a row, with a gap scaled from
     * slide. perRow must be positive. For 7 cards at 3 per row there are 3 rows, and the last one
     * holds a single centred card.
     */
    final void layoutCards(int total, int slide, int centerX, int centerY, int perRow) {
        this.count = total;
        this.centerX = centerX;
        this.centerY = centerY;
        this.perRow = perRow;
        // The gap comes from fixedMul of the screen width and slide, so a larger slide spreads the
        // cards further apart. updateObjects moves slide between 1000 and 80.
        int gap = GameUtil.fixedMul(GameUtil.screenWidth, slide);
        int stepX = (gap + this.cellW);
        int stepY = (gap + this.cellH);
        this.cardX = new int[total];
        this.cardY = new int[total];
        // Rounds up, so 7 cards at 3 per row give 2 + 1 = 3 rows.
        int rowCount = total / perRow + (total % perRow == 0 ? 0 :  1);
        int index = 0;
        // top and left put the grid's middle on the centre point. With cellW 50, gap 10 and 3
        // cards around centerX 120, left is 120 - 2 * 60 / 2 = 60, which gives x values 60, 120
        // and 180.
        int top = centerY - (rowCount - 1) * (gap + this.cellH) / 2;

        for (int row = 0; row < rowCount; ++row) {
            int remaining;
            int inRow = (remaining = total - row * perRow) > perRow ? perRow : remaining;
            int left = centerX - (inRow - 1) * (gap + this.cellW) / 2;

            for (int col = 0; col < inRow; ++col) {
                this.cardX[index] = left + col * stepX;
                this.cardY[index] = top + row * stepY;
                ++index;
            }
        }

    }

    /**
     * slideX moves 2 units per millisecond. From 1000 at 40 ms frames it drops by 80 each frame,
     * and on the twelfth frame it is clamped to 80 and selection opens.
     */
    public final void updateObjects(int dt) {
        boolean relayout = false;
        if (this.phase == 0) {
            this.slideX -= dt << 1;
            if (this.slideX < 80) {
                this.slideX = 80;
                this.phase = 1;
            }

            relayout = true;
        }

        if (this.phase == 2) {
            this.slideX += dt << 1;
            if (this.slideX > 1000) {
                this.finishRound(true);
            }

            relayout = true;
        }

        if (relayout) {
            this.layoutCards(this.count, this.slideX, this.centerX, this.centerY, this.perRow);
        }

    }

    /**
     * Confirming needs phase 1 and, when markMap is set, an unmarked selected card. Phase 2 is set
     * before the navigation check, so the confirming press moves nothing.
     */
    public final int handleInput(int keys) {
        if (this.phase == 1 && (keys & 32) != 0
                && (this.markMap == null || this.markMap[this.selectedCard()] < 0)) {
            this.phase = 2;
        }

        if (this.phase < 2) {
            if ((keys & 8) != 0) {
                --this.cursor;
            }

            if ((keys & 16) != 0) {
                ++this.cursor;
            }

            // Up and down jump a whole row (perRow). The cursor is then clamped to 0..count-1
            // without wrapping.
            if ((keys & 4) != 0) {
                this.cursor += this.perRow;
            }

            if ((keys & 2) != 0) {
                this.cursor -= this.perRow;
            }

            this.cursor = GameUtil.clamp(this.cursor, 0, this.count - 1);
        }

        return keys;
    }

    /**
     * Adds orderOffset to the slot and, when order is set, looks the sum up in it, so with
     * orderOffset 2 slot 0 yields order[2]. The sum must lie inside order.
     */
    final int mapIndex(int i) {
        int mapped = i + this.orderOffset;
        if (this.order != null) {
            mapped = this.order[mapped];
        }

        return mapped;
    }

    /**
     * slideX 1000 starts the cards spread out. playRound has already set phase to 0, so
     * updateObjects slides the cards in.
     */
    public final void resetState() {
        this.showLives = false;
        this.slideX = 1000;
        this.cursor = 0;
        if (this.markMap != null) {
            // The cursor starts on the first unmarked card. If every card is marked, it stays on
            // the first card.
            while (this.cursor < this.count && this.markMap[this.selectedCard()] >= 0) {
                ++this.cursor;
            }
            if (this.cursor == this.count) {
                this.cursor = 0;
            }
        }

    }

    final int selectedCard() {
        return this.mapIndex(this.cursor);
    }

    final void setTextIndices(int titleIndex, int labelBase) {
        this.titleIndex = titleIndex;
        this.labelBase = labelBase;
    }

    public final void loadImages() {
        // A negative stage makes playRound skip the intro and outro screens and use pause menu 21.
        // No tile map is made here, so playRound supplies an empty one.
        this.stage = -1;
        this.backgroundImage = GameUtil.assets.readImage(62);
        this.cardSheet = GameUtil.assets.readImage(65);
        this.cardFrames = GameUtil.assets.readShortMatrix(1);
        this.markImage = GameUtil.assets.readImage(63);
        this.markFrames = GameUtil.assets.readShortMatrix(1);
    }

    public final void paint(Graphics graphics) {
        GameUtil.drawScrollingBackground(graphics ,this.backgroundImage,80,0, GameUtil.barHeight,GameUtil.screenWidth, GameUtil.centerHeight);

        for (int index = 0; index < this.count; ++index) {
            int card = this.mapIndex(index);
            int x = this.cardX[index];
            int y = this.cardY[index];
            // Frame 1 of the card sheet goes under every card, and frame 0 is added only on the
            // cursor slot.
            Sprite.drawRegionArray(this.cardSheet, graphics, this.cardFrames[1], 0, x, y, 3);
            if (index == this.cursor) {
                Sprite.drawRegionArray(this.cardSheet, graphics, this.cardFrames[0], 0, x, y, 3);
            }

            // The cell depends on the card number, not on the slot: card 3 with 2 columns reads
            // column 1, row 1.
            int srcX = card % this.cols * this.cellW;
            int srcY = card / this.cols * this.cellH;
            Sprite.drawRegion(this.cardImage, graphics, srcX, srcY, this.cellW, this.cellH, 0, x, y, 3);
            if (this.markMap != null && this.markMap[card] >= 0) {
                Sprite.drawRegionArray(this.markImage, graphics, this.markFrames[this.markMap[card]], 0, x, y, 3);
            }
        }

        this.titleBox.label = GameUtil.menuLabels[this.titleIndex];

        char[] caption = GameUtil.menuLabels[this.labelBase + this.selectedCard()];
        if (showLevel) {
            // 49 is the character '1', so variant 2 writes '3'. The write goes into the label
            // array itself, so the change stays in menuLabels.
            caption[caption.length - 1] = (char) (49 + this.variant);
        }

        this.bodyBox.label = caption;
        this.drawScreen(graphics, false);
    }
}
