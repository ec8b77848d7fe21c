/*
 * Collects float vertices and draws, fills and hit-tests them through a cached Path2D; every
 * mutator drops the cache, and the transient path is rebuilt after deserialization because getPath
 * then finds it null.
 */
package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A polygon with float vertices, used for the wedges of the dartboard.
 */
public class HyrumPolygon implements Serializable
{
	private static final long serialVersionUID = 42L;
	private List<Point2D.Float> points;
	private boolean closed;
	private transient Path2D.Float path; // built from the points when first needed

	public HyrumPolygon()
	{
		points = new ArrayList<Point2D.Float>();
	}

	public void addPoint(float x, float y)
	{
		points.add(new Point2D.Float(x, y));
		path = null;
	}

	public void closePath()
	{
		closed = true;
		path = null;
	}

	public void reset()
	{
		points.clear();
		closed = false;
		path = null;
	}

	private Path2D.Float getPath()
	{
		if (path == null) {
			// Even-odd winding decides which parts of a self-crossing outline count as inside.
			path = new Path2D.Float(Path2D.WIND_EVEN_ODD, points.size() + 1);
			for (Point2D.Float p : points) {
				// The first point starts the subpath with moveTo; later points are joined by
				// lines.
				if (path.getCurrentPoint() == null)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			// With no points the path stays empty, so fill paints nothing and contains is false.
			if (closed && !points.isEmpty())
				path.closePath();
		}
		return path;
	}

	public void fill(Graphics2D g)
	{
		g.fill(getPath());
	}

	public void draw(Graphics2D g)
	{
		g.draw(getPath());
	}

	public boolean contains(Point p)
	{
		return getPath().contains(p);
	}

	public int getNumPoints()
	{
		return points.size();
	}

	public Point2D.Float getPointAt(int i)
	{
		return points.get(i);
	}
}
