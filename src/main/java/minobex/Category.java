/*
 * Models a named group of options tied to a data column, with a display color that starts from the
 * Config default and can be replaced. Identity is the numeric ID alone, which is used for both
 * equality and hashing. Whether any option is part of the current query is asked of a
 * ManifestManager.
 */
package minobex;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Category extends Entity{
    
    private String columnName;
	private List<Option> options;
	private Color color;
	private static int internalCounter = 0;
	
	public Category(String name, int ID, String column) {
		super(name,ID);
		columnName = column;
		options = new ArrayList<Option>();
		color = Config.getDefaultCategoryColor(this);
		// The static counter is shared by every Category, so instances get 0, 1, 2, ... in
		// creation order, stored in the inherited localCounter.
		localCounter = internalCounter++;
	}

	public void addOption(Option o) {
	    options.add(o);
	}
	
	public List<Option> getOptions() {
		return options;
	}

	public int numOptions(){
	    return options.size();
	}
    
	public String getColumnName() {
        return columnName;
    }

    public boolean recognizeOption(Option o){
	    return options.contains(o);
	}
	
	/**
	 * Stops at the first option that manifests as QUERY; a category with no options returns false.
	 */
	public boolean anyOptionsInQuery(ManifestManager mm) {
		for (Option o : options){
			if (mm.manifestsAs(o, Entity.EntityManifestation.QUERY)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Two categories with the same ID are equal even if their names, columns or options differ,
	 * and hashCode returns that same ID to stay consistent.
	 */
	public boolean equals(Object other){
	    if (other instanceof Category){
	        if (this.getID() == ((Category) other).getID()){
	        	return true;
        	}else{
        		return false;
        	}
	    }
	    return false;
	}

	public int hashCode(){
	    return getID();
	}

	@Override
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
	
}
