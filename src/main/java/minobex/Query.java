package minobex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The "Query" object keeps track of the search terms presently in use.
 */
public class Query
{
	/**
	 * Each option's parent category maps to its options. add never stores the same option twice,
	 * and remove drops a category once its list is empty.
	 */
	private Map<Category, List<Option>> categories;
	private Ward ward;
	private ManifestManager mm;
	private int currentTotal;
	/**
	 * Keyed by host option and holding that option's row count from the last cross-tab. The null
	 * key holds the overall count.
	 */
	private Map<Option, Integer> xtabTotals;
	
	/**
	 * Wrapper class which can store two logically related values.  Used to
	 * describe both the overall yield and the proportion of that yield which is in
	 * a particular Option's category.
	 */
	public static class Pair implements Serializable
	{
		public int raw;
		public float frac;
		
		public Pair(int r, float p)
		{
			raw = r;
			frac = p;
		}
	}
	
	/**
	 * Instantiates a query object using an "All" clause as a base-case.
	 * 
	 * @param ward
	 */
	public Query(Ward ward, ManifestManager mm)
	{
		categories = new HashMap<Category, List<Option>>();
		
		this.ward = ward;
		this.mm = mm;
		xtabTotals = new HashMap<Option, Integer>();
		
		//Put all the predefined queries into the initial Query object
		for(Category cat: ward.getAllCategories())
			for(Option op: cat.getOptions())
				if(mm.manifestsAs(op, Entity.EntityManifestation.QUERY))
					add(op);
	}

	/**
	 * Adds a new term to the Query object. 
	 * 
	 * @param op
	 */
	public void add(Option op)
	{
		Category cat = op.getParent();
		
		List<Option> options = categories.get(cat);
		if(options == null)
			options = new ArrayList<Option>();

		if(!options.contains(op))
			options.add(op);
		
		// Needed when the list was created just above, since it is not yet in the map.
		categories.put(cat, options);
		
		mm.addManifestation(op, Entity.EntityManifestation.QUERY);
		
		// An option added to a category shown as circles is shown as a circle too.
		if(mm.manifestsAs(cat, Entity.EntityManifestation.CIRCLE))
			mm.addManifestation(op, Entity.EntityManifestation.CIRCLE);
	}
	
	/**
	 * Removes a term from the Query object
	 * 
	 * @param op
	 */
	public void remove(Option op)
	{
		Category cat = op.getParent();
		List<Option> options = categories.get(cat);
		
		if(options != null)
		{
			options.remove(op);
			
			if(options.isEmpty())
				categories.remove(cat);
		}
		
		// Only the QUERY manifestation is dropped. A CIRCLE manifestation given by add stays.
		mm.removeManifestation(op, Entity.EntityManifestation.QUERY);
	}
	
	/**
	 * Invokes the actual SQL query and returns results.  Computes a count of the
	 * total yield (optimized to ensure that is requested only once), and then
	 * runs a query for each unique parent category requested.
	 * 
	 * @return
	 */
	public Map<Option, Pair> run()
	{
		return run(categories);
	}

	/**
	 * Invokes the actual SQL query and returns results.  Computes a count of the
	 * total yield (optimized to ensure that is requested only once), and then
	 * runs a query for each unique parent category requested.
	 * 
	 * @return
	 */
	public Map<Option, Pair> run(Map<Category, List<Option>> map)
	{
		Map<Option, Pair> proportions = new HashMap<Option, Pair>();
		if(ward.isConnectionGood())
		{
			long startingTime = System.currentTimeMillis();
			
			// Builds the SQL from the given map, not from this query's own terms.
			String vanillaQuery = getBasicSQLString(map);//use the passed in map instead of options
			Main.say(vanillaQuery);
			
			currentTotal = ward.performCountQuery(vanillaQuery);
			for(Category cat: ward.getAllCategories())
			{
				if(mm.manifestsAs(cat, Entity.EntityManifestation.CIRCLE))
				{
					// substring(7) strips the leading "SELECT " that getBasicSQLString always
					// emits. For example "SELECT COUNT(*) FROM t WHERE d = 5" becomes "SELECT c,
					// COUNT(*) FROM t WHERE d = 5 GROUP BY c".
					String query = "SELECT " + cat.getColumnName() + ", " + vanillaQuery.substring(7) + " GROUP BY " + cat.getColumnName();
					Main.say(query);
					Map<Integer,Integer> results = ward.performMultiCountQuery(query);
					for(Option op: cat.getOptions())
					{
						if(mm.manifestsAs(op, Entity.EntityManifestation.CIRCLE))
						{
							Integer result = results.get(op.getID());
							// A circled option with no matching rows has no group in the result
							// and counts as 0.
							if(result == null)
								result = 0;
							// The fraction is relative to the overall filtered count. When that
							// count is 0, float division gives NaN.
							proportions.put(op, new Pair(result, (float) result / currentTotal));
						}
					}
				}
			}
	
			long elapsedTime = System.currentTimeMillis() - startingTime;
			Main.say("Elapsed time for query: " + elapsedTime + " milliseconds");
			return proportions;
		}
		else
		{
			// With no connection the numbers are random, and every raw count is 1.
			fakeQuery(proportions);
			return proportions;
		}
	}

	/**
	 * Invokes the actual SQL query and returns results. Computes a count of the
	 * total yield (optimized to ensure that is requested only once), and then
	 * runs a query for each unique parent category requested.
	 * 
	 * @return
	 */
	public Map<Option, Map<Option, Pair>> runForCrossTab(Category host)
	{
		Map<Option, Map<Option, Pair>> proportions = new HashMap<Option, Map<Option, Pair>>();
		// Cleared first, so getCurrentYield(op) returns -1 for any option this run does not cover,
		// including when there is no connection.
		xtabTotals.clear();
		if(ward.isConnectionGood())
		{
			long startingTime = System.currentTimeMillis();

			String vanillaQuery = getBasicSQLString(categories);

			Main.say(vanillaQuery);

			currentTotal = ward.performCountQuery(vanillaQuery);
			
			xtabTotals.put(null, currentTotal);
			
			//do a toplevel query to find the grand totals:
			String query = "SELECT " + host.getColumnName() + ", " + vanillaQuery.substring(7) + " GROUP BY " + host.getColumnName();
			Map<Integer,Integer> xtabGrandTotals = ward.performMultiCountQuery(query);
			for(Option ho: host.getOptions())
			{
				// This is null when a host option has no rows. getCurrentYield maps that to 0.
				xtabTotals.put(ho, xtabGrandTotals.get(ho.getID()));
			}
			
			for(Category cat : ward.getAllCategories())
			{
				// The host category is skipped because it is the row dimension of the matrix.
				if(mm.manifestsAs(cat, Entity.EntityManifestation.CIRCLE) && !(cat.equals(host)))
				{
					//ask for a matrix:
					query = "SELECT " + host.getColumnName() + ", " + cat.getColumnName() + ", " + vanillaQuery.substring(7) + " GROUP BY " + host.getColumnName() + ", " + cat.getColumnName();
					Main.say(query);
					
					Map<Integer, Map<Integer, Integer>> output = ward.performXTabMultiCountQuery(query);
					
					for(Option ho : host.getOptions())
					{
						if(mm.manifestsAs(ho, Entity.EntityManifestation.CIRCLE))
						{
							// One inner map per host option collects entries from every circled
							// category.
							Map<Option,Pair> subProportions = proportions.get(ho);
							if(subProportions == null)
								subProportions = new HashMap<Option,Pair>();
							
							Map<Integer, Integer> inner = output.get(ho.getID());

								for (Option op : cat.getOptions())
								{
									if (mm.manifestsAs(op, Entity.EntityManifestation.CIRCLE))
									{
										Integer result = null;
										if(inner != null)
										{
											result = inner.get(op.getID());
										}
													
										if (result == null)
											result = 0;

										// As in run, the fraction is of the overall count, not of
										// this host option's count.
										subProportions.put(op, new Pair(result, (float) result / currentTotal));
									}
								}
							proportions.put(ho, subProportions);
						}
					}
				}
			}

			long elapsedTime = System.currentTimeMillis() - startingTime;

			Main.say("Elapsed time for query: " + elapsedTime + " milliseconds");

			return proportions;
		}
		else
			return proportions;
	}

	/**
	 * Computes randomized query responses in cases where connection to the
	 * database does not exist or has not yet been established.
	 * 
	 * @param proportions
	 */
	private void fakeQuery(Map<Option, Pair> proportions)
	{
		for (Category cat : ward.getAllCategories())
		{
			// Counts the circled options, so the last one can be told apart below.
			int total = 0;
			for (Option op : cat.getOptions())
			{
				if (mm.manifestsAs(op, Entity.EntityManifestation.CIRCLE))
				{
					total++;
				}
			}
			
			int count = 0;
			float totalProportion = 0f;
			float proportion;
			for (Option op : cat.getOptions())
			{
				if (mm.manifestsAs(op, Entity.EntityManifestation.CIRCLE))
				{
					// Every option but the last gets about 1/total plus up to ±0.1. It is redrawn
					// until the running sum stays within 1, and the last option takes the
					// remainder, so the category sums to 1. With 4 options each draw lies in
					// [0.15, 0.35).
					if (++count < total)
					{
						do
						{
							proportion = (float)(1f / total + .2 * (Math.random() - .5));
						} while (totalProportion + proportion > 1f);
						totalProportion += proportion;
					} else
						proportion = 1f - totalProportion;
					proportions.put(op, new Pair(1, proportion));
				}
			}
		}
	}

	/**
	 * Generates the vanilla SQL needed to run a query against the database.
	 * Basically there are three parts, the SELECT (which is effectively a
	 * COUNT), the FROM (which is determined by the underlying Ward object), and
	 * the WHERE, which grows over time as Option objects are added to or
	 * removed from the Query object.
	 * 
	 * @return
	 */
	private String getBasicSQLString(Map<Category, List<Option>> map)
	{
		// This must start with "SELECT " because the run methods cut the first 7 characters. The
		// table name comes from Main.getWard(), not this.ward.
		String result = "SELECT COUNT(*) FROM " + Main.getWard().getTableName();
		
		boolean needsWhere = true;
		
		if (map.keySet().size() > 0)
		{
			Iterator<Category> it = map.keySet().iterator();
			while (it.hasNext())
			{
				Category cat = it.next();
				List<Option> options = map.get(cat);
				// Categories with no options add no clause.
				if(options != null && !options.isEmpty())
				{
					if(needsWhere)
					{
						result += " WHERE ";
						needsWhere = false;
					}
					else
					{
						result += " AND ";
					}
					
					// Options in one category are ORed and categories are ANDed. For example: "...
					// WHERE (c = 1 OR c = 2) AND d = 5". Clause order follows HashMap iteration.
					if(options.size()>1)
					{
						result += "(";
					}
					
					Iterator<Option> it2 = options.iterator();
					while (it2.hasNext())
					{
						Option op = it2.next();
						result += cat.getColumnName() + " = " + op.getID();
						if(it2.hasNext())
							result += " OR ";
					}
					if(options.size()>1)
					{
						result += ")";
					}
				}
			}

			return result;
		}
		else
			return result;
	}
	
	/**
	 * Generates a toString-able version of the query string
	 */
	public String toString()
	{
		return getEnglishString();
	}
	
	/**
	 * Generates an english version of the current query object
	 * 
	 * @return
	 */
	public String getEnglishString()
	{
		String beforeNoun = "";
		String afterNoun = "";
		if (categories.keySet().size() > 0)
		{
			Iterator<Category> it = categories.keySet().iterator();
			while (it.hasNext())
			{
				Category cat = it.next();
				List<Option> options = categories.get(cat);
				Iterator<Option> it2 = options.iterator();
				while (it2.hasNext())
				{
					Option op = it2.next();
					if(op.isBeforeNoun())
					{
						// Before-noun prose is comma separated and after-noun prose is joined with
						// "AND ". For example: "All red, big <table> with A AND with B ".
						if(!beforeNoun.isEmpty())
							beforeNoun += ",";
						beforeNoun += " " + op.getProse();
					}
					else
					{
						if(!afterNoun.isEmpty())
							afterNoun += "AND ";
						afterNoun += op.getProse() + " ";
					}
				}
			}
		}
		return "All" + beforeNoun + " " + Main.getWard().getTableName() + " " + afterNoun;
	}

	/**
	 * Returns the most recent total result count
	 * 
	 * @return
	 */
	public int getCurrentYield()
	{
		return currentTotal;
	}

	/**
	 * Returns the most recent total result count (for the cross-tabbed options)
	 * 
	 * @return
	 */
	public int getCurrentYield(Option op)
	{
		// -1 means the option was not a host option in the last cross-tab.
		Integer result = -1;
		if(xtabTotals.containsKey(op))//totals may not be calculated for all options
		{
			result = xtabTotals.get(op);
			if(result == null)
				result = 0;
		}
		return result;
	}
	
	/**
	 * Flattens the query into a list of Option objects (omitting the Category
	 * information) and returns it
	 * 
	 * @return
	 */
	public List<Option> getTermsAsOptionList()
	{
		List<Option> result = new ArrayList<Option>();
		for(List<Option> list: categories.values())
			result.addAll(list);
		return result;
	}
	
	/**
	 * Compares two query term maps and returns a vector of options
	 * which can be used to visualize the differences
	 * @param q1
	 * @param q2
	 * @return
	 */
	public static Vector<List<Option>> pickOutDifferences(Map<Category, List<Option>> q1, Map<Category, List<Option>> q2)
	{
		List<Option> optionsInQuery1 = new ArrayList<Option>();
		List<Option> optionsInQuery2 = new ArrayList<Option>();
		
		List<Option> optionsUniqueToQuery1 = new ArrayList<Option>();
		List<Option> optionsUniqueToQuery2 = new ArrayList<Option>();
		
		List<Option> optionsInBothQueries = new ArrayList<Option>();
		
		Vector<List<Option>> result = new Vector<List<Option>>();
		
		for(List<Option> list: q1.values())
			optionsInQuery1.addAll(list);

		for(List<Option> list: q2.values())
			optionsInQuery2.addAll(list);

		optionsUniqueToQuery1.addAll(optionsInQuery1);
		optionsUniqueToQuery2.addAll(optionsInQuery2);

		// Result order is: terms only in q1, terms only in q2, terms in both. Each q1 entry is
		// matched against the full q2 list, so a term repeated in q1 enters the shared list once
		// per occurrence.
		outer:
		for(Option o1: optionsInQuery1)
		{
			for(Option o2: optionsInQuery2)
			{
				if(o1.equals(o2))
				{
					optionsInBothQueries.add(o1);
					optionsUniqueToQuery1.remove(o1);
					optionsUniqueToQuery2.remove(o2);//removes the *first* matching item only
					continue outer;
				}
			}
		}
		
		result.add(optionsUniqueToQuery1);
		result.add(optionsUniqueToQuery2);
		result.add(optionsInBothQueries);
		
		return result;
	}
	
	public String querySummary()
	{
		return getCurrentYield() + " / " + ward.getRowCount(); 
	}
	
	public String xtabQuerySummary(Option op)
	{
		return getCurrentYield(op) + " / " + ward.getRowCount(); 
	}
}
