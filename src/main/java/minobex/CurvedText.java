package minobex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * This class wraps a Font and a Color and a RadialCache, for the purpose
 * of drawing text of the given size, in some other color, oriented curvedly
 * in each of the wedges of the dartboard.
 *
 */
public class CurvedText
{
	private RadialCache cache;
	private Point windowCenter;
	private float radius0;
	private float radius1;
	private Color color;
	private Font font;

	public CurvedText(RadialCache radialCache, Point windowCenter, Font font)
	{
		this(radialCache, windowCenter, Config.darkTextColor, font);
	}

	public CurvedText(RadialCache radialCache, Point windowCenter, Color color, Font font)
	{
		this.cache = radialCache;
		this.windowCenter = windowCenter;
		this.color = color;
		this.font = font;
	}

	/**
	 * Sets various local fields, preparatory to drawing a curved String
	 * @param i index around the dartboard circle to which we want to fit the text
	 * @param g
	 */
	private void setup(final int i, final Graphics2D g)
	{
		g.setColor(color);
		g.setFont(font);
		// Both radii are read from tick 0 of rings i-1 and i, so i must be at least 1.
		radius0 = windowCenter.y - cache.getVertex(i-1, 0).y;
		radius1 = windowCenter.y - cache.getVertex(i, 0).y;
	}

	/**
	 * Note that this is the "fitting" method that will take the given String and
	 * center it around the given middleIndex (along the circle); if it won't all fit,
	 * characters are dropped from the end until it does.
	 * @param text to try to draw
	 * @param i index around the dartboard circle to which we want to fit the text
	 * @param availableTicks number of ticks that can be used before we risk painting over the next wedge; 2000 total ticks
	 * @param middleIndex index around which the text is centered
	 * @param g
	 */
	public void draw(final String text, final int i, float availableTicks, float middleIndex, final Graphics2D g)
	{
		final boolean upsideDown;
		float radius = 0; 	// radius where the text gets drawn, between radius0 and radius1
		int charactersToUse = text.length();
		String textToRender;
		float numberOfTicksForLabel;

		setup(i, g);
		g.setFont(font);
		int textHeight = g.getFontMetrics().getHeight();

		// Example: radius0 = 100, radius1 = 130 and textHeight = 12 give 130 - (30 + 6)/2 = 112.
		// textHeight/2 is integer division.
		radius = radius1 - (((radius1 - radius0) + textHeight/2)/2);

		// Compute the length of the text that we need to fit:
		int labelLengthInPixels;
		final float circumference = (float) (2 * radius * Math.PI);
		float proportionOfCircumferenceForLabel;
		// One character is dropped per pass until the label fits. Once even the empty string has
		// been tried, the loop stops and renders whatever was last measured.
		do {
	        textToRender = text.substring(0, charactersToUse);
			labelLengthInPixels = g.getFontMetrics().stringWidth(textToRender);
			proportionOfCircumferenceForLabel = labelLengthInPixels / circumference;
			// Example: 50 pixels at radius 112 (circumference about 703.7) take about 0.071 of
			// RadialCache.RESOLUTION ticks.
			numberOfTicksForLabel = RadialCache.RESOLUTION * proportionOfCircumferenceForLabel;

			charactersToUse--;
		} while (numberOfTicksForLabel > availableTicks && charactersToUse >= 0);
		final float index = middleIndex - numberOfTicksForLabel/2;

		// Is the midpoint of this wedge below the centerpoint of the panel?
		// If yes, then we need to draw the text "upside down".
		if(cache.getVertex(0, (int)middleIndex).y > this.windowCenter.y) {
			upsideDown = true;
		} else {
			upsideDown = false;
		}

		// If the radius isn't positive, the wedge is too skinny to draw in.
		if(radius > 0) {
			drawString(textToRender, i, index, radius, labelLengthInPixels, numberOfTicksForLabel, upsideDown, g);
		}
	}


	/**
	 * Note that this is the "overflow" method. It draws the whole text centered
	 * on index 0 of the circle, without limiting the number of characters.
	 * @param text to try to draw
	 * @param i index around the dartboard circle to which we want to fit the text
	 * @param g
	 */
	public void draw(final String text, final int i, final Graphics2D g)
	{
		setup(i, g);

		// Compute the length of the text that we need to fit:
		final int labelLengthInPixels = g.getFontMetrics().stringWidth(text);
		final int textHeight = g.getFontMetrics().getHeight();
		final float radius = radius1 - (((radius1 - radius0) + textHeight/2)/2);
		if(radius > 0) {
			final float circumference = (float) (2 * radius * Math.PI);
			final float proportionOfCircumferenceForLabel = labelLengthInPixels / circumference;
			final float numberOfTicksForLabel = RadialCache.RESOLUTION * proportionOfCircumferenceForLabel;

			// The start index is negative so the label is centred on tick 0.
			final float index = - numberOfTicksForLabel / 2;

			drawString(text, i, index, radius, labelLengthInPixels, numberOfTicksForLabel, false, g);
		}
	}

	/**
	 * This helper method does the actual drawing of the centered String.
	 * @param text string to draw
	 * @param i index
	 * @param index tick at which the text starts
	 * @param radius of arc of string
	 * @param labelLengthInPixels
	 * @param numberOfTicksForLabel
	 * @param upsideDown true if the text must be drawn rotated by half a turn, running the other way
	 * @param g
	 */
	private void drawString(final String text, final int i, float index, float radius,
		final float labelLengthInPixels, final float numberOfTicksForLabel, final boolean upsideDown, final Graphics2D g)
	{
		String currentChar = "";
		Point2D.Float p1, p2;
		int letterLength;
		float numberOfTicksForCurrentChar;
		Point2D.Float tangent = new Point2D.Float();
		Point drawHere = new Point();
		int fudge = 1;
		double angle, fudge2 = 0;
		// ratio places the glyph between the inner and outer vertex. When upside down it is
		// measured from the outer radius and the index runs backwards from the far end, so the
		// rotated text still reads in order.
		float ratio = (radius - radius0)/(radius1 - radius0);
		if(upsideDown) {
			index += numberOfTicksForLabel;
			fudge = -1;
			ratio = (radius1 - radius)/(radius1 - radius0);
			fudge2 = Math.PI;
		}
		for(int j=0; j<text.length(); j++) {
			currentChar = Character.toString(text.charAt(j));	// by using string, we can measure getFontMetrics().stringWidth()
			letterLength = g.getFontMetrics().stringWidth(currentChar);
			// labelLengthInPixels is a float, so this is float division and narrow glyphs don't
			// round to zero ticks.
			numberOfTicksForCurrentChar = (letterLength / labelLengthInPixels) * numberOfTicksForLabel;

			p1 = cache.getVertex(i-1, (int) index);
			p2 = cache.getVertex(i, (int) index);
			index = index + numberOfTicksForCurrentChar * fudge;
			tangent.setLocation(p2.x-p1.x, p2.y-p1.y);
			// p1 to p2 runs outward from the centre; this angle turns each glyph to stand along
			// that direction, plus a half turn when upside down.
			angle = Math.PI - Math.atan2(tangent.x, tangent.y) + fudge2;
			drawHere.setLocation((int)(p1.x + ratio*tangent.x), (int)(p1.y + ratio*tangent.y));

			// The rotation is undone after each character so later drawing on g is not turned.
			g.rotate(angle, drawHere.x, drawHere.y);
			g.drawString(currentChar, drawHere.x, drawHere.y);
			g.rotate(-angle, drawHere.x, drawHere.y);
		}
	}
}
