/*
 * Represents one entity's angular band on the dartboard, running from index start to start+length
 * between two radii. buildVertices turns that span into a filled polygon, two arcs, two edge lines
 * and label anchor points, using precomputed vertices from a RadialCache. It must run before
 * drawing or hit-testing, because baseDraw, containsPoint and getTooltipText only read the shapes
 * it leaves behind. Start and length can be shifted and later restored to the ideal values
 * recorded at construction or by resetIdeals. Text wrapping and rotated labels use one static
 * FontMetrics shared by every wedge.
 */
package minobex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.List;
import java.util.Scanner;

/**
 * A base class for any radial shape on the dartboard.
 */
@SuppressWarnings("serial")
public abstract class EntityWedge implements Serializable, Comparable<EntityWedge> {
    
    private Entity entity;  // This is what controls the color
    protected HyrumPolygon mainPolygon;
    protected Point2D.Float focalPoint;
    protected Point2D.Float midPoint;
    /**
     * Current span in cache index units; the adjust and reset methods change these, and only
     * buildVertices turns them into geometry.
     */
    protected float start, length;
    /**
     * Baseline span that reset() restores; set at construction and replaced by resetIdeals().
     */
    protected float idealStart, idealLength;
    /**
     * Mid-span angle including the offset, kept as a float; buildVertices truncates it to an int
     * when it looks up label points.
     */
    protected float textAnchorIndex;
    /**
     * radius1 is the ring traced by innerArc and radius2 the ring traced by outerArc; both are
     * passed to the cache as radius keys.
     */
    protected int radius1, radius2;
    /**
     * Shared by every wedge and overwritten on each buildVertices call, so it holds whichever
     * centre was set last.
     */
    protected static final Point2D.Float windowCenter = new Point2D.Float();
    protected static final float padding = 4;
    protected Color color;
    protected List<String> linesOfText;        // The full text that could fit into a wedge
    protected List<String> visibleLinesOfText; // The subset of the above that is currently displayed
    protected List<Point2D> textPositions;        // Where the labels are drawn
    protected List<Integer> textIndices;       // Which visible lines to draw on which label index
    
    // We only need a single instance of this, referenced by lots of EntityWedges
    protected static FontMetrics fontMetrics = null;
	
    // Cached flag telling whether the text is too large for the wedge
    protected boolean textTooLarge;  
	
    /**
     * Allocated once in the constructor and updated in place by each buildVertices call.
     */
    private Arc2D.Float innerArc;
    private Arc2D.Float outerArc;
    private Line2D.Float edge1, edge2;
    
    /**
     * The ideal span starts equal to the given span. color is captured once here, while baseDraw
     * asks the entity for its colour on every paint.
     */
    protected EntityWedge(Entity entity, float start, float length) {
        this.entity = entity;
        this.start = start;
        this.length = length;
        this.idealLength = length;
        this.idealStart = start;
        mainPolygon = new HyrumPolygon();
        color = entity.getColor();
        
        innerArc = new Arc2D.Float();
        outerArc = new Arc2D.Float();
        edge1 = new Line2D.Float();
        edge2 = new Line2D.Float();
    }
    
    /**
     * Traces the polygon outward along radius1 from index0 to index0+roundedLength, then back
     * along radius2, so each ring gives roundedLength+1 points; indices wrap modulo RESOLUTION.
     * Example: with RESOLUTION 360, offset 350, start 5 and length 10, index0 is 355 and the
     * points use indices 355..359 and then 0..5.
     */
    public void buildVertices(RadialCache cache, Point _windowCenter, int offset) {
        int res = RadialCache.RESOLUTION;
        mainPolygon.reset();
        windowCenter.setLocation(_windowCenter);
        int index0 = Math.round(offset + start);
        // Adding RESOLUTION once covers offset+start down to -RESOLUTION. The modulo in the loops
        // cannot do this, because Java's % keeps a negative sign.
        if (index0 < 0){
        	index0 += res;
        }
        int roundedLength = Math.round(length); // just so we don't compute this inside the loop
        textAnchorIndex = offset + start + length / 2;
        
        for (int i = 0; i <= roundedLength; i++){
            mainPolygon.addPoint(cache.getVertex(radius1, (index0 + i) % res).x,
                    cache.getVertex(radius1, (index0 + i) % res).y);
        }
        for (int i = roundedLength; i >= 0; i--){
            mainPolygon.addPoint(cache.getVertex(radius2, (index0 + i) % res).x,
                    cache.getVertex(radius2, (index0 + i) % res).y);
        }
        mainPolygon.closePath(); // This is just in case
        
        // Screen radii are taken as the vertical gap between the centre and each ring's index-0
        // vertex; they size the arc frames below.
        float realRadius1 = _windowCenter.y - cache.getVertex(radius1, 0).y;
        float realRadius2 = _windowCenter.y - cache.getVertex(radius2, 0).y;
        
        innerArc.setFrameFromCenter(_windowCenter.x,
                _windowCenter.y,
                _windowCenter.x + realRadius1,
                _windowCenter.y + realRadius1);
        outerArc.setFrameFromCenter(_windowCenter.x,
                _windowCenter.y,
                _windowCenter.x + realRadius2,
                _windowCenter.y + realRadius2);
        
        Point2D innerStart = cache.getVertex(radius1, index0 % res);
        Point2D innerEnd = cache.getVertex(radius1, (index0 + roundedLength) % res);
        Point2D outerStart = cache.getVertex(radius2, index0 % res);
        Point2D outerEnd = cache.getVertex(radius2, (index0 + roundedLength) % res);
        
        innerArc.setAngles(innerEnd, innerStart); // need to do it this way for visual flow
        outerArc.setAngles(outerEnd, outerStart);
        
        edge1.setLine(innerEnd, outerEnd);
        edge2.setLine(innerStart, outerStart);
        
        // Label anchor on radius1 at the truncated mid-span index. For example, offset 0, start 10
        // and length 5 give 12.5, so index 12 is used.
        focalPoint = cache.getVertex(radius1, (int)textAnchorIndex);
        
        Point2D.Float outerPoint = cache.getVertex(radius2, (int)textAnchorIndex);
        double ratio = 0.5; // Relative closeness to focal point
        // Halfway between the inner and outer anchor vertices, with each offset cut to an int
        // before adding: focal x 100 and outer x 131 give 100+15=115.
        midPoint = new Point2D.Float(focalPoint.x + (int)(ratio*(outerPoint.x - focalPoint.x)),
                focalPoint.y + (int)(ratio*(outerPoint.y - focalPoint.y)));
    
    }
	
    /**
     * Fills the polygon, then outlines it with the configured border colour using the edges and
     * arcs from the last buildVertices.
     */
    protected void baseDraw(Graphics2D g){
        g.setColor(entity.getColor());
        mainPolygon.fill(g);
        g.setColor(Config.getBorderColorForEntity(entity));
        g.draw(edge1);
        g.draw(edge2);
        g.draw(innerArc);
        g.draw(outerArc);        
    }
    
	public void draw(Graphics2D g) {
	    baseDraw(g);
	}
	
	/**
	 * Hit test against the polygon from the most recent buildVertices call.
	 */
	public boolean containsPoint(Point p){
		if (mainPolygon.contains(p)){return true;}
		return false;
	}


	public Entity getEntity() {return entity;}
	
	public String toString(){
		return entity.getName();
	}
	
	public String diagnostic(){
		return getName() + " start=" + start + ", length=" + length + ", is=" + idealStart + ", il=" + idealLength;
	}

	public String getName() {
		return entity.getName();
	}
	
	public Point2D.Float getFocalPoint(){
		return focalPoint;
	}

	/**
	 * Returns null when pos lies outside the polygon, so null means there is no tooltip here.
	 */
	public String getTooltipText(Point pos) {
		String result = null;
		if (mainPolygon.contains(pos)){
			result = getName();
		}
		return result;
	}
	
	float getLength(){
		return length;
	}
	
	float getStart(){
		return start;
	}
	
	public void resetStart(float s){
		start = s;
	}
	
	/**
	 * Changes only the current length; idealLength is untouched, so reset() can undo the change.
	 */
	public void adjustLengthByDelta(float delta) {
		length += delta;
	}
	
	public void resetLength(float len) {
		length = len;
	}
	
	protected void reset(){
		length = idealLength;
		start = idealStart;
	}
	
	/**
	 * Makes the current span the new baseline for later reset() calls.
	 */
	protected void resetIdeals(){
		idealLength = length;
		idealStart = start;
	}

	/**
	 * Ordering follows the entities' own ordering, and equals below also compares by entity.
	 */
	@Override
	public int compareTo(EntityWedge o) {
		return this.getEntity().compareTo(o.getEntity());
	}
	
	protected void drawRotatedText(Graphics2D g, String text, Point pos, double angle){
	    // Rotate around pos, draw the text centered there, then rotate back
	    g.rotate(angle, pos.x, pos.y);
        // Centres the string horizontally on pos and drops it by half the ascent so it sits about
        // level with pos; setFontMetrics must have been called first.
        g.drawString(text, pos.x - (fontMetrics.stringWidth(text) / 2), pos.y + (fontMetrics.getAscent() / 2));
        g.rotate(-angle, pos.x, pos.y);
	}
	
	public static void setFontMetrics(FontMetrics fm){
	    fontMetrics = fm;
	}
	
	/**
	 * Greedy word wrap: whitespace-separated tokens are appended to the current line until the
	 * running width would pass availableWidth less one space, and then the line is flushed.
	 * linesOfText must already exist, since it is cleared first. A token wider than the limit
	 * still gets a line to itself.
	 */
	protected void configureLines(String fullText, int availableWidth){
	    linesOfText.clear();
        
        int spaceWidth = fontMetrics.stringWidth(" ");
        availableWidth -= spaceWidth;
        int width = 0;
        String currentLine = new String();
        
        Scanner s = new Scanner(fullText); // This splits it up by whitespace
        
        // The joining space is added to width only after the fit test. Example: limit 95 after the
        // space, space 5, tokens 40, 40 and 30: width 40, then 80 plus 5 gives 85, then 115 is
        // over, so "a b" is flushed and "c" starts at 30.
        while (s.hasNext()){
            String token = s.next();
            int tokenWidth = fontMetrics.stringWidth(token);
            width += tokenWidth;
            if (width > availableWidth){
                if (!currentLine.isEmpty()){
                    linesOfText.add(currentLine);
                }
                currentLine = new String(token);
                width = tokenWidth;
            } else {
                if (!currentLine.isEmpty()){
                    currentLine = currentLine + " ";
                    width += spaceWidth;
                }
                currentLine = currentLine + token;
            }
        }
        
        // The last line is always added, so text with no tokens yields one empty line.
        linesOfText.add(currentLine);            
	}	
	
	
	public abstract float getFractionOfTotalLength();
	
	/**
	 * Two wedges are equal when their entities are equal, whatever their spans or radii.
	 */
	public boolean equals(Object other){
	    boolean result = false;
	    if (other instanceof EntityWedge){
	        result = entity.equals(((EntityWedge)other).getEntity());
	    }
	    return result;
	}
	
	/**
	 * Dragging is allowed by default; subclasses can override this to refuse it.
	 */
	public boolean mayBeDragged(){
	    return true;
	}
	
}
