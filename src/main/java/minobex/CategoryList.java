/*
 * Shows the ward's categories in a Swing tree, each with its options as leaf children, inside a
 * scroll pane. The tree is rebuilt from the ward on refresh, and the set of expanded categories is
 * tracked through expansion events so they can be re-expanded after the model reloads. A right
 * click or popup trigger on any row selects its category and offers a menu item that opens that
 * category as a crosstab. The inner tree also handles entities dropped in or dragged out, updating
 * a DartboardWidget's manifestations and query.
 */
package minobex;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CategoryList extends JComponent implements ActionListener, TreeExpansionListener{
  
    private Ward ward;

    private JScrollPane listScroller;
    
    private JTree tree;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    
    /**
     * Kept in step by treeExpanded and treeCollapsed, and read by refresh to restore expansion
     * after the model reloads.
     */
    private List<Category> expandedCategories;
    
    private Category selectedCategory;
    
    private static final String CROSSTAB_COMMAND = "CROSSTAB_COMMAND";
    
    public CategoryList(Ward ward) {
        this.ward = ward;
        rootNode = new DefaultMutableTreeNode("Categories");
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        treeModel = new DefaultTreeModel(rootNode);
        tree = new CustomTree(treeModel);
        expandedCategories = new ArrayList<Category>();
        refresh();
        
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setDragEnabled(true);
        tree.setScrollsOnExpand(true);
        
        //Create the scroll pane and add the tree to it. 
        listScroller = new JScrollPane(tree);
        listScroller.setAlignmentX(LEFT_ALIGNMENT);

        add(listScroller);
    }
    
    
    public class CustomTree extends JTree{
    	
		private static final long serialVersionUID = 1L;

		public CustomTree(TreeModel tn){
    		super(tn);
    		this.addTreeExpansionListener(CategoryList.this);
    		MouseListener ml = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                	
            		// Reset on every press, so a left click leaves no category selected for the
            		// crosstab action.
            		selectedCategory = null;
                	
                    int selRow = tree.getRowForLocation(e.getX(), e.getY());
                    TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                    if(selRow != -1) {
                        if (e.isPopupTrigger() || e.getButton() > 1){
                            setSelectionRow(selRow);
                            DefaultMutableTreeNode node = 
                            	(DefaultMutableTreeNode) selPath.getPathComponent(1);
                            selectedCategory = (Category) node.getUserObject();
                        	drawPopupMenu(e.getPoint());
                        }
                    }
                }
            };
            this.addMouseListener(ml);
    	}
    	
    	private void drawPopupMenu(Point point) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = new JMenuItem("Show " + selectedCategory.getName() + " as crosstab");
			item.setActionCommand(CROSSTAB_COMMAND);
			item.addActionListener(CategoryList.this);
			menu.add(item);
			menu.show(this, point.x, point.y);
		}


		/**
		 * The dropped entity moves to the TRAY. For a category, its options that are DOCKED also
		 * move to the TRAY; any other entity is cast to Option and taken out of the query. Both
		 * branches return true.
		 */
		public boolean handleDropIn(Entity data, DartboardWidget dbw){
    		dbw.addManifestation(data, Entity.EntityManifestation.TRAY);
    		if (data instanceof Category) {
    			for (Option o : ((Category)data).getOptions()) {
    				if (dbw.manifestsAs(o, Entity.EntityManifestation.DOCKED)) {
    					dbw.addManifestation(o, Entity.EntityManifestation.TRAY);
    				}
    			}
	    		return true;
    		} else {
    			dbw.getQuery().remove((Option)data);
    			return true;
    		}
        }
        
        /**
         * Only forgets the category's expanded state, so the next refresh leaves it collapsed; the
         * tree on screen is not collapsed here.
         */
        public void handleDropOut(Entity data){
        	if (data instanceof Category){
        		simulateCollapse((Category) data);
        	}
        }
    }
        
    public void setCustomTransferHandler(TransferHandler h){
        tree.setTransferHandler(h);
    }
    
    //update itself to reflect current categories, children, etc.
    private void refresh() { 
    	rootNode.removeAllChildren();
    	Map<Category, TreePath> cat2path = new HashMap<Category, TreePath>();
    	// Copied so that sorting changes only this local list and not the ward's collection.
    	List<Category> cats = new ArrayList<Category>(ward.getAllCategories());
    	// sort the categories
        Collections.sort(cats);
    	
    	for (Category cat : cats){
    	    DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(cat);
    	    for (Option op : cat.getOptions()){
    	        // The false argument marks option nodes as unable to hold children, so they show
    	        // as leaves.
    	        DefaultMutableTreeNode opNode = new DefaultMutableTreeNode(op, false);
    	        catNode.add(opNode);
    	    }
    	    //only categories with children are shown
    	    if (!catNode.isLeaf()){
    	    	rootNode.add(catNode);
    	    	cat2path.put(cat, new TreePath(new Object[] {rootNode, catNode}));
    	    }
    	}
    	
    	// Reloading the model discards the tree's expansion state, which is why the loop below
    	// expands the remembered categories again.
    	treeModel.reload();
    	
    	for (Category cat : ward.getAllCategories()){
    		if (expandedCategories.contains(cat)){
    			tree.expandPath(cat2path.get(cat));
    		}
    	}
    }
    
    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
    	// Only category nodes are tracked; expansion of any other node does not change the list.
    	if (node.getUserObject() instanceof Category){
    		expandedCategories.remove(node.getUserObject());
    	}
    }
    
    @Override
    public void treeExpanded(TreeExpansionEvent event) {
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
    	if (node.getUserObject() instanceof Category){
    		expandedCategories.add((Category) node.getUserObject());
    	}
    }
    
    private void simulateCollapse(Category cat){
    	expandedCategories.remove(cat);
    }

	@Override
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		// The crosstab opens for the category stored by the last popup-triggering press.
		if (command.equals(CROSSTAB_COMMAND)){
			Main.openNewCrossTab(selectedCategory);
		}
	}

}
