package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class OptionWedge extends EntityWedge {

	/**
	 * How much text fits along the wedge. ALL draws every line, ONE draws the first line at the
	 * midpoint, TWO draws the first two lines, and NONE draws nothing.
	 */
	protected enum TextHint {ALL, ONE, TWO, NONE}; 
	
	protected Query.Pair proportion;
	protected TextHint textHint;
	protected String percentText;
	private float previousStart;	// for animation, this was the start before.
	private float previousLength;	// for animation, this was the length before.
	protected EntityWedge parentWedge; /* The parent wedge of which this is an offshoot */
	/** A value from 1 to 0, defining the amount of time that has elapsed as
	 * we animate. A value of 1, for instance, means that we've fully animated.
	 * Otherwise, we're somewhere in between starting and stopping.
	 */
	public static float animationFraction;
	protected boolean disabled;
	
	public OptionWedge(Entity entity, float start, float length, EntityWedge cw) 
	{
		super(entity, start, length);
		this.radius1 = 0;
		this.radius2 = 1;
		disabled = false;
		
		linesOfText = new ArrayList<String>();
		visibleLinesOfText = new ArrayList<String>();
		textPositions = new ArrayList<Point2D>();
		textIndices = new ArrayList<Integer>();
		
		// Placeholder proportion until updateProportion supplies the real one.
		proportion = new Query.Pair(1, 0.5f);
		// NOTE that we don't set the actual text until the geometry is set
		
		this.parentWedge = cw;

		// make the text that will represent this wedge
		configureLines(getName(), Config.optionWedgeThickness - 10);
	}
	
	public Option getOption() {
		return (Option) getEntity();
	}
	
	@Override
	public void buildVertices(RadialCache cache, Point _windowCenter, int offset) 
	{
		super.buildVertices(cache, _windowCenter, offset);

		int numLines = linesOfText.size();
		
		// recall that vertical extent can vary between cache values
		// but for now, depending on the shape, we'll say that they're constant
		
		float avgRadius = (cache.getVertex(radius1, 0).y + 
				cache.getVertex(radius2, 0).y) * 0.5f;
		// Uses only the y of vertex 0. This equals the radius only when vertex 0 lies straight
		// above the window center.
		float trueRadius = _windowCenter.y - avgRadius;
		float circumference = (trueRadius * 2f) * (float) Math.PI;
		// calculate text offsets
		float proportionOfCircumferencePerLineOfText = fontMetrics.getAscent() / circumference;
		
		// Converts the font ascent into cache indices. An ascent of 12 on a circumference of 1200
		// takes 1% of RESOLUTION.
		int clicksPerRowOfText = (int) (RadialCache.RESOLUTION * proportionOfCircumferencePerLineOfText);
		int clicksBetweenLines = clicksPerRowOfText;
		// With 3 lines and 10 clicks per row, this is 30 + 20 = 50 clicks.
		int clicksForAllText = clicksPerRowOfText * numLines +
			clicksBetweenLines * (numLines - 1);
		
		// place the text halfway between the inner and outer radius
		double ratio = 0.5;
	
		textPositions.clear();
		textIndices.clear();
		visibleLinesOfText.clear();
		updatePercentString();
		textHint = TextHint.ALL;
		
		// length-based hints
		
		if (clicksForAllText > length) {
			if (length > clicksPerRowOfText * 2)
				textHint = TextHint.TWO;
			else if (length > clicksPerRowOfText)
				textHint = TextHint.ONE;
			else
				textHint = TextHint.NONE;
		}
		
		// bump if there are an even number of lines of text; use half clicks between lines
		if (numLines % 2 == 0 || textHint == TextHint.TWO) {
			// With an even line count, or with the two middle lines under TWO, a half gap lets the
			// lines straddle the anchor instead of one sitting on it.
			textAnchorIndex += clicksBetweenLines / 2;
		}
		
		for (int i = 0; i < numLines; i++) 
		{
			// re-center the text based on the number of lines of text
			int index = ((int) textAnchorIndex) - 
					clicksBetweenLines * (numLines / 2) +
					i * clicksBetweenLines;
			textIndices.add(index);
			Point2D.Float innerPoint = cache.getVertex(radius1, index);
			Point2D.Float outerPoint = cache.getVertex(radius2, index);
			// Halfway between the inner and outer radius. The offsets are truncated to whole
			// pixels.
			textPositions.add
				(new Point2D.Float(innerPoint.x +
						(int) (ratio * (outerPoint.x - innerPoint.x)),
						innerPoint.y +
						(int) (ratio * (outerPoint.y - innerPoint.y))));
		}
	}

	@Override
	public void draw(Graphics2D g)
	{
		// Nothing is drawn until both points have been built.
		if (focalPoint == null || midPoint == null)
		{
			return;
		}
		super.draw(g);
		// rotate text so that it is pointing down-- make it readable!
		if (fontMetrics == null)
			fontMetrics = g.getFontMetrics(Config.regularFont); // must be initialized
		double angle = 0;
		// rotate all strings so they are perpendicular to the tangent,
		// thus ensuring they can most easily be read!
		Point2D.Float tangent = 
			new Point2D.Float(
					midPoint.x - focalPoint.x,
					midPoint.y - focalPoint.y);
		angle = 1.5 * Math.PI - Math.atan2(tangent.x, tangent.y);
		
		Point pos = new Point(); //recycler
		if (textHint==TextHint.ONE) //draw a single line of text
		{
			// Text on the right half of the window is turned a further 180 degrees so it does not
			// read upside down.
			if (midPoint.x > windowCenter.x) {
				angle -= Math.PI; // rotate 180 degrees
			}
			pos.setLocation(midPoint);
			
			drawRotatedText(g, linesOfText.get(0), pos, angle);
		}
		if (textHint==TextHint.TWO) //draw the first two lines of text
		{
			// Uses the middle pair of positions. With 4 positions these are 1 and 2.
			int position2 = textPositions.size() / 2;
			int position1 = position2 - 1;
			if (midPoint.x > windowCenter.x) {
				angle -= Math.PI; // rotate 180 degrees
				pos.setLocation(textPositions.get(position1));
				drawRotatedText(g, linesOfText.get(0), pos, angle);
				pos.setLocation(textPositions.get(position2));
				drawRotatedText(g, linesOfText.get(1), pos, angle);
			}
			else
			{
				//forward. draw 'backwards' so that it looks readable.
				pos.setLocation(textPositions.get(position1));
				// On the left half the order is swapped so the lines still read top to bottom
				// after rotation.
				drawRotatedText(g, linesOfText.get(1), pos, angle);
				pos.setLocation(textPositions.get(position2));
				drawRotatedText(g, linesOfText.get(0), pos, angle);
			}
		}
		if (textHint==TextHint.ALL) //draw all the lines of text that exist
		{
			if (midPoint.x > windowCenter.x) {
				// draw each line of text 180 degrees opposite
				angle -= Math.PI; // rotate 180 degrees
				for (int i = 0; i < linesOfText.size(); i++) {
					pos.setLocation(textPositions.get(i));
					drawRotatedText(g, linesOfText.get(i), pos, angle);
				}
			}
			else
			{
				//default: draw the strings so that they read properly.
				//so, in this case, draw them 'backwards' (downwards)
				for (int i = 0; i < linesOfText.size(); i++) {
					pos.setLocation(textPositions.get(i));
					drawRotatedText(g, linesOfText.get(linesOfText.size() - 1 - i), pos, angle);
				}
			}
		}
	}
	
	public String getTooltipText(Point pos) {
		String result = super.getTooltipText(pos);
		// The percent text and parent name are added only when the wedge reports a tooltip.
		if (result != null)
			result = "(" + percentText + ") " + result + " : " +
			this.getOption().getParent().getName();
		return result;
	}
	
	private void updatePercentString(){
		// frac 0.256 with raw 12 gives "12 (25.6%)" when both options are on. The text replaces
		// the last line, which configureLines always reserves.
		float frac = proportion.frac;
		int raw = proportion.raw;
		frac *= 100;
		if (Config.showPercentages && Config.showRawScores)
			percentText = String.format("%d (%2.1f%%)", raw, frac);
		if (! Config.showPercentages && Config.showRawScores)
			percentText = String.valueOf(raw);
		if (Config.showPercentages && ! Config.showRawScores)
			percentText = String.format("%2.1f%%", frac);
		if (! Config.showPercentages && ! Config.showRawScores)
			percentText = "";
		linesOfText.set(linesOfText.size() - 1, percentText);
	}
	
	public void updateProportion(Query.Pair f) {
		proportion = f;
	}
	
	public Query.Pair getProportion() {
		return this.proportion;
	}
	
	public void updateIdeals(float s, float len) {
		idealStart = s;
		idealLength = len;
	}
	
	

	public String toString() {
		return this.getName() + ", start=" + start + ", lengthh=" + length + " / ";
	}
	
	@Override
	protected void configureLines(String fullText, int availableWidth)
	{
		super.configureLines(fullText, availableWidth);
		// Reserves a last line that updatePercentString overwrites on every buildVertices.
		linesOfText.add("%");
	}

	public void setPreviousStart(float previousStart) {
		this.previousStart = previousStart;
	}

	public void setPreviousLength(float previousLength) {
		this.previousLength = previousLength;
	}
	
	 
	public void animate()
	{
		// Moves linearly from the previous values to the ideal ones. Start 10, ideal 30 and
		// fraction 0.25 give 15. The fraction is static, so all wedges move together.
		this.start = previousStart + (idealStart - previousStart) * animationFraction;
		this.length = previousLength + (idealLength - previousLength) * animationFraction;
	}
	
	public boolean matches(Option o) {
		return this.getOption().equals(o);
	}
	
	public float getFractionOfTotalLength() {
		// Based on the ideal length, not the animated one. parentWedge must be set.
		return idealLength / parentWedge.getLength();
	}
	
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		// Re-enabling restores the option's computed color.
		if (disabled)
			color = Config.disabledColor;
		else
			color = getOption().getColor();
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	@Override
	public boolean mayBeDragged() {
		//May be dragged iff is enabled.
		return ! isDisabled();
	}

	public CategoryWedge getParentWedge() //NB casts EntityWedge as CategoryWedge
	{
		// Throws ClassCastException if the parent wedge is not a CategoryWedge.
		return (CategoryWedge) parentWedge;
	}
	
	public String diagnostic() {
		return super.diagnostic() + ", proportion " + proportion;
	}
	
	public void scaleProportion(float total) {
		// Changes the Pair given to updateProportion in place, so any other holder sees it. Each
		// call divides again: 0.5 with total 2 gives 0.25, then 0.125.
		proportion.frac /= total;
	}
}
