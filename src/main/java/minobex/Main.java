/*
 * Builds and runs the application window: a single JFrame with a category list on the left of a
 * split pane and a dartboard on the right, plus File, Edit and Help menus whose commands all go
 * through handleAction. The right side is either the main dartboard or, after a diff, cross or
 * basic tab is opened, a HyrumTabbedPane whose first tab holds that dartboard. When tabs are
 * closed until only that first one remains, the plain view comes back. stateChanged tracks the
 * selected dartboard as currentCanvas and publishes its ID statically. The Ward data source is
 * created in the constructor and shared through getWard.
 */
package minobex;

import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main extends JFrame implements ActionListener, ChangeListener {
	// Static fields
	private static Main instance = null;	
	private int windowWidth, windowHeight;
	/**
	 * Static but assigned in the constructor, so getWard returns null until instance() has run
	 * once.
	 */
	private static Ward ward;

	// GUI fields
	private JSplitPane splitPane;
	private JPanel grandContainer;
	private DartboardWidget mainPanel;
	private DartboardWidget currentTab;
	/**
	 * Dartboard selected most recently, as set by stateChanged; JPEG export and new cross and
	 * basic tabs take it as their source.
	 */
	private DartboardWidget currentCanvas;
	private CategoryList sidePanel;
	
	private static final long serialVersionUID = 42L;
	
	// Boolean flags
	private boolean testing = false;
	/**
	 * True while the split pane's right side is a HyrumTabbedPane; it decides whether the next tab
	 * creates that pane or reuses it.
	 */
	private boolean tabMode = false;
	
	/**
	 * Stays null until stateChanged first finds a dartboard.
	 */
	private static Calendar currentCanvasID;
	
	// Constants
	private static final String ABOUT_MENU_OPTION = "About...";
	private static final String EXIT_MENU_OPTION = "Exit";
	private static final String SAVE_MENU_OPTION = "Save...";
	private static final String OPEN_MENU_OPTION = "Open...";
	private static final String CREATE_SNAPSHOT_OPTION = "Create snapshot";
	private static final String PREFERENCES_OPTION = "Preferences...";
	private static final String SAVE_AS_IMAGE_OPTION = "Save as JPEG image...";
	
	/**
	 * The check is unsynchronized; main calls it from the event dispatch thread.
	 */
	public static Main instance(){
		if (instance == null) {instance = new Main();}
		return instance;
	}

	/**
	 * The Ward is loaded and connected before the widgets that take it are built, and the frame is
	 * packed and shown only after the content pane and menu bar are set.
	 */
	protected Main(){
		super("MinoBex: Simple Query Interface with Radial Layout");
		windowWidth = Config.DEFAULT_WINDOW_WIDTH;
		windowHeight = Config.DEFAULT_WINDOW_HEIGHT;
		Dimension dim = new Dimension(windowWidth, windowHeight);
		setPreferredSize(dim);
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
		currentCanvasID = null;
		
		ward = new Ward();
		ward.loadData(Config.metadataFile);
		if (testing) {
			ward.testing();
		} else {
			ward.connectToDatabase();
		}
		
		// This one handler is shared by the main panel and the side list, and reaches every tab
		// widget later through getTransferHandler.
		TransferHandler transferHandler = new EntityTransferHandler();
		
		grandContainer = new JPanel(new BorderLayout());
		mainPanel = new DartboardWidget(ward);
		currentCanvas = mainPanel;
		sidePanel = new CategoryList(ward);
		
		// Custom data transfer
		mainPanel.setTransferHandler(transferHandler);
		sidePanel.setCustomTransferHandler(transferHandler);

		// Split pane stuff
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setLeftComponent(sidePanel);
		splitPane.setRightComponent(mainPanel); // Will be either mainPanel or a tab pane
		splitPane.setDividerLocation(200);

		// Add to window panel and show
		grandContainer.add(splitPane, BorderLayout.CENTER);
		setContentPane(grandContainer);
		
		// Menubar
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		// Build the "File" menu
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenuItem menuItem = new JMenuItem(CREATE_SNAPSHOT_OPTION);
		menuItem.setActionCommand(CREATE_SNAPSHOT_OPTION);
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);

		menuItem = new JMenuItem(OPEN_MENU_OPTION);
		menuItem.setActionCommand(OPEN_MENU_OPTION);
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);

		menuItem = new JMenuItem(SAVE_MENU_OPTION);
		menuItem.setActionCommand(SAVE_MENU_OPTION);
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);

		menuItem = new JMenuItem(SAVE_AS_IMAGE_OPTION);
		menuItem.setActionCommand(SAVE_AS_IMAGE_OPTION);
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);

		menuItem = new JMenuItem(EXIT_MENU_OPTION, KeyEvent.VK_X);
		menuItem.setActionCommand(EXIT_MENU_OPTION);
		menuItem.addActionListener(this);
		fileMenu.add(menuItem);

		// Build the "Edit" menu
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);

		menuItem = new JMenuItem(PREFERENCES_OPTION);
		menuItem.setActionCommand(PREFERENCES_OPTION);
		menuItem.addActionListener(this);
		editMenu.add(menuItem);		
		
		// Build the "Help" menu
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		
		menuItem = new JMenuItem(ABOUT_MENU_OPTION);
		menuItem.setActionCommand(ABOUT_MENU_OPTION);
		menuItem.addActionListener(this);
		helpMenu.add(menuItem);
		
		// Menubar finishing touches
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(helpMenu);

		// Closing the window takes the same path as File > Exit, so the database is disconnected
		// before the process exits.
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent event){
				handleAction(EXIT_MENU_OPTION);
			}
		});
		
		setIconImage((new ImageIcon("images/icon.png")).getImage());

		pack();
		setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String name = e.getActionCommand();
		handleAction(name);
	}
	
	/**
	 * Compares the command with each constant in turn. The constants differ, so at most one branch
	 * matches; Exit ends the process inside its branch.
	 */
	private void handleAction(String name){
		if (name.equals(EXIT_MENU_OPTION)) {
			ward.disconnectFromDB();
			System.exit(0);
		}
		if (name.equals(SAVE_MENU_OPTION)) {
			JFileChooser fc = new JFileChooser();
			int returnVal=fc.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				saveState(file);
			}
		}
		if (name.equals(OPEN_MENU_OPTION)) {
			JFileChooser fc = new JFileChooser();
			int returnVal=fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				restoreState(file);
			}
		}
		if(name.equals(CREATE_SNAPSHOT_OPTION)){
			mainPanel.createSnapshot();
		}
		// Exports the current canvas, which may be a tab rather than the main panel. Any
		// exception, including one from the encoder, shows the same generic dialog.
		if(name.equals(SAVE_AS_IMAGE_OPTION)){
			JFileChooser fc = new JFileChooser();
			FileFilter filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
			fc.addChoosableFileFilter(filter);
			int returnVal = fc.showSaveDialog(this);
			if(returnVal == JFileChooser.APPROVE_OPTION){
				File file = fc.getSelectedFile();
				try(FileOutputStream fos = new FileOutputStream(file)){
					BufferedImage bi = currentCanvas.takeScreenshot();
					JPEGCodec.createJPEGEncoder(fos).encode(bi);
				} catch(Exception e) {
					JOptionPane.showMessageDialog(this,
						    "Error saving file.",
						    "Error",
						    JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		if (name.equals(ABOUT_MENU_OPTION)) {
			JOptionPane.showMessageDialog(this,
				    "Simple Query Interface with Radial Layout\n(C) 2008 Alex Example",
				    "About MinoBex",
				    JOptionPane.PLAIN_MESSAGE);
		}
		
		// Only mainPanel is marked dirty and repainted after the dialog object is created; tab
		// widgets are not touched here.
		if (name.equals(PREFERENCES_OPTION)) {
			new PreferencesDialog(this, ward);
			mainPanel.dirty = true; // Redraw with the new preferences
			mainPanel.repaint();
		}

	}

	/**
	 * Sleeps m milliseconds; an interrupt is printed and swallowed, so the call simply returns
	 * early.
	 */
	public static void pause(long m){
		try{
			Thread.sleep(m);
		} catch (InterruptedException e){
			say("pause(): exception caught");
		}
	}
	
	/**
	 * Prints the word null for a null argument instead of throwing.
	 */
	public static void say(Object s){
	    if (s == null){
            System.out.println("null");
	    } else {
	        System.out.println(s.toString());
	    }
	}

	public static Ward getWard() {
		return ward;
	}

	/**
	 * Putting mainPanel back as the right component also takes it out of the tab pane, since a
	 * Swing component has a single parent.
	 */
	private void exitTabMode() { // Single tab has closed
		splitPane.setRightComponent(mainPanel);
		tabMode=false;
	}

	public static void openNewDiffTab(Snapshot ss){
		instance().openNewDiffTab_aux(ss);
	}

	/**
	 * The three open...Tab_aux methods share this shape. The first tab builds a HyrumTabbedPane
	 * with mainPanel as Main Tab, adds the new tab, and installs a listener that leaves tab mode
	 * when only that tab remains. Later tabs go into the existing pane taken from the split pane.
	 */
	private void openNewDiffTab_aux(Snapshot ss) {
		if (!tabMode) {//first tab; so create the main tab
			HyrumTabbedPane tabPane = new HyrumTabbedPane();
			tabPane.addTabCloseListener(
					new HyrumTabbedPane.TabCloseListener(){
						public void tabClosed(HyrumTabbedPane htp){
							// There is always one component that is the main panel
							if( htp.getTabCount()==1 ) { 
								exitTabMode();
							}
						}
					});

			tabPane.addTab("Main Tab", mainPanel);
			createDiffTab(tabPane, ss);
			splitPane.setRightComponent(tabPane);
			tabMode=true;
		} else {
			// Relies on tabMode being true only while the right component is the tab pane;
			// otherwise this cast would fail.
			HyrumTabbedPane tabPane = (HyrumTabbedPane)splitPane.getRightComponent();
			createDiffTab(tabPane, ss);
		}
	}

	private void createDiffTab(HyrumTabbedPane jtp, Snapshot ss) {
		// count() keeps rising across all tab kinds, so titles stay distinct and indexOfTab below
		// finds this tab.
		String title = "Diff Tab " + jtp.count();

		// Diff tabs are built against mainPanel, while cross and basic tabs start from the current
		// canvas.
		PulsatingDiffDartboardWidget diffPanel = new PulsatingDiffDartboardWidget(ward, ss, mainPanel);
		diffPanel.setTransferHandler(mainPanel.getTransferHandler());
		jtp.addTab(title, diffPanel);
		jtp.setTabComponentAt(jtp.indexOfTab(title), new ButtonTabComponent(jtp));
		jtp.setSelectedComponent(diffPanel);
	}


	public static void openNewCrossTab(Category cat){
		instance().openNewCrossTab_aux(cat);
	}

	private void openNewCrossTab_aux(Category cat) {
		if (!tabMode) {//first tab; so create the main tab
			HyrumTabbedPane tabPane = new HyrumTabbedPane();
			tabPane.addTabCloseListener(
					new HyrumTabbedPane.TabCloseListener(){
						public void tabClosed(HyrumTabbedPane htp){
							// There is always one component that is the main panel
							if( htp.getTabCount()==1 ) { 
								exitTabMode();
							}
						}
					});

			tabPane.addTab("Main Tab", mainPanel);
			createCrossTab(tabPane, cat);
			splitPane.setRightComponent(tabPane);
			tabMode=true;
		} else {
			HyrumTabbedPane tabPane = (HyrumTabbedPane)splitPane.getRightComponent();
			createCrossTab(tabPane, cat);
		}
	}

	private void createCrossTab(HyrumTabbedPane jtp, Category cat) {
		stateChanged(new ChangeEvent(this)); // refresh the currentCanvas
		String title = cat.getName() + " Cross Tab " + jtp.count();

		// currentCanvas was refreshed just above, so the cross tab starts from whichever dartboard
		// is selected right now.
		CrossTabDartboardWidget xtabPanel = new CrossTabDartboardWidget(ward, cat, currentCanvas);
		xtabPanel.setTransferHandler(mainPanel.getTransferHandler());
		jtp.addTab(title, xtabPanel);
		jtp.setTabComponentAt(jtp.indexOfTab(title), new ButtonTabComponent(jtp));
		jtp.setSelectedComponent(xtabPanel);
	}
	
	public static void openNewBasicTab(){
		instance().openNewBasicTab_aux();
	}

	private void openNewBasicTab_aux() {
		if (!tabMode) {//first tab; so create the main tab
			HyrumTabbedPane tabPane = new HyrumTabbedPane();
			tabPane.addTabCloseListener(
					new HyrumTabbedPane.TabCloseListener(){
						public void tabClosed(HyrumTabbedPane htp){
							// There is always one component that is the main panel
							if( htp.getTabCount()==1 ) { 
								exitTabMode();
							}
						}
					});

			tabPane.addTab("Main Tab", mainPanel);
			createBasicTab(tabPane);
			splitPane.setRightComponent(tabPane);
			tabMode=true;
		} else {
			HyrumTabbedPane tabPane = (HyrumTabbedPane)splitPane.getRightComponent();
			createBasicTab(tabPane);
		}
	}

	private void createBasicTab(HyrumTabbedPane jtp) {
		stateChanged(new ChangeEvent(this)); // refresh the currentCanvas
		String title = "Basic Tab " + jtp.count();

		DartboardWidget btabPanel = new DartboardWidget(ward, currentCanvas);
		btabPanel.setTransferHandler(mainPanel.getTransferHandler());
		jtp.addTab(title, btabPanel);
		jtp.setTabComponentAt(jtp.indexOfTab(title), new ButtonTabComponent(jtp));
		jtp.setSelectedComponent(btabPanel);
	}

	/**
	 * Serializes only mainPanel's state. Any exception from opening, pickling or flushing is
	 * reported in a dialog, and try-with-resources closes both streams either way.
	 */
	private void saveState(File f) {
		// Open up the file, and call pickle() on the main panel
		try(FileOutputStream out = new FileOutputStream(f);
			ObjectOutputStream s = new ObjectOutputStream(out)){
			mainPanel.pickle(s);
			s.flush();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
				    "Error saving the state! " + e,
				    "Error",
				    JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Loads into mainPanel only; a missing file or an unreadable stream ends up in the error
	 * dialog.
	 */
	private void restoreState(File f) {
		try(FileInputStream fis = new FileInputStream(f);
			ObjectInputStream s = new ObjectInputStream(fis)){
			mainPanel.unpickle(s);
		} catch (Exception e){
			JOptionPane.showMessageDialog(this,
				    "Error loading state! " + e,
				    "Error",
				    JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Runs when the tab selection changes and directly before cross and basic tabs are created. It
	 * finds the visible dartboard, either the tab pane's selected component or the bare right
	 * component, then activates it and records it and its ID. A null selection keeps the previous
	 * canvas.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// As long as we're using a splitPane, this should all be type-checked 
		DartboardWidget dbw = null;
		Component widget = splitPane.getRightComponent();
		if (widget instanceof HyrumTabbedPane){
			HyrumTabbedPane tabPane = (HyrumTabbedPane) widget;
			dbw = (DartboardWidget) tabPane.getSelectedComponent();
		} else {
			dbw = (DartboardWidget) widget;
		}
		if (dbw != null){
			currentCanvasID = dbw.getID();
			dbw.beTheActiveCanvas();
			currentCanvas = dbw;
		}
	}

	public static Calendar getCurrentCanvasID() {
		return currentCanvasID;
	}

	/**
	 * Config is set up from the arguments first, since the constructor reads Config values. A
	 * look-and-feel failure is ignored, and the window is built on the event dispatch thread.
	 */
	public static void main(String[] args) {
		Config.init(args);
		
		try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());}
		catch (Exception e) {}  // If this (above) fails, just go try to start instance()
 
		//Schedule a job for the event dispatch thread:
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				instance();
			}
		});
	}

}
