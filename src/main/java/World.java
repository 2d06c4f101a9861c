import javax.microedition.lcdui.Graphics;

public final class World {

    /** Level map data */
    private TileMap mapData;
    /** Level tile buffer */
    public SpriteSet spriteSet;
    /** Number of unique tiles that exist on the Stage's level map */
    private int tileCount;
    /** Tile ID's in the Stage's level map */
    private short[] tileIds;
    /** Left and right bounds of the area being checked for collisions */
    private int boundLeft,  boundRight;
    /** Top and bottom bounds of the area being checked for collisions */
    private int boundTop,  boundBottom;
    /** Clamped movement amount of the last collision check */
    private int clampedAmount;
    /** Last cell value read during a collision check */
    private int cellValue;
    /** Map header values; their order selects the axis entities are sorted on */
    public int scrollX,  scrollLimit;
    /** Level map dimensions */
    public int mapWidth,  mapHeight;
    /** Shifts converting pixel coordinates to map cells */
    public int widthShift = 4,  heightShift = 4;
    /** Size of a map cell in pixels (1 << shift) */
    public int tileWidth,  tileHeight;
    /** Size of the depth hint table */
    private int columnCount;

    /** Level map viewport */
    public LevelView camera;
    /** Index that triggers loading the level's entities into the viewport */
    public int introSteps;
    /**
     * Temp. var for the object whose attributes are being read. Cleared once
     * the object has been registered.
     */
    private GameEvent currentEvent;
    /** Number of entities in the level map */
    public int unitCount;
    /** Entities in the level map */
    public Overlay[] units;
    /** Number of group entities in the level map */
    public int markerCount;
    /** Entities that make up grouped entities in the level map */
    public ExtendedEntity[] nodes;
    /** Depth hints; entry 0 is one past the highest entity layer */
    public int[] depthHints;
    /** Currently highlighted entity in the level map */
    public int playerIndex;
    /** Floating text slots shown on screen */
    public FloatingText[] effects;
    /** Cursor entity indices */
    public int[] cursorIndices;
    /** First unit whose highlight the scripted state clears */
    public int highlightStart;

    /** Initialize object values */
    public World() {
        // Initialize level map data
        mapData = new TileMap(176, 220);
        // Initialize tile buffer
        spriteSet = new SpriteSet();
        // Create viewport
        if (camera == null) {
            camera = new LevelView(this);
        }
    }
    //--------------------------------------------------------------------------

    /**
     * Adds a tile to the tile buffer if it does not already exist.
     *
     * @param tileId Unique tile ID number
     */
    private void addUniqueTile(short tileId) {
        int i = 0;
        // No tiles stored yet
        if (tileCount == 0) {
            // Store first tile
            tileIds[tileCount] = tileId;
            // Store number of unique tiles needed
            tileCount++;
            return;
        }
        // Check if tile has already been added
        while (tileId != tileIds[i]) {
            i++;
            // Tile not found - exit loop
            if (i == tileCount) {
                break;
            }
        }
        // Tile not found - add tile to buffer list
        if (i == tileCount) {
            // Store new tile
            tileIds[tileCount] = tileId;
            // Store number of unique tiles needed
            tileCount++;
        }
    }
    //--------------------------------------------------------------------------
    // Destroy objects
    //--------------------------------------------------------------------------

    /** Destroy level map viewport */
    public final void release() {
        // Release level map entities
        units = null;
        // Release level map data
        if (mapData != null) {
            mapData.release();
            mapData = null;
        }
        // Release tile buffer
        if (spriteSet != null) {
            spriteSet.unload();
            spriteSet = null;
        }
        // Release entity cursor buffer
        cursorIndices = null;
    }
    //--------------------------------------------------------------------------
    // Load data
    //--------------------------------------------------------------------------

    /**
     * Loads the level named by its number: the resource "/map<level>.txt".
     *
     * @param level Level (map) number
     * @param flag  No effect: the one caller passes false and nothing in the
     *              load reads it
     */
    public final void load(int level, boolean flag) {
        // No entity highlighted yet
        playerIndex = -1;
        // Load level map data
        mapData.load("/map" + level + ".txt");
        mapData.setDrawLayer(0);
        mapData.setCollisionLayer(0);
        scrollX = mapData.scrollX;
        scrollLimit = mapData.scrollLimit;
        // Store level map dimensions
        mapWidth = mapData.width;
        mapHeight = mapData.height;
        tileWidth = 1 << widthShift;
        tileHeight = 1 << heightShift;
        columnCount = mapData.columnCount;

        // Set size of tiles to load
        tileCount = 0;
        // Allocate space to store unique tiles in level map
        tileIds = new short[LevelData.typeKeys.length];
        // Allocate space to store the entities in the level map (an auto-activate switch adds
        // its button too)
        unitCount = 0;
        units = new Overlay[(mapData.objectCount << 1) + DataTables.bulletSlots];
        // Allocate space to store grouped map entities
        markerCount = 0;
        nodes = new ExtendedEntity[mapData.objectCount];
        // Allocate depth hints
        depthHints = new int[columnCount];

        // Store entity data
        for (int i = 0; i < mapData.objectCount; i++) {
            switch (mapData.objectIds[i]) {
                // group
                case 180:
                    // Create a group of entities
                    nodes[markerCount] =
                            new ExtendedEntity();
                    // Store start position
                    nodes[markerCount].x = mapData.objectX[i];
                    nodes[markerCount].y = mapData.objectY[i];

                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        applyAttribute(i, j);
                    }

                    markerCount++;
                    break;
                // MAP POINT
                case 182:
                    if (mapData.attributeShorts[i][0] == BattleScreen.entryPoint ||
                            BattleScreen.entryPoint < 0 && mapData.attributeShorts[i][0] < 0) {
                        // NOTE: Will only activate the following conditions if
                        // the current map points match
                        for (int j = 0; j < 6; j++) {
                            BattleRules.textureHandles[j] =
                                    Images.load("tx" + j);
                        }
                        // Reloading same map point
                        if (CardQueue.active != null) {
                            // Copy map point object
                            units[unitCount] = CardQueue.active;
                            if (units[unitCount].kind != BattleScreen.heroKind) {
                                units[unitCount].kind = BattleScreen.heroKind;
                                // Initialize map point
                                BattleRules.applyStats(units[unitCount]);
                            }

                            units[unitCount].behavior = 2;
                        } else {
                            // Create map point
                            units[unitCount] = new Overlay(BattleScreen.heroKind);
                            units[unitCount].category = 0;
                            // Initialize map point
                            BattleRules.applyStats(units[unitCount]);
                        }

                        if (mapData.attributeShorts[i][0] < 0) {
                            units[unitCount].hp = units[unitCount].maxHp;
                        }

                        // Even map points start facing 1, odd ones 3
                        if (mapData.attributeShorts[i][0] % 2 == 0) {
                            units[unitCount].startDirection = 1;
                        } else {
                            units[unitCount].startDirection = 3;
                        }
                        units[unitCount].direction = units[unitCount].startDirection;

                        // Store coordinates of map point in level map
                        units[unitCount].anchorX = mapData.objectX[i];
                        units[unitCount].anchorY = mapData.objectY[i];
                        if (units[unitCount].layer >= depthHints[0]) {
                            depthHints[0] = units[unitCount].layer + 1;
                        }
                        unitCount++;
                    }
                    break;
                // OBJ_GAME
                case 183:
                    // Create the object to fill
                    currentEvent = new GameEvent();

                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        applyAttribute(i, j);
                    }
                    // Store the object in long-term storage
                    InputState.enqueue(currentEvent);
                    currentEvent = null;
                    break;
                // SYSTEM (conditions)
                case 184:
                    int[] raw = new int[2];
                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        switch (mapData.attributeIds[i][j]) {
                            case -22545:
                                raw[1] = mapData.attributeBytes[i][j];
                                break;
                            case 15931:
                                raw[0] = mapData.attributeBytes[i][j];
                                break;
                        }
                    }

                    BattleScreen.spawnY = mapData.objectY[i];

                    // Add to the selected counter (1-based slot)
                    if (raw[0] > 0) {
                        BattleScreen.poolCounts[raw[0] - 1] += raw[1];
                    }
                    break;
                // STORE DATA
                case 185:
                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        switch (mapData.attributeIds[i][j]) {
                            case -10225:
                                BattleScreen.currentCell = (byte) mapData.attributeShorts[i][j];
                                break;
                        }
                    }
                    break;
                // DEFAULT
                default:
                    if (categoryOf(mapData.objectIds[i]) == 10) {
                        // Create entity
                        units[unitCount] = new Overlay(mapData.objectIds[i]);
                        units[unitCount].category = 10;
                        // Store position
                        units[unitCount].anchorX = mapData.objectX[i];
                        units[unitCount].anchorY = mapData.objectY[i];
                        units[unitCount].moveFlags = 0;
                        // Load/store object attribute data
                        for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                            applyAttribute(i, j);
                        }

                        unitCount++;
                        // If a switch has been created, add its button
                        if (units[unitCount - 1].kind == 181) {
                            if (units[unitCount - 1].event.type == -3) // Auto-activate buttons
                            {
                                // Create entity
                                units[unitCount] = new Overlay((short) 161);
                                units[unitCount].category = categoryOf((short) 161);
                                // Store position
                                units[unitCount].anchorX = mapData.objectX[i];
                                units[unitCount].anchorY = mapData.objectY[i];
                                // Add entity tile image to tile buffer
                                addUniqueTile((short) 161);
                                BattleRules.applyStats(units[unitCount]);
                                // Set entity render layer to highest priority
                                units[unitCount].layer = 0;
                                if (units[unitCount].layer >= depthHints[0]) {
                                    depthHints[0] = units[unitCount].layer + 1;
                                }
                                unitCount++;
                            } else {
                                // Move the switch off the map
                                if (BattleScreen.cellStates[BattleScreen.currentCell] > 9) {
                                    units[unitCount - 1].anchorY = -100;
                                }
                            }
                        }
                    } else {    // entity - character
                        // Create entity
                        units[unitCount] = new Overlay(mapData.objectIds[i]);
                        units[unitCount].category = categoryOf(mapData.objectIds[i]);
                        // Store position
                        units[unitCount].anchorX = mapData.objectX[i];
                        units[unitCount].anchorY = mapData.objectY[i];
                        // Add entity tile image to tile buffer
                        addUniqueTile(mapData.objectIds[i]);
                        if (units[unitCount].kind <= 5) {
                            units[unitCount].kind =
                                    BattleScreen.classIndex;
                        }
                        BattleRules.applyStats(units[unitCount]);
                        // Load/store object attribute data
                        for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                            applyAttribute(i, j);
                        }

                        if (units[unitCount].layer >= depthHints[0]) {
                            depthHints[0] =
                                    units[unitCount].layer + 1;
                        }
                        unitCount++;
                    }
                    break;
            }
        }

        // Load all stage attacks
        addUniqueTile(DataTables.classSprites[0]);
        addUniqueTile(DataTables.classSprites[1]);
        addUniqueTile(DataTables.classSprites[2]);
        addUniqueTile(DataTables.classSprites[3]);
        addUniqueTile(DataTables.classSprites[4]);
        addUniqueTile(DataTables.classSprites[5]);
        addUniqueTile((short) 46);
        addUniqueTile((short) 47);
        addUniqueTile((short) 74);
        addUniqueTile((short) 76);
        addUniqueTile((short) 75);
        addUniqueTile((short) 77);
        addUniqueTile((short) 78);
        addUniqueTile((short) 79);
        addUniqueTile((short) 80);
        addUniqueTile((short) 160);

        // Add randomly chosen tiles
        if (BattleScreen.challengeMode == true) {
            // Set original random numbers list
            byte[] offsets = new byte[5];
            offsets[0] = 3;
            offsets[1] = 2;
            offsets[2] = 0;
            offsets[3] = 4;
            offsets[4] = 1;

            // Shuffle the list for the first group
            shuffleBytes(offsets);
            for (int j = 0; j < BattleScreen.firstKindCount; j++) {
                BattleScreen.firstKinds[j] = (byte) (6 + offsets[j]);
                addTileWithVariants((short) (6 + offsets[j]));
            }
            // Shuffle the list for the second group
            shuffleBytes(offsets);
            for (int j = 0; j < BattleScreen.secondKindCount; j++) {
                BattleScreen.secondKinds[j] = (byte) (16 + offsets[j]);
                addTileWithVariants((short) (16 + offsets[j]));
            }

            // Shuffle the list for the third group
            shuffleBytes(offsets);
            for (int j = 0; j < BattleScreen.thirdKindCount; j++) {
                BattleScreen.thirdKinds[j] = (byte) (26 + offsets[j]);
                addTileWithVariants((short) (26 + offsets[j]));
            }
        }

        // Update map state
        StageEvents.dispatchStage();
        // Dump level map object data
        mapData.objectIds = null;
        mapData.objectX = null;
        mapData.objectY = null;
        mapData.attributeCounts = null;
        mapData.attributeTypes = null;
        mapData.attributeIds = null;
        mapData.attributeBytes = null;
        mapData.attributeShorts = null;
        mapData.attributeInts = null;
        mapData.attributeStrings = null;

        // Load graphics to buffer
        spriteSet.load(tileCount, tileIds);

        // Sort entities by anchor position
        sortObjects();

        // Turn group IDs into group indices
        resolveGroupReferences();

        // Select lowest entity
        selectLowestObject();

        introSteps =
                Images.count + 1;
    }
    //--------------------------------------------------------------------------
    // Update
    //--------------------------------------------------------------------------

    public final void loadStep(int index) {
        // Negative index (ignore)
        if (index < 0) {
            return;
        }

        if (index <=
                Images.count) {
            // Hero-specific entries only open for the matching hero
            if (index > 0
                    && (Images.names[index - 1].equals("hero1_1") && BattleScreen.classIndex !=
                    0 || Images.names[index - 1].equals("hero1_2") && BattleScreen.classIndex !=
                    0 || Images.names[index - 1].equals("hero2_1") && BattleScreen.classIndex !=
                    1 || !BattleScreen.hero3ImagesUsed && Images.names[index - 1].equals("hero3_1") && BattleScreen.classIndex !=
                    3 || Images.names[index - 1].equals("hero4_1") && BattleScreen.classIndex !=
                    2 || Images.names[index - 1].equals("hero4_2") && BattleScreen.classIndex !=
                    2
                    || !BattleScreen.hero5ImagesUsed && Images.names[index - 1].equals("hero5_1") && BattleScreen.classIndex !=
                    4 || !BattleScreen.hero5ImagesUsed && Images.names[index - 1].equals("hero5_2") && BattleScreen.classIndex !=
                    4 || Images.names[index - 1].equals("hero6_1")
                    || Images.names[index - 1].equals("hero6_2"))) {
                return;
            } else {
                GameCanvas.imageBank.showIntro(index);
                return;
            }
        } else {
            if (index ==
                    introSteps) {
                // Load entities to map viewport
                for (int i = unitCount - 1; i >= 0; i--) {
                    // Update character animations
                    if (units[i].category != 10) {
                        units[i].bind(spriteSet);
                    } else {
                        units[i].refresh();
                    }
                }

                // Add buffer entities to animation handler
                for (int i = unitCount;
                        i <
                        unitCount +
                        DataTables.bulletSlots; i++) {
                    units[i] = new Overlay((short) -1);

                    units[i].behavior = 0;
                    units[i].bind(spriteSet);
                    units[i].team = 1;
                    units[i].flip = 0;
                    units[i].layer = 1;
                }

                effects = new FloatingText[10];
                for (int i = effects.length - 1; i >= 0; i--) {
                    effects[i] = new FloatingText(this);
                }
            }
        }

    }

    /**
     * Prints a debug message.
     *
     * @param message Text to print
     */
    public final void showMessage(String message) {
        System.out.println(message);
    }

    //--------------------------------------------------------------------------
    // Paint
    //--------------------------------------------------------------------------

    /**
     * Draws layer 0 of the level map to the graphics buffer.
     *
     * @param graphics   Graphics buffer to draw tiles to
     * @param layer   Unused; layer 0 is always drawn
     * @param offsetX Horizontal coordinate offset
     * @param offsetY Vertical coordinate offset
     */
    public final void paintMap(Graphics graphics, int layer, int offsetX,
            int offsetY) {
        mapData.paint(graphics, 0, offsetX, offsetY);
    }
    //--------------------------------------------------------------------------
    // Collision detection methods
    //--------------------------------------------------------------------------

    public final int tileAt(int posX, int posY) {
        return mapData.getCell(posX >> widthShift,
                posY >> heightShift);
    }
    //--------------------------------------------------------------------------

    public final int clampMove(int[] bounds, int fromDir, int amount,
            int ignoreSlopes) {
        // Error check
        if (bounds == null) {
            return amount;
        }

        // Do for length of offset amount
        clampedAmount = amount;
        // Determine limits of tiles to check from entity's perspective
        switch (fromDir) {
            // Up
            case 0:
                boundLeft = bounds[0];
                boundRight = bounds[0] + bounds[2];
                boundTop = bounds[1] - amount;
                boundBottom = bounds[1];
                break;
            // Right
            case 1:
                boundLeft = bounds[0] + bounds[2];
                boundRight = bounds[0] + bounds[2] + amount;
                boundTop = bounds[1];
                boundBottom = bounds[1] + bounds[3];
                break;
            // Bottom
            case 2:
                boundLeft = bounds[0];
                boundRight = bounds[0] + bounds[2];
                boundTop = bounds[1] + bounds[3];
                boundBottom = bounds[1] + bounds[3] + amount;
                break;
            // Left
            case 3:
                boundLeft = bounds[0] - amount;
                boundRight = bounds[0];
                boundTop = bounds[1];
                boundBottom = bounds[1] + bounds[3];
                break;
            // Invalid direction
            default:
                return amount;
        }

        // Determine if there is a collision within bounds
        for (int x = boundLeft >> widthShift; x <= (boundRight - 1) >>
                widthShift; x++) {
            for (int y = boundTop >> heightShift; y <= (boundBottom - 1) >>
                    heightShift; y++) {
                cellValue = mapData.getCell(x, y);
                // Solid block hit (cell 8 only blocks when slopes are not ignored)
                if (cellValue == 1 || ignoreSlopes == 0 && cellValue == 8) {
                    // Respect boundary limits
                    switch (fromDir) {
                        // Up
                        case 0:
                            // Collision detected within bounds
                            clampedAmount =
                                    Math.min(clampedAmount,
                                    amount -
                                    (((y + 1) << heightShift) - boundTop));
                            break;
                        // Right
                        case 1:
                            // Collision detected within bounds
                            clampedAmount =
                                    Math.min(clampedAmount,
                                    amount - (boundRight - (x << widthShift)));
                            break;
                        // Bottom
                        case 2:
                            // Collision detected within bounds
                            clampedAmount =
                                    Math.min(clampedAmount,
                                    amount -
                                    (boundBottom - (y << heightShift)));
                            break;
                        // Left
                        case 3:
                            // Collision detected within bounds
                            clampedAmount =
                                    Math.min(clampedAmount,
                                    amount - (((x + 1) << widthShift) -
                                    boundLeft));
                            break;
                    }
                }
            }
        }
        // Offset value if there is a collision, else the full amount
        return clampedAmount;
    }

    private void addTileWithVariants(short tileId) {
        // Add alternate versions of tile if necessary
        switch (tileId) {
            case 17:
            case 22:
                addUniqueTile((short) 72);
                break;
            case 19:
            case 24:
                addUniqueTile((short) 70);
                break;
            case 27:
                addUniqueTile((short) 73);
                break;
            case 28:
                addUniqueTile((short) 81);
                break;
            case 29:
                addUniqueTile((short) 82);
                break;
        }

        if (BattleRules.textureHandles[tileId] ==
                -1) {
            BattleRules.textureHandles[tileId] =
                    Images.load("tx" + tileId);
        }

        addUniqueTile(tileId);
    }
    //--------------------------------------------------------------------------

    private static void shuffleBytes(byte[] bytes) {
        for (int i = 0; i <
                5; i++) {
            int first = Hud.roll(bytes.length);
            int second = Hud.roll(bytes.length);

            byte temp = bytes[first];
            bytes[first] = bytes[second];
            bytes[second] = temp;
        }
    }

    private void selectLowestObject() {
        for (int i = unitCount - 1; i >= 0; i--) {
            // Highlight the lowest-indexed character entity
            if (units[i].kind <= 5) {
                playerIndex = i;
                units[i].category = 0;
                cursorIndices[0] =
                        playerIndex;
            }
        }
        units[playerIndex].id = 0;
    }

    //--------------------------------------------------------------------------

    private void resolveGroupReferences() {
        // Update group referenced ID's
        for (int i = 0; i < markerCount; i++) {
            short sourceId = 0;
            // Find the first group whose ID matches the current group's link
            do {
                if (nodes[i].next == nodes[sourceId].id) {
                    break;
                }
            } while (++sourceId != markerCount);
            // Save the index of the linking group in the current group
            if (sourceId !=
                    markerCount) {
                nodes[i].next = sourceId;
            }
        }

        // Update entity parent ID's to point to the matching group
        for (int i = 0; i < unitCount; i++) {
            if (units[i].parentId > -1) {
                short sourceId = 0;
                // Find the first group whose ID matches the current entity's parent
                do {
                    if (units[i].parentId == nodes[sourceId].id) {
                        break;
                    }
                } while (++sourceId != markerCount);
                // Save the index of the linking group in the current entity
                if (sourceId != markerCount) {
                    units[i].parentId = sourceId;
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    private void sortObjects() {
        // Sort by horizontal anchor
        if (scrollX >= scrollLimit) {
            for (int i = 0; i <
                    unitCount - 1; i++) {
                for (int j = i + 1; j < unitCount; j++) {
                    if (units[i].anchorX > units[j].anchorX) {
                        // Swap Entities
                        Overlay tempObject = units[i];
                        units[i] = units[j];
                        units[j] = tempObject;
                    }
                }
            }


        } // Sort by vertical anchor
        else {
            for (int i = 0; i <
                    unitCount - 1; i++) {
                for (int j = i + 1; j < unitCount; j++) {
                    if (units[i].anchorY >
                            units[j].anchorY) {
                        // Swap Entities
                        Overlay tempObject = units[i];
                        units[i] = units[j];
                        units[j] = tempObject;
                    }
                }
            }
        }
    }
    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------

    private static byte categoryOf(short id) {
        if (id < 36 || id > 40) {
            if (id < 179) {
                if (id < 85) {
                    return 2;
                }

                switch (id) {
                    case 87:
                    case 88:
                    case 102:
                    case 107:
                    case 120:
                    case 117:
                    case 116:
                    case 118:
                    case 103:
                        return 2;
                }
                return 9;
            } else {
                return 10;
            }
        } else {
            return 7;
        }
    }
    //--------------------------------------------------------------------------

    private void applyAttribute(int object, int index) {
        switch (mapData.attributeIds[object][index]) {
            case -30974:
                if (mapData.objectIds[object] == 180) {
                    nodes[markerCount].condition = mapData.attributeInts[object][index];
                } else if (mapData.objectIds[object] == 183) {
                    currentEvent.condition = mapData.attributeInts[object][index];
                } else {
                    units[unitCount].event.condition = mapData.attributeInts[object][index];
                }
                break;
            case 6259:
                units[unitCount].bounds[3] = mapData.attributeInts[object][index];
                break;
            case -2054:
                units[unitCount].bounds[2] = mapData.attributeInts[object][index];
                break;
            case 15931:
                units[unitCount].grade = mapData.attributeBytes[object][index];
                break;
            case -22545:
                if (mapData.objectIds[object] == 180) {
                    nodes[markerCount].type = mapData.attributeBytes[object][index];
                } else if (mapData.objectIds[object] == 183) {
                    currentEvent.type = mapData.attributeBytes[object][index];
                } else {
                    units[unitCount].event.type = mapData.attributeBytes[object][index];
                }
                break;
            case 4381:
                if (mapData.objectIds[object] == 180) {
                    nodes[markerCount].value = mapData.attributeInts[object][index];
                } else if (mapData.objectIds[object] == 183) {
                    currentEvent.value = mapData.attributeInts[object][index];
                } else {
                    units[unitCount].event.value = mapData.attributeInts[object][index];
                }
                break;
            case 29483:
                units[unitCount].behavior = mapData.attributeBytes[object][index];
                break;
            case 30333:
                if (mapData.objectIds[object] == 180) {
                    nodes[markerCount].target = mapData.attributeShorts[object][index];
                } else if (mapData.objectIds[object] == 183) {
                    currentEvent.target = mapData.attributeShorts[object][index];
                } else {
                    units[unitCount].event.target = mapData.attributeShorts[object][index];
                }
                break;
            case -12231:
                if (mapData.objectIds[object] == 180) {
                    nodes[markerCount].next =
                            mapData.attributeShorts[object][index];
                } else if (mapData.objectIds[object] == 183) {
                    currentEvent.next = mapData.attributeShorts[object][index];
                } else if (mapData.objectIds[object] != 181) // Switches ignore this attribute
                {
                    units[unitCount].parentId = mapData.attributeShorts[object][index];
                }
                break;
            case -10225:
                if (mapData.objectIds[object] == 180) {
                    nodes[markerCount].id = mapData.attributeShorts[object][index];
                } else if (mapData.objectIds[object] == 183) {
                    currentEvent.id = mapData.attributeShorts[object][index];
                } else {
                    units[unitCount].id = mapData.attributeShorts[object][index];
                }
                break;
            case 23658:
                units[unitCount].moveMode = mapData.attributeBytes[object][index];
                break;
            case 25723:
                units[unitCount].startDirection = mapData.attributeBytes[object][index];
                break;
            // INVALID ATTRIBUTE - default case
            default:
                System.out.println("Attribute ID (" + mapData.attributeIds[object][index] +
                        ") not found.");
        }
    }
}
