/*
 * Holds a group record with a name, an id and two restriction flags, and is serializable and
 * comparable. Every accessor and compareTo is native, so their rules live outside this Java code.
 */
package org.talvolio.android.beans.vod;

import com.nmmedit.protect.NativeUtil;

import java.io.Serializable;

public class VodGroupL2 implements Serializable, Comparable<VodGroupL2>
{
    public String name;
    public boolean restricted;
    public String _id;
    public boolean restrictedAccess;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(29);
    }

    public native String getId();

    public native void setId(String id);

    public native boolean isRestricted();

    public native void setRestricted(boolean restricted);

    public native String getName();

    public native void setName(String name);

    /**
     * Ordering for sorted collections comes only from this native comparison.
     */
    @Override
    public native int compareTo(VodGroupL2 o);
}
