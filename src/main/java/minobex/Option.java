/*
 * Represents one option of a category. It takes the category's default manifestations when
 * constructed and derives its color from the category's color, spread by a counter. Equality and
 * hashing use the parent category and the option ID.
 */
package minobex;

import java.awt.Color;

public class Option extends Entity {
	private Category parent; 
	private boolean beforeNoun;
	private String prose;
	private String cardLabel;
	
	/**
	 * Shared by every Option instance; each new option takes the next value as its localCounter,
	 * so creation order decides its color.
	 */
	private static int globalCounter = 0;
	
	public Option(Category cat, int id, String name, String label){
		this(cat, id, name, false, "", label);
	}
	public Option(Category cat, int id, String name, boolean beforeNoun, String prose,
			String label)
	{
		super(name, id);
		parent = cat;
		this.beforeNoun = beforeNoun;
		this.prose = prose;
		cardLabel = label;
		// Runs before the counter logic and copies each of the parent's defaults through
		// addDefaultManifestation.
		inheritManifestationsFromParent();
		// reset the counter when the category has no options yet
		if (parent.numOptions() == 0)
			globalCounter = 0;
		localCounter = globalCounter++;
	}
	
	public Category getParent() {
		return parent;
	}
	
	
	private void inheritManifestationsFromParent() {
		for (EntityManifestation em : parent.getDefaultManifestations())
			addDefaultManifestation(em);
	}

	public String getProse() {
		return prose;
	}
	
	public boolean isBeforeNoun() {
		return beforeNoun;
	}
	public void setBeforeNoun(boolean beforeNoun) {
		this.beforeNoun = beforeNoun;
	}

	public String getCardLabel() {
		return cardLabel;
	}
	
	@Override
	public boolean equals(Object ob) {
		if (ob instanceof Option) {
			Option other = (Option) ob;
			if (this.getParent().equals(other.getParent()) &&
					this.getID() == other.getID())
				return true;
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// For example, parent ID 2 and option ID 5 give 31 * 2 + 5 = 67.
		return 31 * getParent().getID() + getID();
	}

	/**
	 * Generates a Color that is easy to distinguish 
	 * from its sibling options
	 */
	public Color getColor() {
		Color parentColor = parent.getColor();
		float[] hsbColor = Color.RGBtoHSB(parentColor.getRed(),
				parentColor.getGreen(), parentColor.getBlue(), null);
		// The float cast avoids integer division: counter 2 of 4 options gives 0.2 + 0.5 = 0.7, so
		// saturation is scaled to 70%. Hue and brightness are kept, and saturation is capped at 1.
		float tweakage = 0.2f + (float) localCounter / parent.numOptions();
		hsbColor[1] = Math.min(1f, hsbColor[1] * tweakage);
		return Color.getHSBColor(hsbColor[0], hsbColor[1], hsbColor[2]);
	}
}
