/*
 * Base class with one empty method per value type (or none), which callers override to receive a
 * value of that type.
 */
package org.calvanix.baron.callbacks;

import android.content.Context;

public class Callback {
    public void Object(Object obj) {}
    public void String(String obj) {}
    public void Int(int obj) {}
    public void Double(Double obj) {}
    public void Float(Float obj) {}
    public void Void() {}
    public void Context(Context obj) {}
}
