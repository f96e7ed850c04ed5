package com.melnero.tone;

/**
 * Callback of the background tasks (ConfigFetchTask, PrepareStreamTask, MainActivity's player).
 */
interface FetchListener {
    void onResult(Object result);

    void onComplete();
}
