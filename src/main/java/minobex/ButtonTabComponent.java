package minobex;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tab's title with a small button that closes the tab.
 */
public class ButtonTabComponent extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 42L;
	private final JTabbedPane pane;

	public ButtonTabComponent(JTabbedPane pane)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.pane = pane;
		setOpaque(false);

		// The title is read from the pane, as the tab may not exist yet
		JLabel label = new JLabel() {
			private static final long serialVersionUID = 42L;
			@Override
			public String getText() {
				int i = ButtonTabComponent.this.pane.indexOfTabComponent(ButtonTabComponent.this);
				return i == -1 ? "" : ButtonTabComponent.this.pane.getTitleAt(i);
			}
		};
		add(label);

		JButton button = new JButton("x");
		button.setMargin(new Insets(0, 3, 0, 3));
		button.setToolTipText("Close this tab");
		button.addActionListener(this);
		add(button);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		int i = pane.indexOfTabComponent(this);
		if (i != -1) {
			pane.remove(i);
		}
	}
}
