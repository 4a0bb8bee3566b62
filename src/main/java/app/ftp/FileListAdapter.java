/*
 * Binds a list of FileEntry objects to the rows of an AdapterView, each row showing a type icon,
 * the name, and an info line of size and date. The three show flags and the eight icon bitmaps are
 * static, so every adapter instance shares them, and a change to a flag appears on the next
 * getView call. getView reuses row views through a ViewHolder kept in each view's tag, so it finds
 * the child views only once per inflated row.
 */
package app.ftp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltanor.xfilea.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FileListAdapter extends BaseAdapter {
    /**
     * Shared by all adapters and decoded together on the first construction; later instances reuse
     * them.
     */
    public static Bitmap docIcon = null;
    public static Bitmap exeIcon = null;
    public static Bitmap folderIcon = null;
    public static Bitmap movieIcon = null;
    public static Bitmap musicIcon = null;
    public static Bitmap pdfIcon = null;
    public static Bitmap pictIcon = null;
    /**
     * All three flags default to true and are read on every getView call, so a change affects rows
     * as they are next drawn.
     */
    public static boolean showDate = true;
    public static boolean showIndex = true;
    public static boolean showSize = true;
    public static Bitmap unknownIcon = null;
    public final LayoutInflater inflater;
    public final int itemLayout;
    /**
     * The list is stored as given, not copied, and getView casts each element to FileEntry.
     */
    public List items = new ArrayList();

    public FileListAdapter(final Context context, final int layoutId, final List list) {
        super();
        itemLayout = layoutId;
        items = list;
        inflater = LayoutInflater.from(context);
        // Only folderIcon is checked: all eight bitmaps are set together here, so a non-null
        // folderIcon stands for all of them.
        if (folderIcon == null) {
            folderIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.myfoler);
            movieIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mymovie);
            musicIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mymusic);
            docIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mydoc);
            exeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.myexe);
            pdfIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mypdf);
            pictIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mypict);
            unknownIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.unknown);
        }
    }

    /**
     * lastModified is taken as seconds and multiplied by 1000 for Date, so 60 formats as one
     * minute past the epoch in the default time zone. A new formatter is built on each call.
     */
    public static String formatDate(long lastModified) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified * 1000L));
    }

    /**
     * Steps up by factors of 1024 and stops at the first unit whose value is below 1. For example,
     * 1536 bytes gives 1.5 KB, which prints as "1.50 KB".
     */
    public static String formatSize(double sizeInBytes) {
        double sizeInKb = sizeInBytes / 1024.0D;
        if (sizeInKb < 1.0D) {
            // Under 1024 bytes the raw double is concatenated unrounded, so 512 prints as "512.0
            // Byte".
            return sizeInBytes + " Byte";
        } else {
            double sizeInMb = sizeInKb / 1024.0D;
            if (sizeInMb < 1.0D) {
                // Going through Double.toString rounds the printed decimal value half-up to two
                // places rather than its binary expansion.
                return (new BigDecimal(Double.toString(sizeInKb))).setScale(2, RoundingMode.HALF_UP).toPlainString() + " KB";
            } else {
                double sizeInGb = sizeInMb / 1024.0D;
                if (sizeInGb < 1.0D) {
                    return (new BigDecimal(Double.toString(sizeInMb))).setScale(2, RoundingMode.HALF_UP).toPlainString() + " MB";
                } else {
                    double sizeInTb = sizeInGb / 1024.0D;
                    // At 1024 GB and above the value is shown in TB, with no larger unit.
                    return (sizeInTb < 1.0D ? (new BigDecimal(Double.toString(sizeInGb))).setScale(2, RoundingMode.HALF_UP).toPlainString() + " GB" : (new BigDecimal(sizeInTb)).setScale(2, RoundingMode.HALF_UP).toPlainString() + " TB");
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        // An out-of-range position returns null instead of throwing.
        return position < items.size() && position >= 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so it changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {
        ViewHolder holder;
        // A fresh row is inflated and its holder attached. A recycled row brings its holder back
        // through getTag.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.image_icon);
            holder.name = convertView.findViewById(R.id.list_name);
            holder.info = convertView.findViewById(R.id.list_other);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // When items is null or the position is past the end, a recycled row keeps whatever it
        // showed before.
        if (items != null && position < items.size()) {
            final FileEntry file;
            if (position < items.size() && position >= 0) {
                file = (FileEntry) items.get(position);
            } else {
                file = null;
            }

            // Codes 0 to 6 each select one icon, and any other code falls back to unknownIcon.
            switch (file.fileType) {
                case 0:
                    holder.icon.setImageBitmap(folderIcon);
                    break;
                case 1:
                    holder.icon.setImageBitmap(movieIcon);
                    break;
                case 2:
                    holder.icon.setImageBitmap(musicIcon);
                    break;
                case 3:
                    holder.icon.setImageBitmap(pictIcon);
                    break;
                case 4:
                    holder.icon.setImageBitmap(pdfIcon);
                    break;
                case 5:
                    holder.icon.setImageBitmap(docIcon);
                    break;
                case 6:
                    holder.icon.setImageBitmap(exeIcon);
                    break;
                default:
                    holder.icon.setImageBitmap(unknownIcon);
            }

            final StringBuilder other;
            // other is null only when both size and date are off, and every append below is
            // guarded by one of those flags.
            if (showSize || showDate) {
                other = new StringBuilder();
            } else {
                other = null;
            }

            StringBuilder name;
            if (showIndex) {
                // For example, position 3 with the name "a.txt" gives "<3> a.txt".
                name = new StringBuilder("<" + position + "> " + file.name);
                if (showSize) {
                    // A directory gets a single space instead of a size, so the info line is not
                    // empty even with the date hidden.
                    if (file.isDirectory) {
                        other.append(" ");
                    } else {
                        other.append("[");
                        other.append(formatSize(file.size));
                        other.append("]");
                    }
                }

                // A modified value of 0 or less is treated as unknown and omitted.
                if (showDate && file.modified > 0L) {
                    other.append("   ");
                    other.append(formatDate(file.modified));
                }

                holder.name.setText(name.toString());
                // The info line is set explicitly even when empty, because a recycled row may
                // still hold the previous row's text.
                if (other != null && other.length() > 0) {
                    holder.info.setText(other.toString());
                } else {
                    holder.info.setText("");
                }
            } else {
                // Same as above, without the position prefix.
                name = new StringBuilder(file.name);
                if (showSize) {
                    if (file.isDirectory) {
                        other.append(" ");
                    } else {
                        other.append("[");
                        other.append(formatSize(file.size));
                        other.append("]");
                    }
                }

                if (showDate && file.modified > 0L) {
                    other.append("   ");
                    other.append(formatDate(file.modified));
                }

                holder.name.setText(name.toString());
                if (other != null && other.length() > 0) {
                    holder.info.setText(other.toString());
                } else {
                    holder.info.setText("");
                }
            }
        }

        return convertView;
    }
}
