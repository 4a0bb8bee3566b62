package app.ftp;

import java.util.List;

/**
 * Mutable carrier for session replies and handler payloads. code holds a reply code or, after
 * a transfer, a count.
 */
public final class OperationResult {
    public String message;
    public String detail;
    public boolean success = false;
    public int code = 0;
    public String extra;
    public long bytes = 0L;
    public int level = 0;
    public int count = 0;
    public List entries = null;
}
