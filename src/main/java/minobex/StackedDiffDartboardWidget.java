/*
 * A dartboard widget that compares live query results with those of a stored snapshot, and it
 * builds a StackedDiffCategoryWedge for every category. When the query is stale, it runs the query
 * for the live terms and for the snapshot's terms, passes both maps to every wedge, and repaints.
 * Its radii stack two option rings inside the category ring.
 */
package minobex;

import java.util.Map;

public class StackedDiffDartboardWidget extends DartboardWidget {

	
	private Snapshot snapshot;
	
	public StackedDiffDartboardWidget(Ward ward, Snapshot initialSnapshot, DartboardWidget parent) {
		this.ward = ward;
		snapshot = initialSnapshot;
		manifests = new ManifestManager(ward, parent.manifests);
		query = new Query(ward, manifests);

		// setupRadii fills indices 0 to 5.
		radii = new float[Config.totalNumberOfRadii+2];
		init();
	}

	
	
	@Override
	protected AbstractCategoryWedge makeCategoryWedge(Category f, float start, float length) {
		return new StackedDiffCategoryWedge(f, start, length, manifests);
	}
	
	
	
	
	@Override
	protected void maybeRunQuery(boolean categoryAddedOrRemoved) {
		if(staleQuery) {
			if(categoryAddedOrRemoved)
				recalibrateWedgesWithoutDrawing();
			Map<Option, Query.Pair> currentResults = query.run();
			Map<Option, Query.Pair> pastResults = query.run(snapshot.getQueryTerms());
			// The cast holds because makeCategoryWedge builds every wedge.
			for(AbstractCategoryWedge cw : wedges.values()) {
				((StackedDiffCategoryWedge) cw).updateOptionWedgeSizes(currentResults, pastResults, !categoryAddedOrRemoved);
			}
			staleQuery = false;
			dirty = true;
			repaint();
		} 
	}

	
	@Override
	protected void setupRadii(int optionWedgeThickness) {
		// Example: inner 50, thickness 10, gap 5, category 20 and zoom 1 give 50, 60, 65, 75, 80
		// and 100.
		radii[0] = innerRadius;
		radii[1] = radii[0] + (int)(optionWedgeThickness * zoomScale);
		radii[2] = radii[1] + (int)(Config.distanceBetweenCategoryAndOptionWedge * zoomScale);
		radii[3] = radii[2] + (int)(optionWedgeThickness * zoomScale);
		radii[4] = radii[3] + (int)(Config.distanceBetweenCategoryAndOptionWedge * zoomScale);
		radii[5] = radii[4] + (int)(Config.categoryWedgeThickness * zoomScale);
	
		System.out.print("stacked radii: ");
		for(int i = 0; i <= 5; i++)
			System.out.print(radii[i] + " ");
		Main.say("");

	}

	@Override
	protected void resize() {
		super.resize();
		
		// different logic for calculating radius than regular widget
		if(firstTime)
			outerRadius = innerRadius + 2 * (Config.optionWedgeThickness + Config.distanceBetweenCategoryAndOptionWedge) + Config.categoryWedgeThickness;
	}
	

	
	
}
