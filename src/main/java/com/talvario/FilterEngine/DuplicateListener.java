package com.talvario.FilterEngine;

/**
 * Called by the native engine when it finds another engine instance running in the process.
 */
public interface DuplicateListener {
    /**
     * @return true to stop this engine
     */
    boolean onDuplicateEngineDetected();
}
