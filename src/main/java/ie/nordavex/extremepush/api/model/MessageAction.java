/*
 * One button of a push message, made Parcelable so it can travel inside Message. The Parcel
 * constructor reads the strings in the same order writeToParcel writes them, and the intent
 * JSONObject crosses as its JSON text and is parsed again on reading.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of a push message. Absent values of a push payload arrive as the text "null".
 */
public class MessageAction implements Parcelable {
    public String id;
    public String title;
    public String dismiss;
    public String url;
    public String mode;
    public String deeplink;
    public JSONObject intent;

    public MessageAction() {
    }

    protected MessageAction(Parcel in) {
        id = in.readString();
        title = in.readString();
        dismiss = in.readString();
        url = in.readString();
        mode = in.readString();
        deeplink = in.readString();
        String intentText = in.readString();
        try {
            // Null text means no intent was written; text that fails to parse also leaves intent
            // null instead of failing the whole parcel.
            intent = intentText == null ? null : new JSONObject(intentText);
        } catch (JSONException e) {
            intent = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(dismiss);
        dest.writeString(url);
        dest.writeString(mode);
        dest.writeString(deeplink);
        // JSONObject is not Parcelable, so it is written as its text form.
        dest.writeString(intent == null ? null : intent.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageAction> CREATOR = new Creator<MessageAction>() {
        @Override
        public MessageAction createFromParcel(Parcel in) {
            return new MessageAction(in);
        }

        @Override
        public MessageAction[] newArray(int size) {
            return new MessageAction[size];
        }
    };
}
