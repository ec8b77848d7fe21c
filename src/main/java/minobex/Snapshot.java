/*
 * Crops the central ring area of a dartboard widget's rendered image, scales it to a thumbnail and
 * draws it as a small window with a title bar and a red close box. Its position lives in three
 * objects, pos, titleBar and closeButton, which setLocation and drag always move together, and
 * getClickState hit-tests against them. setQueryEssence stores the query terms and builds the
 * description text; getQueryTerms, getTermsAsEssences and toString expect it to have been called
 * first.
 */
package minobex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * A Snapshot is essentially a drag-able cache of a DartboardWidget.<br>
 * It shows a thumbnail of the dartboard and keeps the query terms it was taken with.
 */
public class Snapshot
{
	public enum ClickState{CLOSE, TITLEBAR, BODY, OUTSIDE};
	private DartboardWidget state;
	private ImageIcon thumbnail;
	private Point pos;//abs position
	private Point homePos;//initial position, where the user first dropped it.  Holds onto this in case they want to drag it around and get back later
	private Rectangle titleBar;
	private Rectangle closeButton;
	/**
	 * Ten pixels wider and taller than the thumbnail; draw centres the thumbnail, leaving a
	 * five-pixel margin on each side.
	 */
	private int width = Config.thumbnailWidth+10;
	private int height = Config.thumbnailHeight+10;
	private String description;
	private String titleBarText;
	/**
	 * Shared by all snapshots and incremented once per construction, so titles run "Snapshot #1",
	 * "Snapshot #2", and so on.
	 */
	private static int globalCounter = 0;
	private static int buffer = 2;//for titlebar text
	private List<OptionCard.Essence> queryEssences;
	String yieldSummary;
	
	public Snapshot(DartboardWidget dbw)
	{
		state = dbw;
		
		globalCounter++;
		
		Dimension windowSize = state.windowSize;
		// Shrinking the radius to 90% crops slightly inside the first ring rather than exactly on
		// its edge.
		float innerRadius = state.innerRadius * .9f;//ring; ie, the first one (not the hole in the very center)
		
		pos = new Point(0,0);
		
		homePos = null;
		
		BufferedImage bi = state.takeSnapshot();
		// Cuts a square of side 2*innerRadius centred on the window; for an 800x600 window and
		// innerRadius 90 this starts at (310,210) and is 180 pixels square.
		bi = bi.getSubimage((int)(windowSize.width/2-innerRadius), (int)(windowSize.height/2-innerRadius), (int)(2*innerRadius), (int)(2*innerRadius));
		Image img = bi.getScaledInstance(Config.thumbnailWidth, Config.thumbnailHeight, Image.SCALE_SMOOTH);
		thumbnail = new ImageIcon(img);
		description = "";
		titleBarText = "Snapshot #" + globalCounter;
		titleBar = new Rectangle(0, 0, width, Config.thumbnailTitleBarHeight);
		closeButton = new Rectangle(0, 0, 15, 15);
		setLocation(pos);
	}

	public void draw(Graphics2D g)
	{
		g.setFont(Config.snapshotFont);
		g.setColor(Config.backgroundColor);
		g.fillRect(pos.x, pos.y, width, height+titleBar.height);
		g.setColor(Config.thumbnailTitleBarColor);
		g.fill(titleBar);
		g.setColor(Config.backgroundColor);
		g.drawString(titleBarText, titleBar.x+buffer, (titleBar.y+buffer+g.getFontMetrics(Config.snapshotFont).getAscent()));
		g.setStroke(Config.regularLine);

		g.setColor(Color.RED);
		g.fill(closeButton);
		g.setColor(Color.WHITE);
		g.drawLine(closeButton.x+2, closeButton.y+2, closeButton.x+closeButton.width-2, closeButton.y+closeButton.height-2);
		g.drawLine(closeButton.x+2, closeButton.y+closeButton.height-2, closeButton.x+closeButton.width-2, closeButton.y+2);
		
		g.setColor(Config.thumbnailTitleBarColor);
		g.drawRect(pos.x, pos.y, width, height+titleBar.height);
		thumbnail.paintIcon(state, g, pos.x+(width-Config.thumbnailWidth)/2, pos.y+titleBar.height+(height-Config.thumbnailHeight)/2);
	}
	
	public void setLocation(Point p)
	{
		pos.setLocation(p);
		titleBar.setLocation(p);
		// The 15-pixel close button sits 17 pixels in from the title bar's left-hand x plus its
		// width, leaving a 2-pixel gap on the right and 3 pixels from the top.
		closeButton.setLocation(pos.x+titleBar.width-17, titleBar.y+3);
	}
	
	public void setFirstLocation(Point p)
	{
		setLocation(p);
		// Only this method sets homePos; drag and setLocation leave it alone, so gotoHomePosition
		// can return to the first drop point.
		if(homePos == null)
			homePos = new Point(p);
		else
			homePos.setLocation(p);
	}
	
	public void gotoHomePosition()
	{
		if(homePos != null)
			setLocation(homePos);
	}
	
	public void drag(int dx, int dy)
	{
		// All three are translated by the same amount so the close button and title bar stay
		// aligned with pos.
		pos.translate(dx, dy);
		titleBar.translate(dx, dy);
		closeButton.translate(dx, dy);
	}
	
	public Rectangle getBounds()
	{
		return new Rectangle(pos.x, pos.y, width, titleBar.height+height);
	}
	
	public ClickState getClickState(Point mousePos)
	{
		// The close button lies inside the title bar, so it is only tested there; the body test
		// below uses strict bounds, so a point exactly on the body's edge counts as OUTSIDE.
		if(titleBar.contains(mousePos))
		{
			if(closeButton.contains(mousePos))
				return ClickState.CLOSE;
			else
				return ClickState.TITLEBAR;
		}
		else if(mousePos.x>pos.x && mousePos.y>pos.y+titleBar.height && mousePos.x<pos.x+width && mousePos.y<pos.y+titleBar.height+height)
		{
			return ClickState.BODY;
		}
		else
			return ClickState.OUTSIDE;
	}
	
	public void setQueryEssence(List<OptionCard.Essence> oce)
	{
		queryEssences = oce;
		// One term gives the singular wording; several are comma-joined; an empty list gives
		// "Query terms are: (empty)".
		if(queryEssences.size()==1)
			description = "Query term is: " + queryEssences.get(0).toString();
		else
		{
			description = "Query terms are: ";
			if(!queryEssences.isEmpty())
			{
				int n = queryEssences.size();
				for(int i=0; i<n; i++)
				{
					description += queryEssences.get(i).toString();
					if(i<n-1)
						description += ", ";
				}
			}
			else
			{
				description += "(empty)";
			}
		}
	}
	
	/**
	 * Pulls out the internally-held options and reformats them back into a 'clean' Query term list
	 * @return
	 */
	public Map<Category, List<Option>> getQueryTerms()
	{
		Map<Category, List<Option>> result = new HashMap<Category, List<Option>>();
		// Rebuilds the category-to-options map that Query uses, grouping each option under its
		// parent category; duplicate options are kept.
		for(OptionCard.Essence oce: queryEssences)
		{
			Option op = oce.getOption();
			Category cat = op.getParent();
			List<Option> list = result.get(cat);
			if(list == null)
				list = new ArrayList<Option>();
			list.add(op);
			result.put(cat, list);
		}
		return result;
	}
	
	public List<OptionCard.Essence> getTermsAsEssences()
	{
		List<OptionCard.Essence> result = new ArrayList<OptionCard.Essence>();
		// Returns a new list, so adding or removing items does not change this snapshot's terms.
		for(OptionCard.Essence oce: queryEssences)
			result.add(oce);
		return result;
	}
	
	public void diagnostic()
	{
		Main.say(description);
	}
	
	/**
	 * Returns a static description of which query terms are associated with this Snapshot
	 */
	public String toString()
	{
		return description;
	}
}//class Snapshot
