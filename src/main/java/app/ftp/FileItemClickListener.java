/*
 * Maps a tap on the file list to going up, a folder change, or an open action on FtpActivity. It
 * reads activity.items at the tapped position, so the list it sees must be the one the adapter
 * shows. It saves the scroll position before changeDir replaces that list.
 */
package app.ftp;

import android.view.View;
import android.widget.AdapterView;

import com.meltanor.xfilea.FtpActivity;

/**
 * The file list's item click (FtpActivity.itemClickListener). Entry 0 stands for the folder itself
 * or its parent, so it goes up one level, or reloads the list at the root. A folder opens; first its
 * position and the list size are kept for the current depth, which MessageHandler 80010 reads to
 * scroll back to it when that list comes back with the same size (depthNPosition and depthNSize for
 * depths 2 to 4). A file plays or opens by its type:
 * video, audio and pictures through the default item action (80018), PDF through 80020 and any
 * other type through the open-as chooser (80021).
 */
public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final FtpActivity activity;

    public FileItemClickListener(FtpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An out-of-range position returns before loopMode is reset, so such a tap changes
        // nothing.
        if ((position < 0) || (position >= activity.items.size())) {
            return;
        }
        // A tap ends a loop play, as opening the context menu does.
        activity.loopMode = 0;
        if (position == 0) {
            // A currentDir longer than one char is below the root; "/" has length 1, so the tap
            // reloads instead of climbing.
            if (activity.session.currentDir.length() > 1) {
                activity.changeDir("..");
            } else {
                activity.refresh();
            }
            return;
        }
        if (activity.items.get(position).isDirectory) {
            // Read before changeDir, so this is the size of the list that holds the tapped folder,
            // which is the size the scroll restore compares against.
            int size = activity.items.size();
            switch (activity.dirDepth()) {
                case 2:
                    activity.depth2Position = position;
                    activity.depth2Size = size;
                    break;
                case 3:
                    activity.depth3Position = position;
                    activity.depth3Size = size;
                    break;
                case 4:
                    activity.depth4Position = position;
                    activity.depth4Size = size;
                    break;
                // Other depths keep no position, so coming back to them does not restore the
                // scroll.
                default:
                    break;
            }
            activity.changeDir(activity.items.get(position).name);
            return;
        }
        switch (activity.items.get(position).fileType) {
            case 1:
            case 2:
            case 3:
                FtpActivity.playItem(activity, position);
                return;
            case 4:
                activity.openItem(position, 80020);
                return;
            // Types 5, 6 and 7, and any other value, use the chooser.
            default:
                activity.openItem(position, 80021);
        }
    }
}
