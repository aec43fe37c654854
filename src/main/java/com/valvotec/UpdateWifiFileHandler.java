package com.valvotec;

import java.io.File;

/**
 * Passes each file to ConfigurationUpdater.updateWifi and returns its success flag.
 */
class UpdateWifiFileHandler implements ConfigurationUpdater.fileHandler {
    final ConfigurationUpdater.CheckForUpdatesThread thread;
    
    UpdateWifiFileHandler(ConfigurationUpdater.CheckForUpdatesThread thread) {
        this.thread = thread;
    }

    @Override
    public boolean doWork(File fl) {
        return ConfigurationUpdater.updateWifi(fl);
    }
}
