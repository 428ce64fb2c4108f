package tv.fun.appupgrade.core;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Emits the response of an asynchronously enqueued call. Each subscriber gets its own clone.
 */
final class b<T> extends Observable<Response<T>> {
  private final Call<T> a_3;

  b(Call<T> originalCall) {
    this.a_3 = originalCall;
  }

  @Override protected void subscribeActual(Observer<? super Response<T>> observer) {
    // Since Call is a one-shot type, clone it for each new observer.
    Call<T> call = this.a_3.clone();
    // The callback is also the Disposable handed downstream, so disposing cancels this clone's
    // call.
    a<T> callback = new a<>(call, observer);
    // onSubscribe comes before enqueue so the observer can dispose before any callback arrives.
    observer.onSubscribe(callback);
    call.enqueue(callback);
  }

  private static final class a<T> implements Disposable, Callback<T> {
    private final Call<?> b;
    private final Observer<? super Response<T>> c;
    boolean a_3 = false;

    a(Call<?> call, Observer<? super Response<T>> observer) {
      this.b = call;
      this.c = observer;
    }

    @Override public void onResponse(Call<T> call, Response<T> response) {
      if (call.isCanceled()) return;

      try {
        c.onNext(response);

        if (!call.isCanceled()) {
          // Marked before onComplete, so an exception thrown from onComplete goes to the global
          // handler rather than a second terminal event.
          a_3 = true;
          c.onComplete();
        }
      } catch (Throwable t) {
        if (a_3) {
          RxJavaPlugins.onError(t);
          return;
        }
        // A call canceled during onNext means the observer disposed, so the error is dropped.
        if (call.isCanceled()) {
          return;
        }
        try {
          c.onError(t);
        } catch (Throwable inner) {
          Exceptions.throwIfFatal(inner);
          RxJavaPlugins.onError(new CompositeException(t, inner));
        }
      }
    }

    @Override public void onFailure(Call<T> call, Throwable t) {
      if (call.isCanceled()) return;

      try {
        c.onError(t);
      } catch (Throwable inner) {
        Exceptions.throwIfFatal(inner);
        RxJavaPlugins.onError(new CompositeException(t, inner));
      }
    }

    @Override public void dispose() {
      b.cancel();
    }

    @Override public boolean isDisposed() {
      return b.isCanceled();
    }
  }
}
