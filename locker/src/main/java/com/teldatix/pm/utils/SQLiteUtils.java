/*
 * Keeps one static SQLite connection to a local database of users, titled records and their
 * property/value items, and answers JSON requests against it. initLocalDb opens the connection,
 * decrypting the file first when asked, and creates or upgrades the tables. performSqliteReq then
 * routes each request, by a substring of the endpoint, to a private handler that reads string
 * fields from the request and returns a JSONObject with a success flag and either data or an error
 * message. closeConnection closes the connection, encrypts the database file and records in the
 * shared settings that it is encrypted. Every handler uses the shared conn, so initLocalDb must
 * have run first.
 */
package com.teldatix.pm.utils;

import com.teldatix.pm.bean.Settings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SQLiteUtils {

	/**
	 * Key given to EncryptionUtils.encryptNonSSL for every password; authenticate finds a user
	 * only when encrypting the typed password with this key reproduces the stored string, so
	 * stored passwords depend on this value.
	 */
	private static String passHash = "#$$^fff*()_+/*hxghjgdxzhxfzjhxgfz";
	private static File databaseFile;
	private static String url;
	/**
	 * Null until initLocalDb succeeds; initLocalDb opens a new connection only while this is null.
	 */
	private static Connection conn;

	/**
	 * Runs only in LOCAL mode and only when no connection exists yet. The file is decrypted before
	 * the driver opens the path, then the tables are created or upgraded. Any failure is logged
	 * and swallowed; if it happens after getConnection, conn stays set.
	 */
	public static void initLocalDb(boolean decrypt) {
		try {
			if (Utils.appMode == Utils.AppMode.LOCAL && conn == null) {
				databaseFile = Utils.dataFile("pw_mngr.db");

				url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
				if (decrypt) {
					FileEncryptor.decryptFile(databaseFile.getAbsolutePath());
				}
				// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite
				// URL.
				Class.forName("org.sqlite.JDBC");
				conn = DriverManager.getConnection(url);
				createTablesTable();

			}
		} catch (Exception e) {
			Utils.log.error(e);
		}
	}

	/**
	 * Does nothing if no connection was opened. The connection is closed before the file is
	 * encrypted so the driver no longer holds the file. The encrypted flag then goes into the
	 * shared Settings.pm, using a fresh Settings when none can be read. Errors are only logged.
	 */
	public static void closeConnection() {
		try {
			if (conn != null) {
				conn.close();
				FileEncryptor.encryptFile(databaseFile.getAbsolutePath());
				
				Settings settings = Utils.fetchSettingsTheme();
				if (settings == null) {
					settings = new Settings();
				}
				settings.setEncrypted(true);
				Utils.updateSettingsTheme(settings);
			}
		} catch (Exception e) {
			Utils.log.error(e);
		}
	}

	/**
	 * Can run on every start: CREATE TABLE IF NOT EXISTS leaves existing tables and their data
	 * untouched, and the email column is added only when it is not already listed. Errors are
	 * logged and rethrown to initLocalDb.
	 */
	public static void createTablesTable() throws Exception {

		try {
			Statement stmt = conn.createStatement();
			stmt.execute("CREATE TABLE IF NOT EXISTS pm_user (\n"
					+ "	id INTEGER PRIMARY KEY,\n"
					+ "	full_name TEXT NOT NULL,\n"
					+ "	username TEXT NOT NULL,\n"
					+ "	password TEXT NOT NULL,\n"
					+ "	status BOOLEAN NOT NULL,\n"
					+ "	created_by INTEGER NULL,\n"
					+ "	created_dt DATETIME DEFAULT CURRENT_TIMESTAMP \n"
					+ ");");

			stmt.execute("CREATE TABLE IF NOT EXISTS pm_record (\n"
					+ "	id INTEGER PRIMARY KEY,\n"
					+ "	title TEXT NOT NULL,\n"
					+ "	created_by INTEGER NULL,\n"
					+ "	created_dt DATETIME DEFAULT CURRENT_TIMESTAMP, \n"
					+ "	modified_dt DATETIME DEFAULT NULL \n"
					+ ");");


			// Items point to their record only through record_id, with no foreign key, so each
			// handler that removes or replaces a record deletes that record's items itself.
			stmt.execute("CREATE TABLE IF NOT EXISTS pm_item (\n"
					+ "	id INTEGER PRIMARY KEY,\n"
					+ "	property TEXT NULL,\n"
					+ "	value TEXT NULL,\n"
					+ "	record_id INTEGER NOT NULL \n"
					+ ");");
			
			// Older databases lack the email column; add it when missing
			boolean colExists = false;
			String GET_COLUMNS_SQL = "PRAGMA table_info(pm_user)";

			try (ResultSet rs = conn.createStatement().executeQuery(GET_COLUMNS_SQL)) {
			    while (rs.next()) {
			        String colName = rs.getString("name"); // column name
			        if ("email".equalsIgnoreCase(colName)) {
			            colExists = true;
			            break;
			        }
			    }
			}
			
			if(!colExists) {
				stmt.execute("ALTER TABLE pm_user ADD COLUMN email TEXT NULL");
			}

		} catch (Exception e) {
			Utils.log.error(e);
			throw e;
		}

	}

	/**
	 * Expects id as a numeric string, plus name and email. Success is reported whether or not a
	 * row with that id exists, because the update count is not checked; a non-numeric id returns
	 * success false with the parse message.
	 */
	private static JSONObject updateUser(JSONObject object) {
		JSONObject jsonResultObject = new JSONObject();

		try {
			int userId = Integer.parseInt((String) object.get("id"));
			PreparedStatement statement = conn.prepareStatement("UPDATE pm_user SET full_name = ?, email = ? WHERE id = ?");			
			statement.setString(1, (String) object.get("name"));
			statement.setString(2, (String) object.get("email"));			
			statement.setInt(3, userId);			
			statement.executeUpdate();
			jsonResultObject.put("success", true);
		} catch (Exception e) {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", e.getMessage());
		}
		return jsonResultObject;
	}

	/**
	 * Checks the names in the order listed, and the first one contained anywhere in the endpoint
	 * wins. For example, "/local/listRecords" fails the authenticate and insertRecord tests and
	 * goes to getRecords. Returns null when nothing matches. Depending on the handler, errors
	 * either propagate or come back as success false with a message.
	 */
	public static JSONObject performSqliteReq(String endpoint, JSONObject object) throws Exception {

		if (endpoint.indexOf("authenticate") >= 0) {
			return authenticate(object);
		} else if (endpoint.indexOf("insertRecord") >= 0) {
			return insertRecord(object);
		} else if (endpoint.indexOf("listRecords") >= 0) {
			return getRecords(object);
		} else if (endpoint.indexOf("logout") >= 0) {
			return logout(object);
		} else if (endpoint.indexOf("deleteRecord") >= 0) {
			return deleteRecord(object);
		} else if (endpoint.indexOf("updatePassword") >= 0) {
			return updatePassword(object);				
		}else if (endpoint.indexOf("updateRecords") >= 0) {
			return updateRecords(object);			
		}else if (endpoint.indexOf("registerUser") >= 0) {
			return registerUser(object);
		}else if (endpoint.indexOf("updateUser") >= 0) {
			return updateUser(object);
		}
		
		return null;
	}

	/**
	 * Touches no database state and always reports success.
	 */
	private static JSONObject logout(JSONObject object) throws Exception {
		JSONObject jsonResultObject = new JSONObject();
					jsonResultObject.put("success", true);
		return jsonResultObject;
	}

	/**
	 * Deletes the items before the record itself. When id is absent it stays 0, so the deletes
	 * target record 0. No row count is checked, so an unknown id still reports success.
	 */
	private static JSONObject deleteRecord(JSONObject json) throws Exception {
		JSONObject jsonResultObject = new JSONObject();
		Integer id = 0;
		try {
			if (json.containsKey("id")) {
				id = Integer.parseInt((String) json.get("id"));
			}

			PreparedStatement preparedStatement = null;
			preparedStatement = conn.prepareStatement("DELETE FROM pm_item WHERE record_id= ?");
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
			
			// SQLite treats == the same as =.
			preparedStatement = conn.prepareStatement("DELETE FROM pm_record WHERE id== ?");
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
			jsonResultObject.put("success", true);			
		} catch (Exception e) {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", e.getMessage());
		}
		return jsonResultObject;
	}
	
	
	/**
	 * Matches the username together with the password encrypted by passHash rather than the plain
	 * text. A matching but inactive user (status false) gets an error instead of user data.
	 * Otherwise, user carries status, id as user_id, username, full_name as name and email, all
	 * read as strings. SQL errors propagate to the caller.
	 */
	private static JSONObject authenticate(JSONObject object) throws Exception {
		JSONObject jsonResultObject = new JSONObject();

		String sql = "select id,username,full_name,email,status from pm_user where username=? and password=? ";

		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, (String) object.get("username"));
		stmt.setString(2, EncryptionUtils.encryptNonSSL((String) object.get("password"), passHash));
		ResultSet result = stmt.executeQuery();

		if (result.next()) {
			boolean status = result.getBoolean("status");
			if (!status) {
				jsonResultObject.put("success", false);
				jsonResultObject.put("error", "Your account is not active. Please contact Administrator");
				return jsonResultObject;
			}
			jsonResultObject.put("success", true);
			JSONObject userObject = new JSONObject();
			userObject.put("status", result.getString("status"));
			userObject.put("user_id", result.getString("id"));
			userObject.put("username", result.getString("username"));
			userObject.put("name", result.getString("full_name"));
			userObject.put("email", result.getString("email"));
			jsonResultObject.put("user", userObject);
		} else {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", "Invalid username or password");
		}
		return jsonResultObject;

	}

	/**
	 * Inserts or updates a record, then replaces all of its items. A missing or 0 id inserts a new
	 * pm_record and takes the generated key; for example, the first record in an empty table gets
	 * id 1. Any other id updates the title and stamps modified_dt. created_by is parsed before the
	 * try, so a non-numeric value throws to the caller instead of returning success false.
	 */
	private static JSONObject insertRecord(JSONObject json) {

		JSONObject jsonResultObject = new JSONObject();
		Integer id = 0;
		if (json.containsKey("id")) {
			id = Integer.parseInt((String) json.get("id"));
		}
		
		String title = (String) json.get("title");
		Integer created_by = Integer.parseInt((String) json.get("created_by"));
		ResultSet generatedKeys = null;
		PreparedStatement preparedStatement = null;
		try {
			if (id == 0) {
				preparedStatement = conn.prepareStatement("INSERT INTO pm_record (title,created_by) values (?,?)",
						Statement.RETURN_GENERATED_KEYS);
				preparedStatement.setString(1, title);
				preparedStatement.setInt(2, created_by);
				preparedStatement.executeUpdate();

				generatedKeys = preparedStatement.getGeneratedKeys();
				
				if (generatedKeys.next()) {
					id = generatedKeys.getInt(1);
				}
			} else {
				preparedStatement = conn.prepareStatement("UPDATE pm_record set title = ?,modified_dt = DateTime('now') WHERE id = ?");
				preparedStatement.setString(1, title);
				preparedStatement.setInt(2, id);
				preparedStatement.executeUpdate();
			}

			// Also runs for a new record, where it finds nothing to delete, so the stored items
			// always end up exactly as sent.
			preparedStatement = conn.prepareStatement("DELETE FROM pm_item WHERE record_id= ?");
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();

			JSONParser parser = new JSONParser();
			// items arrives as JSON text, not as an array, so it is parsed here; each element
			// should hold property and value strings.
			JSONArray propertyArray = (JSONArray) parser.parse((String) json.get("items"));

			for (Iterator iterator = propertyArray.iterator(); iterator.hasNext();) {
				JSONObject propertyObject = (JSONObject) iterator.next();

				String property = (String) propertyObject.get("property");
				String value = (String) propertyObject.get("value");				

				preparedStatement = conn
						.prepareStatement("INSERT INTO pm_item(property,value,record_id) values (?,?,?)");
				preparedStatement.setString(1, property);
				preparedStatement.setString(2, value);
				preparedStatement.setInt(3, id);
				preparedStatement.executeUpdate();
			}

			jsonResultObject.put("success", true);
			jsonResultObject.put("pm_record", new JSONObject(Collections.singletonMap("id", id)));
		} catch (Exception e) {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", e.getMessage());
		}
		return jsonResultObject;
	}
	
	/**
	 * Rejects a username that already exists, then stores the new user as active with the password
	 * encrypted by passHash. The lookup uses =, which in SQLite is case-sensitive for TEXT by
	 * default, so "Bob" and "bob" count as different users.
	 */
	private static JSONObject registerUser(JSONObject json) {

		JSONObject jsonResultObject = new JSONObject();
		Integer id = 0;
		String full_name = (String) json.get("name");
		String password = (String) json.get("password");
		String username = (String) json.get("username");		

		PreparedStatement preparedStatement = null;
		try {
			
			password = EncryptionUtils.encryptNonSSL(password, passHash);
			
			String sql = "SELECT s.id from pm_user s where username= ?";			
			PreparedStatement statement = conn.prepareStatement(sql);
			statement.setString(1, username);
			ResultSet result = statement.executeQuery();
			
			if(result.next()) {
				jsonResultObject.put("success", false);				
				jsonResultObject.put("error", "Username already exists");	
				return jsonResultObject;
			}			
			
			preparedStatement = conn.prepareStatement("INSERT INTO pm_user (username,full_name,password,status,email) values (?,?,?,?,?)");
			preparedStatement.setString(1, username);			
			preparedStatement.setString(2, full_name);			
			preparedStatement.setString(3, password);
			preparedStatement.setBoolean(4, true);
			preparedStatement.setString(5, (String) json.get("email"));
			preparedStatement.executeUpdate();

			jsonResultObject.put("success", true);			
		} catch (Exception e) {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", e.getMessage());
		}
		return jsonResultObject;
	}

	/**
	 * Replaces the stored password of the user with this id by its passHash-encrypted form and
	 * writes the same id into created_by. The id is parsed outside the try, so a non-numeric id
	 * throws instead of returning success false.
	 */
	private static JSONObject updatePassword(JSONObject object) {

		JSONObject jsonResultObject = new JSONObject();
		Integer id = 0;
		String oldPassword = "";
		
		if (object.containsKey("id")) {
			id = Integer.parseInt((String) object.get("id"));
		}

		PreparedStatement preparedStatement = null;

		try {
			String newPassword = (String) object.get("password");
			ResultSet result = null;
			String password = EncryptionUtils.encryptNonSSL(newPassword, passHash);
			
			{
				preparedStatement = conn
						.prepareStatement("UPDATE pm_user set password = ?,created_by = ? WHERE id = ?");
				preparedStatement.setString(1, password);
				preparedStatement.setInt(2, id);
				preparedStatement.setInt(3, id);				
				preparedStatement.executeUpdate();
			}
			jsonResultObject.put("success", true);

		} catch (Exception e) {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", e.getMessage());
		}
		return jsonResultObject;
	}
	/**
	 * Lists the records whose created_by equals the current user's id, newest created_dt first,
	 * each with its items in id order. params, when present, is JSON text. A title key in it adds
	 * a LIKE filter with the value wrapped in %. For example, "bank" matches "My Bank login",
	 * because SQLite LIKE ignores ASCII case.
	 */
	private static JSONObject getRecords(JSONObject json) throws Exception {

		JSONObject jsonResultObject = new JSONObject();
		// Needs ContentManager.user set before any listing.
		String whereClause = " WHERE s.created_by = " + ContentManager.user.getUserId();
		String titleFilter = null;
		if (json.containsKey("params")) {
			
			JSONParser parser = new JSONParser();
			JSONObject filterObj = (JSONObject) parser.parse((String) json.get("params"));
			
			if (filterObj.containsKey("title")) {
				titleFilter = "%" + (String) filterObj.get("title") + "%";
				whereClause = whereClause + " AND s.title LIKE ?";
			}
		}

		JSONArray jsonArray = new JSONArray();
		String sql = "SELECT s.id, s.title, s.created_by, s.created_dt, s.modified_dt from pm_record s "
				+ whereClause + " ORDER BY s.created_dt desc";				

		PreparedStatement stmt = conn.prepareStatement(sql);
		// The title is the only placeholder, so it is bound only when the filter was added.
		if (titleFilter != null) {
			stmt.setString(1, titleFilter);
		}
		ResultSet  result = stmt.executeQuery();

		while (result.next()) {
			JSONObject dataObject = new JSONObject();
			String current_id = result.getString("id");
			dataObject.put("id", current_id);
			dataObject.put("title", result.getString("title"));
			dataObject.put("created_by", result.getString("created_by"));
			dataObject.put("created_dt", result.getString("created_dt"));
			dataObject.put("modified_dt", result.getString("modified_dt"));
			
			JSONArray detailsArray = new JSONArray();
			// One extra query runs per record; each inner Statement is closed once its rows are
			// read.
			sql = "SELECT d.id,d.property,d.value from pm_item d where record_id = " + current_id
					+ " ORDER BY id ASC";
			Statement stmt2 = conn.createStatement();
			ResultSet current_result = stmt2.executeQuery(sql);
			while (current_result.next()) {
				JSONObject detailObject = new JSONObject();
				detailObject.put("id", current_result.getString("id"));
				detailObject.put("property", current_result.getString("property"));
				detailObject.put("value", current_result.getString("value"));				
				detailsArray.add(detailObject);
			}
			stmt2.close();

			dataObject.put("items", detailsArray);
			jsonArray.add(dataObject);
		}
		jsonResultObject.put("success", true);
		jsonResultObject.put("records", jsonArray);

		return jsonResultObject;
	}


	/**
	 * records is a JSON text array. Each entry's title is updated, modified_dt is stamped, and its
	 * items are replaced, as insertRecord does for an existing id. Entries run in order with the
	 * connection's default auto-commit, so a failure partway returns success false while the
	 * entries already written stay written. created_by must parse as an integer. The returned id
	 * is the last entry's, or 0 for an empty array.
	 */
	private static JSONObject updateRecords(JSONObject json) {
		JSONParser parser = new JSONParser();
		JSONObject jsonResultObject = new JSONObject();
		Integer id = 0;
		PreparedStatement preparedStatement = null;
		
		try {
			JSONArray jsonArray = (JSONArray) parser.parse((String) json.get("records"));
			for (Iterator iterator = jsonArray.iterator(); iterator.hasNext();) {
				JSONObject object = (JSONObject) iterator.next();
				
				String title = (String) object.get("title");
				id = Integer.parseInt((String) object.get("id"));
				Integer created_by = Integer.parseInt((String) object.get("created_by"));
				
				preparedStatement = conn.prepareStatement("UPDATE pm_record set title = ?,modified_dt = DateTime('now') WHERE id = ?");
				preparedStatement.setString(1, title);
				preparedStatement.setInt(2, id);
				preparedStatement.executeUpdate();

				preparedStatement = conn.prepareStatement("DELETE FROM pm_item WHERE record_id= ?");
				preparedStatement.setInt(1, id);
				preparedStatement.executeUpdate();

				JSONArray detailsArray = (JSONArray) parser.parse((String) object.get("items"));

				for (Iterator iterator2 = detailsArray.iterator(); iterator2.hasNext();) {
					JSONObject propertyObject = (JSONObject) iterator2.next();

					String property = (String) propertyObject.get("property");
					String value = (String) propertyObject.get("value");					

					preparedStatement = conn
							.prepareStatement("INSERT INTO pm_item(property,value,record_id) values (?,?,?)");
					preparedStatement.setString(1, property);
					preparedStatement.setString(2, value);					
					preparedStatement.setInt(3, id);
					preparedStatement.executeUpdate();
				}
			}
			
			jsonResultObject.put("success", true);
			jsonResultObject.put("pm_record", new JSONObject(Collections.singletonMap("id", id)));
		} catch (Exception e) {
			jsonResultObject.put("success", false);
			jsonResultObject.put("error", e.getMessage());
		}
		return jsonResultObject;
	}
}
