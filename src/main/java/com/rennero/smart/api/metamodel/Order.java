package com.rennero.smart.api.metamodel;

/**
 * The orderBy of a read: attribute names separated by commas, then optionally a space and ASC or DESC,
 * e.g. "rnNo,poNo desc".
 */
public class Order {

    private final String[] fields;
    private final String orderType;

    private Order(String[] fields, String orderType) {
        this.fields = fields;
        this.orderType = orderType;
    }

    public static Order getOrder(String orderBy) {
        String[] parts = orderBy.trim().split("\\s+");
        String[] fields = parts[0].split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        // Any second word but DESC (in any case), or none, gives ASC. For example, "rnNo,poNo
        // desc" gives fields rnNo and poNo, and DESC.
        String orderType = parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? "DESC" : "ASC";
        return new Order(fields, orderType);
    }

    public String[] getFields() {
        return fields;
    }

    public String getOrderType() {
        return orderType;
    }
}
