package tv.fun.appupgrade.core;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ab;
import okhttp3.u;
import okhttp3.z;

import retrofit2.m;

public class EncryptJsonConverterFactory extends retrofit2.e.a {

    private static final u JSON_MEDIA_TYPE = u.a("application/json; charset=UTF-8");

    public static EncryptJsonConverterFactory create() {
        return new EncryptJsonConverterFactory();
    }

    private EncryptJsonConverterFactory() {
    }

    @Override
    public retrofit2.e<?, z> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, m retrofit) {
        return new JsonRequestConverter<>();
    }

    @Override
    public retrofit2.e<ab, ?> responseBodyConverter(Type type, Annotation[] annotations, m retrofit) {
        return new JsonResponseConverter<>(type);
    }

    final class JsonResponseConverter<T> implements retrofit2.e<ab, T> {
        private Type type;

        JsonResponseConverter(Type type) {
            this.type = type;
        }

        @Override
        public T convert(ab value) throws IOException {
            return parseBody(value);
        }

        public T parseBody(ab response) throws IOException {
            try {
                String json = response.e();
                Log.d("EncryptJsonConverter", "response json:" + json);
                if (TextUtils.isEmpty(json)) {
                    return null;
                }
                return JSON.parseObject(json, type);
            } finally {
                response.close();
            }
        }
    }

    final class JsonRequestConverter<T> implements retrofit2.e<T, z> {

        @Override
        public z convert(T value) {
            return toRequestBody(value);
        }

        public z toRequestBody(T value) {
            String json = JSON.toJSONString(value);
            Log.d("EncryptJsonConverter", "Request params:" + json);
            return z.a(JSON_MEDIA_TYPE, json);
        }
    }
}
