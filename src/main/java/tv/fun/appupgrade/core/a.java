package tv.fun.appupgrade.core;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Unwraps each Response into its body. A non-successful response ends the stream with an
 * HttpException instead of emitting a body.
 */
final class a<T> extends Observable<T> {
  private final Observable<Response<T>> a_3;

  a(Observable<Response<T>> source) {
    this.a_3 = source;
  }

  @Override protected void subscribeActual(Observer<? super T> observer) {
    a_3.subscribe(new a_2<T>(observer));
  }

  private static class a_2<R> implements Observer<Response<R>> {
    private final Observer<? super R> a_3;
    private boolean b;

    a_2(Observer<? super R> downstream) {
      this.a_3 = downstream;
    }

    @Override public void onSubscribe(Disposable d) {
      a_3.onSubscribe(d);
    }

    @Override public void onNext(Response<R> response) {
      if (response.isSuccessful()) {
        a_3.onNext(response.body());
      } else {
        // Set before forwarding, so the onComplete or onError that upstream sends afterwards is
        // not passed on after this terminal error.
        b = true;
        HttpException e = new HttpException(response);
        try {
          a_3.onError(e);
        } catch (Throwable t) {
          // Fatal errors are rethrown. Anything else thrown by the downstream onError goes to the
          // global handler together with the HTTP error.
          Exceptions.throwIfFatal(t);
          RxJavaPlugins.onError(new CompositeException(e, t));
        }
      }
    }

    @Override public void onComplete() {
      if (!b) {
        a_3.onComplete();
      }
    }

    @Override public void onError(Throwable t) {
      if (!b) {
        a_3.onError(t);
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
