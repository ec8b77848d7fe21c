package minobex;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
 * The Swing-compatible representation of a dartboard view.
 */
public class DartboardWidget extends JPanel {
    /** The MINOBEX Category-Option tree to edit. */
    protected Ward ward;
    
    /** Query that uses data in {@link #ward}. */
    protected Query query;
    
    /** A mapping of {@link minobex.Entity}s to {@link minobex.Entity.EntityManifestation}s
     * that is used to populate views with {@link minobex.EntityCard}s and {@link minobex.EntityWedge}s.
     */
    public ManifestManager manifests;

    protected Map<Integer, AbstractCategoryWedge> wedges;
    protected List<CategoryCard> categoryCards;
    protected Vector<OptionCard> optionCards;
    
    private static final long serialVersionUID = 42L;
    
    /** Outside "spokes" are tricky b/c they're rotators of anything. */
    protected RadialCache cache;

    /** Current size of the Swing window to which this widget is associated. */
    protected Dimension windowSize;
    
    /** Used to determine "minimum" radius to find segregation radius for circle view and everything else */
    protected int minHalfSize;

    /** Indicates the arrangement of the underlying MINOBEX Category-Option tree has changed. */
    protected boolean dirty;

    /** This is inner radius of the white band. */
    protected float innerRadius;
    
    /** This is the outer radius of the white band. */
    protected float outerRadius;
    
    /** These are the radii for each of the rings, from the inside out. <br>
     * [0] is the inner radius for the white band, and [1] is the outer radius of the white band. */
    protected float[] radii;
    
    protected Point center;
    
    /** Indicates the rotational leeway of the CategoryWedges.
     * 
     * Only the OptionWedges should move, for efficient use of space.
     * However, if we want everyone to have a chance to revolve,
     * then all CategoryWedges and their corresponding OptionWedges must have their own internal "leeway"
     * so that we can manually center them when we want to.
     * Yes, that's right, I said manually!
     */
    protected int spinFactor;

    /** Determines if the wedges are actively rotating. */
    protected boolean spinning;

    /** Draw ringBorders only when we're dragging in or out of the ring. */
    protected boolean drawRingBorders;
    
    /** This gets updated to control the extent to which normal EntityWedges animate/morph
     * from one length to another.  It ranges from 0 to 1.
     * The basic formula for the resulting extent of any wedge:<br>
     * newLength = length * animationRation<br>
     * By convention, it is equal to the resulting size / the original size.
     */
    private float animationRatio;

    /** Flag to determine if things are currently animating. */
    private boolean currentlyAnimating;

    /** Special timer used to control changing EntityWedge {@link #animationRatio} and rebuilding EntityWedges. */
    protected Timer timer;

    /** Like {@link #timer}, but used for the query animation of the option wedges. */
    protected Timer timer2;
    
    protected DartboardMouseHandler mouse;

    protected boolean firstTime;

    protected boolean staleQuery; // This determines if things should be animated or not.

    protected enum AnimationStyle {
        GROW,
        SHRINK
    }

    /** Valid start states for resizing wedges. */
    private enum RadiusDragState {
        CAN_DRAG_INNER, CAN_DRAG_OUTER, DRAGGING_INNER, DRAGGING_OUTER, NONE
    };
    
    protected EntityCard selectedCard;
    
    protected Entity.EntityManifestation previousState; // The state the Entity was in before interacting with it in the widget

    /** Scale of page in this canvas. Default is 1.0 (i.e., no zoom). */
    protected float zoomScale;

    /** Amount to shift page if scrolling. Default is an x,y pair of (0,0), corresponding
     * to no panning at all. */
    protected Point panFactor;

    /** Ordered list of snapshots associated with this canvas, in order from least-recently-added
     * to most-recently-added. */
    private List<Snapshot> snapshots;

    /** Currently selected snapshot. */
    private Snapshot selectedSnapshot;

    /** The texture that fills in the background. */
    private Paint backgroundTexture;
    
    /** The current font to use on this canvas. It will have a size to match
     * the current expectation of the zoom factor, {@link #zoomScale}, for this canvas. */
    protected Font preferredFont;

    /** A stroke with a width set via the current expectation of the zoom factor,
     * {@link #zoomScale}, for this canvas. */
    protected Stroke preferredLineWidth;
    
    /** Unique identification for this widget. Currently, it doubles as the time object ID for the widget. */
    private Calendar ID;
    
    /**
     * An empty constructor so that subclasses don't have to call
     * <code>super(ward)</code>.
     */
    protected DartboardWidget() {
        // This constructor leaves ward, radii, manifests and every collection null. A subclass
        // must set them up and call init() itself, since init() reads ward and radii.
        selectedCard = null;
        selectedSnapshot = null;
    }

    /**
     * Constructor that takes in the {@link Ward} that was set up by the user.
     * 
     * @param ward
     *            This of {@link minobex.Ward} tree on which the query is being
     *            built.
     */
    public DartboardWidget(Ward ward) {
        this.ward = ward;
        manifests = new ManifestManager(ward);
        query = new Query(ward, manifests);
        radii = new float[Config.totalNumberOfRadii];
        init();
    }

    /**
     * Constructor that clones a new widget with different master Ward.
     * @param ward
     * @param parent
     */
    public DartboardWidget(Ward ward, DartboardWidget parent) {
        this.ward = ward;
        manifests = new ManifestManager(ward, parent.manifests);
        query = new Query(ward, manifests);
        radii = new float[Config.totalNumberOfRadii];
        init();

        // Kill clutter, but hang on to what we need
        optionCards.clear();
        categoryCards.clear();
        cloneOptionCards(parent.getOptionCards());
        categoryCards.addAll(parent.categoryCards);
    }

    public Calendar getID() {
        return ID;
    }
    
    protected void setFontAndLineThickness() {
    	preferredFont = Config.regularFont;
    	preferredLineWidth = Config.regularLine;
    }
    
    /**
     * Initializes data for building draw-able objects out of MINOBEX entities and
     * populates the dartboard with a white band already set up. It also sets up
     * an event-handling mechanism that allows users to move the ward around.
     * 
     * @see minobex.Ward
     */
    protected void init() {
    	ID = Calendar.getInstance();
        wedges = new HashMap<Integer, AbstractCategoryWedge>();
        optionCards = new Vector<OptionCard>();
        categoryCards = new ArrayList<CategoryCard>();
        snapshots = new LinkedList<Snapshot>();
        cache = new RadialCache();
        // The font must be set before beTheActiveCanvas and before cards are built, since both use
        // preferredFont.
        setFontAndLineThickness();
        setInitialSpinFactor();
        spinning = false;
        dirty = false;
        drawRingBorders = false;
        currentlyAnimating = false;
        firstTime = true;
        staleQuery = true;
        zoomScale = 1.0f;
        panFactor = new Point();
        beTheActiveCanvas();
        mouse = new DartboardMouseHandler();
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(mouse);
        
		// The texture path is resolved against the working directory. If reading or building the
		// texture fails for any reason, the board falls back to a solid colour.
		try {
            // Load background texture from file
			BufferedImage bi = ImageIO.read(new File("images/bkgd_texture.jpg"));
	        backgroundTexture = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(this), bi.getHeight(this)));
        } catch (Exception e) {
        	// No usable file: revert to solid color
        	backgroundTexture = Config.backgroundColor;
        }        

        // Create a CategoryCard for every docked Category.
        for (Category c : ward.getAllCategories()) {
        	if (manifestsAs(c, Entity.EntityManifestation.DOCKED)) {
	            CategoryCard cc = new CategoryCard(c, this, preferredFont);
	            categoryCards.add(cc);
        	}
        }
        
        recalibrateWedges();
        
        resize();

        // staleQuery is true here, so the initial query always runs.
        maybeRunQuery(true);
    }

    /**
     * Defines the initial radial axis of the MINOBEX tree.
     */
    protected void setInitialSpinFactor() {
    	spinFactor = 0;
    }
    
    /**
     * Standard resize method.
     * <p>
     * After a window is resized, all rings are resized to their proportion of
     * how they were before the resize. One way to carry this out is to provide
     * a custom ResizeListener which calls this method after confirming that the
     * widget's containing window has been resized.
     */
    protected void resize() {
        int optionWedgeThickness;
        int totalWedgeThickness;
        
        // Before Swing has laid the panel out, getSize() is 0 x 0. The first call from init() then
        // gives minHalfSize 0 and clamps outerRadius to the total wedge thickness. draw() sees the
        // real size later and calls resize again while firstTime is still true, so the radii are
        // refitted to the window.
        windowSize = getSize();
        if (firstTime) {
        	// Starting off:  fix innerRadius and outerRadius in tandem with category card sizes
        	totalWedgeThickness = Config.optionWedgeThickness +
        			Config.distanceBetweenCategoryAndOptionWedge +
            		Config.categoryWedgeThickness;        	
        	optionWedgeThickness = Config.optionWedgeThickness;
        	
        	// Center determined by simplest dimension
        	minHalfSize = Math.min(windowSize.width, windowSize.height) / 2;
        	// The ring is never thinner than the wedges it holds. For a 800 x 600 window,
        	// minHalfSize is 300 and the outer radius is 300 minus the edge margin, unless that is
        	// below the total wedge thickness.
        	outerRadius = Math.max(minHalfSize - Config.distanceBetweenWindowEdgeAndOuterRadius, totalWedgeThickness);
        	innerRadius = outerRadius - totalWedgeThickness;
        } else {
        	// Pre-existing:  keep the current ring thickness
        	optionWedgeThickness = (int)(outerRadius - innerRadius -
        			Config.distanceBetweenCategoryAndOptionWedge -
        			Config.categoryWedgeThickness);
        }
        setupRadii(optionWedgeThickness);

        // Paging over to new center must be carefully handled
        center = new Point(windowSize.width / 2 + panFactor.x,
        				   windowSize.height / 2 + panFactor.y);

        cache.setRadii(radii, center);
        for (OptionCard c : optionCards) {
        	// OptionCards only care about innerRadius:
        	// they toggle states around it.
        	if (manifestsAs(c.getOption(), Entity.EntityManifestation.QUERY)) {
        		c.respondToResize(center, (int)innerRadius);
        	} else {
        		c.respondToResize(center, minHalfSize);
        	}
        }
        
        // All OptionCards and all CategoryCards are inherently scalable:
        // they should stay on the same horizontal bands.
        for (CategoryCard c : categoryCards) {
            c.respondToResize(center, minHalfSize);
        }
        dirty = true;
    }
    
    /**
     * Function to generate the appropriate radii after calibrating for window size. This function is provided
     * as an overridable hook for other Dartboard subclasses.
     * @param optionWedgeThickness The thickness to use for option wedges.
     */
    protected void setupRadii(int optionWedgeThickness) {
    	// Only radii[] is scaled by zoomScale. innerRadius and outerRadius stay in unzoomed
    	// pixels.
    	radii[0] = innerRadius * zoomScale;
        radii[1] = radii[0] + optionWedgeThickness * zoomScale;
        radii[2] = radii[1] + Config.distanceBetweenCategoryAndOptionWedge * zoomScale;
        radii[3] = radii[2] + Config.categoryWedgeThickness * zoomScale;
    }

    /** Rebuilds all the EntityWedges after the axis have been
     * recalculated by spinFactor and whatever other aspect of
     * the MINOBEX data changed that necessitated the build.
     */
    protected void rebuildWedges() {
        for (AbstractCategoryWedge fw : wedges.values()) {
            fw.buildVertices(cache, center, spinFactor);
        }
        
        // With no wedges, the ring borders are drawn so the empty band stays visible.
        if (wedges.size() == 0) {
            drawRingBorders = true;
        } else {
            drawRingBorders = false;
        }
    }

    /**
     * When {@link #ward} changes on the outside the {@link minobex.Ward} tab,
     * we only need to recalibrate the top-level {@link CategoryWedge}s. The
     * {@link OptionWedge}s represent subjective knowledge, so they don't contain any
     * hard-coded content based on the Ward tree alone.
     */
    public void wardChanged() {
        recalibrateWedges();
    }

    /**
     * Adds an {@link minobex.EntityWedge} to the hash table of {@link #wedges}.
     * @param cw
     */
    protected void add(AbstractCategoryWedge cw) {
        wedges.put(cw.getEntity().getID(), cw);
    }

    /**
     * Adds an {@link minobex.OptionCard} to the vector of {@link #optionCards}.
     * @param oc
     */
    public void add(OptionCard oc) {
    	optionCards.add(oc);
    }
    
    /**
     * Lays waste to all wedges and rebuilds them from scratch.
     */
    protected void atomicSledgehammer() {
        wedges.clear();
        staleQuery = true;
        resize();
        recalibrateWedgesWithoutDrawing();
        maybeRunQuery(true);
    }

    /**
     * When a row or column in the Ward tree is added or removed, the
     * corresponding CategoryWedge is recalibrated with recalibrateWedges().
     * Actually, this is usually out of propinquity.  OptionWedges don't move
     * latitudinally; their only job is to animate themselves as they collapse
     * on bliss.
     */
    protected void recalibrateWedges() {
        recalibrateWedgesWithoutDrawing();
        dirty = true;
        if (isShowing()) {
        	repaint();
        }
    }
    
   
    /**
     * Works the same way as recalibrateWedges, but without marking the
     * widget dirty or repainting it.
     */
    protected void recalibrateWedgesWithoutDrawing() {
        float start = 0;
        List<Integer> unaccountedFor = new ArrayList<Integer>();
        int numNormalWedges = 0; // currently circled Categories

        // Finding length
        for (Category f : ward.getAllCategories()) {
            if (manifestsAs(f, Entity.EntityManifestation.CIRCLE)) {
                numNormalWedges++;
            }
        }
        for (Integer i : wedges.keySet()) {
            unaccountedFor.add(i);
        }
        
        // Find initial conditions: start and number of units to give each wedge
        // Evenly allocate among entity-wedges
        float numUnitsPerNormalWedge = 0;
        if (numNormalWedges > 0) {
            // Integer division splits the ring evenly, and each wedge gives up 4 units as the gap
            // to its neighbour. If the resolution were 1000 with 3 circled categories, each wedge
            // gets 333 - 4 = 329 units, starting at 0, 333 and 666.
            numUnitsPerNormalWedge = (RadialCache.RESOLUTION / numNormalWedges) - 4;
        }
        
        // Mark each underlying category with a cw and assign start
        int counter = 0;
        for (Category f : ward.getAllCategories()) {            
            if (manifestsAs(f, Entity.EntityManifestation.CIRCLE)) {
            	counter++;

            	AbstractCategoryWedge fw;
                // Existing wedges are reset in place rather than replaced, so their per-wedge
                // state survives a recalibration. Only newly circled categories get a fresh wedge.
                if (wedges.containsKey(f.getID())) {
                    fw = wedges.get(f.getID());
                    fw.reset(start, numUnitsPerNormalWedge, manifests);
                    fw.resetIdeals();
                } else {
                    fw = makeCategoryWedge(f, start, numUnitsPerNormalWedge);

                    // Mark that Category was found. We want to keep wedges that exist, so we can update them.
                    add(fw);
                }
                
                // Very last entity-wedge gets one special condition upon recalibration:
                // take up any wiggle room ever possible.
                // If there are a lot of entity wedges, the dartboard will get crowded.
                if (counter == numNormalWedges) {
                    // The last wedge absorbs the remainder of the integer division. In the 1000/3
                    // example it starts at 666 and gets 1000 - 666 - 4 = 330 units, which closes
                    // the ring with the same 4-unit gap before the first wedge.
                    fw.resetLength(RadialCache.RESOLUTION - start - 4);
                    fw.idealLength = fw.getLength();
                }
                
                // The cast to Integer makes this call List.remove(Object), which removes the ID by
                // value. With a plain int it would call remove(int) and delete by index instead.
                // Every ID still in the list after this loop belongs to a wedge whose Category is
                // no longer circled.
                unaccountedFor.remove((Integer)(f.getID()));
                start += numUnitsPerNormalWedge + 4;
            }
        }
        for (Integer i : unaccountedFor) {
            wedges.remove(i);
        }
    }
    
    /**
     * A factory method for converting a {@link Category} in a {@link Ward} tree into a
     * {@link minobex.AbstractCategoryWedge}.
     * 
     * @param f
     *            The {@link Category} to be converted to a
     *            {@link minobex.AbstractCategoryWedge}.
     * @param start
     *            The start length
     * @param length
     *            The length from the start point.
     * @return the newly minted {@link minobex.AbstractCategoryWedge}
     * @see minobex.AbstractCategoryWedge
     */
    protected AbstractCategoryWedge makeCategoryWedge(Category f, float start, float length) {
    	return new CategoryWedge(f, start, length, manifests);
    }
    
    /**
     * All drawing starts in the Dartboard's paintComponent method. This always
     * needs to be called.
     * 
     * @param g1
     *            A java.awt.Graphics object, which is provided by
     *            {@link #paint(Graphics)}
     * @see #paint(Graphics)
     */
    @Override
    public void paintComponent(Graphics g1) {   
    	Graphics2D g = (Graphics2D)g1;
        draw(g);
    }
    
    public void draw(Graphics2D g) {
    	draw(g, false);
    }
    
    /**
     * Draws the whole widget, or only the query content if onlySnapshot is set.
     * 
     * @param g
     *            The Graphics2D object to draw on.
     * @param onlySnapshot
     *            Whether to draw only the items in query.
     */
    public void draw(Graphics2D g, boolean onlySnapshot) {
        // A size change is handled before the dirty check. resize() sets dirty, so the wedges are
        // rebuilt in the same frame.
        if (!windowSize.equals(getSize())) {
            resize();
        }
        if (dirty) {
        	rebuildWedges();
            dirty = false;
        }
        
        // Draw CategoryCards nicely in a circle if this is our first time
        // drawing this view.
        if (firstTime) {
        	// Card sizes need a Graphics, so the initial arrangement waits for the first paint. By
        	// then the window size is real.
        	arrangeCategoryCardsNicely(g);
        	firstTime = false;
        }
        
        // Antialiasing is used only while the board is still, not while it spins or animates.
        if (Config.antialias && !spinning && !currentlyAnimating) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        
        CurvedText textRenderer = new CurvedText(cache, center, preferredFont);
        
        // Draw background
        g.setStroke(preferredLineWidth);
        g.setPaint(backgroundTexture);
        g.fillRect(0, 0, windowSize.width, windowSize.height);
        
        // 1st pass: draw EntityWedges and CategoryCards
        if (!onlySnapshot) {
        	for (AbstractCategoryWedge fw : wedges.values()) {
        		fw.draw(textRenderer, g);
        	}
        	for (CategoryCard c : categoryCards) {
        		c.draw(g);
        	}
        }
        draw_OR_lines(g);
        
        // 2nd pass: draw OptionCards directly from dartboard data
        for (OptionCard c : optionCards) {
        	// Snapshots should only show items that are in query.
        	if (onlySnapshot) {
        		if (manifestsAs(c.getOption(), Entity.EntityManifestation.QUERY)) {
        			c.draw(g, center, (int)innerRadius);
        		}
        	} else {
        		c.draw(g, center, (int)innerRadius);
        	}
        }

        // 3rd pass: draw the selected card on top, unless it is being dragged out of the window
        if (!mouse.dnd && selectedCard != null) {
            selectedCard.draw(g);
        }
        
        // Present summary data title at bottom of window
        g.setFont(Config.regularFont);
        g.setColor(Config.lightTextColor);
		g.drawString(yieldSummary(), 10, windowSize.height - g.getFontMetrics().getHeight() / 2);
        
        // Merely for drawing the ring band
        if (drawRingBorders) {
            g.setColor(Config.db_ringBorderColor);
            g.draw(new Ellipse2D.Float(center.x - innerRadius, center.y
                    - innerRadius, innerRadius * 2, innerRadius * 2));
            g.draw(new Ellipse2D.Float(center.x - outerRadius, center.y
                    - outerRadius, outerRadius * 2, outerRadius * 2));
        }

        // 4th pass: draw Snapshots
        if (!onlySnapshot) {
	        for (Snapshot ss : snapshots) {
	        	ss.draw(g);
	        }
        }
    }
    
    /**
     * Draw "OR" lines on canvas
     * @param g 
     */
    private void draw_OR_lines(Graphics2D g) {
    	g.setColor(Config.lightTextColor);
    	g.setStroke(Config.thinLine);
    	
    	for (Category c : ward.getAllCategories()) {
    		HyrumPolygon poly = new HyrumPolygon();
    		for (Option o : c.getOptions()) {
    			if (manifestsAs(o, Entity.EntityManifestation.QUERY)) {
    				OptionCard oc = getCardForOption(o);
    				if (oc != null) {
    					Point p = oc.getPosition();
    					poly.addPoint(p.x, p.y);
    				}
    			}
    			poly.closePath();
    		}
    		poly.draw(g);
    		
    		// Draw OR in middle of line segments
    		String OR = "OR";
    		// Each "OR" label sits at the midpoint of two consecutive query cards of the same
    		// category. Cards at (100, 50) and (200, 150) give a label centred on (150, 100), on a
    		// filled box so the line does not cross the text.
    		for (int i = 0; i < poly.getNumPoints(); i++) {
    			if (i > 0) {
    				Point2D.Float p0 = poly.getPointAt(i - 1);
    				Point2D.Float p1 = poly.getPointAt(i);
    				Point mid = new Point((int)(p0.x + (p1.x - p0.x) / 2f), (int)(p0.y + (p1.y - p0.y) / 2f));
    				int width = EntityWedge.fontMetrics.stringWidth(OR);
    				int height = EntityWedge.fontMetrics.getHeight();
    				Rectangle r = new Rectangle(mid.x - width / 2, mid.y - height / 2, width, height);
    				g.setColor(Config.circleBackgroundColor);
    				g.fill(r);
    				g.setColor(Config.lightTextColor);
    				// The baseline is placed at 80% of the box height so the text sits inside the
    				// filled rectangle.
    				g.drawString(OR, r.x, r.y + 0.8f*r.height);
    			}
    		}
    	}
    }
    
    /**
     * When a user first starts the Dartboard, CategoryCards are in limbo.
     * So, to start out nicely, arrange them in a circle around the
     * Dartboard.
     * @param g
     */
    private void arrangeCategoryCardsNicely(Graphics2D g) {
    	int numCards = categoryCards.size();
    	if (numCards > 0) {
	    	// The cards are spaced evenly around the ring. With 4 cards, each is a quarter of the
	    	// resolution further along from the starting spoke.
	    	int delta = RadialCache.RESOLUTION / numCards;
	    	int index = 250; // Starting spoke
	    	float radius = Math.min(windowSize.height, windowSize.width) / 2 -
	    					Config.distanceBetweenWindowEdgeAndOuterRadius * 0.2f;
	    	for (CategoryCard cc : categoryCards) {
	    		// Assign position...
	    		Point2D pos = RadialCache.getSpecialVertex(radius, index, center);
	    		// Cards above the center are moved a further 100 pixels up.
	    		if (pos.getY() < center.y) {
	    			pos.setLocation(pos.getX(), pos.getY() - 100);
	    		}
	    		cc.setPosition((int)pos.getX(), (int)pos.getY());
	    		cc.calculateSize(g);
	    		cc.adjustProportionFromCenter(center, minHalfSize);
	    		
	    		// ...advance to next spoke
	    		index += delta;
	    	}
    	}
    }

    /**
     * Mouse handler to create the illusion that the MINOBEX tree exists on a
     * spinnable Lazy Susan.
     * <p>
     * Implements both mouse listening and mouse motion listening.
     * 
     * @see java.awt.event.MouseListener
     * @see java.awt.event.MouseMotionListener
     */
    protected class DartboardMouseHandler extends MouseInputAdapter implements
    		Serializable, KeyListener, ActionListener {
        
        /** Flag that determines if a card is being dragged. */
        private boolean dragging;
        
        private boolean zooming;

        /** Flag that determines if a card is being dragged out of the window
         * with native drag and drop. */
        private boolean dnd;
        
        private boolean siftingThroughOptions;
        
        /**
         * These are used to measure how many pixels to move with a given mouse
         * move.
         */
        private Point prevMousePos, mousePos;

        /**
        * The current state of the mouse, as it pertains to resizing the
        * wedges.
        */
        private RadiusDragState rdragState = RadiusDragState.NONE;

        /** Resize cursors, indexed by the angle around the center. */
        private Cursor[] cursors = new Cursor[8];

        /** Whether ring borders may be shown while a card is dragged across the ring. */
        private boolean rubicon = true;

        private static final long serialVersionUID = 42L;
                
        // TODO: This hack is needed for now, but it would be
        // nice if it was never needed
        private boolean zoomTriggerActivated;
        
        private Cursor UP_DOWN_CURSOR =
        	Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        private Cursor RIGHT_LEFT_CURSOR =
        	Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        private Cursor AIGUE_CURSOR =
        	Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        private Cursor GRAVE_CURSOR =
        	Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);        
        
        /** Seems silly to have to explicitly call the constructor, but .. */
        private DartboardMouseHandler() {
            super();
            dragging = false;
            zooming = false;
            dnd = false;
            siftingThroughOptions = false;
            rubicon = true;
            cursors[0] = cursors[7] = UP_DOWN_CURSOR;
            cursors[1] = cursors[2] = AIGUE_CURSOR;
            cursors[3] = cursors[4] = RIGHT_LEFT_CURSOR;
            cursors[5] = cursors[6] = GRAVE_CURSOR;
            zoomTriggerActivated = false;
        }

        /**
         * Used for changing the cursor between an e-w resize cursor and a n-s
         * resize cursor when the mouse hovers over a resizeable inner or outer
         * radius.
         * 
         * @param pos
         *            This is the mouse position vector.
         */
        private void changeCursorForResize(Point pos) {
            // atan2(dx, dy) lies in (-pi, pi], so pi minus it lies in [0, 2pi). Taking it mod pi
            // folds opposite sides of the circle onto the same angle, because a resize arrow
            // points both ways. Straight right gives pi/2, which is index 4, the east-west cursor.
            // Straight above or below gives 0, which is index 0, the north-south cursor.
            double angle = (Math.PI
                    - Math.atan2(pos.x - center.x, pos.y - center.y))
                    % (Math.PI);
            // angle is in [0, pi), so the index is always 0 to 7 and never reaches cursors.length.
            int index = (int) (cursors.length * (angle / Math.PI));
            setCursor(cursors[index]);
        }

        @Override
        public void mousePressed(MouseEvent e) {
        	// Input is ignored while a timer animation is running, because each tick rewrites
        	// wedge starts and lengths.
        	if (currentlyAnimating) { return; }        	

            mousePos = e.getPoint();
            DartboardWidget.this.requestFocusInWindow();
   	
            dnd = false;            
            prevMousePos = mousePos;
            selectedCard = null;
            
            boolean handled = false;
            
           	// Left-hand button
            if (e.getButton() == MouseEvent.BUTTON1) {
            	
            	// Snapshot handling:  check rectangle and body of entire list, in reverse order
	            List<Snapshot> snapshotsUnderMouse = new ArrayList<Snapshot>();
	            for (Snapshot ss : snapshots) {
	        		if (ss.getClickState(mousePos) != Snapshot.ClickState.OUTSIDE) {
	        			snapshotsUnderMouse.add(ss);
	        		}
	        	}
	            Snapshot condemned = null;
	            // Snapshots are drawn in list order, so the last ones sit on top. Hit-testing from
	            // the end finds the topmost snapshot under the mouse first.
	            for (int i = snapshotsUnderMouse.size() - 1; i >= 0; i--) {
	            	Snapshot ss = snapshotsUnderMouse.get(i);
	            	Snapshot.ClickState ssc = ss.getClickState(mousePos);
	            	
	            	switch (ssc) {
	            	case CLOSE:
	            		// Dismiss allows user to discard a simmering thumbnail when it is no longer needed
            			condemned = ss;
            			handled = true;
	            		break;
	            		
	            	case TITLEBAR:
	                	selectedSnapshot = ss;
	                	handled = true;
	                	condemned = ss;
	                	break; // Stop processing: this is the currently active snapshot
            		
	                case BODY: {
	            		if (e.getClickCount() == 2) {
		                	// Double-click pops up new diff tab to allow user to examine diff results
		            		Main.openNewDiffTab(ss);
		            		handled = true;
	            		}
	                	break;
	                }
	                	
	            	default:
	            		// In a switch inside a loop, continue skips to the next snapshot. break
	            		// only leaves the switch, so the break after the switch stops the search
	            		// at the first snapshot that was hit.
	            		continue;
	            	}
	            	
	            	// Someone must have been clicked, so don't look any further
	            	break;
	        	}
	            
	            // A title-bar click both condemns and selects the snapshot. Removing it here and
	            // adding it back below moves it to the end of the list. That end is drawn last, so
	            // the snapshot lands on top.
	            if (condemned != null) {
	            	snapshots.remove(condemned);
	            	repaint(); // Make dismiss immediate
	            }
	                        
	            // Snapshots, when selected, actually get reference to end of list
	            if (selectedSnapshot != null) {
	            	snapshots.add(selectedSnapshot);
	            	// Don't do repaint: alters results!!!  Happens in mouseDragged()
	            }
	            
	            // This check needs to happen inside of the fw loop
		        if (!handled && rdragState != RadiusDragState.NONE) {
		            if (rdragState == RadiusDragState.CAN_DRAG_INNER) {
		                rdragState = RadiusDragState.DRAGGING_INNER;
		                handled = true;
		            } else if (rdragState == RadiusDragState.CAN_DRAG_OUTER) {
		                rdragState = RadiusDragState.DRAGGING_OUTER;
		                handled = true;
		            }
		        }

                // Rude hack here, because I want the OptionCards to start dragging
                // if the user chooses to drag her mouse into and across the ring
                // while dragging it.
                //
                // Optioncards should still win out over CategoryWedges for small
                // movements. Eventually, the mouse will land only on OptionCards.
                // If the user actually does want the OptionCard...this works
                // for that too.              
		        optionCardSearch:
		        if (!handled) {
	                for (OptionCard c : optionCards) {
	                    if (c.containsPoint(mousePos)) {
	                        selectedCard = c;
	                        dragging = true;
	                        DartboardWidget.this.selectedCard.setPrevPosition(selectedCard.getPosition());

	                        if (manifestsAs(c.getOption(), Entity.EntityManifestation.QUERY)) {
	                            previousState = Entity.EntityManifestation.QUERY;
	                        } else {
	                            previousState = Entity.EntityManifestation.FREE;
	                        }
	                    	
	                        handled = true;
	                        break optionCardSearch;
	                    }
	                }
		        }
		        
		        if (!handled) {
	                // Handle CategoryCard clicks here
	                for (CategoryCard cc : categoryCards) {
	                    CategoryCard.ClickStatus status = cc.handleMouseClick(mousePos);
	                    
	                    if (status != CategoryCard.ClickStatus.MISSED) {
	                    	handled = true;
	                    	previousState = Entity.EntityManifestation.FREE;
	                    	if (status == CategoryCard.ClickStatus.DRAGGING) {
	                    		selectedCard = cc;
	                    		dragging = true;
	                    		DartboardWidget.this.selectedCard.setPrevPosition(selectedCard.getPosition());
	                    	}
	                    	
	                    	// Assign new OptionCard for dragging
	                    	if (status == CategoryCard.ClickStatus.SPAWNED) {
	                    		selectedCard = optionCards.lastElement();
	                    		dragging = true;
	                    		DartboardWidget.this.selectedCard.setPrevPosition(selectedCard.getPosition());
	                    	}
	                    	
	                    	repaint(); // Ensure that CategoryCard responds visually to click
	                    	break;
	                    }
	                }
                }

		        // See if user clicked on a (non-snapshot of) a EntityWedge
		        wedgeSearch:
				if (!handled && mousePos.distance(center) > innerRadius
						&& mousePos.distance(center) < outerRadius) {
					for (AbstractCategoryWedge fw : wedges.values()) {
						if (fw.containsPoint(mousePos)) {
							handled = true;
							previousState = Entity.EntityManifestation.CIRCLE;
							Option op = fw.whichOption(mousePos);
							EntityCard card = null;

							if (op == null) { // A CategoryWedge was selected
								// So create a CategoryCard
								card = new CategoryCard(fw.getCategory(), DartboardWidget.this, preferredFont);
								addManifestation(fw.getCategory(), Entity.EntityManifestation.CIRCLE);
							} else { // A OptionWedge was selected
								OptionWedge opw = fw.whichOptionWedge(mousePos);
								if (opw.mayBeDragged()) {
									// Create new OptionCard and convert the
									// wedge it to a tiny cloud in the sky
									card = new OptionCard(op, mousePos, getGraphics2D(), preferredFont, manifests);
									dirty = true;
									optionCards.add((OptionCard) card);
								}
							}
							if (card != null) {
								card.setPosition(mousePos);
								dragging = true;
								// The new card starts under the mouse and already inside the ring.
								// Clearing rubicon keeps the ring borders hidden until the card
								// has once left the band, when mouseDragged sets rubicon back to
								// true.
								rubicon = false; // Since we set the card position
													// to mousePos, we call off
													// the initial dragged-ring condition
								selectedCard = card;
							}
							break wedgeSearch;
						}
					}
				}

		        if (!handled) {
		        	closeAllCategoryCards();
		        }
            	// Left-button presses end here, so zooming and the popup menu below only apply to
            	// other buttons.
            	return;
            }
                
           	// Zoom handling
            if (zoomTriggerActivated) {
            	zooming = true;
            	handled = true;
            } else 
            	
           	// Right-hand button
            if (e.getButton() == MouseEvent.BUTTON3) {
	            // Behavior depends on where click occurred
				if (mousePos.distance(center) > innerRadius
						&& mousePos.distance(center) < outerRadius) {
					for (AbstractCategoryWedge fw : wedges.values()) {
						if (fw.containsPoint(mousePos)) {
							Option option = fw.whichOption(mousePos);
							handled = true;

							// Pop up menu to provide more fine-grained access
							// to menu items
							JPopupMenu popMenu = buildPopupMenu(fw, option);
							popMenu.show(DartboardWidget.this, mousePos.x, mousePos.y);
						}
					}
				}
            }            
            // Assume that most people will want to spin the wheel
            if (!handled) { 
            	spinning = true;
            	handled = true;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        	if (currentlyAnimating) { return; }        	

        	mousePos = e.getPoint();
        	boolean repaintNeeded = false;
        	
            /** Have we broken an outer or inner ring? */
        	float distanceFromCenter = (float)mousePos.distance(center);
        	
        	// User opted to activate selected Snapshot?
        	if (selectedSnapshot != null &&
    			(distanceFromCenter < innerRadius)) {
        		Main.openNewDiffTab(selectedSnapshot);
        		selectedSnapshot.gotoHomePosition();
        	}            	
            selectedSnapshot = null;

            // May need to remove category card or option card from drop
            if (dragging) {
                dragging = false;
                                
            	// Handle card position, based on region in which it was dropped
            	boolean canIgnore;
                // The drop region is chosen by distance from the center: beyond outerRadius is the
                // tray (FREE), between the radii is the circle (CIRCLE), and inside innerRadius is
                // the query (QUERY).
                if (distanceFromCenter > outerRadius) {
                	// Released in tray region
            		canIgnore = evaluateStates(Entity.EntityManifestation.FREE);
                } else if (distanceFromCenter > innerRadius) {
                	// Released in circle region
                	canIgnore = evaluateStates(Entity.EntityManifestation.CIRCLE);
                } else {
                	// Released in query region
                	canIgnore = evaluateStates(Entity.EntityManifestation.QUERY);
                }
                
                // This is an OptionCard taken from the circle and dropped back on it. The
                // temporary card is discarded and nothing else changes.
                if (canIgnore) {
                	optionCards.remove(selectedCard);
                	selectedCard = null;
                } else {
                    handleDrop(selectedCard, distanceFromCenter);
                }
                repaintNeeded = true;
            }

            // Check if there's a CategoryCard to expand
            if (siftingThroughOptions) {
                siftingThroughOptions = false;
                previousState = Entity.EntityManifestation.FREE;
                for (CategoryCard cc : categoryCards) {
                    if (cc.isOpen() && cc.containsPoint(mousePos)) {
                        cc.handleMouseClick(mousePos);
                        repaintNeeded = true;
                    }
                }
            }

            if (spinning) {
                repaintNeeded = true;
            }
            
            if (repaintNeeded) {
                repaint();
            }
            
            // All drag state is cleared on every release, whatever was handled above.
            selectedCard = null;
            rdragState = RadiusDragState.NONE;
            spinning = false;
            zooming = false;
            dnd = false;
            rubicon = true;
            drawRingBorders = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        	if (currentlyAnimating) { return; }        	

            mousePos = e.getPoint();
            Point delta = new Point(mousePos.x - prevMousePos.x, mousePos.y
                    - prevMousePos.y);
            int hypotenuse = (int) Math.sqrt(delta.x * delta.x + delta.y
                    * delta.y);
            int prevDistanceFromCenter = (int) prevMousePos.distance(center.x,
                    center.y);
            int distanceFromCenter = (int) mousePos.distance(center.x, center.y);
            int fudge = 1;
            // fudge sets the direction of the radius change. Moving away from the center makes
            // fudge -1, so subtracting hypotenuse * fudge grows the radius by the drag distance,
            // and moving inward shrinks it. A 3-pixel outward drag adds 3 to the radius being
            // dragged.
            if (distanceFromCenter > prevDistanceFromCenter) {
                fudge = -1;
            }

            // If snapshot is being dragged, move it accordingly.
            if (selectedSnapshot != null) {
            	selectedSnapshot.drag(delta.x, delta.y);
            }

            if (rdragState == RadiusDragState.NONE) {            	
            	if (zooming) {
            		// Each pixel of vertical drag changes the zoom by 0.001, so a 100-pixel drag
            		// downward adds 0.1 to zoomScale.
            		zoomScale += delta.y * 0.001;
            		resize();
            	} 
            	
                if (dragging && !dnd && selectedCard != null) {
                    selectedCard.drag(delta);

                    // Start native drag and drop if EntityCard is outside of window
                    if (mousePos.x <= 0) {
                        dnd = true;
                        TransferHandler handler = getTransferHandler();
                        handler.exportAsDrag(DartboardWidget.this, e,
                                TransferHandler.MOVE);                        
                        if (selectedCard instanceof CategoryCard) {
            				categoryCards.remove(selectedCard);
            			} else {
            				optionCards.remove(selectedCard);
            			}
            			repaint();
                    }

                    // Ring borders are shown only while a dragged card is inside the band and
                    // rubicon is set. Leaving the band hides them and re-arms rubicon.
                    if (distanceFromCenter > innerRadius
                            && distanceFromCenter < outerRadius) {
                        if (rubicon) {
                            drawRingBorders = true;
                        }
                    } else {
                        drawRingBorders = false;
                        rubicon = true; // Reset the rubicon to its default value
                    }
                }

                for (CategoryCard cc : categoryCards) {
                    // Dual condition necessary for CategoryCard
                    // Second condition is a backup in case mouse goes too fast
                    // for MouseMoveEvent to handle
                    if (cc.isOpen() && cc.containsPoint(mousePos)) {
                        cc.handleMouseHover(mousePos);
                        siftingThroughOptions = true;
                        repaint();
                    }
                }

                if (spinning) {
                	int absX = Math.abs(delta.x);
                	int absY = Math.abs(delta.y);
                	
                    // Compensate for coordinate system starting at 0 in top
                    // left.
                    if (mousePos.x > center.x) {
                    	// 1st or 4th quadrant
                        if (mousePos.y > center.y) {
                        	// 1st quadrant
                            if (absX > absY) {
                                spinFactor -= delta.x;
                            } else {
                                spinFactor += delta.y;
                            }
                        } else { // 4th quadrant                        	
                            if (absX > absY) {
                                spinFactor += delta.x;
                            } else {
                                spinFactor += delta.y;
                            }
                        }
                    } else {
                    	// 2nd or 3rd quadrant
                        if (mousePos.y > center.y) {
                            // 2nd quadrant
                            if (absX > absY) {
                                spinFactor -= delta.x;
                            } else {
                                spinFactor -= delta.y;
                            }
                        } else { // 3rd quadrant
                            if (absX > absY) {
                                spinFactor += delta.x;
                            } else {
                                spinFactor -= delta.y;
                            }
                        }
                    }
                    // Java's % keeps the sign of the dividend, so spinFactor stays strictly
                    // between -RESOLUTION and RESOLUTION. It is not folded into [0, RESOLUTION).
                    spinFactor %= RadialCache.RESOLUTION; // Use one revolution as modulus.
                    dirty = true;
                }
            } else {
                if (rdragState == RadiusDragState.DRAGGING_INNER) {
                    innerRadius -= hypotenuse * fudge;
                }
                if (rdragState == RadiusDragState.DRAGGING_OUTER) {
                    outerRadius -= hypotenuse * fudge;
                }
                resize();
            }
            prevMousePos = mousePos;

            subclassSpecificMouseDragStuff();
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        	if (currentlyAnimating) { return; }
        	
            try {
                mousePos = e.getPoint();

                // See if a snapshot is to be animated as moused-over
                Snapshot mouseoverSnapshot = null;
                for (Snapshot ss : snapshots) {
                	Snapshot.ClickState scs = ss.getClickState(mousePos);
                	if (scs != Snapshot.ClickState.OUTSIDE) {
                		mouseoverSnapshot = ss;
                		break;
                	}
                }
                if (mouseoverSnapshot == null) {
	                final float thresh = 5;
	                rdragState = RadiusDragState.NONE;
	                float distanceFromCenter = (float)mousePos.distance(center);
	                
	                // A 5-pixel band on each side of a border counts as grabbing it. The inner
	                // border is tested first, so it wins if the two bands overlap.
	                if (distanceFromCenter > innerRadius - thresh
	                        && distanceFromCenter < innerRadius + thresh) {
						// We're at the inner radius
	                    rdragState = RadiusDragState.CAN_DRAG_INNER;
	                } else if (distanceFromCenter > outerRadius - thresh
	                        && distanceFromCenter < outerRadius + thresh) {
						// We're at the outer radius
	                    rdragState = RadiusDragState.CAN_DRAG_OUTER;
	                }
	                if (rdragState == RadiusDragState.CAN_DRAG_INNER
	                        || rdragState == RadiusDragState.CAN_DRAG_OUTER) {
	                    changeCursorForResize(mousePos);
	                } else {
	                    setCursor(Cursor.getDefaultCursor());
	
	                    subclassSpecificMouseHoverStuff(mousePos, distanceFromCenter);
	                }
                }

                // Tooltip and hover affects
                determineTooltip(mouseoverSnapshot);

            } catch (Exception ex) {
            }
        }
        
        private void determineTooltip(Snapshot ss) {
            // Tooltip
			String tooltip = null;
			if (ss != null) {
				Snapshot.ClickState scs = ss.getClickState(mousePos);
				if (scs == Snapshot.ClickState.BODY || scs == Snapshot.ClickState.TITLEBAR) {
					tooltip = ss.toString();
				} else if (scs == Snapshot.ClickState.CLOSE) {
					tooltip = "Dismiss";
				}
			}

			// Later matches overwrite earlier ones. A wedge tooltip therefore beats an OptionCard
			// tooltip, and a snapshot tooltip suppresses both.
			if (tooltip == null) { // we're not on a snapshot
				// Option Card Tooltips
				for (OptionCard oc : optionCards) {
					if (oc.containsPoint(mousePos)) {
						String tooltipTmp = oc.getTooltipText();
						if (tooltipTmp != null) {
							tooltip = tooltipTmp;
						}
					}
				}

				// For mousing over Category Cards
				for (CategoryCard cc : categoryCards) {
					if (cc.isOpen() && cc.containsPoint(mousePos)) {
						cc.handleMouseHover(mousePos);
						repaint();
					}
				}
				for (AbstractCategoryWedge fw : wedges.values()) {
					String tooltipTmp = fw.getTooltipText(mousePos);
					if (tooltipTmp != null) {
						tooltip = tooltipTmp;
					}
				}
			}
			
			setToolTipText(tooltip);        	
        }

        @Override
        public void keyPressed(KeyEvent k) {
        	switch (k.getKeyCode()) {
        	
        	case KeyEvent.VK_CONTROL:
        		zoomTriggerActivated = true;
        		break;
        		
        	case KeyEvent.VK_LEFT:
        		// Each arrow key pans by one pixel. resize() recomputes the center from panFactor,
        		// so panning only takes effect through it.
        		panFactor.x -= 1;
        		resize();
        		repaint();
        		break;

        	case KeyEvent.VK_UP:
        		panFactor.y -= 1;
        		resize();
        		repaint();
        		break;

        	case KeyEvent.VK_RIGHT:
        		panFactor.x += 1;
        		resize();
        		repaint();
        		break;

        	case KeyEvent.VK_DOWN:
        		panFactor.y += 1;
        		resize();
        		repaint();
        		break;
        		
    		default:break;
        	}
    	}

		@Override
		public void keyReleased(KeyEvent k) {
	    	if (k.getKeyCode() == KeyEvent.VK_CONTROL) {
	    		zoomTriggerActivated = false;
	    	}
		}

		@Override public void keyTyped(KeyEvent k) {}

		@Override
		public void actionPerformed(ActionEvent ae) {
            String command = ae.getActionCommand();
            handleAction(command);			
		}        
    }

    /** When we add or remove a row of options, some part of the Crosstab will animate
     * from expand out or dancing around on the spot when one row disappears, while
     * all other rows are pushed to one side or another.  This method plots out
     * all this craziness by shrinking or growing all the EntityWedges of a category
     * at once.
     * 
     * This method trigers the animation by starting up a Swing Timer, which
     * manages the update requests that actually change the length of the EntityWedges.
     * The length of the animatedWedge is set by animationRatio, and the length of
     * all the other wedges is just that of the animatedWedge, as discussed in that
     * variable's javadoc.
     * 
     * @param animatedWedge The CategoryWedge or OptionWedge to be animated.
     * @param style Either "SHRINK" or "GROW", as defined in the AnimationStyle enum.
     */
    protected void initiateAnimation(EntityWedge animatedWedge, AnimationStyle style) {
    	// A null wedge means there is nothing to animate, and the manifestation and query updates
    	// below are skipped as well.
    	if (animatedWedge == null) { return; }

    	if (Config.db_animate) {
	        final int delay = Config.db_millisecondsBetweenWedgeAnimationFrames;
	        final float increment;
	        currentlyAnimating = true;
	        final List<EntityWedge> wedgesToTweak = buildListOfWedgesToAnimate(animatedWedge);
	
	        if (style == AnimationStyle.SHRINK) {
	            // Will need to go from 1 down to 0 to scan the range
	            animationRatio = 1;
	            increment = -0.1f;
	            timer = new Timer(delay, new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    animationRatio += increment;
	                    animateWedges(animatedWedge, wedgesToTweak);
	                    // Starting from 1 in steps of -0.1, the ratio is about 0.1 after the ninth
	                    // tick. 0.111 is above that, so accumulated float error cannot push the
	                    // stop one tick later.
	                    if (animationRatio < 0.111f) {
	                        // Then I think we need to stop, then err ..
	                        // update the view
	                        timer.stop();
	                        // When the shrink ends, the entity leaves the circle and the query is
	                        // rerun with recalibration. Only an option wedge needs the extra
	                        // recalibrateWedges() call here.
	                        manifests.removeManifestation(animatedWedge.getEntity(), Entity.EntityManifestation.CIRCLE);
	                        maybeRunQuery(true);
	
	                        // Only in certain cases do we want to recurse
	                        if (animatedWedge instanceof OptionWedge) {
	                            recalibrateWedges();
	                        }
	                        
	                        currentlyAnimating = false;
	                        doneAnimating();
	                    }
	                }
	            });
	        } else { // style == GROW                        
	            // Will need to go from 0 to 1 to scan the range
	            animationRatio = 0;
	            increment = 0.1f;
	            // Build a timer and grow the animatedWedge
	            timer = new Timer(delay, new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    animationRatio += increment;
	                    animateWedges(animatedWedge, wedgesToTweak);
	                    // Starting from 0 in steps of 0.1, the ninth tick gives about 0.9. Testing
	                    // against 0.89 stops there even if float error leaves the sum slightly
	                    // under 0.9.
	                    if (animationRatio > 0.89f) {
	                        // Must be 0.9f to get 10 samples, but I have
	                        // rounding issues here,
	                        // and it causes the program to go grow too much and
	                        // stop too early.
	                        
	                        // Then I think we need to stop, so update the view
	                        timer.stop();
	                        // When the grow ends, the DOCKED manifestation is removed.
	                        manifests.removeManifestation(animatedWedge.getEntity(), Entity.EntityManifestation.DOCKED);
	                        maybeRunQuery(true);
	                        currentlyAnimating = false;
	                        doneAnimating();
	                    }
	                }
	            });
	        }
	
	        // Fire a bottle rocket!
	        timer.setInitialDelay(0);
	        timer.start();
    	} else {
    		if (style == AnimationStyle.SHRINK) {
	    		manifests.removeManifestation(animatedWedge.getEntity(), Entity.EntityManifestation.CIRCLE);
    		}
    		maybeRunQuery(true);
    	}
    }
    
    /** Hook for subclasses to react to mouse hovering. */
    protected void subclassSpecificMouseHoverStuff(Point mousePos, float distanceFromCenter) {}

    /** Hook for subclasses to react to mouse dragging. */
    protected void subclassSpecificMouseDragStuff() {}
    
    /** Animates the option wedges growing to their new query result sizes. */
    protected void initiateQueryAnimation() {
        final int delay;
        final float increment;
        
        if (!Config.db_animate) {
        	OptionWedge.animationFraction = 1;
        	for (AbstractCategoryWedge cw : wedges.values()) {
        		cw.animateOptionWedges();
        	}
        	dirty = true;
        	repaint();
        	return;
        }
        
        // Will need to go from 0 to 1 to scan the range
        OptionWedge.animationFraction = 0;

        increment = 0.1f;
        delay = Config.db_millisecondsBetweenWedgeAnimationFrames;
        currentlyAnimating = true;

        // Build a timer and grow the animatedWedge
        timer2 = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OptionWedge.animationFraction += increment;
                // The tenth step gives about 1.0. The fraction is then pinned to exactly 1, and
                // the rest of this tick still runs. The final frame is therefore drawn at full
                // size even though the timer has stopped.
                if (OptionWedge.animationFraction > 0.91f) {
                    // Must be 0.9f to get 10 samples, but I have
                    // rounding issues here,
                    // and it causes the program to go grow too much
                    // and stop too early.
                    // Then I think we need to stop, so update the view
                    timer2.stop();
                    OptionWedge.animationFraction = 1;
                    currentlyAnimating = false;
                    doneAnimating();
                }
                
                for (AbstractCategoryWedge cw : wedges.values()) {
                	cw.animateOptionWedges();
                }
                dirty = true;
                repaint();
            }
        });

        // Fire a bottle rocket!
        timer2.setInitialDelay(0);
        timer2.start();
    }

    /**
     * @param animatedWedge
     *            Hands in a category wedge or option wedge, depending on what
     *            is appropriate.
     */
    private List<EntityWedge> buildListOfWedgesToAnimate(EntityWedge animatedWedge) {
    	if (animatedWedge instanceof AbstractCategoryWedge) {
    		return buildListOfCategoryWedgesToAnimate();
    	} else {
    		return buildListOfOptionWedgesToAnimate((OptionWedge)animatedWedge);
    	}
    }
    
    /** Pending wedges need to know if they can shrink to get what they
     * want.  This method makes a list of those wedges.
     */
    protected List<EntityWedge> buildListOfCategoryWedgesToAnimate() {
    	List<EntityWedge> wedgesToTweak = new ArrayList<EntityWedge>();
	
        for (Category p : ward.getAllCategories()) {
            if (manifestsAs(p, Entity.EntityManifestation.CIRCLE)) {
                wedgesToTweak.add(wedges.get(p.getID()));
            }
        }
		return wedgesToTweak;
    }
    
    /** Pending wedges need to know if they can shrink to get what they
     * want.  This method makes a list of those wedges.
     */
    private List<EntityWedge> buildListOfOptionWedgesToAnimate(final OptionWedge animatedWedge) {
        // The parent category's wedge is cast to CategoryWedge, so this path needs that wedge to
        // be present and of that type.
        final Category cat = animatedWedge.getOption().getParent();
        CategoryWedge catw = (CategoryWedge) wedges.get(cat.getID());
        return catw.getOptionWedges();
    }

    /** Given a list of wedges to tweak and animatedWedget, computes all the
     * wedge's start positions and lengths according to the needs of the
     * rapidly growing and shrinking EntityWedge.
     * 
     * @param animatedWedge
     * @param wedgesToTweak
     */
    private void animateWedges(EntityWedge animatedWedge,
            List<EntityWedge> wedgesToTweak) {
        float start, delta, deltaBase, newLengthForAnimatedWedge;

        for (EntityWedge fw : wedgesToTweak) {
            // Every wedge is reset first, so each frame is computed from the original lengths
            // rather than compounding the previous frame's changes.
            fw.reset();
        }

        // The animated wedge's lost length is shared equally among the other n - 1 wedges. For
        // example, a 300-unit wedge at ratio 0.4 becomes 120 units, which frees 180. With three
        // wedges in total, each of the other two is handed 90.
        newLengthForAnimatedWedge = animatedWedge.getLength() * animationRatio;
        deltaBase = animatedWedge.getLength() - newLengthForAnimatedWedge;
        delta = deltaBase / (wedgesToTweak.size() - 1);
        // The first wedge's start anchors the layout; every later wedge is placed right after its
        // predecessor.
        start = wedgesToTweak.get(0).getStart();
        for (EntityWedge fw : wedgesToTweak) {
            fw.resetStart(start);
            if (fw == animatedWedge) {
                fw.resetLength(newLengthForAnimatedWedge);
            } else {
                fw.adjustLengthByDelta(delta);
            }
            // The 4-unit gap matches the spacing used by recalibrateWedgesWithoutDrawing.
            start += fw.getLength() + 4.0f;
        }
        dirty = true;
        repaint();
    }

    /** Like animateWedges, but spreads the change over the other option wedges by their proportions. */
    private void animateNonIcedOptionWedges(EntityWedge animatedWedge,
            List<EntityWedge> wedgesToTweak) {
        float start, delta, deltaBase, newLengthForAnimatedWedge;

        for (EntityWedge fw : wedgesToTweak) {
            fw.reset();
        }

        float totalProportion = ((OptionWedge) animatedWedge).getParentWedge()
                .getTotalProportion();
        totalProportion -= ((OptionWedge) animatedWedge).getProportion().frac;
        newLengthForAnimatedWedge = animatedWedge.getLength() * animationRatio;
        deltaBase = animatedWedge.getLength() - newLengthForAnimatedWedge;
        start = wedgesToTweak.get(0).getStart();
        for (EntityWedge fw : wedgesToTweak) {
            delta = (deltaBase * ((OptionWedge) fw).getProportion().frac / totalProportion);
            fw.resetStart(start);
            if (fw == animatedWedge) {
                fw.resetLength(newLengthForAnimatedWedge);
            } else {
                fw.adjustLengthByDelta(delta);
            }
            start += fw.getLength();
        }
        dirty = true;
        repaint();
    }

    /**
     * If user clicks-and-holds instead of clicking(), Swing calls paint before
     * an update can be fired on the dartboard. This results in the widget being
     * drawn without the proper connector. The widget must be passed a new
     * Graphics object from a Graphics call that doesn't indicate the same state
     * of data as it had before.
     * 
     * @return A newly minted Graphics2D object for rendering before the
     *         tab/widget has been drawn.
     */
    public Graphics2D getGraphics2D() {
        // getGraphics() returns null while the component is not displayable.
        return (Graphics2D)getGraphics();
    }

    /**
     * This manages communication between dartboard, {@link CategoryCard}s and
     * {@link OptionCards}s when something is faded back into the circle. This
     * effectively tells the leaf {@link minobex.Category} when to show its
     * wedges.
     * 
     * @param card
     *            This is the {@link CategoryCard} that is being faded into the
     *            view.
     * @param radius
     *            This is the distance from center.
     */
    private void handleDroppedCategoryCard(CategoryCard card, float radius) {
        Category cat = card.getCategory();

        // Card was let go outside ring, adjust state
        if (radius > outerRadius) {
            // Dropped outside the ring, the card is kept in the tray. Any equal card is removed
            // first and the dropped card is appended, so the list holds one copy and it is drawn
            // last.
            card.doneDragging(center, minHalfSize); // Lock this down in proper card orbit

            // Unremember this category card
            CategoryCard condemned = null;
            for (CategoryCard cc : categoryCards) {
                if (cc.equals(card)) {
                    condemned = cc;
                    break;
                }
            }
            if (condemned != null) {
                categoryCards.remove(condemned);
            }
            
            // Remember this category card
            categoryCards.add(card);
            
            // Remove category from overall tree
            if (manifestsAs(cat, Entity.EntityManifestation.CIRCLE)) {
	            // The wedge is only animated out if the category is still circled.
	            initiateAnimation(wedges.get(card.getID()), AnimationStyle.SHRINK);
            }
            
            return; // Short and simple is good, short and simple is better.
        }

        // Dropped on or inside the ring, the category and every one of its options become CIRCLE.
        addManifestation(cat, Entity.EntityManifestation.CIRCLE);

        for (Option o : cat.getOptions()) {
            addManifestation(o, Entity.EntityManifestation.CIRCLE);
        }
        // Only animate the new wedge in if the Category is still docked
        if (manifestsAs(cat, Entity.EntityManifestation.DOCKED)) {
        	// The query is run before the grow animation so the new wedge exists in wedges when it
        	// is looked up by the card's ID.
        	queryWithoutDrawing(true);
            initiateAnimation(wedges.get(card.getID()), AnimationStyle.GROW);
        }
        
        // removeAll uses equals, so every card equal to the dropped one leaves the list.
        categoryCards.removeAll(Collections.singleton(card)); // CategoryCard was dropped into circle; this CategoryCard is garbage.
    }

    /**
     * This manages communication between dartboard, {@link OptionWedge}s and
     * {@link OptionCards}s when something is faded back into the circle.
     * 
     * @param optionCard
     *            This is the {@link OptionCard} that is being faded into the
     *            view.
     * @param radius
     *            This is the distance from center.
     */
    private void handleDroppedOptionCard(OptionCard optionCard, float radius) {
        Option option = optionCard.getOption();
        Category cat = option.getParent();
        AbstractCategoryWedge matchingWedge = wedges.get(cat.getID());
        OptionWedge ow = null;
        if (matchingWedge != null) {
            // In CrossTab scenarios, there may be no category wedge that
            // matches
            ow = matchingWedge.getOptionWedge(option);
        }
        boolean handled = false;
        boolean doQuery = true;

        // Remember: if we have 2 cards that match, make the new one vanish
        removeDuplicateCards(optionCard);
        
        // Handle different options based on placement zone
        if (radius > outerRadius) {
        	// "Tray" zone
        	List<Boolean> results = handleDroppedOptionCardOutsideRing(optionCard, option, cat, matchingWedge, ow, handled, doQuery);
        	handled = results.get(0);
        	doQuery = results.get(1);
        } else if (radius < innerRadius) {
        	// "Query" zone
        	optionCard.doneDragging(center, (int)innerRadius);
        	query.add(option);
        } else {
        	// "Circle" zone
        	List<Boolean> results = handleDroppedOptionCardOnCircumference(optionCard, option, cat, matchingWedge, ow, handled, doQuery);
        	handled = results.get(0);
        	doQuery = results.get(1);
        }

        if (doQuery) {
            maybeRunQuery(false);
        }
    }

    /** A card was dropped on circumference.  Provide a hook to augment behaviour here
     * by subclasses. 
     * @return Results wrapped in a List: first Boolean is handled, second Boolean is doQuery. */
	protected List<Boolean> handleDroppedOptionCardOnCircumference(OptionCard optionCard, Option option, Category cat,
			AbstractCategoryWedge matchingWedge, OptionWedge ow, boolean handled, boolean doQuery)
	{
		query.remove(option);
		addManifestation(option, Entity.EntityManifestation.CIRCLE);
		removeManifestation(option, Entity.EntityManifestation.FREE);
        
        // A card was faded back into dartboard from side
        // So first build wedge if none exists for owning category
        if (matchingWedge == null) {
            addManifestation(cat, Entity.EntityManifestation.CIRCLE);
            for (Option o : cat.getOptions()) {
                addManifestation(o, Entity.EntityManifestation.CIRCLE);
            }
            optionCards.remove(optionCard);
	        removeManifestation(optionCard.getOption(), Entity.EntityManifestation.FREE);
	        
            // Shrink all category wedges to accomodate newly built wedge
	        queryWithoutDrawing(true);

	        initiateAnimation(wedges.get(cat.getID()), AnimationStyle.GROW);
	        doQuery = false;
        } else {
        	// 1:  Category has options in query; ow may already be known
        	if (cat.anyOptionsInQuery(manifests)) {
        		if (ow != null)
        		{
        			ow.setDisabled(false);
        		}
        		else
        		{
	        		queryWithoutDrawing(false);
	        		ow = matchingWedge.getOptionWedge(option);
	        		
		            if (ow != null) { // Why go to all this trouble if null anyway?
		            	initiateAnimation(ow, AnimationStyle.GROW);
		            	doQuery = false;
		            }
        		}
        	}
        	// 2:  Category was inactive; must build ow now
        	else
        	{
        		queryWithoutDrawing(false);
        		ow = matchingWedge.getOptionWedge(option);

	            if (ow != null) { // Why go to all this trouble if null anyway?
	            	initiateAnimation(ow, AnimationStyle.GROW);
	            	doQuery = false;
	            }
        	}

            optionCards.remove(optionCard);
            dirty = true;
        }
        List<Boolean> results = new ArrayList<Boolean>(2);
        results.add(handled);
        results.add(doQuery);
        return results;
	}

    /** A card was dropped outside the ring.  Provide a hook to augment behaviour here
     * by subclasses. 
     * @return Results wrapped in a List: first Boolean is handled, second Boolean is doQuery. */
	protected List<Boolean> handleDroppedOptionCardOutsideRing(OptionCard optionCard, Option option, Category cat,
			AbstractCategoryWedge matchingWedge, OptionWedge ow, boolean handled, boolean doQuery)
	{
		query.remove(option);
		optionCard.doneDragging(center, minHalfSize); // Lock this down in proper card orbit
		
        // OptionCard was let go outside ring, adjust state
		for (CategoryCard cc : categoryCards) {
			// The first CategoryCard that is compatible and can claim the option docks it. An
			// unclaimed option stays as a free card.
			if (cc.isCompatible(optionCard) && cc.canClaim(optionCard)) {
				// A CategoryCard claimed the option, so the loose card goes away
				optionCards.remove(optionCard);
		        addManifestation(option, Entity.EntityManifestation.DOCKED);
		        handled = true;
				break;
			}
		}
		if (!handled) {
            addManifestation(option, Entity.EntityManifestation.FREE);
		}

        // Animate the removal of the option wedge, if there is one
		if (matchingWedge != null) {
            if (ow != null) { // Why go to all this trouble if null anyway?
            	initiateAnimation(ow, AnimationStyle.SHRINK);
            	doQuery = false;
            }
		}
		
        List<Boolean> results = new ArrayList<Boolean>(2);
        results.add(handled);
        results.add(doQuery);
        return results;
	}

    /** Decides how to process object based on where it is dropped.
     * 
     * @param selectedCard
     * @param radius
     */
    private void handleDrop(EntityCard selectedCard, float radius) {
        // Quick check to see if someone is just tapping the board
        if (selectedCard == null) {
            return;
        } else if (selectedCard instanceof OptionCard) {
        	handleDroppedOptionCard((OptionCard)selectedCard, radius);
        }
        if (selectedCard instanceof CategoryCard) {
        	handleDroppedCategoryCard((CategoryCard)selectedCard, radius);
        }
    }

    /**
     * Something's changed, so let's recalibrate and go straight to the new
     * wedge structure to inform ourselves how to re-annotate the board with
     * result counts.
     */
    protected void maybeRunQuery(boolean categoryAddedOrRemoved) {
        // Nothing is done unless staleQuery is set. Callers mark the query stale to have it rerun.
        if (staleQuery) {
        	if (categoryAddedOrRemoved) {
        		recalibrateWedgesWithoutDrawing();        		
        	}
            Map<Option, Query.Pair> results = query.run();
            for (AbstractCategoryWedge cw : wedges.values()) {
                ((CategoryWedge) cw).updateOptionWedgeSizes(results, !categoryAddedOrRemoved);
            }
            staleQuery = false;
            // Category changes are repainted at once. Result-only changes animate the option
            // wedges to their new sizes.
            if (categoryAddedOrRemoved) {
            	dirty = true; // Since result sizes do not matter in category updates
            	repaint();
            } else {
            	initiateQueryAnimation();
            }
        }
    }
    
    /**
     * Queries the database without taking time to update the display.
     */
    protected void queryWithoutDrawing(boolean immediate) {
        // Wedges are recalibrated first, so newly circled categories have a wedge to receive their
        // results.
        recalibrateWedgesWithoutDrawing();
        Map<Option, Query.Pair> results = query.run();
        for (AbstractCategoryWedge cw : wedges.values()) {
            ((CategoryWedge) cw).updateOptionWedgeSizes(results, immediate);
        }
    }
    
    /**
     * Secondary function to close all open {@link CategoryCard}s.
     */
    private void closeAllCategoryCards() {
        for (CategoryCard cc : categoryCards) {
            if (cc.isOpen()) {
                cc.close();
                repaint();
            }
        }
    }
    
    public EntityCard getSelectedCard() {
    	return selectedCard;
    }
    
    /** Make a card at drop point. If the drop point is outside the ring,
     * the query is not marked stale.
     * 
     * @param entity The dropped Option or Category.
     * @param dropPoint Where it was dropped.
     */
    public boolean handleSingleCardDrop(Entity entity, Point dropPoint) {
        // Determine staleness of query
        float distanceFromCenter = (float)dropPoint.distance(center);
        // A drop beyond the outer ring leaves the query as it is. A drop anywhere on or inside the
        // ring marks it stale, so the drop handlers rerun it.
        if (distanceFromCenter > outerRadius) {
        	staleQuery = false;
        } else {
        	staleQuery = true;
        }
        
        // Create card and handle drop
        if (entity instanceof Option) {
	        OptionCard card = new OptionCard((Option)entity, dropPoint, getGraphics2D(), preferredFont, manifests);
	        optionCards.add(card);
	        handleDroppedOptionCard(card, distanceFromCenter);
        } else {
        	CategoryCard card = new CategoryCard((Category)entity, this, preferredFont);
        	card.setPosition(dropPoint);
        	card.calculateSize(getGraphics2D());
        	card.adjustProportionFromCenter(center, minHalfSize);
        	categoryCards.add(card);
        	handleDroppedCategoryCard(card, distanceFromCenter);
        }
        repaint();
        // This always reports the drop as accepted.
        return true;
    }

    /**
     * If EntityCard gets dropped in tray, either on its own or as a
     * result of a category wedge being dropped in the Dartboard,
     * then delete the wedge from the widget and manifests.
     */
    public void recoverAfterTrayDrop() {
    	boolean attemptQuery = true;

    	evaluateStates(Entity.EntityManifestation.TRAY);

        if (selectedCard != null) {
            Entity entity = selectedCard.getEntity();
            if (manifestsAs(entity, Entity.EntityManifestation.CIRCLE)) {
				if (selectedCard instanceof CategoryCard) {
					initiateAnimation(wedges.get(selectedCard.getID()), AnimationStyle.SHRINK);
	                attemptQuery = false;
	            } else {
	                // For a CrossTabWidget, we must shut down this option wedge
	                // no matter what.  If you really want to remove all options,
	                // you need to drag the parent category out of the circle.
	                Main.say("dragged an optionwedge from the circle to the tray");
	            	// Only the crosstab widget tears down the option wedge and rebuilds every
	            	// wedge. In other widgets the option keeps its wedge.
	            	if (this instanceof CrossTabDartboardWidget) {
	        			manifests.removeManifestation(entity, Entity.EntityManifestation.CIRCLE);
	        			atomicSledgehammer();
	            	}
				}
			}
        }
        if (attemptQuery) {
        	maybeRunQuery(false);
        }
    }
    
    /**
     * Teensy helper method that call get a reference to a {@link OptionCard}
     * that represents an {@link Option}.
     * @param o The {@link Option} to examine.
     * @return The associated {@link OptionCard}, or null if none found.
     */
    private OptionCard getCardForOption(Option o) {
        for (OptionCard oc : optionCards) {
            if (oc.getOption().equals(o)) {
            	return oc;
            }
        }
        return null;
    }

    /**
     * Just in case there's a rabbit loose in the rabbit hole, this checks
     * the {@link optionCards} buffer for the possible duplicate card that
     * is denoted with the param optionCard param.
     */
	protected void removeDuplicateCards(OptionCard card) {
        OptionCard condemned = null;
        for (OptionCard cc : optionCards) {
            // The identity test keeps the card itself. Only the first equal card found is removed.
            if (cc != card && cc.equals(card)) {
            	condemned = cc;
            	break;
            }
        }
        if (condemned != null) {
        	optionCards.remove(condemned);
        }
	}
	
	/**
	 * Compares the previous state of the selected card with its new state
	 * and marks the query stale where needed.
	 * @param newState The state the selected card is moving to.
	 * @return Whether the drop can be ignored.
	 */
	protected boolean evaluateStates(Entity.EntityManifestation newState) {
		boolean doNothing = false;
		// These states can be mixed and matched in tricky ways, so keep an eye
		// out for false positives here
		if (previousState == Entity.EntityManifestation.DOCKED
				|| previousState == Entity.EntityManifestation.TRAY) {
			previousState = Entity.EntityManifestation.FREE;
		}

		// An OptionCard was moved at some point
		if (previousState != newState) {
			staleQuery = true;
		}
		
		// An OptionCard was dragged from circumference and back again:  should
		// not move in minds eye
		if (selectedCard != null && selectedCard instanceof OptionCard && previousState == Entity.EntityManifestation.CIRCLE)
		{
			// With previous state in consideration, a signal that says
			// something has really changed
			if (newState == Entity.EntityManifestation.FREE || newState == Entity.EntityManifestation.DOCKED)
			{
				staleQuery = false;
			}
	
			// Erase any changes that we may have recorded prematurely
			if (newState == Entity.EntityManifestation.CIRCLE)
			{
	            doNothing = true;
			}
		}
		return doNothing;
	}

	/**
	 * Creates a {@link Snapshot} of a widget, sets the state of the snapshot,
	 * and adds it to the set of {@link snapshots}.
	 */
	public Snapshot createSnapshot() {
		Snapshot ss = new Snapshot(this);
		
		// Start successive snapshots out in lower right-hand coordinates, just like OS-style windowing
		int offset = snapshots.size() * Config.thumbnailTitleBarHeight;
        ss.setFirstLocation(new Point(offset, offset));
		
		// Extract query
        List<OptionCard.Essence> extracts = new ArrayList<OptionCard.Essence>();
        for (OptionCard oc : optionCards) {
        	// Only cards for options in the query are stored in the snapshot.
        	if (manifests.manifestsAs(oc.getOption(), Entity.EntityManifestation.QUERY)) {
        		extracts.add(oc.extractEssence());
        	}
        }
		ss.setQueryEssence(extracts);
		
		// Get summary so that diff can be run with impunity
		ss.yieldSummary = yieldSummary();
		
		// Add to master list and render
		snapshots.add(ss);
		repaint();
		return ss;
	}
	
	protected void doneAnimating() {
		// Overridden in subclass
	}

    public List<OptionCard> getOptionCards() {
        return optionCards;
    }

    protected String yieldSummary() {
        return query.querySummary();
    }

    // TODO: Require popup menu to work on option wedges.
	protected JPopupMenu buildPopupMenu(AbstractCategoryWedge fw, Option op) {
        JPopupMenu popMenu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Show " + fw.getName() + " as crosstab");
		// The command carries the category ID after a colon. handleAction splits it back out and
		// looks the wedge up by that ID.
		menuItem.setActionCommand("CROSSTAB:" + fw.getCategory().getID());
        menuItem.addActionListener(mouse);
        popMenu.add(menuItem);

        return popMenu;
	}

	// Provide hook for subclasses
	protected void handleAction(String command) {
		if (command.startsWith("CROSSTAB")) {
			// The text after the first colon must parse as an int that is still a key in wedges.
			String idString = command.split(":")[1];
			int cID = Integer.parseInt(idString);
			Main.openNewCrossTab(wedges.get(cID).getCategory());
		}
    }
    
    /**
     * Saves state of dartboard to a stream.
     * 
     * @param s
     *            This is the stream to write to.
     * @throws IOException
     *             if there's trouble writing
     */
    public void pickle(ObjectOutputStream s) throws IOException {
        // unpickle must read in exactly this order: ward, CategoryCards, OptionCards, manifests.
        ward.pickle(s);
        s.writeObject(categoryCards);
        s.writeObject(optionCards);
        s.writeObject(manifests);
    }

    /**
     * Read in the data saved under {@link #pickle(ObjectOutputStream)}.
     * 
     * @param s
     *            This is the stream to read from.
     * @throws IOException
     *             if there's trouble reading
     * @throws ClassNotFoundException
     *             in case the object read is not of desired type.
     * @see #pickle(ObjectOutputStream)
     */
    @SuppressWarnings("unchecked")
	public void unpickle(ObjectInputStream s) throws IOException,
            ClassNotFoundException {
        ward.unpickle(s);
        categoryCards = (List<CategoryCard>) s.readObject();
        optionCards = (Vector<OptionCard>) s.readObject();
        manifests = (ManifestManager) s.readObject(); // the cards' own, as they were written with it
        // Query is rebuilt so it refers to the manifests just read, not the ones from before.
        query = new Query(ward, manifests);
        for (CategoryCard cc : categoryCards) {
            // Each CategoryCard's parent is set back to this widget after reading.
            cc.parent = this;
        }
        // All wedges are discarded and rebuilt against the restored ward and manifests.
        atomicSledgehammer();
    }

    /** Encapsulates minor details about the necessity of API to reset
     * the global preferred font according to the needs of the canvas
     * to which widget manipulations are directed.
     */
	public void beTheActiveCanvas() {
		EntityWedge.setFontMetrics(getFontMetrics(preferredFont));
	}
	
	public void addManifestation(Entity ent, Entity.EntityManifestation man) {
		manifests.addManifestation(ent, man);
	}

	public void removeManifestation(Entity ent, Entity.EntityManifestation man) {
		manifests.removeManifestation(ent, man);
	}
	
	public boolean manifestsAs(Entity e, Entity.EntityManifestation man) {
		return manifests.manifestsAs(e, man);
	}
	
	Query getQuery() {
		return query;
	}
    
	/**
	 * Standard screen capture mechanism: redraws the widget to an offscreen BufferedImage.
	 * @param snapshot Whether to draw only the items in query.
	 */
	private BufferedImage screenCapture(boolean snapshot) {
		// The image uses windowSize, so resize() must have run once with a real size. Drawing
		// starts by filling the whole area with the background, so the lack of an alpha channel
		// leaves no undefined pixels.
		BufferedImage bi = new BufferedImage(windowSize.width, windowSize.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		draw(g, snapshot);
		g.dispose();
		return bi;
	}

	/**
	 * Causes instance to be rendered to a BufferedImage.
	 * @return A BufferedImage of the component.
	 */
	public BufferedImage takeScreenshot() {
		return screenCapture(false);
	}
	
	/**
	 * Causes instance to be rendered to a BufferedImage.
	 * Does not show circle or tray elements.
	 * @return A BufferedImage of the component.
	 */
	public BufferedImage takeSnapshot() {
		return screenCapture(true);
	}
	
	// Harmful if storage is to be saved.
	private void cloneOptionCards(List<OptionCard> origCards) {
    	for (OptionCard ooc : origCards) {
    		optionCards.add(new OptionCard(ooc, getGraphics2D(), preferredFont, manifests));
    	}
	}
}
