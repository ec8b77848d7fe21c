package minobex;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * The {@code PulsatingDiffDartboardWidget} class is used by the
 * {@code DifferentialInfogramFrame}. It differs from other subclasses
 * of the {@code DartboardWidget} class in that it takes a {@code Query} and a
 * snapshot as parameters to its constructor and animates the
 * differences between the two.
 * <p>
 * The objects for which there is a card for both the snapshot and the
 * query need only be highlighted; cards representing objects belonging
 * to one but not the other must do a fade in / fade out effect.
 * </p>
 */
public class PulsatingDiffDartboardWidget extends DartboardWidget implements HyrumTabbedPane.TabCloseListener {
	
	private Snapshot snapshot;		// the snapshot
	private List <Map <Option, Query.Pair>> resultSet;	// the temporary query results
	private int currentResult;		// 0 if the query is current, 1 if the snapshot is

	private boolean absolutes;		// if true, the fade is painted at its end state
	private boolean stopped;		// true when the animation was halted because the widget was not visible
	
	private String [] summaryStrings;
	
	// card lists here are different from DartboardWidget
	// (in DartboardWidget they are to preconstruct cards, so that card stealing does not have to be done)
	List <PulsatingOptionCard> cardsUniqueToQuery1 = new ArrayList <PulsatingOptionCard> ();
	List <PulsatingOptionCard> cardsUniqueToQuery2 = new ArrayList <PulsatingOptionCard> ();
	List <OptionCard> cardsInBothQueries = new ArrayList <OptionCard> ();
	
	/**
	 * A constructor.
	 * @param ward the ward whose terms will be available to the query
	 * @param ss a saved <code>Snapshot</code>
	 * @param parent the {@code DartboardWidget} from which cards are being moved into this one
	 */
	public PulsatingDiffDartboardWidget (Ward ward, Snapshot ss, DartboardWidget parent) {
        this.ward = ward;
        this.manifests = new ManifestManager(ward, parent.manifests);
        snapshot = ss;
        query = parent.query;
        radii = new float[Config.totalNumberOfRadii];
        resultSet = new ArrayList <Map <Option, Query.Pair>> ();
        absolutes = false;
        stopped = false;
        summaryStrings = new String [2];
        summaryStrings[1] = query.querySummary();
        summaryStrings[0] = snapshot.yieldSummary;

        init();
        
        // These are the parent's cards, matched against the query options on the first draw and
        // then cleared there.
        optionCards.addAll(parent.optionCards);
	}
	
    /**
     * This method takes a query and a snapshot as parameters and
     * determines which ones should fade out, fade in, etc. Adds these
     * cards to certain protected data members in this class, and it
     * removes them from the lists in and the {@code Map}s of
     * {@code DartboardWidget}.
     *
     * @param q1 is the current query
     * @param q2 is the saved {@code Snapshot}
     * @param g an initialized <code>Graphics2D</code> object
     */
	private void pickOutDifferences(Query q1, Snapshot q2, Graphics2D g) {
		/*
		 * LOGICAL NOTES 01
		 * 
		 * There is no structure in the Snapshot object which can be used to determine which OptionCards need to get made.
		 * Thus, cards for the snapshot are made from its Essence objects.
		 * 
		 * n1.	Find all options in Query 1 (getTermsAsOptionList).
		 * n2.	Find their Option Cards.
		 *  	i.	Write them into a Map, with KEY = Option, VALUE = Option Card.
		 * 		ii.	add to list 1.
		 * n3.	Find all options in Query 2 (getTermsAsEssences).
		 * 		i.	add to list 2.
		 * n4.	Compare them and take out identicals, adding them to list 3.
		 * n5.	The remainder in list 1 keep their option cards.
		 * n6.	The remainder in list 2 are turned into Option Cards from their Essences.
		 * n7.	Make a Pulsating card out of these objects. Place it in the matching List.
		 */
		
		List <Option> optionsInQuery1 = q1.getTermsAsOptionList();			// step n1 LOGICAL NOTES 01
		List <OptionCard.Essence> optionsInQuery2 = q2.getTermsAsEssences();
		
		Map <Option, OptionCard> optionCardsInQuery1 = new HashMap <Option, OptionCard> ();
		List <OptionCard> optionsUniqueToQuery1 = new ArrayList <OptionCard> ();
		List <OptionCard.Essence> optionsUniqueToQuery2 = new ArrayList <OptionCard.Essence> ();
		
		for (Option o : optionsInQuery1) {
			// If several cards share an option, the last one found replaces earlier ones in the
			// map.
			for (OptionCard oc : optionCards) {								// this for is step n2 LOGICAL NOTES 01
				if (o.equals(oc.getOption())) {
					optionCardsInQuery1.put(o, oc);							// this line is step n2.i LOGICAL NOTES 01
				}
			}
		}
		optionsUniqueToQuery1.addAll(optionCardsInQuery1.values());			// this line is step n2.ii LOGICAL NOTES 01
		optionsUniqueToQuery2.addAll(optionsInQuery2);						// this line is step n3 and n3.i LOGICAL NOTES 01
		
		for (Option o1 : optionsInQuery1) {									// this for is step n4 LOGICAL NOTES 01
			for (OptionCard.Essence o2 : optionsInQuery2) {
				if ( o1.equals(o2.getOption()) ) {
					cardsInBothQueries.add(optionCardsInQuery1.get(o1));
					optionsUniqueToQuery1.remove(optionCardsInQuery1.get(o1));  // OptionCards have to be removed by pointer but Essences don't
					// Removes the first equal Essence, so a duplicated snapshot option keeps one
					// copy as snapshot-only.
					optionsUniqueToQuery2.remove(o2);
					// only the first match counts
					break;
				}
			}
		}
		
		for (OptionCard oc : optionsUniqueToQuery1) {						// this for is step n5 LOGICAL NOTES 01
        	PulsatingOptionCard poc = new PulsatingOptionCard(oc, g, preferredFont, manifests);		// this line is step n7 LOGICAL NOTES 01
        	cardsUniqueToQuery1.add(poc);
		}
		
		for (OptionCard.Essence oc : optionsUniqueToQuery2) {				// this for is step n6 LOGICAL NOTES 01
            PulsatingOptionCard poc = new PulsatingOptionCard(oc, g, center, innerRadius, preferredFont, manifests);	// this line is step n7 LOGICAL NOTES 01
            cardsUniqueToQuery2.add(poc);
		}

		optionCards.clear();		// we have to steal everything because radii were not calibrated yet (DartboardWidget.draw will do that)
		categoryCards.clear();
	}
	
	/**
	 * Runs the current query and also the query from the snapshot, storing the
	 * results. When a category was added or removed, the wedges are updated
	 * and the widget is repainted.
	 * @param categoryAddedOrRemoved Whether a {@code categoryAddedOrRemoved} event is being processed
	 */
	@Override
	protected void maybeRunQuery(boolean categoryAddedOrRemoved) {
        if (categoryAddedOrRemoved) {
			recalibrateWedgesWithoutDrawing();
		}

        resultSet.clear();
		currentResult = 0;
		// the query is shared with the parent, so the current terms run last to leave its yield current
		resultSet.add(query.run(snapshot.getQueryTerms()));
		// Inserting at index 0 puts the current query at 0 and the snapshot at 1. currentResult
		// was reset to 0 to match.
		resultSet.add(0, query.run());
		
        if (categoryAddedOrRemoved) {
            // The animation flag is always false here because this branch runs only when
            // categoryAddedOrRemoved is true. initiatePulsatingAnimation passes true instead.
            for (AbstractCategoryWedge cw : wedges.values()) {
	            ((CategoryWedge) cw).updateOptionWedgeSizes(this.resultSet.get(0), !categoryAddedOrRemoved);
	        }
            dirty = true;
            repaint();
        }
	}
	
	/**
	 * Represents the state reached once animation has ended: it switches to the other result,
	 * paints the widget with the correct values, waits about one second and then starts
	 * the next pulsating animation.
	 */
	@Override
	protected void doneAnimating () {

		// Iterate
		currentResult = ( currentResult + 1 ) % resultSet.size();
		
		// Render one frame full of absolutes
		absolutes = true;
		// Painting is synchronous, so the end-state frame is on screen before the pause starts.
		paintImmediately(0, 0, windowSize.width, windowSize.height);

		// About one second
		Main.pause(1000);
		
		// Do the next animation
		absolutes = false;
		initiatePulsatingAnimation ();
	}
	
	/**
	 * Starts the animation towards the current result, or marks the animation
	 * as stopped when the widget is not visible.
	 */
	private void initiatePulsatingAnimation () {

		// Fool each of the categoryWedges into animating to the widths dictated by this user's query results
		for (AbstractCategoryWedge cw : wedges.values()) {
			((CategoryWedge) cw).updateOptionWedgeSizes(resultSet.get(currentResult), true);
		}

		// A hidden widget does not animate. draw restarts the cycle once the widget is visible
		// again.
		if (isVisible()) {
			stopped = false;
			initiateQueryAnimation();
		} else {
			stopped = true;
		}
	}

    /**
     * Paints this widget.
     *
     * @param g an initialized {@code Graphics2D} object
     * @param onlySnapshot
     */
	@Override
	public void draw (Graphics2D g, boolean onlySnapshot) {
		this.draw (g, onlySnapshot, OptionWedge.animationFraction);
	}
	
	/**
     * Paints this widget.
     *
     * @param g an initialized {@code Graphics2D} object
     * @param onlySnapshot
	 * @param transparency a float indicating the mix between cards in set 1 and set 2
     */
	private void draw (Graphics2D g, boolean onlySnapshot, float transparency) {

        // Recomputes layout whenever the component size has changed since the last paint.
        if (!windowSize.equals(getSize())) {
            resize();
        }
		
		if (stopped && isVisible()) {
			initiatePulsatingAnimation();
		}
		if (absolutes) {
			// In the absolutes frame, cards of the result just left are fully transparent and
			// those of the result just reached are opaque.
			transparency = 0.0f;
		}
        
        // don't show anything when first created
		if (!firstTime) {
			super.draw(g, onlySnapshot);

			// One set of unique cards fades out while the other fades in
        	if (currentResult == 0) {
            	// Each pair of alphas sums to 1. At transparency 0.25 with currentResult 0,
            	// query-only cards draw at 0.25 and snapshot-only cards at 0.75.
            	for (PulsatingOptionCard poc : cardsUniqueToQuery1) {
            		poc.draw(g, transparency);
            	}
            	for (PulsatingOptionCard poc : cardsUniqueToQuery2) {
            		poc.draw(g, 1.0f - transparency);
            	}
        	}
        	else {
            	for (PulsatingOptionCard poc : cardsUniqueToQuery1) {
            		poc.draw(g, 1.0f - transparency);
            	}
            	for (PulsatingOptionCard poc : cardsUniqueToQuery2) {
            		poc.draw(g, transparency);
            	}
           	}
        	
            // draw the option cards that exist in both snapshots
            for (OptionCard oc : cardsInBothQueries) {
                oc.draw(g);
            }
		}
       	else {
           	// Cards can only be split here because PulsatingOptionCard needs a Graphics2D for font
           	// metrics, so this waits for the first paint.
           	pickOutDifferences(query, snapshot, g);
           	
        	super.draw(g, onlySnapshot);

        	initiatePulsatingAnimation();
       	}
	}

	@Override
	protected String yieldSummary () {
		// currentResult is always 0 or 1, the two entries filled in the constructor.
		return summaryStrings[currentResult];
	}

	@Override
	public void tabClosed (HyrumTabbedPane htp) {
        // A timer may never have been created. Stopping both ends the pulsing when the tab closes.
        if (timer != null) {
            timer.stop();
        }
        if (timer2 != null) {
        	timer2.stop();
        }
	}
}
