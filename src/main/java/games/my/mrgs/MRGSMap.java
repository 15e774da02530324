/*
 * A HashMap with helpers for building maps and reading nested data. The get methods turn a stored
 * LinkedHashMap or ArrayList into a new shallow MRGSMap or MRGSList copy, so edits to the returned
 * container do not reach the stored one. objectForKey, valueForKey and getFromPath all go through
 * this conversion.
 */
package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MRGSMap extends HashMap<Object, Object>
{
    private static final long serialVersionUID = 1L;

	public MRGSMap(MRGSMap parameters)
	{
		this.putAll(parameters);
	}

	/**
	 * Get a value for key {@code key}. Nested LinkedHashMap and ArrayList values
	 * are returned as MRGSMap and MRGSList copies.
	 */
	@Override
	public Object get(Object key)
	{
		Object value = super.get(key);
		// A stored MRGSMap is not a LinkedHashMap and is returned unchanged. Any ArrayList,
		// including a stored MRGSList, is copied.
		if (value instanceof LinkedHashMap)
		{
			MRGSMap map = new MRGSMap();
			map.putAll((LinkedHashMap<?, ?>) value);
			return map;
		}
		if (value instanceof ArrayList)
		{
			MRGSList list = new MRGSList();
			list.addAll((ArrayList<?>) value);
			return list;
		}
		return value;
	}

	public MRGSMap()
	{
	}

	public MRGSMap(Object key, Object value)
	{
		this.put(key, value);
	}

	/**
	 * Builds a map from alternating keys and values; returns null for an odd
	 * number of elements.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> HashMap<K, V> mapOf(Object... elements)
	{
		// Three elements, for example, give null rather than a partial map. If a key repeats, the
		// later value wins.
		if (elements.length % 2 != 0)
		{
			return null;
		}
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < elements.length; i += 2)
		{
			map.put(elements[i], elements[i + 1]);
		}
		return (HashMap<K, V>) map;
	}

	public MRGSMap addObject(Object key, Object objectToAdd)
	{
		// A null value is skipped, so an existing entry under the key is kept.
		if (objectToAdd != null)
		{
			this.put(key, objectToAdd);
		}
		return this;
	}

	public MRGSMap addWithKeysAndObjects(Object... objectAndKey)
	{
		int i = 0;
		while (i < objectAndKey.length)
		{
			Object key = objectAndKey[i];
			// With an odd count, the last key is paired with null: ("a", 1, "b") gives a→1 and
			// b→null. A null key is skipped together with its value.
			Object value = objectAndKey.length > i + 1 ? objectAndKey[i + 1] : null;
			if (key != null)
			{
				this.put(key, value);
			}
			i += 2;
		}
		return this;
	}

	public String asJsonString()
	{
		return MRGSJson.stringWithMap(this);
	}

	public Object objectForKey(Object key)
	{
		return this.get(key);
	}

	public MRGSMap setObject(Object key, Object objectToAdd)
	{
		this.put(key, objectToAdd);
		return this;
	}

	public Object valueForKey(Object key)
	{
		return this.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Object key, T defaultValue)
	{
		Object value = super.get(key);
		if (value != null && value instanceof LinkedHashMap)
		{
			MRGSMap map = new MRGSMap();
			map.putAll((LinkedHashMap<?, ?>) value);
			return (T) map;
		}
		else if (value != null && value instanceof ArrayList)
		{
			MRGSList list = new MRGSList();
			list.addAll((ArrayList<?>) value);
			return (T) list;
		}
		else if (value != null)
		{
			return (T) value;
		}
		else
		{
			// A key stored with a null value also returns defaultValue.
			return defaultValue;
		}
	}

	public Object getFromPath(Object... path)
	{
		MRGSMap current = this;
		Object value = null;
		// Stops at the first value that is not an MRGSMap and returns it, even if path elements
		// remain. With a→map and b→"x", the path ("a", "b", "c") returns "x". An empty path
		// returns null.
		for (int i = 0; i < path.length; i++)
		{
			Object key = path[i];
			value = current.get(key);
			if (value != null && value instanceof MRGSMap)
			{
				current = (MRGSMap) value;
			}
			else
			{
				break;
			}
		}
		return value;
	}
}
