/*
 * Handles product updates by writing only the product id and image URL from the request data
 * through the configured IMAGE_UPLOAD query; every other field in the request is ignored.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Product extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("Product.class");
    private static final String IMAGE_URL = "imageUrl";
    private static final String ID = "id";
    private Map<String, String> saveQueries = new HashMap<String, String>();

   @Override
   protected String update(final ResourceDataAccessor rda, RequestData requestData) throws DataAccessException, InvalidRequestDataException {
     
    Map<String, Object> data = requestData.getData();

    // The returned resource id comes from the request id, while the query binds the id found in
    // the body data. If either body key is absent, its value is put as null.
    String resourceId = requestData.getId().toString();

    Map<String, Object> params = new HashMap<>();
    saveQueries = getSaveQueries();
    params.put(ID, data.get(ID));
    params.put(IMAGE_URL, data.get(IMAGE_URL));
    SalesCommonUtil.executeupdateMap(getConnection(), saveQueries.get("IMAGE_UPLOAD"), saveQueries.get("IMAGE_UPLOAD_PARAM"), params);

    return resourceId;
	 }
}
