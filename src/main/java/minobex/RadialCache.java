package minobex;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Claims and manages an array of x,y positions for all of the vertices in
 * the actual rendered radial bars. Used in determining whether the user is
 * hovering over a circular slice. Effectively emulates ray-casting but since we
 * actually already have the coordinates available, use them directly for
 * faster detection
 */
public class RadialCache implements Serializable
{
	/**
	 * Vertices per ring, which is also the number of angular steps in a full turn.
	 */
	public static final int RESOLUTION = 2000;
	private Point2D.Float[][] vertices;
	private static final long serialVersionUID = 42;
	/**
	 * Angular step in radians, about 0.00314 for 2000 steps.
	 */
	private static final float dt = 2 * (float) Math.PI / RESOLUTION;
	private static final int halfTurn = RESOLUTION / 2;// flips the angle so special vertices match the orientation used in setRadii

	/**
	 * Computes the vertices of every ring around the given center.
	 * @param radii Radius of each ring.  Eg, in a two ring dartboard, index 0 is the inner ring, and index 1 is the outer ring.
	 * @param offset Center point of the rings.
	 */
	public void setRadii(float[] radii, Point2D offset)
	{
		// Allocated only on the first call. Later calls must pass no more radii than the first.
		if(vertices == null)
			vertices = new Point2D.Float[radii.length][RESOLUTION];
			
		float theta = 0f;
		for(int i=0; i<RESOLUTION; i++)
		{
			float sine = (float)Math.sin(theta);
			float cosine = (float)Math.cos(theta);
			for(int j=0; j<radii.length; j++)
			{
				// Index 0 is straight above the center, and indices run clockwise on screen
				// because y grows downward. Index 500 lies to the right.
				float x = (radii[j] * sine + (float)offset.getX());
				float y = (-1f * radii[j] * cosine + (float)offset.getY());
				vertices[j][i] = new Point2D.Float(x,y);
			}
			theta += dt;
		}
	}
	
	/**
	 * Finds the (x,y) coordinates for point on a particular ring, at the specified
	 * angle.
	 * @param radiusIndex
	 * @param degree
	 * @return
	 */
	public Point2D.Float getVertex(int radiusIndex, int degree)
	{
		while(degree<0 || degree>=RESOLUTION)
		{
			// Wraps any index into range, for example -1 to 1999 and 2000 to 0. Values below -2000
			// take several passes.
			degree = (degree+RESOLUTION)%RESOLUTION;
		}
		return vertices[radiusIndex][degree];
	}
	
	/**
	 * Used to locate the coordinates of a point a given distance from a center point, at a given angle around that center.
	 * Useful for locating boundary points that are not actually contained in the RadialCache object.
	 * @param trueRadius Distance from center.
	 * @param index Angular position, in steps of which RESOLUTION make a full turn.
	 * @param offset Defines the center point of the circle.
	 * @return The (x,y) coordinate of the point described.
	 */
	public static Point2D.Float getSpecialVertex(float trueRadius, int index, Point offset) 
	{
		// With halfTurn - index and +cos, index 0 gives theta = pi, the point directly above the
		// center, and index 500 gives the right. This matches setRadii. Coordinates are rounded to
		// whole pixels.
		float theta = dt * (halfTurn-index);
		float sine = (float)Math.sin(theta);
		float cosine = (float)Math.cos(theta);
		return new Point2D.Float((Math.round(trueRadius * sine) + offset.x), (Math.round(trueRadius * cosine) + offset.y));
	}
}
