/*
 * Describes one remote listing row or one upload source, and gives rows their display order.
 * typeOfName turns an extension into the fileType code, and compareTo orders two entries by the
 * static sortType. Every list shares sortType, so changing it changes every later sort. The
 * folderEntry flag is tested before sortType, which is how entry 0 keeps the top place in every
 * order, including the server's.
 */
package app.ftp;

import java.util.Locale;

/**
 * One row of a remote listing, or one file queued for a transfer. In a listing, entry 0 stands for
 * the listed folder itself (at the root) or its parent, is a folder named "/" or "..", and stays
 * first whatever the sort type. For uploads, uri holds the source (a file: URI read as a File when
 * local is set, else a content: URI read through the ContentResolver, with name, size and modified
 * filled by the caller).
 */
public final class FileEntry implements Comparable<FileEntry> {
    /**
     * Shared sort type of every list: 0 name A to Z, 1 name Z to A, 2 size, 3 time, 4 type, 5 name
     * ignoring case, 6 the server's order. Folders come before files except in 6.
     */
    public static int sortType = 0;

    /**
     * Compared with String.compareTo or compareToIgnoreCase depending on sortType, so it must not
     * be null when a list is sorted; the empty default sorts before any other name.
     */
    public String name = "";
    /** The remote name in a listing, or the source URI of an upload. */
    public String uri = "";
    /** 0 folder, 1 video, 2 audio, 3 picture, 4 pdf, 5 document, 6 program, 7 unknown. */
    public int fileType = 7;
    public boolean isDirectory = false;
    public long size = 0L;
    /** Modification time in seconds since 1970, 0 when unknown. */
    public long modified = 0L;
    /** For uploads: uri is tried as a local file first. */
    public boolean local = false;
    /** Set only on entry 0 of a listing. */
    boolean folderEntry = false;

    /**
     * The type that the extension of name gives, as in fileType. Names without a known extension
     * are 7.
     */
    static int typeOfName(String name) {
        // The last dot decides, so "a.tar.mp4" is video and "a.tar.gz" is 7; a name ending in a
        // dot yields an empty extension, which also falls to 7.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return 7;
        }
        switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "mp4": case "m4v": case "mkv": case "avi": case "mov": case "wmv": case "flv": case "webm":
            case "mpg": case "mpeg": case "ts": case "m2ts": case "3gp": case "rm": case "rmvb": case "vob":
                return 1;
            case "mp3": case "m4a": case "aac": case "wav": case "flac": case "ogg": case "oga": case "opus":
            case "wma": case "ape": case "amr": case "mid": case "midi":
                return 2;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic": case "heif":
                return 3;
            case "pdf":
                return 4;
            case "txt": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "rtf":
            case "odt": case "ods": case "odp": case "csv": case "htm": case "html": case "xml": case "json":
            case "md": case "log": case "epub": case "ini":
                return 5;
            case "exe": case "msi": case "apk": case "bat": case "cmd": case "com": case "sh": case "jar":
            case "dll": case "bin": case "deb": case "rpm":
                return 6;
            default:
                return 7;
        }
    }

    @Override
    public int compareTo(FileEntry other) {
        // Swapping the operands of Boolean.compare makes the entry with folderEntry set compare
        // lower, so it sorts first; two such entries compare equal.
        if (folderEntry || other.folderEntry) {
            return Boolean.compare(other.folderEntry, folderEntry);
        }
        // Every pair compares equal, so a stable sort leaves the entries in the order they
        // arrived.
        if (sortType == 6) {
            return 0;
        }
        // In sort 4 folders get no head start and are placed only by fileType, so they lead only
        // when their fileType is 0, the lowest code.
        if ((sortType != 4) && (isDirectory != other.isDirectory)) {
            return isDirectory ? -1 : 1;
        }
        switch (sortType) {
            case 1:
                return other.name.compareTo(name);
            case 2:
                // Smaller sizes come first; equal sizes fall back to the name ignoring case, so
                // two empty files still get a fixed order.
                return size != other.size ? Long.compare(size, other.size) : name.compareToIgnoreCase(other.name);
            case 3:
                return modified != other.modified ? Long.compare(modified, other.modified)
                        : name.compareToIgnoreCase(other.name);
            case 4:
                return fileType != other.fileType ? Integer.compare(fileType, other.fileType)
                        : name.compareToIgnoreCase(other.name);
            case 5:
                return name.compareToIgnoreCase(other.name);
            default:
                // Sort 0 and any unlisted value compare UTF-16 code units, so capitals come before
                // small letters: "Zeta" sorts before "alpha".
                return name.compareTo(other.name);
        }
    }
}
