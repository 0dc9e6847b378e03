package com.rennero.raymedi.common.util;

import java.io.File;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The queries of a patch file, in the order of their "order" attribute:
 * <pre>
 * &lt;querymanager version="1" vertical="" vertical_id="" market="" market_id=""&gt;
 *   &lt;query order="1" [name=".."] [product="RPOS7,DE"] [ex_type="wm_proc"] [md5=".."] [db="MYSQL,ORACLE"]&gt;&lt;![CDATA[ sql ]]&gt;&lt;/query&gt;
 * &lt;/querymanager&gt;
 * </pre>
 * A query with a db attribute is kept only for the database types it names.
 */
public class QueryManager {

	private TreeMap<Double, Hashtable<String, String>> queries = new TreeMap<Double, Hashtable<String, String>>();
	private Long version = 0L;
	private String vertical, verticalId, market, marketId;

	public QueryManager(String xmlFile) throws Exception {
		this(xmlFile, null);
	}

	/**
	 * @param dbTypeName the database type whose queries are kept, e.g. "MYSQL"; null keeps all
	 */
	public QueryManager(String xmlFile, String dbTypeName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A file with a DOCTYPE declaration fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new File(xmlFile));
		Element root = document.getDocumentElement();
		// version must be whole-number text, or parsing throws.
		if (root.getAttribute("version").length() > 0) {
			version = Long.valueOf(root.getAttribute("version").trim());
		}
		vertical = root.getAttribute("vertical");
		verticalId = root.getAttribute("vertical_id");
		market = root.getAttribute("market");
		marketId = root.getAttribute("market_id");
		// Query elements are found at any depth, in document order.
		NodeList list = document.getElementsByTagName("query");
		for (int i = 0; i < list.getLength(); i++) {
			Element query = (Element) list.item(i);
			// Example: db="mysql, oracle" becomes ",MYSQL,ORACLE," and matches MYSQL. With no db
			// attribute the value is ",,", which keeps the query for every type.
			String db = "," + query.getAttribute("db").toUpperCase().replace(" ", "") + ",";
			if (dbTypeName != null && db.length() > 2 && db.indexOf("," + dbTypeName.toUpperCase() + ",") < 0) {
				continue;
			}
			Double order = Double.valueOf(query.getAttribute("order").trim());
			// Duplicates are checked only among kept queries, so two entries may share an order
			// for different db types. "1" and "1.0" are the same order.
			if (queries.containsKey(order)) {
				throw new Exception("Duplicate query order " + order + " in " + xmlFile);
			}
			Hashtable<String, String> record = new Hashtable<String, String>();
			// Text is trimmed, so a query consisting only of whitespace becomes an empty string.
			record.put("QUERY", query.getTextContent().trim());
			putAttribute(record, "PRODUCT", query, "product");
			putAttribute(record, "EX_TYPE", query, "ex_type");
			putAttribute(record, "MD5", query, "md5");
			putAttribute(record, "name", query, "name");
			queries.put(order, record);
		}
	}

	private static void putAttribute(Hashtable<String, String> record, String key, Element element, String attribute) {
		if (element.hasAttribute(attribute)) {
			record.put(key, element.getAttribute(attribute));
		}
	}

	/**
	 * @return order: the query's record, keys QUERY and, where the file gives them, PRODUCT, EX_TYPE, MD5, name
	 */
	public TreeMap<Double, Hashtable<String, String>> getQueries() {
		return queries;
	}

	public Long getVersion() {
		return version;
	}

	public String getVertical() {
		return vertical;
	}

	public String getVerticalId() {
		return verticalId;
	}

	public String getMarket() {
		return market;
	}

	public String getMarketId() {
		return marketId;
	}
}
