package unnamed;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

	public static MainCanvas instance;			// Active canvas instance
	public static Screen currentMessage;
	public static PlayerData scene;
	private static short frameAccumulator;
	public static Battle player;				// Player character

	public static Vector pendingEvents = new Vector();		// Queue of pending actions
	public static int selectedIndex = -1;
	public static String chatText = "";
	
	private static byte defaultTile;				// Index of the default sprite sheet
	private static short mapCols;					// Map width in tiles
	private static short mapHeight;					// Map height in tiles
	public static short tileWidth; 	    			// Width of a single tile in pixels
	public static short tileHeight;    			// Height of a single tile in pixels
	public static short cameraX; 	       			// Global X scroll offset in pixels
	public static short cameraY;       			// Global Y scroll offset in pixels
	public static short viewWidth;	   		// Viewport width in pixels
	public static short viewHeight;	   		// Viewport height in pixels
	
	private static short lastX; 	// Maximum X scroll
	private static short lastY; 	// Maximum Y scroll
	public static Vector buttons = new Vector();
	public static Vector activeLinks = new Vector();
	private static byte[][] grid; 				// Tile grid: two terrain layers and the edge bits of each cell
	private static byte[][] mapFlags;				// Random decoration tiles
	private static Image cachedImage;              // Minimap image
	private static int hudX = 32;                // X coordinate for drawing the HUD minimap
	private static int hudY = 32;                // Y coordinate for drawing the HUD minimap
	private static int tileAlphaMask = 0xA0000000; // Alpha channel mask for the minimap pixels
	private static short[][] levelTable;    // Terrain blocks: shape, type, x, y, w, h
	private static int mapParam;           // Seed of the random generator used to lay out tiles
	private static int viewCols;           // Grid width in tiles
	private static int viewRows;           // Grid height in tiles
	private static int frameDelay2 = 1000;
	private static int gridOriginX;       // First map column covered by the grid
	private static int gridOriginY;       // First map row covered by the grid
	private static byte[] packedData;            // Terrain types assigned to the grid layers
	public static short targetId = -1;
	public static byte cursorImage = -1;
	private static byte dirty = 0;						// Map rendering mode: 0 = tile map, 1 = stage.p image
	private static short[][] spawnPoints = null;
	private static GameObject[] objects = null;					// Map objects, also kept by id in cache
	public static GameObject[] chats = null;
	public static Hashtable countdowns = new Hashtable();
	private static Hashtable cache = new Hashtable();	// Map objects by id
	private static short[][] triggers = null;			// [5] and [6] hold the pixel position
	private static String[] markerLabels = null;				// Text of each trigger
	private static int[][] buildingSlots = null;
	private static short[] actionCodes = null;
	private static int commandCount = 0;				// Length of actionCodes
	private static byte[] keyCodeMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};	// Edge bits to tile index, -1 for none
	private static boolean canBuildImage = true;
	private static Image backBuffer = null;				// Off-screen buffer for rendering tiles
	public static boolean busy = false;
	
	// Used by the off-screen rendering backbuffer (backBuffer)
	private static int cacheScrollX;		// Camera X offset applied to backbuffer
	private static int cacheScrollY;		// Camera Y offset applied to backbuffer
	private static int bufferWidth;			// Width of the back-buffer image in pixels
	private static int bufferHeight;		// Height of the back-buffer image in pixels
	private static int bufferCols; 		// Number of tile columns the backbuffer spans
	private static int bufferRows;		// Number of tile rows the backbuffer spans
	
	private static SpriteSheet[] spriteSheets = null;

	public static void loadMap(int mapId, short param1, short param2, boolean inTiles) {
		DataInputStream dis;
		short count, i;

		try {
			clearMapData();
			dis = new DataInputStream(openResourceStream("map_" + mapId + ".m"));

			readStageData(dis);

			count = dis.readShort();
			spawnPoints = new short[count][3];
			for (i = 0; i < count; i++) {
				spawnPoints[i][0] = (short) (dis.readByte() & 0xFF);
				spawnPoints[i][1] = (short) (dis.readByte() & 0xFF);
				spawnPoints[i][2] = (short) (dis.readByte() & 0xFF);
			}

			count = dis.readShort();
			chats = new GameObject[count];
			for (i = 0; i < count; i++) {
				GameObject record = new GameObject((byte) 0);
				record.readFrom(dis);

				record.setTileSet(getTileSet((short) 3));
				record.index = i;
				chats[i] = record;
			}

			if (countdowns == null) {
				countdowns = new Hashtable();
			}

			count = dis.readShort();
			objects = new GameObject[count];
			cache = new Hashtable();
			for (i = 0; i < count; i++) {
				GameObject record = new GameObject((byte) 2);
				record.id = dis.readInt();
				record.spriteId = dis.readShort();
				record.name = dis.readUTF();
				record.x = dis.readByte();
				record.y = dis.readByte();
				record.width = dis.readShort();
				record.kind = dis.readByte();
				record.flags = dis.readByte();
				record.solid = (record.flags & 1) != 0;
				record.hidden = (record.flags & (1 << 7)) != 0;
				record.state = 0;

				if (record.kind == 6) {
					record.tileSet = getTileSet((short) 4);
				} else {
					int id = record.id;
					// The id is split into its low 13 bits, bits 13 to 15 and its upper 16 bits,
					// and only bits 13 to 15 choose the tile set. For example, id 0x16005 gives 5,
					// 3 and 1, so tile set 3.
					short[] parts = {(short) (id & 0x1FFF), (short) ((id & 0xFFFF) >> 13), (short) (id >> 16)};
					record.tileSet = getTileSet(parts[1]);
				}

				// Text after the first "&" becomes the subtitle, so "Gate&North" gives the name
				// "Gate" and the subtitle "North". A name without "&" is kept whole.
				int idx = record.name.indexOf("&");
				if (idx >= 0) {
					record.subtitle = record.name.substring(idx + 1);
					record.name = record.name.substring(0, idx);
				}

				objects[i] = record;
				Integer key = new Integer(record.id);
				cache.put(key, objects[i]);
			}

			count = dis.readShort();
			buildingSlots = new int[count][8];
			for (i = 0; i < count; i++) {
				buildingSlots[i][0] = dis.readInt();
				buildingSlots[i][1] = dis.readByte() & 0xFF;
				buildingSlots[i][2] = dis.readByte() & 0xFF;
				buildingSlots[i][3] = dis.readByte() & 0xFF;
				
				buildingSlots[i][4] = dis.readByte() & 0xFF;
				buildingSlots[i][5] = (buildingSlots[i][4] & 0x10) == 0 ? 0 : 1;
				buildingSlots[i][6] = (buildingSlots[i][4] & 0x80) == 0 ? 0 : 1;
				buildingSlots[i][4] = buildingSlots[i][4] & 0xF;
				
				buildingSlots[i][7] = dis.readByte() & 0xFF;

				buildingSlots[i][6] = 0;

				dis.skip(2);
			}

			int numTriggers = dis.readByte() & 0xFF;
			if (numTriggers > 0) {
				triggers = new short[numTriggers][8];
				markerLabels = new String[numTriggers];

				for (i = 0; i < numTriggers; i++) {
					triggers[i][0] = (short) (dis.readByte() & 0xFF);        		// x
					triggers[i][1] = (short) (dis.readByte() & 0xFF);        		// y
					triggers[i][2] = dis.readShort();
					triggers[i][3] = (short) (dis.readByte() & 0xFF);
					triggers[i][4] = (short) (dis.readByte() & 0xFF);
					// These pixel positions use tileWidth and tileHeight, so those must be set
					// before the triggers are read.
					triggers[i][5] = (short) (triggers[i][0] * tileWidth);  		// pixel X
					triggers[i][6] = (short) (triggers[i][1] * tileHeight); 		// pixel Y
					triggers[i][7] = 0;

					markerLabels[i] = dis.readUTF();
				}
			} else {
				triggers = new short[0][0];
			}

			if (dirty == 0) {
				try {
					// The length is a signed byte. A negative length throws, as does a short
					// stream, and both end in the fallback list below.
					byte len = dis.readByte();
					packedData = new byte[len];
					dis.read(packedData);
				} catch (Exception e) {
					 packedData = new byte[]{0,1,2,3,4,5,6,7,8,9,10};
				}
				layoutTiles(0, 0);		// Fill the grid with tiles
			}

			createTileImage();

			busy = false;
			backBuffer = null;
			actionCodes = null;
			commandCount = 0;
			pendingEvents.removeAllElements();

			// This is the largest scroll, the map size in pixels minus the viewport. For example,
			// 40 tiles * 16 px - 240 = 400.
			lastX = (short) (tileWidth * mapCols - viewWidth & 0xFFFF);
			lastY = (short) (tileHeight * mapHeight - viewHeight & 0xFFFF);

			if (!inTiles) {
				player.x = param1;
				player.y = param2;
			} else {
				player.x = (short) (param1 * tileWidth);					// player X in pixels
				player.y = (short) (param2 * tileHeight);					// player Y in pixels
			}

			clampCamera();
			resetTimers();
			frameAccumulator = 10001;
			player.gameSpeed = 5000;
			
			Screen.redrawAll = true;
			
			// Four entries are kept per map record, plus 54 fixed records, and commandCount holds
			// the same length. For example, 3 spawns, 10 objects, 2 chats, 1 slot and no triggers
			// give 4 * 70 = 280.
			actionCodes = new short[commandCount = 4 * (2 + spawnPoints.length + objects.length  +
				chats.length + buildingSlots.length + triggers.length + 46 + 6)];
			
		} catch (Throwable t) {
			// Checked stream errors leave this method unchecked.
			throw rethrowUnchecked(t);
		}
	}
	
	private static void ensureBackBuffer() {
		// The buffer is built once and reused until backBuffer is cleared, as loadMap does. For
		// example, a 240 px view with 16 px tiles gives 15 + 2 = 17 columns (272 px), and cameraX
		// 37 aligns to 32.
		if (canBuildImage && backBuffer == null) {
			
			// Number of whole tiles needed to cover the viewport, plus 2 for an off-screen margin
			bufferCols = (short)(viewWidth / tileWidth) + (viewWidth % tileWidth == 0 ? 0 : 1) + 2;		
			bufferRows = (short)(viewHeight / tileHeight) + (viewHeight % tileHeight == 0 ? 0 : 1) + 2;
			bufferWidth = (int)(bufferCols * tileWidth);	
			bufferHeight = (int)(bufferRows * tileHeight);		
			cacheScrollX = (int)(cameraX / tileWidth * tileWidth);		// Camera position aligned to the tile size
			cacheScrollY = (int)(cameraY / tileHeight * tileHeight);		
			
			// This is the off-screen buffer where tiles are pre-rendered
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
		}
	}
	
	/**
	 * Fills the grid with the terrain blocks of levelTable.
	 *
	 * @param originTileX first map column covered by the grid
	 * @param originTileY first map row covered by the grid
	 */
	private static void layoutTiles(int originTileX, int originTileY) {
		DialogState rng;			// Random generator seeded with mapParam
		int i, j, index, produce;
		int layer1, layer2;
		boolean hasVariants;
		SpriteSheet sheet;

		// The generator is seeded per map, so the same map always gets the same layout. Adding,
		// removing or reordering nextInt calls in this method or in the tile picker changes every
		// map's layout.
		rng = new DialogState(mapParam);
		gridOriginX = originTileX;
		gridOriginY = originTileY;
		grid = new byte[viewRows][viewCols];

		// Decoration is only placed for a default sheet of kind 3 that has variants
		hasVariants = false;
		sheet = spriteSheets[defaultTile];
		if (sheet.kind == 3) {
			for (i = 0; i < sheet.variants.length; i++) {
				if (sheet.variants[i] != null) {
					hasVariants = true;
					break;
				}
			}
		}

		if (hasVariants) {
			mapFlags = new byte[viewRows][viewCols];
			sheet = spriteSheets[defaultTile];

			for (i = 0; i < viewRows; i++) {
				for (j = 0; j < viewCols; j++) {
					// Each cell has a 2 in 9 chance of getting a decoration tile.
					if (sheet.variants[0] != null && rng.nextInt(9) < 2) {
						index = (sheet.variants[0].length == 1) ? 0 : rng.nextInt(sheet.variants[0].length - 1);
						mapFlags[i][j] = sheet.variants[0][index];
					}
				}
			}
		} else {
			mapFlags = null;
		}

		int[] outerRect = new int[4];
		int[] innerRect = new int[4];
		int[] clampRect = new int[4];

		for (int p = 0; p < levelTable.length; p++) {
			short shape = levelTable[p][0];
			short type = levelTable[p][1];
			// Layer slots 1 to 4 are stored minus one in a 2-bit field and read back as
			// packedData[layer + 1]. That is why positions from 5 on cannot be stored and their
			// blocks are skipped.
			short slot;

			// Layer slot of this terrain type: 0 if not listed, -1 if listed past the fifth entry
			i = 0;
			while (true) {
				if (i >= packedData.length) {
					slot = 0;
					break;
				}

				if (packedData[i] != type) {
					i++;
					continue;
				}

				if (i >= 5) {
					i = -1;
				}
				slot = (short) i;
				break;
			}

			short x = levelTable[p][2];
			short y = levelTable[p][3];
			short w = levelTable[p][4];
			short h = levelTable[p][5];

			if (slot != -1 && rectsOverlap(x, y, w, h, gridOriginX, gridOriginY, viewCols, viewRows)) {
				if (shape == 0) {
					// Rectangle running from the centre of its first tile to the centre of its last tile
					outerRect[0] = x * tileWidth + tileWidth / 2;
					outerRect[1] = y * tileHeight + tileHeight / 2;
					outerRect[2] = outerRect[0] + w * tileWidth;
					outerRect[3] = outerRect[1] + h * tileHeight;

					// The bounds are inclusive, so a block of width w covers w + 1 tile columns.
					for (int ty = y; ty <= y + h; ty++) {
						for (int tx = x; tx <= x + w; tx++) {
							innerRect[0] = tx * tileWidth;
							innerRect[1] = ty * tileHeight;
							innerRect[2] = innerRect[0] + tileWidth;
							innerRect[3] = innerRect[1] + tileHeight;
							clampRect[0] = innerRect[0];
							clampRect[1] = innerRect[1];
							clampRect[2] = innerRect[2];
							clampRect[3] = innerRect[3];

							if (clampRect[0] < outerRect[0]) {
								clampRect[0] = outerRect[0];
							}
							if (clampRect[1] < outerRect[1]) {
								clampRect[1] = outerRect[1];
							}
							if (clampRect[2] > outerRect[2]) {
								clampRect[2] = outerRect[2];
							}
							if (clampRect[3] > outerRect[3]) {
								clampRect[3] = outerRect[3];
							}

							// Corners of the tile covered by the rectangle
							byte edges = 15;
							if (clampRect[0] - innerRect[0] != 0) {
								edges = 5;
							}
							if (clampRect[1] - innerRect[1] != 0) {
								edges &= 3;
							}
							if (clampRect[2] - innerRect[2] != 0) {
								edges &= 0xa;
							}
							if (clampRect[3] - innerRect[3] != 0) {
								edges &= 0xc;
							}

							// The high byte is the layer slot and the low byte the quarters, for
							// example slot 2 with all quarters gives 0x20F.
							col(tx, ty, tx, ty, (short) (slot << 8 | edges));
						}
					}
				} else if (shape == 1) {
					// Diamond: upper half
					for (j = 0; j < (h + 1) / 2; j++) {
						i = x + (w + 1) / 2 - (j + 1);
						for (int k = 0; k < (j + 1) << 1; k++) {
							if (k == 0) {
								index = 1;
							} else if (k == ((j + 1) << 1) - 1) {
								index = 2;
							} else if (k == 1) {
								index = 7;
							} else if (k == ((j + 1) << 1) - 2) {
								index = 11;
							} else {
								index = 15;
							}

							col(i, y + j, i, y + j, (short) (slot << 8 | index));
							i++;
						}
					}

					// Diamond: lower half
					for (j = h; j >= (h + 1) / 2; j--) {
						i = x + j - (h + 1) / 2;
						for (int k = 0; k < (h - j + 1) << 1; k++) {
							if (k == 0) {
								index = 4;
							} else if (k == ((h - j + 1) << 1) - 1) {
								index = 8;
							} else if (k == 1) {
								index = 13;
							} else if (k == ((h - j + 1) << 1) - 2) {
								index = 14;
							} else {
								index = 15;
							}

							col(i, y + j, i, y + j, (short) (slot << 8 | index));
							i++;
						}
					}
				}
			}
		}

		// Second pass: the quarter bits of each cell become a tile index from the sheets of its
		// two layers.
		for (i = 0; i < grid.length; i++) {
			for (j = 0; j < grid[i].length; j++) {
				try {
					if ((grid[i][j] & 0xf) != 0) {
						layer1 = (grid[i][j] & 0xff) >> 6;
						layer2 = (grid[i][j] & 0xff) >> 4 & 0x3;

						if (layer1 >= spriteSheets.length) {
							layer1 = 0;
						}

						if (layer2 >= spriteSheets.length) {
							layer2 = 0;
						}

						SpriteSheet sheet1 = spriteSheets[packedData[layer1 + 1]];
						sheet = spriteSheets[packedData[layer2 + 1]];
						index = grid[i][j] & 0xf;

						produce = 0;
						if (index > 0) {
							produce = col(index, j + gridOriginX, i + gridOriginY, rng, sheet1);
						}
						
						// When the layers differ, the second sheet's pick replaces the first one,
						// but both calls still advance the generator.
						if (layer2 != layer1) {
							produce = col(index, j + gridOriginX, i + gridOriginY, rng, sheet);
						}

						// The index is stored plus one so that 0 still means an empty cell. No
						// tile (-1) becomes 0, and values are capped at 15.
						if (++produce > 15) {
							produce = 15;
						}

						grid[i][j] = (byte) ((layer1 << 6) | (layer2 << 4) | (produce & 0xf));
					}
				} catch (Throwable e) {
				}
			}
		}
		
		// The table is consumed here, so laying out again requires a freshly read levelTable.
		levelTable = null;
	}

	// Merges a layer value into the grid cell (x1, y1), based on the current content of cell (x2, y2)
	private static void col(int x1, int y1, int x2, int y2, short value) {
		// Cells outside the grid window are ignored without error.
		if (x1 < gridOriginX || x1 >= gridOriginX + viewCols || y1 < gridOriginY || y1 >= gridOriginY + viewRows || x2 < gridOriginX || x2 >= gridOriginX + viewCols || y2 < gridOriginY || y2 >= gridOriginY + viewRows) {
			return;
		}

		byte[] row = grid[y1 - gridOriginY];
		int col = x1 - gridOriginX;
		// Cell layout: bits 7-6 are the first layer, bits 5-4 the second layer and bits 3-0 the
		// quarter bits. The last value written always sets the second layer.
		byte curData = grid[y2 - gridOriginY][x2 - gridOriginX];
	
		int newCol = value >> 8;									// Removes the lower byte
		int newData = value & 0x00FF; 								// Removes the upper byte
		int curCol = (curData & 0xff) >> 6;
		int curId = (curData & 0xff) >> 4 & 3;
		int curShape = curData & 15;
		
		// An empty cell takes the new layer as both layers. Quarter bits are kept only when the
		// new layer matches the one they belong to; otherwise they are replaced.
		if (curShape == 0) {			// Empty cell
			curCol = newCol - 1;
		} else if (curCol == curId) {
			if (newCol - 1 == curCol) {
				newData |= curShape;
			}
		} else if (newCol - 1 == curId) {
			newData |= curShape;
		} else {
			curCol = curId;
		}

		row[col] = (byte) (curCol << 6 | (newCol - 1) << 4 | newData & 15);
	}

	// Picks the tile for the given edge bits, sometimes replacing it by a random variant of the sheet
	private static byte col(int id, int x, int y, DialogState state, SpriteSheet sheet) {
		int t = id;
		int next = 0;
		if (t != 0) {
			
			// Tiles on the map border get the edge bits of the side outside the map
			if (x == 0) {
				if ((t & 4) != 0) {
					next = 8;
				}
				
				if ((t & 1) != 0) {
					next |= 2;
				}
			}
			
			if (x == mapCols - 1) {
				if ((t & 8) != 0) {
					next |= 4;
				}
				
				if ((t & 2) != 0) {
					next |= 1;
				}
			}
			
			if (y == 0) {
				if ((t & 2) != 0) {
					next |= 8;
				}
				
				if ((t & 1) != 0) {
					next |= 4;
				}
			}
			
			if (y == mapHeight - 1) {
				if ((t & 8) != 0) {
					next |= 2;
				}
				
				if ((t & 4) != 0) {
					next |= 1;
				}
			}
			
			t |= next;
		}

		int r = 0;
		// keyCodeMap turns the 4 quarter bits into a tile index, for example 15 (all quarters)
		// into 0. A value of -1 means no tile.
		if ((r = keyCodeMap[t]) >= 0) {
			try {
				// With a chance of 2 in 9, a variant from the sheet is used instead. Any error
				// keeps the plain index.
				if ((r < sheet.variants.length) && (sheet.variants[r] != null) && ((t = state.nextInt(9)) < 2)) {
					int index = 0;

					if ((sheet.variants[r].length == 1)) {
						index = 0;
					} else {
						index = state.nextInt(sheet.variants[r].length - 1);
					}

					r = sheet.variants[r][index];

				}
			} catch (Exception e) {
			}
		}

		return (byte) r;
	}

	// Builds the minimap image from the grid
	private static void createTileImage() {
		int width;
		int height;

		if (dirty == 0) {
			// In tile mode the minimap has one pixel per grid cell and is no larger than the grid.
			width = Math.min(mapCols, viewCols);
			height = Math.min(mapHeight, viewRows);
		} else {
			width = mapCols;
			height = mapHeight;
			if (tileWidth > tileHeight) {
				width = mapCols << 1;
			}
		}

		int[] colore = new int[width * height];

		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				if (dirty == 0) {
					try {
						byte cell = grid[row][column];
						int layer1 = ((cell & 0xff) >> 6) + 1;
						int layer2 = ((cell & 0xff) >> 4 & 3) + 1;
						// The grid stores the tile index plus one, so -1 here is an empty cell,
						// which gets the default sheet's first colour.
						int tile = (cell & 0xf) - 1;

						if (tile >= 0) {
							layer1 = packedData[layer1];
							layer2 = packedData[layer2];
						}

						if (tile < 0) {
							colore[row * width + column] = spriteSheets[defaultTile].getColor(0) | tileAlphaMask;
						} else if (layer1 == layer2) {
							colore[row * width + column] = spriteSheets[layer1].getColor(tile) | tileAlphaMask;
						} else {
							// Where two layers meet, the colour of the second layer wins.
							colore[row * width + column] = spriteSheets[layer2].getColor(tile) | tileAlphaMask;
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}

				} else if (dirty == 1) {
					SpriteSheet stage = loadSpriteCached("stage.p");

					// Each grid cell covers two minimap pixels
					if (tileWidth > tileHeight) {
						colore[row * width + column] = stage.getColor(grid[row][column / 2] & 0xff) | tileAlphaMask;
						column++;
						colore[row * width + column] = stage.getColor(grid[row][column / 2] & 0xff) | tileAlphaMask;
					}
				}
			}
		}

		cachedImage = Image.createRGBImage(colore, width, height, true);
		// The minimap is aligned to the right edge and at most 64 px wide. For example, a 240 px
		// view and an 80 px image give hudX = 175.
		int hudWidth = cachedImage.getWidth() > 64 ? 64 : cachedImage.getWidth();
		hudX = viewWidth - hudWidth - 1;
		hudY = 1;
	}
	
	public static void addAction(ChatMessage action) {
		// Only one type 5 action is ever queued, and a second one is dropped. Queued actions of
		// lower priority are removed and applied. Removals made before a type 5 match is found are
		// kept even when the new action is dropped.
		if (pendingEvents.size() > 0) {
			byte priority = action.priority;
			for (short i = 0; i < pendingEvents.size(); i = (short) (i + 1)) {
				ChatMessage temp = (ChatMessage) pendingEvents.elementAt(i);
				
				if (temp.type == 5 && action.type == 5) {
					return;
				}

				if (temp.priority < priority) {
					removeAction(temp);
				}
			}
		}
		pendingEvents.addElement(action);
	}

	/**
	 * Returns true when any queued action has the same or higher priority.
	 */
	public static boolean hasActionAtOrAbove(ChatMessage action) {
		if (pendingEvents.size() > 0) {
			byte priority = action.priority;
			for (short i = 0; i < pendingEvents.size(); i = (short) (i + 1)) {
				ChatMessage temp = (ChatMessage) pendingEvents.elementAt(i);
				if ((temp.priority) >= priority) {
					return true;
				}
			}

			return false;
		}
		return false;
	}
	
	/**
	 * The action is applied as it leaves the queue, whether or not it was queued.
	 */
	public static void removeAction(ChatMessage action) {
		pendingEvents.removeElement(action);
		ChatMessage.apply(action);
	}

	/**
	 * Returns the first queued action of this type, or null.
	 */
	public static ChatMessage findAction(int type) {
		for (short i = 0; i < pendingEvents.size(); i = (short) (i + 1)) {
			ChatMessage temp = (ChatMessage) pendingEvents.elementAt(i);
			if (temp.type == type) {
				return temp;
			}
		}
		return null;
	}
	
	public static void queueEvent(short event, short type, short param, boolean allowDup) {
		ChatMessage action = new ChatMessage(0, 4, 0);
		action.params[0] = event;
		action.params[1] = type;
		action.params[2] = param;
		// The duplicate flag is stored as 1 or 0 in the fourth parameter.
		action.params[3] = allowDup ? (short) 1 : (short) 0;
		addAction(action);
	}
	
	private static void resolveQuests() {
		boolean complete;
		Quest q;
		Integer flag;
		for (short i = 0; i < scene.ids.length; i = (short) (i + 1)) {
			short id = (scene.ids[i]);
			// A stored value of 1 marks a quest complete, and only quests in activeLinks are
			// updated, to type 3.
			flag = (Integer) (scene.readValue((byte[]) scene.values[i], null, 0, 0));
			complete = flag.intValue() == 1;

			if ((q = findQuest(id, false)) != null && complete) {
				q.type = 3;
			}
		}
	}

	/**
	 * activeLinks is searched before buttons, and buttons only when searchAll is set. The first
	 * match wins, and null means no match.
	 */
	public static Quest findQuest(short questId, boolean searchAll) {
		Quest quest;

		for (int i = 0; i < activeLinks.size(); i = (short) (i + 1)) {
			quest = (Quest) activeLinks.elementAt(i);
			if (quest.recordId == questId) {
				return quest;
			}
		}

		if (searchAll) {
			for (short i = 0; i < buttons.size(); i = (short) (i + 1)) {
				quest = (Quest) buttons.elementAt(i);
				if (quest.recordId == questId) {
					return quest;
				}
			}
		}

		return null;
	}
}
