package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A wedge for a category, holding one option wedge for each of its
 * options that manifests as a circle.
 */
public class CategoryWedge extends AbstractCategoryWedge {

	/**
	 * A list to contain option wedges, which are child wedges of this category wedge. 
	 */
	protected List<OptionWedge> optionWedges; 
	
	/**
	 * A mapping from options to the number of entities considered
	 * to belong to that option. The size of the category wedge
	 * and its option wedges corresponds to these proportions.
	 */
	private Map<Option,Query.Pair> optionWedgeProportions;

	private static final long serialVersionUID = 42L;
	
	/** 
	 * Class requires a ManifestManager
	 */
	public CategoryWedge(Category category, float start, float length, ManifestManager mm) {
		super(category,start,length);
		radius1 = 2; 
		radius2 = 3; 
		// The superclass constructor sets start and length first, and the list must exist before
		// createOptionWedges clears and fills it.
		optionWedges = new ArrayList<OptionWedge>();
		createOptionWedges(mm);
	}
	

	/**
	 * Creates the wedges that represent options. All existing option wedges
	 * are removed and recreated (with new start and length values) for the
	 * options that manifest as circles. Options that also manifest as a
	 * query get a disabled wedge.
	 */
	private void createOptionWedges(ManifestManager mm) {
		// Rebuilding replaces every wedge object, so the proportions held by the old wedges are
		// gone until updateOptionWedgeSizes_aux reapplies them.
		optionWedges.clear();
		// compute how much slack to spread between option wedges
		Category category = getCategory();
		// Only circle options take a slot, so they are counted before any length is computed.
		int numOptions = 0;
		for (Option o : category.getOptions()) {
			if (mm.manifestsAs(o, Entity.EntityManifestation.CIRCLE)) {
				numOptions++;
			}
		}
		// Each slot is length/n wide and keeps 4 of it as a gap. For length 100 and 3 options this
		// gives 29.33, starts at +0, +33.33 and +66.67, and a trailing gap of 4. With no circle
		// options the value is infinite, but no wedge is created to use it.
		float optionWedgeLength = length/numOptions - 4.0F;
		// add new option wedges in their appropriate slots
		int counter = 0; 
		for (Option o : category.getOptions()) {
			
			if (mm.manifestsAs(o, Entity.EntityManifestation.CIRCLE)) {
				// counter advances only for circle options, so options that are not circles leave
				// no empty slot.
				OptionWedge ow = new OptionWedge(o, 
						start + 
						(counter*(optionWedgeLength+4.0F)),
						optionWedgeLength, this);
				optionWedges.add(ow);
				
				counter++;
				
				// An option that is also a query still gets its slot, only disabled.
				if (mm.manifestsAs(o, Entity.EntityManifestation.QUERY)) {
					ow.setDisabled(true);
				}
			}
		}
	}

	/**
	 * Just calls this method with a default parameter
	 */
	@Override
	protected void freshenUp() {
		// By default the new layout is applied at once rather than only stored as ideal values.
		freshenUp(false);
	}	
	
	/**
	 * Allocate the option wedges with start and length values
	 * based on their mappings to portions of the total number
	 * of estimated entities underneath the description for 
	 * the entire category wedge.
	 * 
	 * IT IS ASSUMED THAT THERE ARE OPTION WEDGES FOR 
	 * **ALL OPTIONS** IN THE UNDERLYING CATEGORY
	 * 
	 */
	private void freshenUp(boolean idealized) {
		float optionWedgeStart = start;
		float total = getTotalProportion();
		int numWedges = optionWedges.size();
		
		for (OptionWedge ow : optionWedges) {
			// Example: length 100 and three wedges with fractions 0.5, 0.3 and 0.2 (total 1.0).
			// Each wedge gives up 4*2/3 = 2.67 for the gaps, and the int cast truncates to 47, 27
			// and 17.
			float optionWedgeLength = 
				(int) ((length * (ow.getProportion().frac/total)) -
						// factor in the necessary padding between wedges (except for at the end)
				  ((4.0F*
				    (numWedges - 1.0F))/numWedges));
			// foul: adjust last length (it can be a bit off because of rounding and the wedge won't
			// reach the end)
			if (ow == optionWedges.get(optionWedges.size()-1)) {
				// With the numbers above the last wedge becomes 18, so the layout ends at start +
				// 47 + 4 + 27 + 4 + 18 = start + 100.
				optionWedgeLength++;
			}
			// Record the current values before the reset below can change them.
			ow.setPreviousStart(ow.getStart());
			ow.setPreviousLength(ow.getLength());
			// Ideal values are stored in both modes; only the non-idealized mode also applies them
			// at once.
			ow.idealLength = optionWedgeLength;
			ow.idealStart = optionWedgeStart;
			if (!idealized) {
				// immediately set the new values (ignoring the need for an animation)
				ow.resetLength(optionWedgeLength);	
				ow.resetStart(optionWedgeStart);	
			}
			// update values for next wedge
			optionWedgeStart += optionWedgeLength + 4.0F;
		}
	}

	/**
	 * @see minobex.OptionWedge#buildVertices(minobex.RadialCache, java.awt.Point, int)
	 */
	@Override
	public void buildVertices(RadialCache cache, Point _windowCenter, int offset) { 
		super.buildVertices(cache, _windowCenter, offset);
		// other vertices built by the option wedges
		for (OptionWedge ow: optionWedges) {
			ow.buildVertices(cache, _windowCenter, offset);
		}
	}

	/**
	 * Draw the category wedge itself and its label first, then the
	 * option wedges on top of it.
	 */
	@Override
	public void draw(CurvedText textRenderer, Graphics2D g) {
		// call superclass AbstractCategoryWedge draw method 
		super.draw(g);
		textRenderer.draw(getName(), radius2, length, 
				textAnchorIndex, g);
		
		// Option wedges are painted after the category ring and label, so they appear on top where
		// they overlap.
		for (OptionWedge ow : optionWedges) {
			ow.draw(g);
		}
	}

	
	/**
	 * Method called if this category wedge is put into a new location and must take
	 * up a different amount of space than it did before. This also means a different number
	 * of option wedges.
	 */
	@Override
	public void reset(float s, float len, ManifestManager mm) {
		// Start and length are reset before rebuilding because createOptionWedges and freshenUp
		// read them.
		super.resetStart(s);
		super.resetLength(len);
		
		// only update the option wedge values if there is already data to reflect in
		// these new wedges. otherwise update will be called soon by other means
		if (optionWedgeProportions != null) {
			// Rebuilt wedges start without proportions, so the stored map is reapplied before
			// freshenUp divides by their total.
			createOptionWedges(mm);
			updateOptionWedgeSizes_aux();
		}
		
		freshenUp();		
	}





	/**
	 * Return the tooltip text of this wedge, or else of the first option
	 * wedge that has one for the given position.
	 */
	@Override
	public String getTooltipText(Point pos) {
		// The category wedge's own tooltip takes precedence over any option wedge's.
		String result = super.getTooltipText(pos);
		
		for (OptionWedge ow : optionWedges) {
			if (result == null) {
				result = ow.getTooltipText(pos);
			}
			else {
				break;
			}
		}
		return result;
	}


	/**
	 * Return the option of the option wedge containing the given point,
	 * or null if no option wedge contains it.
	 */
	@Override
	public Option whichOption(Point pos) {
		
		OptionWedge ow = whichOptionWedge(pos);
		
		if (ow != null) {
			return ow.getOption();
		}
		return null;
	}
	
	
	
	/**
	 * Designed to help determine if the mouse is currently parked over 
	 * one of the option wedges. Returns the first option wedge containing
	 * the point, or null.
	 */
	@Override
	public OptionWedge whichOptionWedge(Point pos) {
		OptionWedge result = null;
		// The first wedge in list order wins if several contain the point.
		for (OptionWedge ow : optionWedges) {
			if (ow.containsPoint(pos)) {
				result = ow;
				break;
			}
		}
		return result;
	}

	/**
	 * Determine whether the point is within the outer ring of this
	 * category wedge or within any of its option wedges.
	 *  
	 * @param p the point to test
	 */
	@Override
	public boolean containsPoint(Point p) {
		
		boolean result = super.containsPoint(p);
		
		if (!result) {
			for (OptionWedge ow : optionWedges) {
				if (ow.containsPoint(p)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Determine if the option that embodies this option code is 
	 * a valid option in this category
	 */
	public boolean isCompatible(OptionRectangle oc) {
		return getCategory().recognizeOption(oc.getOption());
	}


	/**
	 * Return true if this category wedge has no option wedges.
	 */
	public boolean isEmpty() {
		return optionWedges.isEmpty();
	}
	
	
	
	/**
	 * Take some set of results and redraw the option wedges according
	 * to the proportion values in a new snapshot
	 * 
	 * @param results objects containing a new fraction of total entities
	 *        for each option
	 * @param ideals Rather than actualy change the length of the 
	 *        CategoryWedge and snap it to the new wedge sizes, just calculate 
	 *        the ideal lengths for it.
	 */
	public void updateOptionWedgeSizes(Map<Option,Query.Pair> results, boolean ideals) {
		// Kept so that reset can reapply the proportions to rebuilt wedges.
		optionWedgeProportions = results;
		updateOptionWedgeSizes_aux();
		freshenUp(ideals);
	}
	private void updateOptionWedgeSizes_aux() {
		Query.Pair val = null;
		for (OptionWedge ow : optionWedges) {
			val = optionWedgeProportions.get(ow.getOption());
			// Options missing from the map keep whatever proportion their wedge already had.
			if (val != null) {
				ow.updateProportion(val);
			}
		}
		// scale each option wedge's proportion by the total of all of them
		float total = getTotalProportion();
		// The total is taken only after all updates, so it reflects the new fractions.
		for (OptionWedge ow : optionWedges) {
			ow.scaleProportion(total);
		}
	}
	
	
	/**
	 * Compute the sum of the fractions of total entities represented
	 * by all of the option wedge children of this category
	 */
	public float getTotalProportion() {
		float result = 0.0F;
		for (OptionWedge ow: optionWedges) {
			result += ow.getProportion().frac;
		}
		return result;
	}
	
	
	/**
	 * Generate a representation of the category name, the length
	 * it was allocated in its entity node container, and then the 
	 * corresponding option wedges
	 */
	@Override
	public String toString() {
		String result = getCategory().getName()+"(len="+length+") ";
		for (OptionWedge op: optionWedges) {
			result += op.toString();
		}
		return result;
	}
	
	


	/**
	 * Tell each option wedge to do an iterative nudge
	 * towards its ideal assignment.
	 */
	@Override
	public void animateOptionWedges() {
		for (OptionWedge ow : optionWedges) {
			ow.animate();
		}
	}
	
	/**
	 * Return all option wedge objects attached to this category wedges.
	 */
	public List<EntityWedge> getOptionWedges() {
		// A new list is returned, so callers adding or removing entries do not change this wedge's
		// own list.
		List<EntityWedge> result = new ArrayList<EntityWedge>();
		for (OptionWedge ow : optionWedges) {
			result.add(ow);
		}
		return result;
	}
	
	
	@Override
	public OptionWedge getOptionWedge(Option op) {
		for (OptionWedge ow : optionWedges) {
			if (ow.matches(op)) {
				return ow;
			}
		}
		return null;
	}

	

}
