/*
 * Key-value pair that ksoap2 serializes as two indexed properties, Key at index 0 and Value at
 * index 1, under those element names.
 */
package com.velveria.tdlink.tesilife.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class PairedKeyValue implements KvmSerializable {
	public Object Key;
	public Object Value;

	public PairedKeyValue() {
		super();
	}

	public PairedKeyValue(Object key, Object value) {
		super();
		this.Key = key;
		this.Value = value;
	}

	@Override
	public Object getProperty(int index) {
		Object result = null;
		// Any index other than 0 or 1 returns null here; setProperty ignores such an index.
		switch (index) {
		case 0:
			result = Key;
			break;
		case 1:
			result = Value;
			break;
		}
		return result;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "Key";
			break;
		case 1:
			info.name = "Value";
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			Key = value;
			break;
		case 1:
			Value = value;
			break;
		}
	}
}
