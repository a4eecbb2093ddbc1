/*
 * Loads animated sprite data from one packed resource and draws it. loadIndex reads a shared table
 * of four-character names and offsets. Each instance then finds its name in that table and loads
 * its image. It then parses region rectangles, optional transforms and pivots, and animations made
 * of frames of positioned parts mixed with effect entries. getFrameIndex turns a tick into a frame
 * and stores that tick, and paintAnimation reads it to interpolate, so the two are called in that
 * order for the same animation. Single regions are drawn directly through paintFrame or
 * drawSprite.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//Imagen Animada
public final class OmnitrixDial {

	/**
	 * Shared index filled by loadIndex: entry i pairs a four-byte name with the number of bytes to
	 * skip in the resource to reach its data.
	 */
	private static int imageCount;
	private static int[] imageOffsets;
	private static String[] imageNames;
	private Image image;
	private int flags;
	private int regionCount;
	private int[] regionX;
	private int[] regionY;
	public int[] regionWidth;
	public int[] regionHeight;
	private int[] pivotX;
	private int[] pivotY;
	/**
	 * Per-region code in 0..7 that indexes transformNormal or transformMirror; it stays 0 when the
	 * data has no transform row.
	 */
	private int[] transform;
	/**
	 * Both tables map a stored transform code to the transform argument of drawRegion; the mirror
	 * table is used, with the code's low bit flipped, when drawing flipped parts.
	 */
	private static final int[] transformNormal;
	private static final int[] transformMirror;
	private int effectCount;
	/**
	 * One parameter array per effect entry, numbered in reading order across all animations; only
	 * the slot count is read before the animations.
	 */
	private int[][] effectParams;
	private int animCount;
	private boolean[] looping;
	private boolean[] interpolated;
	public boolean[] mirrored;
	private boolean[] alias;
	/**
	 * For an alias animation, the index of the animation whose frames it reuses; the alias keeps
	 * its own mirrored flag.
	 */
	private int[] aliasOf;
	/**
	 * Ticks per frame, duration divided by frameCount plus one, so the last tick maps to the last
	 * frame: duration 100 over 4 frames gives 26, and tick 99 gives frame 3.
	 */
	private int[] frameDuration;
	public int[] duration;
	private int[] partCount;
	public int[] frameCount;
	/**
	 * Indexed [animation][frame][part]; a non-negative partIndices value is a region, a negative
	 * one an effect type whose partX holds the effect number and partY its 24-bit value.
	 */
	private int[][][] partIndices;
	public int[][][] partX;
	public int[][][] partY;
	/**
	 * Tick stored by the last getFrameIndex call and read by paintAnimation to place interpolated
	 * parts between frames.
	 */
	private int currentTick;

	static {
		transformNormal = new int[]{0, 2, 5, 7, 3, 1, 6, 4};
		transformMirror = new int[]{0, 2, 6, 4, 3, 1, 5, 7};
	}

	/**
	 * Must run before any constructor, since load looks names up in these static tables. The
	 * layout is an unsigned count byte, then for each entry four name bytes and a signed short
	 * offset; any failure is printed and the stream is still closed.
	 */
	public static final void loadIndex() {
		InputStream in = null;
		try {
			in = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
			final DataInputStream dis;
			OmnitrixDial.imageOffsets=new int[OmnitrixDial.imageCount=(dis=new DataInputStream(in)).readUnsignedByte()];
			OmnitrixDial.imageNames = new String[OmnitrixDial.imageCount];
			final byte[] temp = new byte[4];
			for (int i = 0; i < OmnitrixDial.imageCount; ++i) {
				dis.readFully(temp);
				OmnitrixDial.imageNames[i]=new String(temp);
				OmnitrixDial.imageOffsets[i] = dis.readShort();
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			close(in);
		}
	}

	public OmnitrixDial(final String name) {
		this.load(name, null, 0);
	}

	public OmnitrixDial(final String fname, final Image img) {
		this.load(fname, img, 0);
	}

	public OmnitrixDial(final String name, final int palette) {
		this.load(name, null, palette);
	}

	/**
	 * If a name appears more than once the last entry wins. If it is absent the index stays -1 and
	 * the offset lookup throws, which is caught and printed, leaving the instance partly filled.
	 */
	private void load(final String name, final Image img, final int palette) {
		int imageIndex = -1;
		for (int i = 0; i < OmnitrixDial.imageCount; ++i) {
			if (OmnitrixDial.imageNames[i].equals(name)) {
				imageIndex = i;
			}
		}
		InputStream in = null;
		try {
			// The palette only matters when no image is supplied.
			if (img == null) {
				this.image = GameUtils.loadImage(name, palette);
			} else {
				this.image = img;
			}
			new Sprite(this.image);
			in = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
			final DataInputStream dis;
			(dis = new DataInputStream(in)).skipBytes(OmnitrixDial.imageOffsets[imageIndex]);
			this.flags = dis.readUnsignedByte();
			this.regionCount = dis.readUnsignedByte();
			this.regionX = new int[this.regionCount];
			this.regionY = new int[this.regionCount];
			this.regionWidth = new int[this.regionCount];
			this.regionHeight = new int[this.regionCount];
			this.pivotX = new int[this.regionCount];
			this.pivotY = new int[this.regionCount];
			this.transform = new int[this.regionCount];
			// Reads up to seven rows, each with one value per region: transform, x, y, width,
			// height, pivot x, pivot y. The transform row needs flag 0x2 and the pivot rows need
			// flag 0x4. Flag 0x1 widens rows 1 to 6 to signed shorts; otherwise rows 0 to 4 are
			// unsigned bytes and pivots are signed bytes.
			for (int i = 0; i < 7; ++i) {
				if ((this.flags & 0x2) != 0 || i != 0) {
					if ((this.flags & 0x4) == 0 && i >= 5) {
						break;
					}
					for (int j = 0; j < this.regionCount; ++j) {
						int val;
						if ((this.flags & 0x1) != 0 && i != 0) {
							val = dis.readShort();
						} else {
							if (i < 5) {
								val = dis.readUnsignedByte();
							} else {
								val = dis.readByte();
							}
						}
						if (i == 0) {
							this.transform[j] = val;
						} else if (i == 1) {
							this.regionX[j] = val;
						} else if (i == 2) {
							this.regionY[j] = val;
						} else if (i == 3) {
							this.regionWidth[j] = val;
						} else if (i == 4) {
							this.regionHeight[j] = val;
						} else if (i == 5) {
							this.pivotX[j] = val;
						} else if (i == 6) {
							this.pivotY[j] = val;
						}
					}
				}
			}
			// Only the slot count is read here; the slots are filled as effect entries turn up
			// inside frames.
			this.effectParams = new int[dis.readUnsignedByte()][];
			this.animCount = dis.readUnsignedByte();
			this.looping = new boolean[this.animCount];
			this.interpolated = new boolean[this.animCount];
			this.mirrored = new boolean[this.animCount];
			this.alias = new boolean[this.animCount];
			this.aliasOf = new int[this.animCount];
			this.frameDuration = new int[this.animCount];
			this.duration = new int[this.animCount];
			this.partCount = new int[this.animCount];
			this.frameCount = new int[this.animCount];
			this.partIndices = new int[this.animCount][][];
			this.partX = new int[this.animCount][][];
			this.partY = new int[this.animCount][][];
			int wideOffsets;
			for (int i = 0; i < this.animCount; ++i) {
				// Per-animation flags: 0x1 widens part offsets to shorts, 0x2 loops, 0x4 mirrors,
				// 0x8 interpolates, and 0x10 makes it an alias that stores only its target index.
				final int flags = dis.readUnsignedByte();
				wideOffsets = flags & 0x1;
				this.looping[i] = ((flags & 0x2) != 0);
				this.mirrored[i] = ((flags & 0x4) != 0);
				this.interpolated[i] = ((flags & 0x8) != 0);
				this.alias[i] = ((flags & 0x10) != 0);
				if (!this.alias[i]) {
					this.duration[i] = dis.readUnsignedShort();
					this.partCount[i] = dis.readUnsignedByte();
					this.frameCount[i] = dis.readUnsignedByte();
					// With zero frames frameDuration stays 0, so any getFrameIndex call on that
					// animation ends in its catch and returns 0.
					if (this.frameCount[i] > 0) {
						this.frameDuration[i] = this.duration[i] / this.frameCount[i] + 1;
					}
				} else {
					this.aliasOf[i] = dis.readUnsignedByte();
				}
				if (!this.alias[i]) {
					this.partIndices[i] = new int[this.frameCount[i]][];
					this.partX[i] = new int[this.frameCount[i]][];
					this.partY[i] = new int[this.frameCount[i]][];
					for (int j = 0; j < this.frameCount[i]; ++j) {
						this.partIndices[i][j] = new int[this.partCount[i]];
						this.partX[i][j] = new int[this.partCount[i]];
						this.partY[i][j] = new int[this.partCount[i]];
						for (int k = 0; k < this.partCount[i]; ++k) {
							this.partIndices[i][j][k] = dis.readUnsignedByte();
							// values from 250 up mark an effect entry instead of an image part
							if (this.partIndices[i][j][k] >= 250) {
								// The byte becomes a negative type: 251 gives -5 and 250 gives -6.
								// The effect number goes in partX, and three bytes form partY,
								// whose low bit chooses short or byte parameters.
								this.partIndices[i][j][k] = -(256 - this.partIndices[i][j][k]);
								this.partX[i][j][k] = OmnitrixDial.this.effectCount;
								this.partY[i][j][k] = dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 8 | dis.readUnsignedByte();
								System.out.println("#### TYPE: " + this.partIndices[i][j][k] + " id: " + OmnitrixDial.this.effectCount + " color:" + this.partY[i][j][k]);
								// Types -5 and -6 take five parameters, -4 takes six, and any
								// other effect takes four.
								if (this.partIndices[i][j][k] == -5 || this.partIndices[i][j][k] == -6) {
									OmnitrixDial.this.effectParams[OmnitrixDial.this.effectCount] = new int[5];
								} else if (this.partIndices[i][j][k] == -4) {
									OmnitrixDial.this.effectParams[OmnitrixDial.this.effectCount] = new int[6];
								} else {
									OmnitrixDial.this.effectParams[OmnitrixDial.this.effectCount] = new int[4];
								}
								for (int l = 0; l < OmnitrixDial.this.effectParams[OmnitrixDial.this.effectCount].length; ++l) {
									OmnitrixDial.this.effectParams[OmnitrixDial.this.effectCount][l] = (((this.partY[i][j][k] & 0x1) != 0) ? dis.readShort() : dis.readByte());
									System.out.println("param: " + l + "  =  " + OmnitrixDial.this.effectParams[OmnitrixDial.this.effectCount][l] + " (bpd:" + (this.partY[i][j][k] & 0x1) + ")");
								}
								++OmnitrixDial.this.effectCount;
							} else {
								// Image parts use signed offsets, read as shorts when the
								// animation's 0x1 flag is set.
								this.partX[i][j][k] = ((wideOffsets != 0) ? dis.readShort() : dis.readByte());
								this.partY[i][j][k] = ((wideOffsets != 0) ? dis.readShort() : dis.readByte());
							}
						}
					}
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			close(in);
		}
	}

	/**
	 * A failing close, including one on a null stream, is swallowed by the catch.
	 */
	private static void close(final InputStream in) {
		try {
			in.close();
		} catch (Exception error) {
		}
	}

	/**
	 * Returns {minX, minY, maxX, maxY} over the frame's image parts, where each max includes the
	 * region's width or height. Effect entries are skipped, and with no image parts the large
	 * start values come back unchanged. Pivots and mirroring are not applied.
	 */
	public final int[] getBounds(int anim_index, final int frame_index) {
		if (this.alias[anim_index]) {
			anim_index = this.aliasOf[anim_index];
		}
		final int[] bounds;
		(bounds = new int[4])[0] = 16777215;
		bounds[1] = 16777215;
		bounds[2] = -16777215;
		bounds[3] = -16777215;
		final int[] px = this.partX[anim_index][frame_index];
		final int[] py = this.partY[anim_index][frame_index];
		final int[] pi = this.partIndices[anim_index][frame_index];
		for (int i = 0; i < this.partCount[anim_index]; ++i) {
			final int pt = pi[i];
			if (pt < 0) {
				continue; // an effect entry, not an image part
			}
			if (px[i] < bounds[0]) {
				bounds[0] = px[i];
			}
			if (py[i] < bounds[1]) {
				bounds[1] = py[i];
			}
			if (px[i] + this.regionWidth[pt] > bounds[2]) {
				bounds[2] = px[i] + this.regionWidth[pt];
			}
			if (py[i] + this.regionHeight[pt] > bounds[3]) {
				bounds[3] = py[i] + this.regionHeight[pt];
			}
		}
		return bounds;
	}

	/**
	 * Past the end a looping animation wraps: with duration 100 and 26-tick frames, tick 130
	 * becomes 30 and frame 1. A non-looping animation holds its last tick instead. Any exception,
	 * such as a bad index, yields frame 0.
	 */
	public final int getFrameIndex(int anim_index, int tick) {
		try {
			if (this.alias[anim_index]) {
				anim_index = this.aliasOf[anim_index];
			}
			if (tick >= this.duration[anim_index]) {
				if (this.looping[anim_index]) {
					tick %= this.duration[anim_index];
				} else {
					tick = this.duration[anim_index] - 1;
				}
			}
			return (this.currentTick = tick) / this.frameDuration[anim_index];
		} catch (Exception error) {
			System.out.println("Error on anim_proces ID: " + null + "   anim index: " + anim_index + " (anim count: " + this.duration.length + ")");
			return 0;
		}
	}

	/**
	 * frame_index is expected to come from getFrameIndex for the same animation, since
	 * interpolation uses the tick it stored. The mirrored flag is read before alias resolution, so
	 * an alias can show its target's frames flipped.
	 */
	public final void paintAnimation(final Graphics g, final int x, final int y, final int anim_index, final int frame_index) {
		// The clip becomes a 4095-pixel square from the untranslated origin, replacing any earlier
		// clip.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 4095, 4095);
		final boolean flip = this.mirrored[anim_index];
		int idx = anim_index;
		if (this.alias[anim_index]) {
			idx = this.aliasOf[anim_index];
		}
		final int[] px = this.partX[idx][frame_index];
		final int[] py = this.partY[idx][frame_index];
		final int[] pi = this.partIndices[idx][frame_index];
		if (this.interpolated[idx]) {
			// The next frame wraps to 0 when looping and otherwise repeats the last frame, so a
			// non-looping animation stops moving at its end.
			final int next = (frame_index + 1 >= this.frameCount[idx]) ? ((!this.looping[idx]) ? (this.frameCount[idx] - 1) : 0) : (frame_index + 1);
			final int[] px2 = this.partX[idx][next];
			final int[] py2 = this.partY[idx][next];
			// Each offset moves linearly within a frame: from 0 to 10 with 26-tick frames and
			// subTick 13, it is 0 + 10 * 13 / 26 = 5.
			final int subTick = this.currentTick % this.frameDuration[idx];
			if (flip) {
				int i;
				// Parts are drawn from last to first, so part 0 ends on top; when flipped,
				// horizontal offsets are subtracted from x.
				for (i = this.partCount[idx]; --i >= 0;) {
					this.drawMirrored(g, x - (px[i] + (px2[i] - px[i]) * subTick / this.frameDuration[idx]), y + (py[i] + (py2[i] - py[i]) * subTick / this.frameDuration[idx]), pi[i]);
				}
			} else {

				int i;
				for (i = this.partCount[idx]; --i >= 0;) {
					this.drawPart(g, x + (px[i] + (px2[i] - px[i]) * subTick / this.frameDuration[idx]), y + (py[i] + (py2[i] - py[i]) * subTick / this.frameDuration[idx]), pi[i]);
				}
			}
		} else if (flip) {
			int i;
			for (i = this.partCount[idx]; --i >= 0;) {
				this.drawMirrored(g, x - px[i], y + py[i], pi[i]);
			}
		} else {
			int i;
			for (i = this.partCount[idx]; --i >= 0;) {
				this.drawPart(g, x + px[i], y + py[i], pi[i]);
			}
		}
	}

	/**
	 * Draws a single region, shifted by its pivot when pivots were loaded, after clipping to a
	 * 4095-pixel square at the translated origin.
	 */
	public final void paintFrame(final Graphics g, int x, int y, final int index) {
		if ((this.flags & 0x4) != 0) {
			x -= this.pivotX[index];
			y -= this.pivotY[index];
		}
		g.setClip(0, 0, 4095, 4095);
		g.drawRegion(this.image, this.regionX[index], this.regionY[index], this.regionWidth[index], this.regionHeight[index], OmnitrixDial.transformNormal[this.transform[index]], x, y, 0);
	}

	/**
	 * x marks the flipped part's right edge, so the drawn width is subtracted from it. That width
	 * comes from regionHeight when bit 0x2 of the stored transform is set.
	 */
	private void drawMirrored(final Graphics g, final int x, final int y, final int index) {
		if (index < 0) {
			return; // an effect entry, not an image part
		}
		final int px;
		if ((this.transform[index] & 0x2) != 0) {
			px = x - this.regionHeight[index];
		} else {
			px = x - this.regionWidth[index];
		}
		g.drawRegion(this.image, this.regionX[index], this.regionY[index], this.regionWidth[index], this.regionHeight[index], OmnitrixDial.transformMirror[this.transform[index] ^ 0x1], px, y, 0);
	}

	/**
	 * Negative indices are effect entries and draw nothing.
	 */
	private void drawPart(final Graphics g, final int x, final int y, final int index) {
		if (index < 0) {
			return;
		}
		g.drawRegion(this.image, this.regionX[index], this.regionY[index], this.regionWidth[index], this.regionHeight[index], OmnitrixDial.transformNormal[this.transform[index]], x, y, 0);
	}

	/**
	 * Draws the same way as paintFrame but leaves the current clip unchanged.
	 */
	public final void drawSprite(final Graphics g, int x, int y, final int index) {
		if ((this.flags & 0x4) != 0) {
			x -= this.pivotX[index];
			y -= this.pivotY[index];
		}
		g.drawRegion(this.image, this.regionX[index], this.regionY[index], this.regionWidth[index], this.regionHeight[index], OmnitrixDial.transformNormal[this.transform[index]], x, y, 0);
	}
}
