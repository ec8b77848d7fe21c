package minobex;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class CategoryCard implements EntityCard {

    public enum ClickStatus{MISSED, DRAGGING, EXPANDED, SPAWNED};
        
	private Category category;
  transient DartboardWidget parent; // not saved: the board that reads the card back is its parent
  private Point2D.Float proportionalDistanceFromCenter;

	//list of option cards that are being shown as children
	//of this category in the dartboard
	private List<OptionRectangle> visibleOptions;

	private Rectangle titleBar, expansionBar;
	private Point titleTextPosition;
	private Point centerOfGravity;
	private boolean dirty;
	private Rectangle bounds;
  private Point prevPosition;
  private boolean initialized;
	

	private boolean open;
	private boolean needToRefreshVisibleOptions;

	private Font currentFont;

	public CategoryCard(Category cat, DartboardWidget dbw, Font f){
		category = cat;
		parent = dbw;
		currentFont = f;
		visibleOptions = new ArrayList<OptionRectangle>();
		dbw.addManifestation(category, Entity.EntityManifestation.DOCKED);
		dirty = true;
		titleTextPosition = new Point();
		centerOfGravity = new Point();
		prevPosition = new Point();
    titleBar = new Rectangle();
    bounds = new Rectangle();
		expansionBar = new Rectangle();
		initialized = false;
		open = false;
		needToRefreshVisibleOptions = false;
		
		proportionalDistanceFromCenter = new Point2D.Float();
		
	}
    
    /**
     * Once initialized, the card is placed by its center, so the corner is shifted by half the
     * width and half the title height. Before that, the rectangles move and calculateSize derives
     * the center from them.
     */
    public void setTopLeftCorner(int x, int y){
    	if (initialized){
    		x += getWidth()/2;
    		y += titleBar.height/2;
    		setPosition(x, y);
    	}else{
    		titleBar.setLocation(x, y);
    		bounds.setLocation(x, y);
    	}
    }
	
    public void drag(Point p){
    	drag(p.x, p.y);
    }
    
	public void drag(int dx, int dy){
	    centerOfGravity.translate(dx, dy);
        titleBar.translate(dx, dy);
		    bounds.translate(dx, dy);
        expansionBar.translate(dx, dy);
        for (OptionRectangle or : visibleOptions){
          or.drag(dx, dy);
        }
	}
    
	/**
	 * Width fits the widest of the title and option names plus a buffer on each side, and is never
	 * below MIN_CARD_SIZE. For example, text 80 and buffer 5 give 90. This needs font metrics, so
	 * draw calls it only when dirty.
	 */
	public void calculateSize(Graphics2D g){
			
		int buffer = Config.wb_distanceBetweenCards;
		int titleTextWidth = g.getFontMetrics().stringWidth(getName());
		int textWidth = titleTextWidth;
		for (Option o : category.getOptions()){
			textWidth = Math.max(textWidth, g.getFontMetrics().stringWidth(o.getName()));
		}
		int textHeight = g.getFontMetrics().getHeight();
        
		int cardWidth = Math.max(textWidth + 2*buffer, Config.MIN_CARD_SIZE.width);
		int titleHeight = textHeight + 2*buffer;
    	int cardHeight = titleHeight;
    	
    	//these fiddle factors make the text look vertically centered.
    	
    	//the 2 in the denominator is the divide by 2 from the centering heuristic
    	//we add 1/2 the size of the text because the fontmetrics position
    	//their baseline point at the bottom of the text minus the ascenders
    	//hardcoding this as 1/2 the text height, of course, is a hack, but it's good enough for now
    	titleTextPosition.setLocation((cardWidth - titleTextWidth)/2, (titleHeight + textHeight/2)/2);
    	
    	titleBar.setSize(cardWidth, cardHeight);
    	
    	// After initialization the center wins and the title bar is laid out around it. The first
    	// time, the title bar's corner wins and the center is derived from it.
    	if (initialized){
    		titleBar.setLocation(centerOfGravity.x - cardWidth/2, centerOfGravity.y - cardHeight/2);
    	}else{
    		centerOfGravity.x = titleBar.x + titleBar.width/2;
    		centerOfGravity.y = titleBar.y + titleBar.height/2;
    	}
    	expansionBar.setLocation(titleBar.x, titleBar.y + titleBar.height);    		    	
    	expansionBar.setSize(titleBar.width, 15);//hardcoding height for no real good reason.
        // Bounds cover only the two bars here. refreshVisibleOptions extends them over the open
        // option list.
        Rectangle.union(titleBar, expansionBar, bounds);
    	
    	initialized = true;
	}


	@Override
	public void draw(Graphics2D g) {
		g.setFont(currentFont);
		if (dirty) {
			calculateSize(g);
			dirty = false;
		}
        
		g.setColor(Config.dropShadowColor);
		g.fillRect(bounds.x + 5, bounds.y + 5, bounds.width, bounds.height);
		
      g.setColor(category.getColor());
		g.fill(titleBar);
        g.fill(expansionBar);
        
		g.setColor(Config.darkTextColor);
		g.drawString(getName(), titleBar.x + titleTextPosition.x, titleBar.y + titleTextPosition.y);

    if (open) {
    	//draw triangle to close the card
    	Polygon p = new Polygon();
      	p.addPoint(expansionBar.x + expansionBar.width/2, expansionBar.y + (int) (expansionBar.height * .2));
      	p.addPoint(expansionBar.x + expansionBar.width/2 - 5, expansionBar.y + (int)(expansionBar.height * .8));
      	p.addPoint(expansionBar.x + expansionBar.width/2 + 5, expansionBar.y + (int)(expansionBar.height * .8));
      	g.fill(p);
      	
      // Option rectangles are rebuilt here because their size needs font metrics from the graphics
      // context.
      if (needToRefreshVisibleOptions){
      	refreshVisibleOptions(g);
      }
      for (OptionRectangle or : visibleOptions){
      	or.draw(g);
      }
    } else {
        	//draw triangle to open the card
        	Polygon p = new Polygon();
        	p.addPoint(expansionBar.x + expansionBar.width/2 - 5, expansionBar.y+ (int) (expansionBar.height * .2));
        	p.addPoint(expansionBar.x + expansionBar.width/2 + 5, expansionBar.y+ (int) (expansionBar.height * .2));
        	p.addPoint(expansionBar.x + expansionBar.width/2, expansionBar.y+ (int) (expansionBar.height * .8));
        	g.fill(p);
    }

		g.setColor(Config.getBorderColorForEntity(category));
		g.draw(titleBar);
	  g.draw(expansionBar);
	  g.draw(bounds);
	}

	@Override
	public String getName() {
		return category.getName();
	}

    public int getWidth() {
    	return titleBar.width;
    }
    
    public boolean containsPoint(Point p) {
    	return bounds.contains(p);
    }


    /**
     * As a side effect, a claim on an open card forces its option list to be rebuilt on the next
     * draw.
     */
    public boolean canClaim(OptionRectangle oc){
      boolean result = false;
      if (bounds.intersects(oc.getBounds()) && isCompatible(oc)){
        result = true;
        if (open){
          //force refilter and redrawing of the card
          needToRefreshVisibleOptions = true;
        }
      }
      return result;
    }
    
    /**
     * This only records the option as DOCKED on the parent. The rectangle is not kept, since the
     * visible list is rebuilt from the category's options.
     */
    public void add(OptionRectangle oc) {
    	Option o = oc.getOption();
      parent.addManifestation(o, Entity.EntityManifestation.DOCKED);
    }
    
    public void doneDragging(Point center, int radius){
    		adjustProportionFromCenter(center, radius);
    }

	public Point getPosition() {
		return centerOfGravity;
	}
    
    public void setPosition(Point p){
    	setPosition(p.x, p.y);
    }
	
	/**
	 * Marks the card initialized, so the next calculateSize centers the bars on this point instead
	 * of reading it from the title bar.
	 */
	public void setPosition(int x, int y) {
		centerOfGravity.setLocation(x, y);
        initialized = true;
	}
	
	/**
	 * Inverse of adjustProportionFromCenter. It forces relayout and a list rebuild on the next
	 * draw.
	 */
	public void respondToResize(Point2D center, int radius){
		centerOfGravity.setLocation(center.getX() + radius*proportionalDistanceFromCenter.x,center.getY() +  radius*proportionalDistanceFromCenter.y);
		dirty = true;
		needToRefreshVisibleOptions = true;
	}
	
	//TODO will proportionalDistanceFromCenter work with new ring and wedge viz or will it need to be handled in terms of wedge angles
	public void adjustProportionFromCenter(Point center, int radius){
		Point distanceFromCardToCenter = new Point(centerOfGravity.x - center.x, centerOfGravity.y - center.y);
		proportionalDistanceFromCenter.x = (((float)distanceFromCardToCenter.x)/radius);
		proportionalDistanceFromCenter.y = (((float)distanceFromCardToCenter.y)/radius);
	}

	@Override
	public void setPrevPosition(Point p) {
		prevPosition.setLocation(p);
	}

	@Override
	public int getID() {
		return category.getID();
	}
	
	@Override
	public Entity getEntity(){
		return getCategory();		
	}

	public Category getCategory(){
		return category;
	}

	public boolean isCompatible(OptionRectangle oc) {
		return category.recognizeOption(oc.getOption());
	}
  
  public boolean isOpen(){
  	return open;
  }
  
  public void setOpen(boolean open){
  	this.open = open;
  	if (this.open){
  		//when we set the card to be open for the first time
  		//we won't want the cards that should be visible
  		//to be drawn until we have the graphics context
  		//to measure the text in the options, so set this flag.
  		needToRefreshVisibleOptions = true;
  	}
  }
  
  /**
   * Shrinks the hit area back to the two bars, so clicks where the option list was are missed.
   */
  public void close() {
      setOpen(false);
      Rectangle.union(titleBar, expansionBar, bounds);
  }

  //returns a message to the parent dartboard about
  //what click has been handled
  public ClickStatus handleMouseClick(Point pos) {
    ClickStatus result = ClickStatus.MISSED;
    if (containsPoint(pos)){
      if (titleBar.contains(pos)) {
        //check if the click was in the title block
        result = ClickStatus.DRAGGING;
      } else {
      	//check if the click was in the expand / shrink card icon
        if (expansionBar.contains(pos)){
          setOpen(!open);
          result = ClickStatus.EXPANDED;
        } else if (open) {
	       // SPAWNED is returned for any click below the bars of an open card, even one that hits
	       // no option. In that case condemned stays null and nothing is removed.
	       result = ClickStatus.SPAWNED;
	       //if the card is open and the click wasn't in the
	       //expansion bar, check if we have spawned an option card.
	       OptionRectangle condemned = null;
	       // check option cards to see if we have clicked on one
	       for (OptionRectangle or : visibleOptions) {
	         if (or.containsPoint(pos)) {
	           OptionCard opc = or.spawnCard(parent.getGraphics2D());
	           opc.drag(new Point(2, 2));
	           parent.add(opc);
	           condemned = or;
             // make this card shrink
             open = false;
	         }
	       }
	       //remove the option card from this category
	       visibleOptions.remove(condemned);
	   }
	   Rectangle.union(titleBar, expansionBar, bounds);
     }
   }
   return result;
 }

 public void handleMouseHover(Point pos){
 	//highlight the option under the cursor, unhighlight the rest
 	for (OptionRectangle or : visibleOptions){
 		if (or.containsPoint(pos)){
 			or.highlight();
 		}else{
 			or.highlight(false);
 		}
 	}
 }

 // This will iterate the children of the category and
 // figure out which should be visible. It will also
 // be given the power to *resize* this card.
 private void refreshVisibleOptions(Graphics2D g){
 	// Rectangles are stacked downward from under the expansion bar at the card's width, and bounds
 	// then reach the last one. For example, bounds top 100, bars ending at 140 and three 20-pixel
 	// options give height 100. When closed, bounds fit just the bars.
 	visibleOptions.clear();
 	Point current = new Point(expansionBar.x, expansionBar.y + expansionBar.height);
 	//TODO filter out the cut entities
 	if (open){
 		for (Option o : category.getOptions()){
	 			OptionRectangle rect = new OptionRectangle(o, currentFont, parent.manifests);
	 			rect.calculateSize(g, bounds.width);
				rect.setTopLeftPosition(current);
   		  current.translate(0, rect.getBounds().height);
				visibleOptions.add(rect);
 	    }
 	}
 	bounds.height = current.y - bounds.y;
 	needToRefreshVisibleOptions = false;
 }

 	public boolean equals(Object other){
 		boolean result = false;
 		if (other instanceof CategoryCard){
 			if (this.getCategory().equals(((CategoryCard) other).getCategory())){
 				result = true;//card is equal when category is equal
 			}
 		}
 		return result;
 	}

}
