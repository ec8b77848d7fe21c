package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This subclass of the DartboardWidget is used to correlate each of the
 * Options in the "host" Category with each of the Options in all of the other
 * Categories, represented as the other wedges. The Options in each of the
 * other wedges are what get dropped into the host wedge, in order to run
 * correlation queries.
 *
 */
public class CrossTabDartboardWidget extends DartboardWidget
{
	/**
	 * The host Category is set only in the constructor. Each of its visible Options gets its own
	 * ring, and the other Categories become the wedges around it.
	 */
	private Category host;

    /**
     * The host wedge always gets this fixed arc length. The other visible wedges share 1800 units
     * between them, with 4-unit gaps.
     */
    private static final float numUnitsPerHostWedge = 200.0f;
    private boolean drawHighlightRings;

    private boolean drawHighlightRings_prev;
    private boolean melting;
	private int highlightRingRadius1, highlightRingRadius2, highlightRingRadius1_prev;



    /**
     * Constructor for a cross tab dartboard, which correlates all the options of
     * @param cat (the "host" Category) with all of the Options in all of the
     * wedges, represented as columns.
     * @param ward
     * @param cat
     * @param parent
     */
    public CrossTabDartboardWidget(Ward ward, Category cat, DartboardWidget parent)
    {
    	this.ward = ward;
        this.host = cat;
        // The query is built on this widget's own ManifestManager, so manifests must exist before
        // it.
        manifests = new ManifestManager(ward, parent.manifests);
        query = new Query(ward, manifests);

        // The host and all its Options are switched to CIRCLE only when the host isn't one
        // already. setupRadii and recalibrateWedgesWithoutDrawing count only CIRCLE entities.
        if(!manifestsAs(host, Entity.EntityManifestation.CIRCLE)) {
        	addManifestation(host, Entity.EntityManifestation.CIRCLE);
        	for(Option o: host.getOptions()) {
        		addManifestation(o,  Entity.EntityManifestation.CIRCLE);
        	}
        }

        // init() runs after the host manifestations are set, so whatever it lays out already sees
        // the host as CIRCLE.
        init();

        melting = false;
    	drawHighlightRings = false;
    	drawHighlightRings_prev = false;
        highlightRingRadius1 = 0;
        highlightRingRadius2 = 0;

        // Option cards are rebuilt as new OptionCards tied to this widget's manifests. Category
        // cards are the parent's own objects, added by reference.
        optionCards.clear();
        categoryCards.clear();
        cloneOptionCards(parent.getOptionCards());

        categoryCards.addAll(parent.categoryCards);
    }

    /**
     * Override to set the font and line thickness a little smaller.
     */
	@Override
	protected void setFontAndLineThickness()
	{
		preferredLineWidth = Config.thinLine;
		preferredFont = Config.smallFont;

	}

	/**
	 * Override to supply a CrossTabCategoryWedge, rather than a CategoryWedge.
	 */
	@Override
	protected AbstractCategoryWedge makeCategoryWedge(Category f, float start, float length)
	{
		return new CrossTabCategoryWedge(f, host, start, length, manifests);
	}

	/**
	 * Override in a subclass to set things up so the wedges in this sub-Dartboard spin together or
	 * not, as desired.
	 */
	@Override
	protected void setInitialSpinFactor()
	{
		spinFactor = -100;	// linked together
	}

	/**
	 * The query is run and the resulting wedge sizes are computed.
	 * Drags the various wedges to their new sizes, depending on the boolean argument: If the query
	 * needs to run immediately, then no animation is done: This method exits with the wedges at or
	 * close to their final lengths. Otherwise the wedges drift to their final sizes gradually.
	 * @param immediate
	 */
	@Override
	protected void maybeRunQuery(boolean immediate)
	{
        // The query runs only while staleQuery is set; clearing it below makes repeat calls do
        // nothing until something marks it stale again.
        if(staleQuery) {
        	if(immediate) {
        		// When the result is needed at once, wedges are first reset to their base layout
        		// so the new sizes apply from there.
        		recalibrateWedgesWithoutDrawing();
        	}

			Map<Option, Map<Option,Query.Pair>> results = query.runForCrossTab(host);
			for(AbstractCategoryWedge cw : wedges.values()) {
				// The host wedge is skipped. The cast holds because wedges come from
				// makeCategoryWedge, which always builds CrossTabCategoryWedges.
				if(!cw.getCategory().equals(host)) {
					((CrossTabCategoryWedge) cw).updateOptionWedgeSizes(results, !immediate);
					// will update the ideal option-wedge proportions based on the proportions seen in
					// the most recent query results
				}

			}

			staleQuery = false;

			if(immediate) {
				// Ensure that everything gets repainted. We will have just yanked the wedges to their
				// new position and sizes. Now that that has happened, we need to repaint.
				dirty = true;
				repaint();
			} else {
				// initiateQueryAnimation() sets off the tweening of wedge sizes to their new sizes.
				initiateQueryAnimation();
			}
		}
	}

	/**
	 * This variant of setupRadii leaves one ring for each visible Option of the host Category,
	 * followed by the gap and the outer wedge ring.
	 */
	@Override
	protected void setupRadii(int optionWedgeThickness)
	{
		int numVisibleOptions = 0;
		// Hidden Options get no ring, so a ring index counts only visible Options and need not
		// match the Option's index in the host.
		for(int i=0; i<host.numOptions(); i++) if(manifestsAs(host.getOptions().get(i), Entity.EntityManifestation.CIRCLE)) numVisibleOptions++;

		// Example with 3 visible Options: radii[0] is the inner radius, radii[1..3] close the
		// Option rings, radii[4] ends the gap and radii[5] is the outer edge. That is 6 entries,
		// so Config.totalNumberOfRadii must be at least 4.
		radii = new float[Config.totalNumberOfRadii + numVisibleOptions - 1];
		int rad = 0;
		radii[rad] = innerRadius * zoomScale;
		for(int i=0; i<host.numOptions(); i++) {
			if(manifestsAs(host.getOptions().get(i), Entity.EntityManifestation.CIRCLE)) {
				radii[rad+1] = radii[rad] + Config.categoryWedgeThickness * zoomScale;
				rad++;
			}
		}
		radii[rad+1] = radii[rad] + Config.distanceBetweenCategoryAndOptionWedge * zoomScale;
		radii[rad+2] = radii[rad+1] + Config.categoryWedgeThickness * zoomScale;
		outerRadius = radii[rad+2];
	}

	/**
	 * Gives the host wedge a fixed length, and distributes all the other visible Category wedges
	 * around the rest of the Dartboard.
	 */
	@Override
	protected void recalibrateWedgesWithoutDrawing()
	{
		List<Integer> unaccountedFor = new ArrayList<Integer>();
		AbstractCategoryWedge fw;

		int numNormalWedges = 0;
		for(Category f : ward.getAllCategories()) {
			if(manifestsAs(f, Entity.EntityManifestation.CIRCLE)) {
				numNormalWedges++;
			}
		}
		// The host is taken out of the count; the constructor made it CIRCLE. With no other
		// visible Category the float division below yields Infinity, but then no wedge uses it.
		numNormalWedges--;
		for(Integer i : wedges.keySet()) unaccountedFor.add(i);

		// Example: 4 other Categories give 1800/4 - 4 = 446 units each, plus a 4-unit gap after
		// each.
		float numUnitsPerNormalWedge = 1800 / (float) numNormalWedges - 4;
		int counter = 0;

        float start = 0;
        if(wedges.containsKey(host.getID())) {
        	fw = wedges.get(host.getID());
        	fw.reset(start, numUnitsPerHostWedge, manifests);
        	fw.resetIdeals();
        } else {
        	fw = makeCategoryWedge(host, start, numUnitsPerHostWedge);
            add(fw);
        }
        // The host covers 0 to 200, and the first other wedge starts after a 4-unit gap.
        start += numUnitsPerHostWedge + 4;

        for(Category f : ward.getAllCategories()) {
        	if(manifestsAs(f, Entity.EntityManifestation.CIRCLE)) {
        		if(!f.equals(host)) {
        			counter++;
	        		if(wedges.containsKey(f.getID())) {
	        			fw = wedges.get(f.getID());
	        			fw.reset(start, numUnitsPerNormalWedge, manifests);
	        			fw.resetIdeals();
	        		} else {
	                    fw = makeCategoryWedge(f, start, numUnitsPerNormalWedge);
	                    add(fw);
	        		}

	        		// The last wedge is stretched to end 4 units before RESOLUTION. This absorbs
	        		// the float rounding so the circle closes with the same gap before the host.
	        		if(counter == numNormalWedges) {
	        			fw.resetLength(RadialCache.RESOLUTION - start - 4);
	        			fw.idealLength = fw.getLength();
	        		}
	        		start += numUnitsPerNormalWedge + 4;
        		}

        		// Integer.valueOf makes this remove by value, not by index. The host's ID is also
        		// removed here, since this line is outside the host check.
        		unaccountedFor.remove(Integer.valueOf(f.getID()));
        	}
    	}

        // Wedges of Categories that no longer show as CIRCLE are dropped.
        for(Integer i : unaccountedFor) {
        	wedges.remove(i);
        }
	}

	/**
	 * Adds a menu item that reverts the graph to the default view.
	 */
	@Override
	protected JPopupMenu buildPopupMenu(AbstractCategoryWedge fw, Option op)
	{
		JPopupMenu popMenu = super.buildPopupMenu(fw, op);

		// Special command for the xtab: a menu item that returns us to the default view.
		JMenuItem menuItem = new JMenuItem("Revert graph to default view");
        // handleAction matches this command by prefix.
        menuItem.setActionCommand("BASICTAB");
        menuItem.addActionListener(mouse);
        popMenu.add(menuItem);

        return popMenu;
    }

	@Override
	protected void handleAction(String command)
	{
		super.handleAction(command);
		// The superclass handles the command first; the new basic tab opens afterwards.
		if(command.startsWith("BASICTAB")) Main.openNewBasicTab();
	}


	/**
	 * Must be overridden in subclasses in order to run for the various kinds of subclasses.
	 * The boolean flag is passed on to the wedges to decide how their new sizes are applied.
	 */
	@Override
	protected void queryWithoutDrawing(boolean immediate)
	{
		// Unlike maybeRunQuery, this ignores staleQuery, always re-lays out and re-queries, and
		// leaves the flag as it was.
		recalibrateWedgesWithoutDrawing();
		Map<Option, Map<Option,Query.Pair>> results = query.runForCrossTab(host);
		for(AbstractCategoryWedge cw : wedges.values()) {
			if(!cw.getCategory().equals(host)) {
				((CrossTabCategoryWedge) cw).updateOptionWedgeSizes(results, immediate);
			}
		}
	}

	/**
	 * Override in subclasses for special considerations.
	 */
	@Override
	protected List<EntityWedge> buildListOfCategoryWedgesToAnimate()
	{
		List<EntityWedge> wedgesToTweak = super.buildListOfCategoryWedgesToAnimate();
		// Must remove the host wedge from the list of wedges to animate the drag-in and drag-out.
		wedgesToTweak.remove(wedges.get(host.getID()));
		return wedgesToTweak;
	}

	/**
     * Handles the possibility that when an OptionCard was released, it was dropped somewhere
     * outside the ring.
     * Returns a List with two booleans. The first flag indicates whether the drop has been handled.
     * The second flag indicates whether a query should be run.
     * @param optionCard being dropped
     * @param option on it, to identify by name
     * @param cat that the Option is associated with
     * @param matchingWedge wedge matching the Option, or null
     * @param ow the OptionWedge of the Option, whose ring gets melted
     * @param handled indicates if this drag was already handled by a superclass
     * @param doQuery flag indicates whether this method wants to pass back a "yes, do run a query" message
     * @return a List of two Booleans
     */
	@Override
	protected List<Boolean> handleDroppedOptionCardOutsideRing(OptionCard optionCard, Option option, Category cat,
			AbstractCategoryWedge matchingWedge, OptionWedge ow, boolean handled, boolean doQuery)
	{
		// The Option leaves the query whatever the drop turns out to be.
		query.remove(option);
		optionCard.doneDragging(center, minHalfSize);

		// We need to determine whether it was dropped onto a CategoryCard that can claim it.
		for(CategoryCard cc : categoryCards) {
        	if(cc.isCompatible(optionCard)) {
        		if(cc.canClaim(optionCard)) {
        			optionCards.remove(optionCard);
       				addManifestation(option, Entity.EntityManifestation.DOCKED);
       				handled = true;
       				break;
        		}
        	}
        }
		// An unclaimed card whose Option had a wedge loses its ring: it becomes FREE and stops
		// being CIRCLE. The query flag is cleared.
		if(!handled && matchingWedge != null) {
    		addManifestation(option, Entity.EntityManifestation.FREE);
        	initiateMelting(ow);
        	removeManifestation(option, Entity.EntityManifestation.CIRCLE);
    		handled = true;
    		doQuery = false;

            atomicSledgehammer();
        }
		List<Boolean> results = new ArrayList<Boolean>(2);
		results.add(handled); results.add(doQuery);
		return results;
	}

	private void initiateMelting(OptionWedge ow)
	{
        int r1 = ow.radius1;
        int r2 = ow.radius2;

        Main.say("Need to melt the ring between radii " + r1 + " and " + r2);
	}

	/**
     * Handles the special case when an OptionCard was released so that it lands on the
     * circumference. We return a List of two booleans. The first is a flag indicating whether the
     * event has been handled. The second indicates whether we need to run a query.
     * In this subclass, we recognize the fact that it was dragged onto the host
     * @param optionCard
     * @param option
     * @param cat
     * @param matchingWedge
     * @param ow
     * @param handled
     * @param doQuery
     * @return a List of Booleans.
     */
	@Override
	protected List<Boolean> handleDroppedOptionCardOnCircumference(OptionCard optionCard, Option option,
	Category cat, AbstractCategoryWedge matchingWedge, OptionWedge ow, boolean handled, boolean doQuery)
	{
	        // A null matchingWedge, or one from another Category, leaves both flags exactly as
	        // passed in.
	        boolean releasedOnTopOfHost = false;
	        if(matchingWedge != null) {
	        	Category hostOfThisVortex = matchingWedge.getCategory();
	        	if(hostOfThisVortex.equals(host)) {
        			releasedOnTopOfHost = true;
       			}
	        }

	        if(releasedOnTopOfHost) {
	            query.remove(option);

	        	// Dropping on the host restores the Option's ring: CIRCLE comes back and FREE
	        	// goes.
	        	addManifestation(option, Entity.EntityManifestation.CIRCLE);
	        	removeManifestation(option, Entity.EntityManifestation.FREE);
	            optionCards.remove(optionCard);
	        	handled = true;
	    		doQuery = false; // don't run a query

	            atomicSledgehammer();
	        }

			List<Boolean> results = new ArrayList<Boolean>(2);
			results.add(handled); results.add(doQuery);
			return results;
	}

	@Override
	protected void subclassSpecificMouseHoverStuff(final Point mousePos, float distanceFromCenter)
	{
		// The previous state is kept so a repaint happens only when the highlighted band changes.
		drawHighlightRings_prev = drawHighlightRings;
		highlightRingRadius1_prev = highlightRingRadius1;

		drawHighlightRings = false;
    	// Only bands whose outer index is below radii.length-2 are tested, so the gap and the
    	// outer wedge ring never highlight. A distance exactly on a radius highlights nothing.
    	for(int i=1; i < radii.length-2; i++) {
    		if(radii[i-1] < distanceFromCenter && distanceFromCenter < radii[i]) {
    			highlightRingRadius1 = i-1;
    			highlightRingRadius2 = i;
    			drawHighlightRings = true;
    			break;
    		}
    	}
    	// highlightRingRadius2 is always highlightRingRadius1 + 1, so comparing the inner index is
    	// enough.
    	if(drawHighlightRings != drawHighlightRings_prev || highlightRingRadius1 != highlightRingRadius1_prev) {
    		repaint();
    	}
	}

	@Override
	protected void subclassSpecificMouseDragStuff()
	{
		// No repaint is requested here; the next redraw simply omits the rings.
		drawHighlightRings = false;
	}

	@Override
    public void draw(Graphics2D g, boolean onlySnapshot)
    {
    	super.draw(g, onlySnapshot);

    	// Snapshots never carry hover highlighting.
    	if(!onlySnapshot && drawHighlightRings) {
    		float r1 = radii[highlightRingRadius1];
    		float r2 = radii[highlightRingRadius2];
        	g.setColor(Config.db_ringBorderColor);
        	g.setStroke(Config.thickLine);
        	g.draw(new Ellipse2D.Float(center.x - r1, center.y - r1, r1*2, r1*2));
        	g.draw(new Ellipse2D.Float(center.x - r2, center.y - r2, r2*2, r2*2));
    	}
    }

	@Override
	protected String yieldSummary()
	{
		Option op;
		if(drawHighlightRings) {
			// The inner radius index of the highlighted band picks the host Option it stands for.
			CrossTabCategoryWedge hw = (CrossTabCategoryWedge) wedges.get(host.getID());
			op = hw.getOptionForRadius(highlightRingRadius1);
			Main.say("op=" + op);
			return query.xtabQuerySummary(op);
		} else {
			return query.xtabQuerySummary(null);
		}
	}

	/**
	 * Each copy is made with this widget's font and manifests rather than the parent's.
	 */
	private void cloneOptionCards(List<OptionCard> origCards) {
		OptionCard ooc;
		for(Iterator<OptionCard> it = origCards.iterator(); it.hasNext();) {
			ooc = it.next();
			optionCards.add(new OptionCard(ooc, getGraphics2D(), preferredFont, manifests));
		}
	}

}
