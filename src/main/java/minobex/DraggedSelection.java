/*
 * Wraps one Entity as a Swing transfer payload with the single flavor
 * EntityTransferHandler.singleDataFlavor; getTransferData returns this object itself, so a
 * receiver casts the result and calls getEntity.
 */
package minobex;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries one Entity between the category tree and a dartboard.
 */
public class DraggedSelection implements Transferable
{
	private Entity entity;

	public DraggedSelection(Entity entity)
	{
		this.entity = entity;
	}

	public Entity getEntity()
	{
		return entity;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {EntityTransferHandler.singleDataFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return EntityTransferHandler.singleDataFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Any other flavor, null included, is refused, because DataFlavor.equals is false for it.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return this;
	}
}
