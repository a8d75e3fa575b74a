/*
 * Table model that reports String for column 0, the only index getColumnClass accepts, so a JTable
 * shows its cells as text.
 */
package bcy.vgca.Applet;

import javax.swing.table.DefaultTableModel;

final class FileTableModel extends DefaultTableModel {

	private Class[] columnTypes = new Class[]{String.class};

	FileTableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	public final Class getColumnClass(int columnIndex) {
		return this.columnTypes[columnIndex];
	}
}
