// Stand-in for ExFilePicker 1.x's ExFilePickerParcelObject (the served 2.x has none): the folder
// picked in (ending in "/"), the names picked there, and how many.
package ru.bartwell.exfilepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExFilePickerParcelObject implements Parcelable {
    public String path;
    public ArrayList<String> names;
    public int count;

    public ExFilePickerParcelObject(String path, ArrayList<String> names, int count) {
        this.path = path;
        this.names = names;
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeStringList(names);
        dest.writeInt(count);
    }

    public static final Creator<ExFilePickerParcelObject> CREATOR = new Creator<ExFilePickerParcelObject>() {
        @Override
        public ExFilePickerParcelObject createFromParcel(Parcel in) {
            String path = in.readString();
            ArrayList<String> names = in.createStringArrayList();
            return new ExFilePickerParcelObject(path, names, in.readInt());
        }

        @Override
        public ExFilePickerParcelObject[] newArray(int size) {
            return new ExFilePickerParcelObject[size];
        }
    };
}
