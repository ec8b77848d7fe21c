package minobex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog for setting Minobex preferences.
 * Currently very basic.
 */
public class PreferencesDialog extends JDialog implements ActionListener {
	/**
	 * A color preview panel.
	 */
	private class ColorPreviewPanel extends JPanel {
	private static final long serialVersionUID = -8944017790011983689L;
		// The color to display
		private Color color;
		
		public ColorPreviewPanel () {
			super();
		}
		
		/**
		 * Sets the color to preview.
		 * @param c the new color
		 */
		public void setColor  (Color c) { color = c; }
		 /**
		  * Paints the color onto its canvas.
		  * @param g the graphics context
		  */
		@Override
		public void paintComponent (Graphics g) {
			// not necessary to call super here
			Dimension dim = getSize();
			g.setColor(color);
			g.fillRect(0, 0, dim.width, dim.height);
		}
		
	}
	
	private static final long serialVersionUID = 42L;

	// The colors that get selected before clicking "ok"
	private Map <Category, Color> tempColors = new HashMap <Category, Color> ();
	
	private Vector <Category> categoryLabels = new Vector <Category> ();
	
	// A dropdown menu of category names
	private JComboBox comboBox;
	// Displays the color selected for a category
	private ColorPreviewPanel swath;

	private JCheckBox rawCheckBox;

	private JCheckBox percentCheckBox;
	
	private final static String OK_BUTTON_LABEL = "OK";
	private final static String CANCEL_BUTTON_LABEL = "Cancel";

	/**
	 * General method to init this dialog. Called by all public constructors.
	 * @param parent the parent frame, used for window positioning
	 * @param ward the Ward
	 */
	private void init (Ward ward, Component parent) {

		// traverse all categories, saving their colors in the tempColors hashMap
		
		for (Category cat : ward.getAllCategories()) {
			// Edits go into this map and reach the categories only on OK. Cancel or closing the
			// window leaves every category's color as it was.
			tempColors.put(cat, cat.getColor());
			// Keeps the ward's category order for the combo box. A category listed twice appears
			// twice here but has one map entry.
			categoryLabels.add(cat);
		}
		
		buildGUI();
		
		setResizable(false);
		// pack must run before getSize, or the size used for centering is zero.
		pack();
	
		// Set location to be in center of parent component
		Rectangle parentBounds = parent.getBounds();
		Dimension mySize = getSize();
		// Centers on the parent: a parent at x=100 and width 800 with a 300-wide dialog gives
		// x=100+400-150=350. A dialog larger than its parent can get a negative offset.
		setLocation(parentBounds.x+parentBounds.width/2-mySize.width/2,
				parentBounds.y+parentBounds.height/2-mySize.height/2);
		
		// Closing the window counts as Cancel, so pending colors and checkbox states are
		// discarded.
		addWindowListener(new WindowAdapter () {
			@Override
			public void windowClosing (WindowEvent event) {
				handleActionEvent(CANCEL_BUTTON_LABEL);
			}
		});
	    // The dialog is modal, so this call blocks until OK, Cancel or closing hides it. The
	    // constructor therefore returns only after the user has finished, and every setup step
	    // must come before this line.
	    setVisible(true);
	}

	/**
	 * Constructor. The ward is the only info needed.
	 * @param parent the component to be used as the parent of this dialog
	 * @param ward the Ward which has the categories, et.c
	 */
	public PreferencesDialog (Frame parent, Ward ward) {
		super(parent, "Preferences", true);
		init(ward, parent);
	}
	
    /**
     * Builds the GUI.
     */
	private void buildGUI() {
		// Create the GUI
		setLayout(new BoxLayout (this.getContentPane(), BoxLayout.PAGE_AXIS));

		// Add the colors panel
		add(buildColorPanel());

		// Add the percents panel
		add(buildPercentPanel());
		
		// Lay out the bottom of the panel with the OK/Cancel buttons
		JPanel okCancelPanel = new JPanel();
		okCancelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(OK_BUTTON_LABEL);
		// Pressing Enter triggers OK.
		this.getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(CANCEL_BUTTON_LABEL);
		okCancelPanel.add(okButton);
		okCancelPanel.add(cancelButton);
		// Commands equal the labels, and handleActionEvent compares against the same constants.
		okButton.setActionCommand(OK_BUTTON_LABEL);
		cancelButton.setActionCommand(CANCEL_BUTTON_LABEL);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// Add the OK/Cancel panel to the overall panel
		add(okCancelPanel);

}
	/**
	 * Builds the GUI section for color chooser.
	 */
	private JPanel buildColorPanel () {
		JPanel colorPanel = new JPanel ();
		colorPanel.setLayout(new BoxLayout (colorPanel, BoxLayout.PAGE_AXIS));
		JPanel familyNamePanel = new JPanel ();
		comboBox = new JComboBox (categoryLabels);
		// A JComboBox sends the action command "comboBoxChanged", which handleActionEvent matches
		// to refresh the preview.
		comboBox.addActionListener(this);
		
		// The preview starts with the first category's color, which matches the combo box's
		// initial selection. With no categories, firstElement throws NoSuchElementException and
		// the dialog is never shown.
		swath = new ColorPreviewPanel ();
		swath.setPreferredSize(new Dimension(30,30));
		// set the color to be the color of the first family
		swath.setColor(categoryLabels.firstElement().getColor());
		JButton colorButton = new JButton ("Choose...");
		colorButton.setActionCommand("COLOR_BUTTON_PUSHED");
		colorButton.addActionListener(this);

		familyNamePanel.add(comboBox);
		familyNamePanel.add(swath);
		familyNamePanel.add(colorButton);
		
		colorPanel.add(familyNamePanel);
		
		colorPanel.setBorder(BorderFactory.createTitledBorder("Category Colors"));
		
		return colorPanel;
	}
	
	/**
	 * Builds the GUI section for percentage chooser.
	 */
	private JPanel buildPercentPanel () {
		JPanel percentPanel = new JPanel ();
		percentPanel.setLayout(new BoxLayout (percentPanel, BoxLayout.PAGE_AXIS));
		JPanel familyNamePanel = new JPanel ();

		rawCheckBox = new JCheckBox ("Show Totals", Config.showRawScores);
		percentCheckBox = new JCheckBox ("Show Percentages", Config.showPercentages);
		
		familyNamePanel.add(rawCheckBox);
		familyNamePanel.add(percentCheckBox);
		percentPanel.add(familyNamePanel);
		percentPanel.setBorder(BorderFactory.createTitledBorder("What to show in each sector?"));
		return percentPanel;
	}

	/**
	 * Dispatcher for events.
	 * @param e the event
	 */
	@Override
	public void actionPerformed (ActionEvent e) {
		// pull out the command
		String command = e.getActionCommand();
		handleActionEvent(command);
	}
	
	/**
	 * Dispatcher for events.
	 * @param command the command to execute
	 */
	private void handleActionEvent(String command) {
		if (command.equals("COLOR_BUTTON_PUSHED")) {
			// bring up a color chooser
			Category cat = (Category) comboBox.getSelectedItem();
			
			// Opens on the pending color, so repeated edits start from the last choice. A null
			// result means the chooser was cancelled, and nothing changes.
			Color newcolor = JColorChooser.showDialog(this, "Choose color for " + cat.getName(), tempColors.get(cat));
			if (newcolor != null) {
				// if the user didn't select cancel
				tempColors.put(cat, newcolor);
				swath.setColor(newcolor);
				swath.repaint();
			}
		}
		if (command.equals("comboBoxChanged")) {
			// Set the color swath to the new color
			Category cat = (Category) comboBox.getSelectedItem();
			// Shows the pending color, not the one committed to the category.
			swath.setColor(tempColors.get(cat));
			swath.repaint();
		}
		if (command.equals(OK_BUTTON_LABEL)) {
			// Commits every category, including unchanged ones, which get their own original color
			// back.
			for (Category cat : categoryLabels) {
				// Set true colors of categories to current selected temp colors
				cat.setColor(tempColors.get(cat));
			}
			Config.showRawScores = rawCheckBox.isSelected();
			Config.showPercentages = percentCheckBox.isSelected();
	        // Only hides the dialog, which ends the modal wait in the constructor.
	        setVisible(false);
		}
		if (command.equals(CANCEL_BUTTON_LABEL)) {
	        setVisible(false);
		}
	}
}
