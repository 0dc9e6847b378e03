package com.rennero.ecommerce.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.JSONSerializer;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Read handler of resource itemStockLookUp: an item with the batches of its stock, as the stock look-up of
 * another outlet reads it (EcommerceDao, model EcomItemBatch). A batch is written without the item id that
 * links it to the item.
 */
public class ItemStockLookUpRead extends DefaultAPIRead {

	@Override
	protected void processRead(APIRequest request, APIResponse response)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {
		response.setStatus(HttpServletResponse.SC_OK);
		// Only the three-argument writeRecord is overridden. It drops the segment's foreign
		// attribute from every record, which leaves a batch without its item id.
		JSONSerializer serializer = new JSONSerializer((HttpServletResponse) response.getResponse()) {
			@Override
			public void writeRecord(ResultSet rs, Segment segment, String timeZoneId) throws SQLException {
				List<String> names = new ArrayList<String>();
				for (Attribute attribute : segment.getAttributes()) {
					// If the segment has no foreign attribute name, equals never matches, so every
					// attribute is written.
					if (!attribute.getName().equals(segment.getForeignAttributeName())) {
						names.add(attribute.getName());
					}
				}
				writeRecord(rs, segment, names.toArray(new String[names.size()]), timeZoneId, true);
			}
		};
		ResourceDataAccessor rda = new ResourceDataAccessor(getFilteredResource(), getConnection());
		try {
			rda.read(serializer, getSearchCriteriaList(), request.getFields(), request.getOrderBy(), request.getPage(),
					request.getLimit(), request.isSearchById(), request.getAlias(), getTimeZoneId(), response);
		} finally {
			rda.close();
		}
		// This runs only when read returns normally. A thrown exception leaves the serializer
		// open.
		serializer.close();
	}
}
