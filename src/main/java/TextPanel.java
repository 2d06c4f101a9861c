/*
 * Wraps a string into fixed-width lines and pages and draws it with colored spans. setText removes
 * the %c markers and records them as color spans. layoutLines then breaks the remaining text at
 * the inner width, obeying %n% and %p%. It fills lineRanges with each line's start and end and
 * pageStarts with each page's first line. drawOptions draws one page or, in scroll mode, only the
 * rows inside the clip, splitting a line wherever a span begins. setSize and setFont lay the text
 * out again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    private char currentChar;
    private int[] colors;
    private int[] pageStarts;
    /**
     * Holds two entries per line: line k starts at [2k] and ends inclusively at [2k+1]. An end
     * below its start marks an empty line.
     */
    private int[] lineRanges;
    private int lineWidth;
    /**
     * codeLength and colorIndex carry results from parseNumber back to parseMarkers, with
     * codeLength ending just past the digits.
     */
    private int codeLength;
    private int rangeStart;
    private int rangeEnd;
    private int segmentLength;
    private int drawX;
    private int length;
    private int width;
    private int height;
    private int currentColor;
    private int textColor;
    private int colorIndex;
    private int colorCount;
    private int colorCursor;
    /**
     * colorStarts holds each span's color, with -1 meaning textColor. colorOffsets holds the text
     * position where each span begins. Entry 0 is the default span, starting at position 0.
     */
    private int[] colorStarts;
    private int[] colorOffsets;
    private int linesPerPage;
    private int textWidth;
    private StringBuffer text;
    private Font font;
    private int pageCount;
    private int linesInPage;
    /**
     * The total number of laid-out lines, which scroll mode and contentHeight both use.
     */
    private int pageLineTotal;
    private int rangeIndex;
    /**
     * During layout this is the last pageStarts slot written, and during drawing it is the page
     * last drawn.
     */
    private int pageIndex;
    private String line;
    /**
     * The scan position shared by parseMarkers, parseNumber, layoutLines and addLine.
     */
    private int pos;

    public TextPanel() {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // width starts at 0, so this call always goes through updateLayout, but with no text set
        // only the metrics are computed.
        this.setSize(24, 22);
        // The default color is white (0xFFFFFF), and both %c0% and %c1% select red (0xFF0000).
        this.textColor = 16777215;
        this.colors = new int[2];
        this.colors[0] = 16711680;
        this.colors[1] = 16711680;
        this.resetColors();
    }

    private void updateLayout() {
        // Leaves a 2-pixel margin on each side, which matches drawX = 2 in drawOptions.
        this.textWidth = this.width - 4;
        // Each line takes the font height plus a 2-pixel gap, and the last line needs no gap. With
        // height 22 and font height 10, (22 + 2) / 12 gives 2 lines.
        this.linesPerPage = (this.height + 2) / (this.font.getHeight() + 2);
        if (this.text != null) {
            this.layoutLines();
        }
    }

    /**
     * Ends the line at pos - breakSize and starts the next at pos + 1 + 2 * breakSize. With
     * breakSize 0 the line ends at pos. With breakSize 1 for %n% at position 8, the line ends at 7
     * and the next starts at 11, skipping the marker.
     */
    private void addLine(int breakSize) {
        ++this.linesInPage;
        this.lineWidth = 0;
        this.lineRanges[++this.rangeIndex] = this.pos - breakSize;
        this.lineRanges[++this.rangeIndex] = this.pos + 1 + (breakSize << 1);
        if (this.linesInPage == this.linesPerPage) {
            ++this.pageCount;
            this.pageLineTotal += this.linesInPage;
            this.pageStarts[++this.pageIndex] = this.pageLineTotal;
            this.linesInPage = 0;
        }
    }

    public final void setText(String str) {
        this.text = new StringBuffer(str);
        // Markers are removed before layout so that line positions and color offsets refer to the
        // same stripped text.
        this.parseMarkers();
        this.length = this.text.length();
        this.layoutLines();
        // -2 matches no page argument, so the next drawOptions call treats the page as changed.
        this.pageIndex = -2;
        this.pos = 0;
    }

    public final void setColor(int color) {
        this.textColor = color;
    }

    private void resetColors() {
        this.colorCount = 1;
        this.colorStarts = new int[5];
        this.colorOffsets = new int[5];
        for (int idx = 4; idx >= 0; --idx) {
            if (idx == 0) {
                this.colorStarts[idx] = -1;
                this.colorOffsets[idx] = 0;
            } else {
                this.colorStarts[idx] = -1;
                this.colorOffsets[idx] = -1;
            }
        }
        this.colorCursor = 0;
    }

    // Removes the %c...% color markers from the text and records where each color begins.
    private void parseMarkers() {
        this.resetColors();

        for (this.pos = 0; this.pos < this.text.length(); ++this.pos) {
            // The codes 37, 107 and 99 are the characters '%', 'k' and 'c'.
            if (this.text.charAt(this.pos) == 37) {
                if (this.pos >= this.text.length() - 3 
                 || this.text.charAt(this.pos + 1) != 107) {
                    if (this.pos < this.text.length() - 2 
                     && this.text.charAt(this.pos + 1) == 99) {
                        if (this.text.charAt(this.pos + 2) == 37) {
                            // %c% switches back to textColor. Decrementing pos makes the loop
                            // recheck the character that moved into this position.
                            this.addColorSpan(-1, this.pos);
                            this.text.delete(this.pos, this.pos + 3);
                            --this.pos;
                        } else {
                            this.codeLength = 2;
                            // For "ab%c1%cd", parsing starts at pos 2 with codeLength 2. It reads
                            // 1 and ends at codeLength 3, and '%' follows, so a red span starts at
                            // 2 and the text becomes "abcd".
                            this.parseNumber();
                            if (this.colorIndex >= 0 
                             && this.colorIndex < this.colors.length 
                             && this.pos + this.codeLength < this.text.length() 
                             && this.text.charAt(this.pos + this.codeLength) == 37) {
                                this.addColorSpan(this.colors[this.colorIndex], this.pos);
                                this.text.delete(this.pos, this.pos + this.codeLength + 1);
                                --this.pos;
                            }
                        }
                    }
                } else {
                    this.codeLength = 2;
                    this.parseNumber();
                }
            }
        }
    }

    private void addColorSpan(int color, int position) {
        // A color equal to the last span's adds no entry, even at a later position.
        if (this.colorCount > 0 && this.colorStarts[this.colorCount - 1] == color) {
            return;
        }
        // Both arrays grow by 5 together, and the new slots are filled with -1.
        if (this.colorCount == this.colorStarts.length) {
            int[] oldStarts = this.colorStarts;
            this.colorStarts = new int[oldStarts.length + 5];
            int idx;
            for (idx = this.colorStarts.length - 1; idx >= 0; --idx) {
                if (idx >= oldStarts.length) {
                    this.colorStarts[idx] = -1;
                } else {
                    this.colorStarts[idx] = oldStarts[idx];
                }
            }
            int[] oldOffsets = this.colorOffsets;
            this.colorOffsets = new int[oldOffsets.length + 5];

            for (idx = this.colorOffsets.length - 1; idx >= 0; --idx) {
                if (idx >= oldOffsets.length) {
                    this.colorOffsets[idx] = -1;
                } else {
                    this.colorOffsets[idx] = oldOffsets[idx];
                }
            }
        }

        this.colorStarts[this.colorCount] = color;
        this.colorOffsets[this.colorCount] = position;
        ++this.colorCount;
    }

    // Splits the text into lines and pages; %n% forces a line break, %p% a page break.
    private void layoutLines() {
        boolean directive = false;
        // Both tables are sized from the stripped text length.
        this.pageStarts = new int[this.length + 2];
        this.lineRanges = new int[(this.length << 1) + 1];
        this.pos = 0;
        this.codeLength = 0;
        this.colorIndex = 0;
        this.lineWidth = 0;
        this.linesInPage = 0;
        this.pageLineTotal = 0;
        this.rangeIndex = 0;
        this.pageIndex = 0;
        this.pageStarts[this.pageIndex] = 0;
        this.lineRanges[this.rangeIndex] = 0;
        this.pageCount = 0;

        while (this.pos < this.length) {
            this.currentChar = this.text.charAt(this.pos);
            char marker;
            if (this.currentChar == 37 && this.pos < this.length - 2) {
                // 110 and 112 are 'n' and 'p'. A '%' that does not start a complete marker is
                // measured like any other character.
                if ((marker = this.text.charAt(this.pos + 1)) == 110) {
                    if (this.text.charAt(this.pos + 2) == 37) {
                        // A %n% or %p% at the very end stops layout, so it adds no empty trailing
                        // line.
                        if (this.pos == this.length - 3) {
                            break;
                        }

                        this.addLine(1);
                        this.pos += 3;
                        directive = true;
                    }
                } else if (marker == 112 && this.text.charAt(this.pos + 2) == 37) {
                    if (this.pos == this.length - 3) {
                        break;
                    }

                    ++this.linesInPage;
                    this.lineWidth = 0;
                    // %p% ends the line before the marker, starts the next one after it, and
                    // closes the page even when the page is not full.
                    this.lineRanges[++this.rangeIndex] = this.pos - 1;
                    this.pos += 3;
                    this.lineRanges[++this.rangeIndex] = this.pos;
                    ++this.pageCount;
                    this.pageLineTotal += this.linesInPage;
                    this.pageStarts[++this.pageIndex] = this.pageLineTotal;
                    this.linesInPage = 0;
                    directive = true;
                }
            }
            if (!directive) {
                this.lineWidth += this.font.charWidth(this.currentChar);
                // When a character overflows the line, pos steps back so the line ends before that
                // character. ++pos then returns to it, and it is measured again at the start of
                // the new line.
                if (this.lineWidth > this.textWidth) {
                    --this.pos;
                    this.addLine(0);
                } else if (this.lineWidth == this.textWidth) {
                    this.addLine(0);
                }
                ++this.pos;
            } else {
                directive = false;
            }
        }

        // An unterminated last line is closed at pos - 1 and counted, which is why 1 is added.
        if (this.linesInPage != 0 || this.lineWidth != 0) {
            ++this.pageCount;
            this.pageLineTotal += this.linesInPage + 1;
            this.lineRanges[++this.rangeIndex] = this.pos - 1;
            this.pageStarts[++this.pageIndex] = this.pageLineTotal;
        }
    }

    private void parseNumber() {
        // Reads decimal digits from pos + codeLength. For "%c12%" starting at codeLength 2, it
        // yields colorIndex 12 and codeLength 4. With no digit there, colorIndex is -1.
        if (this.pos + this.codeLength < this.text.length()
         && Character.isDigit(this.text.charAt(this.pos + this.codeLength))) {
            this.colorIndex = 0;
            while (this.pos + this.codeLength < this.text.length() 
             && Character.isDigit(this.text.charAt(this.pos + this.codeLength))) {
                this.colorIndex = this.colorIndex * 10 + Character.digit(this.text.charAt(this.pos + this.codeLength), 10);
                ++this.codeLength;
            }
        } else {
            this.colorIndex = -1;
        }
    }

    public final void setFont(Font font) {
        if (this.font == font) {
            return;
        }
        this.font = font;
        this.updateLayout();
    }

    public final void setSize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        this.updateLayout();
    }

    public final int pageCount() {
        // Returns at least 1, even for empty text.
        return Math.max(1, this.pageCount);
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawOptions(g, x, y, Graphics.TOP | Graphics.LEFT, -1, true);
    }

    public final void drawText(Graphics g, int x, int y, int pageIdx) {
        this.drawOptions(g, x, y, Graphics.TOP | Graphics.LEFT, pageIdx, true);
    }

    public final boolean drawOptions(Graphics g, int x, int y, int anchor, int pageIdx, boolean isFirstPage) {
        g.setFont(this.font);
        int startRow;
        int stopRow;
        int yOffset;
        if (pageIdx >= 0) {
            startRow = this.pageStarts[pageIdx];
            stopRow = this.pageStarts[pageIdx + 1];
            // Centres the unused height in page mode. With height 25 and font height 10, 27 % 12 =
            // 3, giving an offset of 1.
            yOffset = (this.height + 2) % (this.font.getHeight() + 2) >> 1;
        } else {
            // In scroll mode, only rows inside the clip are drawn. With y 0, clipY 30, clip height
            // 20 and font height 10, startRow = 32 / 12 = 2 and stopRow = 61 / 12 = 5, so rows 2
            // to 4 are drawn.
            startRow = Math.max(0, (g.getClipY() - y + 2) / (this.font.getHeight() + 2));
            if (startRow > this.pageLineTotal) {
                return true;
            }

            stopRow = Math.min(this.pageLineTotal, (g.getClipY() + g.getClipHeight() - y + this.font.getHeight() + 1) / (this.font.getHeight() + 2));
            if (stopRow < 0) {
                return true;
            }

            yOffset = 0;
        }

        if (pageIdx != this.pageIndex) {
            this.pos = this.lineRanges[startRow << 1] + 1;
            this.pageIndex = pageIdx;
        }

        this.colorCursor = this.colorCount - 1;

        // Walks back to the last span starting at or before the first drawn row, so a color begun
        // on an earlier line carries over.
        while (this.colorCursor >= 0 && this.colorOffsets[this.colorCursor] > this.lineRanges[startRow << 1]) {
            --this.colorCursor;
        }

        if (this.colorStarts[this.colorCursor] != -1) {
            this.currentColor = this.colorStarts[this.colorCursor];
        } else {
            this.currentColor = this.textColor;
        }

        g.setColor(this.currentColor);

        for (int line = startRow; line < stopRow; ++line) {
            this.rangeStart = this.lineRanges[line << 1];
            this.rangeEnd = this.lineRanges[(line << 1) + 1];
            if (this.rangeStart <= this.rangeEnd) {
                // These alignment offsets are measured from x and use the whole line's width.
                if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                    this.drawX = this.width - 2 - this.font.stringWidth(this.text.toString().substring(this.rangeStart, this.rangeEnd + 1));
                } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    this.drawX = this.width - 4 - this.font.stringWidth(this.text.toString().substring(this.rangeStart, this.rangeEnd + 1)) >> 1;
                } else {
                    this.drawX = 2;
                }

                // Offset - 1 < rangeStart means the next span begins at or before this line's
                // start, so the cursor advances to it.
                if (this.colorCursor + 1 < this.colorCount && this.colorOffsets[this.colorCursor + 1] - 1 < this.rangeStart) {
                    ++this.colorCursor;
                }

                // A segment runs up to the next span start inside the line, or otherwise to the
                // line end.
                if (this.colorCursor + 1 < this.colorCount && this.colorOffsets[this.colorCursor + 1] <= this.rangeEnd) {
                    this.segmentLength = this.colorOffsets[this.colorCursor + 1] - this.rangeStart;
                } else {
                    this.segmentLength = this.rangeEnd - this.rangeStart + 1;
                }

                do {
                    if (this.colorStarts[this.colorCursor] != -1) {
                        if (this.currentColor != this.colorStarts[this.colorCursor]) {
                            this.currentColor = this.colorStarts[this.colorCursor];
                            g.setColor(this.currentColor);
                        }
                    } else if (this.currentColor != this.textColor) {
                        this.currentColor = this.textColor;
                        g.setColor(this.currentColor);
                    }

                    this.line = this.text.toString().substring(this.rangeStart, this.rangeStart + this.segmentLength);
                    if (pageIdx >= 0) {
                        g.drawString(this.line, x + this.drawX, y + yOffset + (line - startRow) * (this.font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.line, x + this.drawX, y + line * (this.font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    }

                    if (this.rangeEnd - this.rangeStart - this.segmentLength < 0) {
                        break;
                    }

                    this.drawX += this.font.stringWidth(this.line);
                    this.rangeStart += this.segmentLength;

                    if (this.colorCursor + 1 < this.colorCount && this.colorOffsets[this.colorCursor + 1] - 1 < this.rangeStart) {
                        ++this.colorCursor;
                    }

                    if (this.colorCursor + 1 < this.colorCount && this.colorOffsets[this.colorCursor + 1] <= this.rangeEnd) {
                        this.segmentLength = this.colorOffsets[this.colorCursor + 1] - this.rangeStart;
                    } else {
                        this.segmentLength = this.rangeEnd - this.rangeStart + 1;
                    }
                } while (true);
            }
        }

        return true;
    }

    public final int contentHeight() {
        // There is no gap after the last line: 3 lines at font height 10 give 3 * 12 - 2 = 34.
        return this.pageLineTotal * (this.font.getHeight() + 2) - 2;
    }
}
