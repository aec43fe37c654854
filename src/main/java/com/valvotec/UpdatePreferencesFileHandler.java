package com.valvotec;

import java.io.File;

/**
 * Passes each file to ConfigurationUpdater.updatePreferences and returns its success flag.
 */
class UpdatePreferencesFileHandler implements ConfigurationUpdater.fileHandler {
    final ConfigurationUpdater.CheckForUpdatesThread thread;
    
    UpdatePreferencesFileHandler(ConfigurationUpdater.CheckForUpdatesThread thread) {
        this.thread = thread;
    }

    @Override
    public boolean doWork(File fl) {
        return ConfigurationUpdater.updatePreferences(fl);
    }
}
