import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Level map data: layers of cells and the objects placed on the map, read from
 * a text resource.
 *
 * The file is a list of tokens split by white space; '#' starts a comment that
 * runs to the end of the line.
 * <pre>
 * width height layerCount scrollX scrollLimit
 * layerCount * height rows, each row one token of width digits (cell values 0-9)
 * objectCount
 * objectCount * (id x y attributeCount, then attributeCount * (attributeId type value))
 * </pre>
 * x and y are pixel positions on the map. The type of an attribute is b (byte),
 * s (short), i (int) or t (text, one token); the value is stored in the array
 * of that type.
 */
public final class TileMap {

    /** Cells are 16 pixels square (the world's shifts are 4) */
    private static final int CELL_SHIFT = 4;
    /** Fill colour of each cell value */
    private static final int[] CELL_COLORS = {
        0x2E6B8C, 0x5A4632, 0x3B7FA3, 0x24566F, 0x5E8A45,
        0xB8A676, 0x8C3A3A, 0x7A7A7A, 0x3C3C3C, 0x000000
    };
    /** Size of the screen area the map is drawn in */
    private int viewWidth,  viewHeight;
    /** Map size in cells */
    public int width,  height;
    /** Header values */
    public int scrollX,  scrollLimit;
    /** Number of cell columns */
    public int columnCount;
    /** Cell values, one array per layer, row after row */
    private byte[][] layers;
    /** Layer that paint draws */
    private byte[] drawCells;
    /** Layer that getCell reads */
    private byte[] collisionCells;
    /** Number of objects placed on the map */
    public int objectCount;
    /** Type id of each object */
    public short[] objectIds;
    /** Position of each object */
    public int[] objectX,  objectY;
    /** Number of attributes of each object */
    public int[] attributeCounts;
    /** Attribute types ('b', 's', 'i' or 't') of each object */
    public byte[][] attributeTypes;
    /** Attribute ids of each object */
    public int[][] attributeIds;
    /** Attribute values of each object, by type */
    public byte[][] attributeBytes;
    public short[][] attributeShorts;
    public int[][] attributeInts;
    public String[][] attributeStrings;
    /** Text being read and the read position */
    private byte[] text;
    private int position;

    /**
     * @param viewWidth  Width of the screen area the map is drawn in
     * @param viewHeight Height of the screen area the map is drawn in
     */
    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Reads a level resource.
     *
     * @param fileName Resource name
     */
    public final void load(String fileName) {
        try {
            InputStream in = getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            text = bytes.toByteArray();
        } catch (IOException e) {
            System.out.println("Level " + fileName + " not read.");
            return;
        }
        position = 0;

        width = Integer.parseInt(nextToken());
        height = Integer.parseInt(nextToken());
        layers = new byte[Integer.parseInt(nextToken())][];
        scrollX = Integer.parseInt(nextToken());
        scrollLimit = Integer.parseInt(nextToken());
        columnCount = width;
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new byte[width * height];
            for (int y = 0; y < height; y++) {
                String row = nextToken();
                for (int x = 0; x < width; x++) {
                    layers[i][y * width + x] = (byte) (row.charAt(x) - '0');
                }
            }
        }

        objectCount = Integer.parseInt(nextToken());
        objectIds = new short[objectCount];
        objectX = new int[objectCount];
        objectY = new int[objectCount];
        attributeCounts = new int[objectCount];
        attributeTypes = new byte[objectCount][];
        attributeIds = new int[objectCount][];
        attributeBytes = new byte[objectCount][];
        attributeShorts = new short[objectCount][];
        attributeInts = new int[objectCount][];
        attributeStrings = new String[objectCount][];
        for (int i = 0; i < objectCount; i++) {
            objectIds[i] = Short.parseShort(nextToken());
            objectX[i] = Integer.parseInt(nextToken());
            objectY[i] = Integer.parseInt(nextToken());
            int count = Integer.parseInt(nextToken());
            attributeCounts[i] = count;
            attributeTypes[i] = new byte[count];
            attributeIds[i] = new int[count];
            attributeBytes[i] = new byte[count];
            attributeShorts[i] = new short[count];
            attributeInts[i] = new int[count];
            attributeStrings[i] = new String[count];
            for (int j = 0; j < count; j++) {
                attributeIds[i][j] = Integer.parseInt(nextToken());
                attributeTypes[i][j] = (byte) nextToken().charAt(0);
                String value = nextToken();
                switch (attributeTypes[i][j]) {
                    case 'b':
                        attributeBytes[i][j] = Byte.parseByte(value);
                        break;
                    case 's':
                        attributeShorts[i][j] = Short.parseShort(value);
                        break;
                    case 'i':
                        attributeInts[i][j] = Integer.parseInt(value);
                        break;
                    default:
                        attributeStrings[i][j] = value;
                        break;
                }
            }
        }
        text = null;
    }

    /** Next token of the text, skipping white space and comments */
    private String nextToken() {
        while (position < text.length) {
            if (text[position] == '#') {
                while (position < text.length && text[position] != '\n') {
                    position++;
                }
            } else if (text[position] <= ' ') {
                position++;
            } else {
                break;
            }
        }
        int start = position;
        while (position < text.length && text[position] > ' ') {
            position++;
        }
        return new String(text, start, position - start);
    }

    /**
     * Selects the layer paint draws.
     *
     * @param layer Layer index
     */
    public final void setDrawLayer(int layer) {
        drawCells = layers[layer];
    }

    /**
     * Selects the layer getCell reads.
     *
     * @param layer Layer index
     */
    public final void setCollisionLayer(int layer) {
        collisionCells = layers[layer];
    }

    /**
     * Value of a cell of the collision layer. Cells outside the map block (1).
     *
     * @param x Column
     * @param y Row
     * @return Cell value
     */
    public final int getCell(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 1;
        }
        return collisionCells[y * width + x];
    }

    /**
     * Draws the cells of the draw layer that show in the view as filled
     * rectangles coloured by cell value.
     *
     * @param graphics Graphics to draw to
     * @param layer    Unused; the layer chosen with setDrawLayer is drawn
     * @param offsetX  Map x drawn at the view's left edge
     * @param offsetY  Map y drawn at the view's top edge
     */
    public final void paint(Graphics graphics, int layer, int offsetX, int offsetY) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int firstX = Math.max(0, offsetX >> CELL_SHIFT);
        int lastX = Math.min(width - 1, (offsetX + viewWidth - 1) >> CELL_SHIFT);
        int firstY = Math.max(0, offsetY >> CELL_SHIFT);
        int lastY = Math.min(height - 1, (offsetY + viewHeight - 1) >> CELL_SHIFT);
        for (int y = firstY; y <= lastY; y++) {
            for (int x = firstX; x <= lastX; x++) {
                graphics.setColor(CELL_COLORS[drawCells[y * width + x]]);
                graphics.fillRect((x << CELL_SHIFT) - offsetX, (y << CELL_SHIFT) - offsetY,
                        1 << CELL_SHIFT, 1 << CELL_SHIFT);
            }
        }
    }

    /** Frees the map data */
    public final void release() {
        layers = null;
        drawCells = null;
        collisionCells = null;
    }
}
