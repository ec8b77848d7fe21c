/*
 * A JTabbedPane that notifies its listeners after any tab is removed by index, registers each
 * added component that implements TabCloseListener, and hands out increasing numbers for tab
 * titles.
 */
package minobex;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

public class HyrumTabbedPane extends JTabbedPane {

	private List<TabCloseListener> tabCloseListeners;
	private int counter;
	
	public HyrumTabbedPane(){
		super();
		tabCloseListeners = new ArrayList<TabCloseListener>(1);
		counter = 0;
	}

	public void addTabCloseListener(TabCloseListener tcl){
		tabCloseListeners.add(tcl);
	}

	private void notifyTabCloseListeners(){
		for(TabCloseListener tcl : tabCloseListeners){
			tcl.tabClosed(this);
		}
	}
	
	/**
	 * Listeners run after the removal, so getTabCount() already counts one fewer tab.
	 */
	public void remove(int index){
		super.remove(index);
		notifyTabCloseListeners();
	}
	
	/**
	 * Pre-increment: the first call returns 1, and numbers are not reused after tabs close.
	 */
	public int count(){
		return ++counter;
	}
	
	public void addTab(String title, Component component){
		super.addTab(title, component);
		if(component instanceof TabCloseListener){
			addTabCloseListener((TabCloseListener)component);
		}
		// Main is added as a change listener again on every addTab call.
		addChangeListener(Main.instance());
	}
	
	public static interface TabCloseListener {
		public void tabClosed(HyrumTabbedPane tabPane);
	}
	
}
