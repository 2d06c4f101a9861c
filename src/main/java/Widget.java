/*
 * Keeps a scrolling list of rows whose column texts are fitted to fixed column widths and drawn
 * one cell at a time. setup sizes the list and sets the column widths. addRow stores each column's
 * text in a slot of three static parallel arrays and measures whether it must be cut. drawCell
 * later draws a slot by its index: whole, cut with "...", or scrolling sideways. The font and the
 * slot arrays are static, so every Widget shares them, and the last setup call decides the font
 * for all. Each row's slot indexes are passed to an ItemTable along with the row id.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Widget {
    private static Font font;
    public int width;
    public int height;
    /**
     * Rows that fit in the height, set by setup. With gap 0, a height of 360 and rows of 20 give
     * 18.
     */
    public int visibleCount;
    public int cursor;
    /**
     * Index of the top row shown; addRow moves it down by one to follow a cursor that sits on the
     * last row.
     */
    public int firstVisible;
    public int itemCount;
    /**
     * Set to 0 by setup and not changed elsewhere in this class.
     */
    private int gap;
    public int rowHeight;
    private int[] columnWidths;
    private int columnCount;
    public ItemTable[] items;
    /**
     * Slot arrays indexed alike: a null label marks a free slot, truncateLengths holds the kept
     * prefix length or 0 when the text fits, and marqueeOffsets holds the sideways scroll, which
     * is 0 or below.
     */
    private static String[] labels;
    private static int[] truncateLengths;
    private static int[] marqueeOffsets;

    /**
     * Row height is the font height plus 2, but at least 20, so a 15-pixel font gives 20. No
     * column widths are set, so rows added before another setup call hold no columns.
     */
    public Widget() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.setup(360, 360, font, 360, Math.max(20, font.getHeight() + 2), 0, null);
    }

    public final void setup(int width, int height, Font font, int spare, int rowHeight, int spareFlag, int[] columnWidths) {
        Widget.font = font;
        this.cursor = 0;
        this.firstVisible = 0;
        this.rowHeight = rowHeight;
        this.gap = 0;
        this.itemCount = 0;
        this.columnCount = 0;
        if (columnWidths != null) {
            this.columnCount = columnWidths.length;
        }

        this.columnWidths = columnWidths;
        this.items = new ItemTable[10];
        this.width = width;
        this.height = height;
        this.visibleCount = (this.height + this.gap) / (this.rowHeight + this.gap);
    }

    public final void addRow(int rowId, String[] texts) {
        if (this.itemCount == this.items.length) {
            ItemTable[] newEntries = new ItemTable[this.items.length + 10];
            System.arraycopy(this.items, 0, newEntries, 0, this.items.length);
            this.items = newEntries;
        }

        int[] rowIndexes = new int[this.columnCount];
        // Works from the last column back. Free slots are found by searching labels from its end,
        // so on a fresh table the first text takes slot 0 and the next ones take 9, 8 and so on.
        // When no slot is free, the arrays grow by 10 and the first index past the old length is
        // used.
        for (int col = this.columnCount - 1; col >= 0; --col) {
            int width = this.columnWidths[col];

            int slot;
            if (marqueeOffsets != null) {
                slot = -1;
                int idx;
                for (idx = labels.length - 1; idx >= 0; --idx) {
                    if (labels[idx] == null) {
                        slot = idx;
                        break;
                    }
                }

                if (slot == -1) {
                    slot = labels.length;
                    String[] newLabels = new String[slot + 10];
                    System.arraycopy(labels, 0, newLabels, 0, slot);
                    labels = newLabels;
                    int[] newTruncate = new int[slot + 10];
                    System.arraycopy(truncateLengths, 0, newTruncate, 0, slot);
                    truncateLengths = newTruncate;
                    int[] newMarquee = new int[slot + 10];
                    System.arraycopy(marqueeOffsets, 0, newMarquee, 0, slot);
                    marqueeOffsets = newMarquee;
                }
            } else {
                labels = new String[10];
                truncateLengths = new int[10];
                marqueeOffsets = new int[10];
                slot = 0;
            }

            labels[slot] = texts[col];
            marqueeOffsets[slot] = 0;
            if (font.stringWidth(labels[slot]) > width) {
                // Binary search for the longest prefix that fits together with "...".
                int low = 1;
                int high = labels[slot].length() - 1;
                // high + 1 >> 1 means (high + 1) / 2, since + binds tighter than >>. A
                // 21-character text starts with low 1, high 20 and a guess of 10 characters.
                truncateLengths[slot] = high + 1 >> 1;

                int measured = font.stringWidth(labels[slot].substring(0, truncateLengths[slot]).concat("..."));
                // The search ends when the cut text with "..." is exactly the column width, or
                // when a bound would not move, which leaves the last guess.
                while (measured != width) {
                    if (measured > width) {
                        if (high == truncateLengths[slot]) {
                            break;
                        }

                        high = truncateLengths[slot];
                    } else {
                        if (low == truncateLengths[slot]) {
                            break;
                        }

                        low = truncateLengths[slot];
                    }

                    truncateLengths[slot] = low + high >> 1;
                    measured = font.stringWidth(labels[slot].substring(0, truncateLengths[slot]).concat("..."));
                }
            } else {
                truncateLengths[slot] = 0;
            }

            rowIndexes[col] = slot;
        }

        this.items[this.itemCount++] = new ItemTable(this, rowId, rowIndexes);
        // A cursor equal to itemCount - 2 was on the last row before this one. With 3 rows visible
        // from row 0 and a fourth row added, 0 + 3 < 4, so firstVisible becomes 1.
        if (this.cursor == this.itemCount - 2 && this.firstVisible + this.visibleCount < this.itemCount) {
            ++this.firstVisible;
        }
    }

    public static void drawCell(Graphics g, int slot, int x, int y, int width, int height, int align, boolean animate) {
        g.setFont(font);
        g.setClip(x, y, width, height);
        int drawX = x;

        boolean truncated;
        // Alignment applies only to text that fits; cut or scrolling text is always drawn from the
        // left edge.
        if (truncateLengths[slot] == 0) {
            truncated = false;
            if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                drawX = x + width;
                align = Graphics.TOP | Graphics.RIGHT;
            } else if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                drawX = x + (width >> 1);
                align = Graphics.TOP | Graphics.HCENTER;
            }
        } else {
            truncated = true;
        }

        if (!animate) {
            // Drawing without animation restarts the scroll, so the next animated call begins from
            // the left edge again.
            marqueeOffsets[slot] = 0;
            if (truncated) {
                g.drawString(labels[slot].substring(0, truncateLengths[slot]).concat("..."), drawX, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(labels[slot], drawX, y, align);
            }
        } else if (!truncated) {
            g.drawString(labels[slot], drawX, y, align);
        } else {
            // Eleven trailing spaces set the gap before the text repeats. The offset moves 2
            // pixels left per call and returns to 0 once the padded text has fully left. With
            // longWidth 100 in a 60-pixel cell, a second copy is drawn from offset -42 on, where
            // 100 - 42 = 58 is below 60.
            int longWidth = font.stringWidth(labels[slot] + "           ");
            marqueeOffsets[slot] -= 2;
            if (longWidth + marqueeOffsets[slot] <= 0) {
                marqueeOffsets[slot] = 0;
            }

            g.drawString(labels[slot] + "           ", drawX + marqueeOffsets[slot], y, Graphics.TOP | Graphics.LEFT);
            if (longWidth + marqueeOffsets[slot] < width) {
                g.drawString(labels[slot], drawX + marqueeOffsets[slot] + longWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static int getColumnCount(Widget list) {
        return list.columnCount;
    }
}
