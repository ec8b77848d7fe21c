package minobex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * A {@code PulsatingOptionCard} is an {@code OptionCard} that doesn't pulsate.
 * Instead, this "fade card" appears in saved or unsaved differential queries
 * when the total score of the "snapshot" query does not equal the total
 * score of the query query. Each score in an unsaved differential query is
 * essentially its own query. (e.g. the query might be
 * "Where are people most likely to be the president?" and
 * "Where are people most likely to vote for the president?").
 * An object which appears for the snapshot query but not the query query
 * gets a "fade-out" card, while an object which appears only for the query query
 * gets a "fade-in" card.
 * 
 * Pulsating option cards are instantiated differently from OptionCards, and
 * they are drawn with their own draw method, which takes a transparency,
 * instead of super.draw.
 */
public class PulsatingOptionCard extends OptionCard {
	
	/**
	 * Components are scaled to 0..1 so alpha can be multiplied by the transparency in the float
	 * Color constructor. Example: alpha 128 gives about 0.502, which becomes about 0.251 at
	 * transparency 0.5. These are computed once, at class initialization.
	 */
	private static float dropShadowR = Config.dropShadowColor.getRed() / 255.0f;
	private static float dropShadowG = Config.dropShadowColor.getGreen() / 255.0f;
	private static float dropShadowB = Config.dropShadowColor.getBlue() / 255.0f;
	private static float dropShadowA = Config.dropShadowColor.getAlpha() / 255.0f;
	
	private static float textColorR = Config.darkTextColor.getRed() / 255.0f;
	private static float textColorG = Config.darkTextColor.getGreen() / 255.0f;
	private static float textColorB = Config.darkTextColor.getBlue() / 255.0f;
	
	private static float outlineColorR = Config.cardBorderColor.getRed() / 255.0f;
	private static float outlineColorG = Config.cardBorderColor.getGreen() / 255.0f;
	private static float outlineColorB = Config.cardBorderColor.getBlue() / 255.0f;

	/**
	 * Instance initializers run after the superclass constructor, so this reads the color that
	 * OptionCard set.
	 */
	private float cardColorR = color.getRed() / 255.0f;
	private float cardColorG = color.getGreen() / 255.0f;
	private float cardColorB = color.getBlue() / 255.0f;

	/**
	 * Builds a card from a saved essence.
	 * @param essence an <code>OptionCard.Essence</code> object that will be used to construct an <code>OptionCard</code>
	 * @param g the <code>Graphics2D</code> object this card to draw itself
	 * @param center the point where the center of the concentric circles is
	 * @param radius the radius of the circle
	 * @param f the Font this card will use
	 * @param mm the ManifestManager to which this card belongs
	 */
	public PulsatingOptionCard (OptionCard.Essence essence, Graphics2D g,
			Point center, float radius, Font f, ManifestManager mm) {
    	super(essence.getOption(), f, mm);
    	
    	// A copy, so this card does not share the essence's point.
    	proportionalDistanceFromCenter = new Point2D.Float(essence.proportionalDistanceFromCenter.x, essence.proportionalDistanceFromCenter.y);
    	// Example: center (400,300), radius 200 and proportion (0.5,-0.25) give (500,250). The int
    	// cast truncates toward zero.
    	centerOfGravity.x = center.x + (int) (radius * proportionalDistanceFromCenter.x);
    	centerOfGravity.y = center.y + (int) (radius * proportionalDistanceFromCenter.y);
	}
	
	/**
	 * Builds a card from an existing option card.
	 * @param oc an <code>OptionCard</code> which has already been constructed
	 * @param g the <code>Graphics2D</code> object used to pass in the font metrics
	 * @param f the Font this card will use
	 * @param mm the ManifestManager to which this card belongs
	 */
    public PulsatingOptionCard (OptionCard oc, Graphics2D g, Font f, ManifestManager mm) {
    	super(oc.getOption(), oc.getPosition(), g, f, mm);
    }
    
	/**
	 * Draws this card with the given transparency.
	 * @param g the graphics context
	 * @param transparency a float indicating the mix between cards in set 1 and set 2
	 */
	public void draw(Graphics2D g, float transparency) {
		
	    prepareToDraw(g);

		// Draw the drop shadow
		g.setColor(new Color(dropShadowR, dropShadowG, dropShadowB, transparency * dropShadowA));
		// The shadow is offset 5 pixels right and down from the card.
		g.fillRoundRect(geometry.x+5, geometry.y+5, geometry.width, geometry.height, ROUND_RECT_DIAMETER, ROUND_RECT_DIAMETER);

		// Draw the rectangle that makes the card
		g.setColor(new Color(cardColorR, cardColorG, cardColorB, transparency));
		g.setFont(Config.regularFont);
        g.setStroke(Config.regularLine);
		g.fillRoundRect(geometry.x, geometry.y, geometry.width, geometry.height, ROUND_RECT_DIAMETER, ROUND_RECT_DIAMETER);

		// Draw the text inside

		g.setColor(new Color(textColorR, textColorG, textColorB, transparency));
		// The float Color constructor throws IllegalArgumentException when transparency lies
		// outside 0..1. The text alpha is the transparency alone, ignoring the alpha of
		// darkTextColor.
		g.drawString( getName(), geometry.x + textPosition.x, geometry.y + textPosition.y );

		// Draw the border
		g.setColor(new Color(outlineColorR, outlineColorG, outlineColorB, transparency));
		g.drawRoundRect(geometry.x, geometry.y, geometry.width, geometry.height, ROUND_RECT_DIAMETER, ROUND_RECT_DIAMETER);
	}
}
