package android.database.selnerio;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SelnerioSQLReplace {

	private static final String TAG = "SelnerioSQLReplace";

	/**
	 * This holds one replacement rule in one of four shapes: String, String[], char[] or char[][].
	 * It counts how often the rule is used.
	 */
	static class ReplaceSql {

		private Object replaceSql;
		private int usedCount = 0;

		ReplaceSql(String[] replaceSql) {
			this.replaceSql = replaceSql;
		}

		ReplaceSql(String replaceSql) {
			this.replaceSql = replaceSql;
		}

		ReplaceSql(char[][] replaceSql) {
			this.replaceSql = replaceSql;
		}

		ReplaceSql(char[] replaceSql) {
			this.replaceSql = replaceSql;
		}

		Object get() {
			usedCount++;
			return replaceSql;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(500);
			if (replaceSql instanceof char[]) {
				sb.append((char[]) replaceSql);
			} else if (replaceSql instanceof String[]) {
				String[] rSql = (String[]) replaceSql;
				for (int i = 0; i < rSql.length; i++) {
					if (i > 0)
						sb.append(';');
					sb.append(rSql[i]);
				}
			} else {
				sb.append(replaceSql.toString());
			}
			sb.append(" (used count=");
			sb.append(usedCount);
			sb.append(')');
			return sb.toString();
		}

	}

	/*
	 * We keep two List's. One with the String[] elements for statements matches
	 * which consist of one unparameterized sql statement and another that is
	 * similar but with nr_of_params>0
	 */

	static native int nativeReplacerAdd(String s1, String s2);

	static native int nativeReplacerAddMany(String s1, String[] s2);

	static native Object nativeReplacerGet(String s1);

	/**
	 * This is a static List where all SQL String rewrite rules are stored.
	 */
	private static Map<String, ReplaceSql> sqlMatch = Collections
			.synchronizedMap(new HashMap<String, ReplaceSql>());

	/**
	 * This is a static List where all parametrized SQL String rewrite rules are
	 * stored.
	 */
	private static Map<String, ReplaceSql> sqlMatchParm = Collections
			.synchronizedMap(new HashMap<String, ReplaceSql>());

	/**
	 * Simplest add method which doesn't accept "translateOnLoad" value.
	 * 
	 * @param fromSQl
	 *            The original SQL statement which will be replaced.
	 * @param toSql
	 *            The String[] definition of SQL statements with available
	 *            question marks for the statement-parameters.
	 */
	public static void add(String fromSQl, String[] toSql) {
		// All three load flags default to true here.
		add(true, true, true, fromSQl, toSql);
	}

	/**
	 * Transforms the fromSQl statement used as key for a replacement
	 * definition.
	 * 
	 * @param translateOnLoad
	 *            When true this add method uses the transformator to no longer
	 *            use vendor specific SQL as FROM definition.
	 * @param parameterizeOnLoad
	 *            When true speed up in how many SQL these matching rules are
	 *            used.
	 * @param warningsOnLoad
	 *            When true gives detailed information about add processing
	 *            steps.
	 * @param fromSQl
	 *            The original SQL statement which will be replaced.
	 * @param toSql
	 *            The String or String[] definition of SQL statements with
	 *            available question marks for the statement-parameters
	 * @return the key under which the replacement is stored
	 */
	private static String addInternal(Boolean translateOnLoad,
			Boolean parameterizeOnLoad, Boolean warningsOnLoad, String fromSQl,
			Object toSql) {
		String transStr = "";
		SelnerioSqlParams msp = new SelnerioSqlParams();
		if (translateOnLoad) {
			// The key is the transformed form of fromSQl, so replace() finds it only when it is
			// given SQL transformed the same way. If the transform fails, the untransformed text
			// becomes the key.
			msp = SelnerioDatabase.native_transform(fromSQl, "", true, true);
			if (msp == null) {
				if (warningsOnLoad && SelnerioTrace.TRACE_ALL_SQL)
					Log.v(TAG,
							"\n-----------------------------------------\n - WARNING: Unable to transform:\n-----------------------------------------\n"
									+ fromSQl
									+ "\n-----------------------------------------\n"
									+ " - Original <fromSQL> will be used."
									+ "\n-----------------------------------------");
				return fromSQl;
			}
			transStr = msp.sql;
			// Literals or parameter markers in fromSQl make the text that is stored differ in ways
			// worth logging.
			Boolean hasWarning = msp.params.length > 0 || msp.nr_of_params > 0;
			if (hasWarning && warningsOnLoad && SelnerioTrace.TRACE_ALL_SQL)
				Log.v(TAG,
						"-----------------------------------------\n");
			if (msp.params.length > 0 && warningsOnLoad
					&& SelnerioTrace.TRACE_ALL_SQL)
				Log.v(TAG, "WARNING: Literal in <fromSQL> statement found.");
			if (msp.nr_of_params > 0 && warningsOnLoad
					&& SelnerioTrace.TRACE_ALL_SQL) {
				Log.v(TAG,
						"WARNING: Parameter marker(? or ?x) in <fromSQL> found");
				ReplaceSql sqlParm = null;
				if (toSql instanceof String) {
					sqlParm = new ReplaceSql((String) toSql);
				} else if (toSql instanceof String[]) {
					sqlParm = new ReplaceSql((String[]) toSql);
				}
				// This key uses the same transform flags as the lookup in replace(SelnerioSqlParams,
				// String), so the two keys match. The map is filled only while warnings and
				// tracing are both on.
				if (sqlParm != null)
					sqlMatchParm.put(SelnerioDatabase.native_transform(fromSQl,
							"", true, false).sql, sqlParm);
			}
			if (hasWarning && warningsOnLoad && SelnerioTrace.TRACE_ALL_SQL)
				Log.v(TAG, "-----------------------------------------\n"
						+ " - Loaded:\n" + fromSQl
						+ "\n-----------------------------------------\n"
						+ "- Transformed to:"
						+ "\n-----------------------------------------\n"
						+ transStr
						+ "\n-----------------------------------------\n"
						+ "- Replaced with:"
						+ "\n-----------------------------------------");
			if (hasWarning && warningsOnLoad && SelnerioTrace.TRACE_ALL_SQL) {
				if (toSql instanceof String)
					Log.v(TAG, (String) toSql);
				else if (toSql instanceof String[])
					for (int i = 0; i < ((String[]) toSql).length; i++)
						Log.v(TAG, " [" + (i + 1) + "] " + ((String[]) toSql)[i]);
				Log.v(TAG, "-----------------------------------------");
			}
			return transStr;
		} else /* Will not convert, just add it as is */
		{
			if (warningsOnLoad && SelnerioTrace.TRACE_ALL_SQL)
				Log.v(TAG, "-----------------------------------------\n"
						+ " - Will not convert on load:\n"
						+ "-----------------------------------------\n"
						+ fromSQl
						+ "\n-----------------------------------------\n"
						+ " - Original <fromSQL> will be used."
						+ "\n-----------------------------------------");
			transStr = fromSQl;
			return transStr;
		}
	}

	public static void add(Boolean translateOnLoad, Boolean parameterizeOnLoad,
			Boolean warningsOnLoad, String originalSql, String[] replacements) {

		String transStr = addInternal(translateOnLoad, parameterizeOnLoad,
				warningsOnLoad, originalSql, replacements);

		// Test replace strings. Challenge them.
		traceSQLReplace(transStr);

		// The Java map and the native replacer each get the same key, so both hold one entry per
		// transformed statement.
		sqlMatch.put(transStr, new ReplaceSql(replacements));
		nativeReplacerAddMany(transStr, replacements);

		if (SelnerioTrace.TRACE_ALL_SQL) {
			Log.v(TAG, "Loaded:\n----------\n" + originalSql
					+ "\n----------\nTransformed to:\n----------\n" + transStr
					+ "\n----------\nReplaced with: \n----------\n"
					+ replacements + "\n----------\n");
			for (int i = 0; i < replacements.length; i++)
				Log.v(TAG, " [" + (i + 1) + "] " + replacements[i]);
		}

	}

	/**
	 * Minimal add method for add(fromSQl,toSql)
	 **/
	public static void add(String fromSQl, String toSql) {
		add(true, true, true, fromSQl, toSql);
	}

	/**
	 * 
	 * @param translateOnLoad
	 *            When true this add method uses the transformator to no longer
	 *            use vendor specific SQL as FROM definition.
	 * @param parameterizeOnLoad
	 *            When true speed up in how many SQL these matching rules are
	 *            used.
	 * @param warningsOnLoad
	 *            When true gives detailed information about add processing
	 *            steps.
	 * @param fromSQl
	 *            The original SQL statement which will be replaced.
	 * @param toSql
	 *            The String definition of a SQL statement with available
	 *            question marks for the statement-arguments
	 */
	public static void add(Boolean translateOnLoad, Boolean parameterizeOnLoad,
			Boolean warningsOnLoad, String fromSQl, String toSql) {

		assert toSql != null;

		String transStr = addInternal(translateOnLoad, parameterizeOnLoad,
				warningsOnLoad, fromSQl, toSql);

		// Test replace strings. Challenge them.
		if (!"".equals(toSql)) {
			traceSQLReplace(transStr);
		}

		sqlMatch.put(transStr, new ReplaceSql(toSql));
		// The native replacer receives the trimmed text, while the Java map keeps toSql unchanged.
		nativeReplacerAdd(transStr, toSql.trim());

		if (SelnerioTrace.TRACE_ALL_SQL) {
			Log.v(TAG, "Loaded:\n----------\n" + fromSQl
					+ "\n----------\nTransformed to:\n----------\n" + transStr
					+ "\n----------\nReplaced with: \n----------\n" + toSql
					+ "\n----------\n");
		}

	}

	static String lastStatisticsTrigger = "false";

	/**
	 * The SQL-statement rewrite method done by java.
	 * 
	 * @param sqlparams
	 *            instance which contains SQL statements for replacement
	 * @return SelnerioSqlParams instance with rewritten SQL, or null if no match
	 */
	public static SelnerioSqlParams replace(SelnerioSqlParams sqlparams) {
		assert sqlparams.sql != null;

		if (SelnerioTrace.TRACE_ALL_SQL) {
			String currentStatisticsTrigger = SelnerioUtil.getProperty(
					"mimerreplacestatistics", "false");
			// The table of rules and their use counts is printed once each time the property
			// changes value, not on every call. The first print happens when the property is first
			// set to anything other than "false".
			if (!currentStatisticsTrigger.equals(lastStatisticsTrigger)) {
				Set<String> sqlKeys = sqlMatch.keySet();
				synchronized (sqlMatch) {
					for (Iterator<String> iter = sqlKeys.iterator(); iter.hasNext();) {
						StringBuilder sb = new StringBuilder(1000);
						if (sb.length() > 0)
							sb.append('\n');
						String key = iter.next();
						sb.append(key);
						sb.append(": ");
						sb.append(sqlMatch.get(key).toString());
						Log.v(TAG, sb.toString());
					}
				}
				lastStatisticsTrigger = currentStatisticsTrigger;
			}
		}
		ReplaceSql replSql = sqlMatch.get(sqlparams.sql);
		Object o;
		// get() increments the use count that appears in the statistics and in tostring().
		if (replSql != null && (o = replSql.get()) != null) {
			// On a match the same instance is changed and returned. Exactly one of sql, sqls or
			// sqlca carries the replacement, depending on the form it was stored in. On a miss,
			// sqlparams is left as it was and null is returned.
			sqlparams.sql = null;
			if (o instanceof char[]) {
				sqlparams.sqlca = (char[]) o;
			} else if (o instanceof String[]) {
				sqlparams.sqls = (String[]) o;
			} else {
				sqlparams.sql = (String) o;
			}
			return sqlparams;
		}
		return null;
	}

	/*
	 * Get sql statement to be used if match, otherwise returns null
	 */
	public static SelnerioSqlParams replace(String sql) {
		return replace(new SelnerioSqlParams(sql));
	}

	public static SelnerioSqlParams replace(SelnerioSqlParams sqlparams,
			String orig_sql_statement) {
		SelnerioSqlParams r = replace(sqlparams);
		// This is a diagnostic only. When a parameterized statement misses, the original is
		// re-transformed and checked against sqlMatchParm. A hit means a rule exists whose
		// parameter order differs. The return value is not affected.
		if (SelnerioDatabase.DEBUG_REPLACER && r == null && sqlparams.nr_of_params > 0) {
			SelnerioSqlParams msp = SelnerioDatabase.native_transform(orig_sql_statement, "", true, false);
			ReplaceSql match = sqlMatchParm.get(msp.sql);
			if (match != null && SelnerioTrace.TRACE_ALL_SQL)
				Log.d(TAG,
						"-----------------------------------------\n"
								+ " - WARNING: SQL is in replace map but\n"
								+ "            parameter order differ.\n"
								+ " - Original SQL: \n\n---------------------------------------\n"
								+ orig_sql_statement
								+ "\n---------------------------------------\n"
								+ " - Transformed to:"
								+ sqlparams.sql
								+ "\n---------------------------------------\n"
								+ "- Transformed again:"
								+ "\n---------------------------------------\n"
								+ msp.sql
								+ "\n---------------------------------------\n"
								+ " - Would have been replaced with:\n" + match
								+ "\n---------------------------------------");
		}
		return r;
	}

	/**
	 * Get information about what sentences is in map
	 * 
	 * @return String of SQL statements which is used for replace.
	 */
	public static String tostring() {
		Set<String> sqlKeys = sqlMatch.keySet();
		StringBuilder sb = new StringBuilder(1000);
		synchronized (sqlMatch) {
			for (Iterator<String> iter = sqlKeys.iterator(); iter.hasNext();) {
				if (sb.length() > 0)
					sb.append('\n');
				String key = iter.next();
				sb.append(key);
				sb.append(": ");
				sb.append(sqlMatch.get(key).toString());
			}
		}
		return sb.toString();
	}

	private static int definitions_loaded = 0;
	private static Connection dbcon;

	/**
	 * Application code calls {@code loadDefinitions()} to load the SQL
	 * replacement definitions.
	 *
	 * The following order of classes/assets is used for loading SQL replacement
	 * definitions. The latter definitions in this order overwrite the former
	 * in case of several definitions with the same 'fromSQL'
	 * <ol>
	 * <li>The class SelnerioSQLReplace in the calling application's package if it
	 * exists (optional).
	 * <li>The asset file /assets/mimersqlreplace.xml if it exists (optional).
	 * </ol>
	 * @param context
	 * @param con 
	 */
	public static synchronized void loadDefinitions(Context context, Connection con) {
		// Loading happens once per process, and later calls with another context or connection are
		// ignored. If both sources load nothing, the count stays 0 and the next call tries again.
		if (definitions_loaded > 0)
		{
			// Already loaded; nothing to do
			return;
		}
		// Set the connection before loading, because each add call can run traceSQLReplace, which
		// prepares statements on dbcon.
		dbcon = con;
		
		// The class is loaded before the XML asset. Both go into the same map via put, so an XML
		// entry with an equal key replaces the one the class added.
		definitions_loaded += loadClassFile();

		definitions_loaded += loadContextXml(context);
	}

	/**
	 * @param arg Name of the input XML file
	 * input file to generate the source code
	 */
	public static void main(String[] arg) {
		// This is a command-line helper that turns an XML definition file into Java source lines
		// on standard output.
		if (arg.length == 0) {
			System.out.println("Usage: command <filename.xml>");
			return;
		}
		File file = new File(arg[0]);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			parseXML(in, arg[0], true);
			if (in != null)
				in.close();
		} catch (Exception e) {
			System.out.println("Unable to parse inputfile " + arg[0]);
			if (in != null)
				try { in.close(); } catch (IOException ioe) { }
		}
	}

	/**
	 * Load the asset mimersqlreplace.xml
	 * 
	 * @param context
	 *            Java context who has in the /assets folder the xml definition
	 *            of sql replacement methods
	 * @return int how many SQL replacement definitions that has been loaded.
	 */
	private static int loadContextXml(Context context) {
		int loadCount = 0;
		if (context == null)
			return 0;
		try {
			// Open the resource that contains the SQL replace definitions
			String assetName = "mimersqlreplace.xml";
			InputStream raw;
			try {
				raw = context.getAssets().open(assetName);
			} catch (FileNotFoundException fnfe) {
				// The asset is optional, so its absence loads nothing and is not an error.
				return 0;
			} catch (IOException ioe) {
				Log.v(TAG, "Could not open asset file " + assetName + ": "
						+ ioe);
				return 0;
			}
			catch (java.lang.UnsupportedOperationException uoe) {
				// If the context is a mock (and thus the getAssets() method
				// isn't implemented) try loading a class SelnerioSQLReplace in
				// the calling code's package
				if (SelnerioTrace.TRACE_ALL_SQL)
					Log.v(TAG, "Could not load asset " + assetName);
				String callerPackage = getCallerPackage();
				if (callerPackage == null)
					throw uoe;
				// This is a fallback for contexts without asset support. The caller's package must
				// hold a SelnerioSQLReplace class with a public byte[] field "xmldata" and a public
				// no-argument constructor. A missing class makes forName throw, and the outer
				// catch rethrows that wrapped.
				callerPackage = callerPackage.substring(0, callerPackage
						.lastIndexOf('.'));
				String mimersqlreplaceclassname = callerPackage
						+ ".SelnerioSQLReplace";
				Class<?> mimersqlreplaceclass = Class
						.forName(mimersqlreplaceclassname);
				if (SelnerioTrace.TRACE_ALL_SQL)
					Log.v(TAG, "Found class " + mimersqlreplaceclassname);
				mimersqlreplaceclass.getFields();
				Field xmldatafield;
				try {
					xmldatafield = mimersqlreplaceclass.getField("xmldata");
					Object mimersqlreplaceobject = mimersqlreplaceclass
							.newInstance();
					byte[] xmldata = (byte[]) xmldatafield
							.get(mimersqlreplaceobject);
					raw = new ByteArrayInputStream(xmldata);
					if (SelnerioTrace.TRACE_ALL_SQL) {
						Log.v(TAG,
								"Loading SQL replacements from class "
										+ mimersqlreplaceclassname);
					}
				} catch (NoSuchFieldException nsfe) {
					return 0;
				}
			}
			try {
				loadCount = parseXML(raw, assetName, false);
			} finally {
				raw.close();
			}
		}
		catch (Exception re) {
			// Parse errors, such as a bad attribute value or a missing statement attribute, reach
			// the caller unchecked. The original stack trace is kept.
			RuntimeException e = new RuntimeException(re);
			e.setStackTrace(re.getStackTrace());
			throw e;
		}
		if (SelnerioTrace.TRACE_ALL_SQL)
			Log.v(TAG, loadCount + " sql replace definitions loaded.");
		return loadCount;
	}

	private static String cleanAttributeString(String value, boolean toSql) {
		// This escapes double quotes so the value can be printed inside a Java string literal, and
		// turns &gt; and &lt; back into > and <.
		String r = value.replace("\"", "\\\"");
		r = r.replaceAll("&gt;", ">");
		r = r.replaceAll("&lt;", "<");
		// For replacement SQL, leading and trailing whitespace runs become one space and newlines
		// become spaces, so each literal fits on one line. For example, "  SELECT a\nFROM t  "
		// becomes " SELECT a FROM t ".
		if (toSql) {
			r = r.replaceAll("\\s+$", " ");
			r = r.replaceAll("^\\s+", " ");
			r = r.replaceAll("\n", " ");
		}
		return r;
	}

	/**
	 * With standAlone true, each definition is printed as a Java add(...) call instead of being
	 * registered. In both modes the return value counts closed fromSQL elements.
	 */
	private static int parseXML(InputStream raw, String fileName,
			Boolean standAlone) throws Exception {
		int loadCount = 0;
		int arrcnt = 0;
		String fromSql = null;
		ArrayList<String> toSql = new ArrayList<String>();

		boolean in_document = false;
		boolean in_SelnerioSQLReplace = false;
		boolean in_fromSql = false;
		boolean in_statement = false;

		// These flags are reset to true at every fromSQL start tag, so an attribute applies only
		// to its own element.
		boolean translateOnLoad = true; // The default
		boolean parameterizeOnLoad = true; // The default
		boolean warningsOnLoad = true; // The default

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(raw, null);

		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
				.next()) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				assert !in_document;
				in_document = true;
			} else if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("SelnerioSQLReplace")) {
					assert !in_SelnerioSQLReplace;
					in_SelnerioSQLReplace = true;
				} else if (xpp.getName().equals("fromSQL")) {
					fromSql = xpp.getAttributeValue(null, "statement");
					if (fromSql == null) {
						throw new Exception(
								"Tag fromSQL must contain statement attribute at line "
										+ xpp.getLineNumber() + " in file "
										+ fileName);

					}
					// Collected statements belong to the current fromSQL only.
					toSql.clear();
					in_fromSql = true;

					String trans = xpp
							.getAttributeValue(null, "translateOnLoad");
					if (trans != null) {
						// The value "true" or "false" is compared ignoring case. Any other value
						// stops parsing with an exception.
						if (trans.toLowerCase().equals("true")) {
							translateOnLoad = true;
						} else if (trans.toLowerCase().equals("false")) {
							translateOnLoad = false;
						} else {
							throw new Exception(
									"Bad value: '$value' for attribute translateOnLoad. 'true' or 'false' accepted at line "
											+ xpp.getLineNumber() + " in file "
											+ fileName);
						}
					} else {
						translateOnLoad = true;
					}
					
					String param = xpp
					.getAttributeValue(null, "parameterizeOnLoad");
					if (param != null) {
						if (param.toLowerCase().equals("true")) {
							parameterizeOnLoad = true;
						} else if (param.toLowerCase().equals("false")) {
							parameterizeOnLoad = false;
						} else {
							throw new Exception(
									"Bad value: '$value' for attribute parameterizeOnLoad. 'true' or 'false' accepted at line "
											+ xpp.getLineNumber() + " in file "
											+ fileName);
						}
					} else {
						parameterizeOnLoad = true;
					}
					
					String warning = xpp
					.getAttributeValue(null, "warningsOnLoad");
					if (warning != null) {
						if (warning.toLowerCase().equals("true")) {
							warningsOnLoad = true;
						} else if (warning.toLowerCase().equals("false")) {
							warningsOnLoad = false;
						} else {
							throw new Exception(
									"Bad value: '$value' for attribute warningsOnLoad. 'true' or 'false' accepted at line "
											+ xpp.getLineNumber() + " in file "
											+ fileName);
						}
					} else {
						warningsOnLoad = true;
					}
				} else if (xpp.getName().equals("statement") && in_fromSql) {
					in_statement = true;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("SelnerioSQLReplace")) {
					assert in_SelnerioSQLReplace;
					in_SelnerioSQLReplace = false;
				} else if (xpp.getName().equals("fromSQL")) {
					assert fromSql != null;
					if (standAlone) {
						String fromSql_clean = cleanAttributeString(fromSql,
								false);
						if (toSql.size() == 0) {
							System.out.println("    "
									+ "android.database.selnerio.SelnerioSQLReplace.add("
									+ translateOnLoad + ","
									+ parameterizeOnLoad + ", "
									+ warningsOnLoad + ", \"" + fromSql_clean
									+ "\",\"\");");
						} else if (toSql.size() == 1) {
							String t = toSql.get(0);
							t = cleanAttributeString(t, true);
							System.out.println("    "
									+ "android.database.selnerio.SelnerioSQLReplace.add("
									+ translateOnLoad + ","
									+ parameterizeOnLoad + ", "
									+ warningsOnLoad + ", \"" + fromSql_clean
									+ "\",\" " + t + " \");");
						} else {
							// Each definition with several statements gets its own sqlarrN
							// variable. The numbering runs across the whole file, so the names do
							// not clash.
							arrcnt++;
							System.out
									.println("    "
											+ "java.lang.String[] sqlarr"
											+ arrcnt
											+ " = new java.lang.String["
											+ toSql.size() + "];");
							for (int i = 0; i < toSql.size(); i++) {
								String t = toSql.get(i);
								t = cleanAttributeString(t, true);
								System.out.println("    " + "sqlarr" + arrcnt
										+ "[" + i + "] = \" " + t + "\";");
							}
							System.out
									.println("    "
											+ "android.database.selnerio.SelnerioSQLReplace.add("
											+ translateOnLoad + ","
											+ parameterizeOnLoad + ", "
											+ warningsOnLoad + ", \"" + fromSql_clean
											+ "\",sqlarr" + arrcnt + ");");
						}
					} else {
						// A fromSQL with no statement text is stored with an empty replacement.
						if (toSql.size() == 0) {
							add(translateOnLoad,parameterizeOnLoad,warningsOnLoad, fromSql, "");
						} else if (toSql.size() == 1) {
							add(translateOnLoad,parameterizeOnLoad, warningsOnLoad,fromSql, toSql
									.get(0));
						} else {
							String[] stringarray = new String[toSql.size()];
							for (int i = 0; i < stringarray.length; i++) {
								stringarray[i] = toSql.get(i);
							}
							add(translateOnLoad,parameterizeOnLoad, warningsOnLoad,fromSql,
									stringarray);
						}
					}
					loadCount++;
					in_fromSql = false;
				} else if (xpp.getName().equals("statement")) {
					in_statement = false;
				}

			} else if (eventType == XmlPullParser.TEXT) {
				int depth = xpp.getDepth();
				// The depth is that of the element holding the text, with SelnerioSQLReplace at 1.
				// Text is taken directly inside fromSQL at depth 2 or inside a statement at depth
				// 3, so fromSQL must be a direct child of the root. Each non-blank text chunk
				// becomes one replacement statement.
				if ((in_fromSql && depth == 2)
						|| (in_statement && depth == 3)) {
					String s = xpp.getText();
					int s_start = 0;
					int s_stop = s.length();
					// Whitespace-only text is skipped, and the rest is trimmed at both ends.
					while (s_start < s_stop && Character.isWhitespace(s.charAt(s_start)))
						s_start++;
					if (s_start < s_stop) {
						while (s_stop > 0 && Character.isWhitespace(s.charAt(s_stop -1)))
							s_stop--;
						assert s_start < s_stop;
						toSql.add(s.substring(s_start, s_stop));
					}
				}
			}
		}
		assert in_document && !in_SelnerioSQLReplace;
		return loadCount;
	}
	
	/**
	 * Load SelnerioSQLReplace class defined for calling method
	 * 
	 * @return int how many SQL replacement definitions that has been loaded.
	 */

	private static int loadClassFile() {
		// Look for the SelnerioSQLReplace file in the caller's package. If it
		// exists, load the class
		// NOTE: since the call is done through reflection, the caller need not
		// exist at compile time.
		Class<?> mimersqlreplaceclass;
		Method loadMethod;
		try {
			String callerPackage = getCallerPackage();
			if (callerPackage == null)
				return 0;
			// Drop the simple class name so that only its package is kept. For example,
			// "com.example.app.Main" becomes "com.example.app", and the lookup below is then for
			// "com.example.app.SelnerioSQLReplace". A class name with no dot makes substring throw,
			// which the generic catch below logs before returning 0.
			callerPackage = callerPackage.substring(0, callerPackage
					.lastIndexOf('.'));
			String mimersqlreplaceclassname = callerPackage
					+ ".SelnerioSQLReplace";
			mimersqlreplaceclass = Class.forName(mimersqlreplaceclassname);
			loadMethod = mimersqlreplaceclass.getMethod("load");
			loadMethod.invoke(null);
			// This is 1 for a successful load() call, however many definitions that call added.
			return 1;
		} catch (java.lang.NoSuchMethodException nsme) {
			return 0; // The SelnerioSQLReplace class has no load method
		} catch (java.lang.ClassNotFoundException cnfe) {
			return 0; // There is no SelnerioSQLReplace class
		} catch (java.lang.reflect.InvocationTargetException ite) {
			Throwable exc = ite.getTargetException();
			Log.e(TAG,
					"Error while loading SQL replacement definitions from class file : "
							+ exc.getMessage() + " (" + exc.getClass().getName()
							+ ")");
		} catch (Exception exc) {
			Log.e(TAG,
					"Error while loading SQL replacement definitions from class file: "
							+ exc.getMessage() + " (" + exc.getClass().getName()
							+ ")");
		}
		return 0;
	}

	private static String getCallerPackage() {
		// Find the stack entry for the caller
		StackTraceElement[] callStack = Thread.currentThread()
				.getStackTrace();
		int i;
		// The stack runs from index 0 (this method) outward to the thread's entry point. This loop
		// walks in from the outer end and stops at the outermost frame of SelnerioSQLReplace. Because
		// this method is itself in SelnerioSQLReplace, the loop always finds such a frame.
		for (i = callStack.length - 1; i >= 0
				&& !callStack[i].getClassName().equals(
						"android.database.selnerio.SelnerioSQLReplace"); i--) {
			// Nothing to do; just continue
		}
		// Walk further out past every frame of the android.database.selnerio package. The first frame
		// outside it belongs to the application code that started the load.
		for (; i < callStack.length
				&& callStack[i].getClassName().startsWith(
						"android.database.selnerio"); i++) {
			// Nothing to do; just continue
		}
		if (i < callStack.length) {
			return callStack[i].getClassName();
		} else {
			return null;
		}
	}

	/**
	 * Challenge sql replace by using Selnerio own premade statements.
	 * 
	 * @param sql
	 *            Test SQL statement.
	 */
	private static void traceSQLReplace(String sql) {
		String REPLACER_TAG = "Replacer Test";
		// The test runs only with TRACE_SQLREPLACE on. It only logs and never changes what is
		// stored.
		if (!SelnerioTrace.TRACE_SQLREPLACE)
			return;
		if (sql != null && !sql.equals("")) {

			PreparedStatement pstmt = null;

			try {
				// Without an open connection nothing is tested, and only an error is logged.
				if (dbcon != null && !dbcon.isClosed()) {
					SelnerioSqlParams tstr = SelnerioDatabase.native_transform(sql, "", true, false);
					if (tstr.sql != null) {
						// The cast requires dbcon to be a Selnerio JDBC connection. The statement is
						// prepared only to check that the transformed SQL compiles, and it is then
						// closed.
						pstmt = ((com.selnerio.jdbc.Connection) dbcon)
								.prepareStatement(tstr.sql.toCharArray(),
										tstr.sql.length(),
										64);
						Log.i(REPLACER_TAG, "PASS - "
								+ "Working SQLite SQL replaced for Selnerio ident '"
								+ ((Connection) dbcon).getMetaData()
										.getUserName() + "'. SQLite SQL '"
								+ sql + "' translated to standard SQL '" + tstr
								+ "'");
						pstmt.close();
					} else {
						Log.i(REPLACER_TAG, "FAIL - The SQL '" + sql
								+ "' could not be translated for Selnerio ident '"
								+ ((Connection) dbcon).getMetaData()
										.getUserName() + "'");
					}
				} else {
					Log.e(REPLACER_TAG,
							"Database connection not opened in traceSQLReplace");
				}
			}
			// If test shows failure, the implementor might add to the SelnerioSQL
			// replacer list.
			catch (SQLException sqle) {
				Log
						.i(REPLACER_TAG, "FAIL - The SQL '" + sql
								+ "' could not be translated for Selnerio");
			} catch (Exception e) {
				Log.i(REPLACER_TAG, "FAIL - exception");
				e.printStackTrace();
			}
		}
	} // traceSQLReplace

} // SelnerioSQLReplace
