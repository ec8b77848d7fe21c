/*
 * Draws one category as a ring segment that holds two rows of option sub-wedges: a current row on
 * ring values 4 and 5, and a saved row on ring values 2 and 3. Construction and reset give each
 * option that manifests as a circle one wedge in each row, all of equal width.
 * updateOptionWedgeSizes caches two result maps, copies each option's pair into its wedges and
 * scales them, and freshenUp then lays both rows out by proportion with a 4-unit gap. Hit tests
 * and tooltips check the category arc first, then the current row, then the saved row.
 */
package minobex;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StackedDiffCategoryWedge extends AbstractCategoryWedge {

	// ordered list
	protected List<OptionWedge> currentOptionWedges;
	protected List<OptionWedge> savedOptionWedges;

	// re-stash these here so we can do proportion updates from THIS side, too.
	private Map<Option, Query.Pair> currentOptionWedgeProportions;
	private Map<Option, Query.Pair> savedOptionWedgeProportions;

    private static final long serialVersionUID = 42L;
      
	public StackedDiffCategoryWedge(Category category, float start, float length, ManifestManager manifestManager) {
		super(category, start, length);
		radius1 = 4;
		radius2 = 5;
		currentOptionWedges = new ArrayList<OptionWedge>();
		savedOptionWedges = new ArrayList<OptionWedge>();
		createOptionWedges(manifestManager);
	}
	
	private void createOptionWedges(ManifestManager manifestManager) {
		currentOptionWedges.clear();
		savedOptionWedges.clear();
		Category category = this.getCategory();
		int numOptions = 0;
		for(Option o : category.getOptions())
			if(manifestManager.manifestsAs(o, Entity.EntityManifestation.CIRCLE))
				numOptions++;
		// If no option manifests as a circle, this division is by zero, but the loop below then
		// adds no wedges. Example: length 100 with 4 options gives 21, with starts at start,
		// start+25, start+50 and start+75.
		float optionWedgeLength = length / numOptions - 4.0F;
		OptionWedge ow;
		int counter = 0;
		for(Option o : category.getOptions())
			if(manifestManager.manifestsAs(o, Entity.EntityManifestation.CIRCLE)) {
				ow = new OptionWedge(o, start + counter * (optionWedgeLength + 4.0F), optionWedgeLength, this);
				currentOptionWedges.add(ow);
				// Options that also manifest as a query are disabled in both rows.
				if(manifestManager.manifestsAs(o, Entity.EntityManifestation.QUERY))
					ow.setDisabled(true);

				// saved wedges sit on the inner ring
				ow = new OptionWedge(o, start + counter * (optionWedgeLength + 4.0F), optionWedgeLength, this);
				ow.radius1 = 2;
				ow.radius2 = 3;
				savedOptionWedges.add(ow);
				if(manifestManager.manifestsAs(o, Entity.EntityManifestation.QUERY))
					ow.setDisabled(true);
				
				counter++;
			}
	}

	
	@Override
	protected void freshenUp() {
		freshenUp(false);
	}

	private void freshenUp(boolean idealized) {
		float optionWedgeStart = start;
		float total = getTotalProportion();
		float optionWedgeLength;

		for (OptionWedge ow : currentOptionWedges) {
			// The int cast truncates. Example: length 100, frac 0.3 and total 1 give 26. The saved
			// row below is divided by the same total, which is the current row's sum.
			optionWedgeLength = (int) (length * ow.getProportion().frac / total - 4.0F);
			// The old geometry is recorded before any new targets are set.
			ow.setPreviousStart(ow.getStart());
			ow.setPreviousLength(ow.getLength());
			ow.idealLength = optionWedgeLength;
			ow.idealStart = optionWedgeStart;
			// When idealized, only the ideal targets change, and the drawn start and length stay
			// as they were.
			if (!idealized) {
				ow.resetLength(optionWedgeLength);
				ow.resetStart(optionWedgeStart);
			}
			optionWedgeStart += optionWedgeLength
					+ 4.0F;
		}
		
		// The saved row restarts at the category start, so both rows begin at the same angle.
		optionWedgeStart = start;
		for (OptionWedge ow : savedOptionWedges) {
			optionWedgeLength = (int) (length * ow.getProportion().frac / total - 4.0F);
			ow.setPreviousStart(ow.getStart());
			ow.setPreviousLength(ow.getLength());
			ow.idealLength = optionWedgeLength;
			ow.idealStart = optionWedgeStart;
			if (!idealized) {
				ow.resetLength(optionWedgeLength);
				ow.resetStart(optionWedgeStart);
			}
			optionWedgeStart += optionWedgeLength + 4.0F;
		}
	}
	
	
	
	@Override
	public void buildVertices(RadialCache cache, Point _windowCenter, int offset) {
		super.buildVertices(cache, _windowCenter, offset);
		// isCollapsed always returns false here, so every build includes the option wedges of both
		// rows.
		if (!isCollapsed()) {
			for(OptionWedge ow : currentOptionWedges)
				ow.buildVertices(cache, _windowCenter, offset);
			for(OptionWedge ow : savedOptionWedges)
				ow.buildVertices(cache, _windowCenter, offset);
		} else
			return;
	}
	

	@Override
	public void draw(CurvedText textRenderer, Graphics2D g) {
		// The saved row is drawn last, so it paints over anything drawn before it.
		super.draw(g);
		textRenderer.draw(getName(), radius2, length, textAnchorIndex, g);
		for(OptionWedge ow : currentOptionWedges)
			ow.draw(g);
		for(OptionWedge ow : savedOptionWedges)
			ow.draw(g);
	}


	
	@Override
	public void reset(float newStart, float newLength, ManifestManager manifestManager) {
		super.resetStart(newStart);
		super.resetLength(newLength);
		// The maps stay null until the first updateOptionWedgeSizes call. Before that, only the
		// existing wedges are laid out again. After it, the wedges are rebuilt for the new span
		// and the cached pairs are applied again.
		if (currentOptionWedgeProportions != null) {
			createOptionWedges(manifestManager);
			updateOptionWedgeSizes_aux();
		}
		freshenUp();
	}

	
	
	
	@Override
	public String getTooltipText(Point pos) {
		// The first non-null text wins, in the order category, current row, saved row.
		String result = super.getTooltipText(pos);
		for (OptionWedge ow : currentOptionWedges) {
			if(result != null) break;
			result = ow.getTooltipText(pos);
		}
		for (OptionWedge ow : savedOptionWedges) {
			if(result != null) break;
			result = ow.getTooltipText(pos);
		}
		return result;
	}

	
	
	@Override
	public Option whichOption(Point pos) {
		Option result = null;
		OptionWedge ow = whichOptionWedge(pos);
		if (ow != null)
			result = ow.getOption();
		return result;
	}

	
	@Override
	public OptionWedge whichOptionWedge(Point pos) {
		// Returns null when no wedge in either row contains the point.
		OptionWedge result = null;
		for (OptionWedge ow : currentOptionWedges)
			if (ow.containsPoint(pos)) {
				result = ow;
				break;
			}
		for (OptionWedge ow : savedOptionWedges)
			if (ow.containsPoint(pos)) {
				result = ow;
				break;
			}
		return result;
	}

	
	
	@Override
	public boolean containsPoint(Point pos) {
		boolean result = super.containsPoint(pos);
		if (result)  // on outer arc
			return result;
		for (OptionWedge ow : currentOptionWedges) {
			if (ow.containsPoint(pos)) {
				result = true;
				break;
			}
		}
		if (result)  // inside one of the inner wedges
			return result;
		for (OptionWedge ow : savedOptionWedges) {
			if (ow.containsPoint(pos)) {
				result = true;
				break;
			}
		}
		return result;
	}

	
	public boolean isCompatible(OptionRectangle optionRectangle) {
		return this.getCategory().recognizeOption(optionRectangle.getOption());
	}

	/**
	 * True when no option of the category manifests as a circle.
	 */
	public boolean isEmpty() {
		return currentOptionWedges.isEmpty();
	}
	

	/**
	 * The maps are kept as references for reset to reuse. A true ideals value sets only the
	 * targets and leaves the drawn geometry unchanged.
	 */
	public void updateOptionWedgeSizes(Map<Option, Query.Pair> currentResults, Map<Option, Query.Pair> savedResults, boolean ideals) {
		// cache these
		currentOptionWedgeProportions = currentResults;
		savedOptionWedgeProportions = savedResults;
		updateOptionWedgeSizes_aux();
		freshenUp(ideals);
	}

	private void updateOptionWedgeSizes_aux() {
		Query.Pair val = null;
		for(OptionWedge ow : currentOptionWedges) {
			// An option missing from the map keeps its previous proportion.
			val = currentOptionWedgeProportions.get(ow.getOption());
			if(val != null)
				ow.updateProportion(val);
		}
		for(OptionWedge ow : savedOptionWedges) {
			val = savedOptionWedgeProportions.get(ow.getOption());
			if(val != null)
				ow.updateProportion(val);
		}
		// The total is taken after the updates and from the current row only, and both rows are
		// scaled by it.
		float total = getTotalProportion();
		for (OptionWedge ow : currentOptionWedges)
			ow.scaleProportion(total);
		for (OptionWedge ow : savedOptionWedges)
			ow.scaleProportion(total);
	}

	
	public boolean isCollapsed() {
		return false;
	}

	/**
	 * Only the current row is summed.
	 */
	public float getTotalProportion() {
		float result = 0.0f;
		for (OptionWedge ow : currentOptionWedges)
			result += ow.getProportion().frac;
		return result;
	}
	
	
	
	@Override
	public String toString() {
		// Only the current row is listed.
		String result = this.getCategory().getName() + "(len=" + length + ") ";
		for (OptionWedge op : currentOptionWedges)
			result += op.toString();
		return result;
	}
	

	@Override
	public void animateOptionWedges() {
		// calls animate() on all option wedges, cur and saved
		for(OptionWedge ow : currentOptionWedges)
			ow.animate();
		for(OptionWedge ow : savedOptionWedges)
			ow.animate();
	}


}
