/*
 * Lays out a string as word-wrapped, colour-segmented lines and draws the part that falls inside
 * the Graphics clip. setText first replaces %kN% markers with strings from setArgument, then
 * removes %cN% and %c% markers, storing each as a colour change at its character offset in the
 * parallel arrays colorValues and colorOffsets. It then calls layoutLines, which fills lineRanges
 * with a start and end offset per line and pageStarts with the first line of each page. setSize
 * and setFont rebuild the layout whenever text is set, and drawLines splits each visible line at
 * the colour offsets, drawing each run in its colour. The run fields runStart, runEnd and
 * runLength are scratch state that layoutLines and drawLines share.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    private String text;
    private String lineText;        // 当前绘制的文本片段
    private int textLength;
    private int width;
    private int height;
    /**
     * Default font; replacing it through setFont calls relayout, because line height and character
     * widths feed both maxLines and the line breaks.
     */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Number of lines per page, derived in relayout from height with each line taking the font
     * height plus 2 pixels of spacing.
     */
    private int maxLines;
    private int lineWidth;
    private int pageIndex;           //页计数
    private int lineCount;
    /**
     * Index of the first line of each page; after layout, the last entry equals lineCount, so page
     * p covers lines pageStarts[p] up to pageStarts[p+1].
     */
    private int[] pageStarts;
    /**
     * Two ints per line: the start offset (inclusive) and end offset (exclusive) into text.
     */
    private int[] lineRanges;
    private int firstVisibleOffset;
    /**
     * setText sets this to -2; any value other than -1 makes the next drawLines record the start
     * offset of the first drawn line in firstVisibleOffset.
     */
    private int scrollPending;
    private String[] arguments;
    private int[] colorTable;
    private int colorChangeCount;
    private int colorIndex;
    /**
     * Parallel to colorOffsets; slot 0 always has offset 0, and -1 means draw in defaultColor.
     * Only the first colorChangeCount slots are in use, and the rest hold -1.
     */
    private int[] colorValues;
    private int[] colorOffsets;
    /**
     * Colour used where the active colour entry is -1; white (0xFFFFFF) unless setDefaultColor
     * changes it.
     */
    private int defaultColor;
    private int drawX;          //当前绘制X偏移
    private int runStart;             //行起始偏移
    private int runEnd;               //行结束偏移
    private int runLength;            //颜色区段长度

    public TextLayout() {
        // Because width and height start at 0, this call always reaches relayout, giving lineWidth
        // 20; with no text yet, no layout is built.
        setSize(24, 22);
        defaultColor = 0xFFFFFF;
    }

    /**
     * Only the text and the line tables are dropped, so relayout skips layout until the next
     * setText; textLength, lineCount and the colour arrays keep their old values.
     */
    public final void clear() {
        text = null;
        pageStarts = null;
        lineRanges = null;
    }

    private void relayout() {
        // Leaves a 2-pixel margin on each side, matching the drawX of 2 and width - 2 used in
        // drawLines.
        lineWidth = width - 4;
        // Counts lines that fit when each takes font height + 2 and the last needs no trailing
        // gap; for example, height 22 with a 12-pixel font gives (22+2)/14 = 1.
        maxLines = (height + 2) / (font.getHeight() + 2);
        if (text != null) {
            layoutLines();
        }
    }

    public final void setText(String value) {
        text = null;
        // Arguments are substituted before colour markers are parsed, so an argument value
        // containing %cN% is itself treated as a colour marker.
        text = substituteArguments(value, arguments);
        StringBuffer buffer = new StringBuffer(this.text);
        // Starts at 1 because slot 0 is the preset entry at offset 0 with -1, which is the default
        // colour.
        this.colorChangeCount = 1;
        this.colorValues = new int[5];
        this.colorOffsets = new int[5];
        for (int i = 4; i >= 0; i--) {
            if (i == 0) {
                this.colorValues[i] = -1;
                this.colorOffsets[i] = 0;
            } else {
                this.colorValues[i] = -1;
                this.colorOffsets[i] = -1;
            }
        }
        this.colorIndex = 0;
        // Without a colour table, %c markers are not stripped and stay in the text as literal
        // characters.
        if (this.colorTable != null) {
            int tokenStart = this.text.indexOf("%c");
            while (tokenStart >= 0) {
                int closeIndex;
                if ((closeIndex = this.text.indexOf("%", tokenStart + 1)) >= 0) {
                    // An empty marker "%c%" switches back to the default colour.
                    if (closeIndex == tokenStart + 2) {
                        // tokenStart is an offset into the text after earlier markers were
                        // removed, so the recorded offset is where the new colour begins in the
                        // final text.
                        this.addColorChange(-1, tokenStart);
                        buffer.delete(tokenStart, closeIndex + 1);
                        this.text = null;
                        this.text = buffer.toString();
                    } else {
                        try {
                            int argIndex;
                            // The digits between "%c" and the closing '%' pick a colorTable entry;
                            // for example, "%c2%" with a three-entry table records colorTable[2].
                            // An index that is too large, or text that is not a number, leaves the
                            // marker in place and resumes the search after its closing '%'.
                            if ((argIndex = Integer.parseInt(this.text.substring(tokenStart + 2, closeIndex))) < this.colorTable.length) {
                                this.addColorChange(this.colorTable[argIndex], tokenStart);
                                buffer.delete(tokenStart, closeIndex + 1);
                                this.text = null;
                                this.text = buffer.toString();
                            } else {
                                tokenStart = closeIndex + 1;
                            }
                        } catch (NumberFormatException ex) {
                            tokenStart = closeIndex + 1;
                        }
                    }
                    // After a deletion, tokenStart already points at the character that followed
                    // the marker; for example, "ab%c1%cd" records offset 2, becomes "abcd", and
                    // the search resumes at 2.
                    if (tokenStart < this.text.length()) {
                        tokenStart = this.text.indexOf("%c", tokenStart);
                        continue;
                    } else {
                        tokenStart = -1;
                        continue;
                    }
                } else {
                    tokenStart = -1;
                }
            }
        }
        // textLength is set only here, and layoutLines relies on it, so it reflects the text after
        // markers are removed.
        textLength = text.length();
        layoutLines();
        // Because -2 differs from -1, the next paint records firstVisibleOffset again.
        this.scrollPending = -2;
        firstVisibleOffset = 0;
    }

    public final void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    /**
     * The table is read only by setText, so a new table takes effect on the next setText call.
     */
    public final void setColorTable(int[] colorTable) {
        this.colorTable = null;
        this.colorTable = colorTable;
    }

    /**
     * Grows the array to exactly index + 1 while keeping existing entries; any slot never set
     * stays null. Values are applied on the next setText.
     */
    public final void setArgument(int index, String value) {
        if (arguments == null) {
            arguments = new String[index + 1];
        } else if (index >= arguments.length) {
            String[] grown = new String[index + 1];
            System.arraycopy(arguments, 0, grown, 0, arguments.length);
            arguments = grown;
        }
        arguments[index] = value;
    }

    /**
     * Replaces each %kN% with args[N]; a marker with an index that is too large, or with text that
     * is not a number, is left in place.
     */
    private static String substituteArguments(String source, String[] args) {
        if (source != null && args != null) {
            StringBuffer buffer = new StringBuffer(source);
            int tokenStart = source.indexOf("%k");
            while (tokenStart >= 0) {
                int closeIndex;
                if ((closeIndex = source.indexOf("%", tokenStart + 1)) >= 0) {
                    try {
                        int argIndex;
                        if ((argIndex = Integer.parseInt(source.substring(tokenStart + 2, closeIndex))) < args.length) {
                            buffer.delete(tokenStart, closeIndex + 1);
                            // tokenStart is not moved past the inserted value, so the value is
                            // scanned again and any %k marker inside it is expanded in turn;
                            // StringBuffer.insert writes "null" for a missing argument.
                            buffer.insert(tokenStart, args[argIndex]);
                            source = null;
                            source = buffer.toString();
                        } else {
                            tokenStart = closeIndex + 1;
                        }
                    } catch (NumberFormatException ex) {
                        tokenStart = closeIndex + 1;
                    }
                    if (tokenStart < source.length()) {
                        tokenStart = source.indexOf("%k", tokenStart);
                        continue;
                    } else {
                        tokenStart = -1;
                        continue;
                    }
                } else {
                    tokenStart = -1;
                }
            }
            return source;
        } else {
            return source;
        }
    }

    /**
     * Appends a colour change unless it equals the most recent one, so repeating the same colour
     * adds no entry.
     */
    private void addColorChange(int colorValue, int colorOffset) {
        if (colorChangeCount > 0 && this.colorValues[colorChangeCount - 1] == colorValue) {
            return;
        }
        // When full, both arrays grow by 5 slots and the new slots are filled with -1, which keeps
        // unused entries at -1.
        if (colorChangeCount == this.colorValues.length) {
            int[] oldValues = this.colorValues;
            this.colorValues = new int[oldValues.length + 5];
            for (int idx = this.colorValues.length - 1; idx >= 0; idx--) {
                if (idx >= oldValues.length) {
                    this.colorValues[idx] = -1;
                } else {
                    this.colorValues[idx] = oldValues[idx];
                }
            }
            int[] oldOffsets = this.colorOffsets;
            this.colorOffsets = new int[oldOffsets.length + 5];
            for (int idx = this.colorOffsets.length - 1; idx >= 0; idx--) {
                if (idx >= oldOffsets.length) {
                    this.colorOffsets[idx] = -1;
                } else {
                    this.colorOffsets[idx] = oldOffsets[idx];
                }
            }
        }
        this.colorValues[colorChangeCount] = colorValue;
        this.colorOffsets[colorChangeCount] = colorOffset;
        colorChangeCount++;
    }

    /**
     * Breaks text greedily into lines of at most lineWidth pixels. It honours %n%/%p% markers and
     * line-breaking rules for punctuation, words and numbers. An empty text has no lines.
     */
    private void layoutLines() {
        int nextNewlinePos = 0;
        int nextPagePos = 0;
        int pageBreakPos = 0;
        // Only the first marker of each kind is found here; after a marker is used, the search for
        // that kind continues from the new line start.
        nextNewlinePos = text.indexOf("%n%");
        nextPagePos = text.indexOf("%p%");
        
        // 按首字符宽度估算每行字数
        int charsPerLine = lineWidth / font.charWidth(textLength > 0 ? text.charAt(0) : ' ');
        
        // 重置数据
        pageStarts = null;
        lineRanges = null;
        pageStarts = new int[textLength + 2];
        // Buffers are sized for the worst case of one line per character plus one; they are
        // trimmed at the end.
        lineRanges = new int[(textLength + 1) << 1];
        pageIndex = 0;
        lineCount = 0;
        pageStarts[pageIndex] = 0;  // 初始化首页
        lineRanges[lineCount] = 0;   // 初始化首行
        
        runStart = 0;               // 指针清零
        runEnd = 0;
        
        int breakPos;
        int breakType;               // 0=换行,1=翻页
        
        // The nearer of the two markers becomes the active break; breakType 1 is a page break and
        // 0 is a line break.
        if (nextPagePos < 0 && nextNewlinePos < 0) {
            breakPos = -1;
            breakType = -1;
        } else if (nextPagePos >= 0 && (nextPagePos <= nextNewlinePos || nextNewlinePos < 0)) {
            breakPos = nextPagePos;
            breakType = 1;
        } else {
            breakPos = nextNewlinePos;
            breakType = 0;
        }

        int lastEnd;  // 保存避头尾处理前的位置
        while (runEnd < textLength) {
            // The previous line's character count is the first guess, and the line is then widened
            // or narrowed by measuring pixels.
            runEnd = Math.min(runStart + charsPerLine, textLength);
            int lineWidthPx = font.stringWidth(text.substring(runStart, runEnd));
            
            // 调整尾部边界
            if (lineWidthPx <= lineWidth) {
                // Adds one character at a time while the line with the next character stays
                // narrower than lineWidth, so a widened line stops short of touching lineWidth.
                if (runEnd < textLength && lineWidthPx < lineWidth) {
                    lineWidthPx = font.stringWidth(text.substring(runStart, runEnd + 1));
                    while (lineWidthPx < lineWidth) {
                        runEnd++;
                        if (runEnd == textLength) break;
                        lineWidthPx = font.stringWidth(text.substring(runStart, runEnd + 1));
                    }
                    charsPerLine = runEnd - runStart;
                }
            } else {
                // Removes characters from the end until the substring fits within lineWidth.
                do {
                    runEnd--;
                    lineWidthPx = font.stringWidth(text.substring(runStart, runEnd));
                } while (lineWidthPx > lineWidth);
                charsPerLine = runEnd - runStart;
            }
            
            // 处理强制换行
            if (breakPos <= -1 || runEnd < breakPos) {
                // 无需处理
            } else {
                // A marker inside the candidate line ends the line there, and runStart then skips
                // the 3-character marker.
                runEnd = breakPos;
                lineWidthPx = (runEnd == runStart) ? 0 : 
                             (runEnd > runStart) ? font.stringWidth(text.substring(runStart, runEnd)) : lineWidthPx;
                
                if (lineWidthPx <= lineWidth) {
                    lineRanges[lineCount << 1] = runStart;
                    lineRanges[(lineCount << 1) + 1] = runEnd;
                    runStart = runEnd + 3;
                    
                    // A page marker starts a new page at the following line; a full page starts
                    // one at this line.
                    if (breakType == 1 || 
                        (lineCount - pageStarts[pageIndex]) >= maxLines) {
                        pageStarts[++pageIndex] = breakType == 1 ? lineCount + 1 : lineCount;
                    }
                    lineCount++;
                    
                    // 查找下一个断裂点
                    if (breakType == 0) {
                        nextNewlinePos = text.indexOf("%n%", runStart);
                    } else {
                        nextPagePos = text.indexOf("%p%", runStart);
                    }
                    
                    if (nextPagePos < 0 && nextNewlinePos < 0) {
                        breakPos = -1;
                        breakType = -1;
                    } else if (nextPagePos >= 0 && (nextPagePos <= nextNewlinePos || nextNewlinePos <= 0)) {
                        breakPos = nextPagePos;
                        breakType = 1;
                    } else {
                        breakPos = nextNewlinePos;
                        breakType = 0;
                    }
                }
            }
            
            // 避头尾处理
            if (runEnd > runStart && runEnd <= textLength) {
                lastEnd = runEnd;
                
                // 避头：下一行不以这些标点开头
                if (runEnd < textLength) {
                    // If the character that would begin the next line is closing punctuation, the
                    // break moves back so that the character before it travels with it to the next
                    // line.
                    char c = Character.toLowerCase(text.charAt(runEnd));
                    while (runEnd > runStart && ".,)]}:;'\"!?。，）：；’”！？".indexOf(c + "") >= 0) {
                        runEnd--;
                        c = Character.toLowerCase(text.charAt(runEnd));
                    }
                    
                    // 不拆分英文单词和数字
                    if (c >= 'a' && c <= 'z') {
                        if (runEnd > runStart) {
                            c = Character.toLowerCase(text.charAt(runEnd - 1));
                            while (c >= 'a' && c <= 'z') {
                                runEnd--;
                                if (runEnd <= runStart) {
                                    runEnd = lastEnd;
                                    break;
                                }
                                c = Character.toLowerCase(text.charAt(runEnd - 1));
                            }
                        } else {
                            runEnd = lastEnd;
                        }
                    } else if (c >= '0' && c <= '9') {
                        // Runs of digits are kept together in the same way as words.
                        if (runEnd > runStart) {
                            c = text.charAt(runEnd - 1);
                            while (c >= '0' && c <= '9') {
                                runEnd--;
                                if (runEnd <= runStart) {
                                    runEnd = lastEnd;
                                    break;
                                }
                                c = text.charAt(runEnd - 1);
                            }
                        } else {
                            runEnd = lastEnd;
                        }
                    }
                }
                
                // 处理前标点
                if (runEnd > runStart) {
                    // Opening brackets and quotes at the end of a line are pushed to the next
                    // line, to stay with what they open.
                    char c = text.charAt(runEnd - 1);
                    while (runEnd > runStart && "([{'\"（‘“".indexOf(c + "") >= 0) {
                        runEnd--;
                        if (runEnd <= runStart) break;
                        c = text.charAt(runEnd - 1);
                    }
                }
                
                // 行首单个空格跳过
                if (runEnd == runStart) {
                    runEnd = lastEnd;
                } else {
                    char c = text.charAt(runStart);
                    // A single leading space is dropped from the line, but a double space is kept.
                    if (c == ' ' && runStart < textLength - 1) {
                        c = text.charAt(runStart + 1);
                        if (c != ' ') {
                            runStart++;
                        }
                    }
                }
                
                lineRanges[lineCount << 1] = runStart;
                lineRanges[(lineCount << 1) + 1] = runEnd;
                runStart = runEnd;
                
                // Starts a new page once the current page holds maxLines lines.
                if ((lineCount - pageStarts[pageIndex]) >= maxLines) {
                    pageStarts[++pageIndex] = lineCount;
                }
                lineCount++;
            }
        }
        
        // 压缩数组
        int[] trimmedRanges = new int[lineCount << 1];
        System.arraycopy(lineRanges, 0, trimmedRanges, 0, trimmedRanges.length);
        lineRanges = trimmedRanges;
        
        // Adds a closing entry equal to lineCount, so the last page's extent can be read like any
        // other.
        pageStarts[++pageIndex] = lineCount;
        int[] trimmedPages = new int[pageIndex + 1];
        System.arraycopy(pageStarts, 0, trimmedPages, 0, trimmedPages.length);
        pageStarts = trimmedPages;
    }

    public final void setFont(Font font) {
        // Compares by reference; only a different Font object triggers relayout.
        if (this.font == font) {
            return;
        }
        this.font = font;
        relayout();
    }

    public final void setSize(int width, int height) {
        // Leaves the layout alone when the size is unchanged.
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        relayout();
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Draws left-aligned at horizontal position 4, whatever x is; 20 is Graphics.TOP |
        // Graphics.LEFT.
        drawLines(graphics, 4, y, 20, -1, true);
    }

    public final void paint(Graphics graphics, int x, int y, int align) {
        // Always draws centred, since 17 is Graphics.TOP | Graphics.HCENTER, whatever align is.
        drawLines(graphics, x, y, 17, -1, true);
    }

    private boolean drawLines(Graphics graphics, int x, int y, int align, int extra, boolean flag) {
        graphics.setFont(font);
        int firstLine;
        // The first line is the one at the clip top, with line pitch font height + 2; for example,
        // with a 12-pixel font, a clip starting 30 pixels below y gives (30+2)/14 = 2.
        if ((firstLine = Math.max(0, (graphics.getClipY() - y + 2) / (font.getHeight() + 2))) >= lineCount) {
            return true;
        }
        int lastLine;
        if ((lastLine = Math.min(lineCount, (graphics.getClipY() + graphics.getClipHeight() - y + font.getHeight() + 1) / (font.getHeight() + 2))) < 0) {
            return true;
        }
        if (-1 != this.scrollPending) {
            firstVisibleOffset = lineRanges[firstLine << 1];
            this.scrollPending = -1;
        }
        // Walks back to the last colour change at or before the first drawn line; entry 0 has
        // offset 0, so the search stops at 0 at the latest. A colour opened on an earlier line
        // therefore carries into this one.
        colorIndex = colorChangeCount - 1;
        while (colorIndex >= 0 && colorOffsets[colorIndex] > lineRanges[firstLine << 1]) {
            colorIndex--;
        }
        int lineColor;
        if (colorValues[colorIndex] != -1) {
            lineColor = colorValues[colorIndex];
        } else {
            lineColor = defaultColor;
        }
        graphics.setColor(lineColor);
        for (int lineIndex = firstLine; lineIndex < lastLine; lineIndex++) {
            runStart = lineRanges[lineIndex << 1];
            runEnd = lineRanges[(lineIndex << 1) + 1];
            if (runStart < runEnd) {
                if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                    drawX = width - 2 - font.stringWidth(text.substring(runStart, runEnd));
                } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                    // Subtraction binds tighter than the shift, so this is (width - textWidth) /
                    // 2.
                    drawX = width - font.stringWidth(text.substring(runStart, runEnd)) >> 1;
                } else {
                    drawX = 2;
                }
                // Moves to the next colour entry once its offset is at or before the start of the
                // line.
                if (colorIndex + 1 < colorChangeCount && colorOffsets[colorIndex + 1] - 1 < runStart) {
                    colorIndex++;
                }
                // If the next colour change falls inside the line, the first run stops at that
                // change.
                if (colorIndex + 1 < colorChangeCount && colorOffsets[colorIndex + 1] < runEnd) {
                    runLength = colorOffsets[colorIndex + 1] - runStart;
                } else {
                    runLength = runEnd - runStart;
                }
                // Each run is drawn in its colour and advances drawX by its pixel width, so the
                // coloured pieces of a line sit next to each other.
                do {
                    if (colorValues[colorIndex] != -1) {
                        if (lineColor != colorValues[colorIndex]) {
                            lineColor = colorValues[colorIndex];
                            graphics.setColor(lineColor);
                        }
                    } else if (lineColor != defaultColor) {
                        lineColor = defaultColor;
                        graphics.setColor(lineColor);
                    }
                    lineText = text.substring(runStart, runStart + runLength);
                    graphics.drawString(lineText, x + drawX, y + lineIndex * (font.getHeight() + 2), 20);
                    // Stops when the run just drawn reached the end of the line.
                    if (runEnd - runStart - runLength <= 0) {
                        break;
                    }
                    drawX += font.stringWidth(lineText);
                    runStart += runLength;
                    if (colorIndex + 1 < colorChangeCount && colorOffsets[colorIndex + 1] - 1 < runStart) {
                        colorIndex++;
                    }
                    if (colorIndex + 1 < colorChangeCount && colorOffsets[colorIndex + 1] < runEnd) {
                        runLength = colorOffsets[colorIndex + 1] - runStart;
                    } else {
                        runLength = runEnd - runStart;
                    }
                } while (true);
            }
        }
        return true;
    }

    public final int getContentHeight() {
        // Removes the spacing after the last line; for example, 3 lines of a 12-pixel font give
        // 3*14 - 2 = 40, and with no lines the result is -2.
        return lineCount * (font.getHeight() + 2) - 2;
    }
}
