/*
 * Draws rectangular walls around a moving point and reports when that point is close to a wall.
 * sizeChanged must run before any draw, because it sets the shared cap image and the vertical view
 * distance. Each wall keeps a random colour and its bounds. draw either draws the wall or returns
 * a push-out offset.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Wall {
	public static final float[] empty = new float[] { 0, 0 };
	private static Image upper;
	private static int hDis;

	public static void sizeChanged(int size, Random random, int horizon) {
		// The image is size*3 wide and size tall; with size 10 that is 30x10, or 300 pixels.
		Image image = Image.createImage(size * 3, size);
		hDis = horizon - 5;
		Graphics g = image.getGraphics();
		int[] pixels = new int[size * size * 3];
		g.setColor(0);
		g.fillRect(0, 0, size*3, size);
		g.setColor(0x606060);
		g.fillTriangle(0, 0,  size*3/2, size/3,  size, size);
		g.setColor(0xffffff);
		g.fillTriangle(size*3, 0, size, size,  size*2, size);
		g.fillTriangle(size*3/2, size/3,  size*3, 0,  size, size);
		image.getRGB(pixels, 0, size*3, 0, 0, size*3, size);
		for (int k = 0; k < pixels.length; k++) {
			// Opaque black becomes 0, a fully transparent pixel once the image is created with
			// alpha, so only the triangles show.
			if (pixels[k] == 0xFF000000) pixels[k] = 0;
		}
		upper = Image.createRGBImage(pixels, size * 3, size, true);
	}

	public Wall(Random random, int[] bounds) {
		color = random.nextInt(0xffffff);
		left = bounds[0];
		top = bounds[1];
		width = bounds[2];
		height = bounds[3];
	}

	private int color;
	private float top;
	private float width;
	private float height;
	private float left;

	/**
	 * Returns the shared empty array when the wall is off view or near on at most one axis, and
	 * draws the wall only in the near-on-one-axis case. When both offsets are nonzero, it returns
	 * them without drawing.
	 */
	public float[] draw(Graphics g, float x, float y, float scale) {
		if (top > y + hDis
				|| left + width < x - 50
				|| top + height < y - hDis
				|| left > x + 50)
			return empty;
		float[] location = new float[] { 0, 0 };
		if (top < y + 10 && top + height > y - 10) {
			// With top 100 and y 95, the offset is 100 - 95 - 10 = -5.
			location[1] = top - y - 10;
		}
		if (left < x + 10 && left + width > x - 10) {
			// Pushes toward the nearer side; with left 0, width 40 and x 15, the centre 20 > 15
			// gives 0 - 15 - 10 = -25.
			location[0] =
				(left + width / 2 > x)
					? left - x - 10
					: (left + width) - x + 10;
		}
		if (location[0] == 0 || location[1] == 0) {
			location = empty;
			// Adding 50 maps x - 50 and y - 50 to screen 0 before scaling. Entries 4 to 6 place a
			// 10-unit white strip and the cap at the wall's horizontal centre.
			int[] coord = new int[] { (int) Math.ceil((left - x + 50) * scale),
					(int) Math.ceil((top - y + 50) * scale),
					(int) Math.ceil(width * scale)-1,
					(int) Math.ceil(height * scale)-1,
					(int) Math.ceil((left + width / 2 - x + 45) * scale),
					(int) Math.ceil((top - y + 50) * scale),
					(int) Math.ceil((left + width / 2 - x + 50) * scale)
					};
			g.setColor(color);
			g.fillRect(coord[0], coord[1], coord[2], coord[3]);
			g.setColor(0xFFFFFF);
			g.drawRect(coord[0], coord[1], coord[2], coord[3]);
			g.fillRect(coord[4], coord[5], (int) (scale * 10), (int) (height
					* scale));
			g.drawImage(upper,
					coord[6],
					coord[5], Graphics.BOTTOM | Graphics.HCENTER);
		}
		return location;
	}
}
