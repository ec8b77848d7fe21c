package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A representation of a category wedge, which is a set of option
 * wedges, each instance of which is embedded in one of the wedges
 * of a host category
 *
 */
public class CrossTabCategoryWedge extends AbstractCategoryWedge {

	/**
	 * The cross tab wedge sits at a particular wedge of host
	 */
	private Category host;
	
	/**
	 * If the host is also the wedge category, then this is a special
	 * case of a cross tab wedge that is not actually being cross-tabulated
	 * against anything. it is just acting like a category wedge in that there
	 * is only one wedge for each category of the host. So this instance
	 * variable is there only to handle that special case.
	 */
	private boolean isHostWedge;
	
	/**
	 * The list of child wedges that will be along the out arc of this category wedge. 
	 * They are stored as sets, with one set for each option in the host category.
	 */
	private Map<Option,List<CrossTabOptionWedge>> optionWedges;
	
	/**
	 * A mapping from options to the number of entities considered
	 * to belong to that option. The size of the category wedge
	 * and its option wedges corresponds to these proportions.
	 */
	private Map<Option, Map<Option,Query.Pair>> optionWedgeProportions;
	
	/** 
	 * Keep track of which host option sits at each radius index
	 * (filled only for a host wedge).
	 */
	private Map<Integer, Option> optionRadii;
	
	/** 
	 * Class requires a ManifestManager
	 */
	private ManifestManager mm;
	
	/** 
	 * Construct a wedge based on a cross-tabulation against the host
	 * wedge.
	 */
	public CrossTabCategoryWedge(Category category, 
			Category host, float start, float length, ManifestManager mm) {
		super(category,start,length);
		this.host = host;
		this.mm = mm;
		// host and mm must be assigned before this call, which reads both. With 3 visible host
		// options the ring sits at radius indices 4 and 5, outside option wedges that use indices
		// 0 to 3.
		radius1 = getNumVisibleOptions()+1; 
		radius2 = radius1+1;
		optionWedges = new HashMap<Option, List<CrossTabOptionWedge>>();
		optionWedgeProportions = new HashMap<Option, Map<Option, Query.Pair>>();
		optionRadii = new HashMap<Integer, Option>();
		if (category.equals(host)) {
			isHostWedge = true;
		}
		else {
			isHostWedge = false;
		}
		
		// isHostWedge must be set before this call, which branches on it.
		createOptionWedges();
	}

	/**
	 * Determine the number of options of the host category that are
	 * currently manifesting as circles.
	 * 
	 * @return the number of visible host options
	 */
	private int getNumVisibleOptions() {
		int numOptions = 0;
		for (Option o : host.getOptions()) {
			if (mm.manifestsAs(o, Entity.EntityManifestation.CIRCLE)) {
				numOptions++;
			}
		}
		return numOptions;
	}
	

	/**
	 * Creates the wedges that represent options. All existing option
	 * wedges are removed first; then, for each host option, a list of
	 * option wedges is created.
	 */
	private void createOptionWedges() {
		optionWedges.clear();
		// compute how much slack to spread between option wedges
		Category category = getCategory();
		int numOptions = getNumVisibleOptions();
		// These initial positions are replaced once freshenUp lays the wedges out from
		// proportions.
		float optionWedgeLength = length/numOptions - 4.0F;
	
		// keep track of what option is located where in the wedge, in "radial index" terms (as opposed
		// to curvilinear lengths. 
		int r1 = 0;
		// r1 and r2 are consecutive radius indices, advanced once per visible host option.
		int r2 = 1;
		
		// walk through each host option
		for (int i=host.numOptions()-1; i>=0; i--) {
			// Host options are walked last to first, so the last visible host option gets radius
			// indices 0 and 1.
			Option ho = host.getOptions().get(i);
			List<CrossTabOptionWedge> list = new ArrayList<CrossTabOptionWedge>();
			if (mm.manifestsAs(ho, Entity.EntityManifestation.CIRCLE)) {
				int counter = 0;
				// add new option wedges in their appropriate slots, as long as it is not that
				// special case when the host category and the wedge category are the same
				if (!this.isHostWedge) {
					// Each visible host option gets its own wedge for every circle option of this
					// category.
					for (Option o : category.getOptions()) {
						if (mm.manifestsAs(o, Entity.EntityManifestation.CIRCLE)) {
							CrossTabOptionWedge ow = 
									new CrossTabOptionWedge(o, 
									start + (counter*(optionWedgeLength+4.0F)),
									optionWedgeLength, this, r1, r2, ho);
							list.add(ow);
							counter++;
							// A query option keeps its slot but is disabled.
							if (mm.manifestsAs(o, Entity.EntityManifestation.QUERY)) {
								ow.setDisabled(true);
							}
						}
					}
				}
				else {
					// A host wedge holds one wedge per visible host option, spanning the full arc
					// at that option's radius index.
					CrossTabOptionWedge ow = 
							new CrossTabOptionWedge(ho, start, length, this, r1,r2,ho);
					list.add(ow);
					optionRadii.put(r1, ho);
				}
				// Host options not shown as circles take no radius index.
				r1++;
				r2++;
			}
			// Every host option gets an entry. For one not shown as a circle, the list is empty.
			optionWedges.put(ho, list);
		}
	}

	
	/**
	 * Draw the option wedges and the category wedges
	 */
	@Override
	void draw(CurvedText ct, Graphics2D g) {
		// call superclass AbstractCategoryWedge draw method 
		super.draw(g);
		ct.draw(getName(), radius2, length, textAnchorIndex, g);
		// kinda yucky, but no choice. must iterate over the hash map
		for (Option o : optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(o);
			for (CrossTabOptionWedge ow : hostOptionWedges) {
				ow.draw(ct, g);
			}	
		}
	}

	/**
	 * Method called if this category wedge is put into a new location and must take
	 * up a different amount of space than it did before. This also means a different number
	 * of option wedges.
	 */
	@Override
	public void reset(float s, float len, ManifestManager unused) {
		super.resetStart(s);
		super.resetLength(len);
		
		// The map is created in the constructor, so this branch runs unless updateOptionWedgeSizes
		// was given null. The stored ManifestManager is used, not the argument.
		if (optionWedgeProportions != null) {
			createOptionWedges();
			updateOptionWedgeSizes_aux();
		}

		freshenUp();		
	}
	
	/**
	 * Take some set of results and redraw the option wedges according
	 * to the proportion values in a new snapshot
	 * 
	 * @param results objects containing a new fraction of total entities
	 *        for each option, per host option
	 * @param ideals Rather than actualy change the length of the 
	 *        CategoryWedge and snap it to the new wedge sizes, just calculate 
	 *        the ideal lengths for it.
	 */
	public void updateOptionWedgeSizes(Map<Option, Map<Option,Query.Pair>> results, boolean ideals) {
		optionWedgeProportions = results;
		updateOptionWedgeSizes_aux();
		freshenUp(ideals);
	}
	
	private void updateOptionWedgeSizes_aux() {
		Query.Pair val = null;
		
		Map<Option,Query.Pair> props = null;
		for (Option o : optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(o);
			// Each host option has its own proportion map, keyed by this category's options.
			props = optionWedgeProportions.get(o);
			// host options without proportions are skipped
			if (props != null) {
				for (OptionWedge ow : hostOptionWedges) {  // for each option inside a host wedge
					val = props.get(ow.getOption());
					if (val != null) {
						ow.updateProportion(val);
					}
				}

				// Totals are per host option, so each host option's wedges scale independently of
				// the others.
				float total = getTotalProportion(hostOptionWedges);
				for (OptionWedge ow : hostOptionWedges) {
					ow.scaleProportion(total);
				}
			}
		}
	}
	
	
	/**
	 * Tell each option wedge to do an iterative nudge
	 * towards its ideal assignment.
	 */
	@Override
	public void animateOptionWedges() {
		for (Option o : optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(o);
			for (CrossTabOptionWedge ow : hostOptionWedges) {
				ow.animate();
			}
		}
	}

	
	
	/**
	 * Compute the sum of the fractions of total entities represented
	 * by the given option wedges
	 */
	public float getTotalProportion(List<CrossTabOptionWedge> list) {
		float result = 0.0F;
	
		for (CrossTabOptionWedge ow: list) {
			result += ow.getProportion().frac;
		}
		return result;
	}
	
	
	/**
	 * Just calls this method with a default parameter
	 */
	@Override
	protected void freshenUp() {
		freshenUp(false);
	}
	
	/**
	 * Allocate the option wedges with start and length values
	 * based on their mappings to portions of the total number
	 * of estimated entities underneath the description for 
	 * the entire category wedge.
	 * 
	 * IT IS ASSUMED THAT THERE ARE OPTION WEDGES FOR 
	 * **ALL VISIBLE OPTIONS** IN THE UNDERLYING CATEGORY
	 * 
	 */
	private void freshenUp(boolean idealized) {
		for (Option o: optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(o);
			// Every host option's wedges restart at the same start and fill the same arc; they
			// differ only in radius index.
			float optionWedgeStart = start;
			float total = getTotalProportion(hostOptionWedges);
			// The loop below never enters an empty list, so get(size - 1) is not reached for it.
			int numWedges = hostOptionWedges.size();
			
			for (OptionWedge ow : hostOptionWedges) {
				float optionWedgeLength = 
					(int) ((length * (ow.getProportion().frac/total)) -
							// factor in the necessary padding between wedges (except for at the end)
							  ((4.0F*
							    (numWedges - 1.0F))/numWedges));
				// foul: adjust last length (it can be a bit off because of rounding and the wedge won't
				// reach the end)
				if (ow == hostOptionWedges.get(hostOptionWedges.size()-1)) {
					// The last wedge gets one extra unit so the truncated lengths plus gaps reach
					// the end. For length 100 and fractions 0.5, 0.3 and 0.2 this gives 47, 27 and
					// 17 + 1.
					optionWedgeLength++;
				}
				// Record the current values before the reset below can change them.
				ow.setPreviousStart(ow.getStart());
				ow.setPreviousLength(ow.getLength());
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
	}

	/**
	 * @see minobex.OptionWedge#buildVertices(minobex.RadialCache, java.awt.Point, int)
	 */
	@Override
	public void buildVertices(RadialCache cache, Point _windowCenter, int offset) { 
		super.buildVertices(cache, _windowCenter, offset);
		// other vertices built by the option wedges
		for (Option o : optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(o);
			for (OptionWedge ow : hostOptionWedges) {
				ow.buildVertices(cache, _windowCenter,offset);
			}
		}
	}


	/**
	 * Return the tooltip text of this wedge, or else of an option
	 * wedge that has one for the given position.
	 */
	@Override
	public String getTooltipText(Point pos) {
		String result = super.getTooltipText(pos);
		
		// break leaves only the inner loop. Once a result is found, every later list breaks at its
		// first wedge, so the first text found is kept.
		for (Option ho : optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(ho);
			for (OptionWedge ow : hostOptionWedges) {
				if (result == null) {
					result = ow.getTooltipText(pos);
				}
				else {
					break;
				}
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
		for (Option ho : optionWedges.keySet()) {
			List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(ho);
			for (OptionWedge ow : hostOptionWedges) {
				if (ow.containsPoint(pos)) {
					return ow;
				}
			}
		}
		return null;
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
			
			// break leaves only the inner loop; the outer loop continues, but result stays true.
			for (Option ho : optionWedges.keySet()) {
				List<CrossTabOptionWedge> hostOptionWedges = optionWedges.get(ho);
				for (OptionWedge ow : hostOptionWedges) {
					if (ow.containsPoint(p)) {
						result = true;
						break;
					}
				}				
			}
		}
		
		return result;
	}
	
	/**
	 * Return the option wedge for the given host option. Only a host
	 * wedge has one; otherwise null is returned.
	 */
	@Override
	public OptionWedge getOptionWedge(Option option) {
		OptionWedge result = null;
		
		// Only a host wedge has a single wedge per visible host option; other wedges return null
		// here.
		if (isHostWedge) {
			List<CrossTabOptionWedge> list = optionWedges.get(option);
			if (list != null && !list.isEmpty()) {
				// The list is empty for host options not shown as circles, which also return null.
				result = list.get(0);
			}
		}
			
		return result;
	}

	/**
	 * Tell a caller the option associated with a particular radius
	 * index in this category
	 */
	public Option getOptionForRadius(int r) {
		// Returns null for an unassigned radius index, and for every index when this is not a host
		// wedge.
		return optionRadii.get(r);
	}
	
	
}
