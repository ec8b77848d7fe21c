package minobex;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Ward holds the Categories and Options read from the metadata file,
 * and the connection to the database table that they describe.
 * <p>
 * The metadata file has one tab-separated record a line; '#' starts a comment:
 * <pre>
 * database  JDBC URL
 * table     table name
 * category  id  name  column  manifestations
 * option    id  name  beforeNoun  prose  card label  [manifestations]
 * </pre>
 * An option belongs to the category above it; manifestations are a comma list
 * of {@link Entity.EntityManifestation} names.
 */
public class Ward
{
	private String databaseURL;
	private String tableName;
	private List<Category> categories;
	private Connection connection;
	private boolean connectionGood;
	private int rowCount;

	public Ward()
	{
		categories = new ArrayList<Category>();
		connectionGood = false;
	}

	/**
	 * Reads the database, the table and the categories with their options
	 * from a metadata file.
	 * @param metadataFile path of the file
	 */
	public void loadData(String metadataFile)
	{
		Category category = null;
		try (BufferedReader in = new BufferedReader(new FileReader(metadataFile))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\t");
				if (f[0].equals("database")) {
					databaseURL = f[1];
				} else if (f[0].equals("table")) {
					tableName = f[1];
				} else if (f[0].equals("category")) {
					category = new Category(f[2], Integer.parseInt(f[1]), f[3]);
					addManifestations(category, f, 4);
					categories.add(category);
				} else if (f[0].equals("option")) {
					Option option = new Option(category, Integer.parseInt(f[1]), f[2],
							Boolean.parseBoolean(f[3]), f[4], f[5]);
					addManifestations(option, f, 6);
					category.addOption(option);
				}
			}
		} catch (IOException e) {
			Main.say("Could not read the metadata file " + metadataFile + ": " + e);
		}
	}

	private void addManifestations(Entity entity, String[] fields, int index)
	{
		if (fields.length > index)
			for (String name : fields[index].split(","))
				entity.addDefaultManifestation(Entity.EntityManifestation.valueOf(name.trim()));
	}

	/**
	 * Opens the database named in the metadata file and counts the rows of its table.
	 * When that fails, the connection is marked bad and queries are simulated.
	 */
	public void connectToDatabase()
	{
		try {
			connection = DriverManager.getConnection(databaseURL);
			rowCount = select("SELECT COUNT(*) FROM " + tableName).get(0)[0];
			connectionGood = true;
		} catch (SQLException e) {
			Main.say("Could not connect to the database: " + e.getMessage());
			connectionGood = false;
		}
	}

	public void disconnectFromDB()
	{
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			Main.say("Could not close the database connection: " + e.getMessage());
		}
		connectionGood = false;
	}

	/**
	 * Runs without a database: queries are simulated.
	 */
	public void testing()
	{
		connectionGood = false;
	}

	public List<Category> getAllCategories()
	{
		return categories;
	}

	public boolean isConnectionGood()
	{
		return connectionGood;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * @return the number of rows in the whole table
	 */
	public int getRowCount()
	{
		return rowCount;
	}

	/**
	 * Runs a query whose single row holds a count.
	 */
	public int performCountQuery(String sql)
	{
		List<int[]> rows = selectOrSay(sql);
		return rows.isEmpty() ? 0 : rows.get(0)[0];
	}

	/**
	 * Runs a query of (value, count) rows.
	 * @return count by the first column's value
	 */
	public Map<Integer, Integer> performMultiCountQuery(String sql)
	{
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (int[] row : selectOrSay(sql))
			result.put(row[0], row[1]);
		return result;
	}

	/**
	 * Runs a query of (host value, value, count) rows.
	 * @return count by the first column's value, then by the second's
	 */
	public Map<Integer, Map<Integer, Integer>> performXTabMultiCountQuery(String sql)
	{
		Map<Integer, Map<Integer, Integer>> result = new HashMap<Integer, Map<Integer, Integer>>();
		for (int[] row : selectOrSay(sql)) {
			if (!result.containsKey(row[0]))
				result.put(row[0], new HashMap<Integer, Integer>());
			result.get(row[0]).put(row[1], row[2]);
		}
		return result;
	}

	private List<int[]> selectOrSay(String sql)
	{
		try {
			return select(sql);
		} catch (SQLException e) {
			Main.say("Query failed: " + e.getMessage());
			return new ArrayList<int[]>();
		}
	}

	private List<int[]> select(String sql) throws SQLException
	{
		List<int[]> rows = new ArrayList<int[]>();
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				int[] row = new int[columns];
				for (int i = 0; i < columns; i++)
					row[i] = rs.getInt(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Saves the ward's part of the state: its table name and its categories' colours.
	 */
	public void pickle(ObjectOutputStream s) throws IOException
	{
		Map<Integer, Color> colors = new HashMap<Integer, Color>();
		for (Category c : categories)
			colors.put(c.getID(), c.getColor());
		s.writeObject(tableName);
		s.writeObject(colors);
	}

	/**
	 * Reads the ward's part of the state saved by {@link #pickle(ObjectOutputStream)},
	 * giving each category the colour saved for its id.
	 * @throws IOException if the state was saved for another table
	 */
	@SuppressWarnings("unchecked")
	public void unpickle(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		String savedTable = (String) s.readObject();
		if (!savedTable.equals(tableName))
			throw new IOException("saved for the table " + savedTable + ", not " + tableName);
		Map<Integer, Color> colors = (Map<Integer, Color>) s.readObject();
		for (Category c : categories)
			if (colors.containsKey(c.getID()))
				c.setColor(colors.get(c.getID()));
	}
}
