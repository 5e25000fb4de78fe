/*
 * Stand-in for ksoap2's PropertyInfo, which no registry here serves: the name, type and value of
 * one property, as webservice/PairedKeyValue and PairedKeyValueList fill it.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;

    public Object type;

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
