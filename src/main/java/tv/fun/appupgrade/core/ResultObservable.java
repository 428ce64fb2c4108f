/*
 * Wraps each upstream Response in a Result. An upstream error becomes a Result holding that error,
 * followed by completion, so subscribers receive failures as items rather than through onError.
 */
package tv.fun.appupgrade.core;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Response;
import retrofit2.adapter.rxjava2.Result;

final class ResultObservable<T> extends Observable<Result<T>> {
  private final Observable<Response<T>> upstream;

  ResultObservable(Observable<Response<T>> source) {
    this.upstream = source;
  }

  @Override protected void subscribeActual(Observer<? super Result<T>> observer) {
    upstream.subscribe(new ResultObserver<T>(observer));
  }

  private static class ResultObserver<R> implements Observer<Response<R>> {
    private final Observer<? super Result<R>> observer;

    ResultObserver(Observer<? super Result<R>> downstream) {
      this.observer = downstream;
    }

    @Override public void onSubscribe(Disposable d) {
      observer.onSubscribe(d);
    }

    @Override public void onNext(Response<R> response) {
      observer.onNext(Result.response(response));
    }

    @Override public void onError(Throwable t1) {
      try {
        observer.onNext(Result.error(t1));
      } catch (Throwable t2) {
        // Reached only when the downstream's own onNext threw. That throwable, not the upstream
        // one, is delivered, and the stream does not complete.
        try {
          observer.onError(t2);
        } catch (Throwable t3) {
          Exceptions.throwIfFatal(t3);
          RxJavaPlugins.onError(new CompositeException(t2, t3));
        }
        return;
      }

      // Completes after the error item, since the upstream has already terminated.
      observer.onComplete();
    }

    @Override public void onComplete() {
      observer.onComplete();
    }
  }
}
