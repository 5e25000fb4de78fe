/*
 * Exposes a list of PairedKeyValue entries to ksoap2 as indexed properties, each typed and named
 * "PairedKeyValue". This lets an array of pairs be serialized, or filled in from a SOAP reply.
 */
package com.velveria.tdlink.tesilife.webservice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class PairedKeyValueList implements KvmSerializable {

	public List<PairedKeyValue> list = new ArrayList<PairedKeyValue>();

	public Object getProperty(int index) {
		return list.get(index);
	}

	public int getPropertyCount() {
		return list.size();
	}

	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		info.type = PairedKeyValue.class;
		info.name = "PairedKeyValue";
		info.setValue(list.get(index));
	}

	public void setProperty(int index, Object value) {
		// Only an exact PairedKeyValue instance is stored directly. Any other value is cast to
		// SoapObject, and its properties are copied by index into a new pair. The index must not
		// exceed the list size.
		if (value.getClass().equals(PairedKeyValue.class)) {
			if (index < list.size()) {
				list.set(index, (PairedKeyValue) value);
			} else {
				list.add(index, (PairedKeyValue) value);
			}
		} else {
			SoapObject obj = (SoapObject) value;
			// A SoapObject with no properties adds nothing to the list.
			if (obj.getPropertyCount() > 0) {
				PairedKeyValue pairedKeyValue = new PairedKeyValue();
				for (int i = 0; i < obj.getPropertyCount(); i++) {
					pairedKeyValue.setProperty(i, obj.getProperty(i));
				}
				list.add(index, pairedKeyValue);
			}
		}
	}
}
