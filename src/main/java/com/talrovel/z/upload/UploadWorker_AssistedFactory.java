/*
 * Assisted factory through which Hilt's worker factory creates UploadWorker instances.
 */
package com.talrovel.z.upload;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface UploadWorker_AssistedFactory extends WorkerAssistedFactory<UploadWorker> {
}
