/*
 * Stand-in for ksoap2's SoapObject, which no registry here serves: a SOAP element's indexed
 * properties, as webservice/PairedKeyValueList reads them.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final List<Object> properties = new ArrayList<Object>();

    public SoapObject addProperty(Object value) {
        properties.add(value);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }
}
