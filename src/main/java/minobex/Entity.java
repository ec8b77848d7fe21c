package minobex;

import java.awt.Color;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * A Ward is a collection of Entities. An Entity has a name and an ID; Categories are containers for Options.
 *
 */
public abstract class Entity implements Serializable, Comparable<Entity>
{

    /**
     * An Entity may manifest in several ways. XTAB_HOST marks which Category is the "host" Category for a
     * Dartboard showing CrossTabCategoryWedges.
     */
    public enum EntityManifestation {
    	XTAB_HOST, DOCKED, FREE, CIRCLE, QUERY, TRAY,
    }

    private String name;
    private int ID;
    /**
     * compareTo dereferences this, so it must be set on both Entities before any comparison or
     * sort, or it throws NullPointerException.
     */
    protected Integer localCounter;				// order in which Entities are compared
    private EnumSet<EntityManifestation> defaultManifestations;

    /**
     * Constructor for an Entity
     * @param n name of the Entity
     * @param id integer
     */
	public Entity(String n, int id)
	{
		name = n;
		ID = id;
		defaultManifestations = EnumSet.noneOf(EntityManifestation.class);
	}

	public String getName()
	{
		return name;
	}

	public int getID()
	{
		return ID;
	}

	@Override
	public int compareTo(Entity o)
	{
		return this.localCounter.compareTo(o.localCounter);
	}

	public Set<EntityManifestation> getDefaultManifestations()
	{
		// The live set is returned, so changes made through it change this Entity.
		return defaultManifestations;
	}

	public void addDefaultManifestation(EntityManifestation man)
	{
		defaultManifestations.add(man);
	}

	public String toString()
	{
		return getName();
	}

	abstract public Color getColor();
}
