/* Stand-in for the maker's logging library: logback's fixed-window rolling policy, able to keep the latest archive uncompressed. */
package org.jalrenor.common.logging.logback.rolling;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.helper.CompressionMode;
import ch.qos.logback.core.rolling.helper.Compressor;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.rolling.helper.RenameUtil;

import java.io.File;

/**
 * With compressLatest false (and a ".gz" pattern) the active file rolls to the first index without the ".gz" suffix;
 * it is compressed when the next roll moves it to the second index. Otherwise logback's own rollover runs.
 */
public class FixedWindowWithDateRollingPolicy extends FixedWindowRollingPolicy {

    private boolean compressLatest = true;

    public void setCompressLatest(boolean compressLatest) {
        this.compressLatest = compressLatest;
    }

    /**
     * The configured window is kept as given (the usage metrics keep 150 archives; logback's own policy stops at 20).
     */
    @Override
    protected int getMaxWindowSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void rollover() throws RolloverFailure {
        if (compressLatest || compressionMode != CompressionMode.GZ) {
            super.rollover();
            return;
        }
        FileNamePattern pattern = new FileNamePattern(fileNamePatternStr, context);
        RenameUtil renameUtil = new RenameUtil();
        renameUtil.setContext(context);
        new File(pattern.convertInt(getMaxIndex())).delete();
        for (int i = getMaxIndex() - 1; i > getMinIndex(); i--) {
            if (new File(pattern.convertInt(i)).exists()) {
                renameUtil.rename(pattern.convertInt(i), pattern.convertInt(i + 1));
            }
        }
        String latest = Compressor.computeFileNameStrWithoutCompSuffix(pattern.convertInt(getMinIndex()), compressionMode);
        if (new File(latest).exists()) {
            if (getMaxIndex() > getMinIndex()) {
                Compressor compressor = new Compressor(compressionMode);
                compressor.setContext(context);
                compressor.compress(latest, pattern.convertInt(getMinIndex() + 1), null);
            } else {
                new File(latest).delete();
            }
        }
        renameUtil.rename(getActiveFileName(), latest);
    }
}
