/*
 * Records which EntityManifestation flags each category and option of a ward has, as one EnumSet
 * per entity. The first constructor seeds every category and option with its default
 * manifestations. The second copies the flags another manager holds for the same entities: ward
 * entities that manager lacks start empty, and entities outside the ward are dropped. After
 * construction, callers add, remove or test single flags per entity.
 */
package minobex;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import minobex.Entity.EntityManifestation;

/**
 * Keeps track of settings manifestations on entity after creation.
 * 
 *
 */

public class ManifestManager implements Serializable {
	/**
	 * Lookups go through Entity equals and hashCode, so two equal Options (same parent and same
	 * ID) share one set.
	 */
	private Map<Entity, EnumSet<EntityManifestation>> manifestations;
	
	public ManifestManager (Ward ward)
	{
		manifestations = new HashMap<Entity, EnumSet<EntityManifestation>>();
		// initialize to default settings in ward
		for (Category cat : ward.getAllCategories()) {
			EnumSet<EntityManifestation> set = getManifestsForEntity(cat);
			for (EntityManifestation em : cat.getDefaultManifestations())
				set.add(em);
			manifestations.put(cat, set);
			for (Option op : cat.getOptions()) {
				EnumSet<EntityManifestation> oset = getManifestsForEntity(op);
				for (EntityManifestation em : op.getDefaultManifestations())
					oset.add(em);
				manifestations.put(op, oset);
			}
		}
	}
	
	public ManifestManager (Ward ward, ManifestManager mm)
	{
		manifestations = new HashMap<Entity, EnumSet<EntityManifestation>>();
		// initialize to settings of previous manifestations
		for (Category cat : ward.getAllCategories()) {
			EnumSet<EntityManifestation> set = getManifestsForEntity(cat);
			// The other manager's flags are copied into a set owned by this manager rather than
			// reused, so later changes here leave that manager unaffected.
			EnumSet<EntityManifestation> mmset = mm.getManifestsForEntity(cat);
			for (EntityManifestation em : mmset)
				set.add(em);
			manifestations.put(cat, set);
			for (Option op : cat.getOptions()) {
				EnumSet<EntityManifestation> oset = getManifestsForEntity(op);
				EnumSet<EntityManifestation> mmoset = mm.getManifestsForEntity(op);
				for (EntityManifestation em : mmoset)
					oset.add(em);
				manifestations.put(op, oset);
			}
		}
	}
	
    /**
     * Returns the stored set, or a new empty set that is not stored; callers must put it back into
     * the map for their changes to be kept.
     */
    private EnumSet<EntityManifestation> getManifestsForEntity(Entity e) {
    	EnumSet<EntityManifestation> set = manifestations.get(e);
		if (set == null)
			set = EnumSet.noneOf(EntityManifestation.class); 
		return set;
	}

	public void addManifestation(Entity e, EntityManifestation man) {
		EnumSet<EntityManifestation> set = getManifestsForEntity(e);
		set.add(man);
		manifestations.put(e, set);
	}
	public void removeManifestation(Entity e, EntityManifestation man) {
		EnumSet<EntityManifestation> set = getManifestsForEntity(e);
		set.remove(man);
		manifestations.put(e, set);
	}

	public boolean manifestsAs(Entity e, EntityManifestation man) {
		EnumSet<EntityManifestation> set = getManifestsForEntity(e);
		return set.contains(man);
	}
}
