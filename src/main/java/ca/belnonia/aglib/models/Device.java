/*
 * Describes the running device by its Android ID, the fixed type "ANDROID" and the build model.
 * The no-argument constructor leaves all three fields null.
 */
package ca.belnonia.aglib.models;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Device
{
    public String id;
    public String type;
    public String model;

    public Device() {}

    public Device(Context context) {

        this.id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); // android ID
        this.type = "ANDROID";
        this.model = Build.MODEL;
    }
}
