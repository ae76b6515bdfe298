/*
 * Loads a tile map from /Map/<cfg>.map, moves a camera toward a sprite or a linked point, and
 * paints the visible tiles. Rows are stored bottom-up, and viewY counts upward from the map's
 * bottom edge. Each tile value holds a sheet tile number above three flag bits, or -1 for an empty
 * cell; the low two bits choose a draw transform and the third marks a blocked cell. When buffered
 * is set, the map is pre-rendered into an offscreen ring of columns: update redraws only newly
 * exposed columns, and paint blits the ring in two clipped pieces.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * When true, the constructor builds the column buffer and paint draws from it.
	 */
	private static boolean buffered = true;

	// Layer settings that are built here but never used
	static
	{
		String[][] imageSets = {{"di"}, {"shan"}, {"tree"}, {"g1"}, {"house"}, {"caobe"}, {"C1", "C2", "C3", "C4"}};
		short[] heights = {260, 240, 240, 98, 170, 140, 140};
		short[] offsets = {0, 0, 0, 0, 900, 0, 0};
		byte[] modes = {0, 0, 0, 0, 2, 0, 1};
	}
	
	/**
	 * The layer the direct loop in paint leaves out while buffered; the constructor replaces the
	 * initial 1 with LevelScene.difficulty.
	 */
	public byte skipLayer = 1;
	public int tileWidth;
	private int tileHeight;
	public int mapCols;
	public int mapRows;
	public int pixelWidth;
	/**
	 * Sheet number for each layer after duplicate names are merged; paint and drawColumn index it
	 * by layer, so the file must list at least as many names as layers.
	 */
	private byte[] tilesetIndex;
	private int layerCount;
	/**
	 * Indexed [layer][row][col]; row 0 is the map's bottom row.
	 */
	public short[][][] tiles;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Indexed [sheet][cell], with the cells of each sheet in row-major order.
	 */
	private Sprite2[][] tileImages;
	/**
	 * Graphics.setColor uses only the low 24 bits, so -1 fills with 0xFFFFFF.
	 */
	private int background = -1;
	/**
	 * Limits the camera's downward travel; the constructor sets 1000 and setVerticalLimit replaces
	 * it.
	 */
	private int pixelHeight;
	private int colStart;
	private int rowStart;
	private int colEnd;
	private int rowEnd;
	private boolean boundsEnabled;

	public int centerX;
	private int centerY;
	private boolean smooth;
	private boolean moving;
	public boolean followTarget;
	/**
	 * Template index passed to LevelScene.releaseTemplate when a move arrives; -1 means none.
	 */
	private byte pendingEffect = -1;
	private int speed = 1;
	public Sprite target;
	/**
	 * When set, update moves toward this link instead of toward target.
	 */
	private Link cameraTarget;
	/**
	 * Number of paint calls still to draw with the shake offset; paint counts it down.
	 */
	public int shakeFrames;
	public int minX;
	public int maxX;
	private int scrollOffset;
	private int drawY;
	private int drawX;
	private int lastColStart;
	private int lastColEnd;
	
	/**
	 * paint negates both values on every call, so offsetY alternates between -2 and 2 while
	 * offsetX stays 0.
	 */
	private int offsetX = 0;
	private int offsetY = 2;
	
	/**
	 * Number of layers drawn into the buffer; the constructor sets it to layerCount.
	 */
	private int drawLimit;
	
	/**
	 * Buffer width in tiles: one screen of columns plus two.
	 */
	private int bufferCols;
	private int bufferRows;
	private Image buffer;
	private Graphics bufferGraphics;

	/**
	 * loadMap must run first, because the buffer size and drawAllColumns depend on the tile size
	 * and row count it reads.
	 */
	public TileMap(String cfg)
	{
		viewWidth = GameCanvas.screenWidth;
		viewHeight = GameCanvas.screenHeight;
		loadMap(cfg);
		minX = 0;
		maxX = pixelWidth;
		pixelHeight = 1000;
		skipLayer = LevelScene.difficulty;
		drawLimit = layerCount;
		if (buffered)
		{
			// A 240-pixel view with 16-pixel tiles gives 15 + 2 = 17 columns; the buffer covers
			// the map's full height.
			bufferCols = viewWidth / tileWidth + 2;
			bufferRows = mapRows;
			buffer = Image.createImage(bufferCols * tileWidth, bufferRows * tileHeight);
			bufferGraphics = buffer.getGraphics();
		}
		drawAllColumns(drawLimit);
	}

	/**
	 * Reads the header, the tileset names, the sheet images and then the layers, in file order. On
	 * IOException it prints a message and returns false, keeping the fields already set.
	 */
	private boolean loadMap(String cfg)
	{
		try
		{
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/Map/").append(cfg).append(".map").toString()));
			tileWidth = stream.readByte();
			tileHeight = stream.readByte();
			mapCols = stream.readShort();
			mapRows = stream.readShort();
			pixelWidth = 0 + mapCols * tileWidth;

			// The UTF string is read to advance the stream and is only printed.
			System.out.println(new StringBuffer().append("====").append(stream.readUTF()).toString());

			byte length = stream.readByte();
			tilesetIndex = new byte[length];

			String[] tmpImages = new String[length];
			for(int k = 0; k < tmpImages.length; k++)
				tmpImages[k] = stream.readUTF();

			int tilesetCount = length;

			boolean[] duplicated = new boolean[length];
			// Each distinct name is loaded once. Names a, b, a give tilesetCount 2 and
			// tilesetIndex 0, 1, 0; a, a, b, b give 0, 0, 1, 1. A repeated name first takes the
			// position of its first occurrence, which compaction turns into a sheet number.
			for(int i = 0; i < tmpImages.length - 1; i++)
			{
				for (int j = i + 1; j < tmpImages.length; j++)
				{
					// 未重复的图片，且重复相同
					if (!duplicated[j] && tmpImages[i].equals(tmpImages[j]))
					{
						tilesetCount--;
						// 标记图片重复，但为位置重新分配
						duplicated[j] = true;
						tilesetIndex[j] = (byte)i;
					}
				}
			}

			String[] imagePaths = new String[tilesetCount];
			int index = 0;
			for(int j = 0; j < length; j++)
			{
				// 未被标记
				if (!duplicated[j])
				{
					// 把图片存入，并进入下一次循环
					imagePaths[index] = tmpImages[j];
					tilesetIndex[j] = (byte)index;
					index++;
				}
				else
					tilesetIndex[j] = tilesetIndex[tilesetIndex[j]];
			}

			tileImages = new Sprite2[tilesetCount][];
			for (int j = 0; j < tilesetCount; j++)
			{
				Sprite2 img = new Sprite2(new StringBuffer().append("/Map/").append(imagePaths[j]).append(".png").toString());
				// Each sheet is cut into tile-sized cells row by row: a 128x64 sheet with 16-pixel
				// tiles gives 8 columns and 4 rows, and cell 10 is row 1, column 2.
				int cols = img.width / tileWidth;
				int rows = img.height / tileHeight;
				tileImages[j] = new Sprite2[cols * rows];
				for (int r = 0; r < rows; r++)
				{
					for (int c = 0; c < cols; c++) {
						tileImages[j][r * cols + c] = new Sprite2(img, c * tileWidth, r * tileHeight, tileWidth, tileHeight);
					}
				}
			}
			layerCount = stream.readByte();
			tiles = new short[layerCount][mapRows][mapCols];
			for (int layer = 0; layer < layerCount; layer++)
				readLayer(layer, stream);
			stream.close();

			System.gc();
		}
		catch(IOException e) {
			System.out.println(new StringBuffer().append("Load Map:").append(cfg).append("  Err").toString());
			return false;
		}
		return true;
	}

	/**
	 * Decodes one run-length-encoded layer: a run count, then one 16-bit header per run. Bits
	 * 11-15 give the run length, bits 3-10 the tile number and bits 0-2 the flags, so the stored
	 * value equals the header's low 11 bits. Header 6186, for example, decodes as length 3, tile 5
	 * and flags 010, and writes 42 into three cells. Tile number 255 marks empty cells, which are
	 * stored as -1.
	 */
	private void readLayer(int layerIndex, DataInputStream stream)
	{
		try {
			short runCount = stream.readShort();
			int row = 0;
			int col = 0;
			for (int entry = 0; entry < runCount; entry++)
			{
				short rawHeader = stream.readShort();
				short tileIndex = (short)(rawHeader >> 3 & 0xFF);
				// Shifting left by 15, 14 and 13 and narrowing to short moves bits 0, 1 and 2 into
				// the sign bit, so each flag is set exactly when its short is negative.
				short flag0 = (short)(rawHeader << 15);
				short flag1 = (short)(rawHeader << 14);
				short flag2 = (short)(rawHeader << 13);
				short length = (short)(rawHeader >> 11 & 0x1F);

				// 获取数据
				int bit2 = (flag2 < 0) ? 1 : 0;
				int bit1 = (flag1 < 0) ? 1 : 0;
				int bit0 = (flag0 < 0) ? 1 : 0;

				short value = (short)(tileIndex << 3 | bit2 << 2 | bit1 << 1 | bit0);
				if (tileIndex == 255)
					value = -1;

				// 长度
				for (int i = length; i > 0; i--)
				{
					if (value < 0) {
						value = -1;
					}
					
					// Cells fill left to right, and a full row moves the next cell to the row
					// above. File row r lands in tiles[mapRows - r - 1], so the first row read is
					// the bottom row.
					if (col < mapCols)
					{
						tiles[layerIndex][mapRows - row - 1][col] = value;
						col++;
					}
					else if (col == mapCols)
					{
						row++;
						col = 0;
						tiles[layerIndex][mapRows - row - 1][col] = value;
						col++;
					}
				}

				// After the last run, the last column of the row the runs ended on is also set to
				// that run's value.
				if (entry == runCount - 1) {
					tiles[layerIndex][mapRows - row - 1][mapCols - 1] = value;
				}
			}
		} catch (IOException e) {
			// Cells not yet read stay 0, which is tile 0 with no flags.
			e.printStackTrace();
		}
	}

	/**
	 * Columns outside the map, rows below 0 and empty cells all count as blocked; otherwise bit 2
	 * of the tile value decides, moved into the sign bit by the shift by 13.
	 */
	public final boolean isBlocked(int layerIndex, int row, int col)
	{
		if (col < 0 || col >= mapCols || row < 0)
			return true;

		if (tiles[layerIndex][row][col] == -1)
			return true;

		short flag = (short)(tiles[layerIndex][row][col] << 13);
		if (flag < 0)
			flag = 1;
		else
			flag = 0;
		return flag == 1;
	}

	/**
	 * Uses a fixed 16-pixel cell whatever tileWidth is. x = 37 gives 2, and every negative x gives
	 * -1, so -20 gives -1 rather than the -2 that >> 4 alone would give.
	 */
	public static int pixelToTileColumn(int x)
	{
		int col = x >> 4;
		if(x < 0) col = -1;
		return col;
	}

	/**
	 * The same rule for rows, also with 16-pixel cells.
	 */
	public static int pixelToTileRow(int y)
	{
		int row = y >> 4;
		if(y < 0) row = -1;
		return row;
	}

	/**
	 * Runs once per frame: it moves the center, clamps the view, derives the visible tile range
	 * and redraws the buffer columns that scrolling exposed. With neither moving nor followTarget
	 * set, the center snaps to target. With moving set, it heads for cameraTarget first and
	 * otherwise for target. With followTarget set and moving clear, the center stays where it is.
	 */
	public final void update() {
		if (!moving && !followTarget) {
			if (target != null) {
				centerX = target.posX;
				centerY = target.posY;
			}
		} else if (moving) {
			int targetX = 0;
			int targetY = 0;
			if (cameraTarget != null) {
				// Link coordinates are shifted right by 10 (divided by 1024) before use as pixel
				// positions, as are the arguments of panTo and setVerticalLimit.
				targetX = cameraTarget.fixedX >> 10;
				targetY = cameraTarget.fixedY >> 10;
			} else if (target != null) {
				targetX = target.posX;
				// A sprite target is aimed at posY plus half its height.
				targetY = target.posY + target.height / 2;
			}

			if (!smooth) {
				centerX = targetX;
				centerY = targetY;
			} else {
				// Smooth mode steps speed pixels per call on each axis. It snaps to the target on
				// overshoot or once past the bound's half-view margin; center 100, target 130 and
				// speed 12 give 112, 124, then 136, which snaps to 130.
				if (targetX < centerX) {
					centerX -= speed;
					if ((centerX < targetX) || (centerX < minX + (viewWidth >> 1))) {
						centerX = targetX;
					}
				} else {
					centerX += speed;
					if ((centerX > targetX) || (centerX > maxX - (viewWidth >> 1))) {
						centerX = targetX;
					}
				}

				if (targetY < centerY) {
					centerY -= speed;
					if ((centerY < targetY) || (centerY < 0 + (viewHeight >> 1))) {
						centerY = targetY;
					}
				} else {
					centerY += speed;
					if ((centerY > targetY) || (centerY > pixelHeight - (viewHeight >> 1))) {
						centerY = targetY;
					}
				}
			}

			// Arrival ends the move and releases the pending template once. followTarget is
			// cleared only when a sprite target exists, so after a link-only move the camera holds
			// still.
			if ((centerX == targetX) && (centerY == targetY)) {
				moving = false;
				if (pendingEffect >= 0) {
					LevelScene.instance.releaseTemplate(pendingEffect);
				}
				pendingEffect = -1;
				if (target != null) {
					followTarget = false;
				}
			}
		}
		viewX = centerX - (viewWidth >> 1);
		viewY = centerY - (viewHeight >> 1);
		if (viewY < 0) {
			viewY = 0;
		}

		// minX and maxX bound the view's left and right edges. viewY stays at least 0, and is held
		// to at most pixelHeight - viewHeight only after setVerticalLimit.
		if (viewX < minX) {
			viewX = minX;
		} else if (viewX > maxX - viewWidth) {
			viewX = maxX - viewWidth;
		}

		if ((boundsEnabled) && (viewY + viewHeight > pixelHeight)) {
				viewY = (pixelHeight - viewHeight < 0 ? 0 : pixelHeight - viewHeight);
		}

		// The center is recomputed from the clamped view, so it never rests where the view could
		// not go.
		centerX = viewX + (viewWidth >> 1);
		centerY = viewY + (viewHeight >> 1);
		colStart = viewX / tileWidth;
		rowStart = viewY / tileHeight;
		colEnd = (viewX + viewWidth) / tileWidth;
		rowEnd = (viewY + viewHeight) / tileHeight;
		if (colEnd >= mapCols) {
			colEnd = mapCols - 1;
		}
		if (rowEnd >= mapRows) {
			rowEnd = mapRows - 1;
		}
		// drawX is the screen x of the first visible column, so viewX 37 with 16-pixel tiles gives
		// -5. drawY is the y of the lowest visible row, because rows are drawn upward.
		drawX = -viewX % tileWidth;
		drawY = viewHeight + viewY % tileHeight - tileHeight;
		// A jump of more than one column redraws the whole buffer; otherwise only the column that
		// entered on the left or the right is drawn into its ring slot.
		if (GraphicsHelper.absolute(colStart - lastColStart) > 1) {
			drawAllColumns(drawLimit);
		} else if (colStart < lastColStart) {
			drawColumn(colStart, drawLimit);
		} else if (colEnd > lastColEnd) {
			drawColumn(colEnd, drawLimit);
		}
		lastColStart = colStart;
		lastColEnd = colEnd;
	}

	/**
	 * Starts a move toward link when it is non-null, otherwise toward target. effectIndex is
	 * released on arrival, and smooth and speedValue choose between snapping and stepping.
	 */
	public final void follow(Link link, Sprite target, byte effectIndex, boolean smooth, byte speedValue) {
		followTarget = true;
		moving = true;
		this.target = target;
		this.cameraTarget = link;
		this.pendingEffect = effectIndex;
		this.smooth = smooth;
		speed = speedValue;
	}

	/**
	 * Sets new horizontal bounds, shifted right by 10, and starts a smooth move at 12 pixels per
	 * call toward the current link or target; update then clamps the view into the new bounds.
	 */
	public final void panTo(int minX, int maxX) {
		this.minX = (minX >> 10);
		this.maxX = (maxX >> 10);
		followTarget = true;
		moving = true;
		smooth = true;
		speed = 12;
	}

	/**
	 * Turns on the bottom clamp in update, at limit >> 10 pixels.
	 */
	public final void setVerticalLimit(int limit) {
		pixelHeight = (limit >> 10);
		boundsEnabled = true;
	}

	/**
	 * Restores the full map width as the horizontal bounds.
	 */
	public final void reset()
	{
		minX = 0;
		maxX = pixelWidth;
		scrollOffset = 0;
	}

	public final void paint(Graphics g) {
		// Negating on every call makes the shake alternate. The translate applies only while
		// shakeFrames is positive and is undone before the count goes down.
		offsetX = -offsetX;
		offsetY = -offsetY;
		if (shakeFrames > 0)
			g.translate(offsetX, offsetY);

		g.setColor(background);
		g.fillRect(0, 0, viewWidth, viewHeight);

		int dx = drawX;
		int dy = drawY;
		if (buffered)
		{
			// The buffer's bottom edge meets the screen bottom when viewY is 0 and moves down as
			// viewY grows, revealing higher rows.
			int y = viewHeight - buffer.getHeight() + viewY;
			// Map column c lives in buffer slot c % bufferCols, so the visible columns can wrap
			// past the buffer's end. The first draw shows slot colStart % bufferCols through the
			// buffer's end, clipped to width w; the second draws the buffer at x = w to show the
			// wrapped slots from 0. With 17 slots of 16 pixels and viewX 300: colStart is 18,
			// startx 12, distx 16 and w 244, and column 34 in slot 0 lands at x = 244.
			int startx = viewX - colStart * tileWidth;
			int distx = colStart % bufferCols;
			distx *= tileWidth;
			int w = buffer.getWidth() - startx - distx;
			g.setClip(0, 0, w, viewHeight);
			g.drawImage(buffer, 0 - startx - distx, y, 0);
			g.setClip(w, 0, viewWidth - w, viewHeight);
			g.drawImage(buffer, w, y, 0);
			g.setClip(0, 0, viewWidth, viewHeight);
		}
		
		// This loop runs only when drawLimit differs from layerCount; the constructor sets them
		// equal, so the buffer draws every layer. The loop draws each layer row by row upward from
		// drawY, restoring drawX for each row and drawY for each layer.
		for (int layer = 0; (layer < layerCount) && (layerCount != drawLimit); layer++)
		{
			if ((layer != skipLayer) || (!buffered))
			{
				for (int row = rowStart; row <= rowEnd; row++)
				{
					drawX = dx;
					for (int col = colStart; col <= colEnd; col++)
					{
						short tile = tiles[layer][row][col];
						if (tile >= 0)
						{
							// tile >> 3 is the cell in the layer's sheet; bit 1 gives transform 1
							// and bit 0 adds 2.
							int index = tile >> 3;

							short flag1 = (short)(tile << 14);
							short flag0 = (short)(tile << 15);

							int transform = 0;
							if (flag1 < 0)
								transform = 1;
							if (flag0 < 0)
								transform |= 2;
							
							tileImages[tilesetIndex[layer]][index].draw(g, drawX, drawY, 0, transform);
						}
						drawX += tileWidth;
					}
					drawY -= tileHeight;
				}
				drawY = dy;
			}
		}

		if (shakeFrames > 0) {
			g.translate(-offsetX, -offsetY);
			shakeFrames--;
		}

		// Resets the clip to the whole screen for the drawing that follows.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Refills the buffer around the current view and resets the column trackers. i runs from 0 to
	 * bufferCols, so bufferCols + 1 columns are drawn, starting one left of the view. The first
	 * and last of these share a slot, and the last one drawn stays. drawColumn skips columns
	 * outside the map.
	 */
	private void drawAllColumns(int limit) {
		if (buffered) {
			lastColStart = (viewX / tileWidth);
			lastColEnd = ((viewX + viewWidth) / tileWidth);
			int col = lastColStart - 1;
			for (int i = 0; i <= bufferCols; ) {
				drawColumn(col, limit);
				i++; col++;
			}
		}
	}

	/**
	 * Writes a map column into slot col % bufferCols, cleared to the background first so empty
	 * cells show none of the column the slot held before. Rows go from the buffer's bottom upward,
	 * and layers in order so later ones cover earlier ones.
	 */
	private void drawColumn(int col, int limit) {
		if (buffered) {
			if ((col < 0) || (col >= mapCols)) {
				return;
			}
			// With 17 slots and 16-pixel tiles, column 40 goes to slot 6 at x = 96.
			int bc = col % bufferCols;
			int x = bc * tileWidth;
			// Row 0 is drawn at the buffer's bottom and each later row one tile higher; y goes
			// back to the bottom for each layer.
			int y = buffer.getHeight() - tileHeight;
			bufferGraphics.setColor(background);
			bufferGraphics.fillRect(x, 0, tileWidth, buffer.getHeight());

			for (int layer = 0; layer < limit; layer++) {
				for (int row = 0; row < bufferRows; row++) {
					short tile = tiles[layer][row][col];
					if (tile >= 0) {
						short index = (short)(tile >> 3);

						short flag1 = (short)(tile << 14);
						short flag0 = (short)(tile << 15);

						int transform = 0;
						if (flag1 < 0) transform = 1;
						if (flag0 < 0) transform |= 2;

						tileImages[tilesetIndex[layer]][index].draw(bufferGraphics, x, y, 0, transform);
					}
					y -= tileHeight;
				}
				y = buffer.getHeight() - tileHeight;
			}
		}
	}
}
