/*
 * Binds a radial wedge to a Category and leaves drawing, hit-testing, layout and animation to
 * subclasses. Each change to start or length first goes through the EntityWedge version and then
 * calls freshenUp, so a subclass can rebuild whatever it derives from the wedge's geometry.
 */
package minobex;

import java.awt.Graphics2D;
import java.awt.Point;

abstract public class AbstractCategoryWedge extends EntityWedge {

	public AbstractCategoryWedge(Category category, float start, float length){
		super(category, start, length);
	}
	
	abstract void reset(float startAngle, float radAngle, ManifestManager manifests);
	
	abstract void draw(CurvedText curved, Graphics2D g);
	
	abstract Option whichOption(Point p);
		
	abstract OptionWedge whichOptionWedge(Point p);
			
	public Category getCategory(){
		return (Category) getEntity();
	}
		
	abstract void animateOptionWedges();
		
	abstract protected void freshenUp();
		
	/**
	 * Divides the wedge's length by RadialCache.RESOLUTION, so a length equal to that constant
	 * yields 1.0 and one half as long yields 0.5.
	 */
	public float getFractionOfTotalLength(){
		return length / RadialCache.RESOLUTION;
	}
	
	public void resetStart(float theta) {
		super.resetStart(theta);
		freshenUp();
	}
	
	public void adjustLengthByDelta(float delta){
		super.adjustLengthByDelta(delta);
		freshenUp();
	}
	
	public void resetLength(float theta) {
		super.resetLength(theta);
		freshenUp();
	}
	
	/**
	 * The default reports no wedge for any option; subclasses that keep option wedges are expected
	 * to override it.
	 */
	public OptionWedge getOptionWedge(Option option){
		return null;
	}
	
}
