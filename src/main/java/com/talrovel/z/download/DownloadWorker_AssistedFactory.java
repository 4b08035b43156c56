/*
 * Dagger assisted factory through which Hilt's worker factory builds DownloadWorker instances.
 */
package com.talrovel.z.download;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface DownloadWorker_AssistedFactory extends WorkerAssistedFactory<DownloadWorker> {
}
