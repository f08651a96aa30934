// Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask (Fabric core, served by
// no registry). A class of its own, so execute() returns this type; the work is handed on to an
// android.os.AsyncTask on its default serial executor: doInBackground runs on a background thread,
// onPostExecute on the main thread, and after cancel() the result is dropped instead of reaching
// onPostExecute. getStatus() turns FINISHED once the result was delivered or dropped.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private final Delegate delegate = new Delegate();

    public AsyncTask() {}

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {}

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        delegate.execute(params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    public final Status getStatus() {
        return Status.valueOf(delegate.getStatus().name());
    }

    private class Delegate extends android.os.AsyncTask<Params, Progress, Result> {

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTask.this.onPostExecute(result);
        }
    }
}
