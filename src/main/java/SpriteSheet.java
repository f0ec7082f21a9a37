import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	public Image frames[];
	public short frameData[];
	public byte frameX[], frameY[];
	
	public int sheetWidth, sheetHeight;
	public int frameCount;
	
	private byte rawData[];
	
	private static int drawX, drawY;
	
	public static boolean flipX = false, flipY = false;
	
	public static int sheetKeys[] = new int[0];
	public static SpriteSheet sheets[] = new SpriteSheet[0];
	public static String sheetNames[] = new String[0];
	
	public static int fillByte = 128;
	
	public static boolean directMode = false, nibbleMode = false;
	
	public SpriteSheet(String filename, int optionKey, byte palette[], byte filter[]) {
		InputStream is = null;
		try {
			is = filename.getClass().getResourceAsStream(filename);
			byte buffer[] = new byte[4];
			readFully(is, buffer, 0, 0);
			// The header check fails only when none of the three signature bytes match.
			if(buffer[0]!='J'&&buffer[1]!='I'&&buffer[2]!='P') {
				if(GameCanvas.debug) System.out.println("Error "+filename+" is not a proper image file. ("+optionKey+")");
				throw new Exception();
			}
			flipX = (buffer[3]&1)!=0;
			flipY = (buffer[3]&2)!=0;
			directMode = (buffer[3]&8)!=0;
			nibbleMode = (buffer[3]&16)!=0;
			boolean noPLTE = (buffer[3]&4)!=0;
			int palLength = 0;
			if(!noPLTE) {
				palLength = is.read();
				// A stored count of 0 means 256 entries, because one byte cannot hold 256.
				if(palLength==0) palLength = 256;
			}
			// Option 128 replaces any palette given by the caller with this built-in 8-entry
			// palette.
			if((optionKey&128)!=0) palette = new byte[] { -1, -1, 0, -101, -101, -101, -123, -123, -123, 111, 111, 111, 89, 89, 89, 67, 67, 67, 45, 45, 45, 23, 23, 23 };
			if(palette==null) {
				if(!noPLTE) {
					// Room for 4 length bytes, 4 type bytes, palLength*3 entries and 4 CRC bytes.
					// The PNG chunk is read as stored.
					rawData = new byte[8+palLength*3+4];
					readFully(is, rawData, 0, 0);
				}
			} else {
				rawData = new byte[8+palette.length+4];
					writeInt(rawData, 0, palette.length);
					rawData[4] = 80;
					rawData[5] = 76;
					rawData[6] = 84;
					rawData[7] = 69;
					System.arraycopy(palette, 0, rawData, 8, palette.length);
					// The CRC covers the type bytes and the data, but not the length, as PNG
					// requires.
					writeInt(rawData, 8+palette.length, crc32(rawData, 4, 8+palette.length));
				// The palette stored in the stream is skipped: after its count, 8 header bytes,
				// count*3 entry bytes and 4 CRC bytes.
				if(!noPLTE) is.skip(8+palLength*3+4);
			}
			sheetWidth = is.read();
			sheetHeight = is.read();
			frameCount = is.read()&0xFF;
			int slotCount = frameCount;
			// Option 64 reserves one slot past the stored frames for the recoloured copy of frame
			// 0.
			if((optionKey&64)!=0) ++slotCount; 
			frameX = new byte[slotCount];
			frameY = new byte[slotCount];
			frameData = new short[slotCount];
			frames = new Image[slotCount];
			for(int i = 0; i<frameCount; ++i) {
				frameX[i] = (byte)is.read();
				frameY[i] = (byte)is.read();
				int width = is.read();
				int height = is.read();
				// Empty frames have no further bytes in the stream, so nothing more is read for
				// them.
				if(width<=0||height<=0) continue;
				frameData[i] = (short)(is.read()&0xFF);
				frameData[i] += (short)((is.read()&0xFF)<<8);
				boolean found = false;
				if(filter!=null) for(int j = 0; j<filter.length; ++j) {
					if(filter[j]==i) {
						found = true;
						break;
					}
				} else found = true;
				// Filtered-out frames are still decoded, because their bytes must be consumed from
				// the stream, and are then dropped.
				frames[i] = createFrame(is, width, height, palette, optionKey, (i==0&&(optionKey&64)!=0));
				if(!found) frames[i] = null;
				if(GameCanvas.debug&&frames[i] == null) System.out.println("Error creating frame "+i+" of "+filename);
				// The mirrored offset is measured from the far edge of the sheet, so the frame
				// keeps its place in the flipped sheet.
				if(flipX&&(optionKey&1)!=0) frameX[i] = (byte)(sheetWidth-frameX[i]-width);
				if(flipY&&(optionKey&2)!=0) frameY[i] = (byte)(sheetHeight-frameY[i]-height);
			}
			is.close();
		} catch (Exception ex) {
			if(GameCanvas.debug) System.out.println("Error creating Jamais from "+filename);
			try { is.close(); } catch (Exception ignore) {}
		}
		// This runs even if loading failed once the frame arrays exist. frameCount is then the
		// last slot, which holds the white copy of frame 0.
		if((optionKey&64)!=0&&frameX!=null) {
			frameX[frameCount] = frameX[0];
			frameY[frameCount] = frameY[0];
			frameData[frameCount] = frameData[0];
			++frameCount;
		}
		rawData = null;
	}
	
	private void writeInt(byte data[], int pos, int num) {
		data[pos++] = (byte)(num>>24);
		data[pos++] = (byte)(num>>16);
		data[pos++] = (byte)(num>>8);
		data[pos] = (byte)num;
	}
	
	/**
	 * off..end is half-open, and the CRC is returned as a signed int.
	 */
	public static final int crc32(byte[] input, int off, int end) {
		// CRC-32 of input[off..end), the table is rebuilt on every call.
		long[] table = new long[256];
		long c, crc = 0;
		for(int n = 0; n < 256; n++) {
			c = n;
			for(int k = 7; k >= 0; k--)
				c = (c&1)==0 ? c >> 1 : 0xedb88320L ^ (c >> 1);
			table[n] = c;
		}
		c = 0xffffffffL;
		for(int n = off; n < end; n++)
			c = table[(int)((c^input[n])&0xFF)]^(c>>8);
		crc = c^0xffffffffL; 
		return (int)crc;
	}
	
	public final Image createFrame(InputStream is, int width, int height, byte palette[], int optionKey, boolean dupe) {
		Image frame = null;
		try {
			byte data[];
			int idatLength = 0;
			int dataLength;
			if(directMode) {
				// Precompressed IDAT, its length comes first.
				readFully(is, scratch, 0, 0);
				idatLength = scratch[3]&0xff | (scratch[2]&0xff)<<8 | (scratch[1]&0xff)<<16 | (int)(scratch[0]&0xff)<<32;
				// Direct-mode buffer: the 33 bytes of signature and IHDR, the PLTE copy, then IDAT
				// length, type, data and CRC, and 12 bytes of IEND.
				dataLength = 33+rawData.length+4+4+idatLength+4+4+4+4;
			} else {
				// Format note: the buffer size broken down by chunk.
				dataLength =
				             8  // Standard 0x89504e470d0a1a0a
				             +4 // IHDR Length
				             +4 // IHDR Header
				             +4 // Width
				             +4 // Height
				             +1 // Bit Depth (8)
				             +1 // Color Type (Indexed)
				             +1 // Compression Method (deflate)
				             +1 // Filter Method (0)
				             +1 // Interlacing (None)
				             +4 // CRC32
				             +rawData.length // PLTE Length + Header + Data + CRC32
				             +4 // IDAT Length
				             +4 // IDAT Header
				             +7+height*(width+1) // IDAT Data (zlib header, stored block header, then a 0x00 filter byte starting each line.)
				             +4 // Adler-32
				             +4 // IDAT CRC32
				             +4 // IEND Length
				             +4 // IEND Header
				             +4; // IEND CRC32
			}
			// tRNS Length + Header + first entry + CRC32
			if((optionKey&4)==0) dataLength += 13;
			// rawData holds 4 length bytes, 4 type bytes, the entries and a 4-byte CRC, so 12
			// bytes come off before dividing by 3. An 8-entry palette gives (36-12)/3 = 8.
			final int paletteSize = (rawData.length-12)/3;
			// Option 32 gives every palette entry an alpha byte, not just the first. The 13 bytes
			// added above already hold one entry, so only paletteSize-1 more are needed.
			if((optionKey&32)!=0) dataLength += paletteSize-1;
			data = new byte[dataLength];
			int i = 0;
			// Data, 0x89PNG\r\n^Z\n
			data[i++] = (byte)0x89;
			data[i++] = (byte)'P';
			data[i++] = (byte)'N';
			data[i++] = (byte)'G';
			data[i++] = 0x0d;
			data[i++] = 0x0a;
			data[i++] = 0x1a;
			data[i++] = 0x0a;
			// IHDR Length
			writeInt(data, i, 13);
			i += 4;
			final int dataCrcStart = i;
			// IHDR Header
			data[i++] = 'I';
			data[i++] = 'H';
			data[i++] = 'D';
			data[i++] = 'R';
			// IHDR Data
			writeInt(data, i, width);
			i += 4;
			writeInt(data, i, height);
			i += 4;
			// Color Depth, Color Type, Compression Method, Filtering Method, and Interlacing.
			data[i++] = 0x08;
			data[i++] = 0x03;
			data[i++] = 0x00;
			data[i++] = 0x00;
			data[i++] = 0x00;
			// IHDR CRC32
			writeInt(data, i, crc32(data, dataCrcStart, i));
			i += 4;
			// At this point the static format before the image differs depending on alpha.
			final int paletteStart = i;
			// PLTE Length, Header, Data, and CRC32 all in one array copy.
			System.arraycopy(rawData, 0, data, i, rawData.length);
			i += rawData.length;
			if((optionKey&4)==0) {
				int len;
				// Without option 32 only the first palette entry gets an alpha value.
				if((optionKey&32)!=0) len = paletteSize;
				else len = 1;
				// tRNS Length, Header, Data, CRC32.
				writeInt(data, i, len);
				i += 4;
				final int trnsCrcStart = i;
				data[i++] = 't';
				data[i++] = 'R';
				data[i++] = 'N';
				data[i++] = 'S';
				data[i++] = 0x00;
				if((optionKey&32)!=0) { // Remaining palette entries get the fill alpha.
					len = (len-1);
					for(int iPal=len-1; iPal>=0;iPal--) data[i++] = (byte)fillByte;
					writeInt(data, i, crc32(data, trnsCrcStart, i));
				} else {
					// With one tRNS entry the chunk body is always the same, so its CRC is a
					// constant rather than computed.
					writeInt(data, i, 1088870502);
				}
				i += 4;
			}
			if(!directMode) {
				// IDAT Length
				writeInt(data, i, 7+height*(width+1)+4);
				i += 4;
				// IDAT Header
				data[i++] = 'I';
				data[i++] = 'D';
				data[i++] = 'A';
				data[i++] = 'T';
				// IDAT Data
				// zlib header.
				data[i++] = 0x78;
				data[i++] = (byte)0xDA;
				// Deflate block, final, non-compressed follow.
				data[i++] = 1;
				// Non-compressed block length, one's complement of that length also follow.
				int areaNum = (width+1)*height;
				data[i++] = (byte)(areaNum&0xFF);
				data[i++] = (byte)((areaNum>>8)&0xFF);
				areaNum = 65535-areaNum;
				data[i++] = (byte)(areaNum&0xFF);
				data[i++] = (byte)((areaNum>>8)&0xFF);
				int splice = 0;
				if(nibbleMode) { // This bit is used for 4-Bit indexed images.
					// Unpack two pixels per byte in place, working from the end backwards.
					areaNum = ((width+1)*height+1)/2;
					readFully(is, data, i, areaNum);
					// Unpacking runs backwards so each written pair lands at or after the source
					// byte it comes from, and no packed byte is overwritten before it is read.
					int srcOffset = i+areaNum-1;
					final int pixelNum = areaNum*2;
					i += pixelNum;
					for(int pixel = areaNum-1; pixel>=0;pixel--) {
						int val = data[srcOffset--];
						data[--i] = (byte)(val&0x0f);
						data[--i] = (byte)((val>>4)&0x0f);
					}
				} else {
					readFully(is, data, i, (width+1)*height);
				}
				if(flipX&&(optionKey&1)!=0) {
					// The +1 skips the filter byte at the start of each line, so only the pixels
					// are swapped.
					int curOffset = i+1;
					int lineOffset = width+1;
					for(int line = 0;line<height;line++) {
						int srcOffset = curOffset;
						int destOffset = curOffset+width-1;
						for(int pixel = 0;pixel<width/2;pixel++) {
							byte temp = data[srcOffset];
							data[srcOffset++] = data[destOffset];
							data[destOffset--] = temp;
						}
						curOffset += lineOffset;
					}
					// The stream keeps an 8-byte Adler-32 and CRC pair for each flip variant.
					// splice counts the pairs to skip before the one matching this flip.
					splice += 8;
				}
				if(flipY&&(optionKey&2)!=0) {
					int srcOffset = i+1;
					int destOffset = i+1+(height-1)*(width+1);
					int jump = width+1;
					for(int line = 0;line<height/2;line++) {
						int srcPos = srcOffset;
						int destPos = destOffset;
						for(int pixel = 0;pixel<width;pixel++) {
							byte tmp = data[srcPos];
							data[srcPos++] = data[destPos];
							data[destPos++] = tmp;
						}
						srcOffset += jump;
						destOffset -= jump;
					}
					// When both flips apply, the X-only and Y-only pairs come before the XY pair,
					// so 16 bytes are skipped in total.
					splice += flipX?16:8;
				}
				i += (width+1)*height;
				// i still points at the start of the pixel data during flipping and only moves
				// past it here.
				for(int iSkip = 0; iSkip<splice;iSkip++) is.read();
				// Adler-32
				readFully(is, data, i, 4);
				i += 4;
				// IDAT CRC32
				readFully(is, data, i, 4);
				i += 4;
				// Skip the checksums stored for the remaining flip variants.
				for(int iSkip = 0; iSkip<(flipX?8:0)+(flipY?8:0)+(flipX&&flipY?8:0)-splice;iSkip++) is.read();
			} else {
				// IDAT Length
				writeInt(data, i, idatLength);
				i += 4;
				// IDAT Header
				data[i++] = 'I';
				data[i++] = 'D';
				data[i++] = 'A';
				data[i++] = 'T';
				// The stored IDAT CRC follows the compressed data and is read in the same call.
				readFully(is, data, i, idatLength+4);
				i += idatLength;
				i += 4;
			}
			// IEND
			writeInt(data, i, 0);
			i += 4;
			data[i++] = 'I';
			data[i++] = 'E';
			data[i++] = 'N';
			data[i++] = 'D';
			writeInt(data, i, 0xAE426082);
			i += 4;
			frame = Image.createImage(data, 0, data.length);
			// The extra frame is a copy of frame 0 with every palette colour set to 0xFF. Only the
			// PLTE region in the same buffer is replaced, so the tRNS and IDAT bytes are shared.
			if(dupe) {
				final byte keyData[] = new byte[rawData.length];
				final int pLen = rawData.length-12;
				System.arraycopy(rawData, 0, keyData, 0, rawData.length);
				for(i = 0; i<pLen;i++) keyData[i+8] = (byte)0xFF;
				writeInt(keyData, 8+pLen, crc32(keyData, 4, 8+pLen));
				System.arraycopy(keyData, 0, data, paletteStart, keyData.length);
				// This stores into the slot the constructor added when option 64 is set.
				frames[frames.length-1] = Image.createImage(data, 0, data.length);
			}
		} catch (Exception ignore) {
		}
		return frame;
	}

	public final void drawFrame(Graphics g, int pos, int x, int y) {
		if(GameCanvas.debug&&frames[pos]==null) return;
		drawX = frameX[pos];
		drawY = frameY[pos];
		// The frame is skipped entirely when it lies outside the screen.
		if(x+drawX>=GameCanvas.screenWidth) return;
		if(x+drawX+frames[pos].getWidth()<0) return;
		if(y+drawY>=GameCanvas.screenHeight) return;
		if(y+drawY+frames[pos].getHeight()<0) return;
		g.drawImage(frames[pos], x+drawX, y+drawY, Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * Sheets are cached by trimmed upper-case name and option key. Each miss grows the arrays by
	 * one entry.
	 */
	public final static SpriteSheet load(String fileName, int optionKey, byte palette[]) {
		for(int i = 0; i<sheetNames.length;i++) if(fileName.toUpperCase().trim().compareTo(sheetNames[i])==0&&optionKey==sheetKeys[i]) return sheets[i];
		String newNames[] = new String[sheetNames.length+1];
		SpriteSheet newSheets[] = new SpriteSheet[sheetNames.length+1];
		int newKeys[] = new int[sheetNames.length+1];
		try {
			System.arraycopy(sheetNames, 0, newNames, 0, sheetNames.length);
			System.arraycopy(sheets, 0, newSheets, 0, sheetNames.length);
			System.arraycopy(sheetKeys, 0, newKeys, 0, sheetNames.length);
		} catch (Exception ignore) {
		}
		sheetNames = newNames;
		sheets = newSheets;
		sheetKeys = newKeys;
		sheetNames[sheetNames.length-1] = fileName.toUpperCase().trim();
		sheetKeys[sheetKeys.length-1] = optionKey;
		sheets[sheets.length-1] = new SpriteSheet(fileName, optionKey, palette, null);
		return sheets[sheets.length-1];
	}
	
	private static byte scratch[] = new byte[4];
	
	/**
	 * A len of 0 means fill the whole array. Read errors and early end of stream are ignored
	 * silently.
	 */
	private static void readFully(InputStream is, byte[] b, int off, int len) {
		try {
			int readSoFar, total;
			if(len==0) len = b.length;
			readSoFar = off;
			total = len;
			int read;
			while((read = is.read(b, readSoFar, total))!=-1) {
				if(read==total) break;
				readSoFar += read;
				total -= read;
			}
		} catch (Exception ignore) {
		}
	}
}
