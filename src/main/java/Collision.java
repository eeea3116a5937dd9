import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine utilities: resources, saved arrays, random, 256-step angles, corner boxes and drawing helpers.
 */
public final class Collision
{
	private static final Random random = new Random();

	// sin of 0..64 steps (a quarter of the 256-step circle), scaled by 1 << 14
	private static final int[] sineTable =
	{
		0, 402, 804, 1205, 1606, 2006, 2404, 2801,
		3196, 3590, 3981, 4370, 4756, 5139, 5520, 5897,
		6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765,
		9102, 9434, 9760, 10080, 10394, 10702, 11003, 11297,
		11585, 11866, 12140, 12406, 12665, 12916, 13160, 13395,
		13623, 13842, 14053, 14256, 14449, 14635, 14811, 14978,
		15137, 15286, 15426, 15557, 15679, 15791, 15893, 15986,
		16069, 16143, 16207, 16261, 16305, 16340, 16364, 16379,
		16384
	};

	private static final int SCREEN_W = 320;
	private static final int SCREEN_H = 240;

	private static int[] rgbBuffer;  // reused by fillTranslucentRect

	private Collision()
	{
	}

	// ── Resources ──

	public static Image loadImage(String name)
	{
		try
		{
			// read through the class path, as openStream does, so any class loader finds it
			return Image.createImage(openStream(new StringBuffer(name).append(".png").toString()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static DataInputStream openStream(String name) throws IOException
	{
		// With a leading slash, getResourceAsStream reads from the root of the JAR, not this
		// class's package.
		String path = new StringBuffer("/").append(name).toString();
		InputStream in = Collision.class.getResourceAsStream(path);
		if (in == null)
		{
			// A missing resource becomes an IOException naming the path, not a null stream.
			throw new IOException(path);
		}
		return new DataInputStream(in);
	}

	// ── Saved arrays: length then elements, null as length -1 ──

	public static void writeShorts(short[] a, DataOutputStream out) throws Exception
	{
		if (a == null)
		{
			// -1 stands for null; the read side returns null for any negative length.
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++)
		{
			out.writeShort(a[i]);
		}
	}

	public static short[] readShorts(DataInputStream in) throws Exception
	{
		int n = in.readInt();
		if (n < 0)
		{
			return null;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++)
		{
			a[i] = in.readShort();
		}
		return a;
	}

	public static void writeInts(int[] a, DataOutputStream out) throws Exception
	{
		if (a == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++)
		{
			out.writeInt(a[i]);
		}
	}

	public static int[] readInts(DataInputStream in) throws Exception
	{
		int n = in.readInt();
		if (n < 0)
		{
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++)
		{
			a[i] = in.readInt();
		}
		return a;
	}

	public static void writeShortMatrix(short[][] m, DataOutputStream out) throws Exception
	{
		if (m == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(m.length);
		for (int i = 0; i < m.length; i++)
		{
			// Rows go through writeShorts, so a null row survives the round trip.
			writeShorts(m[i], out);
		}
	}

	public static short[][] readShortMatrix(DataInputStream in) throws Exception
	{
		int n = in.readInt();
		if (n < 0)
		{
			return null;
		}
		short[][] m = new short[n][];
		for (int i = 0; i < n; i++)
		{
			m[i] = readShorts(in);
		}
		return m;
	}

	// ── Random ──

	/** A value in lo..hi, both ends included. */
	public static int randomRange(int lo, int hi)
	{
		if (hi <= lo)
		{
			return lo;
		}
		// When hi <= lo the result is lo, and the generator is not used.
		return lo + random.nextInt(hi - lo + 1);
	}

	/** True with percent/100 probability. */
	public static boolean chance(int percent)
	{
		return chance(percent, 100);
	}

	/** True with n/outOf probability. */
	public static boolean chance(int n, int outOf)
	{
		if (n <= 0)
		{
			return false;
		}
		// When n is at or above outOf the result is true, and no number is drawn.
		if (n >= outOf)
		{
			return true;
		}
		return random.nextInt(outOf) < n;
	}

	public static int randomElement(short[] a)
	{
		// a must not be empty: nextInt(0) throws.
		return a[random.nextInt(a.length)];
	}

	// ── Angles: 256 steps, 0 = +x, 64 = +y (down) ──

	/** sin of a 256-step angle, scaled by 1 << 14. */
	private static int sin(int angle)
	{
		// Any int works: the mask wraps it into 0..255, so -1 becomes 255. The quarter table then
		// covers the rest by symmetry.
		angle &= 255;
		if (angle <= 64)
		{
			return sineTable[angle];
		}
		if (angle <= 128)
		{
			return sineTable[128 - angle];
		}
		if (angle <= 192)
		{
			return -sineTable[angle - 128];
		}
		return -sineTable[256 - angle];
	}

	private static int cos(int angle)
	{
		// cos is sin a quarter turn, 64 steps, ahead.
		return sin(angle + 64);
	}

	/** The angle of (dx, dy), 0..255; (0, 0) gives 0. */
	public static int angleTo(int dx, int dy)
	{
		// Long values keep the products with table entries up to 16384 from overflowing, and keep
		// -Integer.MIN_VALUE positive.
		long ax = dx < 0 ? -(long) dx : dx;
		long ay = dy < 0 ? -(long) dy : dy;
		// Smallest t in 0..64 with ax*sin(t) - ay*cos(t) >= 0, i.e. t at or past the vector's angle.
		int lo = 0;
		int hi = 64;
		while (lo < hi)
		{
			int mid = (lo + hi) >> 1;
			// sineTable[64 - mid] is cos(mid).
			if (ax * sineTable[mid] - ay * sineTable[64 - mid] >= 0)
			{
				hi = mid;
			}
			else
			{
				lo = mid + 1;
			}
		}
		int t = lo;
		if (t > 0)
		{
			// Keep the nearer of t-1 and t: compare sin(t - a) with sin(a - (t-1)).
			long past = ax * sineTable[t] - ay * sineTable[64 - t];
			long before = ay * sineTable[65 - t] - ax * sineTable[t - 1];
			if (past > before)
			{
				t--;
			}
		}
		// t is the first-quadrant angle, and the signs fold it into the others: dx -5, dy 5 gives
		// t 32 and returns 96.
		if (dx >= 0)
		{
			return dy >= 0 ? t : (256 - t) & 255;
		}
		return dy >= 0 ? 128 - t : 128 + t;
	}

	/** round(length * cos(angle)). */
	public static int xComponent(int length, int angle)
	{
		return scaleRound(length * cos(angle));
	}

	/** round(length * sin(angle)). */
	public static int yComponent(int length, int angle)
	{
		return scaleRound(length * sin(angle));
	}

	// Divides by 1 << 14, rounding half away from zero.
	private static int scaleRound(int v)
	{
		// Example: xComponent(10, 32) is 10 * 11585 = 115850; adding 8192 and dividing by 16384
		// gives 7. length * 16384 must fit an int, so lengths stay below 131072.
		return (v >= 0 ? v + 8192 : v - 8192) / 16384;
	}

	/**
	 * Whether (px, py) lies in front of (x, y) facing angle: along the facing axis 0..along, and
	 * at most across from that axis.
	 */
	public static boolean inRange(int angle, int x, int y, int along, int across, int px, int py)
	{
		long dx = px - x;
		long dy = py - y;
		int c = cos(angle);
		int s = sin(angle);
		// a is the distance along the facing and p the distance across it, both scaled by 1 << 14;
		// that is why along and across are shifted before comparing.
		long a = dx * c + dy * s;
		long p = dy * c - dx * s;
		if (p < 0)
		{
			p = -p;
		}
		return a >= 0 && a <= (long) along << 14 && p <= (long) across << 14;
	}

	// ── Corner boxes {x1, y1, x2, y2} ──

	public static void translate(short[] box, int dx, int dy)
	{
		box[0] = (short) (box[0] + dx);
		box[1] = (short) (box[1] + dy);
		box[2] = (short) (box[2] + dx);
		box[3] = (short) (box[3] + dy);
	}

	/** Overlap of two corner boxes; touching edges do not count. */
	public static boolean intersects(short[] a, short[] b)
	{
		// Comparisons are strict: boxes that share an edge do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** Point in box, x1/y1 included, x2/y2 excluded. */
	public static boolean contains(int x, int y, int x1, int y1, int x2, int y2)
	{
		return x >= x1 && x < x2 && y >= y1 && y < y2;
	}

	public static boolean contains(int x, int y, short[] box)
	{
		return contains(x, y, box[0], box[1], box[2], box[3]);
	}

	// ── Drawing ──

	/** Fills with the alpha of argb, clipped to the screen. */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		// Alpha 0 draws nothing.
		if ((argb >>> 24) == 0)
		{
			return;
		}
		// Clipped to the screen: x -10 with w 30 becomes x 0, w 20.
		if (x < 0)
		{
			w += x;
			x = 0;
		}
		if (y < 0)
		{
			h += y;
			y = 0;
		}
		if (x + w > SCREEN_W)
		{
			w = SCREEN_W - x;
		}
		if (y + h > SCREEN_H)
		{
			h = SCREEN_H - y;
		}
		if (w <= 0 || h <= 0)
		{
			return;
		}
		int n = w * h;
		// The buffer only grows and is reused, so it may be longer than n; only w * h entries are
		// filled and read.
		if (rgbBuffer == null || rgbBuffer.length < n)
		{
			rgbBuffer = new int[n];
		}
		for (int i = 0; i < n; i++)
		{
			rgbBuffer[i] = argb;
		}
		// an RGB image with alpha blends where the device's drawRGB only copies
		g.drawImage(Image.createRGBImage(rgbBuffer, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The same for a {x, y, width, height} rect. */
	public static void fillTranslucentRect(Graphics g, short[] rect, int argb)
	{
		fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], argb);
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor)
	{
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** A damage number centred in r[1], r[2], r[3] x r[4]; r[0] 0 is red, else yellow. */
	public static void drawNumber(Graphics g, Font font, String digits, int[] r)
	{
		Font old = g.getFont();
		g.setFont(font);
		int x = r[1] + (r[3] >> 1);
		int y = r[2] + ((r[4] - font.getHeight()) >> 1);
		drawOutlinedString(g, digits, x, y, Graphics.TOP | Graphics.HCENTER,
				r[0] == 0 ? 0xff3030 : 0xffff00, 0);
		g.setFont(old);
	}

	public static void clearScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_W, SCREEN_H);
	}

	/**
	 * Draws text in rect {x, y, w, h} from y + offset down: '&' ends a line, long lines wrap by
	 * character, "<...>" is drawn in headColor. Returns the text's total height.
	 */
	public static int drawScrollingText(Graphics g, String text, int offset, short[] rect, int anchor, int color, int headColor)
	{
		Font font = g.getFont();
		int lineHeight = font.getHeight() + 2;
		int y = rect[1] + offset;
		int lines = 0;
		// At the end the clip is set to the whole screen, not back to what it was.
		g.setClip(rect[0], rect[1], rect[2], rect[3]);

		int start = 0;        // first char of the current line in text
		int width = 0;        // width of the current line, brackets excluded
		boolean head = false; // inside "<...>" at the current char
		boolean lineHead = false; // inside "<...>" at the start of the current line
		int len = text.length();
		for (int i = 0; i <= len; i++)
		{
			// A virtual '&' after the last char flushes the last line.
			char c = i < len ? text.charAt(i) : '&';
			if (c == '&')
			{
				// A text ending in '&' adds no empty line there, but "&&" in the middle gives one.
				if (i < len || i > start)
				{
					drawTextLine(g, font, text, start, i, lineHead, y + lines * lineHeight, rect, anchor, width, color, headColor);
					lines++;
				}
				start = i + 1;
				width = 0;
				lineHead = head;
				continue;
			}
			if (c == '<' || c == '>')
			{
				// The brackets only switch the colour and take no width.
				head = c == '<';
				continue;
			}
			int cw = font.charWidth(c);
			// The width > 0 test lets a char wider than the rect sit alone on a line instead of
			// leaving an empty one.
			if (width + cw > rect[2] && width > 0)
			{
				drawTextLine(g, font, text, start, i, lineHead, y + lines * lineHeight, rect, anchor, width, color, headColor);
				lines++;
				start = i;
				width = 0;
				// lineHead carries an open '<' across a wrap, so the next line starts in
				// headColor.
				lineHead = head;
			}
			width += cw;
		}

		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// The height counts lines skipped for lying outside the rect too, so callers can measure
		// the text for scrolling.
		return lines * lineHeight;
	}

	// Draws text[start..end) at y, switching to headColor between '<' and '>'.
	private static void drawTextLine(Graphics g, Font font, String text, int start, int end, boolean head,
			int y, short[] rect, int anchor, int width, int color, int headColor)
	{
		// Lines wholly above or below the rect are not drawn but are still counted by the caller.
		if (y + font.getHeight() <= rect[1] || y >= rect[1] + rect[3])
		{
			return;
		}
		// Centring uses the bracket-free width passed in.
		int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) - (width >> 1) : rect[0];
		int from = start;
		for (int i = start; i <= end; i++)
		{
			// A virtual '<' at the end flushes the last run.
			char c = i < end ? text.charAt(i) : '<';
			if (c == '<' || c == '>')
			{
				if (i > from)
				{
					g.setColor(head ? headColor : color);
					g.drawSubstring(text, from, i - from, x, y, Graphics.TOP | Graphics.LEFT);
					x += font.substringWidth(text, from, i - from);
				}
				// The sentinel does not change the colour.
				if (i < end)
				{
					head = c == '<';
				}
				from = i + 1;
			}
		}
	}
}
