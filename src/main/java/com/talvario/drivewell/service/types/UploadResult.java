/*
 * Reports an upload pass: the names of the datasets uploaded, whether uploads remain, and the byte
 * count.
 */
package com.talvario.drivewell.service.types;

import java.util.List;

public class UploadResult {
    public final List<String> uploadedDatasets;
    public final boolean havePendingUploads;
    public final long byteCount;

    public UploadResult(List<String> uploadedDatasets, boolean havePendingUploads, long byteCount) {
        this.uploadedDatasets = uploadedDatasets;
        this.havePendingUploads = havePendingUploads;
        this.byteCount = byteCount;
    }

    @Override
    public String toString() {
        // Prints only how many datasets were uploaded, not their names; a null list is shown as
        // null rather than failing.
        return "UploadResult [havePendingUploads=" + havePendingUploads
                + ", uploadedCount=" + (uploadedDatasets == null ? "null" : uploadedDatasets.size())
                + ", byteCount=" + byteCount
                + "]";
    }
}
