/*
 * Turns a stream of Retrofit responses into a stream of response bodies. A successful response
 * emits its body, and any other response ends the stream with an HttpException. A terminated flag
 * then keeps the upstream's later completion or error from reaching the observer.
 */
package tv.fun.appupgrade.core;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.HttpException;
import retrofit2.Response;

final class BodyObservable<T> extends Observable<T> {
  private final Observable<Response<T>> upstream;

  BodyObservable(Observable<Response<T>> source) {
    this.upstream = source;
  }

  @Override protected void subscribeActual(Observer<? super T> observer) {
    upstream.subscribe(new BodyObserver<T>(observer));
  }

  private static class BodyObserver<R> implements Observer<Response<R>> {
    private final Observer<? super R> observer;
    private boolean terminated;

    BodyObserver(Observer<? super R> downstream) {
      this.observer = downstream;
    }

    @Override public void onSubscribe(Disposable d) {
      observer.onSubscribe(d);
    }

    @Override public void onNext(Response<R> response) {
      // isSuccessful is true for HTTP codes 200 through 299; a 404, for example, takes the else
      // branch.
      if (response.isSuccessful()) {
        observer.onNext(response.body());
      } else {
        terminated = true;
        HttpException e = new HttpException(response);
        try {
          // If the observer itself throws from onError, both errors go to the global RxJava
          // handler, because the stream has already ended.
          observer.onError(e);
        } catch (Throwable t) {
          Exceptions.throwIfFatal(t);
          RxJavaPlugins.onError(new CompositeException(e, t));
        }
      }
    }

    @Override public void onComplete() {
      // Skipped after an HTTP error, so the observer never sees onComplete after onError.
      if (!terminated) {
        observer.onComplete();
      }
    }

    @Override public void onError(Throwable t) {
      if (!terminated) {
        observer.onError(t);
      } else {
        // This should never happen! onNext handles and forwards errors automatically.
        Throwable broken = new AssertionError(
            "This should never happen! Report as a bug with the full stacktrace.");
        broken.initCause(t);
        RxJavaPlugins.onError(broken);
      }
    }
  }
}
