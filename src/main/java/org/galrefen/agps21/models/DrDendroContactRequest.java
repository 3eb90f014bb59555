/*
 * Bundles a contact message (name, email, text, location strings and an int array image) together
 * with credentials read from string resources.
 */
package org.galrefen.agps21.models;

import android.content.Context;

import org.galrefen.agps21.R;

public class DrDendroContactRequest {

    public String Username;
    public String Password;
    public String Name;
    public String Email;
    public String QuestionOrComment;
    public String Latitude;
    public String Longitude;
    public String Elevation;
    public int[] Image;

    public DrDendroContactRequest(Context context, String name, String email, String questionOrComment, String latitude, String longitude, String elevation, int[] image) {
        // Both credentials come from app resources, so every request built in the same app carries
        // the same pair regardless of the caller's arguments.
        Username = context.getString(R.string.basic_auth_username);
        Password = context.getString(R.string.basic_auth_password);
        Name = name;
        Email = email;
        QuestionOrComment = questionOrComment;
        Latitude = latitude;
        Longitude = longitude;
        Elevation = elevation;
        Image = image;
    }
}
