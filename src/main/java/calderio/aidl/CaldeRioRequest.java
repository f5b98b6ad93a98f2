/*
 * Carries a command string and a data string across Binder as a Parcelable; writeToParcel and the
 * Parcel constructor must handle the two fields in the same order.
 */
package calderio.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class CaldeRioRequest implements Parcelable {
    private String command;
    private String data;

    public CaldeRioRequest() {
    }

    /**
     * Reads command then data, mirroring the write order in writeToParcel; a string written as
     * null is read back as null.
     */
    protected CaldeRioRequest(Parcel in) {
        command = in.readString();
        data = in.readString();
    }

    /**
     * Binder uses this static creator on the receiving side to rebuild requests, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<CaldeRioRequest> CREATOR = new Creator<CaldeRioRequest>() {
        @Override
        public CaldeRioRequest createFromParcel(Parcel in) {
            return new CaldeRioRequest(in);
        }

        @Override
        public CaldeRioRequest[] newArray(int size) {
            return new CaldeRioRequest[size];
        }
    };

    public void setCommand(String command) {
        this.command = command;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        // Zero because writeToParcel writes only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeString(data);
    }
}
