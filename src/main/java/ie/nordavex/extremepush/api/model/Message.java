/*
 * Holds a push message and carries it between components as a Parcelable. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and CREATOR connects the two. The
 * data map travels as one Serializable and the actions as a typed list of MessageAction.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class Message implements Parcelable {
    public String id;
    public String title;
    public String text;
    public String url;
    public String deeplink;
    /**
     * Starts empty so code such as UrlUtils can read and put keys without a null check; a parcel
     * that carried a null map sets it back to null.
     */
    public HashMap<String, String> data = new HashMap<>();
    public ArrayList<MessageAction> actions;

    public Message() {
    }

    @SuppressWarnings("unchecked")
    protected Message(Parcel in) {
        id = in.readString();
        title = in.readString();
        text = in.readString();
        url = in.readString();
        deeplink = in.readString();
        data = (HashMap<String, String>) in.readSerializable();
        actions = in.createTypedArrayList(MessageAction.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(deeplink);
        dest.writeSerializable(data);
        dest.writeTypedList(actions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
