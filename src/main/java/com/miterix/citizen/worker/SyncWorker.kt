package com.miterix.citizen.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.miterix.citizen.alerts.AreaAlertChecker
import com.miterix.citizen.data.repository.ReportRepository

/**
 * Background sync: drains the outbox, refreshes corroboration, and runs the
 * area alert check.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val repo = ReportRepository(applicationContext)
        return try {
            // If draining throws, the corroboration refresh and the alert check are skipped for
            // this attempt.
            repo.drainQueue()
            repo.refreshCorroboration()
            // A failing alert check never causes a retry or failure, so the run still reports
            // success.
            runCatching { AreaAlertChecker(applicationContext).runCheck() } // area alert check: best-effort
            ListenableWorker.Result.success()
        } catch (e: Throwable) {
            // Let WorkManager retry for the first attempts, then give up.
            if (runAttemptCount < 3) ListenableWorker.Result.retry() else ListenableWorker.Result.failure()
        }
    }

    companion object {
        const val WORK_NAME = "phoenix-sync"
    }
}
