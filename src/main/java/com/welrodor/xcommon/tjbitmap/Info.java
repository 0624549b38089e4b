/*
 * Parcelable pair of a file path and a storage type, which lets a TJBitmap be rebuilt on another
 * screen. The parcel constructor reads the path and then the type, in the same order writeToParcel
 * writes them. The two must stay in step, or the fields come back swapped or corrupt. CREATOR is
 * the hook the platform uses to rebuild the object.
 */
package com.welrodor.xcommon.tjbitmap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a stored image lies and how it is stored: type 0 is an RGB image alone, 1 a cut-out
 * whose alpha is its mask, 2 an RGB image with a mask stored beside it.
 */
public class Info implements Parcelable {
    private String path;
    private int type;

    public Info(String path, int type) {
        this.path = path;
        this.type = type;
    }

    protected Info(Parcel in) {
        path = in.readString();
        type = in.readInt();
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(type);
    }

    public static final Creator<Info> CREATOR = new Creator<Info>() {
        @Override
        public Info createFromParcel(Parcel in) {
            return new Info(in);
        }

        @Override
        public Info[] newArray(int size) {
            return new Info[size];
        }
    };
}
