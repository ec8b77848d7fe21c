/*
 * Moves Entities by Swing drag and drop between a DartboardWidget and the category tree.
 * createTransferable wraps the tree's selected node or the dartboard's selected card in a
 * DraggedSelection. canImport accepts only the one shared flavor, over either kind of component.
 * importData unwraps the Entity and hands it to the receiving component. The tree and mainPanel
 * fields carry the source components from the start of a drag to its drop, so the receiving side
 * can tell the other side to follow up.
 */
package minobex;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class takes care of dragging and dropping Entities between a DartboardWidget
 * and the category tree, passing each drop on to the component that received it.
 *
 */
public class EntityTransferHandler extends TransferHandler
{
    private static final long serialVersionUID = 7L;
	private boolean successfulDrop;
    private DartboardWidget mainPanel;
    private CategoryList.CustomTree tree;
    /**
     * Shared by all instances and built once, lazily, by getMemberDataFlavor. It stays null if the
     * class lookup fails, and then supportsOurDataFlavor rejects every drop.
     */
    static DataFlavor singleDataFlavor;

	public EntityTransferHandler()
	{
		super();
		successfulDrop = false;
		mainPanel = null;
		tree = null;

		// Called only to build the shared flavor before any transfer is checked; the return value
		// is not needed here.
		getMemberDataFlavor();
	}

	@Override
 	protected Transferable createTransferable(JComponent c)
 	{
		if (c instanceof CategoryList.CustomTree)
		{
			tree = (CategoryList.CustomTree) c;
			TreePath path = tree.getSelectionPath();
			Object node = path.getLastPathComponent();
			if (node instanceof DefaultMutableTreeNode)
			{
				// Nodes in the tree hold Entities as their user objects; the cast relies on that.
				Entity selection = (Entity) ((DefaultMutableTreeNode) node).getUserObject();
				return new DraggedSelection(selection);
			}
		}
		if(c instanceof DartboardWidget) {
			mainPanel = (DartboardWidget) c;
			EntityCard card = mainPanel.getSelectedCard();
			if(card != null) {
				Entity selection = card.getEntity();
				return new DraggedSelection(selection);
			}
		}
		// No Transferable, so no drag starts: the component is neither kind, or the dartboard has
		// no selected card.
		return null;
 	}

	@Override
	public int getSourceActions(JComponent c)
	{
		return COPY_OR_MOVE;
	}

	public DataFlavor getMemberDataFlavor()
	{
		if(singleDataFlavor == null) {
			// A JVM-local flavor passes the object reference within this virtual machine rather
			// than a serialized copy.
			String mimeType =
				DataFlavor.javaJVMLocalObjectMimeType +
				";class=minobex.Entity";
			try {
				singleDataFlavor = new DataFlavor(mimeType);
			} catch (ClassNotFoundException cnfe) {
				Main.say("this should never happen. :-)");
			}
		}
		return singleDataFlavor;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support)
	{
		Transferable t = support.getTransferable();
		Component c = support.getComponent();
		successfulDrop = false;
		if (supportsOurDataFlavor(t.getTransferDataFlavors()))
		{
			try
			{
				DraggedSelection sel =
					(DraggedSelection) t.getTransferData(singleDataFlavor);
				Entity entity = sel.getEntity();
				if (c instanceof DartboardWidget)
				{
					// The dartboard decides acceptance from the entity and the drop point. The
					// tree remembered at drag start is then told that the entity left it.
					successfulDrop =
						((DartboardWidget) c).handleSingleCardDrop(entity, support.getDropLocation().getDropPoint());
					if (tree != null) {
						tree.handleDropOut(entity);
					}
				}
				if (c instanceof CategoryList.CustomTree) {
					// mainPanel may be null or a dartboard seen earlier; after the tree handles
					// the drop, that dartboard recovers its state.
					successfulDrop = ((CategoryList.CustomTree) c).handleDropIn(entity, mainPanel);
					if (mainPanel != null) {
						mainPanel.recoverAfterTrayDrop();
					}
				}
			} catch (UnsupportedFlavorException ufe) {
				System.out.println("importData: unsupported data flavor");
			} catch (IOException ieo) {
				 System.out.println("importData: I/O exception");
			}
		}
		return successfulDrop;
	}

	protected boolean supportsOurDataFlavor(DataFlavor[] flavors)
	{
        if(singleDataFlavor == null) return false;

        for (int i = 0; i < flavors.length; i++)
        {
        	if (singleDataFlavor.equals(flavors[i]))
        	{
        		return true;
        	}
        }
        return false;
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support)
	{
		Transferable t = support.getTransferable();
		Component c = support.getComponent();
		successfulDrop = false;
		if (supportsOurDataFlavor(t.getTransferDataFlavors()))
		{
			try
			{
				DraggedSelection sel =
					(DraggedSelection) t.getTransferData(getMemberDataFlavor());
				// Only the flavor and component type are checked here. A dartboard under the
				// cursor is remembered as mainPanel for a later drop into the tree.
				if (c instanceof DartboardWidget)
				{
					mainPanel = (DartboardWidget) c;
					successfulDrop = true;
				}
				if (c instanceof CategoryList.CustomTree)
				{
					successfulDrop = true;
				}
			} catch (UnsupportedFlavorException ufe) {
				System.out.println("importData: unsupported data flavor");
			} catch (IOException ieo) {
				System.out.println("importData: I/O exception");
			}
		}
		return successfulDrop;
	}
}
