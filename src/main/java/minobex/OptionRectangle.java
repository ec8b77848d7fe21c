/*
 * Draws an option as a labeled rectangle whose bounds are kept centered on a center-of-gravity
 * point. Until initialize or calculateSize runs with a graphics context, only the center is
 * tracked. After that, moves translate the bounds and the center together. Sizing measures the
 * name in the current font, and draw initializes lazily before it fills the rectangle and writes
 * the label.
 */
package minobex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * The basic manifestation of a Categorical entity.  
 *
 */
public class OptionRectangle 
implements Serializable, Comparable<OptionRectangle> {
	/**
	 * getBounds returns this object itself, so any caller that changes it moves or resizes the
	 * card.
	 */
	protected Rectangle geometry;
	private Option entity;
	protected Color color;
	protected static final int buffer = 10;
	protected Point textPosition = new Point();
	protected Point centerOfGravity = new Point();
	private boolean initialized;
	private boolean highlighted;
	private Point prevPosition = new Point();
	private int textHeight;
	protected Font currentFont;
	private static final long serialVersionUID = 42L;
	protected static final int ROUND_RECT_DIAMETER = 20;
	protected ManifestManager mm;
	

	/**
	 * The bounds start at the minimum card size with the top-left at the origin until the
	 * rectangle is sized.
	 */
	public OptionRectangle (ManifestManager mm) {
		geometry = new Rectangle (Config.MIN_CARD_SIZE.width, Config.MIN_CARD_SIZE.height);
		initialized = false;
		highlighted = false;
		this.mm = mm;
	}
	
	public OptionRectangle (Option entity, Font f, ManifestManager mm) {
		this(mm);
		this.entity = entity;
		this.color = entity.getColor();
		this.currentFont = f;
	}

	public void scale(float d) {
		// Compound assignment truncates: width 85 scaled by 0.5 becomes 42. The top-left corner
		// stays fixed and centerOfGravity is not updated.
		geometry.width *= d;
		geometry.height *= d;
	}
	
	
	/**
	 * Adjust the size of a card.
	 */
	public void setSize(Dimension d) {
		geometry.setSize(d);	
	}

	public void setPosition(Point p) {
		// Before initialization the bounds are not yet centered, so only the center is set, and
		// calculateSize later places the bounds around it.
		if (initialized) {
			Point delta = new Point (p.x - this.centerOfGravity.x, p.y - this.centerOfGravity.y);
			drag (delta);
		}
		else
			this.centerOfGravity.setLocation(p);
	}
	
	public void drag(Point delta) {
		geometry.translate(delta.x, delta.y);
		this.centerOfGravity.translate(delta.x, delta.y);
	}
	
	public void drag(int dx, int dy) {
		geometry.translate(dx, dy);
		this.centerOfGravity.translate(dx, dy);
	}
	
	public void setBottomLeftPosition(Point loc) {
		Point p = new Point(loc);
		// For example, a bottom-left of (10, 100) on an 80 by 30 card gives a center of (50, 85),
		// using integer halves.
		p.translate(getBounds().width / 2, -getBounds().height / 2);
		setPosition(p);
	}
	
	public void setTopLeftPosition(int x, int y) {
		Point p = new Point(x, y);
		setTopLeftPosition_aux(p);
	}
	
	public void setTopLeftPosition(Point loc) {
		Point p = new Point(loc);
		setTopLeftPosition_aux(p);
	}
	
	private void setTopLeftPosition_aux(Point p) {
		// For example, a top-left of (10, 10) on an 80 by 30 card gives a center of (50, 25).
		p.translate(getBounds().width / 2, getBounds().height / 2);
		setPosition(p);
	}
	
	public Point getPosition() {
		return centerOfGravity;
	}
	
	public boolean containsPoint(Point p) {
		return this.getBounds().contains(p);
	}
	
	protected boolean isInitialized() {
		return initialized;
	}

	public Rectangle getBounds() {
		return geometry;
	}
	
	/**
	 * A null context leaves the rectangle uninitialized, so prepareToDraw tries again on the next
	 * draw.
	 */
	public void initialize(Graphics2D g) {
		if (g != null) {
			initialized = true;
			calculateSize(g);
		}
	}
	
	public void calculateSize(Graphics2D g, int mandatedWidth) {
		g.setFont(currentFont);
		FontMetrics fm = g.getFontMetrics();
		int textWidth = fm.stringWidth(getName());
		this.textHeight = g.getFontMetrics().getHeight();
		// The caller fixes the width even when the text is wider, in which case the text x offset
		// becomes negative.
		int cardWidth = mandatedWidth;
		int titleHeight = Math.max(this.textHeight + buffer,
				Config.MIN_CARD_SIZE.height);
		int cardHeight = titleHeight;
		int x = centerOfGravity.x - cardWidth / 2;
		int y = centerOfGravity.y - cardHeight / 2;
		textPosition.setLocation((cardWidth - textWidth) / 2,
				(titleHeight + this.textHeight / 2)/ 2);
		geometry.setBounds(x, y, cardWidth, cardHeight);
		// Unlike the one-argument calculateSize, this version marks the rectangle initialized
		// itself.
		initialized = true;
	}
	
	/* Also sets the position relative to the center of gravity.
	 */
	public void calculateSize(Graphics2D g) {
		g.setFont(currentFont);
		FontMetrics fm = g.getFontMetrics();
		int textWidth = fm.stringWidth(getName());
		this.textHeight = g.getFontMetrics().getHeight();
		// For example, text 50 wide with a minimum width of 80 gives width 80 and a text x offset
		// of 15. Text 16 high with a minimum height of 20 gives height 26 and a baseline offset of
		// (26 + 8) / 2 = 17.
		int cardWidth = Math.max(textWidth + buffer,
                Config.MIN_CARD_SIZE.width);
		int titleHeight = Math.max(this.textHeight + buffer,
				Config.MIN_CARD_SIZE.height);
		int cardHeight = titleHeight;
		int x = centerOfGravity.x - cardWidth / 2;
		int y = centerOfGravity.y - cardHeight / 2;
		textPosition.setLocation((cardWidth - textWidth) / 2,
				(titleHeight + this.textHeight / 2)/ 2);
		geometry.setBounds(x, y, cardWidth, cardHeight);
	}
	
	public void prepareToDraw(Graphics2D g) {
		if (! initialized) {
			initialize(g);
		}
	}

	
	public void draw(Graphics2D g)
	{
		prepareToDraw(g);
		// fill in the basic rectangle
		if (highlighted)
			g.setColor(Config.shadedColor);
		else
			g.setColor(color);
		g.fill(getBounds());
		// write the text
		g.setFont(currentFont);
		g.setColor(Config.darkTextColor);
		g.drawString(getName(), 
				geometry.x + textPosition.x, geometry.y + textPosition.y);
	}

	public void highlight() {
		highlighted = true;
	}
	
	public void highlight(boolean f) {
		highlighted = f;
	}
	
	public String getName() {
		return entity.getName();
	}
	
	public Entity getEntity() {
		return entity;
	}

	public Option getOption() {
		return entity;
	}
	
	public String toString() {
		return getName();
	}
	
	public int getBottom() {
		return getBounds().y + getBounds().height;
	}
	
	public int getTop() {
		return getBounds().y;
	}
	
	public int getLeft() {
		return getBounds().x;
	}
	
	public int getRight() {
		return getBounds().x + getBounds().width;
	}

	public boolean intersects(OptionRectangle other) {
		return this.geometry.intersects(other.getBounds());
	}
	public boolean isChanged() {
		return ! initialized;
	}

	public Point getPrevPosition() {
		return prevPosition;
	}

	public void setPrevPosition(Point prevPosition) {
		// Copies the coordinates, so the caller's point can be reused afterward.
		this.prevPosition.setLocation(prevPosition);
	}
	
	public int getID() {
		return entity.getID();
	}
	
	public OptionCard spawnCard(Graphics2D g)
	{
		// The new card copies this rectangle's center, and its constructor marks the option FREE
		// in the shared manager.
		return new OptionCard(this.entity, this.centerOfGravity, g, currentFont, mm);
	}

	@Override
	public int compareTo(OptionRectangle o) {
		return this.getEntity().compareTo(o.getEntity());
	}
}
