/*
 * Plugs fastjson into Retrofit, so request bodies are serialized to JSON and response bodies are
 * parsed into the declared return type, with both payloads logged. Both factory methods return a
 * new converter whatever the type or annotations are, so this factory accepts every body Retrofit
 * offers it.
 */
package tv.fun.appupgrade.core;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class EncryptJsonConverterFactory extends Converter.Factory {

    /**
     * Content type put on every outgoing body; RequestBody.create encodes the JSON string with the
     * charset named here.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    public static EncryptJsonConverterFactory create() {
        return new EncryptJsonConverterFactory();
    }

    private EncryptJsonConverterFactory() {
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Returned for any parameter type, so no factory added after this one is ever asked to
        // convert request bodies.
        return new JsonRequestConverter<>();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Keeps the full generic Type, so a parameterized return type keeps its type arguments
        // when parsed.
        return new JsonResponseConverter<>(type);
    }

    final class JsonResponseConverter<T> implements Converter<ResponseBody, T> {
        private Type type;

        JsonResponseConverter(Type type) {
            this.type = type;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            return parseBody(value);
        }

        /**
         * Reads the whole body into one string before parsing, so a response is held fully in
         * memory.
         */
        public T parseBody(ResponseBody response) throws IOException {
            try {
                String json = response.string();
                Log.d("EncryptJsonConverter", "response json:" + json);
                // An empty body yields null instead of a fastjson parse error, so callers must
                // handle a null result.
                if (TextUtils.isEmpty(json)) {
                    return null;
                }
                return JSON.parseObject(json, type);
            } finally {
                // Runs even when reading or parsing throws, so the body is released on every path.
                response.close();
            }
        }
    }

    final class JsonRequestConverter<T> implements Converter<T, RequestBody> {

        @Override
        public RequestBody convert(T value) {
            return toRequestBody(value);
        }

        public RequestBody toRequestBody(T value) {
            String json = JSON.toJSONString(value);
            Log.d("EncryptJsonConverter", "Request params:" + json);
            return RequestBody.create(JSON_MEDIA_TYPE, json);
        }
    }
}
