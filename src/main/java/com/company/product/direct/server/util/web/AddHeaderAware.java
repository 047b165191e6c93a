/*
 * Callback contract for receiving a header as a name and value pair.
 */
package com.company.product.direct.server.util.web;

public interface AddHeaderAware {
    void addHeader(String name, String value);
}
