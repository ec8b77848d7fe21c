package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;

/**
 * This interface exists so that the drawing methods in the Dartboard can treat OptionCards and CategoryCards
 * interchangeably.
 *
 */
public interface EntityCard extends Serializable
{
	public String getName();
	public Entity getEntity();

	public Point getPosition();
	public void setPrevPosition(final Point p);
	public void setPosition(final Point p);

	public void doneDragging(final Point center, final int minHalfSize);
	public void drag(final Point pos);

	/**
	 * Interface methods are implicitly public and abstract, so both modifiers here change nothing.
	 */
	public abstract int getID();
	public void calculateSize(final Graphics2D g);
	public void draw(final Graphics2D g);
}
