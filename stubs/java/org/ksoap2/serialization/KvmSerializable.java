/*
 * Stand-in for ksoap2's KvmSerializable, which no registry here serves: only the members that
 * webservice/PairedKeyValue and PairedKeyValueList use. An object that serializes as indexed
 * properties.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
