import javax.microedition.lcdui.Graphics;

public final class LevelLoader {

    /** Level map data */
    private TileMap mapData;
    /** Level tile buffer */
    public AnimationPlayer tileBuffer;
    /** Number of unique tiles that exist on the Stage's level map */
    private int tileCount;
    /** Tile ID's in the Stage's level map */
    private short[] tileIds;
    /** Left and right bounds of the area being checked for collisions */
    private int boundLeft,  boundRight;
    /** Top and bottom bounds of the area being checked for collisions */
    private int boundTop,  boundBottom;
    /** Clamped movement amount of the last collision check */
    private int resultY;
    /** Last cell value read during a collision check */
    private int cellValue;
    /** Map header values; their order selects the axis entities are sorted on */
    public int scrollX,  scrollLimit;
    /** Level map dimensions */
    public int mapWidth,  mapHeight;
    /** Shifts converting pixel coordinates to map cells */
    public int tileShiftX = 4,  tileShiftY = 4;
    /** Size of the depth hint table */
    private int columnCount;

    /** Level map viewport */
    public LevelView mapView;
    /** Index that triggers loading the level's entities into the viewport */
    public int bottomIndex;
    /**
     * Temp. var for the object whose attributes are being read. Cleared once
     * the object has been registered.
     */
    private Node currentGroup;
    /** Number of m_entities in the level map */
    public int objectCount;
    /** Entities in the level map */
    public Entity[] objects;
    /** Number of m_group m_entities in the level map */
    public int groupCount;
    /** Entities that make up grouped m_entities in the level map */
    public ExtendedEntity[] groups;
    /** Depth hints; entry 0 is one past the highest entity layer */
    public int[] depthHints;
    /** Currently highlighted entity in the level map */
    public int currentIndex;
    /** Floating text slots shown on screen */
    public FloatingText[] sprites;
    /** Cursor entity indices */
    public int[] cursorIndices;

    /** Initialize object values */
    public LevelLoader() {
        // Initialize level map data
        mapData = new TileMap(360, 360);
        // Initialize tile buffer
        tileBuffer = new AnimationPlayer();
        // Create viewport
        if (mapView == null) {
            mapView = new LevelView(this);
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
    public final void dispose() {
        // Release level map m_entities
        objects = null;
        // Release level map data
        if (mapData != null) {
            mapData.release();
            mapData = null;
        }
        // Release tile buffer
        if (tileBuffer != null) {
            tileBuffer.unload();
            tileBuffer = null;
        }
        // Release entity cursor buffer
        cursorIndices = null;
    }
    //--------------------------------------------------------------------------
    // Load data
    //--------------------------------------------------------------------------

    public final void loadLevel(String fileName) {
        // No entity highlighted yet
        currentIndex = -1;
        // Load level map data
        mapData.load(fileName);
        mapData.setDrawLayer(0);
        mapData.setCollisionLayer(0);
        scrollX = mapData.scrollX;
        scrollLimit = mapData.scrollLimit;
        // Store level map dimensions
        mapWidth = mapData.width;
        mapHeight = mapData.height;
        columnCount = mapData.columnCount;

        // Set size of tiles to load
        tileCount = 0;
        // Allocate space to store unique tiles in level map
        tileIds = new short[GameData.tileCatalog.length];
        // Allocate space to store the M_entities in the level map
        objectCount = 0;
        objects = new Entity[mapData.objectCount + GameData.extraEntityCount];
        // Allocate space to store grouped map M_entities
        groupCount = 0;
        groups = new ExtendedEntity[mapData.objectCount];
        // Allocate depth hints
        depthHints = new int[columnCount];

        // Store M_entity data
        for (int i = 0; i < mapData.objectCount; i++) {
            switch (mapData.objectIds[i]) {
                // M_group
                case 180:
                    // Create a m_group of m_entities
                    groups[groupCount] =
                            new ExtendedEntity();
                    // Store start position
                    groups[groupCount].tileX = mapData.objectX[i];
                    groups[groupCount].tileY = mapData.objectY[i];

                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        applyAttribute(i, j);
                    }

                    groupCount++;
                    break;
                // MAP POINT
                case 182:
                    if (mapData.attributeShorts[i][0] == GameState.eventParam ||
                            GameState.eventParam < 0 && mapData.attributeShorts[i][0] < 0) {
                        // NOTE: Will only activate the following conditions if
                        // the current map points match
                        for (int j = 0; j < 6; j++) {
                            GameState.itemHandles[j] =
                                    Resources.loadTexture("tx" + j);
                        }
                        // Reloading same map point
                        if (MapState.savedMapPoint != null) {
                            // Copy map point object
                            objects[objectCount] = MapState.savedMapPoint;
                            if (objects[objectCount].id != GameState.mapPointId) {
                                objects[objectCount].id = GameState.mapPointId;
                                // Initialize map point
                                EntityStats.initStats(objects[objectCount]);
                            }

                            objects[objectCount].group = 2;
                        } else {
                            // Create map point
                            objects[objectCount] = new Entity(GameState.mapPointId);
                            objects[objectCount].type = 0;
                            // Initialize map point
                            EntityStats.initStats(objects[objectCount]);
                        }

                        if (mapData.attributeShorts[i][0] < 0) {
                            objects[objectCount].chainId = objects[objectCount].initialChainId;
                        }

                        // Even map points get priority 1, odd ones 3
                        if (mapData.attributeShorts[i][0] % 2 == 0) {
                            objects[objectCount].priority = 1;
                        } else {
                            objects[objectCount].priority = 3;
                        }
                        objects[objectCount].baseFrame = objects[objectCount].priority;

                        // Store coordinates of map point in level map
                        objects[objectCount].anchorX = mapData.objectX[i];
                        objects[objectCount].anchorY = mapData.objectY[i];
                        if (objects[objectCount].layer >= depthHints[0]) {
                            depthHints[0] = objects[objectCount].layer + 1;
                        }
                        objectCount++;
                    }
                    break;
                // OBJ_GAME
                case 183:
                    // Create the object to fill
                    currentGroup = new Node();

                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        applyAttribute(i, j);
                    }
                    // Store the object in long-term storage
                    ObjectRegistry.register(currentGroup);
                    currentGroup = null;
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

                    GameState.conditionMarker = mapData.objectY[i];

                    // Add to the selected counter (1-based slot)
                    if (raw[0] > 0) {
                        GameState.conditionCounters[raw[0] - 1] += raw[1];
                    }
                    break;
                // STORE DATA
                case 185:
                    // Load/store object attribute data
                    for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                        switch (mapData.attributeIds[i][j]) {
                            case -10225:
                                GameState.counterIndex = (byte) mapData.attributeShorts[i][j];
                                break;
                        }
                    }
                    break;
                // DEFAULT
                default:
                    if (categoryOf(mapData.objectIds[i]) == 10) {
                        // Create M_entity
                        objects[objectCount] = new Entity(mapData.objectIds[i]);
                        objects[objectCount].type = 10;
                        // Store position
                        objects[objectCount].anchorX = mapData.objectX[i];
                        objects[objectCount].anchorY = mapData.objectY[i];
                        objects[objectCount].mask = 0;
                        // Load/store object attribute data
                        for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                            applyAttribute(i, j);
                        }

                        objectCount++;
                        // If a switch has been created, add its button
                        if (objects[objectCount - 1].id == 181) {
                            if (objects[objectCount - 1].body.kind == -3) // Auto-activate buttons
                            {
                                // Create M_entity
                                objects[objectCount] = new Entity((short) 161);
                                objects[objectCount].type = categoryOf((short) 161);
                                // Store position
                                objects[objectCount].anchorX = mapData.objectX[i];
                                objects[objectCount].anchorY = mapData.objectY[i];
                                // Add M_entity tile image to tile buffer
                                addUniqueTile((short) 161);
                                EntityStats.initStats(objects[objectCount]);
                                // Set M_entity render layer to highest priority
                                objects[objectCount].layer = 0;
                                if (objects[objectCount].layer >= depthHints[0]) {
                                    depthHints[0] = objects[objectCount].layer + 1;
                                }
                                objectCount++;
                            } else {
                                // Move the switch off the map
                                if (GameState.keyBuffer[GameState.counterIndex] > 9) {
                                    objects[objectCount - 1].anchorY = -100;
                                }
                            }
                        }
                    } else {    // M_entity - character
                        // Create M_entity
                        objects[objectCount] = new Entity(mapData.objectIds[i]);
                        objects[objectCount].type = categoryOf(mapData.objectIds[i]);
                        // Store position
                        objects[objectCount].anchorX = mapData.objectX[i];
                        objects[objectCount].anchorY = mapData.objectY[i];
                        // Add M_entity tile image to tile buffer
                        addUniqueTile(mapData.objectIds[i]);
                        if (objects[objectCount].id <= 5) {
                            objects[objectCount].id =
                                    GameState.selectedHero;
                        }
                        EntityStats.initStats(objects[objectCount]);
                        // Load/store object attribute data
                        for (int j = 0; j < mapData.attributeCounts[i]; j++) {
                            applyAttribute(i, j);
                        }

                        if (objects[objectCount].layer >= depthHints[0]) {
                            depthHints[0] =
                                    objects[objectCount].layer + 1;
                        }
                        objectCount++;
                    }
                    break;
            }
        }

        // Load all stage attacks
        addUniqueTile(GameData.attackTiles[0]);
        addUniqueTile(GameData.attackTiles[1]);
        addUniqueTile(GameData.attackTiles[2]);
        addUniqueTile(GameData.attackTiles[3]);
        addUniqueTile(GameData.attackTiles[4]);
        addUniqueTile(GameData.attackTiles[5]);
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
        if (GameState.randomGroups == true) {
            // Set original random numbers list
            byte[] rNumber = new byte[5];
            rNumber[0] = 3;
            rNumber[1] = 2;
            rNumber[2] = 0;
            rNumber[3] = 4;
            rNumber[4] = 1;

            // Shuffle the list for the first group
            shuffleBytes(rNumber);
            for (int j = 0; j < GameState.firstRandomCount; j++) {
                GameState.firstRandomIds[j] = (byte) (6 + rNumber[j]);
                addTileWithVariants((short) (6 + rNumber[j]));
            }
            // Shuffle the list for the second group
            shuffleBytes(rNumber);
            for (int j = 0; j < GameState.secondRandomCount; j++) {
                GameState.secondRandomIds[j] = (byte) (16 + rNumber[j]);
                addTileWithVariants((short) (16 + rNumber[j]));
            }

            // Shuffle the list for the third group
            shuffleBytes(rNumber);
            for (int j = 0; j < GameState.thirdRandomCount; j++) {
                GameState.thirdRandomIds[j] = (byte) (26 + rNumber[j]);
                addTileWithVariants((short) (26 + rNumber[j]));
            }
        }

        // Update map state
        StageManager.dispatchStage();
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
        tileBuffer.load(tileCount, tileIds);

        // Sort m_entities by anchor position
        sortObjects();

        // Turn group IDs into group indices
        resolveGroupReferences();

        // Select lowest m_entity
        selectLowestObject();

        bottomIndex =
                Resources.entryCount + 1;
    }
    //--------------------------------------------------------------------------
    // Update
    //--------------------------------------------------------------------------

    public final void activateIndex(int index) {
        // Negative index (ignore)
        if (index < 0) {
            return;
        }

        if (index <=
                Resources.entryCount) {
            // Hero-specific entries only open for the matching hero
            if (index > 0
                    && (Resources.getEntryName(
                    index - 1).equals("hero1_1") && GameState.selectedHero !=
                    0 || Resources.getEntryName(
                    index - 1).equals("hero1_2") && GameState.selectedHero !=
                    0 || Resources.getEntryName(
                    index - 1).equals("hero2_1") && GameState.selectedHero !=
                    1 || !GameState.hero3Unrestricted && Resources.getEntryName(
                    index - 1).equals("hero3_1") && GameState.selectedHero !=
                    3 || Resources.getEntryName(
                    index - 1).equals("hero4_1") && GameState.selectedHero !=
                    2 || Resources.getEntryName(
                    index - 1).equals("hero4_2") && GameState.selectedHero !=
                    2
                    || !GameState.hero5Unrestricted && Resources.getEntryName(
                    index - 1).equals("hero5_1") && GameState.selectedHero !=
                    4 || !GameState.hero5Unrestricted && Resources.getEntryName(
                    index - 1).equals("hero5_2") && GameState.selectedHero !=
                    4 || Resources.getEntryName(
                    index - 1).equals("hero6_1")
                    || Resources.getEntryName(
                    index - 1).equals("hero6_2"))) {
                return;
            } else {
                Game.instance.loadMap(index);
                return;
            }
        } else {
            if (index ==
                    bottomIndex) {
                // Load m_entities to map viewport
                for (int i = objectCount - 1; i >= 0; i--) {
                    // Update character animations
                    if (objects[i].type != 10) {
                        objects[i].bindAnimator(tileBuffer);
                    } else {
                        objects[i].refresh();
                    }
                }

                // Add buffer m_entities to animation handler
                for (int i = objectCount;
                        i <
                        objectCount +
                        GameData.extraEntityCount; i++) {
                    objects[i] = new Entity((short) -1);

                    objects[i].group = 0;
                    objects[i].bindAnimator(tileBuffer);
                    objects[i].fallState = 1;
                    objects[i].flip = 0;
                    objects[i].layer = 1;
                }

                sprites = new FloatingText[10];
                for (int i = sprites.length - 1; i >= 0; i--) {
                    sprites[i] = new FloatingText(this);
                }
            }
        }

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

    public final void setHighlight(int layer, boolean solid) {
        mapData.setHighlight(0, true);
    }
    //--------------------------------------------------------------------------

    public final int getTileAt(int posX, int posY) {
        return mapData.getCell(posX >> tileShiftX,
                posY >> tileShiftY);
    }
    //--------------------------------------------------------------------------

    public final int slideCollision(int[] bounds, int fromDir, int amount,
            int ignoreSlopes) {
        // Error check
        if (bounds == null) {
            return amount;
        }

        // Do for length of offset amount
        resultY = amount;
        // Determine limits of tiles to check from M_entity's perspective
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
        for (int x = boundLeft >> tileShiftX; x <= (boundRight - 1) >>
                tileShiftX; x++) {
            for (int y = boundTop >> tileShiftY; y <= (boundBottom - 1) >>
                    tileShiftY; y++) {
                cellValue = mapData.getCell(x, y);
                // Solid block hit (cell 8 only blocks when slopes are not ignored)
                if (cellValue == 1 || ignoreSlopes == 0 && cellValue == 8) {
                    // Respect boundary limits
                    switch (fromDir) {
                        // Up
                        case 0:
                            // Collision detected within bounds
                            resultY =
                                    Math.min(resultY,
                                    amount -
                                    (((y + 1) << tileShiftY) - boundTop));
                            break;
                        // Right
                        case 1:
                            // Collision detected within bounds
                            resultY =
                                    Math.min(resultY,
                                    amount - (boundRight - (x << tileShiftX)));
                            break;
                        // Bottom
                        case 2:
                            // Collision detected within bounds
                            resultY =
                                    Math.min(resultY,
                                    amount -
                                    (boundBottom - (y << tileShiftY)));
                            break;
                        // Left
                        case 3:
                            // Collision detected within bounds
                            resultY =
                                    Math.min(resultY,
                                    amount - (((x + 1) << tileShiftX) -
                                    boundLeft));
                            break;
                    }
                }
            }
        }
        // Offset value if there is a collision, else the full amount
        return resultY;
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

        if (GameState.itemHandles[tileId] ==
                -1) {
            GameState.itemHandles[tileId] =
                    Resources.loadTexture("tx" + tileId);
        }

        addUniqueTile(tileId);
    }
    //--------------------------------------------------------------------------

    private static void shuffleBytes(byte[] bytes) {
        for (int i = 0; i <
                5; i++) {
            int first = RandomSource.nextInt(bytes.length);
            int second = RandomSource.nextInt(bytes.length);

            byte temp = bytes[first];
            bytes[first] = bytes[second];
            bytes[second] = temp;
        }
    }

    private void selectLowestObject() {
        for (int i = objectCount - 1; i >= 0; i--) {
            // Highlight the lowest-indexed character entity
            if (objects[i].id <= 5) {
                currentIndex = i;
                objects[i].type = 0;
                cursorIndices[0] =
                        currentIndex;
            }
        }
        objects[currentIndex].resourceType = 0;
    }

    //--------------------------------------------------------------------------

    private void resolveGroupReferences() {
        // Update m_group referenced ID's
        for (int i = 0; i < groupCount; i++) {
            short sourceId = 0;
            // Find the first m_group whose ID matches the current m_group's link
            do {
                if (groups[i].nextIndex == groups[sourceId].prevIndex) {
                    break;
                }
            } while (++sourceId != groupCount);
            // Save the index of the linking m_group in the current m_group
            if (sourceId !=
                    groupCount) {
                groups[i].nextIndex = sourceId;
            }
        }

        // Update M_entity parent ID's to point to the matching m_group
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].parentId > -1) {
                short sourceId = 0;
                // Find the first m_group whose ID matches the current m_entity's parent
                do {
                    if (objects[i].parentId == groups[sourceId].prevIndex) {
                        break;
                    }
                } while (++sourceId != groupCount);
                // Save the index of the linking m_group in the current m_entity
                if (sourceId != groupCount) {
                    objects[i].parentId = sourceId;
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    private void sortObjects() {
        // Sort by horizontal anchor
        if (scrollX >= scrollLimit) {
            for (int i = 0; i <
                    objectCount - 1; i++) {
                for (int j = i + 1; j < objectCount; j++) {
                    if (objects[i].anchorX > objects[j].anchorX) {
                        // Swap Entities
                        Entity tempObject = objects[i];
                        objects[i] = objects[j];
                        objects[j] = tempObject;
                    }
                }
            }


        } // Sort by vertical anchor
        else {
            for (int i = 0; i <
                    objectCount - 1; i++) {
                for (int j = i + 1; j < objectCount; j++) {
                    if (objects[i].anchorY >
                            objects[j].anchorY) {
                        // Swap Entities
                        Entity tempObject = objects[i];
                        objects[i] = objects[j];
                        objects[j] = tempObject;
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

    private void applyAttribute(int j, int index) {
        switch (mapData.attributeIds[j][index]) {
            case -30974:
                if (mapData.objectIds[j] == 180) {
                    groups[groupCount].count = mapData.attributeInts[j][index];
                } else if (mapData.objectIds[j] == 183) {
                    currentGroup.count = mapData.attributeInts[j][index];
                } else {
                    objects[objectCount].body.count = mapData.attributeInts[j][index];
                }
                break;
            case 6259:
                objects[objectCount].bounds[3] = mapData.attributeInts[j][index];
                break;
            case -2054:
                objects[objectCount].bounds[2] = mapData.attributeInts[j][index];
                break;
            case 15931:
                objects[objectCount].spawnType = mapData.attributeBytes[j][index];
                break;
            case -22545:
                if (mapData.objectIds[j] == 180) {
                    groups[groupCount].kind = mapData.attributeBytes[j][index];
                } else if (mapData.objectIds[j] == 183) {
                    currentGroup.kind = mapData.attributeBytes[j][index];
                } else {
                    objects[objectCount].body.kind = mapData.attributeBytes[j][index];
                }
                break;
            case 4381:
                if (mapData.objectIds[j] == 180) {
                    groups[groupCount].seed = mapData.attributeInts[j][index];
                } else if (mapData.objectIds[j] == 183) {
                    currentGroup.seed = mapData.attributeInts[j][index];
                } else {
                    objects[objectCount].body.seed = mapData.attributeInts[j][index];
                }
                break;
            case 29483:
                objects[objectCount].group = mapData.attributeBytes[j][index];
                break;
            case 30333:
                if (mapData.objectIds[j] == 180) {
                    groups[groupCount].group = mapData.attributeShorts[j][index];
                } else if (mapData.objectIds[j] == 183) {
                    currentGroup.group = mapData.attributeShorts[j][index];
                } else {
                    objects[objectCount].body.group = mapData.attributeShorts[j][index];
                }
                break;
            case -12231:
                if (mapData.objectIds[j] == 180) {
                    groups[groupCount].nextIndex =
                            mapData.attributeShorts[j][index];
                } else if (mapData.objectIds[j] == 183) {
                    currentGroup.nextIndex = mapData.attributeShorts[j][index];
                } else if (mapData.objectIds[j] != 181) // Switches ignore this attribute
                {
                    objects[objectCount].parentId = mapData.attributeShorts[j][index];
                }
                break;
            case -10225:
                if (mapData.objectIds[j] == 180) {
                    groups[groupCount].prevIndex = mapData.attributeShorts[j][index];
                } else if (mapData.objectIds[j] == 183) {
                    currentGroup.prevIndex = mapData.attributeShorts[j][index];
                } else {
                    objects[objectCount].resourceType = mapData.attributeShorts[j][index];
                }
                break;
            case 23658:
                objects[objectCount].moveMode = mapData.attributeBytes[j][index];
                break;
            case 25723:
                objects[objectCount].priority = mapData.attributeBytes[j][index];
                break;
            // INVALID ATTRIBUTE - default case
            default:
                System.out.println("Attribute ID (" + mapData.attributeIds[j][index] +
                        ") not found.");
        }
    }
}
