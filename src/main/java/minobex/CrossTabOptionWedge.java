package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;

/**
 * The essential differences between this and OptionWedge are:
 * --never displays as having been "disabled"
 * --only the host wedge may be dragged
 *
 */
public class CrossTabOptionWedge extends OptionWedge
{
	/**
	 * True only when this wedge shows the ring's own host Option. Such wedges can be dragged, and
	 * they are drawn without the percentage.
	 */
	public boolean isHostWedge;
	private Option host;

	/**
	 * Constructor for the CrossTabOptionWedge.
	 * @param entity that this wedge needs to display
	 * @param start where to start drawing the arc of the wedge
	 * @param length of this drawn wedge
	 * @param cw that will draw this wedge
	 * @param r1 inner radius index
	 * @param r2 outer radius index
	 * @param host Option of the host Category for this ring
	 */
	public CrossTabOptionWedge(Entity entity, float start, float length, EntityWedge cw, int r1, int r2, Option host)
	{
		super(entity, start, length, cw);

		radius1 = r1;
		radius2 = r2;

		this.host = host;
		isHostWedge = host.equals(entity);

		// The wedge never shows as disabled. The text lists start empty and are filled by
		// configureLines.
		disabled = false;
		linesOfText = new ArrayList<>();
		visibleLinesOfText = new ArrayList<>();
		textPositions = new ArrayList<>();
		textIndices = new ArrayList<>();
		proportion = new Query.Pair(1, 0.5f);
		// The label gets the ring thickness minus 5 pixels of height.
		configureLines(getName(), Config.categoryWedgeThickness-5);	// 5 pixels padding below
	}


	public void draw(CurvedText ct, Graphics2D g)
	{
		baseDraw(g);

		if(isHostWedge) {
			ct.draw(getName(), radius2, length, textAnchorIndex, g);
		} else {
			ct.draw(getName()+" "+percentText, radius2, length, textAnchorIndex, g);
		}
	}

	@Override
	public String getTooltipText(final Point pos)
	{
		String result = super.getTooltipText(pos);
		if(result != null) {
			if(isHostWedge) {
				// For the host wedge the tooltip is replaced entirely, and only when the
				// superclass produced one.
				result = getName() + " : " + getOption().getParent().getName();
			} else {
				result += " ( " + host.getName() + " : " + host.getParent().getName() + " )";
			}
		}
		return result;
	}

	@Override
	public boolean mayBeDragged()
	{
		if(isHostWedge) return true;
		return false;
	}
}
