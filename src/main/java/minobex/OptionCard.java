/*
 * Places an option's card on a board and stores its position as an offset from the board center
 * divided by the board radius. Cards built from a location or from another card mark their option
 * FREE in the shared ManifestManager, start at a zero offset and size themselves. The offset is
 * recomputed on the first draw before sizing and after each drag. respondToResize turns it back
 * into absolute coordinates, and equality compares only the options.
 */
package minobex;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;

import minobex.Entity.EntityManifestation;

/**
 * A card that may be manifested on a ward board. 
 * Not reconfigurable.
 *
 */
public class OptionCard extends OptionRectangle implements EntityCard {
	
	/**
	 * An object that encapsulates a card's properties that define it in 
	 * terms of local coordinates, rather than absolute ones. 
	 */
	public class Essence {
		protected Point2D.Float proportionalDistanceFromCenter;
		private Option entity;
		
		@Override
		public String toString() {
			return entity.getCardLabel();
		}
		
		public Option getOption() {
			return entity;
		}
	}
	
	protected Point2D.Float proportionalDistanceFromCenter;// x, y relative to center of board

	/**
	 * Sets neither a location nor a proportional offset; the other two constructors set both.
	 */
	public OptionCard(Option entity, Font f, ManifestManager mm) {
		super(entity, f, mm);
	}
	
	public OptionCard(Option entity, Point loc, Graphics2D g, Font f, ManifestManager mm)
	{
		this(entity, f, mm);
		addManifestation(EntityManifestation.FREE);
		centerOfGravity.setLocation(loc);
		proportionalDistanceFromCenter = new Point2D.Float();
		initialize(g);
	}
	
	public OptionCard(OptionCard copy, Graphics2D g, Font f, ManifestManager mm) {
		this(copy.getOption(), f, mm);
		addManifestation(EntityManifestation.FREE);
		centerOfGravity.setLocation(copy.centerOfGravity);
		proportionalDistanceFromCenter = new Point2D.Float();
		initialize(g);
	}
	
	public void draw(Graphics2D g)
	{
		prepareToDraw(g);
		g.setColor(Config.dropShadowColor);
		// The shadow is drawn first, 5 pixels right and down, so the card fill covers all of it
		// except the offset edge; the border is drawn last so it stays on top of the fill.
		g.fillRoundRect(geometry.x + 5, geometry.y + 5, geometry.width, geometry.height, ROUND_RECT_DIAMETER, ROUND_RECT_DIAMETER);
		g.setColor(color);
		g.setFont(currentFont);
		g.setStroke(Config.regularLine);
		// draw the card
		g.fillRoundRect(geometry.x, geometry.y, geometry.width, geometry.height, ROUND_RECT_DIAMETER, ROUND_RECT_DIAMETER);
		// write the text
		g.setColor(Config.darkTextColor);
		g.drawString(getName(), 
				geometry.x + textPosition.x, geometry.y + textPosition.y);
		g.setColor(Config.cardBorderColor);
		g.drawRoundRect(geometry.x, geometry.y, geometry.width, geometry.height, ROUND_RECT_DIAMETER, ROUND_RECT_DIAMETER);
	}
	
	
	public void draw(Graphics2D g, Point center, int radius) {
		// The offset is taken from the current center only while the card is unsized, because the
		// draw call below initializes it when given a graphics context.
		if (! isInitialized())
			adjustProportionFromCenter(center, radius);
		this.draw(g);
	}
	
	private void adjustProportionFromCenter(Point center, int radius) {
		Point distanceFromCardToCenter = new Point(centerOfGravity.x - center.x, centerOfGravity.y - center.y);
		// For example, a card centered at (300, 200) on a board centered at (200, 200) with radius
		// 100 gets the offset (1.0, 0.0).
		proportionalDistanceFromCenter.x = (float)distanceFromCardToCenter.x / radius;
		proportionalDistanceFromCenter.y = (float)distanceFromCardToCenter.y / radius;
	}
	
	public void respondToResize(Point2D center, int radius) {
		// Continuing that example, a board center of (400, 300) with radius 50 puts the card
		// center at (450, 300), rounded to whole pixels by Point.
		centerOfGravity.setLocation(
				center.getX() + (proportionalDistanceFromCenter.x * radius),
				center.getY() + (proportionalDistanceFromCenter.y * radius));
		adjustPositionFromCenterOfGravity();
	}

	public void doneDragging(Point center, int radius) {
		adjustProportionFromCenter(center, radius);
	}
	
	private void adjustPositionFromCenterOfGravity() {
		int x = centerOfGravity.x - geometry.width / 2;
		int y = centerOfGravity.y - geometry.height / 2;
		geometry.setLocation(x, y);
	}
	
	public void addManifestation(EntityManifestation man) {
		mm.addManifestation(getOption(), man);
	}
	
	public String getTooltipText() {
		return getName() + " : " + getOption().getParent().getName();
	}
	/**
	 * Uses the card label instead of the entity name, and calculateSize measures this label to set
	 * the card width.
	 */
	public String getName() {
		return getOption().getCardLabel();
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof OptionCard)
			if (this.getOption().equals(((OptionCard) other).getOption()))
				result = true;
		return result;
	}
	
	public Essence extractEssence() {
		Essence result = new Essence();
		result.entity = this.getOption();
		// A new point is filled rather than sharing the card's point, so later drags leave the
		// essence unchanged.
		result.proportionalDistanceFromCenter = new Point2D.Float();
		result.proportionalDistanceFromCenter.setLocation
			(this.proportionalDistanceFromCenter);
		return result;
	}
}
