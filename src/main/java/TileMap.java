/*
 * Draws a horizontally scrolling strip of map entries from a segmented byte stream, either
 * straight to the screen or through a wrap-around offscreen buffer. initialize must run first: it
 * parses the header, loads tilesets through SpriteSheet.load and puts the read position at the
 * first entry of segmentOrder[0]. render keeps that position, world x and segment across calls.
 * setBounds uses the view stored by the last render to open or close a region where segment ends
 * jump back to a fixed table entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	private SpriteSheet tilesets[];
	
	public TileMap() {
	}
	
	public boolean visible;
	/**
	 * Pixel x range, exclusive at both ends, inside which a segment end loops back; both are -1
	 * after initialize, so no world x can fall inside.
	 */
	private int startBound, endBound;
	private int worldX, tileX, fillCursor;
	private int viewX;
	
	private int baseY, centerOffset;
	
	/**
	 * data[0] counts the two-byte little-endian offsets stored from index 1; segments lists
	 * indices into that table in play order.
	 */
	private byte data[], segments[];
	private int dataPos, segment;
	private int scrollOffset;
	
	private Image buffer;
	private Graphics bufferGraphics;
	
	private int bufferHeight, bufferWidth, bufferPad;
	
	public final void render(Graphics gr, int view) {
		Image img = null;
		if(buffer!=null) {
			// view carries 14 fraction bits, so view>>14 is the pixel x; startBuf is the buffer
			// column shown at the screen's left edge.
			int startBuf = (view>>14)%bufferWidth;
			// Go through, but only set to our buffer.
			for(;;) {
				int tile = (data[dataPos]&0xFF)|(data[dataPos+1]&0xFF)<<8;
				// 65535 ends a segment; the next two bytes give its width, which moves worldX to
				// where the following segment starts.
				if(tile==65535) {
					int value = data[dataPos+2]&0xFF;
					value |= (data[dataPos+3]&0xFF)<<8;
					worldX += value;
					if(worldX>startBound&&worldX<endBound) {
						dataPos = 1+(scrollOffset<<1);
					} else {
						++segment;
						if(segment>=segments.length) {
							if(GameCanvas.debug) System.out.println("End of the map!");
							segment = 0;
						}
						dataPos = 1+(segments[segment]<<1);
					}
					value = data[dataPos++]&0xFF;
					value |= (data[dataPos++]&255)<<8;
					dataPos = value;
					continue;
				}
				int tilePos = tile+worldX;
				// An entry starting at or past the right edge is left unread for the next call, so
				// each entry is drawn into the buffer only once.
				if(tilePos>=(view>>14)+GameCanvas.screenWidth) {
					if(fillCursor<(view>>14)+GameCanvas.screenWidth) {
						int tileWidth = ((view>>14)+GameCanvas.screenWidth)-fillCursor;
						int curX = fillCursor-(view>>14)+startBuf;
						bufferGraphics.fillRect(curX, 0, tileWidth, bufferHeight);
						// With bufferWidth 200, curX 190 and a width of 20, the fill runs past the
						// end, so it is repeated at -10 to cover columns 0 to 9.
						if(curX+tileWidth>bufferWidth) {
							int curX2 = curX-bufferWidth;
							bufferGraphics.fillRect(curX2, 0, tileWidth, bufferHeight);
						}
						fillCursor += tileWidth;
					}
					// Two copies side by side: the first shows buffer columns from startBuf on,
					// the second the wrapped columns from 0.
					gr.drawImage(buffer, -startBuf, baseY-centerOffset, Graphics.TOP|Graphics.LEFT);
					gr.drawImage(buffer, -startBuf+bufferWidth, baseY-centerOffset, Graphics.TOP|Graphics.LEFT);
					break;
				}
				dataPos += 2;
				tileX = tilePos;
				int curX = tilePos-(view>>14)+startBuf;
				// centerOffset keeps entries above baseY inside the buffer, and drawing the buffer
				// at baseY-centerOffset cancels it. With centering 2 and bufferHeight 64, y -10
				// with frameY 0 lands on buffer row 22 and on screen row baseY-10.
				int outY = (data[dataPos++]+centerOffset)+tilesets[data[dataPos]].frameY[data[dataPos+1]];
				img = tilesets[data[dataPos++]].frames[data[dataPos++]];
				if(fillCursor<tileX+img.getWidth()) {
					int tileWidth = tileX+img.getWidth()-fillCursor;
					int curX2 = fillCursor-(view>>14)+startBuf;
					bufferGraphics.fillRect(curX2, 0, tileWidth, bufferHeight);
					if(curX2+tileWidth>bufferWidth) {
						int curX3 = curX2-bufferWidth;
						bufferGraphics.fillRect(curX3, 0, tileWidth, bufferHeight);
					}
					fillCursor += tileWidth;
				}
				visible = worldX>startBound&&worldX<endBound;
				bufferGraphics.drawImage(img, curX, outY, Graphics.TOP|Graphics.LEFT);
				// Tile wrap-around
				if(curX+img.getWidth()>bufferWidth) {
					curX -= bufferWidth;
					bufferGraphics.drawImage(img, curX, outY, Graphics.TOP|Graphics.LEFT);
				}
			}
		} else {
			// Without a buffer, every visible entry is redrawn on each call, walking with local
			// copies of the saved position.
			int curSegment = segment;
			int curPos = dataPos;
			int curX = worldX;
			boolean seekStart = true;
			int tileWidth = 0;
			for(;;) {
				int tile = (data[curPos++]&0xFF)|(data[curPos++]&0xFF)<<8;
				if(tile==65535) {
					int value = (data[curPos++]&0xFF);
					value |= (data[curPos]&0xFF)<<8;
					curX += value;
					if(curX>startBound&&curX<endBound) {
						curPos = 1+(scrollOffset<<1);
					} else {
						++curSegment;
						if(curSegment>=segments.length) {
							if(GameCanvas.debug) System.out.println("End of the map!");
							curSegment = 0;
						}
						curPos = 1+(segments[curSegment]<<1);
					}
					value = data[curPos++]&0xFF;
					value |= (data[curPos]&255)<<8;
					curPos = value;
					continue;
				}
				int outX = tile+curX-(view>>14);
				int outY = data[curPos++]+baseY;
				// The top three bits give the entry type, the low five bits the sheet index.
				int type = (data[curPos]&255)>>5;
				img = null;
				tileWidth = 0;
				int tileHeight = 0;
				int outCol = 0;
				if(type==0) {
					// Sprite frame
					outY += tilesets[data[curPos]&31].frameY[data[curPos+1]];
					img = tilesets[data[curPos++]&31].frames[data[curPos++]];
					tileWidth = img.getWidth();
				} else if(type==3) {
					// Rectangle format
					++curPos;
					// width, height, R, G, B
					tileWidth = data[curPos++]&0xFF;
					tileHeight = data[curPos++]&0xFF;
					outCol = (data[curPos++]&0xFF)<<16;
					outCol |= (data[curPos++]&0xFF)<<8;
					outCol |= (data[curPos++]&0xFF)<<0;
				}
				// Entries ending before the view are skipped, and the
				// position after them is kept for the next frame.
				if(seekStart&&outX+tileWidth<0) {
					dataPos = curPos;
					worldX = curX;
					segment = curSegment;
				} else {
					seekStart = false;
					if(outX>=GameCanvas.screenWidth) {
						break;
					}
					if(outX+tileWidth>=0) {
						switch(type) {
							case 0:
								gr.drawImage(img, outX, outY, Graphics.TOP|Graphics.LEFT);
								break;
							case 3:
								gr.setColor(outCol);
								gr.fillRect(outX, outY, tileWidth, tileHeight);
								break;
						}
					}
				}
				visible = curX>startBound&&curX<endBound;
			}
		}
		viewX = view;
	}
	
	public final void initialize(byte mapData[], byte segmentOrder[], int baseY, int centering, boolean buffered, int bufferYSiz, int bgFillColor) {
		segments = segmentOrder;
		this.baseY = baseY;
		viewX = 0;
		data = mapData;
		dataPos = 1+((data[0]&255)<<1);
		bufferPad = data[dataPos++]&0xFF;
		int tilesetCount = data[dataPos++]&0xFF;
		tilesets = new SpriteSheet[tilesetCount];
		for(int i=0; i<tilesetCount; i++) {
			char c = 0;
			StringBuffer filename = new StringBuffer();
			while((c=(char)data[dataPos++])!=0) {
				filename.append(c);
			}
			StringBuffer palFilename = new StringBuffer();
			while((c=(char)data[dataPos++])!=0) {
				palFilename.append(c);
			}
			// Each tileset record is a zero-terminated name, then a zero-terminated palette
			// resource name that may be empty, then the option key byte.
			if(palFilename.length()>0) {
				tilesets[i] = SpriteSheet.load(filename.toString(), data[dataPos++]&0xFF, GameCanvas.readResource(palFilename.toString()));
			} else {
				tilesets[i] = SpriteSheet.load(filename.toString(), data[dataPos++]&0xFF, null);
			}
		}
		segment = 0;
		// The table entry for the first segment in play order holds the offset of its first entry
		// in data.
		dataPos = 1+(segmentOrder[segment]<<1);
		dataPos = (data[dataPos]&0xFF)|(data[dataPos+1]&0xFF)<<8;
		worldX = 0;
		startBound = -1;
		endBound = -1;
		scrollOffset = 0;
		visible = false;
		if(buffered) {
			bufferHeight = bufferYSiz;
			bufferWidth = GameCanvas.screenWidth+bufferPad;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(bgFillColor);
			tileX = 0;
			fillCursor = 0;
			switch(centering) {
				default:
					centerOffset = 0;
				break;
				// Center
				case 2:
					centerOffset = bufferHeight>>1;
				break;
				// Bottom
				case 3:
					centerOffset = bufferHeight;
				break;
			}
		}
	}
	
	public final void setBounds(int direction) {
		// A negative direction closes the looping region at the view's right edge;
		// otherwise the region opens there and loops back to segment `direction`.
		if(direction<0) {
			endBound = (viewX>>14)+GameCanvas.screenWidth;
			return;
		} else {
			startBound = (viewX>>14)+GameCanvas.screenWidth;
		}
		// Until a negative call sets endBound, every segment end past startBound loops back to
		// table entry direction.
		endBound = Integer.MAX_VALUE;
		scrollOffset = direction;
	}
}
