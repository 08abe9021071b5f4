/*
 * Holds one optional value; getValue(dflt) substitutes the given default only while the held value
 * is null.
 */
package com.evtator.support.util.dialogdef;

public class Attribute<T>
{
    protected T value;

    public void set(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    public T getValue(T dflt)
    {
        return value != null ? value : dflt;
    }
}
