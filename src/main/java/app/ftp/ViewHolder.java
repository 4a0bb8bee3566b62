/*
 * Holds a row's icon and text views so recycled rows skip lookups.
 */
package app.ftp;

import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public ImageView icon;
    public TextView info;
    public TextView name;
}
