package app.ftp;

import java.util.List;

/**
 * Mutable carrier for session replies and handler payloads. protoCode holds a reply code or, after
 * a transfer, a count.
 */
public final class OperationResult {
    public String description;
    public String extraInfo;
    public boolean outcome = false;
    public int protoCode = 0;
    public String secondVal;
    public long totalSize = 0L;
    public int errorLevel = 0;
    public int payloadCount = 0;
    public List resultFiles = null;
}
