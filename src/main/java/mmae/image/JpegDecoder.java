/*
 * Decodes a baseline JPEG held in a byte array into either a MIDP Image or three static signed
 * color planes. decode calls readMarkers, which walks the marker segments. It fills the
 * quantization and Huffman tables, and the frame header sizes the padded per-component sample
 * planes. Each scan goes to readScan, which reads Huffman-coded coefficients through a buffered
 * bit reader, dequantizes and de-zigzags each 8x8 block, runs idct into the shared samples array
 * and lets storeBlock spread the result into its plane. At the end-of-image marker writeImage
 * converts the planes to RGB. The frame header has to come before any scan, since it allocates the
 * planes and sets the MCU grid that the scan writes into.
 */
package mmae.image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JpegDecoder {
	/**
	 * width and height are the frame size from the header. paddedWidth and paddedHeight round them
	 * up to whole MCUs and give the row stride and size of every plane.
	 */
	int width, height, paddedWidth, paddedHeight, componentCount;
	/**
	 * Up to four quantization tables of 64 entries each, kept in the zigzag order they are read
	 * in.
	 */
	int[][] quantTables = new int[4][64];
	/**
	 * Sampling factors and quantization table choice per component, indexed by the component ID
	 * from the frame header (0 to 5), not by position.
	 */
	Dimensions[] components = new Dimensions[6];
	HuffmanDecoder[] dcTables = new HuffmanDecoder[4];
	HuffmanDecoder[] acTables = new HuffmanDecoder[4];
	/**
	 * Largest sampling factors over the frame components; they set the MCU size, e.g. 2 and 2 give
	 * 16x16 pixel MCUs. They start at 0 and are only raised.
	 */
	int maxHSampling, maxVSampling;
	int mcusPerRow, mcusPerCol;
	/**
	 * One byte plane per component, indexed by the component's position in the frame and scan
	 * headers; each holds paddedWidth*paddedHeight samples.
	 */
	byte[][] planes = new byte[5][];
	int restartInterval;
	
	/**
	 * Maps the i-th coefficient in zigzag order to its row-major index in the 8x8 block, e.g.
	 * entry 2 is 8, which is row 1, column 0.
	 */
	static int[] zigzag = { 
			0,  1,  8, 16,  9,  2,  3, 10,
			17, 24, 32, 25, 18, 11,  4,  5,
			12, 19, 26, 33, 40, 48, 41, 34,
			27, 20, 13,  6,  7, 14, 21, 28,
			35, 42, 49, 56, 57, 50, 43, 36,
			29, 22, 15, 23, 30, 37, 44, 51,
			58, 59, 52, 45, 38, 31, 39, 46,
			53, 60, 61, 54, 47, 55, 62, 63
	}; 
	
	/**
	 * Set only when outputMode is 0.
	 */
	Image image;
	
	/**
	 * The data is only stored here; parsing starts when decode is called.
	 */
	public JpegDecoder(byte[] data) {
		this.data = data;
		dataLength = data.length;
		position = 0;
	}
	
	/**
	 * Selects plane output (mode 1), so this path fills redPlane, greenPlane and bluePlane rather
	 * than image. aborted is cleared so an earlier stop request does not end this run.
	 */
	public void decode() {
		aborted=false;
		outputMode = 1;
		readMarkers();
	}
	
	/**
	 * Recreates the component and Huffman table objects and checks the start-of-image marker
	 * 0xFFD8. Each pass then handles one marker segment until end-of-image, an unsupported frame
	 * type or a failing segment reader returns.
	 */
	void readMarkers() {
		for(int th = 0; th < 6; th++) {
			this.components[th] = new Dimensions();
		}
		for(int th = 0; th < 4; th++) {
			this.dcTables[th] = new HuffmanDecoder();
			this.acTables[th] = new HuffmanDecoder();
		}
		if(readShort() != 0xffd8) {
			return;
		}
		markerLoop : for(;;) {
			int marker = readByte();
			int type = readByte();
			if(marker != 0xff) {
				return;
			}
			// 0xFF bytes before a marker type are fill and are passed over.
			while(type == 255) {
				type = readByte();
			}
			switch(type) {
			// These markers carry no length field, so nothing after them is skipped.
			case 0x01 :
			case 0xd0 :
			case 0xd1 :
			case 0xd2 :
			case 0xd3 :
			case 0xd4 :
			case 0xd5 :
			case 0xd6 :
			case 0xd7 :
				continue markerLoop;
			// End of image: the planes are converted only here, so a stream without this marker
			// produces no output.
			case 0xd9 :
				this.writeImage();
				return;
			case 0xda :
				if(!this.readScan()) {
					return;
				}
				continue markerLoop;
			case 0xdb :
				if(!this.readQuantTables()) {
					return;
				}
				continue markerLoop;
			case 0xdd :
				if(!this.readRestartInterval()) {
					return;
				}
				continue markerLoop;
			case 0xc4 :
				if(!this.readHuffmanTables()) {
					return;
				}
				continue markerLoop;
			// Only this frame type is accepted; the frame types listed below end decoding without
			// output.
			case 0xc0 :
				if(!this.readFrameHeader()) {
					return;
				}
				continue markerLoop;
			case 0xc1 :
			case 0xc2 :
			case 0xc3 :
			case 0xc5 :
			case 0xc6 :
			case 0xc7 :
			case 0xc8 :
			case 0xc9 :
			case 0xca :
			case 0xcb :
			case 0xcc :
			case 0xcd :
			case 0xce :
			case 0xcf :
				return;
			default:
				// Any other segment is skipped using its length field, which counts its own two
				// bytes.
				this.skip(this.readShort() - 2);
				continue markerLoop;
			}
		}
	}

	/**
	 * Each table is a precision/number byte followed by 64 one-byte values; a non-zero precision
	 * nibble or a table number above 3 is rejected. Returns true only if the tables fill the
	 * declared length exactly, e.g. a length field of 67 leaves 65 bytes, which is one table.
	 */
	boolean readQuantTables() {
		int length = this.readShort() - 2;
		while(length > 0) {
			int infoByte = this.readByte();
			int prec = infoByte >> 4;
			int tnum = infoByte & 0xf;
			length--;
			if(prec != 0 || tnum >= 4) {
				return false;
			}
			for(int i = 0; i < 64; i++) {
				this.quantTables[tnum][i] = this.readByte();
			}
			length -= 64;
		}
		return length == 0;
	}
	
	/**
	 * Rejects a precision other than 8 and zero dimensions, records the sampling factors, then
	 * derives the MCU grid. Example: width 100 with maxHSampling 2 gives mcusPerRow (100+15)/16 =
	 * 7 and paddedWidth 112.
	 */
	boolean readFrameHeader() {
		int length = this.readShort()-2;
		int precision = this.readByte();
		if(precision != 8) {
			return false;
		}
		this.height = this.readShort();
		this.width = this.readShort();
		if(this.height == 0 || this.width == 0) {
			return false;
		}
		this.componentCount = this.readByte();
		for(int i = 0; i < this.componentCount; i++) {
			int compID = this.readByte();
			// The ID indexes components, which has six slots.
			if(compID > 5) {
				return false;
			}
			int sampling = this.readByte();
			int qtsel = this.readByte();
			this.components[compID].hSampling = sampling >> 4;
			this.components[compID].vSampling = sampling & 0xf;
			this.components[compID].quantTable = qtsel;
			// storeBlock divides by these factors, so zero is refused here.
			if(components[compID].hSampling == 0 || components[compID].vSampling == 0) {
				return false;
			}
			if(this.maxHSampling < this.components[compID].hSampling) {
				this.maxHSampling = this.components[compID].hSampling;
			}
			if(this.maxVSampling < this.components[compID].vSampling) {
				this.maxVSampling = this.components[compID].vSampling;
			}
		}
		this.mcusPerRow = (this.width + this.maxHSampling * 8 - 1) / (this.maxHSampling * 8);
		this.mcusPerCol = (this.height + this.maxVSampling * 8 - 1) / (this.maxVSampling * 8);
		this.paddedWidth = this.mcusPerRow * this.maxHSampling * 8;
		this.paddedHeight = this.mcusPerCol * this.maxVSampling * 8;
		for(int i = 0; i < this.componentCount; i++) {
			// An allocation failure is caught as a Throwable and turned into a false return, which
			// ends decoding.
			try {
				this.planes[i] = new byte[this.paddedWidth * this.paddedHeight];
			} catch (Throwable e) {
				return false;
			}
		}
		return true;
	}
	

	
	/**
	 * The segment length must be exactly 4, i.e. the two-byte interval plus the length field
	 * itself.
	 */
	boolean readRestartInterval() {
		if(this.readShort() != 4) {
			return false;
		}
		this.restartInterval = this.readShort();
		return true;
	}
	
	/**
	 * Each table is a header byte (bit 4 picks DC or AC, the low nibble the slot), then 16 counts
	 * of codes per bit length, then the symbols in order. Each symbol goes to addCode with its
	 * length from 1 to 16. Only slots 0 and 1 are accepted, and the method returns true whether or
	 * not length ends at zero.
	 */
	boolean readHuffmanTables() {
		int[] codeNum = new int[16];
		int length = this.readShort()-2;
		while(length > 0) {
			int infoByte = this.readByte();
			int tnum = infoByte & 0xf;
			int tableType = (infoByte >> 4) & 1;
			length--;
			if(tnum >= 2) {
				return false;
			}
			HuffmanDecoder dest;
			if(tableType == 0) {
				dest = this.dcTables[tnum];
			}
			else {
				dest = this.acTables[tnum];
			}
			for(int i = 0; i < 16; i++) {
				codeNum[i] = this.readByte();
			}
			length -= 16;
			for(int i = 0; i < 16; i++) {
				for(int j = 0; j < codeNum[i]; j++) {
					int symbol = this.readByte();
					length--;
					dest.addCode(i + 1, symbol);
				}
			}
		}
		return true;
	}
	
	/**
	 * Decodes one scan's entropy-coded data. After parsing the selectors it loops over MCUs: for
	 * each scan component and each of its blocks it reads Huffman symbols through decodeValue and
	 * the extra bits directly from inbyte, building 64 coefficients before storing the transformed
	 * block. A marker, a run past the block end or a failed Huffman read moves it to a forward
	 * marker search. Restart markers resume decoding there; any other marker returns true with the
	 * stream positioned on it. Returns false on a bad header or when bytes run out inside a block.
	 */
	boolean readScan() {
		int[] componentIndex = new int[4];
		int[] dcTableIndex = new int[4];
		int[] acTableIndex = new int[4];
		int[] blockCount = new int[4];
		int readb, acValue;
		int dcVals;
		int length = this.readShort() - 2;
		int componentCount = this.readByte();
		// Scan headers here list one to four components, matching the four-slot arrays above.
		if(componentCount < 1 || componentCount > 4) {
			return false;
		}
		for(int i = 0; i < componentCount; i++) {
			int compIndex = this.readByte();
			if(compIndex > 5) {
				return false;
			}
			componentIndex[i] = compIndex;
			int byt = this.readByte();
			dcTableIndex[i] = byt >> 4;
			acTableIndex[i] = byt & 0xf;
			if(dcTableIndex[i] >= 4 || acTableIndex[i] >= 4) {
				return false;
			}
		}
		// Skips the spectral selection and successive approximation bytes, so the entropy-coded
		// data starts right after.
		this.skip(3);
		int[] dcVal = new int[4];
		// buffer holds coefficients in zigzag order. It is larger than 64 because a zero run can
		// push b past 63 before the overflow check, e.g. b at 63 followed by a 16-zero run writes
		// up to index 78.
		int[] buffer = new int[100];
		int[] block = new int[64];
		// inbyte holds at most 30 leftover bytes plus a refill of up to 100, leaving room for the
		// one-byte lookahead used by the marker checks.
		int[] inbyte = new int[140];
		int abytesToRead = 0;
		int bitPos = 0;
		int startRead = 0;
		int ended = 0;
		// input carries the reader state into decodeValue and back: byte index, bit offset in that
		// byte and bytes left.
		InputBuffer input = new InputBuffer();
		int bitsRead = 0;
		for(int i = 0; i < 4; i++) {
			blockCount[i] = 0;
			dcVal[i] = 0;
		}
		input.data = inbyte;
		int done = 0;
		// Nothing ends this loop by itself: each pass decodes one MCU, and the scan ends only from
		// the marker search or when data runs out.
		mcuLoop : while(true) {
			for(int tn = 0; tn < componentCount; tn++) {
				HuffmanDecoder dcTbl = this.dcTables[dcTableIndex[tn]];
				HuffmanDecoder acTbl = this.acTables[acTableIndex[tn]];
				int q = componentIndex[tn];
				// Each component contributes hSampling*vSampling blocks per MCU, e.g. four blocks
				// for 2x2 sampling.
				blockLoop : for(int i = 0; i < (this.components[q].hSampling * this.components[q].vSampling); i++) {
					int b = 0;
					coefLoop : while(true) {
						if(b >= 64) {
							// Exactly 64 coefficients complete a block: each is dequantized in
							// zigzag order, moved to its row-major spot, transformed into samples
							// and copied into the plane. blockCount is the running block number
							// that storeBlock turns into a position.
							if(b <= 64) {
								int[] qt = this.quantTables[this.components[q].quantTable];
								for(int h = 0; h < 64; h++) {
									buffer[h] *= qt[h];
									block[zigzag[h]] = buffer[h];
								}
								this.idct(block);
								this.storeBlock(q, blockCount[tn], this.samples, this.planes[tn]);
								blockCount[tn]++;
								continue blockLoop;
							}
							// a run went past the end of the block
							break;
						}
						// keep at least 30 bytes of entropy-coded data buffered
						if(abytesToRead <= 30 && ended == 0) {
							int j;
							for(j = 0; j < abytesToRead; j++) {
								inbyte[j] = inbyte[startRead + j];
							}
							startRead = 0;
							// A refill reads at most 100 new bytes, or whatever is left; ended
							// records that the whole input is in inbyte, which stops further
							// refills.
							if (this.dataLength - this.position > 100) {
								j = 100;
							}
							else {
								j = this.dataLength - this.position;
							}
							for(int k = 0; k < j; k++) {
								inbyte[abytesToRead + k] = this.readByte();
							}
							abytesToRead += j;
							if (this.position == this.dataLength) {
								ended = 1;
							}
						}
						// The local reader state is copied in before decoding and copied back
						// afterwards, with bitPos kept in 0..7.
						input.pos = startRead;
						input.bitPos = bitPos;
						input.remaining = abytesToRead;
						boolean ok;
						if (b == 0) {
							ok = dcTbl.decodeValue(input);
						}
						else {
							ok = acTbl.decodeValue(input);
						}
						bitsRead = input.bitPos;
						startRead = input.pos;
						abytesToRead = input.remaining;
						bitPos = bitsRead % 8;
						// Running out of buffered bytes inside a block fails the scan.
						if (abytesToRead <= 0) {
							return false;
						}
						if (!ok) {
							break;
						}
						// byte1 collects up to four bytes that hold the extra bits; entries left
						// unfilled stay 0 and only add low zero bits.
						int[] byte1 = new int[4];
						if (b == 0) {
							int dcVal1;
							// For a DC code the decoded symbol is the number of extra bits holding
							// the difference from the previous DC value; 0 means no change.
							int len = HuffmanDecoder.lastValue;
							if(len != 0) {
								int d = len;
								int j = 0;
								int k = bitPos;
								// At a byte boundary the next byte is checked. 0xFF followed by
								// 0x00 is a stuffed data byte, and repeated 0xFF bytes are fill.
								// 0xFF followed by anything else is a marker and ends coefficient
								// decoding. A 0x00 right after a consumed 0xFF is the stuffing
								// byte and is stepped over.
								if(bitPos == 0) {
									if(inbyte[startRead] == 255) {
										while(inbyte[startRead+1] == 255) {
											startRead++;
											abytesToRead--;
										}
										if(inbyte[startRead +1] != 0) {
											break coefLoop;
										}
									}
									else if(inbyte[startRead] == 0 && inbyte[startRead-1] == 255) {
										startRead++;
										abytesToRead--;
										if(inbyte[startRead] == 255) {
											while(inbyte[startRead+1] == 255) {
												startRead++;
												abytesToRead--;
											}
											if(inbyte[startRead +1] != 0) {
												break coefLoop;
											}
										}
									}
								}
								// Copies bytes until the len bits are covered, moving startRead
								// past each fully used byte and leaving bitPos where the next code
								// starts; the marker checks repeat at every new byte boundary.
								while(d > 0 && j < 4) {
									int readableBits = 8 - bitPos;
									byte1[j] = inbyte[startRead];
									if(d >= readableBits) {
										startRead++;
										bitPos = 0;
										abytesToRead--;
									}
									else {
										bitPos += d;
									}
									d -= readableBits;
									j++;
									if(bitPos == 0) {
										if(inbyte[startRead] == 255) {
											while(inbyte[startRead+1] == 255) {
												startRead++;
												abytesToRead--;
											}
											if(inbyte[startRead +1] == 0) {
												continue;
											}
											else {
												break coefLoop;
											}
										}
										else if(inbyte[startRead] == 0 && inbyte[startRead-1] == 255) {
											startRead++;
											abytesToRead--;
											if(inbyte[startRead] == 255) {
												while(inbyte[startRead+1] == 255) {
													startRead++;
													abytesToRead--;
												}
												if(inbyte[startRead +1] != 0) {
													break coefLoop;
												}
											}
										}
									}
								}
								 // Shift binds looser than +, so the four bytes form one
								 // big-endian word, which is then shifted left by the starting
								 // offset k to put the first extra bit at bit 31.
								 dcVals = ((byte1[0] & 255) << 24) + ((byte1[1] & 255) << 16) + ((byte1[2] & 255) << 8) + (byte1[3] & 255) << k;
								// Sign extension of the extra bits: a leading 1 (a negative int)
								// gives the top len bits as a positive value, and a leading 0
								// gives minus the inverted bits. Example: len 3 with bits 101
								// gives 5, and bits 011 give -(100b) = -4.
								if(dcVals >= 0) {
									dcVal1 = 0 - (~dcVals >>> (32 - len));
								}
								else {
									dcVal1 = dcVals >>> (32 - len);
								}
							}
							else {
								dcVal1 = 0;
							}
							// dcVal keeps the running DC predictor per scan component; restart
							// markers reset it to 0.
							buffer[0] = (dcVal[tn] += dcVal1);
							b++;
						}
						else if (HuffmanDecoder.lastValue == 0) {
							while(b < 64) {
								buffer[b] = 0;
								++b;
							}
						}
						else if (HuffmanDecoder.lastValue == 240) {
							for (int z = 0; z < 16; z++) {
								buffer[b] = 0;
								b++;
							}
						}
						else {
							// Otherwise the high nibble is a zero run and the low nibble the bit
							// count of the next coefficient, e.g. 0x32 means three zeros, then a
							// 2-bit value.
							int run = (HuffmanDecoder.lastValue >> 4);
							int l = HuffmanDecoder.lastValue & 0xf;
							for (int h = 0; h < run; h++) {
								buffer[b] = 0;
								b++;
							}
							if (l != 0) {
								int j = l;
								int k = 0;
								int acBits = bitPos;
								if(bitPos == 0) {
									if(inbyte[startRead] == 255) {
										while(inbyte[startRead+1] == 255) {
											startRead++;
											abytesToRead--;
										}
										if(inbyte[startRead +1] != 0) {
											break coefLoop;
										}
									}
									else if(inbyte[startRead] == 0 && inbyte[startRead-1] == 255) {
										startRead++;
										abytesToRead--;
										if(inbyte[startRead] == 255) {
											while(inbyte[startRead+1] == 255) {
												startRead++;
												abytesToRead--;
											}
											if(inbyte[startRead +1] != 0) {
												break coefLoop;
											}
										}
									}
								}
								while(j > 0 && k < 4) {
									int readableBits = 8 - bitPos;
									byte1[k] = inbyte[startRead];
									if(j >= readableBits) {
										startRead++;
										bitPos = 0;
										abytesToRead--;
									}
									else {
										bitPos += j;
									}
									j -= readableBits;
									k++;
									if(bitPos == 0) {
										if(inbyte[startRead] == 255) {
											while(inbyte[startRead+1] == 255) {
												startRead++;
												abytesToRead--;
											}
											if(inbyte[startRead +1] == 0) {
												continue;
											}
											else {
												break coefLoop;
											}
										}
										else if(inbyte[startRead] == 0 && inbyte[startRead-1] == 255) {
											startRead++;
											abytesToRead--;
											if(inbyte[startRead] == 255) {
												while(inbyte[startRead+1] == 255) {
													startRead++;
													abytesToRead--;
												}
												if(inbyte[startRead +1] != 0) {
													break coefLoop;
												}
											}
										}
									}
								}
								// acBits still holds the bit position from before the read
								acBits = ((byte1[0] & 255) << 24) + ((byte1[1] & 255) << 16) + ((byte1[2] & 255) << 8) + (byte1[3] & 255) << acBits;
								// Same sign extension as for DC, using l bits.
								if(acBits >= 0) {
									acValue = 0 - (~acBits >>> (32 - l));
								}
								else {
									acValue = acBits >>> (32 - l);
								}
								buffer[b] = acValue;
								b++;
							}
						}
					}
					// search for the next marker
					for(;;) {
						readb = inbyte[startRead];
						int l = inbyte[startRead + 1];
						// A 0xFF followed by a byte that is neither 0x00 nor 0xFF is a marker.
						// Restart markers 0xD0 to 0xD7 reset the DC predictors and skip the two
						// marker bytes. Decoding then resumes at a byte boundary with a new MCU,
						// starting from the first scan component.
						if (readb == 0xff && l != 0xff && l != 0) {
							if (l >= 0xd0 && l <= 0xd7) {
								dcVal[0] = dcVal[1] = dcVal[2] = dcVal[3] = 0;
								startRead += 2;
								bitPos = 0;
								abytesToRead -= 2;
								if(done != 0) {	
									return true;
								}
								continue mcuLoop;
							}
							else {
								// For any other marker, the stream position moves back by the
								// bytes still buffered, so readMarkers next reads this marker's
								// 0xFF.
								this.skip(-abytesToRead);
								return true;
							}
						}
						else {
							// Same refill as in the coefficient loop, which keeps the two-byte
							// lookahead inside filled data.
							if(abytesToRead <= 30 && ended == 0) {
								int h;
								for(h = 0; h < abytesToRead; h++) {
									inbyte[h] = inbyte[startRead + h];
								}
								startRead = 0;
								if (this.dataLength - this.position > 100) {
									h = 100;
								}
								else {
									h = this.dataLength - this.position;
								}
								for(int k = 0; k < h; k++) {
									inbyte[abytesToRead + k] = this.readByte();
								}
								abytesToRead += h;
								if (this.position == this.dataLength) {
									ended = 1;
								}
							}
							startRead++;
							abytesToRead--;
							// The scan ends without error once the buffered data is used up.
							if(abytesToRead <= 0) {
								return true;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rounds to nearest by adding half the divisor before an arithmetic shift; count must be at
	 * least 1. Example: roundShift(5, 1) = 3 and roundShift(-5, 1) = -2.
	 */
	int roundShift(int i, int count) {
		return (i+(1<<(count-1)))>>count;
	}
	
	int clamp(int i) {
		if(i>255) {
			return 255;
		}
		else if(i<0) {
			return 0;
		}
		else {
			return i;
		}
	}
	
	// integer inverse DCT: columns into temp, then rows into samples
	void idct(int[] in) {
		int[] temp = new int[64];
		int a1, a2, a3, a4, a5, a6, a7;
		int b1, b2, b3, b4, b5, b6, b7, b8;
		int c;
		int i = 0;
		int q = 0;
		// The first pass transforms each column i (rows are 8 apart) into column q of temp. Even
		// inputs are scaled by <<13 and outputs shifted back by 11, so temp keeps 2 extra fraction
		// bits.
		for(int j = 8; j > 0; j--) {
			// If rows 1 to 7 of the column are zero, the output is constant: the DC value times 4,
			// the same value the full path gives for x<<13 rounded >>11.
			if((in[i+8] | in[i + 16] | in[i + 24] | in[i + 32] | in[i + 40] | in[i + 48] | in[i + 56]) == 0) {
				c = in[i+0]<<2;
				temp[q+0] = temp[q+8] = temp[q+16] = temp[q+24] = c;
				temp[q+32] = temp[q+40] = temp[q+48] = temp[q+56] = c;
				i++;
				q++;
			}
			else {
				// The even part from rows 0, 2, 4 and 6 gives b5 to b8, and the odd part from rows
				// 1, 3, 5 and 7 gives a4 to a7. Outputs are their sums and differences in mirrored
				// pairs.
				a2 = in[i+16];
				a3 = in[i+48];
				b1 = (a2 + a3)* 4433;
				b2 = b1+ (a3 * -15137);
				b3 = b1 +(a2 * 6270);
				a2 = in[i+0];
				a3 = in[i+32];
				b1 = (a2+a3)<<13;
				b4 = (a2-a3)<<13;
				b5 = b1 + b3;
				b8 = b1 - b3;
				b6 = b4 + b2;
				b7 = b4 - b2;
				a5 = in[i+40];
				a6 = in[i+24];
				a7 = in[i+8];
				a4 = in[i+56];
				b1 = a4 + a7;
				b2 = a5 + a6;
				b3 = a4 + a6;
				b4 = a5 + a7;
				a1 = (b3 + b4) * 9633;
				a4 = a4 * 2446;
				a5 = a5 * 16819;
				a6 = a6 * 25172;
				a7 =a7 * 12299;
				b1 =b1 * -7373;
				b2 = b2 * -20995;
				b3 = b3 * -16069;
				b4 = b4 * -3196;
				b3 += a1;
				b4 += a1;
				a4 = a4 + b3 + b1;
				a5 = a5 + b4 + b2;
				a6 = a6 + b3 + b2;
				a7 = a7 + b4 + b1;
				temp[q] = this.roundShift(b5 + a7, 11);
				temp[q+8] = this.roundShift(b6 + a6, 11);
				temp[q+16] = this.roundShift(b7 + a5, 11);
				temp[q+24] = this.roundShift(b8 + a4, 11);
				temp[q+32] = this.roundShift(b8 - a4, 11);
				temp[q+40] = this.roundShift(b7 - a5, 11);
				temp[q+48] = this.roundShift(b6 - a6, 11);
				temp[q+56] = this.roundShift(b5 - a7, 11);
				i++;
				q++;
			}
		}
		q = 0;
		i = 0;
		// The second pass works on each row of temp and writes samples. Shift 18 removes the
		// 13-bit scaling, the 2 extra bits and a further factor of 8, then 128 recenters the
		// level. Example: a block with only DC 80 gives 320 in temp column 0, and every sample
		// becomes roundShift(320<<13, 18)+128 = 10+128 = 138.
		for(int j = 0; j < 8; j++) {
			a2 = temp[q+2];
			a3 = temp[q+6];
			b1 = (a2 + a3)* 4433;
			b2 = b1+ (a3 * -15137);
			b3 = b1 +(a2 * 6270);
			a2 = temp[q] + temp[q+4];
			a3 = temp[q] - temp[q+4];
			b1 = a2<<13;
			b4 = a3<<13;
			b5 = b1 + b3;
			b8 = b1 - b3;
			b6 = b4 + b2;
			b7 = b4 - b2;
			a5 = temp[q + 5];
			a6 = temp[q + 3];
			a7 = temp[q + 1];
			a4 = temp[q + 7];
			b1 = a4 + a7;
			b2 = a5 + a6;
			b3 = a4 + a6;
			b4 = a5 + a7;
			a1 = (b3 + b4) * 9633;
			a4 = a4 * 2446;
			a5 = a5 * 16819;
			a6 = a6 * 25172;
			a7 =a7 * 12299;
			b1 =b1 * -7373;
			b2 = b2 * -20995;
			b3 = b3 * -16069;
			b4 = b4 * -3196;
			b3 += a1;
			b4 += a1;
			a4 = a4 + b3 + b1;
			a5 = a5 + b4 + b2;
			a6 = a6 + b3 + b2;
			a7 = a7 + b4 + b1;
			c = roundShift(b5 + a7, 18)+128;
			// samples is shared with storeBlock, which readScan calls right after idct.
			this.samples[i + 0] = this.clamp(c);
			c = roundShift(b5 - a7, 18)+128;
			this.samples[i+7] = this.clamp(c);
			c = roundShift(b6 + a6, 18)+128;
			this.samples[i +1]= this.clamp(c);
			c = roundShift(b6 - a6, 18) + 128;
			this.samples[i+6] = this.clamp(c);
			c = roundShift(b7 + a5, 18)+128;
			this.samples[i+ 2] = this.clamp(c);
			c = roundShift(b7 - a5, 18)+128;
			this.samples[i+5] = this.clamp(c);
			c = roundShift(b8 + a4, 18)+128;
			this.samples[i+3] = this.clamp(c);
			c = roundShift(b8 - a4, 18)+128;
			this.samples[i+4] = this.clamp(c);
			i += 8;
			q += 8;
		}
	}
	
	/**
	 * Places block n of a component: n divided by blocks per MCU gives the MCU, and the remainder
	 * gives the block's column x and row y inside it. A component with smaller sampling is
	 * upsampled by repetition, each sample filling a scaleX by scaleY cell. Example: hSampling 1
	 * with maxHSampling 2 gives scaleX 2, so sample column j2 lands on pixel columns 2*j2 and
	 * 2*j2+1 of a 16-wide area.
	 */
	void storeBlock(int component, int n, int[] blk, byte[] dest) {
		int mcu = n / (this.components[component].hSampling * this.components[component].vSampling);
		n = n % (this.components[component].hSampling * this.components[component].vSampling);
		int mcuX = mcu % this.mcusPerRow;
		int mcuY = mcu / this.mcusPerRow;
		int x = n % this.components[component].hSampling;
		int y = n / this.components[component].hSampling;
		// Blocks beyond the MCU grid are dropped rather than written out of range.
		if(mcuX >= mcusPerRow || mcuY >= mcusPerCol) {
			return;
		}
		int mcuLeft = mcuX * (this.maxHSampling * 8);
		int mcuTop = mcuY * (this.maxVSampling * 8);
		int scaleX = this.maxHSampling / this.components[component].hSampling;
		int scaleY = this.maxVSampling / this.components[component].vSampling;
		int origin = this.paddedWidth * (mcuTop + y * (scaleY * 8)) + (mcuLeft + x * (scaleX * 8));
		int destOfs = 0;
		int sample = 0;
		// Each (i, j) pass writes all 64 samples at one offset within the cell, so scaleX*scaleY
		// passes fill every pixel.
		for(int i = 0; i < scaleY; i++) {
			for(int j = 0; j < scaleX; j++) {
				sample = 0;
				for(int i2 = 0; i2 < 8; i2++) {
					destOfs = origin + ((i + i2 * scaleY)* this.paddedWidth) + j;
					for(int j2= 0; j2 < 8; j2++) {
						dest[destOfs] = (byte) blk[sample];
						sample++;
						destOfs += scaleX;
					}
				}
			}
		}
	}
		
	public int dataLength;
	/**
	 * Read index into data, moved by readByte, readShort and skip.
	 */
	int position;
	byte[] data;
	/**
	 * One block of level-shifted samples from idct, read by storeBlock.
	 */
	int[] samples = new int[64];
	
	/**
	 * 0 draws into image; any other value fills the static planes.
	 */
	int outputMode;
	/**
	 * Walks the padded planes with index q and keeps only pixels inside width by height: padding
	 * columns advance q by one, and rows below height advance it by paddedWidth. Three components
	 * without skipColorTransform are treated as YCbCr; any other case shows plane 0 as gray.
	 */
	void writeImage() {
		int rgb, q;
		int cr, cb;
		int c, x, y , r , g, b;
		Graphics graphics = null;
		if(this.outputMode == 0) {
			this.image = Image.createImage(this.width, this.height);
			graphics = this.image.getGraphics();
		}
		else {
			this.redPlane = new byte[this.width * this.height];
			this.greenPlane = new byte[this.width * this.height];
			this.bluePlane = new byte[this.width * this.height];
		}
		if(this.componentCount == 3 && !this.skipColorTransform) {
			q = 0;
			for(y = 0; y < this.paddedHeight; y++) {
				if(y < this.height) {
					for(x = 0; x < this.paddedWidth; x++) {
						if(x < this.width) {
							c = this.planes[0][q] & 0xff;
							// brightness is a percentage applied to luma, e.g. 20 turns 200 into
							// 240, and the result is clamped to 0..255.
							if(this.brightness != 0) {
								c += (c * this.brightness) / 100;
								if(c > 255) {
									c = 255;
								}
								else if(c < 0) {
									c = 0;
								}
							}
							cb = (this.planes[1][q] & 0xff)-128;
							cr = (this.planes[2][q] & 0xff)-128;
							// Fixed-point YCbCr to RGB. Example: Y 128, Cb 128 and Cr 255 give r
							// 305, clamped to 255, g 128-90 = 38, and b 128.
							r = c+((1402 * cr)/1000);
							if(r > 255) {
								r = 255;
							}
							else if (r < 0) {
								r = 0;
							}
							g = c-(((34414 * cb) + (71414 * cr))/100000);
							if(g > 255) {
								g = 255;
							}
							else if(g< 0) {
								g = 0;
							}
							b = c+((1772 * cb)/1000);
							if(b > 255) {
								b = 255;
							}
							else if( b < 0) {
								b = 0;
							}
							rgb = (r << 16) + (g << 8) + b;
							if(this.outputMode == 0) {
								graphics.setColor(rgb);
								// A one-pixel line sets a single pixel in the current color.
								graphics.drawLine(x, y, x, y);
							}
							else {
								// Planes store each channel offset by -128 so 0..255 fits a signed
								// byte, e.g. 200 becomes 72.
								this.redPlane[(y* this.width)+x] = (byte)(r-128);
								this.greenPlane[(y* this.width)+x] = (byte)(g-128);
								this.bluePlane[(y* this.width)+x] = (byte)(b-128);
								
							}
							q++;
							// aborted is public and static, so it can be set from elsewhere to
							// stop the conversion; this branch checks it after every pixel.
							if(aborted) {
								return;
							}
						}
						else {
							q++;
							if(aborted) {
								return;
							}
						}
					}
				}
				else {
					q += this.paddedWidth;
				}
			}
		}
		else {
			q = 0;
			for(y = 0; y < this.paddedHeight; y++) {
				if(y< this.height) {
					for(x = 0; x < this.paddedWidth; x++) {
						if(x < this.width) {
							c = this.planes[0][q] & 0xff;
							if(this.brightness != 0) {
								c += (c * this.brightness) / 100;
								if(c > 255) {
									c = 255;
								}
								else if(c < 0) {
									c = 0;
								}
							}
							// Gray output puts the same value in all three channels.
							rgb = ((c << 16) + ( c << 8)) + c;
							if(this.outputMode == 0) {
								graphics.setColor(rgb);
								graphics.drawLine(x, y, x, y);
							}
							else {
								this.redPlane[(y* this.width)+x] = (byte)(c-128);
								this.greenPlane[(y* this.width)+x] = (byte)(c-128);
								this.bluePlane[(y* this.width)+x] = (byte)(c-128);
							}
							q++;
						}
						else {
							q++;
						}
					}
				}
				else {
					q += this.paddedWidth;
				}
			}
		}
	}
	
	/**
	 * Moves position by n, clamped to 0..dataLength; readScan passes a negative n to rewind.
	 */
	void skip(int n) {
		if(this.position + n >= this.dataLength) {
			this.position = this.dataLength;
		}
		else if((this.position+n) < 0) {
			this.position = 0;
		}
		else {
			this.position += n;
		}
	}
	
	/**
	 * Returns the next byte as 0..255. At the end of data it returns 0 without advancing, so reads
	 * past the end see zeros.
	 */
	int readByte() {
		if(this.position == this.dataLength) {
			return 0;
		}
		int i = this.data[this.position];
		if(i<0) {
			i += 256;
		}
		if (this.position+1 <= dataLength) {
			this.position++;
		}
		return i;
	}
	
	/**
	 * Big-endian 16-bit read: Java evaluates the left operand first, so the first byte is the high
	 * one. The bytes do not overlap, so XOR acts as OR.
	 */
	int readShort() {
		return (this.readByte() << 8) ^ this.readByte();
	}
	
	/**
	 * When true, writeImage shows only the first plane as gray, even for three-component images.
	 */
	boolean skipColorTransform = false;
	public static boolean aborted = false;
	/**
	 * Shared by all decoder instances. writeImage fills them when outputMode is not 0, each with
	 * width*height bytes in row-major order.
	 */
	public static byte[] redPlane, greenPlane, bluePlane;
	
	/**
	 * Percentage added to luma in writeImage; 0 leaves luma unchanged.
	 */
	int brightness = 0;
}
