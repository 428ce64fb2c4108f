package tv.fun.appupgrade.core;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Response;
import retrofit2.adapter.rxjava2.Result;

/**
 * Wraps responses and failures in Result, so the call's own errors arrive as items and never end
 * the stream.
 */
final class e<T> extends Observable<Result<T>> {
  private final Observable<Response<T>> a_3;

  e(Observable<Response<T>> source) {
    this.a_3 = source;
  }

  @Override protected void subscribeActual(Observer<? super Result<T>> observer) {
    a_3.subscribe(new a<T>(observer));
  }

  private static class a<R> implements Observer<Response<R>> {
    private final Observer<? super Result<R>> a_3;

    a(Observer<? super Result<R>> downstream) {
      this.a_3 = downstream;
    }

    @Override public void onSubscribe(Disposable d) {
      a_3.onSubscribe(d);
    }

    @Override public void onNext(Response<R> response) {
      a_3.onNext(Result.response(response));
    }

    /**
     * The upstream error becomes an item followed by onComplete. onError is used only when
     * delivering that item throws, and then onComplete is skipped.
     */
    @Override public void onError(Throwable t1) {
      try {
        a_3.onNext(Result.error(t1));
      } catch (Throwable t2) {
        try {
          a_3.onError(t2);
        } catch (Throwable t3) {
          Exceptions.throwIfFatal(t3);
          RxJavaPlugins.onError(new CompositeException(t2, t3));
        }
        return;
      }

      a_3.onComplete();
    }

    @Override public void onComplete() {
      a_3.onComplete();
    }
  }
}
