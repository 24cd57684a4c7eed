/*
 * Holds a serializable name paired with a value. The constructor takes a String value, but
 * Value(Object) can store any object. toString returns only the name, so a list of pairs displays
 * as their names.
 */
package com.talbeto.twit;

import java.io.Serializable;

public class APGNameValuePair implements Serializable {

    String _Name;
    Object _Value;

    public APGNameValuePair(String Name, String Value) {
        _Name = Name;
        _Value = Value;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    public Object getValue() {
        return _Value;
    }

    public void Value(Object value) {
        _Value = value;
    }

    public String toString(){
        return getName();
    }
}
